/*
 * Builds one relative X/Y jog line, with each enabled axis step multiplied by a factor and printed
 * with two decimals in US format, so the decimal separator is always a point. The feed word is
 * static and shared by all instances: a constructor rebuilds it only when its feed differs from
 * the last feed seen. When GrblControlFragment.isGrbl11() is true, lines start with $J=G91 and
 * keep the word. Otherwise they start with G1, and toString and formatScaled empty the word after
 * the first non-empty line, so later lines omit the feed until it changes.
 */
package de.telneria.g_code2grbl;

import java.util.Locale;

public class JogCommand {
    private static String feedWord = "";
    private static int lastFeed = 0;
    private static boolean active = false;

    private boolean xEnabled;
    private boolean yEnabled;
    private final double xStep;
    private final double yStep;

    public JogCommand() {
        this(false, 0.0, false, 0.0, 100);
    }

    public JogCommand(boolean xEnabled, double xStep, boolean yEnabled, double yStep, int feed) {
        this.xEnabled = xEnabled;
        this.yEnabled = yEnabled;
        this.xStep = xStep;
        this.yStep = yStep;

        if(feed != lastFeed) {
            lastFeed = feed;
            feedWord = "F" + feed;
        }
    }

    /**
     * Clears lastFeed but not feedWord, so the next constructor with any non-zero feed rebuilds
     * the word.
     */
    public void reset() {
        this.xEnabled = false;
        this.yEnabled = false;
        lastFeed = 0;
        active = false;
    }

    public boolean hasMotion() {
        return !isEmpty();
    }

    public boolean isEmpty() {
        return !xEnabled && !yEnabled;
    }


    public static boolean getActive() {
        return active;
    }

    public static void setActive(boolean active_) {
        active = active_;
    }

    public String formatUnit() {
        return formatMove(1, false);
    }


    @Override
    public String toString() {
        return formatMove(1, true);
    }

    public String formatScaled(int factor) {
        return formatMove(factor, true);
    }

    /**
     * Example in G1 mode with feed 500 and only X enabled with xStep 0.25: factor 4 gives
     * "G1X1.00F500", and calling it again gives "G1X1.00". With no axis enabled the result is
     * empty and the feed word is kept.
     */
    private String formatMove(int factor, boolean allowStateChange) {
        String result;
        String moveMode;

        if(GrblControlFragment.isGrbl11()) {
            moveMode = "$J=G91";
            allowStateChange = false;

        } else {
            moveMode = "G1";
        }

        if(xEnabled && yEnabled) {
            result = moveMode + "X"+String.format(Locale.US, "%.2f", (xStep * factor)) +
                             "Y"+String.format(Locale.US, "%.2f", (yStep * factor)) + JogCommand.feedWord;
        } else if(xEnabled) {
            result = moveMode + "X"+String.format(Locale.US, "%.2f", (xStep * factor)) + JogCommand.feedWord;
        } else if(yEnabled) {
            result = moveMode + "Y"+String.format(Locale.US, "%.2f", (yStep * factor)) + JogCommand.feedWord;
        } else {
            result = "";
        }

        if (allowStateChange && (xEnabled || yEnabled) && feedWord.length() > 0) {
            feedWord = "";
        }
        return result;
    }
}
