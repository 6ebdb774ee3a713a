/*
 * Static helpers for calendar checks and for timestamps laid out as yyyyMMdd with an optional
 * .HHmmss fraction. isoDateStringToDateTime pads such a string and parses it into a Calendar, and
 * isValidDateRange builds on it. trimSeconds, zeroSeconds and trimTime rewrite the fraction as
 * text through RPCStringUtils.
 */
package gov.va.med.via.rpc;

import java.util.Calendar;

public class DateUtils {
    /**
     * Uses the Gregorian rule, so 2000 and 2024 are leap years and 1900 is not. Zero and negative
     * years always return false.
     */
    public static boolean isLeapYear(int year){
        if (year<=0)
            return false;
        if ((year % 4 == 0) && ((year % 100 != 0) || (year % 400 == 0)))
            return true;
        return false;
    }

    public static boolean isValidMonth(int month){
        if ((month<=0) || (month>=13))
            return false;
        return true;   
    }

    /**
     * The month itself is not range-checked here. February falls through to the leap test, so day
     * 29 fails in 1900 because it is not a leap year, while day 29 passes in 2000.
     */
    public static boolean isValidDay(int year,int month,int dy){
        if ((dy<1) || (dy>31))
            return false;
        if (is30DayMonth(month) && (dy>30))
            return false;
        if (month!=2)
            return true;
        if (dy>29)
            return false;
        if (isLeapYear(year)==false)
            if (dy>28)
                return false;
        return true;   
    }

    public static boolean is30DayMonth(int month){
        return ((month==4) || (month==6) || (month==9) || (month==11));
    }

    public static Calendar isoDateStringToDateTime(String dateString){
        Calendar retTime = Calendar.getInstance();
        // A date with no fraction gets a midnight time. A short fraction gets fifteen zeros
        // appended, which is more than enough to make all six time digits readable: 20110301.10
        // reads as 10:00:00.
        if (dateString.indexOf('.') == -1) {
            dateString += ".000000"; //pad it out with a zero time
        }else if (dateString.length() < 15){
            for (int i = 0; i < 15; i++){
                dateString += '0';
            }
        }
        Integer hour=new Integer(0);
        Integer minute=new Integer(0);
        Integer second=new Integer(0);
        if (dateString.length()>=11)
            hour=new Integer(Integer.parseInt(
                    RPCStringUtils.CSubstring(dateString,9,2)));
        if (dateString.length()>=13)
            minute=new Integer(Integer.parseInt(
                    RPCStringUtils.CSubstring(dateString,11,2)));
        if (dateString.length()>=15)
            second=new Integer(Integer.parseInt(
            RPCStringUtils.CSubstring(dateString,13,2)));
        // Calendar months are zero-based, so month digits 03 become 2.
        retTime.set(Integer.parseInt(RPCStringUtils.CSubstring(dateString, 0, 4)),
                Integer.parseInt(RPCStringUtils.CSubstring(dateString, 4, 2))-1,
                Integer.parseInt(RPCStringUtils.CSubstring(dateString, 6, 2)),
            hour.intValue(),minute.intValue(),second.intValue());
        return retTime;
    }
    
    /**
     * Returns true only when Integer.parseInt accepts the string. A null, non-numeric or
     * out-of-range string gives false.
     */
    public static boolean canParseInt(String intStr, Integer result) {
        try {
            int num = Integer.parseInt(intStr);          
            result = num;
            return true;
       } catch (Exception e) {
           return false;
       }
    }
    
    /**
     * Keeps the first four fraction digits and drops the seconds, so 20110301.103045 becomes
     * 20110301.1030. A fraction shorter than five digits is returned unchanged.
     */
    public static String trimSeconds(String timestamp){
        int p=timestamp.indexOf(".");
        if (p==-1)
            return timestamp;
        String[] parts=RPCStringUtils.split(timestamp, ".");
        if (parts[1].length()<5)
            return timestamp;
        parts[1]=RPCStringUtils.CSubstring(parts[1],0,4);
        return parts[0] +'.'+parts[1];
    }
    
    /**
     * Forces seconds to 00 while keeping six fraction digits. For example, 20110301.1030 pads to
     * 20110301.103000, and 20110301.103045 becomes 20110301.103000.
     */
    public static String zeroSeconds(String timestamp){
        int p=timestamp.indexOf(".");
        if (p==-1)
            return timestamp+".000000";
        String[] parts=RPCStringUtils.split(timestamp,".");
        if (parts[1].length()<5)
            return timestamp + RPCStringUtils.CSubstring("000000",0,6-parts[1].length());
        parts[1]=RPCStringUtils.CSubstring(parts[1],0,4)+"00";
        return parts[0] +'.'+parts[1];
    }

    public static String trimTime(String timestamp){
        int p=timestamp.indexOf(".");
        if (p==-1)
            return timestamp;
        String[] parts=RPCStringUtils.split(timestamp, ".");
        return parts[0];
    }
    
    /**
     * Returns false for identical strings, for a start after the end, for a start later than now,
     * or when either string fails to parse.
     */
    public static boolean isValidDateRange(String startDate, String endDate) {
        if (startDate.equals(endDate))
            return false;
        try {
            Calendar fromDT = isoDateStringToDateTime(startDate);
            Calendar toDT = isoDateStringToDateTime(endDate);

            if ((fromDT.compareTo(toDT) > 0)
                    || fromDT.compareTo(Calendar.getInstance()) > 0) {
                return false;
            }
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    String subtractSecond(String timestamp){
        String[] parts=RPCStringUtils.split(timestamp, ".");
        if (parts.length<2)
            return timestamp;
        if (!parts[1].endsWith("0"))
            return timestamp;
        return "";
    }   
}
