/*
 * Static helpers that build a query string, parse integers with -1 as the failure value, and split
 * a string on a separator.
 */
package unnamed;

import java.util.Vector;

public class StringUtils {

    /**
     * Every pair is prefixed with '&', so keys {"a","b"} and values {"1","2"} give "&a=1&b=2".
     * Nothing is encoded, and values needs at least as many entries as keys.
     */
    public final static String buildQuery(String keys[], String values[]) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < keys.length; ++i) {
            sb.append('&');
            sb.append(keys[i]);
            sb.append('=');
            sb.append(values[i]);
        }
        return sb.toString();
    }

    /**
     * Returns -1 for null or unparsable input, which cannot be told apart from a parsed "-1".
     */
    public final static int parseIntSafe(String s) {
        int h = -1;
        try {
            if (s != null) {
                h = Integer.parseInt(s);
            }
        } catch (NumberFormatException e) {
            System.out.println(e.getMessage());
            h = -1;
        }
        return h;
    }

    public static String[] split(String original, String separator, int separatorLength) {

        // The caller supplies separatorLength, which is used to step past each match.
        if (original == null || separator == null || separatorLength == 0) {
            return null;
        }

        Vector nodes = new Vector();
        int index = 0;
        String onestring = null;
        // Every field is trimmed, and empty fields and a trailing separator yield empty strings:
        // "a, b,,c" split on "," gives "a", "b", "", "c", and "a," gives "a", "".
        while (index <= original.length()) {
            int indexOf = original.indexOf(separator, index);
            if (indexOf < 0) {
                indexOf = original.length();
            }
            onestring = original.substring(index, indexOf);
            index = indexOf + separatorLength;
            nodes.addElement(onestring.trim());
        }
        nodes.trimToSize();
        String result[] = new String[nodes.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = (String) nodes.elementAt(i);
        }
        return result;
    }
}
