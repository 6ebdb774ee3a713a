/*
 * Holds one socket session with a VistA RPC broker for a DataSource, plus per-session state such
 * as the current context, DFN, uid and a cache of lookup tables. connect runs a callback
 * handshake, query sends a framed request and reads the reply through queryRequest, and disconnect
 * sends a goodbye message and closes the socket. query connects on demand, and when it had to
 * connect it disconnects again afterwards, so a call on an unconnected object opens and closes its
 * own session.
 */
package gov.va.med.via.rpc;

import gov.va.med.via.rpc.site.DataSource;
import gov.va.med.via.rpc.site.DataSourceUtils;
import gov.va.med.via.rpc.site.SiteException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.LinkedHashMap;

public class RPCConnection {
    private DataSource dataSource;
    private boolean isVisitCxn;
    private String errorMsg;
    private String uid;
    private String dfn;
    /**
     * Value in milliseconds, used as the connect timeout, the wait for the broker's callback and
     * the read timeout on the session socket.
     */
    private static final int CONNECTION_TIMEOUT=30000;
    private Socket socket;
    private String currentContext;
    /**
     * Maps a file number to its lookup table. getLookupTable fills it lazily, and entries are kept
     * for the life of this object.
     */
    private LinkedHashMap lookupTables;

    public RPCConnection(){
       lookupTables=new LinkedHashMap();
    }
    
    public RPCConnection(DataSource dataSource){
       this.dataSource=dataSource;
       lookupTables=new LinkedHashMap();
    }
                
    /**
     * Resolves the site id through DataSourceUtils. A SiteException propagates to the caller.
     */
    public RPCConnection(String siteId) throws SiteException{
       this.dataSource = DataSourceUtils.getDataSourceBySiteId(siteId);
       lookupTables=new LinkedHashMap();
    }
    
    public KeyValuePair getSiteId(){
       return this.dataSource.getSiteId();
    }
        
    public Socket getRPCSocket(){
        return this.socket;
    }    
    
    /**
     * The handshake listens on an ephemeral local port and sends TCPconnect with that address and
     * port to the broker's port. On an accept reply it closes that first socket and takes the
     * broker's callback on the listener as the session socket. The outer catch wraps any failure,
     * including an RPCException, in a new RPCException.
     */
    public void connect() throws RPCException{
        try {
            if (isConnected())
                return;
        	if ( null == this.dataSource ) {
        		throw new RPCException("No data source");
        	}
            String hostname = this.dataSource.getProvider();
            if ( hostname.isEmpty() ) {
                throw new RPCException("No provider (hostname)");
            }
            int vistaPort = this.dataSource.getPort();
            if (-1 == vistaPort){
                throw new RPCException("DataSource doesn't have a valid VistA broker:"
                                       +this.dataSource.getProvider());
            }
            // Port 0 lets the system choose a free port, and the backlog of 2 limits queued
            // callbacks.
            ServerSocket listener= new ServerSocket(0, 2, InetAddress.getLocalHost());
            listener.setSoTimeout(CONNECTION_TIMEOUT);//Sets how long we'll wait for an incoming request before timing out
            //TCPconnect asks the server to open a reverse connection to our listener
            String request="TCPconnect^" + listener.getLocalSocketAddress().toString() +'^'+ listener.getLocalPort() +'^'+ hostname;
            request="{XWB}"+RPCStringUtils.strPack(request,5);
            // An IOException or timeout from connect skips the RPCException catch and reaches the
            // outer handler.
            try {
           		socket = new Socket();
           		socket.connect(new InetSocketAddress(hostname, vistaPort), CONNECTION_TIMEOUT);
           		if ( !socket.isConnected() ) {
           			listener.close();
               		throw new RPCException("Socket was unable to connect to " + hostname + ":" + vistaPort);
           		}
            } catch ( RPCException e ) {
           		throw new RPCException(e.getMessage() + ". Tried " + hostname + ":" + vistaPort, e.getCause());
           	}  
            //send the TCP connection stuff and wait for a reply
            String reply = (String)this.query(request);
            if (reply.equals("accept")==false){
                listener.close();
                socket.close();
                throw new RPCException("Unaccepted by " + hostname);
            }
            //Close the old socket and take the server's connection on the listener
            socket.close();
            // A timeout on accept throws SocketTimeoutException, which the outer catch wraps.
            socket= listener.accept();
            socket.setSoTimeout(CONNECTION_TIMEOUT);
            listener.close();
        }
        catch(Exception ex){
            throw new RPCException(ex);
        }        
    }
    
    /**
     * Does nothing when not connected. Otherwise it sends the #BYE# message, packed twice with
     * width 5, before closing the socket.
     */
    public void disconnect() throws RPCException{
        if (!this.isConnected())
            return;
        try {
            String msg=RPCStringUtils.strPack(
                RPCStringUtils.strPack("#BYE#",5), 5);
            this.query(msg);
            this.socket.close();
        }
        catch(Exception ex){
            throw new RPCException(ex);
        }
    }
    
    public String getCurrentContext(){
        return this.currentContext;
    }
    
    public void setCurrentContext(String currentContext){
        this.currentContext=currentContext;
    }
    
    public VistaResponse query(VistaQuery vq) throws RPCException,IllegalStateException{
        String result = (String) query(vq.buildMessage());
        return new VistaResponse(result);
    }
    
