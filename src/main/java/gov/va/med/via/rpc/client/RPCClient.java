package gov.va.med.via.rpc.client;

import gov.va.med.via.rpc.RPCConnection;
import gov.va.med.via.rpc.RPCException;
import gov.va.med.via.rpc.VistaQuery;
import gov.va.med.via.rpc.VistaResponse;
import gov.va.med.via.rpc.site.DataSource;
import gov.va.med.via.rpc.site.SiteException;

/**
 * Vista RPC client.
 * 
 */
public class RPCClient
{

    private RPCConnection rpcConnection = null;
    /**
     * Kept after a successful authenticate, so query can log in again after a disconnect.
     */
    private String encryptedAvCode = "";
    private String brokerContext = null;
    private boolean isAuthenticated = false;
    /**
     * Every disconnect clears this while isAuthenticated stays true. query uses that pair to log
     * back in before the next call.
     */
    private boolean isLoggedIn = false;
    
    public static final String CAPRI_CONTEXT = "DVBA CAPRI GUI";
    public static final String CPRS_CONTEXT = "OR CPRS GUI CHART";
    public static final String BCMA_CONTEXT = "PSB GUI CONTEXT - USER";
    public static final String VISTA_IMAGING_CONTEXT = "MAG WINDOWS";
    
    private String duz;
    private String greeting;

    /**
     * Construct instance with specified siteCode.
     * 
     * @param siteCode Code that represents a VistA site.
     * @throws RPCException
     * 
     */
    public RPCClient(String siteCode) throws RPCException
    {
    	try
    	{
    		rpcConnection = new RPCConnection(siteCode);
    	}
    	catch(SiteException e)
    	{
    		// Any SiteException surfaces as an RPCException with a fixed message.
    		throw new RPCException("Invalid siteCode passed to the RPCClient.");
    	}
    }

    /**
     * Perform validation and login to Vista.
     * 
     * @param encryptedAvCode Encrypted access/verify codes
     * @param brokerContext Broker context
     * @param siteCode VistA site to login to
     * @throws RPCException
     */
    public RPCClient(String encryptedAvCode, String brokerContext, String siteCode) throws RPCException
    {
    	if (encryptedAvCode == null || siteCode == null || brokerContext == null)
    	{
    		throw new IllegalArgumentException("RPCClient - constructor arguments cannot be null.");
    	}

    	try
    	{
    		rpcConnection = new RPCConnection(siteCode);
    	}
    	catch(SiteException e)
    	{
    		throw new RPCException("Invalid siteCode passed to the RPCClient.");
    	}
    	// Logs in once to validate the credentials, then drops the connection. The stored codes
    	// and context let the first query reconnect and log in again.
    	connect();
		try {
			login(encryptedAvCode, brokerContext);
		} finally {
			disconnect();
		}
    }

    /**
     * Perform validation and login to Vista.
     * 
     * @param accessCode String access code
     * @param verifyCode String verify code
     * @param brokerContext Broker context
     * @param siteCode VistA site to login to
     * @param disconnectAfterConstruction Whether to disconnect once logged in
     * @throws RPCException
     */
    public RPCClient(String accessCode, String verifyCode, String brokerContext, String siteCode, boolean disconnectAfterConstruction) throws RPCException
    {
    	if (accessCode == null || verifyCode == null || siteCode == null || brokerContext == null)
    	{
    		throw new IllegalArgumentException("RPCClient - constructor arguments cannot be null.");
    	}

    	try
    	{
    		rpcConnection = new RPCConnection(siteCode);
    	}
    	catch(SiteException e)
    	{
    		throw new RPCException("Invalid siteCode passed to the RPCClient.");
    	}
    	connect();
		try {
			login(accessCode, verifyCode, brokerContext);
		} catch (RPCException e) {
			disconnect();
			throw e;
		}
		if (disconnectAfterConstruction) { disconnect(); }
    }

    /**
     * Perform validation and login to Vista.
     * 
     * @param accessCode String access code
     * @param verifyCode String verify code
     * @param brokerContext Broker context
     * @param siteCode VistA site to login to
     * @throws RPCException
     */
    public RPCClient(String accessCode, String verifyCode, String brokerContext, String siteCode) throws RPCException
    {
    	// Defaults to disconnecting once the login check has passed.
    	this(accessCode, verifyCode, brokerContext, siteCode, true);
    }

