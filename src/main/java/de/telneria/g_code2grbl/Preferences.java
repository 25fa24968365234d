/*
 * Keeps the app's settings in static fields and mirrors them to one private SharedPreferences
 * store. init must run first. It opens the store, fills every field with its default through
 * initDefaults, then overlays whatever loadPreferences finds stored, and writes defaults back if
 * reading threw. Each setter changes one field only when the new value differs, logs it under a
 * debug flag, and calls savePreferences, which rewrites every key in one go. Getters return the
 * cached fields without touching the store, and separate flags record a failed read and whether a
 * file is being sent.
 */
package de.telneria.g_code2grbl;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Environment;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * All members are static, so every caller in the process shares one set of cached values and one
 * store handle.
 */
class Preferences {
    // constants
    private static final String LOG_TAG = "G-Code2GRBL     Pref:";
    /**
     * Name of the SharedPreferences file opened in init. Changing this string makes the app read a
     * different, empty store, so every setting would fall back to its default.
     */
    private static final String PREFERENCES_NAME = "2131165205Preferences";
    /**
     * Keys under which each value is stored. Stored data is found by these strings, not by the
     * constant names, so editing a string orphans the value already saved under the old text.
     */
    private static final String PREF_ID_BLUETOOTH_TARGET_NAME = "BluetoothTargetName";
    private static final String PREF_ID_BLUETOOTH_TARGET_ADDRESS = "BluetoothTargetAddress";
    private static final String PREF_ID_BLUETOOTH_AUTO_CONNECT = "BluetoothAutoConnect";
    private static final String PREF_ID_JOG_MINIMUM_SPEED = "JogMinSpeed";
    private static final String PREF_ID_JOG_MAXIMUM_SPEED = "JogMaxSpeed";
    private static final String PREF_ID_JOG_SINGLE_STEP = "JogSingleStep";
    /**
     * These two keys and the convert-M06 key below read like other settings. Stored values are
     * matched by the text alone, so keep the text as it is or existing installs lose these
     * settings.
     */
    private static final String PREF_ID_JOG_PLANNER_BUFFER = "JogMinStep";
    private static final String PREF_ID_JOG_COMMANDS_PER_SECOND = "JogMaxStep";
    private static final String PREF_ID_STEP_SIZE_X = "StepSizeX";
    private static final String PREF_ID_STEP_SIZE_Z = "StepSizeZ";
    private static final String PREF_ID_CONSOLE_STYLE = "ConsoleStyle";
    private static final String PREF_ID_DISCLAIMER_ACCEPTED = "DisclaimerAccepted";
    private static final String PREF_ID_VERSION = "GrblVersion";
    private static final String PREF_ID_FILE_EXTENSION = "FileExtension";
    private static final String PREF_ID_FILE_NAME = "FileName";
    private static final String PREF_ID_COMMAND_LIST_SELECTED = "CommandSelected";

    // debug flags checked before logging
    private static final long DBG_FLAG_WRITE_PREF = 2147483648L;
    private static final long DBG_FLAG_SHOW_PREF = 2097152L;

    /**
     * Number of user command slots. Init, load, save and show all loop exactly this many times,
     * and the loops index DEFAULT_COMMANDS, so that array needs at least this many entries or
     * initDefaults throws ArrayIndexOutOfBoundsException.
     */
    static final int COMMAND_CNT = 30;
    /**
     * Fallback text per slot index. Slots 0 to 8 hold preset G-code and M-code lines with a note
     * in parentheses, slots 9 to 28 are empty, and slot 29 is the $ help line. A stored Command_i
     * value replaces entry i.
     */
    private static final String[] DEFAULT_COMMANDS = new String[]{"G49 (no offset)",
            "G91 G38.2 Z-50 F50 (Probe)", "G43.1 z-1.5 (Tool offset)",
            "G10 P0 L20 Z0 (Z pos 0)", "M3 (Motor on)", "M4 (Motor rev.)",
            "M5 (Motor off)", "M8 (Cooling on)", "M9 (Cooling off)",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "$ (help)"};
    private static final String PREF_ID_POLLING_INTERVAL = "PollingInterval";
    private static final String PREF_ID_LASER_OFFSET_X = "LaserOffsetX";
    private static final String PREF_ID_LASER_OFFSET_Y = "LaserOffsetY";
    private static final String PREF_ID_ABORT_ON_ERROR = "AbortOnError";
    private static final String PREF_ID_CONVERT_M06 = "FirstRun";
    private static final String PREF_ID_PROBE_WAY_DOWN = "ProbeWayDown";
    private static final String PREF_ID_PROBE_SPEED = "ProbeSpeed";
    private static final String PREF_ID_PROBE_USE_G38_4 = "ProbeUseG38_4";
    private static final String PREF_ID_PROBE_OFFSET = "ProbeOffset";
    private static final String PREF_ID_PROBE_UP = "ProbeMoveUp";

