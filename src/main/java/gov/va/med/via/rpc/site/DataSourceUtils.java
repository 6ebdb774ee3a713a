/*
 * Finds a site's broker location by reading a classpath settings file line by line and returning
 * the first line whose code matches. It throws SiteException when the read fails or no line
 * matches.
 */
package gov.va.med.via.rpc.site;

import gov.va.med.via.rpc.KeyValuePair;
import gov.va.med.via.rpc.RPCStringUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class DataSourceUtils {
    private static final String SITES_FILE="/sites.txt";

    /**
     * Reads the sites settings, one line a site: code^name^host^broker port.
     */
    public static DataSource getDataSourceBySiteId(String siteId) throws SiteException{
        try (BufferedReader in=new BufferedReader(new InputStreamReader(
                DataSourceUtils.class.getResourceAsStream(SITES_FILE),"UTF-8"))){
            String line;
            while ((line=in.readLine())!=null){
                String[] site=RPCStringUtils.split(line,"^");
                // The site code must match piece 1 exactly. A matching line needs four pieces and
                // a numeric port, or an unchecked exception is thrown.
                if (site[0].equals(siteId))
                    return new DataSource(new KeyValuePair(siteId,site[1]),site[2],Integer.parseInt(site[3]));
            }
        }
        catch (IOException ex){
            throw new SiteException("Unable to read "+SITES_FILE+": "+ex.getMessage());
        }
        throw new SiteException("Unknown site: "+siteId);
    }
}