    /**
     * Construct instance with specified dataSource.
     * 
     * @param dataSource Data source which contains connection parameters for this RPC.
     * @throws RPCException
     * 
     * @see DataSource
     */
    public RPCClient(DataSource dataSource) throws RPCException
    {
        // No login happens here. login must be called before queries that need a broker context.
        rpcConnection = new RPCConnection(dataSource);
    }

    /**
     * Connect to RPC host.
     * 
     * @throws RPCException
     */
    private void connect() throws RPCException
    {
        rpcConnection.connect();
    }

    /**
     * Disconnect from RPC host.
     * 
     * @throws RPCException
     */
    public void disconnect() throws RPCException
    {
        // Cleared before the connection closes, so the next query logs in again even if closing
        // throws.
        isLoggedIn = false;
        rpcConnection.disconnect();
    }

    /**
     * Perform validation and login to Vista using access and verify codes.
     * 
     * @param accessCode String access code
     * @param verifyCode String verify code
     * @param brokerContext Broker context
     * @throws RPCException
     */
    public void login(String accessCode, String verifyCode, String brokerContext) throws RPCException
    {
        // The codes are joined as "access;verify" before encryption, the form sent with XUS AV
        // CODE.
        String encryptedAvCode = VistaQuery.encrypt(accessCode + ";" + verifyCode);
        login(encryptedAvCode, brokerContext);
    }

    /**
     * Perform validation and login to Vista using already encrypted user
     * credentials and default broker context (CPRS).
     * 
     * @param encryptedAvCode Encrypted access/verify codes.
     * @throws RPCException
     */
    public void login(String encryptedAvCode) throws RPCException
    {
        login(encryptedAvCode, CPRS_CONTEXT);
    }

    /**
     * Perform validation and login to Vista using already encrypted user
     * credentials and specified broker context.
     * 
     * @param encryptedAvCode Encrypted access/verify codes.
     * @param brokerContext Broker context
     * @throws RPCException
     */
    public void login(String encryptedAvCode, String brokerContext) throws RPCException
    {
    	// A second login without a disconnect in between is rejected.
    	if (isLoggedIn())
    	{
    		throw new RPCException("RPCClient is already logged in.");
    	}
    	
    	try
    	{
    		// Set before authenticate runs. Its RPCs go through query, which would otherwise see
    		// an authenticated but logged-out client and call login again, hitting the check
    		// above.
    		isLoggedIn = true;
    		authenticate(encryptedAvCode, brokerContext);
    	}
    	catch (RPCException e)
    	{
	    	// Reset so a later query or login can try again.
	    	isLoggedIn = false;
    		throw new RPCException(e);
    	}
    }
    
    /**
     * Logs out by disconnecting from the RPC host.
     * 
     * @throws RPCException
     */
    public void logout() throws RPCException
    {
    	disconnect();
    }

    /**
     * Retrieves the RPC server currently in use.
     */
    public String getRPCServer()
    {
        String rpcServer = rpcConnection.getDataSource().getProvider() +
            ":" + rpcConnection.getDataSource().getPort();
        return rpcServer;
    }
    
    /**
     * Sends authentication request to Vista.
     * 
     * @param encryptedAvCode Encrypted Access and Verify codes.
     * @param brokerContext Broker context
     * @return Duz or other status codes
     * @throws RPCException
     */
    private String authenticate(String encryptedAvCode, String brokerContext) throws RPCException
    {
        VistaResponse vr = null;
        // XUS SIGNON SETUP has to run before XUS AV CODE. Its response is not used.
        VistaQuery vq = new VistaQuery("XUS SIGNON SETUP");
        executeMultiQuery(vq);
        vq = new VistaQuery("XUS AV CODE");
        vq.addParameter(vq.LITERAL, encryptedAvCode);
        vr = executeMultiQuery(vq);
     
        // Check to see if signin was successful
     	if (vr.getPiece("\r\n", 7) == null)
     	{
            // A response without a seventh line counts as a failed sign-in, and its fourth line
            // carries the reason.
            encryptedAvCode = "";
            // use line 4 as the reason for the failure
            throw new RPCException(vr.getPiece("\r\n", 4));
     	}
        
        // The first line is the DUZ. A blank value or "0" both mean the sign-in was refused.
        duz = vr.getPiece("\r\n", 1);
        if ((duz == null) || (duz.trim().equals(""))) {
            throw new RPCException("Provider DUZ cannot be an empty string");
        } else if (duz.trim().equals("0")) {
        	throw new RPCException("sign-in returned '0' value for DUZ; signin was not OK");
        }
        
        // The greeting on the eighth line is optional. Any failure reading it leaves "".
        try { setGreeting(vr.getPiece("\r\n", 8)); } catch (Exception e) { setGreeting(""); }
        vq = new VistaQuery("XWB CREATE CONTEXT");
        // The context name is sent encrypted, and only a raw response of exactly "1" counts as
        // success.
        vq.addEncryptedParameter(vq.LITERAL, brokerContext);
        vr = executeMultiQuery(vq);
        
        if (!"1".equals(vr.getRawResponse()))
        {
        	throw new RPCException("Failed to create XWB context: " + brokerContext);
        }
        
        // State is committed only after every step has succeeded, so a failed sign-in leaves
        // isAuthenticated and the stored codes unchanged.
        rpcConnection.setContext(brokerContext);
        this.brokerContext = brokerContext;
        isAuthenticated = true;
        this.encryptedAvCode = encryptedAvCode;
        return duz;
    }

