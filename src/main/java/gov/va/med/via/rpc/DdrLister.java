package gov.va.med.via.rpc;

import java.util.ArrayList;

/**
 * A DDR LISTER call: lists fields of the records of a FileMan file.
 */
public class DdrLister {
    private RPCConnection cxn;
    private String file;

    private DdrLister(RPCConnection cxn,String file){
        this.cxn=cxn;
        this.file=file;
    }

    /**
     * Lists the IEN and the .01 field of each record of the file.
     */
    public static DdrLister buildIenNameQuery(RPCConnection cxn,String fileNum){
        return new DdrLister(cxn,fileNum);
    }

    /**
     * Returns the data lines of the answer, those between [BEGIN_diDATA] and [END_diDATA].
     */
    public String[] execute() throws RPCException{
        DictionaryHashList list=new DictionaryHashList();
        list.add("\"FILE\"",file);
        list.add("\"FIELDS\"",".01");
        list.add("\"FLAGS\"","IP");
        VistaQuery vq=new VistaQuery("DDR LISTER");
        vq.addParameter(VistaQuery.LIST,list);
        String response=new DdrQuery(cxn).execute(vq.buildMessage());
        ArrayList<String> lines=new ArrayList<String>();
        boolean isData=false;
        for (String line : RPCStringUtils.split(response,"\r\n")){
            if (line.equals("[END_diDATA]"))
                break;
            if (isData)
                lines.add(line);
            if (line.equals("[BEGIN_diDATA]"))
                isData=true;
        }
        return lines.toArray(new String[lines.size()]);
    }
}
