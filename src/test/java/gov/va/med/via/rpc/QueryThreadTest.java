/*
 * Runs QueryThread against String methods, either on its own thread or by calling run directly. It
 * checks that QueryThread keeps the invoked method's return value, or the exception raised by the
 * call or by the method lookup.
 */
package gov.va.med.via.rpc;

import static org.junit.Assert.*;

import org.junit.Test;

public class QueryThreadTest {
    @Test
    public void keepsTheResultOfTheMethodFoundByNameAndTypes() throws Exception {
        QueryThread qt = new QueryThread("abc", "concat", new Object[] {"def"});
        Thread t = new Thread(qt);
        t.start();
        t.join();
        assertEquals("abcdef", qt.getResult());
        assertFalse(qt.isExceptionResult());
    }

    @Test
    public void keepsTheExceptionOfTheMethodOrOfTheLookup() {
        // "[" is not a valid regular expression, so split throws inside the call. No charAt takes
        // an Integer, so a lookup by argument types is expected to yield NoSuchMethodException.
        QueryThread qt = new QueryThread("abc", "split", new Object[] {"["});
        qt.run();
        assertTrue(qt.isExceptionResult());
        qt = new QueryThread("abc", "charAt", new Object[] {Integer.valueOf(1)});
        qt.run();
        assertTrue(qt.getResult() instanceof NoSuchMethodException);
    }
}
