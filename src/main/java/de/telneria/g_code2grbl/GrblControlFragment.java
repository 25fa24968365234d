/*
 * Runs an Android control panel for a machine controller that speaks the GRBL line protocol. Each
 * button, the jog pad and the file sender queue G-code lines or realtime commands on a
 * FlowControlThread that comes from the activity. Controller output comes back to uiHandler as
 * message 1, and StatusParser sorts it. Status lines beginning with '<' update positions, buffer
 * size and MachineState, and they also set the static grblVersion. Every other line is an ok,
 * error, message or setting reply. State changes restyle the buttons in onStateChanged and drive
 * ToolChangeMachine. StatusPinger's thread polls for status, and the order of the lifecycle calls
 * matters: onAttach supplies the listener and the activity before onCreate starts the sender, and
 * onDestroy stops the pinger and file reader threads.
 */
package de.telneria.g_code2grbl;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Locale;

/**
 * Serves as its own click listener for every panel button, so onClick dispatches on the view id.
 * It also serves as the jog pad's JogListener, so onJog receives the pad events as integer mode
 * codes.
 */
public class GrblControlFragment extends android.support.v4.app.Fragment implements View.OnClickListener, JogGestureController.JogListener {

    /**
     * The seek bars choose steps by index into this table. setSliderForStep goes the other way and
     * picks the first entry at or above a stored step. For example, a step of 3 selects index 5,
     * whose value is 5.
     */
    private static final float[] stepSizes = {
            0.1f, 0.2f, 0.5f, 1, 2, 5, 10, 20, 50, 100
    };

    /**
     * Passed to reportJogMode. UserActionDialog.isSuppressed decides from this value whether the
     * $10 dialog opens. The status parsers report the position and buffer cases on every status,
     * and DIRECTLY comes from the Jog button.
     */
    public enum JogMode {DIRECTLY, ON_CONTINOUS_POS_ERRORS, RESET_POS_ERRORS, ON_CONTINOUS_BUF_ERRORS, RESET_BUF_ERRORS}

    /**
     * parseState compares these labels against the word that follows '<' in a status line, so
     * toString must return the label and not the constant name.
     */
    enum MachineState {
        IDLE("Idle"), RUN("Run"), CHECK("Check"), QUEUE("Queue"), ALARM("Alarm"),
        HOLD("Hold"), HOME("Home"), JOG("Jog"), DOOR("Door"), SLEEP("Sleep"),
        // states without a GRBL status text
        UNCONNECTED(unconnectedLabel), UNKNOWN(unknownLabel), NA("NA");


        /**
         * UNCONNECTED and UNKNOWN take their labels from the outer static fields at the moment the
         * enum is initialized. Assigning those fields later does not change the labels.
         */
        private final String label;

        MachineState(String label) {
            this.label = label;
        }

        @Override
        public String toString() {
            return label;
        }
    }

    /**
     * Created in onCreate and null before that. The handlers and onCreateView dereference it, so
     * they rely on onCreate having run first.
     */
    public StatusParser statusParser;

    /**
     * Pairs three coordinate strings with the TextView that shows them. The parsers write into the
     * coordinates array in place, and refresh redraws it.
     */
    private class PositionDisplay {
        private TextView view;
        /**
         * Empty until a status has parsed successfully. A refresh at that point shows only the "X:
         * ", "Y: " and "Z: " prefixes.
         */
        public final String[] coordinates = {"", "", ""};

        public void setTextView(TextView view) {
            this.view = view;
        }

        public void refresh() {
            // Each span length is the 3-character prefix, plus the value, plus the newline. For X
            // "1.000", lengthX is 3 + 1 + 5 = 9, so red covers "X: 1.000\n" and the green Y span
            // starts at index 9.
            int lengthX = 3 + 1 + coordinates[0].length();
            int lengthY = 3 + 1 + coordinates[1].length();
            SpannableString s = new SpannableString("X: " + coordinates[0] + "\nY: " + coordinates[1] + "\nZ: " + coordinates[2]);
            s.setSpan(ThemeColors.redSpan, 0, lengthX, 0);
            s.setSpan(ThemeColors.grblDarkGreenSpan, lengthX, lengthX + lengthY, 0);
            // Blue runs to the end of the string, because the Z line has no trailing newline to
            // count.
            s.setSpan(ThemeColors.blueSpan, lengthX + lengthY, s.length(), 0);
            view.setText(s);
        }
    }

    /**
     * Owns a background thread that wakes once per polling interval. Each time it sends a status
     * request when pinging is active, or skips one request when asked to. While emulation is on it
     * also posts message 22, so the tool-change machine still gets triggers when no controller
     * replies arrive.
     */
    private class StatusPinger {
        // command constants
        public final int MODE_START = 0;
        public final int MODE_STOP = 1;
        public final int MODE_RESTART_SKIP = 2;
        public final int MODE_RESTART = 3;
        public final int MODE_EMULATE_START = 4;
        public final int MODE_RESET = 5;

        /**
         * These three flags are written from the UI thread through sendPingCommand and read by the
         * ping thread on every tick.
         */
        private boolean emulationOn = false;
        private boolean skipNextStatus = false;
        private boolean pingActive = false;

        private final Thread pingThread;

        public StatusPinger(String id) {
            // The anonymous subclass is the object held in pingThread, so within run, "this" is
            // that same Thread instance.
            pingThread = new Thread(id) {
                // periodically tick states
                @Override
                public void run() {
                    while (true) {
                        try {
                            // Waits on the thread object itself. sendPingCommand locks and
                            // notifies pingThread, which is the same monitor, so a restart wakes
                            // the wait early and a fresh interval begins.
                            synchronized (this) {
                                // Returns on timeout or on notify. Either way the loop goes on to
                                // the send decision below.
                                wait(Preferences.getPollingInterval());
                            }
                        } catch (InterruptedException e) {
                            Log.e("G-Code2GRBL  GRBL UI", "Exception GrblPing wait" + e.getMessage());
                            // Interruption is the only exit from the loop. onDestroy calls
                            // pingThread.interrupt() to end it.
                            return;     // the fragment is destroyed
                        }

                        // A skip consumes exactly one tick, and no status request goes out on that
                        // tick even when pinging is active.
                        if (skipNextStatus) {
                            skipNextStatus = false;
                            if (DebugFlags.isEnabled(32768L))
                                Log.i("G-Code2GRBL  GRBL UI", "Ping: !skipNextStatusRequest ###");
                        } else if (pingActive) {
                            sendRealtime(GrblMessages.RealtimeCommand.STATUS_REQUEST);
                        }
                        // The trigger is posted to uiHandler and not run here, so
                        // ToolChangeMachine only ever executes on the handler's thread, together
                        // with the status parsing.
                        if (emulationOn && toolChangeMachine != null) {
                            if (DebugFlags.isEnabled(32768L))
                                Log.i("G-Code2GRBL  GRBL UI", "Ping: calling toolChange.changeStateMachine(TCE.M00_Trigger) ###");
                            uiHandler.obtainMessage(22).sendToTarget();
                        }
                    }
                }
            };
            // The thread starts as soon as the pinger is built, with pingActive false. It sends
            // nothing until MODE_START arrives on a connection.
            pingThread.start();
        }

        /**
         * START and STOP switch polling and EMULATE_START and RESET switch emulation; these only
         * set flags. The two RESTART modes also notify the ping thread, which restarts the
         * interval. restartPingTimer uses RESTART_SKIP, and the first motion of a jog swipe uses
         * RESTART.
         */
        public void sendPingCommand(int mode) {
            switch (mode) {
                case MODE_START:
                    if (DebugFlags.isEnabled(32768L))
                        Log.i("G-Code2GRBL  GRBL UI", "Ping: START");
                    pingActive = true;
                    break;
                case MODE_STOP:
                    if (DebugFlags.isEnabled(32768L))
                        Log.i("G-Code2GRBL  GRBL UI", "Ping: STOP");
                    pingActive = false;
                    break;
                case MODE_RESTART_SKIP:
                    if (DebugFlags.isEnabled(32768L))
                        Log.i("G-Code2GRBL  GRBL UI", "Ping: RESTART_TIMER ###");
                    skipNextStatus = true;
                    // notify may only be called while holding the monitor of pingThread, which is
                    // the object the ping thread waits on.
                    synchronized (pingThread) {
                        pingThread.notify();
                    }
                    break;
                case MODE_RESTART:
                    if (DebugFlags.isEnabled(32768L))
                        Log.i("G-Code2GRBL  GRBL UI", "Ping: RESTART_TIMER ###");
                    skipNextStatus = false;
                    synchronized (pingThread) {
                        pingThread.notify();
                    }
                    break;
                case MODE_EMULATE_START:
                    if (DebugFlags.isEnabled(32768L))
                        Log.i("G-Code2GRBL  GRBL UI", "Response Emulation: START");
                    emulationOn = true;
                    break;
                case MODE_RESET:
                    if (DebugFlags.isEnabled(32768L))
                        Log.i("G-Code2GRBL  GRBL UI", "Response Emulation: STOP");
                    emulationOn = false;
                    break;
            }
        }
    }

    /**
     * Parsed from ARG_PARAM1 in onCreate. handleEvent compares it with
     * MainActivity.currentFragment, so file-name updates only happen while this fragment is the
     * one shown.
     */
    private int selectedIndex = -1; // the selected Fragment index

    /**
     * These two displays are filled by the status parsers. Under GRBL 1.1, only one of them is
     * parsed from each status and the other is derived through the work coordinate offset.
     */
    private final PositionDisplay workPosition = new PositionDisplay();
    private final PositionDisplay machinePosition = new PositionDisplay();

    // last state set by setControlsEnabled()
    private boolean controlsEnabled = true;

    /**
     * Static and 0 until the first status line arrives. parseStatus then sets it on every status
     * line: 11 when the line contains '|', 9 otherwise. While it is 0, every non-status reply is
     * classified as PARSE_WAIT.
     */
    private static int grblVersion;

    // ----- runtime resources and user interaction support --

    private FlowControlThread grblSender = null;
    /**
     * The thread is created and started in onCreate and interrupted in onDestroy. fileHandler
     * receives its messages.
     */
    private FileSenderThread fileReader = null;

    /**
     * The probe thread blocks on this flag in sendAndWaitOk. The reply parsers clear it, set it on
     * ok, error or ALARM, and then call tryTransition after every reply.
     */
    private final BlockingFlag responseWaiter = new BlockingFlag(false);
    /**
     * onJog's move event replaces this object; reset clears it when a swipe starts, stops, aborts
     * or closes.
     */
    private JogCommand swipeGesture = new JogCommand();

    /**
     * Toggled by the Goto button. When false, the zero buttons set the current position to a value
     * with G10 L20. When true, they move there with G0.
     */
    private boolean gotoMode = false;

    /**
     * Final and built with the fragment. changeState feeds it on every status line, and it still
     * exists before the pinger.
     */
    private final ToolChangeMachine toolChangeMachine = new ToolChangeMachine();

    private static String unconnectedLabel;
    private static String unknownLabel;

    /**
     * Turns one line of controller output into a parse result. Status lines ("<...>") update
     * state, positions, overrides and buffer usage. Other lines are replies that release
     * responseWaiter and style buttons. Once detected, the version chooses between the 0.9 and 1.1
     * formats.
     */
    public class StatusParser {
        /**
         * Set only through changeState, which keeps previousState and the onStateChanged call in
         * step with it.
         */
        MachineState state = MachineState.UNKNOWN;
        MachineState previousState = MachineState.UNKNOWN;

        /**
         * Reflects only the latest status line. A status without a readable buffer field clears
         * it, and the Jog button checks it.
         */
        private boolean bufferOk = true;
        /**
         * Both parsers call parseIntValues with a count of 1, so only index 0 is written and read.
         */
        private final int[] bufferCounts = {0, 0};
        /**
         * Only index 0 is parsed and shown as the override percent. The entries start at 100,
         * which is the value shown with the neutral background.
         */
        private final int[] overrides = {100, 100, 100};

        /**
         * The largest buffer count seen since this parser was created. getFreeBuffer measures
         * against it as the capacity.
         */
        private int maxBufferUsed = 0;
        /**
         * Armed by fileHandler when the reader reports the file done. changeState then counts idle
         * statuses until it ends the transfer.
         */
        private boolean waitingForIdle = false;
        /**
         * Only used on the 0.9 reply path, so the "GRBL 1.1 needed" notice is written to
         * overrideView once.
         */
        private boolean firstStatus = true;
        private int idleCounter = 0;

        /**
         * These record which position key the controller reports. When both are false,
         * parseStatusV11 probes for both keys on the next status line.
         */
        private boolean wposMode = false;
        private boolean mposMode = false;