    /**
     * Set by init. initDefaults needs mResources for the default device name, and every load and
     * save goes through mSharedPreferences. A setter that changes a value before init therefore
     * throws NullPointerException.
     */
    private static Resources mResources = null;
    private static SharedPreferences mSharedPreferences = null;

    // preferences
    private static String mPrefBluetoothTargetName;
    private static String mPrefBluetoothTargetAddress;
    private static boolean mPrefBluetoothAutoConnect = false;
    private static float mPrefStepSizeX;
    private static float mPrefStepSizeZ;
    private static String mPrefFileName;
    private static int mPrefPollingInterval;
    /**
     * Created in init and filled in slot order, so index i matches key Command_i. It holds
     * COMMAND_CNT entries after init.
     */
    private static List<String> mPrefCommands;
    private static int mPrefCommandListSelected = 0;
    private static int mPrefJogMinSpeed;
    private static int mPrefJogMaxSpeed;
    private static int mPrefJogPlannerBuffer;
    private static int mPrefJogCommandsPerSecond;
    private static float mPrefJogSingleStep;
    private static String mPrefLaserOffsetX;
    private static String mPrefLaserOffsetY;
    private static boolean mPrefConsoleStyleWithIcons;
    private static boolean mPrefAbortOnError = false;
    private static boolean mPrefConvertM06;
    private static boolean mPrefDisclaimerAccepted = false;
    private static String mPrefGrblVersion;
    private static String mPrefFileExtension;
    private static int mPrefProbeWayDown;
    private static int mPrefProbeSpeed;
    private static boolean mPrefUseG38_4 = false;
    private static float mPrefProbeOffset;
    private static int mPrefProbeMoveUp;

    private static boolean bForceDefaults = false;
    /**
     * Runtime state only. savePreferences never writes it, so it starts false on each process
     * start.
     */
    private static boolean bFileSending = false;
    /**
     * Set when loadPreferences catches an exception. No code here resets it to false.
     */
    private static boolean bReadFailed = false;


    // -----------------------------------------------------------------
    public static boolean isReadFailed() {
        return bReadFailed;
    }

    public static void setForceDefaults(boolean value) {
        bForceDefaults = value;
    }

    public static boolean isFileSending() {
        return bFileSending;
    }

    public static void setFileSending(boolean value) {
        bFileSending = value;
    }

    /**
     * Must run before any setter. initDefaults goes first so that loadPreferences can pass the
     * current fields as fallbacks for missing keys.
     */
    public static void init(Resources resources, Context packageContext) {
        mResources = resources;
        mSharedPreferences = packageContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        // A fresh list on each call, so a list obtained earlier through getCommands is no longer
        // the one the class reads or saves.
        mPrefCommands = new ArrayList<>();

        initDefaults();
        // If loading throws partway, some fields hold stored values and others hold defaults.
        // initDefaults then resets them all, and savePreferences writes that consistent set over
        // the unreadable entries.
        if (!loadPreferences()) {
            initDefaults();
            savePreferences();
        }
        // Logs the resulting values only when the show flag is enabled.
        showPreferences();
    }

    // -----------------------------------------------------------------

    public static boolean isAbortOnError() {
        return mPrefAbortOnError;
    }

    /**
     * Same pattern as every setter below. Compare with the cached value, and only on a change
     * assign, log and save. Calling setAbortOnError(true) while it is already true writes nothing.
     */
    public static void setAbortOnError(boolean value) {
        if (mPrefAbortOnError != value) {
            mPrefAbortOnError = value;
            if (DebugFlags.isEnabled(DBG_FLAG_WRITE_PREF)) {
                Log.i(LOG_TAG, "write preferences mPrefAbortOnError           " + mPrefAbortOnError);
            }
            savePreferences();
        }
    }

    public static boolean isBluetoothAutoConnect() {
        return mPrefBluetoothAutoConnect;
    }

    public static void setBluetoothAutoConnect(boolean value) {
        if (mPrefBluetoothAutoConnect != value) {
            mPrefBluetoothAutoConnect = value;
            if (DebugFlags.isEnabled(DBG_FLAG_WRITE_PREF)) {
                Log.i(LOG_TAG, "write preferences mPrefBluetoothAutoConnect   " + mPrefBluetoothAutoConnect);
            }
            savePreferences();
        }
    }

    public static String getBluetoothTargetAddress() {
        return mPrefBluetoothTargetAddress;
    }