    /**
     * Método principal de lanzamiento de peticiones al servidor de VISTA.
     * 
     * @param vq Peticion de query.
     * @param singleQuery Desconectar tras la query.
     * @return Respuesta recibida desde el servidor de VISTA.
     * @throws RPCException Excepcion lanzada al ejecutar la query.
     */
    private synchronized VistaResponse query(VistaQuery vq, boolean singleQuery) throws RPCException
    {
    	// synchronized keeps the connect, re-login, query and disconnect sequence of one call from
    	// interleaving with another on the same connection.
    	if (!isConnected())
    	{
    		connect();
    	}
    	if (isAuthenticated() && !isLoggedIn())
    	{
    		login(encryptedAvCode, brokerContext);
    	}

    	VistaResponse vr = rpcConnection.query(vq);
    	// singleQuery drops the connection afterwards. executeMultiQuery keeps it open for chained
    	// calls such as the sign-on sequence.
    	if (isConnected() && singleQuery)
    	{
    		disconnect();
    	}
    	return vr;
    }

    /**
     * Execute query and disconnect from VistA.
     * 
     * @param vistaQuery Remote Procedure Call query
     * @return VistA Response Object
     * @throws RPCException 
     */
    public VistaResponse executeQuery(VistaQuery vistaQuery) throws RPCException
    {
        return query(vistaQuery, true);
    }
    
    /**
     * Execute query and keep connection to Vista after completion.
     * 
     * @param vistaQuery Remote Procedure Call query
     * @return VistA Response Object
     * @throws RPCException 
     */
    public VistaResponse executeMultiQuery(VistaQuery vistaQuery) throws RPCException
    {
        return query(vistaQuery, false);
    }

    /**
     * Check if the RPC is currently connected to Vista.
     * 
     * @return RPC Connection state.
     */
    public boolean isConnected()
    {
    	return rpcConnection.isConnected();
    }
    
    /**
     * Tests whether this RPC client has been authenticated with Vista.
     * 
     * @return RPC client authentication state.
     */
    public boolean isAuthenticated()
    {
    	return isAuthenticated;
    }
    
    /**
     * Tests whether this RPC client is currently logged into Vista.
     * 
     * @return RPC client login state.
     */
    public boolean isLoggedIn()
    {
    	return isLoggedIn;
    }

    /**
     * Select patient with specified ien.
     * @param patientIen
     */
    public void selectPatient(String patientIen) throws RPCException
    {
    	// Checks only that a sign-in succeeded at some point. query handles reconnecting and
    	// logging back in.
    	if (!isAuthenticated())
    	{
    		throw new IllegalStateException("RPC client requires authentication before calling this method.");
    	}
    	
        VistaQuery vq = new VistaQuery("ORWPT SELECT");
        vq.addParameter(vq.LITERAL, patientIen);
        VistaResponse vr = executeQuery(vq);
        // "-1" in the first piece means no such patient. Otherwise only responses starting with
        // "ZZTEST" are accepted. executeQuery has already disconnected by this point.
        if (vr.getPiece(1).equalsIgnoreCase("-1"))
        {
        	throw new RPCException("Patient not found in VistA: " + patientIen);
        }
        else if (!vr.getRawResponse().startsWith("ZZTEST"))
        {
        	throw new RPCException("Write back is not permitted to patient: " + vr.getPiece(1));
        }
    }

    /**
	 * @return the duz
	 */
	public String getDuz()
	{
		return duz;
	}

    public RPCConnection getRpcConnection() {
        return rpcConnection;
    }

    /**
     * @return the greeting
     */
    public String getGreeting() {
        return greeting;
    }

    /**
     * @param greeting the greeting to set
     */
    public void setGreeting(String greeting) {
        this.greeting = greeting;
    }

}
