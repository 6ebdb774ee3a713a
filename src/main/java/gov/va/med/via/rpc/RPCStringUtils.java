package gov.va.med.via.rpc;

import java.util.ArrayList;

/**
 * String helpers in the broker's terms: length-packing and M-style pieces.
 */
public class RPCStringUtils {
    /**
     * The length of s as n zero-padded digits, then s: strPack("abc",3) is "003abc".
     */
    public static String strPack(String s,int n){
        String len=String.valueOf(s.length());
        while (len.length()<n)
            len="0"+len;
        return len+s;
    }

    /**
     * Substring by start and length, not start and end.
     */
    public static String CSubstring(String s,int start,int length){
        return s.substring(start,start+length);
    }

    /**
     * Splits on a literal delimiter (not a regular expression). Empty pieces are kept, trailing
     * ones too.
     */
    public static String[] split(String s,String delimiter){
        ArrayList<String> pieces=new ArrayList<String>();
        int start=0;
        int idx;
        while ((idx=s.indexOf(delimiter,start))!=-1){
            pieces.add(s.substring(start,idx));
            start=idx+delimiter.length();
        }
        pieces.add(s.substring(start));
        return pieces.toArray(new String[pieces.size()]);
    }

    public static String piece(String s,int n){
        return piece(s,"^",n);
    }

    /**
     * The n-th piece counting from 1, or null when s has fewer than n pieces.
     */
    public static String piece(String s,String delimiter,int n){
        String[] pieces=split(s,delimiter);
        if (n>pieces.length)
            return null;
        return pieces[n-1];
    }
}
