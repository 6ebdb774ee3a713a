/*
 * Holds a key and an untyped value, both set once at construction; used for the entries of list
 * parameters and for a site's code and name.
 */
package gov.va.med.via.rpc;

public class KeyValuePair {
    private String key;
    private Object value;

    public KeyValuePair(String key,Object value){
        this.key=key;
        this.value=value;
    }

    public String getKey(){
        return key;
    }

    public Object getValue(){
        return value;
    }
}
