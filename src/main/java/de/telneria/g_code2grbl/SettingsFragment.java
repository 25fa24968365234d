/*
 * Shows the app's preferences as text fields, switches and buttons and writes them back to
 * Preferences. A text field is saved only when editing ends, through the IME done action or loss
 * of focus, and every save or click rereads all views from Preferences in updateViews, so the
 * screen shows stored values rather than raw typed text. The connection object serves here only to
 * record the attached flag and the hosting MainActivity, from which updateViews pulls the working
 * position for the laser offset button. Events leave through SettingsListener, implemented by the
 * host, and arrive through onEvent.
 */
package de.telneria.g_code2grbl;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import java.util.List;
import java.util.Locale;

public class SettingsFragment extends Fragment implements View.OnClickListener {
    /**
     * Carries this page's index as a decimal string, read back in onCreate.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    /**
     * Index of this page among the activity's fragments, -1 until set from the arguments; onEvent
     * compares it with MainActivity.currentFragment.
     */
    private int settingsIndex = -1;
    private ScrollView scrollView;
    private EditText jogMinSpeed;
    private EditText jogMaxSpeed;
    private EditText jogPlannerBuffer;
    private EditText jogCommandsPerSecond;
    private EditText jogSingleStep;
    private EditText pollInterval;
    private EditText fileExtension;
    private EditText probeWayDown;
    private EditText probeOffset;
    private EditText probeSpeed;
    private EditText probeMoveUp;
    private TextView machinePosX;
    private TextView machinePosY;
    private TextView machinePosPrefX;
    private TextView machinePosPrefY;
    private TextView jogMinDistance;
    private TextView jogMaxDistance;
    /**
     * "?" marks an unknown coordinate; while either one is "?" the laser button stays disabled.
     */
    private String workPosX = "?";
    private String workPosY = "?";
    private Button laserButton;
    private Switch useG38_4Switch;
    private Switch bluetoothSwitch;
    private Switch abortOnErrorSwitch;
    private Switch convertM06Switch;
    private Switch consoleStyleSwitch;
    private TextView use38TextView;
    private TextView consoleStyleText;

    /**
     * Each handler instance is shared by all eleven text fields; the editor and focus handlers
     * identify the field from the view they receive.
     */
    private final CursorTouchListener touchHandler = new CursorTouchListener();
    private final EditorActionHandler editorActionHandler = new EditorActionHandler();
    private final FocusChangeHandler focusHandler = new FocusChangeHandler();
    /**
     * Used in this class only to record whether the fragment is attached and which MainActivity
     * hosts it.
     */
    private final BluetoothService connection = new BluetoothService();
    /**
     * Set in onAttach from the host context; each call on it in this class is guarded by the
     * attached flag.
     */
    private SettingsListener listener;

    public SettingsFragment() {
        // Required empty public constructor
    }

