import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * The text table of the current language. A language file is UTF-8 text in which line N+1 holds
 * the text of index N.
 */
public class Strings {
    private static String[] table = new String[0];

    /** Never null: an index without text gives "#" and the index, so command labels stay distinct. */
    public static String get(int index) {
        String[] t = table;
        // An empty line also counts as no text.
        if (index >= 0 && index < t.length && t[index].length() > 0) {
            return t[index];
        }
        return "#" + index;
    }

    /** Reads the whole stream before the table is replaced, so a failed read keeps the old one. */
    public static void load(DataInputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buf = new byte[512];
        int n;
        while ((n = in.read(buf)) != -1) {
            bytes.write(buf, 0, n);
        }
        in.close();
        String text = new String(bytes.toByteArray(), "UTF-8");
        Vector lines = new Vector();
        int start = 0;
        // A final newline adds no empty entry. Blank lines in the middle keep their place, so the
        // indices after them do not shift.
        while (start < text.length()) {
            int end = text.indexOf('\n', start);
            if (end == -1) {
                end = text.length();
            }
            String line = text.substring(start, end);
            // Handles CRLF files, so no text ends in '\r'.
            if (line.endsWith("\r")) {
                line = line.substring(0, line.length() - 1);
            }
            lines.addElement(line);
            start = end + 1;
        }
        String[] t = new String[lines.size()];
        lines.copyInto(t);
        table = t;
    }
}
