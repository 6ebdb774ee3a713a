package gov.va.med.via.rpc;

import java.util.LinkedHashMap;

public class RPCUtils {
    /**
     * Maps piece 1 to piece 2 of each "IEN^name" line, in the lines' order.
     */
    public static LinkedHashMap<String,String> toStringDictionary(String[] lines){
        LinkedHashMap<String,String> result=new LinkedHashMap<String,String>();
        for (String line : lines)
            result.put(RPCStringUtils.piece(line,1),RPCStringUtils.piece(line,2));
        return result;
    }
}
