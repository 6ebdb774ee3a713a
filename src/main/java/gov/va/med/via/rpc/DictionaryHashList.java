/*
 * Insertion-ordered list of KeyValuePair entries that allows repeated keys.
 */
package gov.va.med.via.rpc;

import java.util.ArrayList;

public class DictionaryHashList extends ArrayList<KeyValuePair>{
    public void add(String key,Object value){
       this.add(new KeyValuePair(key,value));
    }
}
