/*
 * Shows a numbered list of stored command strings next to an editor, and sends either a fixed
 * query ($G, $$, $#) or the edited command through the hosting activity's CommandListener.
 * Selection and command text live in Preferences. Selecting a row stores its index, loads the text
 * into the editor and redraws the list so the adapter can highlight the stored index. The editor
 * background and send button change to a warning look whenever the editor text differs from the
 * stored command, and sending first saves the editor text into the selected slot. The four buttons
 * are disabled while Preferences reports a file being sent, and are refreshed on app events that
 * arrive for this fragment's page.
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

public class CommandFragment extends Fragment implements View.OnClickListener {
    /**
     * Page number of this fragment, parsed from the param1 argument. It stays -1 without
     * arguments, and then onAppEvent ignores events unless MainActivity.currentFragment is also
     * -1.
     */
    private int pageIndex = -1;
    /**
     * Tracks whether the fragment is attached and which activity hosts it. sendCommand and the
     * ready callback check it so the listener is called only between onAttach and onDetach.
     */
    private final BluetoothService connectionHolder = new BluetoothService();
    private final CursorTouchListener touchListener = new CursorTouchListener();
    private final CommandEditorActionListener editorActionListener = new CommandEditorActionListener();
    private ListView commandList;
    private EditText commandInput;
    private ArrayAdapter adapter;
    private Button dollarGButton;
    private Button dollarDollarButton;
    private Button dollarHashButton;
    private Button sendButton;
    private TextView positionText;
    /**
     * Set in onAttach from the hosting context and null until then.
     */
    private CommandListener listener = null;

    public CommandFragment() {
    }

    /**
     * param1 must hold the page index as decimal text, because onCreate parses it with
     * Integer.valueOf, which throws NumberFormatException for anything else.
     */
    public static CommandFragment newInstance(String param1, String param2) {
        CommandFragment fragment = new CommandFragment();
        Bundle args = new Bundle();
        args.putString("param1", param1);
        args.putString("param2", param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (DebugFlags.isEnabled(1)) Log.i("G-Code2GRBL      Cmd", "onAttach");
        // The host must implement CommandListener; any other context fails at once with a
        // RuntimeException instead of leaving the listener null.
        if (context instanceof CommandListener) {
            listener = (CommandListener) context;
            connectionHolder.setAttached(true);
            connectionHolder.setActivity((MainActivity)context);
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        connectionHolder.setAttached(false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (DebugFlags.isEnabled(262144L)) Log.i("G-Code2GRBL      Cmd", "onCreate");
        if (getArguments() != null) {
            pageIndex = Integer.valueOf(getArguments().getString("param1"));
        }
        // Tells the host that this fragment exists so it can route calls to it. The attach check
        // guards the listener, which is set only once onAttach has run.
        if (connectionHolder.isAttached()) {
            listener.onCommandFragmentReady(this);
        }
        // Rows draw their text through Preferences.getCommand(position), not through the adapter's
        // items, so notifyDataSetChanged is enough to show edited text.
        adapter = new CommandAdapter(getContext(), Preferences.getCommands());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (DebugFlags.isEnabled(1)) Log.i("G-Code2GRBL      Cmd", "onCreateView");
        View view = inflater.inflate(R.layout.fragment_command, container, false);

        dollarGButton = view.findViewById(R.id.VID_C_DollarG);
        dollarGButton.setOnClickListener(this);

        dollarDollarButton = view.findViewById(R.id.VID_C_DollarDollar);
        dollarDollarButton.setOnClickListener(this);

        dollarHashButton = view.findViewById(R.id.VID_C_DollarHash);
        dollarHashButton.setOnClickListener(this);

        sendButton = view.findViewById(R.id.VID_C_SendCommand);
        sendButton.setOnClickListener(this);

        positionText = view.findViewById(R.id.VID_C_Position);
		// The counter is 1-based, so stored index 0 shows as 1.
		positionText.setText(String.valueOf(Preferences.getCommandSelected()+1));

        commandInput = view.findViewById(R.id.VID_C_RawCommandText);
        commandList = view.findViewById(R.id.VID_C_Commands);
        commandList.setAdapter(adapter);
        commandList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectCommand(position);
            }
        });
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        if (DebugFlags.isEnabled(1)) Log.i("G-Code2GRBL      Cmd", "onViewCreated");
        // The views exist only after onCreateView, so the editor is filled and its listeners
        // attached here.
        commandInput.setText(Preferences.getCommand(Preferences.getCommandSelected()));
        commandInput.setOnTouchListener(touchListener);
        commandInput.setOnEditorActionListener(editorActionListener);
        updateButtons();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.VID_C_DollarG:
                sendCommand("$G");
                break;
            case R.id.VID_C_DollarDollar:
                sendCommand("$$");
                break;
            case R.id.VID_C_DollarHash:
                sendCommand("$#");
                break;
            case R.id.VID_C_SendCommand:
                // Saves the editor text into the selected slot first, so the stored value sent
                // next equals what was typed. Redrawing the list then shows the new text, and
                // updateSendState returns the editor to its normal look because the stored and
                // typed text now match.
                Preferences.setCommand(Preferences.getCommandSelected(), commandInput.getText().toString());
                sendCommand(Preferences.getCommand(Preferences.getCommandSelected()));
                adapter.notifyDataSetChanged();
                updateSendState(commandInput);
                break;
            default:
                break;
        }
    }

    /**
     * The index is stored before the redraw because CommandAdapter.getView highlights the row
     * whose position equals Preferences.getCommandSelected. The editor takes the adapter's item at
     * that position, and the counter shows position + 1, so row 4 shows 5.
     */
    private void selectCommand(int position) {
        if (DebugFlags.isEnabled(1L))
            Log.i("G-Code2GRBL      Cmd", "onClick_CommandsList " + position + " " + Preferences.getCommand(position));
        Preferences.setCommandSelected(position);
        commandList.setSelection(position);
        String item = (String) commandList.getItemAtPosition(position);
        commandInput.setText(item);
        updateSendState(commandInput);
        positionText.setText(String.valueOf(position + 1));
        adapter.notifyDataSetChanged();
    }

    /**
     * Draws each command row with its 1-based number: the selected row gets the selected theme
     * color with black text, and the others get white text. Drawing the selected row also rewrites
     * positionText. Any exception while binding is printed, and the row is still returned.
     */
    public class CommandAdapter extends ArrayAdapter<String> {
        public CommandAdapter(Context context, List<String> commands) {
            super(context, 0, commands);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.fragment_command_listview, parent, false);
            }

            try {
                TextView number = convertView.findViewById(R.id.VID_number);
                TextView tv = convertView.findViewById(R.id.VID_command);

                int color = ThemeColors.colorListViewNotSelected;
                int selectedColor = Color.WHITE;

                if (DebugFlags.isEnabled(524288L))
                    Log.i("G-Code2GRBL      Cmd", "getView " + position + " " + Preferences.getCommand(position));

                if (position == Preferences.getCommandSelected()) {
                    positionText.setText(String.valueOf(position + 1));
                    color = ThemeColors.colorListViewSelected;
                    selectedColor = Color.BLACK;
                }
                number.setText(String.valueOf(position + 1));
                tv.setBackgroundColor(color);
                tv.setTextColor(selectedColor);
                tv.setText(Preferences.getCommand(position));
            } catch (Exception e) {
                e.printStackTrace();
            }

            return convertView;
        }
    }

    /**
     * Compares the stored command of the selected slot with the editor text. Equal text restores
     * the normal background and default button. Differing text, such as stored G0 X0 and typed G0
     * X10, colors the editor and shows the yellow send button to flag an unsaved edit.
     */
    private void updateSendState(EditText myTextEdit) {
        if (Preferences.getCommand(Preferences.getCommandSelected()).equals(myTextEdit.getText().toString())) {
            myTextEdit.setBackgroundColor(ThemeColors.colorTextBackground);
            sendButton.setBackgroundResource(R.drawable.my_button_default_selector);
        }
        else {
            myTextEdit.setBackgroundColor(ThemeColors.colorTabBackgroundInfo);
            sendButton.setBackgroundResource(R.drawable.my_button_yellow_xml);
        }
    }

    /**
     * Reads the file-sending flag each time, so calling it after a send starts or stops brings all
     * four buttons in line with that state.
     */
    private void updateButtons() {
        if (Preferences.isFileSending()) {
            dollarDollarButton.setEnabled(false);
            dollarHashButton.setEnabled(false);
            dollarGButton.setEnabled(false);
            sendButton.setEnabled(false);
        }
        else {
            dollarDollarButton.setEnabled(true);
            dollarHashButton.setEnabled(true);
            dollarGButton.setEnabled(true);
            sendButton.setEnabled(true);
        }
    }

    /**
     * Acts only when MainActivity.currentFragment equals this page. File start and stop both
     * re-read the sending flag through updateButtons, and selecting the page also hides the soft
     * keyboard.
     */
    public void onAppEvent(AppEvent event) {
        if (MainActivity.currentFragment != pageIndex) {
            return;
        }
        switch(event) {

            case FRAGMENT_SELECTED:
                MathUtils.hideKeyboard(getContext());
                updateButtons();
                break;

            case SEND_FILE_START:
                updateButtons();
                break;

            case SEND_FILE_STOP:
                updateButtons();
                break;

            default:
                break;
        }
    }

    /**
     * Forwards to the host only while attached. Any exception thrown by the listener is logged and
     * dropped rather than propagated into the click handler.
     */
    private void sendCommand(String cmd) {
        if (connectionHolder.isAttached()) {
            try {
                listener.onCommandSent(cmd);
            } catch (Exception e) {
                Log.e("G-Code2GRBL      Cmd", "interface not initialized " + e.getMessage());
            }
        }
    }

    /**
     * On the keyboard's Done action, hides the cursor and refreshes the unsaved-edit highlight.
     * Returning false leaves the event unconsumed, so the default handling still runs.
     */
    private class CommandEditorActionListener implements TextView.OnEditorActionListener {
        public CommandEditorActionListener() {
        }

        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                if (DebugFlags.isEnabled(4294967296L))
                    Log.i("G-Code2GRBL      Cmd", "MyEditorActionListener hide cursor = " + commandInput.getText().toString());
                commandInput.setCursorVisible(false);
                updateSendState(commandInput);
            }
            return false;
        }
    }

    /**
     * Implemented by the hosting activity: onCommandFragmentReady is called from onCreate, and
     * onCommandSent receives each command string to send.
     */
    public interface CommandListener {
    	void onCommandFragmentReady(CommandFragment fragment);
        void onCommandSent(String message);
    }
}