    /**
     * Only the re-authentication message triggers retries, and each retry disconnects, reconnects
     * and resends. Tracing it: the first failure enters the loop with retryCnt 0, a second failure
     * sets retryCnt to 1 and loops again, and a third failure throws, so a request is sent at most
     * three times. Any other error is rethrown at once.
     */
    public Object query(String request) throws RPCException{
    	Object result = null;
    	boolean disconnectAfterQuery = false;
    	
    	if ( !isConnected() ) {
    		disconnectAfterQuery = true;
    		this.connect();
    	}
    	
    	try {
    		result = queryRequest(request);
    	} catch ( RPCException ex ) {
    		// Retry the query a couple of times with a new connection.
    		String exMsgRetry = "You are re-authenticating an already authenticated session";
    		if ( !ex.getMessage().contains(exMsgRetry) ) {
    			throw ex;
    		}
    		
    		boolean isRetry = true;
    		int retryCnt = 0;
    		while ( isRetry && retryCnt < 2 ) {
        		isRetry = false;
        		this.disconnect();
        		this.connect();
        		
        		try {
        			result = queryRequest(request);
        		} catch ( RPCException ex2 ) {
            		if ( ex2.getMessage().contains(exMsgRetry) ) {
            	   		if ( retryCnt < 1 ) {
            	   			isRetry = true;
            	   			retryCnt++;
            	   		} else {
            	   			throw ex2;
            	   		}
            		} else {
               			throw ex2;
            		}
        		}
    		}
    	}
    	
    	if ( disconnectAfterQuery ) {
    		this.disconnect();
    	}
    	
    	return result;
    }
    
    /**
     * Writes the request bytes, then reads 256-byte chunks until one contains the EOT character,
     * dropping anything after it. Only the first chunk carries the two header bytes. A flagged
     * header, or M  ERROR text in the reply, becomes an RPCException naming the provider.
     */
    private Object queryRequest(String request) throws RPCException{
        OutputStream out=null;
    	try {
            byte bytesSent[] = request.getBytes();
            
            //Buffer
            byte[] bytesReceived= new byte[256];
            out=this.socket.getOutputStream();
            out.write(bytesSent);
            int bytes = 0;
            //Wait for a reply
            String reply = "";
            boolean isHdr = true;
            boolean isErrorMsg = false;
            int endIdx = -1;
            char eot = '\004';
            do {
                InputStream inpt= this.socket.getInputStream();
                bytes = inpt.read(bytesReceived,0,bytesReceived.length);
                // Bytes are decoded with the platform default charset, one chunk at a time.
                String thisBatch = new String(bytesReceived,0,bytes);
                endIdx = thisBatch.indexOf(eot);
                if ( -1 != endIdx ) {
                	thisBatch = RPCStringUtils.CSubstring(thisBatch,0,endIdx);
                }
                if ( isHdr ) {
                	// First byte is the security error length, second byte flags an application error.
                	// Both header bytes are stripped from the reply.
                  if ( bytesReceived[0] != 0 ) {
                  		// bytesReceived[0] is the message length, so the text runs from offset 1
                  		// for that many characters.
                  		String msg = RPCStringUtils.CSubstring(thisBatch,1,bytesReceived[0]);
                  		// Replace the broker's message for a repeated sign-on with a clearer one.
                  		if ( msg.startsWith("The remote procedure XUS SIGNON SETUP is not registered to the option XUS SIGNON.") ) {
                  			// This text is exactly what query looks for when deciding to reconnect
                  			// and retry.
                  			msg = "You are re-authenticating an already authenticated session";
                  		}
                  		thisBatch = "Security Error: " + msg;
                  		isErrorMsg = true;
                  } else if ( bytesReceived[1] != 0 ) {
                  		thisBatch = "Application Error: " + thisBatch.substring(2);
                  		isErrorMsg = true;
                  } else {
                  		// Both header bytes are dropped, so a first chunk of 0, 0, accept, EOT
                  		// yields accept.
                  		thisBatch = thisBatch.substring(2);
                  }
                  isHdr = false;
                }
                
              	reply += thisBatch;
           } while ( -1 == endIdx );
            //Test if we've got an error
            if ( isErrorMsg || reply.contains("M  ERROR") ) {
            	// Let the caller know the error originating host
            	reply += " (This message has come directly from " + this.dataSource.getProvider() + ").";
            	throw new RPCException(reply);
            }
             return reply;
        }
        catch (IOException ex){
        	throw new RPCException(ex);
        }
    }
    
    public boolean setContext(String value){
        //Only records the context locally
        this.currentContext=value;
        return true;
    }
    
    /**
     * The first request for a file number lists IENs and names through DdrLister on this
     * connection and caches the result. Later calls return the cached map with no server call.
     */
    public LinkedHashMap<String,String> getLookupTable(String fileNum)
    throws RPCException{
        if (this.lookupTables.containsKey(fileNum)==false){
            DdrLister query=DdrLister.buildIenNameQuery(this, fileNum);
            String[] response=query.execute();
            this.lookupTables.put(fileNum,RPCUtils.toStringDictionary(response));
        }
        return (LinkedHashMap) this.lookupTables.get(fileNum);
    }

    /**
     * @return the dataSource
     */
    public DataSource getDataSource() {
        return dataSource;
    }

    /**
     * @param dataSource the dataSource to set
     */
    public void setDataSource(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    /**
     * @return the errorMsg
     */
    public String getErrorMsg() {
        return errorMsg;
    }

    /**
     * @param errorMsg the errorMsg to set
     */
    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }

	/**
	 * Socket.isConnected stays true after close, so the isClosed check is what makes a closed
	 * socket count as not connected.
	 */
	public boolean isConnected() {
		if ( null != this.socket && this.socket.isConnected() && this.socket.isBound() && !this.socket.isClosed() ) {
			return true;
		}
		return false;
	}


	public String getDFN() {
		return dfn;
	}

	public void setDFN(String dfn) {
		this.dfn = dfn;
	}

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public boolean isVisitCxn() {
		return isVisitCxn;
	}

	public void setIsVisitCxn(boolean isVisitCxn) {
		this.isVisitCxn = isVisitCxn;
	}
}
