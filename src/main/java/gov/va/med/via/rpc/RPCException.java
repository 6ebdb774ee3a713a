package gov.va.med.via.rpc;

/**
 * Raised for a broker error, a failed connection or a refused sign-on.
 */
public class RPCException extends Exception {
    public RPCException(String message){
        super(message);
    }

    public RPCException(Throwable cause){
        super(cause);
    }

    public RPCException(String message,Throwable cause){
        super(message,cause);
    }
}
