package unnamed;

import java.io.InputStreamReader;
import java.util.Vector;

/** Texts from the UTF-8 resource /strings.txt, one entry a line, and the table of levels. */
public final class Strings {
    /**
     * Per level: background layout, world index, collect target, intro message (added to 36) and
     * mode (0 a fresh start with the intro message, 1 the count carries on).
     */
    public static final int[][] levelTable = {
            {
                    0, 0, 5, 0, 0
            },
            {
                    1, 1, 4, 1, 0
            },
            {
                    2, 0, 10, 2, 1
            },
            {
                    3, 1, 8, 3, 0
            },
            {
                    4, 0, 15, 4, 1
            }
    };

    private static String[] table;

    public static final String getString(int index) {
        if (table == null) {
            Vector lines = new Vector();
            try {
                // The whole file is read on the first call and kept.
                InputStreamReader reader = new InputStreamReader(Strings.class.getResourceAsStream("/strings.txt"), "UTF-8");
                StringBuffer line = new StringBuffer();
                for (int c; (c = reader.read()) != -1; ) {
                    // Lines split on '\n' only, so a '\r' stays in the text. A trailing newline
                    // adds an empty last entry.
                    if (c == '\n') {
                        lines.addElement(line.toString());
                        line.setLength(0);
                    } else line.append((char) c);
                }
                lines.addElement(line.toString());
                reader.close();
            } catch (Exception e) {
                // Any failure while reading becomes unchecked.
                throw new RuntimeException(e.toString());
            }
            table = new String[lines.size()];
            lines.copyInto(table);
        }
        // index must be below the number of lines.
        return table[index];
    }

    /** k = 0: the level's intro message, k = 1: its mode */
    public static final int getValue(int level, int k) {
        // k = 0 reads column 3 and k = 1 column 4: level 2's mode is 1.
        return levelTable[level][3 + k];
    }
}