    public static void setBluetoothTargetAddress(String value) {
        // A null value is ignored and the old address kept. The comparison uses equals, so a new
        // but equal string does not trigger a save.
        if (value != null) {
            if (!mPrefBluetoothTargetAddress.equals(value)) {
                mPrefBluetoothTargetAddress = value;
                if (DebugFlags.isEnabled(DBG_FLAG_WRITE_PREF)) {
                    Log.i(LOG_TAG, "write preferences mPrefBluetoothTargetAddress " + mPrefBluetoothTargetAddress);
                }
                savePreferences();
            }
        }
    }

    public static String getBluetoothTargetName() {
        return mPrefBluetoothTargetName;
    }

    /**
     * Same null and equals rules as the address setter. The default name comes from resources, so
     * the first real name given here always counts as a change.
     */
    public static void setBluetoothTargetName(String value) {
        if (value != null) {
            if (!mPrefBluetoothTargetName.equals(value)) {
                mPrefBluetoothTargetName = value;
                if (DebugFlags.isEnabled(DBG_FLAG_WRITE_PREF)) {
                    Log.i(LOG_TAG, "write preferences mPrefBluetoothTargetName    " + mPrefBluetoothTargetName);
                }
                savePreferences();
            }
        }
    }

    public static int getCommandSelected() {
        return mPrefCommandListSelected;
    }

    /**
     * No range check against COMMAND_CNT is done here. The index is stored as given.
     */
    public static void setCommandSelected(int value) {
        if (mPrefCommandListSelected != value) {
            mPrefCommandListSelected = value;
            if (DebugFlags.isEnabled(DBG_FLAG_WRITE_PREF)) {
                Log.i(LOG_TAG, "write preferences mPrefCommandListSelected    " + mPrefCommandListSelected);
            }
            savePreferences();
        }
    }

    /**
     * Returns the live list, not a copy. Changes made through it reach the cache at once but are
     * written to the store only when a later setter calls savePreferences.
     */
    public static List<String> getCommands() {
        return mPrefCommands;
    }

    /**
     * id must lie in 0 to COMMAND_CNT - 1. Outside that range ArrayList.get throws
     * IndexOutOfBoundsException.
     */
    public static String getCommand(int id) {
        return mPrefCommands.get(id);
    }

    /**
     * Same index range as getCommand, and a null value is ignored. The slot is persisted under
     * "Command_" plus id; id 4, for example, is saved as Command_4.
     */
    public static void setCommand(int id, String value) {
        if (value != null) {
            if (!mPrefCommands.get(id).equals(value)) {
                mPrefCommands.set(id, value);
                if (DebugFlags.isEnabled(DBG_FLAG_WRITE_PREF)) {
                    Log.i(LOG_TAG, "write preferences Command_" + id + " " +
                            mPrefCommands.get(id));
                }
                savePreferences();
            }
        }
    }

    public static boolean isConsoleStyleWithIcons() {
        return mPrefConsoleStyleWithIcons;
    }

    public static void setConsoleStyleWithIcons(boolean value) {
        if (mPrefConsoleStyleWithIcons != value) {
            mPrefConsoleStyleWithIcons = value;
            if (DebugFlags.isEnabled(DBG_FLAG_WRITE_PREF)) {
                Log.i(LOG_TAG, "write preferences mPrefConsoleStyleWithIcons  " + mPrefConsoleStyleWithIcons);
            }
            savePreferences();
        }
    }

    public static boolean isConvertM06() {
        return mPrefConvertM06;
    }

    public static void setConvertM06(boolean value) {
        if (mPrefConvertM06 != value) {
            mPrefConvertM06 = value;
            if (DebugFlags.isEnabled(DBG_FLAG_WRITE_PREF)) {
                Log.i(LOG_TAG, "write preferences mPrefConvertM06             " + mPrefConvertM06);
            }
            savePreferences();
        }
    }

    public static boolean isDisclaimerAccepted() {
        return mPrefDisclaimerAccepted;
    }

    /**
     * A saved true is loaded again by later init calls. applyDefaults resets it to false in memory
     * only, and that reset is not persisted until some setter saves.
     */
    public static void setDisclaimerAccepted(boolean value) {
        if (mPrefDisclaimerAccepted != value) {
            mPrefDisclaimerAccepted = value;
            if (DebugFlags.isEnabled(DBG_FLAG_WRITE_PREF)) {
                Log.i(LOG_TAG, "write preferences mPrefDisclaimerAccepted     " + mPrefDisclaimerAccepted);
            }
            savePreferences();
        }
    }

    public static String getFileName() {
        return mPrefFileName;
    }

    /**
     * The default set by initDefaults is the external storage root path. Null is ignored.
     */
    public static void setFileName(String value) {
        if (value != null) {
            if (!mPrefFileName.equals(value)) {
                mPrefFileName = value;
                if (DebugFlags.isEnabled(DBG_FLAG_WRITE_PREF)) {
                    Log.i(LOG_TAG, "write preferences mPrefFileName               " + mPrefFileName);
                }
                savePreferences();
            }
        }
    }

