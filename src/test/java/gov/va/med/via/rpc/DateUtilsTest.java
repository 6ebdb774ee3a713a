/*
 * Checks the date helpers of DateUtils and M against fixed inputs: leap-year and calendar rules,
 * parsing dotted YYYYMMDD.HHMM strings into Calendar fields, trimming or zero-padding the time
 * part, the ordering of date ranges, and parsing FileMan external dates with and without seconds.
 */
package gov.va.med.via.rpc;

import static org.junit.Assert.*;

import java.util.Calendar;
import org.junit.Test;

public class DateUtilsTest {
    @Test
    public void validatesYearsMonthsAndDays() {
        // 2000 is divisible by 400 and so is a leap year; 1900 is divisible by 100 only and is
        // not. Year 0 is expected to be rejected even though it is divisible by 400.
        assertTrue(DateUtils.isLeapYear(2000));
        assertFalse(DateUtils.isLeapYear(1900));
        assertFalse(DateUtils.isLeapYear(0));
        assertFalse(DateUtils.isValidMonth(13));
        assertTrue(DateUtils.isValidMonth(12));
        // April has 30 days, and February 29 is valid only in a leap year, so 2004 passes and 2001
        // does not.
        assertFalse(DateUtils.isValidDay(2011, 4, 31));
        assertFalse(DateUtils.isValidDay(2001, 2, 29));
        assertTrue(DateUtils.isValidDay(2004, 2, 29));
    }

    @Test
    public void parsesIsoDateStrings() {
        Calendar c = DateUtils.isoDateStringToDateTime("20110301.1405");
        assertEquals(2011, c.get(Calendar.YEAR));
        assertEquals(Calendar.MARCH, c.get(Calendar.MONTH));
        assertEquals(1, c.get(Calendar.DAY_OF_MONTH));
        assertEquals(14, c.get(Calendar.HOUR_OF_DAY));
        assertEquals(5, c.get(Calendar.MINUTE));
        assertEquals(0, c.get(Calendar.SECOND));
        // Without a time part, the hour is expected to be 0.
        assertEquals(0, DateUtils.isoDateStringToDateTime("20110301").get(Calendar.HOUR_OF_DAY));
    }

    @Test
    public void trimsAndZeroesTimeParts() {
        // trimSeconds keeps at most four time digits and leaves shorter times as they are.
        assertEquals("20110301.1405", DateUtils.trimSeconds("20110301.140512"));
        assertEquals("20110301.14", DateUtils.trimSeconds("20110301.14"));
        // zeroSeconds right-pads the time to six digits with zeros and adds ".000000" when there
        // is no time at all.
        assertEquals("20110301.140500", DateUtils.zeroSeconds("20110301.140512"));
        assertEquals("20110301.140000", DateUtils.zeroSeconds("20110301.14"));
        assertEquals("20110301.000000", DateUtils.zeroSeconds("20110301"));
        assertEquals("20110301", DateUtils.trimTime("20110301.140512"));
    }

    @Test
    public void checksDateRangesAndInts() {
        assertTrue(DateUtils.isValidDateRange("20110301", "20110302.1200"));
        // An equal start and end, a reversed order, a range in year 2999 and a non-numeric date
        // are each expected to be rejected.
        assertFalse(DateUtils.isValidDateRange("20110301", "20110301"));
        assertFalse(DateUtils.isValidDateRange("20110302", "20110301"));
        assertFalse(DateUtils.isValidDateRange("29990101", "29990102"));
        assertFalse(DateUtils.isValidDateRange("2011XX01", "20110302"));
        assertTrue(DateUtils.canParseInt("42", 0));
        assertFalse(DateUtils.canParseInt("4x", 0));
    }

    @Test
    public void parsesFilemanDates() throws Exception {
        Calendar c = Calendar.getInstance();
        // Surrounding spaces are expected to be tolerated, and "FEB" read as February with its
        // seconds kept.
        c.setTime(M.filemanDateToDate(" FEB 23, 2011@06:08:03 "));
        assertEquals(Calendar.FEBRUARY, c.get(Calendar.MONTH));
        assertEquals(3, c.get(Calendar.SECOND));
        c.setTime(M.filemanDateToDate("MAR 01, 2011@01:00"));
        assertEquals(1, c.get(Calendar.HOUR_OF_DAY));
        c.setTime(M.stringToDate("2011-03-01", "yyyy-MM-dd"));
        assertEquals(2011, c.get(Calendar.YEAR));
        // A date with no "@" time part is expected to throw ParseException.
        try {
            M.filemanDateToDate("MAR 01, 2011");
            fail();
        } catch (java.text.ParseException expected) {
        }
    }
}