        /**
         * Parsed from the "WCO:" field when present. Lines without that field keep the previous
         * values, which start at "0", for deriving the other position.
         */
        public final String[] wco = {"0", "0", "0"};

        // last reported status of the data transfer to / from buffer
        public boolean isBufferOk() {
            return bufferOk;
        }

        public int getOverride() {
            return overrides[0];
        }

        // distance of the given count to the largest count seen so far
        public int getFreeBuffer(int rxBufferCount) {
            if (rxBufferCount > maxBufferUsed)
                maxBufferUsed = rxBufferCount;
            return maxBufferUsed - rxBufferCount;
        }

        // specific peculiarities of various grlb versions
        public boolean isGrbl9() {
            return grblVersion == 9;
        }

        // specific peculiarities of various grlb versions
        public boolean isGrbl11() {
            return grblVersion == 11;
        }


        public MachineState getState() {
            return state;
        }

        /**
         * Treats a lost connection the same as an unrecognized state. The probe, the jog and the
         * tool-change code all use this to skip waiting for replies.
         */
        public boolean isUnknown() {
            return state == MachineState.UNKNOWN || state == MachineState.UNCONNECTED;
        }

        public boolean isConnected() {
            return !(isUnknown());
        }

        public MachineState getPreviousState() {
            return previousState;
        }

        /**
         * The counter is cleared on both arming and disarming, so a new countdown always starts
         * from zero.
         */
        public void setWaitingForIdle(boolean isWaitingForIdle) {
            waitingForIdle = isWaitingForIdle;
            idleCounter = 0;
        }

        /**
         * Every status is passed to ToolChangeMachine, including one that repeats the current
         * state, because several of its steps advance on each qualifying trigger. onStateChanged
         * runs only on a real change, with previousState already updated so it can look at what
         * was left.
         */
        private void changeState(MachineState newState) {
            // Runs before the state field changes, so the machine receives the incoming state as
            // its event argument, while statusParser.getState() still returns the old one.
            toolChangeMachine.onEventInState(ToolChangeEvent.M00_Trigger, newState);
            if (newState != state) {
                previousState = state;
                state = newState;
                onStateChanged(state);
            }
            // In counts of status lines, so the real delay depends on the polling interval.
            final int WAIT_IDLE = 10; // times

            if (waitingForIdle && state == MachineState.IDLE && grblSender.getBufferUsed() == 0) {
                // The post-increment compares the old value. Counts 0 to 10 fail, so the twelfth
                // consecutive idle status with an empty sender buffer calls endFileTransfer.
                if (idleCounter++ > WAIT_IDLE) {
                    waitingForIdle = false;
                    endFileTransfer();
                }
            } else {
                // Any other status restarts the count, so the qualifying idle statuses must come
                // one after another.
                idleCounter = 0;
            }
        }

        /**
         * Reads the state word that begins at startIndex. The word ends at the delimiter chosen by
         * MathUtils.minNonNegative among ':', '|', '>' and ','. For example, "<Hold:0|MPos:..."
         * from index 1 gives "Hold" and so HOLD. Any word that is not a known label yields
         * UNKNOWN.
         */
        public MachineState parseState(String s, int startIndex) {
            // Rejects an index that is negative or at or past the last character, so substring
            // below cannot run beyond the string.
            if (startIndex < 0 || startIndex >= s.length() - 1)
                return MachineState.UNKNOWN;

            int end = MathUtils.minNonNegative(s.indexOf(':', startIndex), s.indexOf('|', startIndex), s.indexOf('>', startIndex), s.indexOf(',', startIndex));
            // Also handles the case of no delimiter at all, assuming a negative result from
            // minNonNegative, as well as an empty word.
            if (end <= startIndex)
                return MachineState.UNKNOWN;

            String state = s.substring(startIndex, end);
            // Matches through toString, which returns the label. This is why the labels and not
            // the constant names must equal the controller's words.
            for (MachineState knownState : MachineState.values()) {
                if (knownState.toString().equals(state))
                    return knownState;
            }
            return MachineState.UNKNOWN;
        }

        /**
         * Reads three values that follow keyToFind, each ending at the nearest ',', '|' or '>'.
         * For example, "MPos:-1.000,2.500,0.000|" stores "-1.000", "2.500" and "0.000". The values
         * are written into coordinates as they pass, so a failure on the second value leaves the
         * first one already replaced.
         */
        private boolean parsePositions(String keyToFind, String s, String[] coordinates) {
            int startIndex = s.indexOf(keyToFind);

            if (startIndex < 0)
                return false;

            int index = startIndex + keyToFind.length();
            try {
                for (int i = 0; i < 3; i++) {
                    int end = MathUtils.minNonNegative(s.indexOf(',', index), s.indexOf('|', index), s.indexOf('>', index));
                    if (end < 0) {
                        return false;
                    } else {
                        int digits = 0;
                        int dots = 0;
                        int minus = 0;
                        for (int j = index; j < end; j++) {
                            char c = s.charAt(j);
                            if (Character.isDigit(c)) {
                                digits++;
                            } else if (c == '.') {
                                dots++;
                            } else if (c == '-') {
                                minus++;
                            }
                        }
                        // Each value needs exactly one dot and at most one minus, and no other
                        // characters besides digits. So "5" with no dot, or "1.2.3", fails the
                        // whole key.
                        if (dots != 1 || minus > 1 || (dots + minus + digits != end - index)) {
                            return false;
                        } else {
                            coordinates[i] = s.substring(index, end);
                        }
                        // Skips the delimiter, so the next value starts right after the comma.
                        index = end + 1;
                    }
                }
            } catch (StringIndexOutOfBoundsException e) {
                return false;
            }
            return true;
        }

        /**
         * Same walk as parsePositions, but each field must consist of digits only. For example,
         * "Bf:15,128|" with a count of 1 stores 15 in values[0]. Fields are written in place, so
         * earlier entries stay changed if a later one fails.
         */
        public boolean parseIntValues(String keyToFind, String s, int[] values, int count) {
            int startIndex = s.indexOf(keyToFind);
            if (startIndex < 0)
                return false;

            int index = startIndex + keyToFind.length();
            try {
                for (int i = 0; i < count; i++) {
                    int end = MathUtils.minNonNegative(s.indexOf(',', index), s.indexOf('|', index), s.indexOf('>', index));
                    if (end < 0) {
                        return false;
                    } else {
                        int digits = 0;
                        for (int j = index; j < end; j++) {
                            char c = s.charAt(j);
                            if (Character.isDigit(c)) {
                                digits++;
                            }
                        }
                        if (digits != end - index) {
                            return false;
                        } else {
                            values[i] = MathUtils.parseInt(s.substring(index, end));
                        }
                        index = end + 1;
                    }
                }
            } catch (StringIndexOutOfBoundsException e) {
                return false;
            }
            return true;
        }

        /**
         * uiHandler reads the results, and grblSender.onOkOrError receives them. OK and GRBL_ERROR
         * are package-visible because the handler switches on them. WAIT means nothing to act on,
         * POS means a status line gave positions, and SETTING means a reply to print with a
         * setting description.
         */
        static final int PARSE_OK = 1;
        static final int PARSE_GRBL_ERROR = 2;
        private static final int PARSE_WAIT = 3;
        private static final int PARSE_POS = 4;
        private static final int PARSE_SETTING = 5;


        /**
         * Status lines starting with '<' redetect the version on every call and go to the
         * version's status parser. They also advance the UserActionDialog countdown. Replies are
         * routed by the last detected version. Before any status line, the version is 0 and every
         * reply counts as PARSE_WAIT.
         */
        private int parseStatus(String status) {
            // detect grbl version
            int statusType;
            if (status.startsWith("<")) {
                if (status.indexOf('|') >= 0) {
                    grblVersion = 11;
                    statusType = parseStatusV11(status);
                } else {
                    grblVersion = 9;
                    statusType = parseStatusV09(status);
                }
                UserActionDialog.tickCountdown();
            } else {
                switch (grblVersion) {
                    case 9:
                        // Under 0.9 the override field cannot be filled from status lines, so it
                        // shows this notice once on the first reply.
                        if (firstStatus) {
                            firstStatus = false;
                            overrideView.setText("GRBL 1.1\nneeded");
                        }
                        statusType = parseReplyV09(status);
                        break;
                    case 11:
                        statusType = parseReplyV11(status);
                        break;
                    default:
                        statusType = PARSE_WAIT;
                        break;
                }
            }
            return statusType;
        }


        /**
         * Handles 0.9 status lines. The state word starts at index 1, and both WPos and MPos must
         * parse for a PARSE_POS result. The Buf count plus the sender's own used bytes is passed
         * to bluetoothService. Every outcome other than PARSE_POS, including a line too short or
         * without a closing '>', reports a position error to reportJogMode.
         */
        private int parseStatusV09(String status) {
            int statusType = PARSE_WAIT;
            if (status.length() >= 4 && status.endsWith(">")) {
                // State is updated even when the positions below fail, so the status display and
                // the tool-change machine still follow a partly readable line.
                statusParser.changeState(parseState(status, 1));
                if (parsePositions("WPos:", status, workPosition.coordinates) &&
                        parsePositions("MPos:", status, machinePosition.coordinates)) {
                    workPosition.refresh();
                    machinePosition.refresh();
                    reportJogMode(JogMode.RESET_POS_ERRORS);
                    statusType = PARSE_POS;
                } else {
                    reportJogMode(JogMode.ON_CONTINOUS_POS_ERRORS);
                }

                // Unlike 1.1, the raw Buf count is used directly and not measured against the
                // maximum seen.
                bufferOk = parseIntValues("Buf:", status, bufferCounts, 1);
                if (bufferOk) {
                    bluetoothService.setBufferSize(bufferCounts[0] + grblSender.getBufferUsed());
                    reportJogMode(JogMode.RESET_BUF_ERRORS);
                } else {
                    reportJogMode(JogMode.ON_CONTINOUS_BUF_ERRORS);
                    bufferOk = false;
                }
            }
            if (statusType != PARSE_POS) {
                if (DebugFlags.isEnabled(64L))
                    Log.i("G-Code2GRBL  GRBL UI", "invalid GRBL status received |" + status + "|");
                reportJogMode(JogMode.ON_CONTINOUS_POS_ERRORS);
            }
            return statusType;
        }

        /**
         * Classifies 0.9 replies. responseWaiter is cleared first. Then "ok" sets both of its
         * values true, while "error..." and an unexpected "ALARM:..." set true and false.
         * tryTransition(true) then runs for every reply, so a waiting probe thread can learn the
         * outcome.
         */
        private int parseReplyV09(String status) {
            int statusType = PARSE_WAIT;
            responseWaiter.setValue(false);
            if (status.equals("ok")) {
                statusType = PARSE_OK;
                responseWaiter.setBoth(true, true);
            } else if (status.startsWith("error")) {
                statusType = PARSE_GRBL_ERROR;
                responseWaiter.setBoth(true, false);
            } else if (status.contains("Unsupported command")) {
                statusType = PARSE_OK;
            } else if (status.equals("[Reset to continue]")) {
                softResetButton.setBackgroundResource(R.drawable.my_button_yellow_xml);
            } else if (status.equals("['$H'|'$X' to unlock]")) {
                softResetButton.setBackgroundResource(R.drawable.my_button_red_xml);
            } else if (status.equals("[Caution: Unlocked]")) {
                dollarXButton.setBackgroundResource(R.drawable.my_button_default_selector);
            } else if (status.equals("[Pgm End]")) {
                endFileTransfer();
                statusType = PARSE_OK;
            } else if (status.startsWith("Grbl")) {
                if (DebugFlags.isEnabled(64L))
                    Log.i("G-Code2GRBL  GRBL UI", "GRBL reset received |" + status + "|");
                endFileTransfer();
                // The version sits right after the 5-character "Grbl " prefix. For example, "Grbl
                // 1.1f ['$' for help]" stores "1.1". The length check keeps substring in range on
                // a short banner.
                if (status.length() >= 8) {
                    Preferences.setGrblVersion(status.substring(5, 8));
                }
                statusType = PARSE_OK;
            } else {
                if (DebugFlags.isEnabled(64L))
                    Log.i("G-Code2GRBL  GRBL UI", "unexpected GRBL status received |" + status + "|");
                if (status.startsWith("ALARM:")) {
                    responseWaiter.setBoth(true, false);
                }
            }
            responseWaiter.tryTransition(true);
            return statusType;
        }