    public static String getGrblVersion() {
        return mPrefGrblVersion;
    }

    public static void setGrblVersion(String value) {
        if (value != null) {
            if (!mPrefGrblVersion.equals(value)) {
                mPrefGrblVersion = value;
                if (DebugFlags.isEnabled(DBG_FLAG_WRITE_PREF)) {
                    Log.i(LOG_TAG, "write preferences mPrefGrblVersion            " + mPrefGrblVersion);
                }
                savePreferences();
            }
        }
    }

    public static String getFileExtension() {
        return mPrefFileExtension;
    }

    /**
     * Compared by exact text, so ".XYZ" against the default ".xyz" counts as a change and saves.
     */
    public static void setFileExtension(String value) {
        if (value != null) {
            if (!mPrefFileExtension.equals(value)) {
                mPrefFileExtension = value;
                if (DebugFlags.isEnabled(DBG_FLAG_WRITE_PREF)) {
                    Log.i(LOG_TAG, "write preferences mPrefFileExtension            " + mPrefFileExtension);
                }
                savePreferences();
            }
        }
    }

    public static int getJogCommandsPerSecond() {
        return mPrefJogCommandsPerSecond;
    }

    public static void setJogCommandsPerSecond(int value) {
        if (mPrefJogCommandsPerSecond != value) {
            mPrefJogCommandsPerSecond = value;
            if (DebugFlags.isEnabled(DBG_FLAG_WRITE_PREF)) {
                Log.i(LOG_TAG, "write preferences mPrefJogCommandsPerSecond   " + mPrefJogCommandsPerSecond);
            }
            savePreferences();
        }
    }

    public static int getJogMaxSpeed() {
        return mPrefJogMaxSpeed;
    }

    public static void setJogMaxSpeed(int value) {
        if (mPrefJogMaxSpeed != value) {
            mPrefJogMaxSpeed = value;
            if (DebugFlags.isEnabled(DBG_FLAG_WRITE_PREF)) {
                Log.i(LOG_TAG, "write preferences mPrefJogMaxSpeed            " + mPrefJogMaxSpeed);
            }
            savePreferences();
        }
    }

    public static int getJogMinSpeed() {
        return mPrefJogMinSpeed;
    }

    public static void setJogMinSpeed(int value) {
        if (mPrefJogMinSpeed != value) {
            mPrefJogMinSpeed = value;
            if (DebugFlags.isEnabled(DBG_FLAG_WRITE_PREF)) {
                Log.i(LOG_TAG, "write preferences mPrefJogMinSpeed            " + mPrefJogMinSpeed);
            }
            savePreferences();
        }
    }

    public static int getJogPlannerBuffer() {
        return mPrefJogPlannerBuffer;
    }

    public static void setJogPlannerBuffer(int value) {
        if (mPrefJogPlannerBuffer != value) {
            mPrefJogPlannerBuffer = value;
            if (DebugFlags.isEnabled(DBG_FLAG_WRITE_PREF)) {
                Log.i(LOG_TAG, "write preferences mPrefJogPlannerBuffer       " + mPrefJogPlannerBuffer);
            }
            savePreferences();
        }
    }

    public static float getJogSingleStep() {
        return mPrefJogSingleStep;
    }

    /**
     * Floats are compared with !=, so any bit difference, however small, counts as a change and
     * rewrites the store.
     */
    public static void setJogSingleStep(float value) {
        if (mPrefJogSingleStep != value) {
            mPrefJogSingleStep = value;
            if (DebugFlags.isEnabled(DBG_FLAG_WRITE_PREF)) {
                Log.i(LOG_TAG, "write preferences mPrefJogSingleStep          " + mPrefJogSingleStep);
            }
            savePreferences();
        }
    }

    public static String getLaserOffsetX() {
        return mPrefLaserOffsetX;
    }

    public static String getLaserOffsetY() {
        return mPrefLaserOffsetY;
    }

    /**
     * Both coordinates must be non-null or neither is applied. Each changed coordinate saves on
     * its own, so changing x and y together writes the whole store twice. Passing ("1.5", "0.0")
     * while y is already "0.0" saves once. The values are kept as strings and compared by text, so
     * "0" and "0.0" count as different.
     */
    public static void setLaserOffset(String x, String y) {
        if (x != null && y != null) {
            if (!mPrefLaserOffsetX.equals(x)) {
                mPrefLaserOffsetX = x;
                if (DebugFlags.isEnabled(DBG_FLAG_WRITE_PREF)) {
                    Log.i(LOG_TAG, "write preferences mPrefLaserOffsetX           " + mPrefLaserOffsetX);
                }
                savePreferences();
            }
            if (!mPrefLaserOffsetY.equals(y)) {
                mPrefLaserOffsetY = y;
                if (DebugFlags.isEnabled(DBG_FLAG_WRITE_PREF)) {
                    Log.i(LOG_TAG, "write preferences mPrefLaserOffsetY           " + mPrefLaserOffsetY);
                }
                savePreferences();
            }
        }
    }

