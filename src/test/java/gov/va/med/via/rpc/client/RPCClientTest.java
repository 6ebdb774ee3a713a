/*
 * Drives RPCClient against the broker StandInBrokerRule runs for site 901, whose users ACCESS1 and
 * ACCESS2 sign on as DUZ 1 and 2. It covers constructors that sign on, with or without staying
 * connected, or only connect; the state flags left by login, logout and disconnect; refusals of a
 * wrong code or context; queries that reconnect; and which patients may be selected.
 */
package gov.va.med.via.rpc.client;

import static org.junit.Assert.*;

import gov.va.med.via.rpc.KeyValuePair;
import gov.va.med.via.rpc.RPCException;
import gov.va.med.via.rpc.StandInBrokerRule;
import gov.va.med.via.rpc.VistaQuery;
import gov.va.med.via.rpc.site.DataSource;
import org.junit.ClassRule;
import org.junit.Test;

public class RPCClientTest {
    @ClassRule
    public static final StandInBrokerRule BROKER = new StandInBrokerRule();

    @Test
    public void signsOnAndStaysConnected() throws Exception {
        // The trailing false keeps the connection open after sign-on; the four-argument
        // constructor below is expected to disconnect instead.
        RPCClient client = new RPCClient("ACCESS1", "VERIFY1!", RPCClient.CPRS_CONTEXT, "901", false);
        assertEquals("1", client.getDuz());
        assertEquals("Good day PROGRAMMER,ONE", client.getGreeting());
        assertTrue(client.isConnected() && client.isLoggedIn() && client.isAuthenticated());
        assertEquals(RPCClient.CPRS_CONTEXT, client.getRpcConnection().getCurrentContext());
        try {
            // A second login on a client that is already logged in is expected to be refused.
            client.login(VistaQuery.encrypt("ACCESS1;VERIFY1!"));
            fail();
        } catch (RPCException e) {
            assertEquals("RPCClient is already logged in.", e.getMessage());
        }
        client.disconnect();
        // Disconnecting is expected to clear the connected and logged-in flags while
        // isAuthenticated stays true.
        assertFalse(client.isConnected() || client.isLoggedIn());
        assertTrue(client.isAuthenticated());
    }

    @Test
    public void signsOnThenDisconnects() throws Exception {
        RPCClient client = new RPCClient("ACCESS2", "VERIFY2!", RPCClient.BCMA_CONTEXT, "901");
        assertEquals("2", client.getDuz());
        assertFalse(client.isConnected() || client.isLoggedIn());
        assertTrue(client.isAuthenticated());
        // The codes joined by ';' and encrypted are accepted in place of the plain pair.
        client = new RPCClient(VistaQuery.encrypt("ACCESS1;VERIFY1!"), RPCClient.CAPRI_CONTEXT, "901");
        assertEquals("1", client.getDuz());
        assertFalse(client.isConnected());
    }

    @Test
    public void logsInThroughADataSource() throws Exception {
        // A client built from a DataSource connects without signing on; login then uses the CPRS
        // context.
        RPCClient client = new RPCClient(new DataSource(new KeyValuePair("901", "LOCAL"), "localhost", 9430));
        assertFalse(client.isAuthenticated());
        client.login(VistaQuery.encrypt("ACCESS2;VERIFY2!"));
        assertEquals("2", client.getDuz());
        assertEquals(RPCClient.CPRS_CONTEXT, client.getRpcConnection().getCurrentContext());
        client.logout();
        assertFalse(client.isLoggedIn());
    }

    @Test
    public void refusesWrongCodesAndUnknownContexts() throws Exception {
        RPCClient client = new RPCClient("901");
        try {
            client.login("ACCESS1", "WRONG", RPCClient.CPRS_CONTEXT);
            fail();
        } catch (RPCException e) {
            assertTrue(e.getMessage().contains("Not a valid ACCESS CODE/VERIFY CODE pair."));
        }
        // A refused sign-on is expected to leave the client neither logged in nor authenticated.
        assertFalse(client.isLoggedIn() || client.isAuthenticated());
        client.disconnect();
        try {
            // Valid codes with an unknown option are expected to fail at context creation and
            // leave the client unauthenticated.
            client.login("ACCESS1", "VERIFY1!", "NO SUCH OPTION");
            fail();
        } catch (RPCException e) {
            assertTrue(e.getMessage().contains("Failed to create XWB context: NO SUCH OPTION"));
        }
        assertFalse(client.isAuthenticated());
    }

    @Test
    public void constructorsDisconnectWhenSignOnFails() throws Exception {
        // Each anonymous subclass records whether its overridden disconnect left the socket
        // closed. Both constructors are expected to call it when sign-on fails, before throwing.
        final boolean[] closed = new boolean[2];
        try {
            new RPCClient("ACCESS1", "WRONG", RPCClient.CPRS_CONTEXT, "901", false) {
                public void disconnect() throws RPCException { super.disconnect(); closed[0] = !isConnected(); }
            };
            fail();
        } catch (RPCException expected) {
        }
        try {
            new RPCClient(VistaQuery.encrypt("ACCESS1;VERIFY1!"), "NO SUCH OPTION", "901") {
                public void disconnect() throws RPCException { super.disconnect(); closed[1] = !isConnected(); }
            };
            fail();
        } catch (RPCException expected) {
        }
        assertTrue(closed[0] && closed[1]);
    }

    @Test
    public void queriesReconnectAndSignOnAgain() throws Exception {
        RPCClient client = new RPCClient("ACCESS1", "VERIFY1!", RPCClient.CPRS_CONTEXT, "901");
        VistaQuery vq = new VistaQuery("ORWPT SELECT");
        vq.addParameter(VistaQuery.LITERAL, "1");
        // executeQuery is expected to answer and leave the client disconnected, whereas
        // executeMultiQuery is expected to leave it connected and logged in.
        assertEquals("ZZTEST,PATIENT ONE^M^2450101^000001234", client.executeQuery(vq).getRawResponse());
        assertFalse(client.isConnected());
        assertEquals("ZZTEST,PATIENT ONE", client.executeMultiQuery(vq).getPiece(1));
        assertTrue(client.isConnected() && client.isLoggedIn());
        client.disconnect();
    }

    @Test
    public void selectsOnlyTestPatients() throws Exception {
        try {
            // Selecting a patient before signing on is expected to throw IllegalStateException,
            // not RPCException.
            new RPCClient("901").selectPatient("1");
            fail();
        } catch (IllegalStateException expected) {
        }
        RPCClient client = new RPCClient("ACCESS1", "VERIFY1!", RPCClient.CPRS_CONTEXT, "901");
        client.selectPatient("2");
        try {
            // Patient 9 is absent from the broker's data. Patient 3 exists but is expected to be
            // refused for write-back, with the patient's name in the message.
            client.selectPatient("9");
            fail();
        } catch (RPCException e) {
            assertEquals("Patient not found in VistA: 9", e.getMessage());
        }
        try {
            client.selectPatient("3");
            fail();
        } catch (RPCException e) {
            assertEquals("Write back is not permitted to patient: SMITH,JOHN", e.getMessage());
        }
    }
}
