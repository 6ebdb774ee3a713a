package gov.va.med.via.rpc;

import java.util.Map;

/**
 * How a field's raw value turns into text: "decode" through a code-to-text map, or "kvp" through
 * the lookup table of another VistA file.
 */
public class VistaFieldMapping {
    private String type;
    private Map<String,String> decodeMap;
    private String vistaFileNum;

    public VistaFieldMapping(String type,Map<String,String> decodeMap,String vistaFileNum){
        this.type=type;
        this.decodeMap=decodeMap;
        this.vistaFileNum=vistaFileNum;
    }

    public String getType(){
        return type;
    }

    public Map<String,String> getDecodeMap(){
        return decodeMap;
    }

    public String getVistaFileNum(){
        return vistaFileNum;
    }
}
