/*
 * Builds VistaFile field lists by hand and checks how toMdo turns "^"-delimited lines into Patient
 * objects keyed by piece 1. Public fields are filled by name, values go through decode maps where
 * given, and no connection is passed when no field needs a lookup table.
 */
package gov.va.med.via.rpc;

import static org.junit.Assert.*;

import java.util.HashMap;
import java.util.LinkedHashMap;
import org.junit.Test;

public class VistaFileTest {
    public static class Patient {
        public String id;
        public String name;
        public String sex;
        public KeyValuePair maritalStatus;
    }

    @Test
    public void mapsLinesOntoPublicFields() throws Exception {
        HashMap<String, String> sexes = new HashMap<String, String>();
        sexes.put("M", "MALE");
        DictionaryHashList fields = new DictionaryHashList();
        fields.add("id", new VistaField(".001", "id", "string", null));
        fields.add("name", new VistaField(".01", "name", "string", null));
        fields.add("sex", new VistaField(".02", "sex", "string", new VistaFieldMapping("decode", sexes, null)));
        VistaFile file = new VistaFile();
        file.setFields(fields);
        // Field numbers are joined with ';' in the order they were added.
        assertEquals(".001;.01;.02", file.getFieldString());

        LinkedHashMap<String, Object> mdos = file.toMdo(null,
            new String[] {"1^ZZTEST,ONE^M", "2^ZZTEST,TWO^X"}, Patient.class.getName());
        Patient one = (Patient) mdos.get("1");
        assertEquals("ZZTEST,ONE", one.name);
        assertEquals("MALE", one.sex);
        // A code missing from the decode map is expected to pass through unchanged.
        assertEquals("X", ((Patient) mdos.get("2")).sex);
        // No lines gives null, not an empty map.
        assertNull(file.toMdo(null, new String[0], Patient.class.getName()));
    }

    @Test
    public void mapsNonStringFieldsThroughADecodeMapOrLeavesThemWithoutAMapping() throws Exception {
        HashMap<String, String> statuses = new HashMap<String, String>();
        statuses.put("2", "MARRIED");
        DictionaryHashList fields = new DictionaryHashList();
        fields.add("id", new VistaField(".001", "id", "string", null));
        fields.add("maritalStatus", new VistaField(".05", "maritalStatus", "kvp",
            new VistaFieldMapping("decode", statuses, null)));
        VistaFile file = new VistaFile();
        file.setFields(fields);
        String[] lines = {"1^2"};
        // A non-string field with a decode mapping is expected to get a KeyValuePair whose value
        // is the decoded text.
        assertEquals("MARRIED", ((Patient) file.toMdo(null, lines, Patient.class.getName()).get("1")).maritalStatus.getValue());
        // Replacing the entry by index with one that has no mapping is expected to leave the
        // KeyValuePair field null.
        fields.set(1, new KeyValuePair("maritalStatus", new VistaField(".05", "maritalStatus", "kvp", null)));
        assertNull(((Patient) file.toMdo(null, lines, Patient.class.getName()).get("1")).maritalStatus);
    }
}
