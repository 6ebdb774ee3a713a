package gov.va.med.via.rpc.site;

/**
 * Raised when a site can't be found in the sites settings.
 */
public class SiteException extends Exception {
    public SiteException(String message){
        super(message);
    }
}
