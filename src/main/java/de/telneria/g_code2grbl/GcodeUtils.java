/*
 * Parses and rewrites G-code text. Pattern checks classify a line (pause, tool change, program
 * end, G90/G91, "$" setting, empty), highlight colours letter words, and applyOverride scales feed
 * words by a global override rate. Each check first strips comments and then works on an
 * upper-cased copy, so lowercase words and letters inside comments are handled alike. The override
 * path keeps shared static state, the last feed parsed and a dirty flag raised when the rate
 * changes, so lines must pass through applyOverride in sending order for the rewritten feeds to
 * match the stream.
 */
package de.telneria.g_code2grbl;

import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;

import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class GcodeUtils {
    /**
     * Multiplier applied to feed words; 1.0 leaves feeds unchanged.
     */
    private static double overrideRate = 1.0;
    /**
     * Last feed already reported by feedChanged; compared with lastFeed so each new value is
     * reported once.
     */
    private static long lastFeedSeen = -1;
    /**
     * Most recent F value parsed by applyOverride, or -1 before any feed was seen or after reset.
     */
    private static long lastFeed = -1;
    /**
     * Raised when the override rate changes and cleared when a line is rewritten, so the next line
     * with an axis word receives a feed at the new rate.
     */
    private static boolean dirty = false;
    // a comment in parentheses or after ';'
    private static final Pattern comment = Pattern.compile("\\(.*\\)|;.*");
    // a comment or an F: the feed word is an F outside the comments
    private static final Pattern commentOrF = Pattern.compile(comment.pattern() + "|F");

    public static synchronized void setOverrideRate(double overrideRate) {
        // Only a real change raises dirty, so setting the same rate again does not make the next
        // axis line gain a feed word.
        if (overrideRate != GcodeUtils.overrideRate) {
            GcodeUtils.overrideRate = overrideRate;
            dirty = true;
        }
    }

    public static double getOverrideRate() {
        return overrideRate;
    }

    public static boolean feedChanged() {
        // Returns true once per new lastFeed value; afterwards the two match until applyOverride
        // parses a different feed.
        if (lastFeed == lastFeedSeen) {
            return false;
        }
        lastFeedSeen = lastFeed;
        return true;
    }

    public static long getLastFeed() {
        return lastFeed;
    }

    public static synchronized void reset() {
        // setOverrideRate may raise dirty here; clearing it afterwards keeps a reset from
        // rewriting the next line. lastFeedSeen is untouched, so feedChanged reports the -1 as a
        // change if a feed had been reported before.
        setOverrideRate(1.0);
        lastFeed = -1;
        dirty = false;
    }

    private static void highlightWord(Character c, String batch, SpannableString spannable, ForegroundColorSpan span) {
        // Only the first occurrence of the letter is examined, so in "G0 X1 X2" only "X1 " is
        // coloured.
        String batchUpper = batch.toUpperCase();
        int charIndex = batchUpper.indexOf(c);
        if (charIndex < 0) {  // not found
            return;
        }

        // Only the first comment is considered: a '(' comment takes precedence, otherwise
        // everything from ';' to the end counts as comment.
        int commentStart = batch.indexOf('(');
        int commentEnd;
        if (commentStart < 0) {
            commentStart = batch.indexOf(';');
            if (commentStart >= 0) {
                commentEnd = batch.length();
            } else {
                commentEnd = -1;
            }
        } else {
            commentEnd = batch.indexOf(')');
        }

        // With no comment both bounds are -1 and any letter passes; otherwise the letter must lie
        // outside the first comment.
        if (charIndex >= 0 && (charIndex <= commentStart || charIndex >= commentEnd)) {
            // The span runs over following digits, '.', '-' and spaces: in "G1 X-2.5 Y3" the X
            // span covers "X-2.5 " (index 3 up to 9) and stops at Y.
            int nonDigit = charIndex + 1;
            while (nonDigit < batch.length()
                    && (Character.isDigit(batch.charAt(nonDigit)) || batch.charAt(nonDigit) == '.'
                    || batch.charAt(nonDigit) == '-'
                    || batch.charAt(nonDigit) == ' ')) {
                nonDigit++;
            }
            if (nonDigit > charIndex)
                spannable.setSpan(span, charIndex, nonDigit, 0);
        }
    }

    private static String stripComments(String batch) {
        // The parenthesis alternative is greedy, so one match runs from the first '(' to the last
        // ')' of the text, and a ';' removes everything after it.
        return comment.matcher(batch).replaceAll("");
    }

    private static long parseFeed(String batch) {
        // Only the first F outside comments counts, and only its integer digits: "G1 X5 F1200.5
        // (F9)" gives 1200, while an F with no digit after it gives -1.
        batch = stripComments(batch);
        String batchUpper = batch.toUpperCase();
        if (batchUpper.contains("F")) {
            int startNumberIndex = batchUpper.indexOf('F') + 1;
            int endNumberIndex = startNumberIndex;
            while (endNumberIndex < batchUpper.length() && Character.isDigit(batchUpper.charAt(endNumberIndex))) {
                endNumberIndex++;
            }
            if (startNumberIndex == endNumberIndex) { // no digit found after F
                return -1;
            }
            String feedValue = batchUpper.substring(startNumberIndex, endNumberIndex);
            return Long.parseLong(feedValue);
        }
        return -1;
    }

    public static boolean isProgramPause(String batch) {
        batch = stripComments(batch);
        String batchUpper = batch.toUpperCase();
        // (?s) lets the dot cross line breaks. M0 or M00 must be followed by a character that is
        // neither a digit nor '$', or end the text, so "M0 X1" and "M00" are pauses while "M01"
        // and "M000" are not.
        return batchUpper.matches("(?s).*M0?0[^0-9$].*")
                ||
                batchUpper.matches("(?s).*M0?0");
    }

    public static boolean isToolChange(String batch) {
        batch = stripComments(batch);
        String batchUpper = batch.toUpperCase();
        // Same rule as the pause check applied to M6 and M06: "M6 T1" matches, "M60" does not.
        return batchUpper.matches("(?s).*M0?6[^0-9$].*")
                ||
                batchUpper.matches("(?s).*M0?6");
    }

    public static boolean isProgramEnd(String batch) {
        batch = stripComments(batch);
        String batchUpper = batch.toUpperCase();
        return batchUpper.matches("(?s).*M30.*")
                ||
                batchUpper.matches("(?s).*M30");
    }

    public static boolean isAbsolute(String batch) {
        batch = stripComments(batch);
        String batchUpper = batch.toUpperCase();
        return batchUpper.matches("(?s).*G90.*")
                ||
                batchUpper.matches("(?s).*G90");
    }

    public static boolean isRelative(String batch) {
        batch = stripComments(batch);
        String batchUpper = batch.toUpperCase();
        return batchUpper.matches("(?s).*G91.*")
                ||
                batchUpper.matches("(?s).*G91");
    }

    public static boolean isSettingLine(String batch) {
        batch = stripComments(batch);
        String batchUpper = batch.toUpperCase();
        // Must start, after optional whitespace, with '$' and at least one digit, such as
        // "$110=500" or "$ 1"; "$H" and "$$" do not match.
        return batchUpper.matches("(?s)\\s*\\$\\s*\\d+.*");
    }

    public static String toPauseCommand(String batch) {
        // The original line becomes a comment after M00, e.g. "M6 T1" becomes "M00 (M6 T1)", so
        // isProgramPause finds M00 while the commented text is ignored.
        return "M00 (" + batch + ")";
    }

    public static boolean isEmptyLine(String batch) {
        batch = stripComments(batch);
        batch = batch.trim();
        if (batch.isEmpty()) {
            return true;
        }
        String batchUpper = batch.toUpperCase();
        // A line left with only an N line number, such as "N120 (note)", also counts as empty.
        return batchUpper.matches("(?s)\\s*N\\s*\\d+\\s*");  // line number w/o command
    }

    private static boolean hasAxisWord(String batch) {
        batch = stripComments(batch);
        String batchUpper = batch.toUpperCase();
        // Used by applyOverride to decide whether a line without F names an X, Y or Z axis and can
        // take the new feed.
        return batchUpper.matches("(?s).*[XYZ].*");
    }

    /**
     * Highlight all known G-code letter words of a spannable.
     *
     * @param text       the string to highlight
     * @param baseSpan the span to use; only mixedSpan is specifically treated
     * @return the highlighted text
     */
    public static synchronized SpannableString highlight(String text, ForegroundColorSpan baseSpan) {
        SpannableString spannable = new SpannableString(text);
        // Compared by identity with ThemeColors.mixedSpan: only then does each letter in
        // letterSpans get its own colour at its first occurrence; any other span colours the whole
        // text.
        if (baseSpan == ThemeColors.mixedSpan) {
            Set<Character> charSet = ThemeColors.letterSpans.keySet();
            for (Character c : charSet) {
                highlightWord(c, text, spannable, ThemeColors.letterSpans.get(c));
            }
        } else {
            spannable.setSpan(baseSpan, 0, text.length(), 0);
        }
        return spannable;
    }

    public static synchronized GcodeLine applyOverride(GcodeLine line) {
        // An empty line is returned unchanged and leaves lastFeed and dirty as they are.
        if (line.getLength() == 0) {
            return line;
        }
        long feedInBatch = parseFeed(line.getRawText());
        if (feedInBatch != -1) {
            lastFeed = feedInBatch;
            // The rate is compared after rounding to four decimals, so 1.00004 counts as 1.0:
            // lastFeed is still updated but the line is left untouched and dirty stays set.
            if (Math.round(overrideRate * 10000.0) != 10000) {
                line.setText(rewriteFeed(line.getSpannable()));
                dirty = false;
            }
        } else if (dirty && hasAxisWord(line.getRawText())) {
            line.setText(rewriteFeed(line.getSpannable()));
            dirty = false;
        }
        return line;
    }

    public static boolean isSettingReply(String text) {
        // Matches the whole text only, such as "$110=500.000".
        return text.matches("\\$[0-9]+=.*");
    }

    private static SpannableString rewriteFeed(SpannableString spannPacket) {
        // Works on a copy so the spans of the other words stay in place around the replaced feed.
        SpannableStringBuilder builder = new SpannableStringBuilder(spannPacket);
        int packetLength = spannPacket.length();
        String packetUpper = spannPacket.toString().toUpperCase();
        int startReplaceIndex = -1;
        // The loop keeps the start of the last F found outside comments.
        Matcher feedWord = commentOrF.matcher(packetUpper);
        while (feedWord.find()) {
            if (feedWord.group().equals("F")) {
                startReplaceIndex = feedWord.start();
            }
        }
        int endReplaceIndex = startReplaceIndex + 1;
        // The new feed is lastFeed times the rate, rounded: lastFeed 1000 at rate 1.5 gives
        // "F1500".
        SpannableString feedSpan = new SpannableString("F" + Long.toString(Math.round(lastFeed * overrideRate)));
        SpannableStringBuilder feedSpannedString;
        feedSpan.setSpan(ThemeColors.letterSpans.get('F'), 0, feedSpan.length(), 0);
        // With an F present, the letter and its digits and '.' are replaced and the old word is
        // appended in F colour: "G1 X10 F1000" becomes "G1 X10 F1500 (F1000)".
        if (startReplaceIndex >= 0) {
            while (endReplaceIndex < packetLength && (Character.isDigit(spannPacket.charAt(endReplaceIndex)) || spannPacket.charAt(endReplaceIndex) == '.')) {
                endReplaceIndex++;
            }
            if (endReplaceIndex > packetLength) {
                endReplaceIndex = packetLength;
            }

            SpannableString rmText = new SpannableString(" (" + spannPacket.subSequence(startReplaceIndex, endReplaceIndex) + ")");
            rmText.setSpan(ThemeColors.letterSpans.get('F'), 0, rmText.length(), 0);
            feedSpannedString = builder.replace(startReplaceIndex, endReplaceIndex, feedSpan).append(rmText);
        } else {
            // Without an F the new word is appended with no separating space, followed by the
            // unscaled feed as a grey comment.
            SpannableString rmText = new SpannableString("(F" + Long.toString(lastFeed) + ")");
            rmText.setSpan(ThemeColors.consoleGreySpan, 0, rmText.length(), 0);

            feedSpannedString = builder.append(feedSpan).append(rmText);
        }
        return new SpannableString(feedSpannedString);
    }

}
