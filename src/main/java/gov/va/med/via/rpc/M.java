package gov.va.med.via.rpc;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class M {
	//Set of static methods to work with fileman dates and times
	
	
    public static String getPiece(int pieceNumber,String input){
    	//Refer to RPC Broker documentation for $P
    	return RPCStringUtils.piece(input,pieceNumber);
    }

    public static String getPiece(String delimiter,int pieceNumber,String input){
    	//Refer to RPC Broker documentation for $P
    	return RPCStringUtils.piece(input,delimiter,pieceNumber);
    }
    
    /**
     * Only two input lengths are accepted after trimming: 18 characters ("MAR 01, 2011@01:00")
     * parse to minutes, and 21 characters parse to seconds. Any other length throws ParseException
     * at offset 0. Month names follow the default locale.
     */
    public static Date filemanDateToDate(String filemanDate) throws ParseException{
    	/*MMM dd, yyyy@HH:mm:ss*/
    	DateFormat formatter  = null;  
    	filemanDate = filemanDate.trim();  
    	/* check length of fileman date */
    	if ( "MAR 01, 2011@01:00".length() == filemanDate.length() ) {
    		formatter = new SimpleDateFormat("MMM dd, yyyy@HH:mm");
    	} else if ( "FEB 23, 2011@06:08:03".length() == filemanDate.length() ) {
    		formatter = new SimpleDateFormat("MMM dd, yyyy@HH:mm:ss");
    	} else {
    		throw new ParseException("Unable to identify fileman output pattern",0);
    	}
    	

    	return formatter.parse(filemanDate);
    }
   
    
    public static Date stringToDate(String date,String datePattern) throws ParseException{
    	// A new formatter per call, because SimpleDateFormat keeps parse state and must not be
    	// shared across threads.
    	DateFormat formatter  = new SimpleDateFormat(datePattern);  
    	date = date.trim();
    	return formatter.parse(date);
    }

}