        /**
         * Handles 1.1 status lines longer than 26 characters that end with '>'. Whichever of WPos
         * or MPos is reported gets parsed, and the other is derived with WCO. Then the override,
         * the state and the Bf buffer count follow. A line that is too short returns PARSE_WAIT
         * without touching anything.
         */
        private int parseStatusV11(String status) {
            int statusType = PARSE_WAIT;
            if (status.length() > 26 && status.endsWith(">")) {
                parsePositions("WCO:", status, wco);
                // find out which position format is reported
                if (!wposMode && !mposMode) {
                    // If both keys were present, both flags become true, and the WPos branch below
                    // wins and clears mposMode.
                    wposMode = parsePositions("WPos:", status, workPosition.coordinates);
                    mposMode = parsePositions("MPos:", status, machinePosition.coordinates);
                }
                if (wposMode) {
                    if (parsePositions("WPos:", status, workPosition.coordinates)) {
                        statusType = PARSE_POS;
                        mposMode = false;
                        for (int i = 0; i < 3; i++) {
                            // Machine position is work position plus offset. For example, work
                            // "7.500" with WCO "2.500" gives machine "10.000".
                            machinePosition.coordinates[i] = MathUtils.addOrSubtractDecimal(workPosition.coordinates[i], wco[i], '+');
                        }
                        reportJogMode(JogMode.RESET_POS_ERRORS);
                    } else {
                        // The refresh below still runs with the old values, and both flags being
                        // false makes the next status line detect the format again.
                        wposMode = false; // disable work position format
                    }
                } else if (mposMode) {
                    if (parsePositions("MPos:", status, machinePosition.coordinates)) {
                        statusType = PARSE_POS;
                        wposMode = false;
                        for (int i = 0; i < 3; i++) {
                            // Work position is machine position minus offset. For example, machine
                            // "10.000" with WCO "2.500" gives work "7.500".
                            workPosition.coordinates[i] = MathUtils.addOrSubtractDecimal(machinePosition.coordinates[i], wco[i], '-');
                        }
                        reportJogMode(JogMode.RESET_POS_ERRORS);
                    } else {
                        mposMode = false; // disable machine position format
                    }
                } else {
                    reportJogMode(JogMode.ON_CONTINOUS_POS_ERRORS);
                    // Neither format was found, so this returns before override, state and buffer
                    // parsing, and the state stays unchanged for this line.
                    return statusType;
                }
                workPosition.refresh();
                machinePosition.refresh();

                if (parseIntValues("Ov:", status, overrides, 1)) {
                    overrideView.setText(overrides[0] + " %");
                    // A value of exactly 100 restores the normal info background. Any other
                    // percent shows the highlight color, so an active override stays visible.
                    if (overrides[0] == 100) {
                        overrideView.setBackgroundColor(ThemeColors.colorTextBackgroundInfofield);
                    } else {
                        overrideView.setBackgroundColor(ThemeColors.colorSpeedYellow);
                    }
                    if (speedDialog != null) {
                        speedDialog.setPercent(overrides[0]);
                    }
                }

                // State is taken from index 1 after the positions, so onStateChanged and the
                // tool-change machine see the already refreshed coordinates.
                statusParser.changeState(parseState(status, 1));

                if (parseIntValues("Bf:", status, bufferCounts, 1)) {
                    bufferOk = true;
                    // Free space is measured against the largest Bf value seen, and then the
                    // sender's own outstanding bytes are added.
                    bluetoothService.setBufferSize(getFreeBuffer(bufferCounts[0]) + grblSender.getBufferUsed());
                    reportJogMode(JogMode.RESET_BUF_ERRORS);
                } else {
                    bufferOk = false;
                    reportJogMode(JogMode.ON_CONTINOUS_BUF_ERRORS);
                }
            } // parse positions and buffers
            return statusType;
        }

        /**
         * Classifies 1.1 replies the same way as the 0.9 version, with "[MSG:...]" texts. The
         * default is PARSE_SETTING, which "$" replies keep, so uiHandler prints them with a
         * setting description. An unexpected ALARM counts as PARSE_GRBL_ERROR, and any other
         * unexpected line as PARSE_WAIT.
         */
        private int parseReplyV11(String status) {
            int statusType = PARSE_SETTING;
            responseWaiter.setValue(false);
            if (status.equals("ok")) {
                statusType = PARSE_OK;
                responseWaiter.setBoth(true, true);
            } else if (status.startsWith("error")) {
                statusType = PARSE_GRBL_ERROR;
                responseWaiter.setBoth(true, false);
            } else if (status.contains("Unsupported command")) {
                statusType = PARSE_OK;
            } else if (status.equals("[MSG:Reset to continue]")) {
                // The reset request also stops the activity's timer, which the 0.9 path does not
                // do.
                notifyListener(AppEvent.TIMER_STOP, null);
                softResetButton.setBackgroundResource(R.drawable.my_button_yellow_xml);
                statusType = PARSE_WAIT;
            } else if (status.equals("[MSG:'$H'|'$X' to unlock]")) {
                softResetButton.setBackgroundResource(R.drawable.my_button_red_xml);
                statusType = PARSE_WAIT;
            } else if (status.equals("[MSG:Caution: Unlocked]")) {
                dollarXButton.setBackgroundResource(R.drawable.my_button_default_selector);
                statusType = PARSE_WAIT;
            } else if (status.equals("[MSG:Pgm End]")) {
                endFileTransfer();
                statusType = PARSE_OK;
            } else if (status.startsWith("Grbl")) {
                if (DebugFlags.isEnabled(64L))
                    Log.i("G-Code2GRBL  GRBL UI", "GRBL reset received |" + status + "|");
                endFileTransfer();
                if (status.length() >= 8) {
                    Preferences.setGrblVersion(status.substring(5, 8));
                }
                statusType = PARSE_OK;
            } else if (status.startsWith("$")) {
                // setting replies keep PARSE_SETTING
            } else {
                if (DebugFlags.isEnabled(64L))
                    Log.i("G-Code2GRBL  GRBL UI", "unexpected GRBL status received |" + status + "|");
                if (status.startsWith("ALARM:")) {
                    responseWaiter.setBoth(true, false);
                    statusType = PARSE_GRBL_ERROR;
                } else {
                    statusType = PARSE_WAIT;
                }
            }
            responseWaiter.tryTransition(true);
            return statusType;
        }

        //--- grbl error text lookup ---

        private String parseErrorText(String status) {
            // Only for versions above 9. The number after "error:" or "ALARM:" selects a message,
            // and for a setting reply such as "$110=500.000" the number between '$' and '=' (here
            // 110) selects a description. A setting number that does not parse falls back to 999.
            // Any other line, and any 0.9 line, gives "".
            if (grblVersion > 9) {

                int markerIndex, limitIndex, messageIndex;

                markerIndex = status.indexOf("error:");
                if (markerIndex >= 0) {
                    messageIndex = MathUtils.parseInt(status.substring(markerIndex + "error:".length()));
                    return GrblMessages.getErrorMessage(messageIndex);
                }

                markerIndex = status.indexOf("ALARM:");
                if (markerIndex >= 0) {
                    messageIndex = MathUtils.parseInt(status.substring(markerIndex + "ALARM:".length()));
                    return GrblMessages.getAlarmMessage(messageIndex);
                }

                if (GcodeUtils.isSettingReply(status)) {
                    markerIndex = status.indexOf("$");
                    limitIndex = status.indexOf("=");
                    if (markerIndex >= 0 && limitIndex > 0) {
                        messageIndex = MathUtils.parseOrDefault(status.substring(markerIndex + 1, limitIndex), 999);
                        return GrblMessages.getSettingDescription(messageIndex);
                    }
                }
            }
            return "";
        }

    }

    //---- essential frame work code in Android ---

    private final static String ARG_PARAM1 = "param1";
    /**
     * onCreate reads only ARG_PARAM1. This key is stored by newInstance but not read in this
     * class.
     */
    private final static String ARG_PARAM2 = "param2";

    private View rootView;
    private Button sendFileButton;
    private Button dollarXButton;
    private Button dollarCButton;
    private Button dollarHButton;
    private Button gotoButton;
    private Button x0Button;
    private Button y0Button;
    private Button z0Button;
    private ImageButton xMinusYMinusButton;
    private ImageButton xMinusYPlusButton;
    private ImageButton xPlusYMinusButton;
    private ImageButton xPlusYPlusButton;
    private Button xMinusButton;
    private Button xPlusButton;
    private Button yMinusButton;
    private Button yPlusButton;
    private Button zMinusButton;
    private Button zPlusButton;
    private Button laser0Button;
    private Button resetXyzButton;
    private Button softResetButton;
    private Button coolOnButton;
    private Button coolOffButton;
    private Button probeButton;
    private Button jogButton;
    private Button pauseButton;
    private EditText x_StepText;
    private EditText z_StepText;
    /**
     * Shows the state label. onStateChanged colors its background to match the state.
     */
    private TextView grblStatusView;
    /**
     * Under 1.1 it shows the override percent. Under 0.9 it shows the one-time notice written by
     * parseStatus.
     */
    private TextView overrideView;
    private TextView fileNameView;
    private SeekBar xSeek;
    private SeekBar zSeek;

    // internal data for UI processing

    private JogGestureController jogPad;
    /**
     * Created in onCreate. Its thread runs until onDestroy interrupts it.
     */
    private StatusPinger pinger;

    /**
     * Ready-made signed step texts used by the jog buttons. updateStepStrings rebuilds them after
     * every step change, and the Y buttons reuse the X values.
     */
    private String xMinusStep;
    private String zMinusStep;
    private String xPlusStep;
    private String zPlusStep;

    /**
     * Set when an error aborts a file. onStateChanged consumes it at the next IDLE, where it
     * resets the console service and prints the abort note.
     */
    private boolean abortSending = false;

    /**
     * Set by showSpeedDialog and cleared only by a successful dismiss. uiHandler and
     * parseStatusV11 check it for null before updating it.
     */
    private SpeedDialog speedDialog = null;

    /**
     * One shared listener instance each serves both step editors. Each listener finds out which
     * editor fired by comparing the view reference.
     */
    private final CursorTouchListener touchListener = new CursorTouchListener();

    private final StepEditorActionListener editorActionListener = new StepEditorActionListener();

    private final StepFocusListener focusListener = new StepFocusListener();

    // Interface to container activity

    private FragmentListener listener = null;

    /**
     * Created with the fragment. onAttach and onDetach switch its attached flag, and
     * notifyListener and onCreate check that flag before using the activity.
     */
    private final BluetoothService bluetoothService = new BluetoothService();

    /**
     * The activity must implement this, as onAttach enforces. It receives the ready call once in
     * onCreate and every AppEvent through notifyListener.
     */
    public interface FragmentListener {
        void onControlFragmentReady(GrblControlFragment myself);

        void onFragmentMessage(AppEvent incoming, String parameter);
    }

    // create also a static factory pattern

    public static GrblControlFragment newInstance(String param1, String param2) {
        // param1 must be an integer in text form, because onCreate parses it with Integer.valueOf
        // and throws on anything else.
        GrblControlFragment fragment = new GrblControlFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }


