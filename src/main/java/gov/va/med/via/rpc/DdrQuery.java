/*
 * Runs a raw broker request under the VIAB WEB SERVICES OPTION context. It switches the connection
 * into that context first when it is elsewhere, and switches back to the saved context after the
 * query returns.
 */
package gov.va.med.via.rpc;

public class DdrQuery  {
    private RPCConnection cxn;

    public DdrQuery(RPCConnection cxn){
        this.cxn=cxn;
    }
    
    public String execute(String request) throws RPCException{
        String currentContext = cxn.getCurrentContext();
        if ("VIAB WEB SERVICES OPTION".equals(currentContext) == false) {
            try {
                if (!cxn.setContext("VIAB WEB SERVICES OPTION")) {
                    throw new RPCException("Unable to set CAPRI context");
                }
            } catch (RPCException e) {
                // An RPCException is rethrown unchanged so that the catch below does not wrap it a
                // second time.
                throw e;
            } catch (Exception e) {
                throw new RPCException(e);
            }
        }
        String response = (String) cxn.query(request);
        if ("VIAB WEB SERVICES OPTION".equals(currentContext) == false) {
        	if (!cxn.setContext(currentContext)) {
                throw new RPCException("Unable to reset " + currentContext + " context");      		
        	}
        }
        return response;
    }
}
