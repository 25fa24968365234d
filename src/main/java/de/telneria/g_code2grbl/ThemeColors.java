/*
 * Holds the app's text colors as static values shared by all callers. A fixed set of foreground
 * spans and a per-letter map for G-code address letters exist from class load. The colors read
 * from resources, and the spans made from them, stay at their defaults (0 or null) until
 * loadColors runs with a Context. loadColors first reads every color int and then wraps some of
 * them in spans. It must therefore run before any code reads those fields, and running it again
 * replaces them all.
 */
package de.telneria.g_code2grbl;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.text.style.ForegroundColorSpan;

import java.util.HashMap;

class ThemeColors {
    /**
     * Each of these is created once at class load as a single span object shared by every caller.
     * Using one on two ranges of the same Spannable moves it rather than adding a second colored
     * range.
     */
    public static final ForegroundColorSpan redSpan = new ForegroundColorSpan(Color.RED);
    public static final ForegroundColorSpan blueSpan = new ForegroundColorSpan(Color.BLUE);
    public static final ForegroundColorSpan cyanSpan = new ForegroundColorSpan(Color.CYAN);
    public static final ForegroundColorSpan blackSpan = new ForegroundColorSpan(Color.BLACK);
    /**
     * Maps an upper-case address letter to its color span, so 'X' gives red and 'Z' gives blue. A
     * lower-case 'x', or a letter not put below such as 'G', makes get return null, so callers
     * must handle a missing entry.
     */
    static final HashMap<Character, ForegroundColorSpan> letterSpans = new HashMap<>();

    static {
        // text colors per G-code address letter
        letterSpans.put('X', new ForegroundColorSpan(Color.RED));
        letterSpans.put('Y', new ForegroundColorSpan(Color.rgb(0, 170, 0)));
        letterSpans.put('Z', new ForegroundColorSpan(Color.BLUE));
        letterSpans.put('I', new ForegroundColorSpan(Color.rgb(180, 60, 180)));
        letterSpans.put('J', new ForegroundColorSpan(Color.rgb(255, 140, 0)));
        letterSpans.put('F', new ForegroundColorSpan(Color.MAGENTA));
        letterSpans.put('M', new ForegroundColorSpan(Color.MAGENTA));
    }


    // colors from resources
    public static int colorActionbarDark;
    /**
     * Each int is a packed ARGB color as returned by ContextCompat.getColor. Before loadColors
     * runs, all of them read 0, which is fully transparent black.
     */
    public static int colorActionbarLight;
    public static int colorBackground;
    public static int colorBlack;
    public static int colorButtonTextBright;
    public static int colorButtonYellow;
    public static int colorCommand;
    public static int colorSpeedYellow;
    public static int colorGrblDarkGreen;
    public static int colorGrblGrey;
    public static int colorWoodLight;
    public static int colorConsoleBackground;
    public static int colorConsoleBackgroundHigh;
    public static int colorConsoleGreen;
    public static int colorConsoleGrey;
    public static int colorHelpTabBackground;
    public static int colorJogCommand;
    public static int colorJogCommandSingle;
    public static int colorListViewDisabled;
    public static int colorListViewNotSelected;
    public static int colorListViewSelected;
    public static int colorMixed;
    public static int colorPrimary;
    public static int colorPrimaryDark;
    public static int colorAccent;
    public static int colorSettingsTextHeader;
    public static int colorSettingsTextNormal;
    public static int colorTabBackgroundError;
    public static int colorTabBackgroundInfo;
    public static int colorTabBackgroundOk;
    public static int colorTabTextSelected;
    public static int colorTextBackground;
    public static int colorTextBackgroundInfofield;
    public static int colorTextBackgroundInfofieldDark;
    public static int colorTextBright;
    public static int colorTextDark;
    public static int colorTransparent;
    public static int colorWhite;

    // spans from colors
    public static ForegroundColorSpan commandSpan;
    /**
     * These spans hold null until loadColors has run, so any caller must make sure it has been
     * called first.
     */
    public static ForegroundColorSpan consoleGreenSpan;
    public static ForegroundColorSpan consoleGreySpan;
    public static ForegroundColorSpan grblDarkGreenSpan;
    public static ForegroundColorSpan grblGreySpan;
    public static ForegroundColorSpan jogCommandSingleSpan;
    public static ForegroundColorSpan jogCommandSpan;
    public static ForegroundColorSpan mixedSpan;


