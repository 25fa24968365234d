/*
 * Lists the paired Bluetooth devices, lets the user pick one as the target stored in Preferences,
 * and connects to or disconnects from it through the BluetoothConnection obtained from the hosting
 * MainActivity. updateUi is the central refresh: from the adapter state, target pairing and
 * connection state it sets the status text, the button label and color, and whether the list can
 * be tapped, and it posts events to the host. connectOrDisconnect runs the same checks and asks
 * the system to enable Bluetooth when it is off. On the first view creation it may connect
 * automatically when Preferences allows. Host events for this page re-run updateUi or only the
 * button enabling.
 */
package de.telneria.g_code2grbl;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class ConnectFragment extends Fragment {
    /**
     * Holds the attach state and host activity; postEvent and the ready callback reach the
     * listener only while attached.
     */
    private final BluetoothService connectionHolder = new BluetoothService();
    private int pageIndex = -1;
    private TextView statusText;
    /**
     * Fetched from the host in onCreate and left null if the fragment was not attached then. With
     * a null connection, updateUi posts a toast and connectOrDisconnect neither connects nor
     * disconnects.
     */
    private BluetoothConnection connection = null;
    /**
     * Backing list shared with DeviceAdapter. loadPairedDevices clears and refills it in place, so
     * the adapter keeps seeing the same list.
     */
    private List<BluetoothDeviceItem> devices;
    private BluetoothAdapter bluetoothAdapter;
    private ArrayAdapter deviceAdapter;
    private ListView deviceList;
    private Button bluetoothButton;
    private ConnectListener listener;
    /**
     * Counts view creations since the last onCreate. Only the first may auto-connect, so a view
     * rebuilt for the same fragment instance does not start another attempt.
     */
    private int createCount = 0;

    public ConnectFragment() {
    }

    /**
     * param1 must be decimal text because onCreate parses it as the page index with
     * Integer.valueOf.
     */
    public static ConnectFragment newInstance(String param1, String param2) {
        ConnectFragment fragment = new ConnectFragment();
        Bundle args = new Bundle();
        args.putString("param1", param1);
        args.putString("param2", param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        createCount = 0;
        if (DebugFlags.isEnabled(1)) Log.i("G-Code2GRBL  CONNECT", "onCreate called");
        if (getArguments() != null) {
            pageIndex = Integer.valueOf(getArguments().getString("param1"));
        }
        if (connectionHolder.isAttached()) {
            listener.onConnectFragmentReady(this);
            // The connection state object comes from the host activity; this fragment reads it and
            // drives connect and disconnect on it.
            connection = connectionHolder.getActivity().getGrblStatus();
        }
        // getDefaultAdapter returns null on hardware without Bluetooth, and later uses of
        // bluetoothAdapter check for that.
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        devices = new ArrayList<BluetoothDeviceItem>();
    }

    /**
     * Tells an automatic start-up attempt apart from a user tap. Only a tap may disconnect, and
     * the kind of trigger is passed on to connect.
     */
    private enum ConnectTrigger {
        AUTO_CONNECT,
        BUTTON_CLICK
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (DebugFlags.isEnabled(1)) Log.i("G-Code2GRBL  CONNECT", "onCreateView");
        View view = inflater.inflate(R.layout.fragment_connect, container, false);
        statusText = view.findViewById(R.id.VID_BT_Status);
        deviceList = view.findViewById(R.id.VID_BT_ListView);
        deviceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onDeviceClicked(position);
            }
        });

        bluetoothButton = view.findViewById(R.id.VID_M_BluetoothButton);
        // Posted so it runs after layout, when the button's height is known. The icon is sized to
        // a square of half that height, so a 96-pixel button gets a 48 by 48 icon.
        view.post(new Runnable() {
            synchronized public void run() {
                Drawable logo = null;
                try {
                    logo = ContextCompat.getDrawable(getActivity(), R.drawable.ic_bluetooth);
                } catch (Exception e) {
                    Log.e("G-Code2GRBL  CONNECT", "Fragment Connect Exception getDrawable: " + e.getMessage());
                }
                if (logo != null) {
                    logo.setBounds(0, 0, bluetoothButton.getHeight() / 2, bluetoothButton.getHeight() / 2);
                    bluetoothButton.setCompoundDrawables(logo, null, null, null);
                }
            }
        });
        bluetoothButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                connectOrDisconnect(ConnectTrigger.BUTTON_CLICK);
            }
        });
        deviceAdapter = new DeviceAdapter(getContext(), devices);
        deviceList.setAdapter(deviceAdapter);
        loadPairedDevices();

        // Post-increment makes this true only on the first view creation after onCreate reset the
        // counter. Auto-connect also requires the disclaimer to be accepted.
        if (createCount++ == 0) {
            if (Preferences.isBluetoothAutoConnect() && Preferences.isDisclaimerAccepted()) {
                connectOrDisconnect(ConnectTrigger.AUTO_CONNECT);
            }
        }
        updateUi();
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        if (DebugFlags.isEnabled(1)) Log.i("G-Code2GRBL  CONNECT", "onViewCreated");
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof ConnectListener) {
            listener = (ConnectListener) context;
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
        if (DebugFlags.isEnabled(1)) Log.i("G-Code2GRBL  CONNECT", "onDetach");
    }

    @Override
    public void onStart() {
        super.onStart();
        // Redraws the rows when the fragment starts again, so the highlight matches the currently
        // stored target.
        deviceAdapter.notifyDataSetChanged();
        if (DebugFlags.isEnabled(1)) Log.i("G-Code2GRBL  CONNECT", "onStart");
    }

    @Override
    public void onResume() {
        super.onResume();
        if (DebugFlags.isEnabled(1)) Log.i("G-Code2GRBL  CONNECT", "onResume");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (DebugFlags.isEnabled(1)) Log.i("G-Code2GRBL  CONNECT", "onDestroy");
    }

    /**
     * Refreshes first and then walks the checks in order. With no adapter it does nothing. With
     * Bluetooth off it launches the system enable request with request code 1. Otherwise it needs
     * a connection object, an enabled adapter in it, and a paired device matching the stored
     * target address. When connected, only a button tap disconnects, so auto-connect never drops a
     * live link. When not connected, it connects if the disclaimer is accepted and otherwise asks
     * the host to switch to the help page.
     */
    private void connectOrDisconnect(ConnectTrigger trigger) {
        updateUi();
        if (bluetoothAdapter != null) {
            if (bluetoothAdapter.isEnabled()) {
				
                if (connection != null) {
                    if (connection.isAdapterEnabled()) {
                        if (connection.findBondedDevice(Preferences.getBluetoothTargetAddress()) != null) {
                            if (connection.isConnected()) {
                                if (trigger == ConnectTrigger.BUTTON_CLICK) {
                                    connection.disconnect();
                                    updateUi();
                                }
                            } else {
                                if (Preferences.isDisclaimerAccepted()) {
                                    connection.connect(connection.findBondedDevice(Preferences.getBluetoothTargetAddress()), trigger == ConnectTrigger.AUTO_CONNECT);
                                    updateUi();
                                } else {
                                    postEvent(AppEvent.CHANGE_FRAGMENT_TO_HELP);
                                }
                            }
                        }
                    }
                }
            } else {
                Intent enableBTIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableBTIntent, 1);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (DebugFlags.isEnabled(1)) Log.i("G-Code2GRBL  CONNECT", "onActivityResult " + requestCode);
        // Request code 1 is the enable-Bluetooth request from connectOrDisconnect. The UI and
        // paired list are reloaded whatever the result code, so both a refused and a granted
        // request are reflected.
        if (requestCode == 1) // bluetooth
        {
            updateUi();
            loadPairedDevices();
        }
    }

    /**
     * Stores both the name and the address of the tapped row as the target. The address drives the
     * pairing lookup and connecting, while row highlighting compares names.
     */
    private void onDeviceClicked(int position) {
        BluetoothDeviceItem dev = (BluetoothDeviceItem) deviceList.getItemAtPosition(position);
        deviceList.setSelection(position);
        Preferences.setBluetoothTargetName(dev.getName());
        Preferences.setBluetoothTargetAddress(dev.getAddress());
        updateUi();
    }

    public class DeviceAdapter extends ArrayAdapter<BluetoothDeviceItem> {
        public DeviceAdapter(Context context, List<BluetoothDeviceItem> items) {
            super(context, 0, items);
        }

        /**
         * Counts the fragment's devices list, the same list passed to the constructor, so a refill
         * in loadPairedDevices shows after notifyDataSetChanged.
         */
        @Override
        public int getCount() {
            return devices.size();
        }

        /**
         * Dims every row to half opacity while the list is disabled, which updateUi does when
         * connected or connecting. It highlights the row whose name equals the stored target name,
         * with black text on the selected color. Binding errors are printed, and the row is still
         * returned.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.fragment_connect_listview_item, parent, false);
            }

            try {
                TextView deviceName = convertView.findViewById(R.id.VID_bt_device_name);
                TextView deviceMac = convertView.findViewById(R.id.VID_bt_device_mac);

                int color = Color.WHITE;
                int selectedColor = ThemeColors.colorListViewNotSelected;

                if (DebugFlags.isEnabled(1048576L)) {
                    Log.i("G-Code2GRBL  CONNECT", "getView " + position + " " + devices.get(position).getName());
                }

                convertView.setAlpha(deviceList.isEnabled() ? 1.0f : 0.5f);

                if (Preferences.getBluetoothTargetName().equals(devices.get(position).getName())) {
                    color = Color.BLACK;
                    selectedColor = ThemeColors.colorListViewSelected;
                }

                deviceName.setBackgroundColor(selectedColor);
                deviceMac.setBackgroundColor(selectedColor);

                deviceName.setTextColor(color);
                deviceMac.setTextColor(color);

                deviceName.setText(devices.get(position).getName());
                deviceMac.setText(devices.get(position).getAddress());
            } catch (Exception e) {
                e.printStackTrace();
            }

            return convertView;
        }
    }

    /**
     * An immutable name and address pair for one list row, also used for the placeholder rows that
     * loadPairedDevices adds.
     */
    public class BluetoothDeviceItem {
        final String name;
        final String address;

        public BluetoothDeviceItem(String name, String address) {
            this.name = name;
            this.address = address;

        }

        public String getName() {
            return name;
        }

        public String getAddress() {
            return address;
        }
    }

    private void setBluetoothButton(String text, int resid) {
        bluetoothButton.setText(text);
        bluetoothButton.setBackgroundResource(resid);
    }

    /**
     * The list is enabled first and disabled only in the connected and connecting branches.
     * Besides drawing, it posts events to the host: BLUETOOTH_CONNECTING while connecting, a TOAST
     * when no connection object exists, and BLUETOOTH_DISCONNECTED when Bluetooth is off. Without
     * an adapter only the status text changes, and updateButtonEnabled then disables the button.
     * The final notify redraws the rows so their opacity follows the list's enabled state.
     */
    private void updateUi() {
        if (bluetoothAdapter == null) {
            statusText.setText(R.string.con_your_tablet_does_not_support_bt);
        } else {
            deviceList.setEnabled(true);
            if (bluetoothAdapter.isEnabled()) {
                statusText.setText(R.string.con_enabled);
                if (connection != null) {
                    if (connection.isAdapterEnabled()) {
                        if (connection.findBondedDevice(Preferences.getBluetoothTargetAddress()) == null) {
                            setBluetoothButton(getString(R.string.con_select_bluetooth_device), R.drawable.my_button_yellow_xml);
                        } else if (connection.isConnected()) {
                            setBluetoothButton(getString(R.string.con_disconnect_bluetooth), R.drawable.my_button_default_selector);
                            deviceList.setEnabled(false);
                        } else if (connection.isConnecting()) {
                            postEvent(AppEvent.BLUETOOTH_CONNECTING);
                            setBluetoothButton(getString(R.string.con_connecting_to) + Preferences.getBluetoothTargetName(), R.drawable.my_button_default_selector);
                            deviceList.setEnabled(false);
                        } else {
                            setBluetoothButton(getString(R.string.con_connect_to) + Preferences.getBluetoothTargetName(), R.drawable.my_button_yellow_xml);
                        }
                    } else {
                        setBluetoothButton(getString(R.string.con_enable_bluetooth), R.drawable.my_button_red_xml);
                    }
                } else {
                    postEvent(AppEvent.TOAST,getString(R.string.con_no_bluetooth_info));
                }
            } else {
                statusText.setText(R.string.con_disabled);
                postEvent(AppEvent.BLUETOOTH_DISCONNECTED);
                setBluetoothButton(getString(R.string.con_enable_bluetooth), R.drawable.my_button_red_xml);
            }
        }
        updateButtonEnabled();
        deviceAdapter.notifyDataSetChanged();
    }

    /**
     * Disables the button while a file is being sent, when the device has no Bluetooth adapter, or
     * while a connection attempt is in progress. A null connection counts as not connecting.
     */
    private void updateButtonEnabled() {
        boolean connecting = false;
        if (connection != null) {
            connecting = connection.isConnecting();
        }
        if (Preferences.isFileSending() || bluetoothAdapter == null || connecting) {
            bluetoothButton.setEnabled(false);
        } else {
            bluetoothButton.setEnabled(true);
        }
    }

    /**
     * Rebuilds the list in place, so it never ends up empty. Without an adapter it holds a single
     * not-supported entry. Otherwise it holds one entry per bonded device, or a single placeholder
     * entry made of two message strings when none are paired.
     */
    private void loadPairedDevices() {
        if (bluetoothAdapter == null) {
            devices.clear();
            devices.add(new BluetoothDeviceItem(getString(R.string.con_bluetooth_not_supported), " "));
            deviceAdapter.notifyDataSetChanged();
            if (DebugFlags.isEnabled(4096L)) Log.i("G-Code2GRBL  CONNECT", "Bluetooth not supported");
        } else {
            Set<BluetoothDevice> bondedDevices = bluetoothAdapter.getBondedDevices();
            devices.clear();
            for (BluetoothDevice device : bondedDevices) {
                devices.add(new BluetoothDeviceItem(device.getName(), device.getAddress()));
            }
            if (devices.size() == 0) {
                devices.add(new BluetoothDeviceItem(getString(R.string.con_bluetooth_no_devices), getString(R.string.con_bluetooth_no_devices_2)));
            }
            deviceAdapter.notifyDataSetChanged();
            if (DebugFlags.isEnabled(4096L))
                Log.i("G-Code2GRBL  CONNECT", "getPairedBT entries " + devices.size() + " LV " + deviceList.getCount());
        }
    }

    private void postEvent(AppEvent event) {
        postEvent(event,null);
    }

    /**
     * Reaches the host only while attached; the one-argument form sends a null message.
     */
    private void postEvent(AppEvent event, String s) {
        if (connectionHolder.isAttached()) {
            listener.onEvent(event,s);
        }
    }

    /**
     * Ignores events unless this fragment's page is current. File start and stop refresh only the
     * button, while page selection and connection changes redraw everything.
     */
    public void onAppEvent(AppEvent event) {
        if (MainActivity.currentFragment != pageIndex) {
            return;
        }
        switch(event) {
            case FRAGMENT_SELECTED:
                updateUi();
                break;

            case SEND_FILE_START:
                updateButtonEnabled();
                break;

            case SEND_FILE_STOP:
                updateButtonEnabled();
                break;

            case BLUETOOTH_CONNECTED:
                updateUi();
                break;

            case BLUETOOTH_DISCONNECTED:
                updateUi();
                break;

            default:
                break;
        }
    }
	
    /**
     * Implemented by the host: onConnectFragmentReady is called from onCreate, and onEvent
     * receives the posted events with an optional message.
     */
    public interface ConnectListener {
        void onEvent(AppEvent event, String message);
		void onConnectFragmentReady(ConnectFragment fragment);
    }
}
