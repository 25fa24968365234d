/*
 * Static lookup tables turn grbl realtime commands, numbered error and alarm codes, and $ setting
 * numbers into display text. The four tables are filled once by static initialisers when the class
 * loads and are only read after that, through the getters. Each getter replaces a missing entry
 * with a fixed fallback string, so callers never get null. RealtimeCommand also carries the
 * character for each command, returned by toString, so a constant can be concatenated straight
 * into a string.
 */
package de.telneria.g_code2grbl;

import android.util.SparseArray;

import java.util.HashMap;

/**
 * Descriptions of grbl realtime commands, error and alarm messages and settings.
 */
public class GrblMessages {

    /**
     * Keyed by the enum, with one entry for each of its 13 constants, so the empty fallback in
     * getRealtimeDescription is reached only for a null command.
     */
    private static final HashMap<RealtimeCommand, String> realtimeDescriptions = new HashMap<>();
    static {
        // The first three texts begin with the command's own character; the rest show only the
        // bracketed text.
        realtimeDescriptions.put(RealtimeCommand.CYCLE_START,      "~ (Start)");
        realtimeDescriptions.put(RealtimeCommand.FEED_HOLD,        "! (Pause)");
        realtimeDescriptions.put(RealtimeCommand.STATUS_REQUEST,   "? (Status Request)");
        realtimeDescriptions.put(RealtimeCommand.CTRL_X,           "(Ctrl-X Reset GRBL)");
        realtimeDescriptions.put(RealtimeCommand.JOG_CANCEL,       "(Jog Cancel)");
        realtimeDescriptions.put(RealtimeCommand.FEED_100,         "(Speed 100%)");
        realtimeDescriptions.put(RealtimeCommand.FEED_PLUS_10,     "(Speed +10%)");
        realtimeDescriptions.put(RealtimeCommand.FEED_MINUS_10,    "(Speed -10%)");
        realtimeDescriptions.put(RealtimeCommand.FEED_PLUS_1,      "(Speed +1%)");
        realtimeDescriptions.put(RealtimeCommand.FEED_MINUS_1,     "(Speed -1%)");
        realtimeDescriptions.put(RealtimeCommand.COOL_TOGGLE,      "(Toggle Coolant)");
        realtimeDescriptions.put(RealtimeCommand.ERROR_HOLD,       "(Error Hold)");
        realtimeDescriptions.put(RealtimeCommand.ERROR_CONTINUE,   "(Error Continue)");
    }


    /**
     * Keyed by grbl error number. Each text starts with a space, then a short title, a newline and
     * a longer one-sentence explanation, so callers get both a heading and a detail line from one
     * string.
     */
    private static final SparseArray<String> errorMessages = new SparseArray<>();
    static {
        // Code 0 has an empty text, so getErrorMessage(0) yields an empty string rather than the
        // unknown-error fallback.
        errorMessages.put(0, "");
        errorMessages.put(1, " Expected command letter\n" +
                "G-code words consist of a letter and a value. Letter was not found.");
        errorMessages.put(2, " Bad number format\n" +
                "Missing the expected G-code word value or numeric value format is not valid.");
        errorMessages.put(3, " Invalid statement\n" +
                "Grbl '$' system command was not recognized or supported.");
        errorMessages.put(4, " Value < 0\n" +
                "Negative value received for an expected positive value.");
        errorMessages.put(5, " Setting disabled\n" +
                "Homing cycle failure. Homing is not enabled via settings.");
        errorMessages.put(6, " Value < 3 usec\n" +
                "Minimum step pulse time must be greater than 3usec.");
        errorMessages.put(7, " EEPROM read fail. Using defaults\n" +
                "An EEPROM read failed. Auto-restoring affected EEPROM to default values.");
        errorMessages.put(8, " Not idle\n" +
                "Grbl '$' command cannot be used unless Grbl is IDLE. Ensures smooth operation during a job.");
        errorMessages.put(9, " G-code lock\n" +
                "G-code commands are locked out during alarm or jog state.");
        errorMessages.put(10," Homing not enabled\n" +
                "Soft limits cannot be enabled without homing also enabled.");
        errorMessages.put(11," Line overflow\n" +
                "Max characters per line exceeded. Received command line was not executed.");
        errorMessages.put(12," Step rate > 30kHz\n" +
                "Grbl '$' setting value cause the step rate to exceed the maximum supported.");
        errorMessages.put(13," Check Door\n" +
                "Safety door detected as opened and door state initiated.");
        errorMessages.put(14," Line length exceeded\n" +
                "Build info or startup line exceeded EEPROM line length limit. Line not stored.");
        errorMessages.put(15," Travel exceeded\n" +
                "Jog target exceeds machine travel. Jog command has been ignored.");
        errorMessages.put(16," Invalid jog command\n" +
                "Jog command has no '=' or contains prohibited g-code.");
        // Numbers 17 to 19 have no entry and fall back to " unknown error".
        errorMessages.put(20," Unsupported command\n" +
                "Unsupported or invalid g-code command found in block.");
        errorMessages.put(21," Modal group violation\n" +
                "More than one g-code command from same modal group found in block.");
        errorMessages.put(22," Undefined feed rate\n" +
                "Feed rate has not yet been set or is undefined.");
        // Codes 23 to 38 share the title pattern "Invalid gcode ID:n"; only the line after the
        // newline tells them apart.
        errorMessages.put(23," Invalid gcode ID:23\n" +
                "G-code command in block requires an integer value.");
        errorMessages.put(24," Invalid gcode ID:24\n" +
                "More than one g-code command that requires axis words found in block.");
        errorMessages.put(25," Invalid gcode ID:25\n" +
                "Repeated g-code word found in block.");
        errorMessages.put(26," Invalid gcode ID:26\n" +
                "No axis words found in block for g-code command or current modal state which requires them.");
        errorMessages.put(27," Invalid gcode ID:27\n" +
                "Line number value is invalid.");
        errorMessages.put(28," Invalid gcode ID:28\n" +
                "G-code command is missing a required value word.");
        errorMessages.put(29," Invalid gcode ID:29\n" +
                "G59.x work coordinate systems are not supported.");
        errorMessages.put(30," Invalid gcode ID:30\n" +
                "G53 only allowed with G0 and G1 motion modes.");
        errorMessages.put(31," Invalid gcode ID:31\n" +
                "Axis words found in block when no command or current modal state uses them.");
        errorMessages.put(32," Invalid gcode ID:32\n" +
                "G2 and G3 arcs require at least one in-plane axis word.");
        errorMessages.put(33," Invalid gcode ID:33\n" +
                "Motion command target is invalid.");
        errorMessages.put(34," Invalid gcode ID:34\n" +
                "Arc radius value is invalid.");
        errorMessages.put(35," Invalid gcode ID:35\n" +
                "G2 and G3 arcs require at least one in-plane offset word.");
        errorMessages.put(36," Invalid gcode ID:36\n" +
                "Unused value words found in block.");
        errorMessages.put(37," Invalid gcode ID:37\n" +
                "G43.1 dynamic tool length offset is not assigned to configured tool length axis.");
        errorMessages.put(38," Invalid gcode ID:38\n" +
                "Tool number greater than max supported value.");
    }

