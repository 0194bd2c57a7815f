/*
 * Checks Strings, the indexed text table. load reads a UTF-8 stream one line per index, get
 * returns the text or a "#n" label, and a failed load keeps the previous table. Every shipped
 * language file must cover each index that the main sources ask for, along with a few rules on
 * particular indexes.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

public class StringsTest {
    private static void load(String text) throws Exception {
        // Encodes as UTF-8 so umlauts such as in "Zurück" survive the round trip through load.
        Strings.load(new DataInputStream(new ByteArrayInputStream(text.getBytes("UTF-8"))));
    }

    @Test
    public void lineNPlusOneIsIndexNAndAFailedLoadKeepsTheTable() throws Exception {
        // "\r\n" and "\n" both end a line; the empty third line leaves index 2 without text, and
        // index 4 lies past the end.
        load("Zurück\r\nTschüss!\n\n - online\n");
        assertEquals("Zurück", Strings.get(0));
        assertEquals("Tschüss!", Strings.get(1));
        assertEquals(" - online", Strings.get(3));
        // an index without text gives a label of its own, never null
        assertEquals("#2", Strings.get(2));
        assertEquals("#4", Strings.get(4));
        assertEquals("#-1", Strings.get(-1));
        // the callers load a missing resource as new DataInputStream(null)
        try {
            // getResourceAsStream returns null for the absent /xx.loc, so load throws, and text 1
            // from the earlier load must still be there.
            Strings.load(new DataInputStream(Strings.class.getResourceAsStream("/xx.loc")));
            fail();
        } catch (Exception expected) {
        }
        assertEquals("Tschüss!", Strings.get(1));
    }

    /** Every index the code asks for has a text in every language, as the code needs it. */
    @Test
    public void everyLanguageFileFitsTheCode() throws Exception {
        Vector used = new Vector();
        // Matches only literal indexes in Strings.get(n) or Texts.get(n), and only in files
        // directly under src/main/java.
        Pattern call = Pattern.compile("(?:Strings|Texts)\\.get\\(\\s*(\\d+)\\s*\\)");
        for (File f : new File("src/main/java").listFiles()) {
            byte[] b = new byte[(int) f.length()];
            DataInputStream in = new DataInputStream(new FileInputStream(f));
            in.readFully(b);
            in.close();
            Matcher m = call.matcher(new String(b, "UTF-8"));
            while (m.find()) {
                used.addElement(Integer.valueOf(m.group(1)));
            }
        }
        // More than 100 matches shows that the scan found the calls; an empty list would let every
        // language pass.
        assertTrue(used.size() > 100);
        String[] codes = {"en", "es", "de", "fr", "nl", "it", "pt"};
        for (int c = 0; c < codes.length; c++) {
            Strings.load(new DataInputStream(StringsTest.class.getResourceAsStream("/" + codes[c] + ".loc")));
            for (int k = 0; k < used.size(); k++) {
                int i = ((Integer) used.elementAt(k)).intValue();
                String s = Strings.get(i);
                // "-" counts as missing in the same way as the "#n" label.
                assertFalse(codes[c] + " " + i, s.equals("#" + i) || s.equals("-"));
            }
            String m = codes[c] + " ";
            // Text 16 must contain '%', and the listed indexes must begin with a space, like text
            // 21, which onlineMenu appends to a name.
            assertTrue(m, Strings.get(16).indexOf('%') >= 0);
            int[] appended = {21, 44, 25, 41, 60};
            for (int k = 0; k < appended.length; k++) {
                assertTrue(m + appended[k], Strings.get(appended[k]).startsWith(" "));
            }
            assertEquals(m, Strings.get(98), Strings.get(95));
            // Labels that share a screen must differ, since command(label) takes the first match;
            // e.g. 50 and 115 accept and decline an invitation.
            distinct(m, new int[] {100, 121});
            distinct(m, new int[] {50, 115});
            distinct(m, new int[] {97, 98, 140});
            distinct(m, new int[] {18, 120, 15, 48});
        }
    }

    private static void distinct(String m, int[] ids) {
        for (int a = 0; a < ids.length; a++) {
            for (int b = a + 1; b < ids.length; b++) {
                assertFalse(m + ids[a] + "/" + ids[b], Strings.get(ids[a]).equals(Strings.get(ids[b])));
            }
        }
    }
}