    public static int getPollingInterval() {
        return mPrefPollingInterval;
    }

    /**
     * Plain int comparison. The default of 250 comes from applyDefaults and is stored as given,
     * with no range check.
     */
    public static void setPollingInterval(int value) {
        if (mPrefPollingInterval != value) {
            mPrefPollingInterval = value;
            if (DebugFlags.isEnabled(DBG_FLAG_WRITE_PREF)) {
                Log.i(LOG_TAG, "write preferences mPrefPollingInterval        " + mPrefPollingInterval);
            }
            savePreferences();
        }
    }

    public static int getProbeWayDown() {
        return mPrefProbeWayDown;
    }

    public static void setProbeWayDown(int value) {
        if (mPrefProbeWayDown != value) {
            mPrefProbeWayDown = value;
            if (DebugFlags.isEnabled(DBG_FLAG_WRITE_PREF)) {
                Log.i(LOG_TAG, "write preferences mPrefProbeMaxWayDown        " + mPrefProbeWayDown);
            }
            savePreferences();
        }
    }

    public static int getProbeMoveUp() {
        return mPrefProbeMoveUp;
    }

    public static void setProbeMoveUp(int value) {
        if (mPrefProbeMoveUp != value) {
            mPrefProbeMoveUp = value;
            if (DebugFlags.isEnabled(DBG_FLAG_WRITE_PREF)) {
                Log.i(LOG_TAG, "write preferences prefProbeMoveUp            " + mPrefProbeMoveUp);
            }
            savePreferences();
        }
    }

    public static float getProbeOffset() {
        return mPrefProbeOffset;
    }

    /**
     * Same exact float comparison as setJogSingleStep. The default 1.6f comes from applyDefaults.
     */
    public static void setProbeOffset(float value) {
        if (mPrefProbeOffset != value) {
            mPrefProbeOffset = value;
            if (DebugFlags.isEnabled(DBG_FLAG_WRITE_PREF)) {
                Log.i(LOG_TAG, "write preferences mPrefProbeOffset            " + mPrefProbeOffset);
            }
            savePreferences();
        }
    }

    public static int getProbeSpeed() {
        return mPrefProbeSpeed;
    }

    public static void setProbeSpeed(int value) {
        if (mPrefProbeSpeed != value) {
            mPrefProbeSpeed = value;
            if (DebugFlags.isEnabled(DBG_FLAG_WRITE_PREF)) {
                Log.i(LOG_TAG, "write preferences mPrefProbeSpeed             " + mPrefProbeSpeed);
            }
            savePreferences();
        }
    }

    public static boolean isProbeUseG38_4() {
        return mPrefUseG38_4;
    }

    public static void setProbeUseG38_4(boolean value) {
        if (mPrefUseG38_4 != value) {
            mPrefUseG38_4 = value;
            if (DebugFlags.isEnabled(DBG_FLAG_WRITE_PREF)) {
                Log.i(LOG_TAG, "write preferences mPrefProbeUseG38_4          " + mPrefUseG38_4);
            }
            savePreferences();
        }
    }

    public static float getStepSizeX() {
        return mPrefStepSizeX;
    }

    /**
     * The log line formats with String.format and the default locale, so the decimal separator can
     * be a comma. The stored float is unaffected.
     */
    public static void setStepSizeX(float value) {
        if (mPrefStepSizeX != value) {
            mPrefStepSizeX = value;
            if (DebugFlags.isEnabled(DBG_FLAG_WRITE_PREF)) {
                Log.i(LOG_TAG, "write preferences mPrefStepSizeX              " +
                        String.format("%.2f", mPrefStepSizeX));
            }
            savePreferences();
        }
    }

    public static float getStepSizeZ() {
        return mPrefStepSizeZ;
    }

    public static void setStepSizeZ(float value) {
        if (mPrefStepSizeZ != value) {
            mPrefStepSizeZ = value;
            if (DebugFlags.isEnabled(DBG_FLAG_WRITE_PREF)) {
                Log.i(LOG_TAG, "write preferences mPrefStepSizeZ              " +
                        String.format("%.2f", mPrefStepSizeZ));
            }
            savePreferences();
        }
    }

    // -----------------------------------------------------------------

