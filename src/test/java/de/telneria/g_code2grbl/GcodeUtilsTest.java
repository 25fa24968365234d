/*
 * Checks the static G-code helpers used while sending: the feed override that rewrites or adds an
 * F word and keeps the old value in a trailing comment, and the checks that sort a line into
 * pause, tool change, empty or setting. GcodeUtils keeps the last feed and the override rate as
 * shared static state, so every test starts from reset().
 */
package de.telneria.g_code2grbl;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

// GRBL 0.9 has no feed override: the app rewrites the F words of the lines it sends.
@RunWith(RobolectricTestRunner.class)
public class GcodeUtilsTest {

    @Before
    public void reset() {
        GcodeUtils.reset();
    }

    private static String sent(String line) {
        // Wraps the text in a GcodeLine with a newline ending and returns its raw text after the
        // override, which is exactly what would be sent.
        return GcodeUtils.applyOverride(new GcodeLine(line, "\n", ThemeColors.blackSpan)).getRawText();
    }

    @Test
    public void applyOverrideRewritesTheFeedWordAndKeepsTheOriginal() {
        // At the starting rate the line goes out unchanged. At 1.5 the result is 200 × 1.5 = 300,
        // with (F200) appended after any comment, and F200.5 still gives F300.
        assertEquals("G1 X10 F200", sent("G1 X10 F200"));
        GcodeUtils.setOverrideRate(1.5);
        assertEquals("G1 X20 F300 (F200)", sent("G1 X20 F200"));
        assertEquals(200, GcodeUtils.getLastFeed());
        assertEquals("G1 X30 F300 (fast) (F200)", sent("G1 X30 F200 (fast)"));
        assertEquals("G1 X40 F300 (F200.5)", sent("G1 X40 F200.5"));
    }

    @Test
    public void applyOverrideAddsTheFeedToTheFirstMoveWithoutOne() {
        sent("G1 X10 F200");
        GcodeUtils.setOverrideRate(0.5);
        // A move without F after a rate change gets the remembered feed appended with no space:
        // 200 × 0.5 = F100. This happens once, so the next such move goes out as it is. After a
        // new rate, the non-motion M8 does not use up the insertion, and the next move gets 200 ×
        // 0.6 = F120.
        assertEquals("G1 X20F100(F200)", sent("G1 X20"));
        assertEquals("G1 X30", sent("G1 X30"));
        GcodeUtils.setOverrideRate(0.6);
        assertEquals("M8", sent("M8"));
        assertEquals("G1 Y5F120(F200)", sent("G1 Y5"));
    }

    // the kinds of line that the sending rests on: pause, tool change, empty, setting
    @Test
    public void lineKinds() {
        // M0 and M00 pause even with a comment after them, M01 does not, and an M0 inside a
        // comment does not count. M6 and M06 are tool changes, but M60 is not. A lone N word or
        // comment counts as empty, and a $J= jog is not a setting.
        assertTrue(GcodeUtils.isProgramPause("M0"));
        assertTrue(GcodeUtils.isProgramPause("M00 (M06 T2)"));
        assertFalse(GcodeUtils.isProgramPause("M01"));
        assertFalse(GcodeUtils.isProgramPause("G0 X1 (M0)"));
        assertTrue(GcodeUtils.isToolChange("M6"));
        assertTrue(GcodeUtils.isToolChange("M06 T2"));
        assertFalse(GcodeUtils.isToolChange("M60"));
        assertTrue(GcodeUtils.isEmptyLine("(only a comment)"));
        assertTrue(GcodeUtils.isEmptyLine("N10"));
        assertFalse(GcodeUtils.isEmptyLine("N10 G0 X1"));
        assertTrue(GcodeUtils.isSettingLine("$10=2"));
        assertFalse(GcodeUtils.isSettingLine("$J=G91X1F100"));
    }
}