    /**
     * Alarm numbers 1 to 9, with an empty text for 0; any other number yields the unknown-alarm
     * fallback.
     */
    private static final SparseArray<String> alarmMessages = new SparseArray<>();
    static {
        alarmMessages.put(0, "");
        alarmMessages.put(1, " Hard limit\n" +
                "Hard limit has been triggered. Machine position is likely lost due to sudden halt. Re-homing is highly recommended.");
        alarmMessages.put(2, " Soft limit\n" +
                "Soft limit alarm. G-code motion target exceeds machine travel. Machine position retained. Alarm may be safely unlocked.");
        alarmMessages.put(3, " Abort during cycle\n" +
                "Reset while in motion. Machine position is likely lost due to sudden halt. Re-homing is highly recommended.");
        // Alarms 4 and 5, and likewise 6 to 9, share a title, so the explanation after the newline
        // is what distinguishes them.
        alarmMessages.put(4, " Probe fail\n" +
                "Probe fail. Probe is not in the expected initial state before starting probe cycle when G38.2 and G38.3 is not triggered and G38.4 and G38.5 is triggered.");
        alarmMessages.put(5, " Probe fail\n" +
                "Probe fail. Probe did not contact the workpiece within the programmed travel for G38.2 and G38.4.");
        alarmMessages.put(6, " Homing fail\n" +
                "Homing fail. The active homing cycle was reset.");
        alarmMessages.put(7, " Homing fail\n" +
                "Homing fail. Safety door was opened during homing cycle.");
        alarmMessages.put(8, " Homing fail\n" +
                "Homing fail. Pull off travel failed to clear limit switch. Try increasing pull-off setting or check wiring.");
        alarmMessages.put(9, " Homing fail\n" +
                "Homing fail. Could not find limit switch within search distances. Try increasing max travel, decreasing pull-off distance, or check wiring.");
    }

