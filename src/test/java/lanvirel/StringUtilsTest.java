/*
 * Tests StringUtils directly on the plain Java runtime, with no emulator. It checks how split
 * trims its pieces and keeps an empty last piece, that buildQuery puts '&' before every pair, and
 * that parseIntSafe gives -1 when parsing fails.
 */
package lanvirel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import unnamed.StringUtils;

public class StringUtilsTest {

    @Test
    public void splitTrimsPiecesKeepsATrailingEmptyPieceAndRejectsNull() {
        // The spaces around " Harbour,cam=1 " are trimmed, and the trailing "|" gives a final
        // empty piece.
        assertArrayEquals(new String[] {"OK", "2", "Harbour,cam=1", "Bridge,cam=2", ""},
                StringUtils.split("OK|2| Harbour,cam=1 |Bridge,cam=2|", "|", 1));
        assertArrayEquals(new String[] {""}, StringUtils.split("", ",", 1));
        assertNull(StringUtils.split(null, ",", 1));
    }

    @Test
    public void buildQueryPrefixesEveryPairWithAnAmpersand() {
        // Every pair, including the first, starts with '&', so the result can be appended to a
        // query that already has parameters.
        assertEquals("&width=176&height=132", StringUtils.buildQuery(new String[] {"width", "height"}, new String[] {"176", "132"}));
        assertEquals("", StringUtils.buildQuery(new String[0], new String[0]));
    }

    @Test
    public void parseIntSafeGivesMinusOneForNullAndBadText() {
        assertEquals(186, StringUtils.parseIntSafe("186"));
        assertEquals(-1, StringUtils.parseIntSafe("x1"));
        assertEquals(-1, StringUtils.parseIntSafe(null));
    }
}