    public static void applyDefaults() {
        mPrefBluetoothAutoConnect = false;
        mPrefPollingInterval = 250;
        mPrefJogMinSpeed = 25;
        mPrefJogMaxSpeed = 1500;
        mPrefJogPlannerBuffer = 3;
        mPrefJogCommandsPerSecond = 8;
        mPrefJogSingleStep = 0.05f;
        mPrefLaserOffsetX = "0.0";
        mPrefLaserOffsetY = "0.0";
        mPrefConsoleStyleWithIcons = true;
        mPrefAbortOnError = false;
        mPrefProbeWayDown = 50;
        mPrefProbeSpeed = 50;
        mPrefUseG38_4 = false;
        mPrefProbeOffset = 1.6f;
        mPrefProbeMoveUp = 10;
        mPrefDisclaimerAccepted = false;
        mPrefGrblVersion = "";
        mPrefFileExtension = ".xyz";
        mPrefConvertM06 = true;
    }

    /**
     * Sets the fields applyDefaults skips and then calls it, so together they cover every cached
     * setting. Command slots are read from the store, not copied straight from DEFAULT_COMMANDS.
     * This read sits outside the try in loadPreferences, so an exception here reaches init's
     * caller.
     */
    private static void initDefaults() {
        // The default device name is a string resource, so it follows the device language and
        // needs mResources from init.
        mPrefBluetoothTargetName = mResources.getString(R.string.no_BT_device_selected);
        mPrefBluetoothTargetAddress = "";
        mPrefStepSizeX = 10f;
        mPrefStepSizeZ = 1.0f;
        mPrefFileName = Environment.getExternalStorageDirectory().getPath();
        mPrefCommandListSelected = 0;
        // Cleared first so that calling this twice, as init does after a failed load, still leaves
        // exactly COMMAND_CNT entries.
        mPrefCommands.clear();
        for (int i = 0; i < COMMAND_CNT; i++) {
            mPrefCommands.add(mSharedPreferences.getString("Command_" + i,
                    DEFAULT_COMMANDS[i]));
        }

        applyDefaults();
    }

    // -----------------------------------------------------------------
    private static boolean loadPreferences() {
        // Each read passes the current field as its fallback, so a missing key keeps the default
        // from initDefaults. For example, a fresh install with an empty store ends with every
        // field at its default and returns true. A key stored with a different type makes the
        // SharedPreferences getter throw ClassCastException, which is caught below.
        boolean result = false;
        try {

            mPrefBluetoothTargetName = mSharedPreferences.getString(
                    PREF_ID_BLUETOOTH_TARGET_NAME, mPrefBluetoothTargetName);
            mPrefBluetoothTargetAddress = mSharedPreferences.getString(
                    PREF_ID_BLUETOOTH_TARGET_ADDRESS, mPrefBluetoothTargetAddress);
            mPrefBluetoothAutoConnect = mSharedPreferences.getBoolean(
                    PREF_ID_BLUETOOTH_AUTO_CONNECT, mPrefBluetoothAutoConnect);
            mPrefStepSizeX = mSharedPreferences.getFloat(
                    PREF_ID_STEP_SIZE_X, mPrefStepSizeX);
            mPrefStepSizeZ = mSharedPreferences.getFloat(
                    PREF_ID_STEP_SIZE_Z, mPrefStepSizeZ);
            mPrefFileName = mSharedPreferences.getString(
                    PREF_ID_FILE_NAME, mPrefFileName);
            mPrefPollingInterval = mSharedPreferences.getInt(
                    PREF_ID_POLLING_INTERVAL, mPrefPollingInterval);
            mPrefCommandListSelected = mSharedPreferences.getInt(
                    PREF_ID_COMMAND_LIST_SELECTED, mPrefCommandListSelected);
            mPrefJogMinSpeed = mSharedPreferences.getInt(
                    PREF_ID_JOG_MINIMUM_SPEED, mPrefJogMinSpeed);
            mPrefJogMaxSpeed = mSharedPreferences.getInt(
                    PREF_ID_JOG_MAXIMUM_SPEED, mPrefJogMaxSpeed);
            mPrefJogPlannerBuffer = mSharedPreferences.getInt(
                    PREF_ID_JOG_PLANNER_BUFFER, mPrefJogPlannerBuffer);
            mPrefJogCommandsPerSecond = mSharedPreferences.getInt(
                    PREF_ID_JOG_COMMANDS_PER_SECOND, mPrefJogCommandsPerSecond);
            mPrefJogSingleStep = mSharedPreferences.getFloat(
                    PREF_ID_JOG_SINGLE_STEP, mPrefJogSingleStep);
            mPrefLaserOffsetX = mSharedPreferences.getString(
                    PREF_ID_LASER_OFFSET_X, mPrefLaserOffsetX);
            mPrefLaserOffsetY = mSharedPreferences.getString(
                    PREF_ID_LASER_OFFSET_Y, mPrefLaserOffsetY);
            mPrefConsoleStyleWithIcons = mSharedPreferences.getBoolean(
                    PREF_ID_CONSOLE_STYLE, mPrefConsoleStyleWithIcons);
            mPrefAbortOnError = mSharedPreferences.getBoolean(
                    PREF_ID_ABORT_ON_ERROR, mPrefAbortOnError);
            mPrefConvertM06 = mSharedPreferences.getBoolean(
                    PREF_ID_CONVERT_M06, mPrefConvertM06);
            mPrefProbeWayDown = mSharedPreferences.getInt(
                    PREF_ID_PROBE_WAY_DOWN, mPrefProbeWayDown);
            mPrefProbeSpeed = mSharedPreferences.getInt(
                    PREF_ID_PROBE_SPEED, mPrefProbeSpeed);
            mPrefUseG38_4 = mSharedPreferences.getBoolean(
                    PREF_ID_PROBE_USE_G38_4, mPrefUseG38_4);
            mPrefProbeOffset = mSharedPreferences.getFloat(
                    PREF_ID_PROBE_OFFSET, mPrefProbeOffset);
            mPrefProbeMoveUp = mSharedPreferences.getInt(
                    PREF_ID_PROBE_UP, mPrefProbeMoveUp);
            mPrefDisclaimerAccepted = mSharedPreferences.getBoolean(
                    PREF_ID_DISCLAIMER_ACCEPTED, mPrefDisclaimerAccepted);
            mPrefGrblVersion = mSharedPreferences.getString(PREF_ID_VERSION, mPrefGrblVersion);
            mPrefFileExtension = mSharedPreferences.getString(PREF_ID_FILE_EXTENSION, mPrefFileExtension);
            // The list is rebuilt in slot order so that index i again matches key Command_i.
            mPrefCommands.clear();
            for (int i = 0; i < COMMAND_CNT; i++) {
                mPrefCommands.add(mSharedPreferences.getString("Command_" + i,
                        DEFAULT_COMMANDS[i]));
            }
            // Reached only when every read above succeeded.
            result = true;

        } catch (RuntimeException e) {
            // Fields read before the failing key already hold stored values. init discards them by
            // running initDefaults again.
            bReadFailed = true;
            Log.e(LOG_TAG, "Error reading shared preferences");
        }
        return result;
    }