    /**
     * param1 must be an integer string, since onCreate converts it with Integer.valueOf, which
     * throws NumberFormatException for anything else.
     */
    public static SettingsFragment newInstance(String param1, String param2) {
        SettingsFragment fragment = new SettingsFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (DebugFlags.isEnabled(1L)) {
            Log.i("G-Code2GRBL Settings", "onCreate");
        }

        if (getArguments() != null) {
            settingsIndex = Integer.valueOf(getArguments().getString(ARG_PARAM1));
        }
        // onAttach runs before onCreate, so listener is already set here and the host receives
        // this fragment through onAttached.
        if (connection.isAttached()) {
            listener.onAttached(this);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (DebugFlags.isEnabled(1L)) {
            Log.i("G-Code2GRBL Settings", "onCreateView");
        }
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_settings, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        if (DebugFlags.isEnabled(1L)) {
            Log.i("G-Code2GRBL Settings", "onViewCreated");
        }

        scrollView = view.findViewById(R.id.VID_SE_ScrollView);
        jogMinSpeed = view.findViewById(R.id.VID_SE_JogMinSpeed);
        jogMaxSpeed = view.findViewById(R.id.VID_SE_JogMaxSpeed);
        jogPlannerBuffer = view.findViewById(R.id.VID_SE_JogPlannerBuffer);
        jogCommandsPerSecond = view.findViewById(R.id.VID_SE_JogCommandsPerSecond);
        jogSingleStep = view.findViewById(R.id.VID_SE_JogSingleStep);
        pollInterval = view.findViewById(R.id.VID_SE_PollInterval);
        fileExtension = view.findViewById(R.id.VID_SE_FileExtension);

        probeWayDown = view.findViewById(R.id.VID_SE_ProbeWayDown);
        probeOffset = view.findViewById(R.id.VID_SE_ProbeOffset);
        probeSpeed = view.findViewById(R.id.VID_SE_ProbeSpeed);
        probeMoveUp = view.findViewById(R.id.VID_SE_ProbeMoveUp);

        // Every text field gets the same touch, focus and editor handlers; a new field must be
        // added to all three lists and to saveField and updateViews to be both saved and shown.
        jogMinSpeed.setOnTouchListener(touchHandler);
        jogMaxSpeed.setOnTouchListener(touchHandler);
        jogPlannerBuffer.setOnTouchListener(touchHandler);
        jogCommandsPerSecond.setOnTouchListener(touchHandler);
        jogSingleStep.setOnTouchListener(touchHandler);
        pollInterval.setOnTouchListener(touchHandler);
        fileExtension.setOnTouchListener(touchHandler);
        probeWayDown.setOnTouchListener(touchHandler);
        probeOffset.setOnTouchListener(touchHandler);
        probeSpeed.setOnTouchListener(touchHandler);
        probeMoveUp.setOnTouchListener(touchHandler);

        jogMinSpeed.setOnFocusChangeListener(focusHandler);
        jogMaxSpeed.setOnFocusChangeListener(focusHandler);
        jogPlannerBuffer.setOnFocusChangeListener(focusHandler);
        jogCommandsPerSecond.setOnFocusChangeListener(focusHandler);
        jogSingleStep.setOnFocusChangeListener(focusHandler);
        pollInterval.setOnFocusChangeListener(focusHandler);
        fileExtension.setOnFocusChangeListener(focusHandler);
        probeWayDown.setOnFocusChangeListener(focusHandler);
        probeOffset.setOnFocusChangeListener(focusHandler);
        probeSpeed.setOnFocusChangeListener(focusHandler);
        probeMoveUp.setOnFocusChangeListener(focusHandler);

        jogMinSpeed.setOnEditorActionListener(editorActionHandler);
        jogMaxSpeed.setOnEditorActionListener(editorActionHandler);
        jogPlannerBuffer.setOnEditorActionListener(editorActionHandler);
        jogCommandsPerSecond.setOnEditorActionListener(editorActionHandler);
        jogSingleStep.setOnEditorActionListener(editorActionHandler);
        pollInterval.setOnEditorActionListener(editorActionHandler);
        fileExtension.setOnEditorActionListener(editorActionHandler);
        probeWayDown.setOnEditorActionListener(editorActionHandler);
        probeOffset.setOnEditorActionListener(editorActionHandler);
        probeSpeed.setOnEditorActionListener(editorActionHandler);
        probeMoveUp.setOnEditorActionListener(editorActionHandler);

        machinePosX = view.findViewById(R.id.VID_ST_MachinePositionX);
        machinePosY = view.findViewById(R.id.VID_ST_MachinePositionY);
        machinePosPrefX = view.findViewById(R.id.VID_ST_MachinePositionPrefX);
        machinePosPrefY = view.findViewById(R.id.VID_ST_MachinePositionPrefY);
        jogMinDistance = view.findViewById(R.id.VID_SE_JogMinDistance);
        jogMaxDistance = view.findViewById(R.id.VID_SE_JogMaxDistance);

        Button defaultButton = view.findViewById(R.id.VID_SB_SetToDefault);

        laserButton = view.findViewById(R.id.VID_SB_Laser);

        consoleStyleSwitch = view.findViewById(R.id.VID_SW_ConsoleStyle);
        useG38_4Switch = view.findViewById(R.id.VID_SW_ProbeUseG38_4);
        bluetoothSwitch = view.findViewById(R.id.VID_SW_Bluetooth);
        abortOnErrorSwitch = view.findViewById(R.id.VID_SW_AbortOnError);
        convertM06Switch = view.findViewById(R.id.VID_SW_ConvertM06);

        use38TextView = view.findViewById(R.id.VID_TV_Use_G38_4);
        consoleStyleText = view.findViewById(R.id.VID_TV_ConsoleStyle);

        // Runs only after every view field above is assigned, since it writes to each of them.
        updateViews();

        defaultButton.setOnClickListener(this);
        laserButton.setOnClickListener(this);
        consoleStyleSwitch.setOnClickListener(this);
        useG38_4Switch.setOnClickListener(this);
        bluetoothSwitch.setOnClickListener(this);
        abortOnErrorSwitch.setOnClickListener(this);
        convertM06Switch.setOnClickListener(this);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (DebugFlags.isEnabled(1L)) {
            Log.i("G-Code2GRBL Settings", "onAttach");
        }

        // The host must implement SettingsListener or attaching throws; the cast to MainActivity
        // below also requires it to be that activity.
        if (context instanceof SettingsListener) {
            listener = (SettingsListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
        // This flag gates every later use of listener and of the activity's working position.
        connection.setAttached(true);
        connection.setActivity((MainActivity) context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (DebugFlags.isEnabled(1L)) {
            Log.i("G-Code2GRBL Settings", "onDetach");
        }
        // Clearing the flag stops notifyActivity and updateViews from reaching the activity after
        // detach; listener itself keeps its reference.
        connection.setAttached(false);
    }

    @Override
    public void onClick(View v) {
        // Each case writes one preference from the clicked control's current state; the views are
        // refreshed after the switch.
        switch (v.getId()) {
            case R.id.VID_SB_SetToDefault:
                Preferences.applyDefaults();
                break;
            case R.id.VID_SB_Laser:
                // Stores the current working position as the laser offset; the button is enabled
                // only when both coordinates are known.
                Preferences.setLaserOffset(workPosX, workPosY);
                break;

            case R.id.VID_SW_ProbeUseG38_4:
                Preferences.setProbeUseG38_4(useG38_4Switch.isChecked());
                if (Preferences.isProbeUseG38_4()) {
                    use38TextView.setText("G38.2 & G38.4");
                } else {
                    use38TextView.setText("G38.2");
                }
                break;

            case R.id.VID_SW_Bluetooth:
                Preferences.setBluetoothAutoConnect(bluetoothSwitch.isChecked());
                break;
            case R.id.VID_SW_AbortOnError:
                Preferences.setAbortOnError(abortOnErrorSwitch.isChecked());
                break;
            case R.id.VID_SW_ConvertM06:
                Preferences.setConvertM06(convertM06Switch.isChecked());
                break;
            case R.id.VID_SW_ConsoleStyle:
                Preferences.setConsoleStyleWithIcons(consoleStyleSwitch.isChecked());
                // notifyActivity reaches the listener only while attached, letting the activity
                // react to the new console style.
                notifyActivity(AppEvent.CONSOLE_STYLE_CHANGED);
                if (Preferences.isConsoleStyleWithIcons()) {
                    consoleStyleText.setText(R.string.set_with_icons);
                } else {
                    consoleStyleText.setText(R.string.set_only_text);
                }
                break;
        }
        // Clearing focus from the scroll view takes it off any focused text field, which fires
        // FocusChangeHandler for that field before the views are refreshed.
        scrollView.clearFocus();
        updateViews();
    }

    private void updateViews() {
        // Every field is rewritten from Preferences, so each one shows the stored value rather
        // than the typed text.
        jogMinSpeed.setText(String.valueOf(Preferences.getJogMinSpeed()));
        jogMaxSpeed.setText(String.valueOf(Preferences.getJogMaxSpeed()));
        jogPlannerBuffer.setText(String.valueOf(Preferences.getJogPlannerBuffer()));
        jogCommandsPerSecond.setText(String.valueOf(Preferences.getJogCommandsPerSecond()));
        jogSingleStep.setText(String.valueOf(Preferences.getJogSingleStep()));
        pollInterval.setText(String.valueOf(Preferences.getPollingInterval()));
        fileExtension.setText(Preferences.getFileExtension());
        probeWayDown.setText(String.valueOf(Preferences.getProbeWayDown()));
        probeOffset.setText(String.valueOf(Preferences.getProbeOffset()));
        probeSpeed.setText(String.valueOf(Preferences.getProbeSpeed()));
        probeMoveUp.setText(String.valueOf(Preferences.getProbeMoveUp()));

        // A move-up distance smaller than the probe offset gets a red background; this is only a
        // warning, as saveField has already stored the value.
        if (Preferences.getProbeMoveUp() < Preferences.getProbeOffset()) {
            probeMoveUp.setBackgroundColor(Color.RED);
        } else {
            probeMoveUp.setBackgroundColor(ThemeColors.colorTextBackground);
        }

        useG38_4Switch.setChecked(Preferences.isProbeUseG38_4());
        bluetoothSwitch.setChecked(Preferences.isBluetoothAutoConnect());
        abortOnErrorSwitch.setChecked(Preferences.isAbortOnError());
        convertM06Switch.setChecked(Preferences.isConvertM06());

        consoleStyleSwitch.setChecked(Preferences.isConsoleStyleWithIcons());
        if (Preferences.isConsoleStyleWithIcons()) {
            consoleStyleText.setText(R.string.set_with_icons);
        } else {
            consoleStyleText.setText(R.string.set_only_text);
        }

        if (Preferences.isProbeUseG38_4()) {
            use38TextView.setText("G38.2 & G38.4");
        } else {
            use38TextView.setText("G38.2");
        }

        // Expects the activity to return at least two entries, X first and Y second; while
        // detached, the last known values are kept.
        if (connection.isAttached()) {
            List<String> list = connection.getActivity().getWorkingPosition();
            workPosX = list.get(0);
            workPosY = list.get(1);

            if (DebugFlags.isEnabled(262144L)) {
                Log.i("G-Code2GRBL Settings", "showSettings() work positions updated X: " + workPosX + " Y: " + workPosY);
            }
        }

        if (workPosX.equals("?") || workPosY.equals("?")) {
            laserButton.setEnabled(false);
        } else {
            laserButton.setEnabled(true);
        }

        // X is shown in red and Y in dark green, both for the live position and for the stored
        // laser offset.
        machinePosX.setText(GcodeUtils.highlight(workPosX, ThemeColors.redSpan));
        machinePosY.setText(GcodeUtils.highlight(workPosY, ThemeColors.grblDarkGreenSpan));
        machinePosPrefX.setText(GcodeUtils.highlight(Preferences.getLaserOffsetX(), ThemeColors.redSpan));
        machinePosPrefY.setText(GcodeUtils.highlight(Preferences.getLaserOffsetY(), ThemeColors.grblDarkGreenSpan));

        // The feed scale is refreshed first; then the minimum and maximum jog speeds are converted
        // into the distances shown beside them, with two decimals in the device locale, e.g.
        // "mm/min ➔ (0.50 mm)" or with a decimal comma.
        JogGestureController.updateFeedScale();
        jogMinDistance.setText(String.format(Locale.getDefault(), "mm/min \u2794 (%.2f mm)",
                JogGestureController.toDistance(Preferences.getJogMinSpeed())));
        jogMaxDistance.setText(String.format(Locale.getDefault(), "mm/min \u2794 (%.2f mm)",
                JogGestureController.toDistance(Preferences.getJogMaxSpeed())));
    }

    private void saveField(EditText view) {
        // Fields are matched by identity; the current preference is passed to parseOrDefault as
        // its fallback value.
        if (view == jogMinSpeed) {
            Preferences.setJogMinSpeed(MathUtils.parseOrDefault(jogMinSpeed.getText().toString(), Preferences.getJogMinSpeed()));
        }
        if (view == jogMaxSpeed) {
            Preferences.setJogMaxSpeed(MathUtils.parseOrDefault(jogMaxSpeed.getText().toString(), Preferences.getJogMaxSpeed()));
        }
        if (view == jogPlannerBuffer) {
            Preferences.setJogPlannerBuffer(MathUtils.parseOrDefault(jogPlannerBuffer.getText().toString(), Preferences.getJogPlannerBuffer()));
        }
        if (view == jogCommandsPerSecond) {
            Preferences.setJogCommandsPerSecond(MathUtils.parseOrDefault(jogCommandsPerSecond.getText().toString(), Preferences.getJogCommandsPerSecond()));
        }
        if (view == jogSingleStep) {
            Preferences.setJogSingleStep(MathUtils.parseOrDefault(jogSingleStep.getText().toString(), Preferences.getJogSingleStep()));
        }
        if (view == pollInterval) {
            Preferences.setPollingInterval(MathUtils.parseOrDefault(pollInterval.getText().toString(), Preferences.getPollingInterval()));
        }
        if (view == fileExtension) {
            // The extension is stored exactly as typed, with no parsing.
            Preferences.setFileExtension(fileExtension.getText().toString());
        }
        if (view == probeWayDown) {
            Preferences.setProbeWayDown(MathUtils.parseOrDefault(probeWayDown.getText().toString(), Preferences.getProbeWayDown()));
        }
        if (view == probeOffset) {
            Preferences.setProbeOffset(MathUtils.parseOrDefault(probeOffset.getText().toString(), Preferences.getProbeOffset()));
        }
        if (view == probeSpeed) {
            Preferences.setProbeSpeed(MathUtils.parseOrDefault(probeSpeed.getText().toString(), Preferences.getProbeSpeed()));
        }
        if (view == probeMoveUp) {
            Preferences.setProbeMoveUp(MathUtils.parseOrDefault(probeMoveUp.getText().toString(), Preferences.getProbeMoveUp()));
        }
        // Refreshing here shows the stored value in the field and updates dependent labels such as
        // the red probe warning and the jog distances.
        updateViews();
    }

    private void notifyActivity(AppEvent event) {
        // Without an attached host the event is dropped.
        if (connection.isAttached())
            listener.onEvent(event);
    }

    public void onEvent(AppEvent newEvent) {
        // Events are handled only while this page is the current fragment; FRAGMENT_SELECTED then
        // closes the soft keyboard.
        if (MainActivity.currentFragment == settingsIndex) {
            switch (newEvent) {
                case FRAGMENT_SELECTED:
                    MathUtils.hideKeyboard(getContext());
                    break;
                default:
                    break;
            }
        }
    }

    private class EditorActionHandler implements TextView.OnEditorActionListener {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            if (DebugFlags.isEnabled(4294967296L)) {
                Log.i("G-Code2GRBL Settings", "MyEditorActionListener actionID = " + actionId
                        + " KeyEvent = " + event + " text " + v.getText());
            }

            // Only the done action saves; returning false leaves the action unconsumed, so the
            // editor's default handling still runs.
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                saveField((EditText) v);
                v.setCursorVisible(false);
            }
            return false;
        }
    }

    private class FocusChangeHandler implements View.OnFocusChangeListener {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // Losing focus saves the field, which covers edits left without pressing done.
            if (!hasFocus) {
                if (DebugFlags.isEnabled(4294967296L)) {
                    Log.i("G-Code2GRBL Settings", "MyOnFocusChangeListener focus lost " + v);
                }
                saveField((EditText) v);
                ((EditText) v).setCursorVisible(false);
            }
        }
    }

    /**
     * Implemented by the host activity: onEvent receives events such as CONSOLE_STYLE_CHANGED, and
     * onAttached receives this fragment from onCreate when it is attached.
     */
    public interface SettingsListener {
        void onEvent(AppEvent newEvent);

        void onAttached(SettingsFragment fragment);
    }

}
