package gov.va.med.via.rpc;

import java.lang.reflect.Field;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Describes a VistA file by its name, number and global root, plus the ordered field list used to
 * map '^'-delimited record lines onto mdo objects.
 */
public class VistaFile 
{
    // the name of the file, can be used for look-up
    private String fileName;
    
    // the file number, another type of identifier
    private String fileNum;
    
    // the global root for the file where the data is stored
    private String global;
    
    // optional name for the mdo class to convert the file's records to 
    private String mdoName;
    
    // an on-demand list of the fields of the mdo and their associated types
    DictionaryHashList fields;

    public DictionaryHashList getFields() {
        return fields;
    }

    public void setFields(DictionaryHashList fields) {
        this.fields = fields;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFileNum() {
        return fileNum;
    }

    public void setFileNum(String fileNum) {
        this.fileNum = fileNum;
    }

    public String getGlobal() {
        return global;
    }

    public void setGlobal(String global) {
        this.global = global;
    }

    public String getMdoName() {
        return mdoName;
    }
    
    public void setMdoName(String mdoName) {
        this.mdoName = mdoName;
    }
    
    // Builds a ';'-separated list of the VistA field numbers
    public String getFieldString() 
    {
        // Each field number gets a trailing ';' that is trimmed at the end, so fields .01 and 2
        // give ".01;2". An empty field list yields "".
        String result = "";
        for (int i=0; i < fields.size(); i++) 
        {
            KeyValuePair e = fields.get(i);
            result += ((VistaField)e.getValue()).getVistaNum() + ';';
        }
        
        // The guard keeps the trim from running on an empty string.
        if (!result.equals("")) { result = RPCStringUtils.CSubstring(result, 0, result.length() - 1); }
        return result;        
    }
    
/**
 * Builds one mdo per response line and keys it by the line's first '^' piece, so a later line with
 * the same first piece replaces an earlier one. Entries keep response order. A null or empty
 * response returns null, not an empty map.
 */
public LinkedHashMap<String,Object> toMdo(RPCConnection cxn, String[] response, String mdoName)
            throws ClassNotFoundException, InstantiationException, IllegalAccessException, NoSuchFieldException, Exception
    {
        if (response == null || response.length == 0) { return null;  }
        LinkedHashMap<String,Object> result = new LinkedHashMap<String,Object>(response.length);
        
        // Loop through each line in the response
        for (int lineIdx=0; lineIdx < response.length; lineIdx++)
        {
            // create an instance of the class in the mdoName
            Object theMdo = Class.forName(mdoName, true, Thread.currentThread().getContextClassLoader()).newInstance();
            // get the class for the instance
            Class theClass = theMdo.getClass();
            // parse the line
            String[] flds = RPCStringUtils.split(response[lineIdx],"^");
            // Loop through each piece delineated by '^'
            for (int fldIdx = 0; fldIdx < flds.length; fldIdx++)
            {
		// Pieces are matched to fields by position: piece i fills the i-th entry of fields.
		// getField only finds public fields, inherited ones included.
		VistaField vf = (VistaField)fields.get(fldIdx).getValue();
		Field theField = theClass.getField(vf.getMdoName());
            
                // execute a lookup or decode if necessary
                if (vf.getMdoType().equals("string"))
                {
                    if (vf.getMapping() != null && vf.getMapping().getType().equals("decode")) 
                    {     
                        // A value missing from the decode map is stored as the raw piece.
                        if (vf.getMapping().getDecodeMap().containsKey(flds[fldIdx])) 
                        { 
                            theField.set(theMdo, vf.getMapping().getDecodeMap().get(flds[fldIdx]));
                        } else {
                            theField.set(theMdo,flds[fldIdx]);
                        }                
                    } else {
                        theField.set(theMdo,flds[fldIdx]);                
                    }
                }
                else if (vf.getMapping() != null)
                {
                    String key = flds[fldIdx];
                    String value = "";
                    // check for a decode                    
                    if (vf.getMapping().getType().equals("decode")) 
                        { value = vf.getMapping().getDecodeMap().get(key); } 
                    else
                    { // if not, lookup the value in the file
                        // Lookup tables come from the connection and are chosen by the mapping's
                        // VistA file number. A key that is not found leaves the value as "".
                        Map<String,String> lookupTbl = cxn.getLookupTable(vf.getMapping().getVistaFileNum());
                        if (lookupTbl.containsKey(key)) { value = lookupTbl.get(key); }
                    }
                    // The raw piece is always kept as the key, even when no display value was
                    // found.
                    theField.set(theMdo, new KeyValuePair(key,value));                                    
                }
            }
            // populate the map
            result.put(flds[0], theMdo);
        }
        
        return result;               
    }
}
