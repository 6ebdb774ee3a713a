/*
 * Exercises RPCConnection against the broker that StandInBrokerRule runs on site 901's port. It
 * covers connecting and disconnecting, refusing unusable data sources, turning broker error
 * replies into RPCException messages, caching lookup tables per file, and mapping kvp fields
 * through those tables. Connections that must be signed on come from an RPCClient that keeps its
 * connection open.
 */
package gov.va.med.via.rpc;

import static org.junit.Assert.*;

import gov.va.med.via.rpc.client.RPCClient;
import gov.va.med.via.rpc.site.DataSource;
import java.io.IOException;
import java.net.ServerSocket;
import java.util.LinkedHashMap;
import org.junit.ClassRule;
import org.junit.Test;

public class RPCConnectionTest {
    /**
     * One broker serves every test in the class and is closed after the last one.
     */
    @ClassRule
    public static final StandInBrokerRule BROKER = new StandInBrokerRule();

    private static RPCConnection signedOn() throws RPCException {
        return new RPCClient("ACCESS1", "VERIFY1!", RPCClient.CPRS_CONTEXT, "901", false).getRpcConnection();
    }

    @Test
    public void connectsAndDisconnects() throws Exception {
        RPCConnection cxn = new RPCConnection("901");
        cxn.connect();
        assertTrue(cxn.isConnected());
        cxn.disconnect();
        assertFalse(cxn.isConnected());
    }

    @Test
    public void refusesToConnectWithoutABroker() throws Exception {
        // Port 0 lets the system pick a port, which is free again once the socket closes, so
        // nothing listens there during the connects below.
        int freePort;
        try (ServerSocket s = new ServerSocket(0)) {
            freePort = s.getLocalPort();
        }
        KeyValuePair site = new KeyValuePair("901", "LOCAL");
        // No data source, an empty host, port -1 and a port without a listener are each expected
        // to make connect throw.
        RPCConnection[] cxns = {new RPCConnection(), new RPCConnection(new DataSource(site, "", 9430)),
            new RPCConnection(new DataSource(site, "localhost", -1)),
            new RPCConnection(new DataSource(site, "localhost", freePort))};
        for (RPCConnection cxn : cxns) {
            try {
                cxn.connect();
                fail();
            } catch (RPCException expected) {
            }
        }
    }

    @Test
    public void turnsBrokerErrorsIntoExceptions() throws Exception {
        RPCConnection cxn = new RPCConnection("901");
        try {
            // Without sign-on no context exists, and the broker's security error is expected back
            // with the prefix and suffix shown.
            cxn.query(new VistaQuery("ORWPT SELECT"));
            fail();
        } catch (RPCException e) {
            assertEquals("Security Error: Application context has not been created! "
                + "(This message has come directly from localhost).", e.getMessage());
        }
        try {
            // Once signed on, an unknown RPC draws the broker's application-error reply.
            signedOn().query(new VistaQuery("NO SUCH RPC"));
            fail();
        } catch (RPCException e) {
            assertEquals("Application Error: Remote Procedure 'NO SUCH RPC' doesn't exist on the server. "
                + "(This message has come directly from localhost).", e.getMessage());
        }
    }

    @Test
    public void reconnectsWhenReauthenticating() throws Exception {
        RPCConnection cxn = signedOn();
        // On a connection whose context is already set, the broker refuses XUS SIGNON SETUP. A
        // successful reply with the connection still open therefore shows a reconnect.
        assertTrue(cxn.query(new VistaQuery("XUS SIGNON SETUP")).getRawResponse().length() > 0);
        assertTrue(cxn.isConnected());
        cxn.disconnect();
    }

    @Test
    public void keepsLookupTablesPerFile() throws Exception {
        RPCConnection cxn = signedOn();
        LinkedHashMap<String, String> table = cxn.getLookupTable("11");
        // File 11's records come back in their stored order, and a second request returns the very
        // same cached map.
        assertEquals("[1, 2, 3, 4]", table.keySet().toString());
        assertEquals("MARRIED", table.get("2"));
        assertSame(table, cxn.getLookupTable("11"));
        assertEquals("SMITH,JOHN", cxn.getLookupTable("2").get("3"));
        cxn.disconnect();
        try {
            // A connection with no context gets no table; the broker's security error is expected
            // to surface as the message.
            new RPCConnection("901").getLookupTable("11");
            fail();
        } catch (RPCException e) {
            assertTrue(e.getMessage().startsWith("Security Error: Application context has not been created!"));
        }
    }

    @Test
    public void mapsKvpFieldsThroughLookupTables() throws Exception {
        DictionaryHashList fields = new DictionaryHashList();
        fields.add("id", new VistaField(".001", "id", "string", null));
        fields.add("maritalStatus", new VistaField(".05", "maritalStatus", "kvp",
            new VistaFieldMapping("kvp", null, "11")));
        VistaFile file = new VistaFile();
        file.setFields(fields);
        RPCConnection cxn = signedOn();
        // "1^2" gives record 1 status code 2, which file 11's table maps to MARRIED. Code 7 has no
        // entry there and is expected to yield an empty value.
        LinkedHashMap<String, Object> mdos = file.toMdo(cxn, new String[] {"1^2", "2^7"},
            VistaFileTest.Patient.class.getName());
        KeyValuePair status = ((VistaFileTest.Patient) mdos.get("1")).maritalStatus;
        assertEquals("2", status.getKey());
        assertEquals("MARRIED", status.getValue());
        assertEquals("", ((VistaFileTest.Patient) mdos.get("2")).maritalStatus.getValue());
        cxn.disconnect();
    }
}
