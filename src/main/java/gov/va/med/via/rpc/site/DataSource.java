package gov.va.med.via.rpc.site;

import gov.va.med.via.rpc.KeyValuePair;

/**
 * Where a site's broker is: its host (the provider) and broker port, -1 when it has none.
 */
public class DataSource {
    private KeyValuePair siteId;
    private String provider;
    private int port;

    public DataSource(KeyValuePair siteId,String provider,int port){
        this.siteId=siteId;
        this.provider=provider;
        this.port=port;
    }

    /**
     * @return the site code as key and the site name as value
     */
    public KeyValuePair getSiteId(){
        return siteId;
    }

    public String getProvider(){
        return provider;
    }

    public int getPort(){
        return port;
    }
}