    // -----------------------------------------------------------------
    public static void showPreferences() {
        // Dumps every cached value, then each command slot, to the log when the show flag is on.
        // It never reads or writes the store.
        if (DebugFlags.isEnabled(DBG_FLAG_SHOW_PREF)) {
            Log.i(LOG_TAG, "showPreferences mPrefBluetoothTargetName    " + mPrefBluetoothTargetName);
            Log.i(LOG_TAG, "showPreferences mPrefBluetoothTargetAddress " + mPrefBluetoothTargetAddress);
            Log.i(LOG_TAG, "showPreferences mPrefBluetoothAutoConnect   " + mPrefBluetoothAutoConnect);
            Log.i(LOG_TAG, "showPreferences mPrefStepSizeX              " + String.format("%.2f", mPrefStepSizeX));
            Log.i(LOG_TAG, "showPreferences mPrefStepSizeZ              " + String.format("%.2f", mPrefStepSizeZ));
            Log.i(LOG_TAG, "showPreferences mPrefFileName               " + mPrefFileName);
            Log.i(LOG_TAG, "showPreferences mPrefPollingInterval        " + mPrefPollingInterval);
            Log.i(LOG_TAG, "showPreferences mPrefCommandListSelected    " + mPrefCommandListSelected);
            Log.i(LOG_TAG, "showPreferences mPrefJogMinSpeed            " + mPrefJogMinSpeed);
            Log.i(LOG_TAG, "showPreferences mPrefJogMaxSpeed            " + mPrefJogMaxSpeed);
            Log.i(LOG_TAG, "showPreferences mPrefJogPlannerBuffer       " + mPrefJogPlannerBuffer);
            Log.i(LOG_TAG, "showPreferences mPrefJogCommandsPerSecond   " + mPrefJogCommandsPerSecond);
            Log.i(LOG_TAG, "showPreferences mPrefJogSingleStep          " + mPrefJogSingleStep);
            Log.i(LOG_TAG, "showPreferences mPrefLaserOffsetX           " + mPrefLaserOffsetX);
            Log.i(LOG_TAG, "showPreferences mPrefLaserOffsetY           " + mPrefLaserOffsetY);
            Log.i(LOG_TAG, "showPreferences mPrefConsoleStyleWithIcons  " + mPrefConsoleStyleWithIcons);
            Log.i(LOG_TAG, "showPreferences mPrefAbortOnError           " + mPrefAbortOnError);
            Log.i(LOG_TAG, "showPreferences mPrefConvertM06             " + mPrefConvertM06);
            Log.i(LOG_TAG, "showPreferences mPrefProbeMaxWayDown        " + mPrefProbeWayDown);
            Log.i(LOG_TAG, "showPreferences mPrefProbeSpeed             " + mPrefProbeSpeed);
            Log.i(LOG_TAG, "showPreferences mPrefProbeOffset            " + mPrefProbeOffset);
            Log.i(LOG_TAG, "showPreferences prefProbeMoveUp             " + mPrefProbeMoveUp);
            Log.i(LOG_TAG, "showPreferences prefProbeUseG38_4           " + mPrefUseG38_4);
            Log.i(LOG_TAG, "showPreferences mPrefDisclaimerAccepted     " + mPrefDisclaimerAccepted);
            Log.i(LOG_TAG, "showPreferences mPrefGrblVersion            " + mPrefGrblVersion);
            Log.i(LOG_TAG, "showPreferences mPrefFileExtension          " + mPrefFileExtension);
            for (int i = 0; i < COMMAND_CNT; i++) {
                Log.i(LOG_TAG, "showPreferences Command_" + i + " " + mPrefCommands.get(i));
            }
        }
    }

