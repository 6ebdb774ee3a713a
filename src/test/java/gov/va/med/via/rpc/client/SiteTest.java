/*
 * Checks that site 901 resolves to localhost:9430 from the sites settings, and that an unknown
 * site is refused in two ways: RPCClient turns it into an RPCException with a fixed message, while
 * RPCConnection lets SiteException through.
 */
package gov.va.med.via.rpc.client;

import static org.junit.Assert.*;

import gov.va.med.via.rpc.RPCConnection;
import gov.va.med.via.rpc.RPCException;
import gov.va.med.via.rpc.site.SiteException;
import org.junit.Test;

public class SiteTest {
    @Test
    public void findsTheSiteInTheSettings() throws Exception {
        assertEquals("localhost:9430", new RPCClient("901").getRPCServer());
        assertEquals("901", new RPCConnection("901").getSiteId().getKey());
    }

    @Test
    public void refusesAnUnknownSite() throws Exception {
        try {
            new RPCClient("999");
            fail();
        } catch (RPCException e) {
            assertEquals("Invalid siteCode passed to the RPCClient.", e.getMessage());
        }
        try {
            new RPCConnection("999");
            fail();
        } catch (SiteException expected) {
        }
    }
}
