/*
 * Wraps one line of G-code or one GRBL realtime command for the console. The constructor
 * highlights the text into a SpannableString, keeps the line end separately, and classifies the
 * line once into flags (realtime, empty, absolute, relative, setting) through GcodeUtils. The
 * display side reads these flags: getSpannable shows a realtime command by its description,
 * isVisible hides status requests, and getIconResId picks the console icon. setText lets
 * GcodeUtils.applyOverride swap in a rewritten feed, and markDisconnected later greys the text
 * out.
 */
package de.telneria.g_code2grbl;

import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;

import de.telneria.g_code2grbl.GrblMessages.RealtimeCommand;

/**
 * A G-code line with its text, which can be retrieved as spannable or not.
 * A single-character line is treated as a realtime command and is displayed by its description.
 */
public class GcodeLine {
    /**
     * Set only when the total length, line end included, is exactly 1, so a one-character text
     * followed by a line end is not realtime.
     */
    private boolean realtime = false;
    private boolean settingLine = false;
    private boolean absolute = false;
    private boolean relative = false;
    private boolean disconnected = false;
    /**
     * Set from outside through setFromFile and read only by getIconResId to choose between the
     * file and user icons.
     */
    private boolean fromFile = false;
    private boolean emptyLine = false;

    private final RealtimeCommand commandType;
    private final String lineEnd;
    private final int lineEndLength;
    private SpannableString text;

    public GcodeLine(String fullLine, RealtimeCommand commandType, String lineEnd, ForegroundColorSpan baseSpan) {
        this.text = GcodeUtils.highlight(fullLine, baseSpan);
        this.commandType = commandType;
        this.lineEnd = lineEnd;
        // A null line end counts as zero characters, so getLength and getFullText then work on the
        // text alone.
        lineEndLength = lineEnd == null ? 0 : lineEnd.length();
        // A one-character text with a one-character line end totals 2 and is classified as
        // ordinary G-code, not realtime.
        realtime = getLength() == 1;
        // The checks form a chain, so at most one of empty, absolute, relative and setting is set:
        // "G90 G91" is flagged absolute only, and "$1 G90" is flagged absolute rather than as a
        // setting line.
        if (!realtime) {
            emptyLine = GcodeUtils.isEmptyLine(fullLine);
            if (!emptyLine) {
                absolute = GcodeUtils.isAbsolute(fullLine);
                if (!absolute) {
                    relative = GcodeUtils.isRelative(fullLine);
                    if (!relative) {
                        settingLine = GcodeUtils.isSettingLine(fullLine);
                    }
                }
            }
        }
        if (DebugFlags.isEnabled(16777216L)) {
            Log.i("Class GcodeDataPaket", "new class " + fullLine);
        }
    }

    public GcodeLine(RealtimeCommand commandType, ForegroundColorSpan baseSpan) {
        // Uses the command's own string as the text with no line end; the line is treated as
        // realtime only if that string is one character long.
        this(commandType.toString(), commandType, null, baseSpan);
    }

    public GcodeLine(String fullLine, String lineEnd, ForegroundColorSpan baseSpan) {
        // Ordinary line without a command type, so getCommandType returns null for it.
        this(fullLine, null, lineEnd, baseSpan);
    }

    public RealtimeCommand getCommandType() {
        return commandType;
    }

    /**
     * @return total length including the line end.
     */
    public int getLength() {
        // Counts raw characters plus the line end; for a realtime line this is the command's
        // length, not the length of the description that getSpannable shows.
        return text.length() + lineEndLength;
    }

    public String getFullText() {
        String out = text.toString();
        if (lineEndLength > 0) {
            out += lineEnd;
        }
        return out;
    }

    public String getRawText() {
        return text.toString();
    }

    /**
     * Warning : spannable version doesn't encompass the line end.
     */
    public SpannableString getSpannable() {
        // Realtime lines are shown by a freshly built description, so spans set through setText
        // never appear for them.
        if (realtime) {
            return SpannableString.valueOf(GrblMessages.getRealtimeDescription(commandType));
        }
        return text;
    }

    public void setText(SpannableString text) {
        this.text = text;
    }

    public boolean isRealtime() {
        return realtime;
    }

    public boolean isVisible() {
        // Only realtime status requests are hidden; every other line, realtime or not, is visible.
        return !realtime || commandType != RealtimeCommand.STATUS_REQUEST;
    }

    public boolean isSettingLineFlag() {
        return settingLine;
    }

    public boolean isAbsoluteFlag() {
        return absolute;
    }

    public boolean isRelativeFlag() {
        return relative;
    }

    public boolean isPauseLine() {
        // Evaluated from the current text on each call, so it sees any text installed by setText.
        return GcodeUtils.isProgramPause(text.toString());
    }

    public boolean isProgramEndLine() {
        return GcodeUtils.isProgramEnd(text.toString());
    }

    public boolean isDisconnected() {
        return disconnected;
    }

    public void setFromFile(boolean isFromFile) {
        fromFile = isFromFile;
    }

    public int getIconResId() {
        int resId;
        // Priority is realtime, then disconnected, then file versus user origin; within each
        // origin an empty line gets the non-buffered icon.
        if (realtime) {
            resId = R.drawable.status_comment;
        } else {
            if (disconnected) {
                resId = R.drawable.status_not_connected;
            } else {
                // file or user
                if (fromFile) {
                    if (emptyLine) {
                        resId = R.drawable.status_non_buffered_file;
                    } else {
                        resId = R.drawable.status_file;
                    }

                } else {
                    if (emptyLine) {
                        resId = R.drawable.status_non_buffered;
                    } else {
                        resId = R.drawable.status_standard;
                    }
                }
            }
        }
        return resId;
    }

    public void markDisconnected() {
        disconnected = true;
        // Rehighlights the plain text in grey, dropping earlier letter colours and override spans;
        // the disconnected flag then takes over the icon choice.
        text = GcodeUtils.highlight(text.toString(), ThemeColors.consoleGreySpan);
    }

}
