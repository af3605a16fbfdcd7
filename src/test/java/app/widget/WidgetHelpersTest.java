/*
 * Robolectric tests pin down the helper functions on the Kotlin companion of WidgetSupport,
 * reached here through W, together with the bridge's entry comparator, the stats digit formatting
 * and the line keys. Each test feeds small hand-built inputs and checks exact outputs, including
 * overflow, null, mismatched types and objects whose toString throws, so a change to any helper's
 * edge behaviour shows up here.
 */
package app.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;

import app.bridge.EntryTimeComparator;
import app.bridge.WidgetLine;
import app.bridge.WidgetStats;

import java.io.BufferedReader;
import java.io.StringReader;
import java.math.BigInteger;
import java.util.AbstractMap.SimpleEntry;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WidgetHelpersTest {
    private static final WidgetSupport.Companion W = WidgetSupport.Companion;

    @Test
    public void formatTemplateFillsOnlyPercentS() {
        // Each %s takes the next argument in order, and arguments left over are appended in
        // brackets: "a %s b" with 1 and 2 gives "a 1 b [2]". A %s with no argument left stays as
        // written.
        assertEquals("a 1 b [2]", W.formatTemplate("a %s b", 1, 2));
        assertEquals("null and %s", W.formatTemplate("%s and %s", (Object) null));
        Object bad = new Object() {
            @Override
            public String toString() {
                throw new IllegalStateException();
            }
        };
        // A toString that throws does not propagate; the argument is shown as <class@hash threw
        // exception-class>.
        String text = W.formatTemplate("x %s", bad);
        assertTrue(text, text.startsWith("x <" + bad.getClass().getName() + "@")
                && text.endsWith(" threw java.lang.IllegalStateException>"));
    }

    @Test
    public void focusGeometryFollowsTheDirection() {
        Rect source = new Rect(0, 100, 10, 110);
        // Up: source.top 100, candidate bottom 80 gives 20; overlap clamps to 0.
        assertEquals(20, W.getGapInDirection(33, source, new Rect(0, 60, 10, 80)));
        // The candidate's bottom, 105, lies below source.top, 100, so the gap would be -5 and is
        // clamped to 0.
        assertEquals(0, W.getGapInDirection(33, source, new Rect(0, 90, 10, 105)));
        // For direction 33 the distance is measured along x: centres (0+10)/2 = 5 and (5+16)/2 =
        // 10 give 5. For 17 it is measured along y: 5 and (3+14)/2 = 8, by integer division, give
        // 3.
        assertEquals(5, W.getCenterDistanceInDirection(33, new Rect(0, 0, 10, 10), new Rect(5, 0, 16, 10)));
        assertEquals(3, W.getCenterDistanceInDirection(17, new Rect(0, 0, 10, 10), new Rect(0, 3, 10, 14)));
        // An overlapping candidate counts when it reaches further.
        assertTrue(W.isCandidateInDirection(66, new Rect(0, 0, 10, 10), new Rect(5, 0, 15, 10)));
        assertFalse(W.isCandidateInDirection(66, new Rect(0, 0, 10, 10), new Rect(0, 0, 10, 10)));
        // Touching edges are inside the beam.
        assertTrue(W.isOverlappingInDirection(33, new Rect(0, 0, 10, 10), new Rect(10, 20, 20, 30)));
        assertFalse(W.isOverlappingInDirection(33, new Rect(0, 0, 10, 10), new Rect(11, 20, 20, 30)));
        Rect first = new Rect(0, 80, 10, 90);
        // first lies 10 above the source in its column, and it beats a second rect outside the
        // column whose far edge sits 50 above the source.
        assertTrue(W.firstRectBeatsSecond(33, source, first, new Rect(20, 50, 30, 60)));
        // Here the second rect's far edge is only 5 above the source top, less than first's gap of
        // 10, and first does not win.
        assertFalse(W.firstRectBeatsSecond(33, source, first, new Rect(20, 95, 30, 99)));
        // A second rect also inside the column makes the result false, although first is nearer.
        assertFalse(W.firstRectBeatsSecond(33, source, first, new Rect(0, 0, 10, 10)));
        // For direction 17, first in the row beats a second rect outside it, even though the
        // second is nearer.
        assertTrue(W.firstRectBeatsSecond(17, new Rect(100, 0, 110, 10), new Rect(80, 0, 90, 10), new Rect(95, 20, 99, 30)));
        // Direction 1 is not one the geometry accepts, and it must throw IllegalArgumentException.
        try {
            W.getGapInDirection(1, source, first);
            throw new AssertionError("no exception");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void numbersParseAndSaturate() {
        assertEquals(Integer.valueOf(123), W.parseIntOrNull("123"));
        assertEquals(Integer.valueOf(Integer.MIN_VALUE), W.parseIntOrNull("-2147483648"));
        // Values past the int range, including both long extremes, and empty, sign-only or mixed
        // text all give null instead of throwing.
        for (String s : new String[] {"2147483648", "-9223372036854775808", "9223372036854775808", "", "-", "1a", "\u0663"}) {
            assertNull(s, W.parseIntOrNull(s));
        }
        // Bytes combine most significant first.
        assertEquals(0x12345678, W.bytesToInt((byte) 0x12, (byte) 0x34, (byte) 0x56, (byte) 0x78));
        // A last byte of 0x80 gives 128, not -128, so each byte is taken as unsigned.
        assertEquals(0x80, W.bytesToInt((byte) 0, (byte) 0, (byte) 0, (byte) 0x80));
        // clampToInt saturates at the int limits instead of wrapping.
        assertEquals(Integer.MAX_VALUE, W.clampToInt(3_000_000_000L));
        assertEquals(Integer.MIN_VALUE, W.clampToInt(-3_000_000_000L));
        assertEquals(-5, W.clampToInt(-5L));
    }

    @Test
    public void deepEqualsAndJsonValuesRecurse() throws Exception {
        // Arrays are compared by content, even inside lists and other arrays.
        assertTrue(W.deepEquals(new Object[] {new byte[] {1}, Arrays.asList(new long[] {2L})},
                new Object[] {new byte[] {1}, Arrays.asList(new long[] {2L})}));
        // Arrays of different element types are unequal, even with the same numbers.
        assertFalse(W.deepEquals(new int[] {1}, new long[] {1L}));
        assertFalse(W.deepEquals(Collections.singletonMap("a", null), Collections.singletonMap("b", null)));
        assertTrue(W.deepEquals(Collections.singletonMap("a", new double[] {1.5}), Collections.singletonMap("a", new double[] {1.5})));

        // null becomes JSONObject.NULL, both at the top and inside lists.
        assertSame(JSONObject.NULL, W.toJsonValue(null));
        Map<String, Object> map = new HashMap<>();
        map.put("list", Arrays.asList(1, null));
        map.put("ints", new int[] {2, 3});
        map.put("big", BigInteger.TEN);
        map.put("own", new Object() { });
        JSONObject json = (JSONObject) W.toJsonValue(map);
        JSONArray list = json.getJSONArray("list");
        assertEquals(1, list.get(0));
        assertSame(JSONObject.NULL, list.get(1));
        assertEquals(3, json.getJSONArray("ints").get(1));
        // A BigInteger is written as its decimal string, and an object of an unknown type is left
        // out of the JSON object altogether.
        assertEquals("10", json.get("big"));
        assertFalse(json.has("own"));
    }

    @Test
    public void readAllTextReadsToTheEndAndLeavesTheReaderOpen() throws Exception {
        StringBuilder text = new StringBuilder();
        // 2000 lines make 18,890 characters, more than a default BufferedReader buffer of 8,192,
        // so one buffer fill cannot hold them all.
        for (int i = 0; i < 2000; i++) {
            text.append("line ").append(i).append('\n');
        }
        BufferedReader reader = new BufferedReader(new StringReader(text.toString()));
        assertEquals(text.toString(), W.readAllText(reader));
        // read returning -1 rather than throwing shows the reader was left open.
        assertEquals(-1, reader.read());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void entriesSortNewestFirstAndStatsShowPersianDigits() throws Exception {
        List<Map.Entry<String, Object>> entries = new ArrayList<>(Arrays.asList(
                new SimpleEntry<>("a", (Object) 5L), new SimpleEntry<>("b", (Object) 9),
                new SimpleEntry<>("c", (Object) 10L), new SimpleEntry<>("d", (Object) 0L)));
        // Long values sort largest first. b's Integer 9 is not ranked as 9 but lands after a and
        // ahead of d, consistent with a non-Long counting as 0 and Collections.sort being stable.
        Collections.sort(entries, new EntryTimeComparator());
        StringBuilder order = new StringBuilder();
        for (Map.Entry<String, Object> e : entries) {
            order.append(e.getKey());
        }
        assertEquals("cabd", order.toString());

        JSONObject stats = new JSONObject("{\"xp\":1907,\"half\":3.7,\"neg\":-1,\"text\":\"5\"}");
        // Each digit of 1907 maps to its own character.
        assertEquals("\u06f1\u06f9\u06f0\u06f7", WidgetStats.optLocalizedDigits(stats, "xp"));
        // 3.7 yields a single character, so the fraction is dropped.
        assertEquals("\u06f3", WidgetStats.optLocalizedDigits(stats, "half"));
        for (String key : new String[] {"neg", "text", "missing"}) {
            assertEquals(key, "\u2014", WidgetStats.optLocalizedDigits(stats, key));
        }
    }

    @Test
    public void linesWithoutAPoseWorkAsKeys() {
        // A null pose takes part in equals and hashCode: a line with a null pose and one with
        // talking are different keys, and a fresh line with a null pose is found in the set.
        Set<WidgetLine> lines = new HashSet<>(Arrays.asList(new WidgetLine("a", null), new WidgetLine("a", "talking")));
        assertEquals(2, lines.size());
        assertTrue(lines.contains(new WidgetLine("a", null)));
    }
}
