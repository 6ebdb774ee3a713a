/*
 * Checks how VistaResponse and M pick pieces out of "^"-delimited text, and how VistaResponse
 * iterates over CRLF-separated lines.
 */
package gov.va.med.via.rpc;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;

public class VistaResponseTest {
    @Test
    public void readsPiecesAndArrays() {
        VistaResponse vr = new VistaResponse("ZZTEST,ONE^M^^2450101");
        assertEquals("M", vr.getPiece(2));
        // An empty piece between two delimiters is "", while a piece past the last delimiter is
        // null.
        assertEquals("", vr.getPiece(3));
        assertNull(vr.getPiece(5));
        assertArrayEquals(new String[] {"ZZTEST,ONE", "M", "", "2450101"}, vr.getArrayOfPieces());
        // With "," as the delimiter, everything after the first comma, carets included, is one
        // piece.
        assertArrayEquals(new String[] {"ZZTEST", "ONE^M^^2450101"}, vr.getArrayOfPieces(","));
        assertEquals("2^x", new VistaResponse("1\r\n2^x").getPiece("\r\n", 2));
        assertEquals("b", M.getPiece(2, "a^b"));
        assertEquals("c", M.getPiece(".", 3, "a.b.c"));
    }

    @Test
    public void iteratesLines() {
        assertEquals(Arrays.asList("a", "", "b"), lines(new VistaResponse("a\r\n\r\nb")));
        // A trailing CRLF adds no empty last line and empty text yields no lines, yet an empty
        // line in the middle is kept.
        assertEquals(Arrays.asList("a"), lines(new VistaResponse("a\r\n")));
        assertTrue(lines(new VistaResponse("")).isEmpty());
    }

    private static List<String> lines(VistaResponse vr) {
        List<String> result = new ArrayList<String>();
        while (vr.hasNext()) {
            result.add(vr.next());
        }
        return result;
    }
}