    /**
     * Resolves each color through ContextCompat against the given context's resources, so the
     * values follow whatever color resources that context provides. Every call overwrites all the
     * static fields and builds new span objects. Spans already attached to text keep the colors
     * they were made with, since a ForegroundColorSpan's color is fixed at construction.
     */
    public static void loadColors(Context context) {
        // colors from resources
        colorPrimary = ContextCompat.getColor(context, R.color.aat_ColorPrimary);
        colorPrimaryDark = ContextCompat.getColor(context, R.color.aat_ColorPrimaryDark);
        colorAccent = ContextCompat.getColor(context, R.color.aat_ColorAccent);
        colorTextBright = ContextCompat.getColor(context, R.color.aat_ColorTextBright);
        colorTextBackground = ContextCompat.getColor(context, R.color.aat_ColorTextBackground);
        colorTextBackgroundInfofield = ContextCompat.getColor(context, R.color.aat_ColorTextBackgroundInfofield);
        colorTextBackgroundInfofieldDark = ContextCompat.getColor(context, R.color.aat_ColorTextBackgroundInfofieldDark);
        colorButtonTextBright = ContextCompat.getColor(context, R.color.aat_ColorButtonTextBright);
        colorHelpTabBackground = ContextCompat.getColor(context, R.color.aat_ColorHelpTabBackground);
        colorSettingsTextHeader = ContextCompat.getColor(context, R.color.aat_ColorSettingsTextHeader);
        colorSettingsTextNormal = ContextCompat.getColor(context, R.color.aat_ColorSettingsTextNormal);
        colorListViewDisabled = ContextCompat.getColor(context, R.color.aat_ColorListViewDisabled);
        colorListViewSelected = ContextCompat.getColor(context, R.color.aat_ColorListViewSelected);
        colorListViewNotSelected = ContextCompat.getColor(context, R.color.aat_ColorListViewNotSelected);
        colorBackground = ContextCompat.getColor(context, R.color.aat_ColorBackground);
        colorActionbarDark = ContextCompat.getColor(context, R.color.aat_ColorActionbarDark);
        colorActionbarLight = ContextCompat.getColor(context, R.color.aat_ColorActionbarLight);
        colorTabTextSelected = ContextCompat.getColor(context, R.color.aat_ColorTabTextSelected);
        colorCommand = ContextCompat.getColor(context, R.color.aat_ColorCommand);
        colorConsoleGreen = ContextCompat.getColor(context, R.color.aat_ColorConsoleGreen);
        colorConsoleGrey = ContextCompat.getColor(context, R.color.aat_ColorConsoleGrey);
        colorConsoleBackground = ContextCompat.getColor(context, R.color.aat_ColorConsoleBackground);
        colorConsoleBackgroundHigh = ContextCompat.getColor(context, R.color.aat_ColorConsoleBackgroundHigh);
        colorTransparent = ContextCompat.getColor(context, R.color.aat_transparent);
        colorTextDark = ContextCompat.getColor(context, R.color.aat_ColorTextDark);
        colorButtonYellow = ContextCompat.getColor(context, R.color.aat_ColorButtonYellow);
        colorTabBackgroundOk = ContextCompat.getColor(context, R.color.aat_ColorTabBackgroundOK);
        colorTabBackgroundInfo = ContextCompat.getColor(context, R.color.aat_ColorTabBackgroundInfo);
        colorTabBackgroundError = ContextCompat.getColor(context, R.color.aat_ColorTabBackgroundError);
        colorBlack = ContextCompat.getColor(context, R.color.aat_ColorBlack);
        colorWhite = ContextCompat.getColor(context, R.color.aat_ColorWhite);
        colorMixed = ContextCompat.getColor(context, R.color.aat_ColorMixed);
        colorJogCommand = ContextCompat.getColor(context, R.color.aat_ColorJogCommand);
        colorJogCommandSingle = ContextCompat.getColor(context, R.color.aat_ColorJogCommandSingle);
        colorSpeedYellow = ContextCompat.getColor(context, R.color.aat_ColorSpeedYellow);
        colorGrblDarkGreen = ContextCompat.getColor(context, R.color.aat_ColorGrblDarkGreen);
        colorGrblGrey = ContextCompat.getColor(context, R.color.aat_ColorGrblGrey);
        colorWoodLight = ContextCompat.getColor(context, R.color.aat_ColorWoodLight);

        // spans from colors
        grblDarkGreenSpan = new ForegroundColorSpan(colorGrblDarkGreen);
        // The spans must come after the color reads because each constructor copies the int it is
        // given. Moving them above the reads would bake in 0 on a first call, or the previous
        // values on a later call.
        grblGreySpan = new ForegroundColorSpan(colorGrblGrey);
        consoleGreySpan = new ForegroundColorSpan(colorConsoleGrey);
        mixedSpan = new ForegroundColorSpan(colorMixed);
        commandSpan = new ForegroundColorSpan(colorCommand);
        jogCommandSingleSpan = new ForegroundColorSpan(colorJogCommandSingle);
        jogCommandSpan = new ForegroundColorSpan(colorJogCommand);
        consoleGreenSpan = new ForegroundColorSpan(colorConsoleGreen);
    }


}
