package gov.va.med.via.rpc;

/**
 * One field of a VistaFile: the FileMan field number, the public mdo field it fills, that field's
 * type ("string" or another), and an optional mapping of its values.
 */
public class VistaField {
    private String vistaNum;
    private String mdoName;
    private String mdoType;
    private VistaFieldMapping mapping;

    public VistaField(String vistaNum,String mdoName,String mdoType,VistaFieldMapping mapping){
        this.vistaNum=vistaNum;
        this.mdoName=mdoName;
        this.mdoType=mdoType;
        this.mapping=mapping;
    }

    public String getVistaNum(){
        return vistaNum;
    }

    public String getMdoName(){
        return mdoName;
    }

    public String getMdoType(){
        return mdoType;
    }

    public VistaFieldMapping getMapping(){
        return mapping;
    }
}