    // -----------------------------------------------------------------
    private static void savePreferences() {
        // Writes every setting, not only the one that changed, through a single editor, so the
        // store matches the whole cache after each save.
        SharedPreferences.Editor edit = mSharedPreferences.edit();
        edit.putString(PREF_ID_BLUETOOTH_TARGET_NAME, mPrefBluetoothTargetName);
        edit.putString(PREF_ID_BLUETOOTH_TARGET_ADDRESS, mPrefBluetoothTargetAddress);
        edit.putBoolean(PREF_ID_BLUETOOTH_AUTO_CONNECT, mPrefBluetoothAutoConnect);
        edit.putFloat(PREF_ID_STEP_SIZE_X, mPrefStepSizeX);
        edit.putFloat(PREF_ID_STEP_SIZE_Z, mPrefStepSizeZ);
        edit.putString(PREF_ID_FILE_NAME, mPrefFileName);
        edit.putInt(PREF_ID_POLLING_INTERVAL, mPrefPollingInterval);
        edit.putInt(PREF_ID_COMMAND_LIST_SELECTED, mPrefCommandListSelected);
        edit.putInt(PREF_ID_JOG_MINIMUM_SPEED, mPrefJogMinSpeed);
        edit.putInt(PREF_ID_JOG_MAXIMUM_SPEED, mPrefJogMaxSpeed);
        edit.putInt(PREF_ID_JOG_PLANNER_BUFFER, mPrefJogPlannerBuffer);
        edit.putInt(PREF_ID_JOG_COMMANDS_PER_SECOND, mPrefJogCommandsPerSecond);
        edit.putFloat(PREF_ID_JOG_SINGLE_STEP, mPrefJogSingleStep);
        edit.putString(PREF_ID_LASER_OFFSET_X, mPrefLaserOffsetX);
        edit.putString(PREF_ID_LASER_OFFSET_Y, mPrefLaserOffsetY);
        edit.putBoolean(PREF_ID_CONSOLE_STYLE, mPrefConsoleStyleWithIcons);
        edit.putBoolean(PREF_ID_ABORT_ON_ERROR, mPrefAbortOnError);
        edit.putBoolean(PREF_ID_CONVERT_M06, mPrefConvertM06);
        edit.putInt(PREF_ID_PROBE_WAY_DOWN, mPrefProbeWayDown);
        edit.putInt(PREF_ID_PROBE_SPEED, mPrefProbeSpeed);
        edit.putBoolean(PREF_ID_PROBE_USE_G38_4, mPrefUseG38_4);
        edit.putFloat(PREF_ID_PROBE_OFFSET, mPrefProbeOffset);
        edit.putInt(PREF_ID_PROBE_UP, mPrefProbeMoveUp);
        edit.putBoolean(PREF_ID_DISCLAIMER_ACCEPTED, mPrefDisclaimerAccepted);
        edit.putString(PREF_ID_VERSION, mPrefGrblVersion);
        edit.putString(PREF_ID_FILE_EXTENSION, mPrefFileExtension);
        for (int i = 0; i < COMMAND_CNT; i++) {
            // Needs mPrefCommands to hold at least COMMAND_CNT entries, or get throws
            // IndexOutOfBoundsException.
            edit.putString("Command_" + i, mPrefCommands.get(i));
        }
        // apply updates the in-memory SharedPreferences at once and writes to disk in the
        // background. It returns without waiting and reports no write failure.
        edit.apply();
        if (DebugFlags.isEnabled(DBG_FLAG_SHOW_PREF)) {
            Log.i(LOG_TAG, "write preferences");
        }
    }
}