    /**
     * Keyed by $ setting number. The numbers are sparse and grouped by tens, with gaps such as 7
     * to 9 and 33 to 99. Each text is a space followed by a parenthesised description giving the
     * unit or value type.
     */
    private static final SparseArray<String> settingDescriptions = new SparseArray<>();
    static {
        settingDescriptions.put(0, " (Step pulse time, microseconds)");
        settingDescriptions.put(1, " (Step idle delay, milliseconds)");
        settingDescriptions.put(2, " (Step pulse invert, mask)");
        settingDescriptions.put(3, " (Step direction invert, mask)");
        settingDescriptions.put(4, " (Invert step enable pin, boolean)");
        settingDescriptions.put(5, " (Invert limit pins, boolean)");
        settingDescriptions.put(6, " (Invert probe pin, boolean)");
        settingDescriptions.put(10, " (Status report options, mask)");
        settingDescriptions.put(11, " (Junction deviation, millimeters)");
        settingDescriptions.put(12, " (Arc tolerance, millimeters)");
        settingDescriptions.put(13, " (Report in inches, boolean)");
        settingDescriptions.put(20, " (Soft limits enable, boolean)");
        settingDescriptions.put(21, " (Hard limits enable, boolean)");
        settingDescriptions.put(22, " (Homing cycle enable, boolean)");
        settingDescriptions.put(23, " (Homing direction invert, mask)");
        settingDescriptions.put(24, " (Homing locate feed rate, mm/min)");
        settingDescriptions.put(25, " (Homing search seek rate, mm/min)");
        settingDescriptions.put(26, " (Homing switch debounce delay, milliseconds)");
        settingDescriptions.put(27, " (Homing switch pull-off distance, millimeters)");
        settingDescriptions.put(30, " (Maximum spindle speed, RPM)");
        settingDescriptions.put(31, " (Minimum spindle speed, RPM)");
        settingDescriptions.put(32, " (Laser-mode enable, boolean)");
        // Axis settings step by ten per property, and the last digit selects the axis: 0 for X, 1
        // for Y, 2 for Z. For example, 111 is the Y maximum rate and 132 the Z maximum travel.
        settingDescriptions.put(100, " (X-axis steps per millimeter)");
        settingDescriptions.put(101, " (Y-axis steps per millimeter)");
        settingDescriptions.put(102, " (Z-axis steps per millimeter)");
        settingDescriptions.put(110, " (X-axis maximum rate, mm/min)");
        settingDescriptions.put(111, " (Y-axis maximum rate, mm/min)");
        settingDescriptions.put(112, " (Z-axis maximum rate, mm/min)");
        settingDescriptions.put(120, " (X-axis acceleration, mm/sec^2)");
        settingDescriptions.put(121, " (Y-axis acceleration, mm/sec^2)");
        settingDescriptions.put(122, " (Z-axis acceleration, mm/sec^2)");
        settingDescriptions.put(130, " (X-axis maximum travel, millimeters)");
        settingDescriptions.put(131, " (Y-axis maximum travel, millimeters)");
        settingDescriptions.put(132, " (Z-axis maximum travel, millimeters)");
    }


    /**
     * HashMap.get returns null for a null or unmapped key, and that null becomes an empty string
     * here.
     */
    public static String getRealtimeDescription(RealtimeCommand command) {
        String msg = realtimeDescriptions.get(command);
        return msg == null ? "" : msg;
    }

    /**
     * SparseArray.get returns null for an absent key, negative numbers included, so every int maps
     * to some text. For example, 22 gives " Undefined feed rate" plus its explanation, and 17
     * gives " unknown error".
     */
    public static String getErrorMessage(int errorNumber) {
        String msg = errorMessages.get(errorNumber);
        return msg == null ? " unknown error" : msg;
    }

    /**
     * Same lookup for alarms: 9 gives the limit-switch homing text and 10 gives " unknown alarm".
     */
    public static String getAlarmMessage(int alarmNumber) {
        String msg = alarmMessages.get(alarmNumber);
        return msg == null ? " unknown alarm" : msg;
    }

    /**
     * An unknown setting gives a single space rather than a description. For example, 3 gives "
     * (Step direction invert, mask)" and 7 gives " ".
     */
    public static String getSettingDescription(int setting) {
        String descr = settingDescriptions.get(setting);
        return descr == null ? " " : descr;
    }

    /**
     * Each constant stores the single character for its command. toString returns that character
     * instead of the constant name, so concatenating a constant inserts the character; for
     * example, "" + FEED_HOLD is "!".
     */
    enum RealtimeCommand {
        CYCLE_START("~"),
        FEED_HOLD("!"),
        STATUS_REQUEST("?"),
        /**
         * From here the codes are written as Unicode escapes; the descriptions table supplies
         * readable names for them.
         */
        CTRL_X("\u0018"),
        JOG_CANCEL("\u0085"),
        FEED_100("\u0090"),
        FEED_PLUS_10("\u0091"),
        FEED_MINUS_10("\u0092"),
        FEED_PLUS_1("\u0093"),
        FEED_MINUS_1("\u0094"),
        COOL_TOGGLE("\u00A0"),
        ERROR_HOLD("\u0016"),
        ERROR_CONTINUE("\u0017");

        /**
         * Exactly one character for every constant.
         */
        private final String code;

        /**
         * Runs once per constant when the enum is initialised; the code then stays fixed.
         */
        RealtimeCommand(String code) {
            this.code = code;
        }

        @Override
        public String toString() {
            return code;
        }
    }
}