    private class StepEditorActionListener implements TextView.OnEditorActionListener {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent keyEvent) {
            // Only the Done action commits the typed step. Returning false leaves the keyboard's
            // own handling of the action in place.
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                EditText editor = (EditText) v;
                applyStepEdit(editor);
                editor.setCursorVisible(false);
            }
            return false;
        }
    }

    private class StepFocusListener implements View.OnFocusChangeListener {
        @Override
        public void onFocusChange(View view, boolean hasFocus) {
            // Leaving the field commits the text too, so a value typed without pressing Done still
            // reaches Preferences.
            if (!hasFocus) {
                EditText editor = (EditText) view;
                applyStepEdit(editor);
                editor.setCursorVisible(false);
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        // Must come before onCreate uses the listener. A context that is not a FragmentListener
        // fails here with a RuntimeException, and one that is not a MainActivity fails at the cast
        // below.
        super.onAttach(context);
        if (DebugFlags.isEnabled(1L))
            Log.i("G-Code2GRBL  GRBL UI", "onAttach called");
        //--- register at the container
        if (context instanceof FragmentListener) {
            listener = (FragmentListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
        // This fragment is now ready for usage
        bluetoothService.setAttached(true);
        bluetoothService.setActivity((MainActivity) context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (DebugFlags.isEnabled(1L))
            Log.i("G-Code2GRBL  GRBL UI", "onCreate");
        // Opens both handlers. Messages arriving before this point or after onDestroy are dropped.
        active = true;

        // Retrieve parameters that were passed to our "fragment factory".
        if (getArguments() != null) {
            selectedIndex = Integer.valueOf(getArguments().getString(ARG_PARAM1));
        }
        //--- finish construction

        unconnectedLabel = getString(R.string.ctrl_unconnected);
        unknownLabel = getString(R.string.ctrl_unknown);

        // MachineState copies the two labels when the enum is initialized, and creating the parser
        // is where this class first uses it. That is why both labels are assigned before this
        // line.
        statusParser = new StatusParser();

        // The reader thread starts before the sender is initialized because it is passed to
        // grblSender.initialize.
        fileReader = new FileSenderThread("GCodeReadFile");
        fileReader.start();

        //--- create the flow control thread while attached
        if (bluetoothService.isAttached()) {
            // The activity is told first, and then its flow control thread is fetched. When not
            // attached, grblSender stays null.
            listener.onControlFragmentReady(this);
            grblSender = bluetoothService.getActivity().getFlowControl();
            // Initialization hands over this fragment, the file reader and uiHandler before the
            // thread starts, so the sender's first messages already have a target.
            grblSender.initialize(this, fileReader, uiHandler);
            grblSender.start();
        }
        // create polling thread
        pinger = new StatusPinger("GCodePing");

        // The pad is attached to the inflated view later, in onCreateView.
        jogPad = new JogGestureController();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (DebugFlags.isEnabled(1L))
            Log.i("G-Code2GRBL  GRBL UI", "onCreatView");
        // Every button below registers this fragment as its listener, so a button that is added
        // needs a matching case in onClick.
        rootView = inflater.inflate(R.layout.fragment_grbl_control, container, false);

        //--- find ids and link button with event-based listener in 'this' ---
        sendFileButton = rootView.findViewById(R.id.VID_M_SendFile);
        sendFileButton.setOnClickListener(this);
        dollarXButton = rootView.findViewById(R.id.VID_M_DollarX);
        dollarXButton.setOnClickListener(this);
        dollarCButton = rootView.findViewById(R.id.VID_M_DollarC);
        dollarCButton.setOnClickListener(this);
        softResetButton = rootView.findViewById(R.id.VID_M_Softreset);
        softResetButton.setOnClickListener(this);
        gotoButton = rootView.findViewById(R.id.VID_M_Goto);
        gotoButton.setOnClickListener(this);
        x0Button = rootView.findViewById(R.id.VID_M_X0);
        x0Button.setOnClickListener(this);
        y0Button = rootView.findViewById(R.id.VID_M_Y0);
        y0Button.setOnClickListener(this);
        z0Button = rootView.findViewById(R.id.VID_M_Z0);
        z0Button.setOnClickListener(this);

        xPlusButton = rootView.findViewById(R.id.VID_M_Xplus);
        xPlusButton.setOnClickListener(this);
        xMinusButton = rootView.findViewById(R.id.VID_M_Xminus);
        xMinusButton.setOnClickListener(this);
        yPlusButton = rootView.findViewById(R.id.VID_M_Yplus);
        yPlusButton.setOnClickListener(this);
        yMinusButton = rootView.findViewById(R.id.VID_M_Yminus);
        yMinusButton.setOnClickListener(this);
        xMinusYMinusButton = rootView.findViewById(R.id.VID_M_XmYm);
        xMinusYMinusButton.setOnClickListener(this);
        xMinusYPlusButton = rootView.findViewById(R.id.VID_M_XmYp);
        xMinusYPlusButton.setOnClickListener(this);
        xPlusYMinusButton = rootView.findViewById(R.id.VID_M_XpYm);
        xPlusYMinusButton.setOnClickListener(this);
        xPlusYPlusButton = rootView.findViewById(R.id.VID_M_XpYp);
        xPlusYPlusButton.setOnClickListener(this);
        zPlusButton = rootView.findViewById(R.id.VID_M_Zplus);
        zPlusButton.setOnClickListener(this);
        zMinusButton = rootView.findViewById(R.id.VID_M_Zminus);
        zMinusButton.setOnClickListener(this);

        laser0Button = rootView.findViewById(R.id.VID_M_Laser0);
        laser0Button.setOnClickListener(this);
        resetXyzButton = rootView.findViewById(R.id.VID_M_ResetXYZ);
        resetXyzButton.setOnClickListener(this);
        dollarHButton = rootView.findViewById(R.id.VID_M_DollarH);
        dollarHButton.setOnClickListener(this);

        coolOnButton = rootView.findViewById(R.id.VID_M_Cool_On);
        coolOnButton.setOnClickListener(this);
        coolOffButton = rootView.findViewById(R.id.VID_M_Cool_Off);
        coolOffButton.setOnClickListener(this);
        probeButton = rootView.findViewById(R.id.VID_M_Probe);
        probeButton.setOnClickListener(this);

        jogButton = rootView.findViewById(R.id.VID_M_Jog);
        jogButton.setOnClickListener(this);
        pauseButton = rootView.findViewById(R.id.VID_M_Pause);
        pauseButton.setOnClickListener(this);

        fileNameView = rootView.findViewById(R.id.VID_M_FileName);

        grblStatusView = rootView.findViewById(R.id.VID_M_GrblStatus);
        overrideView = rootView.findViewById(R.id.VID_M_Override);

        xSeek = rootView.findViewById(R.id.VID_M_StepSize_X_Slider);
        zSeek = rootView.findViewById(R.id.VID_M_StepSize_Z_Slider);

        x_StepText = rootView.findViewById(R.id.VID_M_StepSizeX);
        z_StepText = rootView.findViewById(R.id.VID_M_StepSizeZ);

        //--- preset position widgets and init large text positions ---
        grblStatusView.setText(statusParser.getState().toString());

        // The displays keep their coordinates across view recreation. Only the TextView is
        // replaced, and the refresh redraws the last parsed values.
        workPosition.setTextView(rootView.findViewById(R.id.VID_M_WorkPosition));
        machinePosition.setTextView(rootView.findViewById(R.id.VID_M_MachinePosition));

        workPosition.refresh();
        machinePosition.refresh();

        // Gives the jog pad the views it needs and makes this fragment receive its onJog events.
        jogPad.attach(this, rootView);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        if (DebugFlags.isEnabled(1L)) {
            Log.i("G-Code2GRBL  GRBL UI", "onViewCreated");
            Preferences.showPreferences();
        }
        // Tapping the file name asks the activity to switch to the file selection fragment.
        fileNameView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                notifyListener(AppEvent.CHANGE_FRAGMENT_TO_SELECT_FILES, null);
            }
        });

        //--- init jog step size sliders ---
        x_StepText.setText(String.format(Locale.US, "%.2f", Preferences.getStepSizeX()));
        // Step editors show two decimals in Locale.US, so the decimal separator is always a dot
        // that MathUtils.parseFloat can read back.
        x_StepText.setOnEditorActionListener(editorActionListener);
        x_StepText.setOnFocusChangeListener(focusListener);
        x_StepText.setOnTouchListener(touchListener);

        z_StepText.setText(String.format(Locale.US, "%.2f", Preferences.getStepSizeZ()));
        z_StepText.setOnEditorActionListener(editorActionListener);
        z_StepText.setOnFocusChangeListener(focusListener);
        z_StepText.setOnTouchListener(touchListener);

        // The preset of index 7 (a step of 20) is overwritten by setSliderForStep below once the
        // listener is set.
        xSeek.setProgress(7);
        xSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                if (!b)         // only the user's move sets the step: setSliderForStep keeps a typed one
                    return;
                // Takes the step from the table index, so sliding always stores one of the ten
                // fixed sizes.
                Preferences.setStepSizeX(stepSizes[i]);
                updateStepStrings();
                x_StepText.setText(String.format(Locale.US, "%.2f", Preferences.getStepSizeX()));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        // Called after the listener is set. setProgress from code arrives with fromUser false, so
        // a typed step such as 3 stays stored while the bar shows 5.
        setSliderForStep(xSeek, Preferences.getStepSizeX());

        zSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                if (!b)
                    return;
                Preferences.setStepSizeZ(stepSizes[i]);
                updateStepStrings();
                z_StepText.setText(String.format(Locale.US, "%.2f", Preferences.getStepSizeZ()));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        setSliderForStep(zSeek, Preferences.getStepSizeZ());

        // Restores the button set for a file transfer that may still be running after view
        // recreation.
        updateFileControls();
        updateFileName(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (DebugFlags.isEnabled(1L)) {
            Log.i("G-Code2GRBL  GRBL UI", "onResume");
            Preferences.showPreferences();
        }

        // The view may have been rebuilt, so the goto styling, the state styling and the step
        // strings are all refreshed from the stored state.
        updateGotoButtons();
        onStateChanged(statusParser.getState());
        updateStepStrings();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (DebugFlags.isEnabled(1L)) {
            Log.i("G-Code2GRBL  GRBL UI", "onPause");
            Preferences.showPreferences();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (DebugFlags.isEnabled(1L))
            Log.i("G-Code2GRBL  GRBL UI", "onStop");
    }

    @Override
    public void onDestroy() {
        //--- first call our super -----------------------
        super.onDestroy();
        // Closing the handlers before interrupting the threads means late messages from them are
        // ignored.
        active = false;
        // Interruption ends the ping loop through its InterruptedException path.
        pinger.pingThread.interrupt();
        fileReader.interrupt();

        if (DebugFlags.isEnabled(1L))
            Log.i("G-Code2GRBL  GRBL UI", "onDestroy");
    }

    /**
     * undoes the attach registration at the bluetooth service
     */
    @Override
    public void onDetach() {
        super.onDetach();
        // After this, notifyListener drops events and onCreate would not start a sender.
        bluetoothService.setAttached(false);

    }

    //--- Control Panel  Implementation ---

    private void notifyListener(AppEvent event, String parameter) {
        // The activity may be absent, so events sent while detached are silently lost.
        if (bluetoothService.isAttached()) {
            listener.onFragmentMessage(event, parameter);
        }
    }

    // receive messages from the main activity
    public String handleEvent(AppEvent event) {
        // Only the two position queries produce an answer. Every other event returns null.
        String answer = null;
        switch (event) {
            case FRAGMENT_SELECTED:
            case FILE_SELECTED:
                // Only the fragment the activity currently shows updates its file name, and it
                // uses the enable state last set by setControlsEnabled.
                if (MainActivity.currentFragment == selectedIndex)
                    updateFileName(controlsEnabled);
                break;
            case GET_WORK_POSITION_X:
                answer = workPosition.coordinates[0];
                break;
            case GET_WORK_POSITION_Y:
                answer = workPosition.coordinates[1];
                break;
            case ASK_FOR_EXIT:
                showExitDialog();
                break;
            default:
                break;
        }
        return answer;
    }

    // transfer a gcode command to GRBL
    public void sendCommand(String command) {
        if (DebugFlags.isEnabled(32L))
            Log.i("G-Code2GRBL  GRBL UI", "messageFromMain_CommandToBT color " + ThemeColors.colorCommand);
        // The same as sendGcode except for the console color.
        logAndSend(command, ThemeColors.commandSpan);
    }

    /**
     * Picks the first table entry that is at or above step. The loop stops before max, so with max
     * 9, any step above 50 (for example 75 or 150) lands on index 9, which is 100.
     */
    private void setSliderForStep(SeekBar seek, double step) {
        int max = seek.getMax();
        for (int i = 0; i < max; i++) {
            if (step <= stepSizes[i]) {
                seek.setProgress(i);
                return;
            }
        }
        seek.setProgress(max);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.VID_M_SendFile:
                // While a file is sending, the same button opens the speed dialog. Otherwise it
                // starts the file, telling the reader whether the controller state is unknown.
                if (Preferences.isFileSending()) {
                    showSpeedDialog();
                } else {
                    fileReader.startFile(fileHandler, Preferences.getFileName(), statusParser.isUnknown());
                }
                break;
            case R.id.VID_M_DollarX:
                sendGcode("$X");
                break;
            case R.id.VID_M_DollarC:
                sendGcode("$C");
                break;
            case R.id.VID_M_Goto:
                // Only flips the mode and restyles the six buttons. Nothing is sent to the
                // controller.
                gotoMode = !gotoMode;
                updateGotoButtons();
                if (DebugFlags.isEnabled(64L))
                    Log.i("G-Code2GRBL  GRBL UI", "DEBUG: grblstate " + statusParser.getState());
                break;
            case R.id.VID_M_X0:
                if (gotoMode) {
                    sendGcode("G90 G0 X0");
                } else {
                    // G10 L20 P0 sets the current position to the given value in the active
                    // coordinate system, so here X becomes 0 without moving.
                    sendGcode("G10 P0 L20 X0");
                }
                break;
            case R.id.VID_M_DollarH:
                sendGcode("$H");
                break;
            case R.id.VID_M_Y0:
                if (gotoMode) {
                    sendGcode("G90 G0 Y0");
                } else {
                    sendGcode("G10 P0 L20 Y0");
                }
                break;
            case R.id.VID_M_Z0:
                if (gotoMode) {
                    sendGcode("G90 G0 Z0");
                } else {
                    sendGcode("G10 P0 L20 Z0");
                }
                break;
            case R.id.VID_M_ResetXYZ:
                if (gotoMode) {
                    sendGcode("G90 G0 X0 Y0");
                } else {
                    sendGcode("G10 P0 L20 X0 Y0 Z0");
                }
                break;
            case R.id.VID_M_Laser0:
                // Both offsets must be non-empty. In goto mode the tool moves relatively by the
                // negated offsets, and in set mode the current position is set to the offsets.
                if (Preferences.getLaserOffsetX().length() > 0 && Preferences.getLaserOffsetY().length() > 0) {
                    if (gotoMode) {
                        sendGcode("G91 G0 X" + MathUtils.negate(Preferences.getLaserOffsetX()) + "Y" + MathUtils.negate(Preferences.getLaserOffsetY()));
                    } else {
                        sendGcode("G10 P0 L20 X" + Preferences.getLaserOffsetX() + "Y" + Preferences.getLaserOffsetY());
                    }
                } else {
                    notifyListener(AppEvent.TOAST, getString(R.string.ctrl_laser_offset_not_set));
                }
                break;
            case R.id.VID_M_Cool_On:
                // The label decides the command. updateCoolButton shows "Toggle" under 1.1 while
                // controls are disabled, and then the button sends the realtime toggle and not M8.
                if (coolOnButton.getText().equals("Cool on"))
                    sendGcode("M8");
                else {
                    sendRealtime(GrblMessages.RealtimeCommand.COOL_TOGGLE);
                }
                break;
            case R.id.VID_M_Cool_Off:
                sendGcode("M9");
                break;
            case R.id.VID_M_Probe:
                // Buttons stay disabled while the probe thread runs. Its message 21 to uiHandler
                // enables them again.
                setBasicEnabled(false);
                runProbeCycle();
                break;
            case R.id.VID_M_Jog:
                // A connected controller whose status lacks buffer data gets the $10 dialog
                // straight away. Otherwise the pad only opens in IDLE or JOG, or with no known
                // state.
                if (!statusParser.isBufferOk() && !statusParser.isUnknown()) {
                    reportJogMode(JogMode.DIRECTLY);
                } else if (statusParser.getState() == MachineState.IDLE || statusParser.getState() == MachineState.JOG || statusParser.isUnknown()) {
                    jogPad.show(statusParser.isConnected());
                }
                break;
            case R.id.VID_M_Pause:
                pausePressed();
                break;
            case R.id.VID_M_Softreset:
                // The realtime reset is queued before endFileTransfer resets the sender.
                sendRealtime(GrblMessages.RealtimeCommand.CTRL_X);
                endFileTransfer();
                break;
            case R.id.VID_M_Xplus:
                // G91 G0 sends a relative rapid move by the step string, for example "G91 G0
                // X0.5000".
                sendGcode("G91 G0 X" + xPlusStep);
                break;
            case R.id.VID_M_Xminus:
                sendGcode("G91 G0 X" + xMinusStep);
                break;
            case R.id.VID_M_Yplus:
                // Y reuses the X step strings, so the XY step size governs both axes.
                sendGcode("G91 G0 Y" + xPlusStep);
                break;
            case R.id.VID_M_Yminus:
                sendGcode("G91 G0 Y" + xMinusStep);
                break;
            case R.id.VID_M_XpYp:
                sendGcode("G91 G0 X" + xPlusStep + " Y" + xPlusStep);
                break;
            case R.id.VID_M_XpYm:
                sendGcode("G91 G0 X" + xPlusStep + " Y" + xMinusStep);
                break;
            case R.id.VID_M_XmYp:
                sendGcode("G91 G0 X" + xMinusStep + " Y" + xPlusStep);
                break;
            case R.id.VID_M_XmYm:
                sendGcode("G91 G0 X" + xMinusStep + " Y" + xMinusStep);
                break;
            case R.id.VID_M_Zplus:
                sendGcode("G91 G0 Z" + zPlusStep);
                break;
            case R.id.VID_M_Zminus:
                sendGcode("G91 G0 Z" + zMinusStep);
                break;
        }
    }

    private void pausePressed() {
        // While a tool change waits for the user, Pause opens the confirm dialog. Otherwise it
        // acts on the state: in CHECK it releases a held sync error, in HOLD it resumes, and in
        // any other known state it issues a feed hold and stops the timer.
        if (toolChangeMachine.isWaitingUserAction()) {
            showToolChangeDialog();
        } else {
            if (DebugFlags.isEnabled(2048L))
                Log.i("G-Code2GRBL  GRBL UI", "pause button pressed GRBL_STATE = " + statusParser.getState());
            switch (statusParser.getState()) {
                case CHECK:
                    // In CHECK the button only acts when the sender holds a sync error. That is
                    // the case uiHandler sets up with ERROR_HOLD.
                    if (grblSender.isSyncErrorHeld()) {
                        sendRealtime(GrblMessages.RealtimeCommand.ERROR_CONTINUE);
                        updatePauseButton(MachineState.CHECK);
                        notifyListener(AppEvent.SEND_FILE_CHECK_ERROR_FINISHED, null);
                    }
                    break;
                case HOLD:
                    sendRealtime(GrblMessages.RealtimeCommand.CYCLE_START);
                    if (Preferences.isFileSending()) {
                        notifyListener(AppEvent.TIMER_CONTINUE, null);
                    }
                    notifyListener(AppEvent.PAUSE_END, null);
                    break;
                case UNKNOWN:
                case UNCONNECTED:
                    // nothing
                    break;
                default:
                    sendRealtime(GrblMessages.RealtimeCommand.FEED_HOLD);
                    notifyListener(AppEvent.TIMER_STOP, null);
                    notifyListener(AppEvent.PAUSE_START, null);
                    break;
            }
        }
    }

    private void updateStepStrings() {
        // Four decimals in Locale.US, for example 0.5 gives "-0.5000" and "0.5000", so the G-code
        // always uses a dot.
        xMinusStep = String.format(Locale.US, "%.4f", -Preferences.getStepSizeX());
        xPlusStep = String.format(Locale.US, "%.4f", Preferences.getStepSizeX());
        zMinusStep = String.format(Locale.US, "%.4f", -Preferences.getStepSizeZ());
        zPlusStep = String.format(Locale.US, "%.4f", Preferences.getStepSizeZ());
    }

    private void applyStepEdit(EditText edit) {
        // Matches the editor by reference. A text that MathUtils.parseFloat cannot read is stored
        // as whatever value that method returns.
        if (edit == x_StepText) {
            Preferences.setStepSizeX(MathUtils.parseFloat(x_StepText.getText().toString()));
            if (DebugFlags.isEnabled(4294967296L))
                Log.i("G-Code2GRBL  GRBL UI", "Step XY edited " + Preferences.getStepSizeX());
        }
        if (edit == z_StepText) {
            Preferences.setStepSizeZ(MathUtils.parseFloat(z_StepText.getText().toString()));
            if (DebugFlags.isEnabled(4294967296L))
                Log.i("G-Code2GRBL  GRBL UI", "Step Z edited " + Preferences.getStepSizeZ());
        }
        updateStepStrings();
    }

//---------- grbl process ( blocks worker thread! ) --------------------------

    // assume blocking execution environment
    private boolean sendAndWaitOk(String command) {
        // Blocks the calling thread until the reply arrives, so only the probe thread may call it,
        // never the UI thread.
        if (DebugFlags.isEnabled(268435456L))
            Log.i("G-Code2GRBL  GRBL UI", "sendProbeAndWait " + command);
        boolean result;
        // holding the waiter, the reply can't be handled before the wait begins
        synchronized (responseWaiter) {
            sendGcode(command);
            // without a known controller state no reply is awaited
            if (statusParser.isUnknown())
                return true;
            // The result of awaitAck decides whether runProbeCycle goes on to its next command.
            result = responseWaiter.awaitAck();
        }
        if (DebugFlags.isEnabled(268435456L)) {
            if (result) {
                Log.i("G-Code2GRBL  GRBL UI", "sendProbeAndWait OK received");
            } else {
                Log.i("G-Code2GRBL  GRBL UI", "sendProbeAndWait Error received");
            }
        }
        return result;
    }

    // assume blocking execution environment
    private void waitForIdle() {
        // Without a known state no status updates are expected, so the wait is skipped and the
        // probe goes straight on.
        if (statusParser.isUnknown())
            return;

        final int patienceInMs = 100;

        if (DebugFlags.isEnabled(268435456L))
            Log.i("G-Code2GRBL  GRBL UI", "waitForIdling entered");
        // an alarm or a lost connection ends the wait as well: no idle is to come
        while (statusParser.getState() != MachineState.IDLE && statusParser.getState() != MachineState.ALARM
                && !statusParser.isUnknown()) {
            // No code in this class notifies the fragment's monitor, so each wait simply times out
            // after 100 ms before the state is checked again.
            synchronized (this) {
                try {
                    wait(patienceInMs);
                } catch (InterruptedException ex) {
                    // Interruption is only logged, and the loop keeps waiting for a qualifying
                    // state.
                    Log.e("G-Code2GRBL  GRBL UI", "Exception waitForIdling " + ex.getMessage());
                }
            }
        }
        if (DebugFlags.isEnabled(268435456L))
            Log.i("G-Code2GRBL  GRBL UI", "waitForIdling left");
    }


    /**
     * Runs the probe on its own thread because each step blocks until acknowledged. The sequence
     * is: cancel the tool length offset, probe down, optionally probe back up, set Z to the probe
     * offset, then raise Z.
     */
    private void runProbeCycle() {
        new Thread() {
            @Override
            public void run() {
                if (DebugFlags.isEnabled(268435456L))
                    Log.i("G-Code2GRBL  GRBL UI", "Thread sendProbeCommands started");

                final int maxToZ = Preferences.getProbeWayDown();
                final int probeSpeed = Preferences.getProbeSpeed();
                final int latchUp = Preferences.getProbeMoveUp();
                final float probeOffset = Preferences.getProbeOffset();

                // Disabled for the whole probe sequence and restored afterwards, whatever the
                // outcome.
                Preferences.setForceDefaults(false);

                waitForIdle();
                // each step runs only when the previous one was acknowledged
                if (sendAndWaitOk("G49")
                        && sendAndWaitOk("G91 G38.2 Z-" + maxToZ + " F" + probeSpeed)
                        && !(Preferences.isProbeUseG38_4() && !sendAndWaitOk("G91 G38.4 Z1 F1"))
                        && sendAndWaitOk("G10 P0 L20 Z" + probeOffset)
                        && latchUp > probeOffset) {
                    // With maxToZ 20, speed 100, offset 1.5 and latchUp 5, the chain sends "G91
                    // G38.2 Z-20 F100", then "G10 P0 L20 Z1.5", then this "G90 G0 Z5". The raise
                    // is skipped unless latchUp exceeds the offset.
                    sendAndWaitOk("G90 G0 Z" + latchUp);
                }
                Preferences.setForceDefaults(true);
                // The thread cannot touch views, so it posts message 21. uiHandler then enables
                // the buttons again, whether or not the chain succeeded.
                uiHandler.obtainMessage(21, 0, 0, null).sendToTarget();

                if (DebugFlags.isEnabled(268435456L))
                    Log.i("G-Code2GRBL  GRBL UI", "Thread sendProbeCommands stopped");
            }
        }.start();
    }

//------------- sending to GRBL

    private void logAndSend(String cmd, ForegroundColorSpan colorSpan) {
        // A manual command while a tool change waits first releases the hold with one cycle start.
        // That sets cycleStartSent, so the later Continue does not send another.
        toolChangeMachine.sendCycleStartIfWaiting();
        queueLine(cmd, colorSpan);
    }

    // note auto-addition of linefeed here
    private void sendGcode(String command) {
        logAndSend(command, ThemeColors.blackSpan);
    }

    /**
     * The line is wrapped with a newline terminator. An empty command is not queued but is still
     * returned, so callers can mark it without a null check.
     */
    private GcodeLine queueLine(String command, ForegroundColorSpan colorSpan) {
        GcodeLine newCommand = new GcodeLine(command, "\n", colorSpan);
        if (command.length() > 0) {
            grblSender.enqueue(newCommand);
        } else {
            if (DebugFlags.isEnabled(128L))
                Log.i("G-Code2GRBL  GRBL UI", "sendToGrbl: ignoring empty line");
        }
        return newCommand;
    }

    private void sendRealtime(GrblMessages.RealtimeCommand command) {
        // Realtime commands skip the tool-change cycle-start step that logAndSend adds to ordinary
        // lines.
        GcodeLine newCommand = new GcodeLine(command, ThemeColors.blackSpan);
        grblSender.enqueue(newCommand);
    }

    // called when sending of file is terminated
    private void endFileTransfer() {
        // The sending flag is cleared first, so updateFileControls below enables the manual
        // buttons again. endFileTransfer is called on soft reset, program end, the controller
        // banner, the idle countdown, connect and disconnect, and abort on error.
        Preferences.setFileSending(false);
        fileReader.abort();

        grblSender.reset();

        notifyListener(AppEvent.SEND_FILE_STOP, null);
        dismissSpeedDialog();

        toolChangeMachine.reset();
        rootView.setKeepScreenOn(false);
        statusParser.setWaitingForIdle(false);
        // A zero buffer size is reported, so the console service starts from an empty buffer.
        bluetoothService.setBufferSize(0);

        updateFileControls();
        // The pause button is restyled from the current state and enabled again, because the tool
        // change may have disabled it.
        updatePauseButton(statusParser.getState());
        setPauseEnabled(true);
        if (DebugFlags.isEnabled(16384L))
            Log.i("G-Code2GRBL  GRBL UI", "endOfFileTransfer ... done");
    }

//------------------------------------ UI styling for dynamic GUI parts -----------------------------------------------------------

    private void updateGotoButtons() {
        // The colors and texts tell the user which of the two onClick meanings the zero buttons
        // have right now.
        if (gotoMode) {
            gotoButton.setBackgroundResource(R.drawable.my_button_dark_red_xml);
            x0Button.setBackgroundResource(R.drawable.my_button_dark_red_xml);
            y0Button.setBackgroundResource(R.drawable.my_button_dark_red_xml);
            z0Button.setBackgroundResource(R.drawable.my_button_dark_red_xml);
            laser0Button.setBackgroundResource(R.drawable.my_button_dark_red_xml);
            resetXyzButton.setBackgroundResource(R.drawable.my_button_dark_red_xml);
            gotoButton.setText("Goto");
            x0Button.setText("X0");
            y0Button.setText("Y0");
            z0Button.setText("Z0");
            laser0Button.setText("Laser");
            resetXyzButton.setText("X0 & Y0");
        } else {
            gotoButton.setBackgroundResource(R.drawable.my_button_green_xml);
            x0Button.setBackgroundResource(R.drawable.my_button_green_xml);
            y0Button.setBackgroundResource(R.drawable.my_button_green_xml);
            z0Button.setBackgroundResource(R.drawable.my_button_green_xml);
            laser0Button.setBackgroundResource(R.drawable.my_button_greenlaser_xml);
            resetXyzButton.setBackgroundResource(R.drawable.my_button_green_xml);
            gotoButton.setText("Set");
            x0Button.setText("X = 0");
            y0Button.setText("Y = 0");
            z0Button.setText("Z = 0");
            laser0Button.setText("XY =");
            resetXyzButton.setText("XYZ = 0");
        }
    }

    private void updatePauseButton(MachineState grblState) {
        // Paused styling applies in HOLD, while a tool change waits, or in CHECK while the sender
        // holds a sync error. The tool-change case is already covered by holdIsActive.
        boolean checkIsPaused = grblState == MachineState.CHECK && (grblSender.isSyncErrorHeld() || toolChangeMachine.isWaitingUserAction());
        boolean holdIsActive = grblState == MachineState.HOLD || toolChangeMachine.isWaitingUserAction();
        boolean paused = holdIsActive || checkIsPaused;
        if (paused) {
            pauseButton.setBackgroundResource(R.drawable.my_button_yellow_xml);
            pauseButton.setText(getString(R.string.ctrl_cont));
        } else {
            pauseButton.setBackgroundResource(R.drawable.my_button_default_selector);
            pauseButton.setText("Pause");
        }
    }

    private void setPauseEnabled(boolean enable) {
        pauseButton.setEnabled(enable);
    }

    /**
     * First undoes effects of the state just left: leaving HOLD refreshes the file controls, and
     * leaving ALARM enables the controls again. Then it styles the new state. onResume also calls
     * it with the unchanged state to restore the styling.
     */
    private void onStateChanged(MachineState state) {
        updatePauseButton(state);
        if (grblStatusView != null)
            grblStatusView.setText(statusParser.getState().toString());
        switch (statusParser.getPreviousState()) {
            case HOLD:
                updateFileControls();
                break;
            case ALARM:
                setControlsEnabled(true);
                break;
        }
        switch (state) {
            case CHECK:
                // CHECK is also marked on the $C button. The IDLE case restores that button.
                grblStatusView.setBackgroundColor(Color.YELLOW);
                dollarCButton.setBackgroundResource(R.drawable.my_button_yellow_xml);
                break;
            case HOLD:
                updateFileControls();
                grblStatusView.setBackgroundColor(Color.YELLOW);
                break;
            case UNKNOWN:
                grblStatusView.setBackgroundColor(Color.GRAY);
                break;
            case ALARM:
                grblStatusView.setBackgroundColor(Color.RED);
                dollarXButton.setBackgroundResource(R.drawable.my_button_yellow_xml);
                setControlsEnabled(false);
                break;
            case QUEUE:
                grblStatusView.setBackgroundColor(Color.YELLOW);
                break;
            case HOME:
                grblStatusView.setBackgroundColor(Color.BLUE);
                break;
            case IDLE:
                // An abort set by uiHandler on error is reported here once, when the controller
                // reaches IDLE.
                if (abortSending) {
                    abortSending = false;
                    bluetoothService.reset();
                    bluetoothService.print(getString(R.string.ctrl_file_send_aborted), ThemeColors.blackSpan);
                }
                grblStatusView.setBackgroundColor(ThemeColors.colorTextBackgroundInfofield);
                dollarCButton.setBackgroundResource(R.drawable.my_button_default_selector);
                break;
            case JOG:
                grblStatusView.setBackgroundColor(Color.GREEN);
                break;
            case RUN:
                grblStatusView.setBackgroundColor(Color.GREEN);
                break;
        }
    }

    /**
     * During a file transfer the homing, zeroing and file buttons change to sending mode. The
     * motion group is disabled too, unless a tool change waits for the user. z0Button is set in
     * both groups, so the second one decides its final state.
     */
    private void updateFileControls() {
        // handle  basic buttons
        if (Preferences.isFileSending()) {
            dollarCButton.setEnabled(false);
            dollarHButton.setEnabled(false);
            laser0Button.setEnabled(false);
            resetXyzButton.setEnabled(false);
            x0Button.setEnabled(false);
            y0Button.setEnabled(false);
            z0Button.setEnabled(false);
            // The jog pad is closed when sending starts, so no manual motion can interleave with
            // file lines.
            jogPad.hide();
            sendFileButton.setText(R.string.ctrl_speed);
            sendFileButton.setBackgroundResource(R.drawable.my_button_yellow_xml);
        } else {
            dollarCButton.setEnabled(true);
            dollarHButton.setEnabled(true);
            laser0Button.setEnabled(true);
            resetXyzButton.setEnabled(true);
            x0Button.setEnabled(true);
            y0Button.setEnabled(true);
            z0Button.setEnabled(true);
            sendFileButton.setText(R.string.ctrl_send_file);
            sendFileButton.setBackgroundResource(R.drawable.my_button_default_selector);
        }
        // handle context sensitive buttons
        // in addition to file transfer for tool change and pause
        if ((Preferences.isFileSending()) && !toolChangeMachine.isWaitingUserAction()) {
            jogButton.setEnabled(false);
            updateCoolButton(false);
            coolOffButton.setEnabled(false);
            probeButton.setEnabled(false);
            xMinusButton.setEnabled(false);
            xMinusYMinusButton.setEnabled(false);
            xMinusYPlusButton.setEnabled(false);
            xPlusButton.setEnabled(false);
            xPlusYMinusButton.setEnabled(false);
            xPlusYPlusButton.setEnabled(false);
            yMinusButton.setEnabled(false);
            yPlusButton.setEnabled(false);
            zMinusButton.setEnabled(false);
            zPlusButton.setEnabled(false);
            z0Button.setEnabled(false);

        } else {
            jogButton.setEnabled(true);
            updateCoolButton(true);
            coolOffButton.setEnabled(true);
            probeButton.setEnabled(true);
            xMinusButton.setEnabled(true);
            xMinusYMinusButton.setEnabled(true);
            xMinusYPlusButton.setEnabled(true);
            xPlusButton.setEnabled(true);
            xPlusYMinusButton.setEnabled(true);
            xPlusYPlusButton.setEnabled(true);
            yMinusButton.setEnabled(true);
            yPlusButton.setEnabled(true);
            zMinusButton.setEnabled(true);
            zPlusButton.setEnabled(true);
            z0Button.setEnabled(true);
        }
    }

    /**
     * Adds the homing button to the set from setControlsEnabled. Only the probe path uses it.
     */
    private void setBasicEnabled(boolean enable) {
        dollarHButton.setEnabled(enable);
        setControlsEnabled(enable);

    }

    /**
     * The flag is stored for handleEvent's later file-name updates. Disabling closes the jog pad,
     * and the pause and file buttons follow the same setting.
     */
    private void setControlsEnabled(boolean enable) {
        controlsEnabled = enable;
        if (!controlsEnabled) {
            jogPad.hide();
        }
        dollarCButton.setEnabled(enable);
        laser0Button.setEnabled(enable);
        resetXyzButton.setEnabled(enable);
        x0Button.setEnabled(enable);
        y0Button.setEnabled(enable);
        jogButton.setEnabled(enable);
        updateCoolButton(enable);
        coolOffButton.setEnabled(enable);
        probeButton.setEnabled(enable);
        xMinusButton.setEnabled(enable);
        xMinusYMinusButton.setEnabled(enable);
        xMinusYPlusButton.setEnabled(enable);
        xPlusButton.setEnabled(enable);
        xPlusYMinusButton.setEnabled(enable);
        xPlusYPlusButton.setEnabled(enable);
        yMinusButton.setEnabled(enable);
        yPlusButton.setEnabled(enable);
        zMinusButton.setEnabled(enable);
        zPlusButton.setEnabled(enable);
        z0Button.setEnabled(enable);
        pauseButton.setEnabled(enable);

        updateFileName(enable);
    }

    /**
     * The file button is only enabled when the preview is valid and enable is true. The name shows
     * only the part after the last '/', for example "dir/part.nc" gives "part.nc".
     */
    private void updateFileName(boolean enable) {
        if (sendFileButton != null) {
            if (FileExplorerFragment.FilePreview.isValid()) {
                sendFileButton.setEnabled(enable);
            } else {
                sendFileButton.setEnabled(false);
            }
        }
        if (fileNameView != null) {
            int i = Preferences.getFileName().lastIndexOf('/');
            if (i < 0) {
                fileNameView.setText(Preferences.getFileName());
            } else {
                fileNameView.setText(Preferences.getFileName().substring(i + 1));
            }
            if (FileExplorerFragment.FilePreview.isValid()) {
                fileNameView.setBackgroundColor(ThemeColors.colorTextBackground);
            } else {
                fileNameView.setBackgroundColor(ThemeColors.colorTextBackgroundInfofield);
            }
        }
    }

    /**
     * Under 1.1 the button stays usable in every state except ALARM, and a disabled control set
     * only changes its text to "Toggle". Under 0.9 it follows enable directly.
     */
    private void updateCoolButton(boolean enable) {
        if (isGrbl11()) {
            coolOnButton.setEnabled(statusParser.getState() != MachineState.ALARM);
            if (enable) {
                coolOnButton.setText("Cool on");
            } else {
                coolOnButton.setText("Toggle");
            }
        } else {
            coolOnButton.setText("Cool on");
            coolOnButton.setEnabled(enable);
        }
    }

    //---------------------------- start of Toolchange Process Logic  ---
    // events of the tool change state machine
    enum ToolChangeEvent {M00_Read_From_File, M00_BT_Sent_Out, M00_Continue, M00_Trigger}

    // states of the tool change state machine
    enum ToolChangeState {M00_Idle, M00_Deferring, M00_WaitGrblIdle, M00_WaitSendOut, M00_BT_SentOut, M00_WaitUserAction}

    /**
     * Coordinates a program pause for a tool change. The file reader reports it, and two
     * qualifying triggers later, once the controller is idle, the reader is released to send the
     * pause line. When the console shows that line the machine expects HOLD, then waits for the
     * user's Continue.
     */
    private class ToolChangeMachine {
        private ToolChangeState state = ToolChangeState.M00_Idle;
        /**
         * Records that a manual command already sent the cycle start while waiting. This makes
         * Continue restore G90 and not send another start.
         */
        private boolean cycleStartSent = false;
        /**
         * The sender's position mode saved on entering the wait. It is compared on Continue to
         * decide whether G90 must be restored.
         */
        private FlowControlThread.PositionMode senderMode;

        public void reset() {
            if (DebugFlags.isEnabled(1024L))
                Log.i("G-Code2GRBL  GRBL UI", "ToolChange: resetStateMachine: -> M00_Idle");
            cycleStartSent = false;
            state = ToolChangeState.M00_Idle;
            // Reset also stops emulation, so the pinger's message 22 triggers end with the tool
            // change.
            pinger.sendPingCommand(pinger.MODE_RESET);
        }

        // event without a controller state
        public void onEvent(ToolChangeEvent event) {
            // With NA as the state, only the isUnknown() alternative can satisfy the state-based
            // steps. Emulated triggers advance the machine only while no controller state is
            // known.
            onEventInState(event, MachineState.NA);
        }

        // state machine entry point; the second event source is the controller state
        public void onEventInState(ToolChangeEvent event, MachineState grblState) {
            // Events that do not apply to the current state are ignored. The machine has no error
            // state and leaves a step only through its listed condition, reset, or Continue.
            switch (state) {
                case M00_Idle: // init state
                    if (event == ToolChangeEvent.M00_Read_From_File) {
                        if (DebugFlags.isEnabled(1024L))
                            Log.i("G-Code2GRBL  GRBL UI", "ToolChangeSM: M00_Idle -> M00_Deferring grblState = " + grblState);
                        state = ToolChangeState.M00_Deferring;
                        // With no controller, or in check mode, the pinger starts posting triggers
                        // each interval, so the following steps still advance.
                        if (statusParser.isUnknown() || statusParser.getState() == MachineState.CHECK)
                            pinger.sendPingCommand(pinger.MODE_EMULATE_START);
                    }
                    break;
                case M00_Deferring:  // first waiting state
                    // The first qualifying trigger only moves on. A second one in the next state
                    // is needed before the reader is released, so idleness must be seen twice.
                    if (grblState == MachineState.IDLE ||
                            (grblState == MachineState.CHECK && grblSender.isIdle()) ||
                            statusParser.isUnknown()) {
                        if (DebugFlags.isEnabled(1024L))
                            Log.i("G-Code2GRBL  GRBL UI", "ToolChangeSM: M00_Deferring -> M00_WaitGrblIdle grblState = " + grblState);
                        state = ToolChangeState.M00_WaitGrblIdle;
                    }
                    break;
                case M00_WaitGrblIdle: // next waiting state
                    if (grblState == MachineState.IDLE ||
                            (grblState == MachineState.CHECK && grblSender.isIdle()) ||
                            statusParser.isUnknown()) {
                        if (DebugFlags.isEnabled(1024L))
                            Log.i("G-Code2GRBL  GRBL UI", "ToolChangeSM: M00_WaitGrblIdle -> M00_WaitSendOut grblState = " + grblState);
                        state = ToolChangeState.M00_WaitSendOut;
                        // Pause is disabled while the pause line is on its way to the controller,
                        // and enabled again on entering the user wait.
                        setPauseEnabled(false);
                        fileReader.releaseToolChangeSent();
                    }
                    break;
                case M00_WaitSendOut:
                    if (event == ToolChangeEvent.M00_BT_Sent_Out) {
                        if (DebugFlags.isEnabled(1024L))
                            Log.i("G-Code2GRBL  GRBL UI", "ToolChangeSM: M00_WaitSendOut -> M00_BT_SentOut grblState = " + grblState);
                        state = ToolChangeState.M00_BT_SentOut;
                    }
                    break;

                case M00_BT_SentOut:
                    // A real controller is expected to hold after the pause line. Check mode or an
                    // unknown state pass once the sender is idle.
                    if (grblState == MachineState.HOLD ||
                            (grblState == MachineState.CHECK && grblSender.isIdle()) ||
                            statusParser.isUnknown()) {
                        if (DebugFlags.isEnabled(1024L))
                            Log.i("G-Code2GRBL  GRBL UI", "ToolChangeSM: M00_BT_SentOut -> M00_WaitUserAction grblState = " + grblState);
                        state = ToolChangeState.M00_WaitUserAction;
                        updateFileControls();  // switches manual intervention
                        updatePauseButton(grblState);
                        setPauseEnabled(true);
                        // The position mode at pause time is kept, so Continue can tell whether
                        // manual jogging left the sender relative.
                        senderMode = grblSender.getPositionMode();
                        notifyListener(AppEvent.SEND_FILE_TOOL_CHANGE_START, null);
                    }
                    break;
                case M00_WaitUserAction:  // major end state
                    // Continue arrives from the tool-change dialog through uiHandler message 16.
                    if (event == ToolChangeEvent.M00_Continue) {  // does not look at grblState
                        if (DebugFlags.isEnabled(1024L))
                            Log.i("G-Code2GRBL  GRBL UI", "ToolChangeSM: M00_WaitUserAction -> M00_Idle grblState = " + grblState);
                        state = ToolChangeState.M00_Idle;
                        updateFileControls();
                        updatePauseButton(grblState);
                        pinger.sendPingCommand(pinger.MODE_RESET);
                        if (cycleStartSent) {
                            cycleStartSent = false;
                            // The cycle start already went out with a manual command. G90 is
                            // queued only when the sender was not relative at pause time but is
                            // relative now.
                            if (senderMode != FlowControlThread.PositionMode.RELATIVE && grblSender.isRelative()) {
                                queueLine("G90", ThemeColors.blackSpan);
                                if (DebugFlags.isEnabled(1024L))
                                    Log.i("G-Code2GRBL  GRBL UI", "ToolChange: finished: send G90");
                            }
                        } else {
                            // No manual command released the hold, so Continue sends the cycle
                            // start itself.
                            sendRealtime(GrblMessages.RealtimeCommand.CYCLE_START);
                            if (DebugFlags.isEnabled(1024L))
                                Log.i("G-Code2GRBL  GRBL UI", "ToolChange: finished: send GRBL_CYCLE_START");
                        }
                        // The reader is told to resume in both branches, after the restart command
                        // is queued.
                        fileReader.continueToolChange();
                    }
            }
        }

        private boolean isWaitingUserAction() {
            return state == ToolChangeState.M00_WaitUserAction;
        }

        /**
         * Sends at most one cycle start per user wait. The flag is cleared again on Continue or
         * reset.
         */
        public void sendCycleStartIfWaiting() {
            if (isWaitingUserAction() && !cycleStartSent) {
                sendRealtime(GrblMessages.RealtimeCommand.CYCLE_START);
                cycleStartSent = true;
                if (DebugFlags.isEnabled(1024L))
                    Log.i("G-Code2GRBL  GRBL UI", "ToolChange: sendGrblStartConditional: send GRBL_CYCLE_START");
            }
        }

    }

    //---------------------------- end of Toolchange Process Logic  ---

    // specific peculiarities
    public static boolean isGrbl11() {
        // Static, so it can be used without a parser instance. It reads the same grblVersion as
        // the parser's own check.
        return grblVersion == 11;
    }

    //--- handlers only act while the fragment is alive ---

    private boolean active = false;

    public void restartPingTimer() {
        // Restarts the interval and drops the next status request.
        pinger.sendPingCommand(pinger.MODE_RESTART_SKIP);
    }

    public JogCommand getSwipeGesture() {
        return swipeGesture;
    }

//---------- jog managing ---------------------------------------------------------

    // receives the jog pad events
    @Override
    public boolean onJog(int mode, JogCommand jogCommand) {
        // Mode codes come from the jog pad. Only mode 7 returns something other than false.
        switch (mode) {
            case 1:  // jog start
                swipeGesture.reset();
                jogPad.setEnabled(statusParser.isConnected());
                notifyListener(AppEvent.JOG_SWIPE_ON, null);
                break;
            case 3:  // jog move
                // The first motion of a swipe restarts the ping interval without skipping a
                // request.
                if (swipeGesture.isEmpty() && jogCommand.hasMotion()) {
                    pinger.sendPingCommand(pinger.MODE_RESTART);
                }
                swipeGesture = jogCommand;
                break;
            case 5:  // jog abort
                swipeGesture.reset();
                // Only 1.1 gets a realtime jog cancel when a swipe is aborted.
                if (isGrbl11()) {
                    sendRealtime(GrblMessages.RealtimeCommand.JOG_CANCEL);
                }
                break;
            case 2:  // jog stop
                swipeGesture.reset();
                toolChangeMachine.sendCycleStartIfWaiting();
                // On 0.9 a G91 line is queued when the sender's position mode is not RELATIVE.
                if (!isGrbl11()) {
                    boolean keepGoing = grblSender.getPositionMode() != FlowControlThread.PositionMode.RELATIVE;
                    if (keepGoing) {
                        queueLine("G91", ThemeColors.jogCommandSpan);
                    }
                }
                notifyListener(AppEvent.JOG_SWIPE_OFF, null);
                break;
            case 7:
                return JogCommand.getActive();
            case 4:  // single jog
                // Single jog lines are queued only in IDLE or JOG. In any other state they are
                // dropped.
                if (statusParser.getState() == MachineState.IDLE || statusParser.getState() == MachineState.JOG)
                    queueLine(jogCommand.toString(), ThemeColors.jogCommandSingleSpan);
                break;
            case 6:  // jog close
                swipeGesture.reset();
                jogPad.hide();
                break;
            case 8:  // not connected
                notifyListener(AppEvent.JOG_PLAY_SOUND_NOT_CONNECTED, null);
                break;
        }
        return false;
    }

    //---------- file sender --------------------------------------------------------
    private final Handler fileHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Messages from the file reader thread are handled only while the fragment is alive,
            // between onCreate and onDestroy.
            if (active) {
                switch (msg.what) {
                    case 6: // file start sending
                        // Sending starts here, not when the button was pressed. This switches the
                        // controls to sending mode and keeps the screen on.
                        Preferences.setFileSending(true);
                        updateFileControls();
                        notifyListener(AppEvent.SEND_FILE_START, null);
                        rootView.setKeepScreenOn(true);
                        if (DebugFlags.isEnabled(16384L))
                            Log.i("G-Code2GRBL  GRBL UI", "MSG_FILE_START_SENDING");
                        break;
                    case 10: // file done
                        // Arms the idle countdown in changeState only if the transfer was not
                        // already stopped.
                        statusParser.setWaitingForIdle(Preferences.isFileSending());
                        if (DebugFlags.isEnabled(16384L))
                            Log.i("G-Code2GRBL  GRBL UI", "MSG_FILE_DONE");
                        break;
                    case 7: // file not found
                        notifyListener(AppEvent.TOAST, getString(R.string.ctrl_file) + Preferences.getFileName() + getString(R.string.ctrl_not_found));
                        break;
                    case 8: // file data read
                        // Lines the reader delivered before an abort took effect are dropped and
                        // not queued.
                        if (!fileReader.isAborted()) {
                            if (DebugFlags.isEnabled(16384L))
                                Log.i("G-Code2GRBL  GRBL UI", "read data " + msg.obj);
                            // The returned line is marked as coming from the file, even when it
                            // was empty and not queued.
                            queueLine((String) msg.obj, ThemeColors.mixedSpan).setFromFile(true);
                        } else {
                            if (DebugFlags.isEnabled(16384L))
                                Log.i("G-Code2GRBL  GRBL UI", "read data ignored " + msg.obj);
                        }
                        break;
                    case 9:
                        notifyListener(AppEvent.SEND_FILE_FAKE_PROGRESS, null);
                        break;
                    case 11:
                        // The reader reports a tool-change pause in the file, which starts the
                        // state machine from M00_Idle.
                        toolChangeMachine.onEvent(ToolChangeEvent.M00_Read_From_File);
                        break;
                    case 13:
                        notifyListener(AppEvent.SEND_FILE_TOOL_CHANGE_FINISHED, null);
                        if (DebugFlags.isEnabled(1024L))
                            Log.i("G-Code2GRBL  GRBL UI", "ToolChange: handler: message main FINISHED");
                        break;
                }
            }
        }
    };

    private final Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Collects messages from the sender thread, the pinger, the probe thread and the
            // dialogs. All of these run on this handler's thread.
            if (active) {
                int statusType;
                switch (msg.what) {
                    case 1: // data received
                        if (DebugFlags.isEnabled(8192L))
                            Log.i("G-Code2GRBL  GRBL UI", "MSG_BT_DATA_RECEIVED " + msg.obj);
                        String status = (String) msg.obj;
                        // Null or one-character lines are ignored and not passed to the sender.
                        if (status != null && status.length() > 1) {
                            statusType = statusParser.parseStatus(status);
                            switch (statusType) {
                                case StatusParser.PARSE_POS:
                                    break;
                                case StatusParser.PARSE_GRBL_ERROR:
                                    bluetoothService.printWithInfo(status, ThemeColors.consoleGreenSpan,
                                            statusParser.parseErrorText(status), ThemeColors.redSpan);
                                    // In check mode an error is held with ERROR_HOLD and converted
                                    // to PARSE_OK for the sender. The user then continues with the
                                    // pause button.
                                    if (statusParser.getState() == MachineState.CHECK) {
                                        sendRealtime(GrblMessages.RealtimeCommand.ERROR_HOLD);
                                        bluetoothService.print(getString(R.string.ctrl_press_cont_to_continue), ThemeColors.redSpan);
                                        updatePauseButton(MachineState.CHECK);
                                        notifyListener(AppEvent.SEND_FILE_CHECK_ERROR_START, null);
                                        statusType = StatusParser.PARSE_OK;
                                    }
                                    // Aborting also sets abortSending, so a note is printed when
                                    // the controller next reports IDLE.
                                    if (Preferences.isAbortOnError() && Preferences.isFileSending()) {
                                        endFileTransfer();
                                        notifyListener(AppEvent.TOAST, getString(R.string.toast_sending_file_aborted));
                                        abortSending = true;
                                    }
                                    break;
                                case StatusParser.PARSE_SETTING:
                                    bluetoothService.printWithInfo(status, ThemeColors.consoleGreenSpan,
                                            statusParser.parseErrorText(status), ThemeColors.grblGreySpan);
                                    break;
                                default:
                                    bluetoothService.printReply(status, ThemeColors.consoleGreenSpan);
                                    break;
                            }
                            // Every parse result, including POS and WAIT, reaches the sender,
                            // which sorts out acknowledgements.
                            grblSender.onOkOrError(statusType);
                            if (DebugFlags.isEnabled(8192L))
                                Log.i("G-Code2GRBL  GRBL UI", "<" + msg.arg1 + "> " + status + msg);
                        }
                        break;
                    case 2: // connected
                        // On connect, polling starts and any old transfer is cleared.
                        pinger.sendPingCommand(pinger.MODE_START);
                        notifyListener(AppEvent.BLUETOOTH_CONNECTED, null);
                        endFileTransfer();
                        bluetoothService.print(getString(R.string.ctrl_bluetooth_connected), ThemeColors.blueSpan);
                        notifyListener(AppEvent.TOAST, getString(R.string.ctrl_connected_to) + Preferences.getBluetoothTargetName());
                        if (msg.arg1 == 1)
                            notifyListener(AppEvent.CHANGE_FRAGMENT_TO_GRBL_CONTROL, null);
                        jogPad.setEnabled(true);
                        break;
                    case 3: // connection failed or closed
                        pinger.sendPingCommand(pinger.MODE_STOP);
                        // Passes through changeState, so the tool-change machine and
                        // onStateChanged both see the UNCONNECTED state.
                        statusParser.changeState(MachineState.UNCONNECTED);
                        notifyListener(AppEvent.BLUETOOTH_DISCONNECTED, null);
                        // arg1 equal to 1 marks a connection closed by the user. Any other value
                        // is a failure, and obj is printed as its detail.
                        if (msg.arg1 == 1) {
                            bluetoothService.print(getString(R.string.ctrl_bluetooth_connection_closed), ThemeColors.blueSpan);
                            notifyListener(AppEvent.TOAST, getString(R.string.ctrl_connection_to) + Preferences.getBluetoothTargetName() + getString(R.string.ctrl_closed));
                            if (DebugFlags.isEnabled(4096L))
                                Log.i("G-Code2GRBL  GRBL UI", "MSG_BT_CONNECTION_FAILED by button");
                        } else {
                            bluetoothService.print(getString(R.string.ctrl_bluetooth_connection_failed), ThemeColors.blueSpan);
                            bluetoothService.print("    " + msg.obj, ThemeColors.redSpan);
                            notifyListener(AppEvent.TOAST, getString(R.string.ctrl_connection_to) + Preferences.getBluetoothTargetName() + getString(R.string.ctrl_failed));
                            if (DebugFlags.isEnabled(4096L))
                                Log.i("G-Code2GRBL  GRBL UI", "MSG_BT_CONNECTION_FAILED");
                        }
                        endFileTransfer();
                        bluetoothService.reset();
                        jogPad.setEnabled(false);
                        break;
                    case 5: // bad connection
                        bluetoothService.print(getString(R.string.ctrl_bluetooth_bad_connection), ThemeColors.blueSpan);
                        break;
                    case 4: // connection canceled
                        pinger.sendPingCommand(pinger.MODE_STOP);
                        statusParser.changeState(MachineState.UNCONNECTED);
                        notifyListener(AppEvent.BLUETOOTH_DISCONNECTED, null);
                        bluetoothService.print(getString(R.string.ctrl_bluetooth_connection_canceled), ThemeColors.blueSpan);
                        bluetoothService.print("    " + msg.obj, ThemeColors.blueSpan);
                        endFileTransfer();
                        bluetoothService.reset();
                        jogPad.setEnabled(false);
                        if (DebugFlags.isEnabled(4096L))
                            Log.i("G-Code2GRBL  GRBL UI", "MSG_BT_CONNECTION_CANCELED");
                        break;
                    case 14: // console output of a sent line
                        GcodeLine commandLine = (GcodeLine) msg.obj;
                        // Lines the sender marks invisible are neither printed nor checked for end
                        // or pause.
                        if (commandLine.isVisible()) {
                            bluetoothService.print(commandLine.getSpannable(), commandLine.getIconResId());
                            if (!commandLine.isRealtime()) {
                                if (commandLine.isDisconnected() && commandLine.isProgramEndLine()) {
                                    endFileTransfer();
                                }
                                // The pause line reaching the console moves the tool-change
                                // machine from waiting for send-out to expecting HOLD.
                                if (commandLine.isPauseLine()) {
                                    toolChangeMachine.onEvent(ToolChangeEvent.M00_BT_Sent_Out);
                                }
                            }
                        }
                        break;
                    case 15:
                        if (speedDialog != null)
                            speedDialog.setBaseValue((Long) msg.obj);
                        break;
                    case 22: // emulated controller reply
                        toolChangeMachine.onEvent(ToolChangeEvent.M00_Trigger);
                        break;
                    case 19: // speed command
                        if (DebugFlags.isEnabled(4194304L))
                            Log.i("G-Code2GRBL  GRBL UI", "change Speed command " + msg.obj);
                        sendRealtime((GrblMessages.RealtimeCommand) msg.obj);
                        break;
                    case 21: // probe cycle finished
                        setBasicEnabled(true);
                        break;
                    case 16: // user action performed
                        // arg1 carries the ordinal of the dialog's ActionKind.
                        UserActionDialog.ActionKind kind = UserActionDialog.ActionKind.values()[msg.arg1];
                        switch (kind) {
                            case EXIT:
                                // allow FileSending to stop gracefully
                                Preferences.setFileSending(false);
                                getActivity().finish();
                                break;
                            case DOLLAR_10:
                                // The value matches the dialog text chosen in reportJogMode: 7 for
                                // 0.9, 2 otherwise.
                                if (statusParser.isGrbl9()) {
                                    queueLine("$10=7", ThemeColors.cyanSpan);
                                } else {
                                    queueLine("$10=2", ThemeColors.cyanSpan);
                                }
                                break;
                            case TOOLCHANGE:
                                toolChangeMachine.onEvent(ToolChangeEvent.M00_Continue);
                                break;
                            default:
                        }
                        // Each dialog outcome resets the countdown that status lines tick down
                        // through tickCountdown.
                        UserActionDialog.setCountdown(20);
                        break;
                    case 17: // user action aborted
                        kind = UserActionDialog.ActionKind.values()[msg.arg1];
                        switch (kind) {
                            case DOLLAR_10:
                                notifyListener(AppEvent.TOAST, getString(R.string.ctrl_jog_not_available));
                                break;
                            default:
                        }
                        UserActionDialog.setCountdown(20);
                        break;
                    case 18: // user action dialog exception
                        String text = (msg.obj == null) ? " " : (String) msg.obj;
                        bluetoothService.print("Oops! Dialog caught exception: " + text, ThemeColors.redSpan);
                        UserActionDialog.setCountdown(20);
                        break;
                    case 20: // speed dialog exception
                        text = (msg.obj == null) ? " " : (String) msg.obj;
                        bluetoothService.print("Oops! Speed Dialog caught exception: " + text, ThemeColors.redSpan);
                        break;
                }
            }
        }
    };

    private void showSpeedDialog() {
        try {
            speedDialog = new SpeedDialog();
            speedDialog.setHandler(uiHandler);
            // The current override is only known under 1.1, where status lines report it.
            if (statusParser.isGrbl11())
                speedDialog.setPercent(statusParser.getOverride());
            speedDialog.show(getFragmentManager(), "dialog_change_speed");
        } catch (IllegalStateException ex) {
            Log.e("G-Code2GRBL  GRBL UI", "IllegalStateException dialog dialogChangeSpeed " + ex.getMessage());
        } catch (WindowManager.BadTokenException ex) {
            Log.e("G-Code2GRBL  GRBL UI", "BadTokenException dialog dialogChangeSpeed " + ex.getMessage());
        }
    }

    private void dismissSpeedDialog() {
        if (speedDialog != null) {
            try {
                // The field is cleared only when dismiss succeeds. GcodeUtils.reset below runs in
                // every case.
                speedDialog.dismiss();
                speedDialog = null;
            } catch (IllegalStateException ex) {
                Log.e("G-Code2GRBL  GRBL UI", "IllegalStateException dialog dismiss " + ex.getMessage());
            } catch (WindowManager.BadTokenException ex) {
                Log.e("G-Code2GRBL  GRBL UI", "BadTokenException dialog dialogCloseChangeSpeed " + ex.getMessage());
            }
        }
        GcodeUtils.reset();
    }

    // offers to set the $10 parameter unless the dialog suppresses this event
    private void reportJogMode(JogMode jogMode) {
        // Called on every parsed status line, so the dialog opens only when isSuppressed returns
        // false for this mode.
        if (UserActionDialog.isSuppressed(jogMode)) {
            return;
        }
        String title = getString(R.string.dlg_param_set_grbl_parameter);
        String text1 = getString(R.string.dlg_param_explanation);
        String text2 = statusParser.isGrbl9() ? getString(R.string.dlg_param_set_dollar10_to_7) : getString(R.string.dlg_param_set_dollar10_to_2);

        try {
            UserActionDialog dialog = UserActionDialog.newInstance(title, text1, text2);
            dialog.setHandler(uiHandler, UserActionDialog.ActionKind.DOLLAR_10);
            dialog.show(getFragmentManager(), "dialog_grbl_response");
        } catch (IllegalStateException ex) {
            Log.e("G-Code2GRBL  GRBL UI", "IllegalStateException dialogGrblResponse " + ex.getMessage());
            // Only the IllegalStateException path resets the countdown to 0.
            UserActionDialog.setCountdown(0);
        } catch (WindowManager.BadTokenException ex) {
            Log.e("G-Code2GRBL  GRBL UI", "BadTokenException dialog dialogGrblResponse " + ex.getMessage());
        }
    }

    private void showExitDialog() {
        String title = getString(R.string.exit_g_code2grbl_title);
        String text1 = getString(R.string.exit_if_you_press_ok);
        // The warning about stopping the transfer is shown only while a file is sending.
        String text2 = !Preferences.isFileSending() ? "" : getString(R.string.exit_sending_will_stop);
        try {
            UserActionDialog dialog = UserActionDialog.newInstance(title, text1, text2);
            dialog.setHandler(uiHandler, UserActionDialog.ActionKind.EXIT);
            dialog.show(getFragmentManager(), "dialog_back_pressed");
        } catch (IllegalStateException ex) {
            Log.e("G-Code2GRBL  GRBL UI", "IllegalStateException dialogAskForExit " + ex.getMessage());
        } catch (WindowManager.BadTokenException ex) {
            Log.e("G-Code2GRBL  GRBL UI", "BadTokenException dialog dialogAskForExit " + ex.getMessage());
        }
    }

    private void showToolChangeDialog() {
        String title = getString(R.string.confirm_toolchange_title);
        String text1 = getString(R.string.confirm_toolchange_text1);
        String text2 = getString(R.string.confirm_toolchange_text2);
        try {
            UserActionDialog dialog = UserActionDialog.newInstance(title, text1, text2);
            // A confirmation comes back as message 16 with TOOLCHANGE, which sends M00_Continue to
            // the tool-change machine.
            dialog.setHandler(uiHandler, UserActionDialog.ActionKind.TOOLCHANGE);
            dialog.show(getFragmentManager(), "dialog_toolchange");
        } catch (IllegalStateException ex) {
            Log.e("G-Code2GRBL  GRBL UI", "IllegalStateException dialogConfirmToolchange " + ex.getMessage());
        } catch (WindowManager.BadTokenException ex) {
            Log.e("G-Code2GRBL  GRBL UI", "BadTokenException dialog dialogConfirmToolchange " + ex.getMessage());
        }
    }
}
