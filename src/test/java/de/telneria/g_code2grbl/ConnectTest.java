package de.telneria.g_code2grbl;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static de.telneria.g_code2grbl.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ConnectTest extends AppTestBase {

    /**
     * Renders row `position` through the adapter and reads its device name text.
     */
    private static String deviceName(ListView list, int position) {
        View item = list.getAdapter().getView(position, null, list);
        return ((TextView) item.findViewById(R.id.VID_bt_device_name)).getText().toString();
    }

    @Test
    public void connectTabListsThePairedDevicesAndStoresTheChosenOne() {
        grbl = new GrblStandIn();
        app = new AppDriver();
        app.showPage(0);

        assertEquals("Bluetooth is enabled", app.text(R.id.VID_BT_Status));
        assertEquals("select Bluetooth device", app.text(R.id.VID_M_BluetoothButton));
        ListView list = app.view(R.id.VID_BT_ListView);
        assertEquals(1, list.getCount());
        assertEquals("GRBL", deviceName(list, 0));

        // Choosing the device stores its name and address. It also colours the row as selected and
        // changes the button from "select Bluetooth device" to "connect to GRBL".
        AppDriver.clickItem(list, 0);
        assertEquals("GRBL", Preferences.getBluetoothTargetName());
        assertEquals(GrblStandIn.ADDRESS, Preferences.getBluetoothTargetAddress());
        View item = list.getAdapter().getView(0, null, list);
        assertEquals(ThemeColors.colorListViewSelected,
                ((ColorDrawable) item.findViewById(R.id.VID_bt_device_name).getBackground()).getColor());
        assertEquals("connect to GRBL", app.text(R.id.VID_M_BluetoothButton));
    }

    @Test
    public void withoutPairedDevicesTheListSaysNoDevices() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        app = new AppDriver();
        app.showPage(0);

        ListView list = app.view(R.id.VID_BT_ListView);
        assertEquals(1, list.getCount());
        assertEquals("no devices", deviceName(list, 0));
    }

    @Test
    public void withBluetoothOffTheButtonAsksAndroidToEnableIt() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        app = new AppDriver();
        app.showPage(0);

        assertEquals("Bluetooth is disabled", app.text(R.id.VID_BT_Status));
        assertEquals("enable Bluetooth", app.text(R.id.VID_M_BluetoothButton));
        // With Bluetooth off, the button starts an activity for a result with
        // ACTION_REQUEST_ENABLE; the shadow keeps it as the next started activity.
        app.click(R.id.VID_M_BluetoothButton);
        Intent request = shadowOf(app.activity).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());
    }

    @Test
    public void connectingBeforeTheDisclaimerIsAcceptedOpensHelp() {
        grbl = new GrblStandIn();
        app = new AppDriver();
        app.showPage(0);
        AppDriver.clickItem((ListView) app.view(R.id.VID_BT_ListView), 0);

        app.click(R.id.VID_M_BluetoothButton);
        assertEquals(5, app.pager().getCurrentItem());
        assertTrue(!grbl.isConnected());
    }

    /**
     * The saved device, the ticked disclaimer and the auto connect switch on tab 4 are kept
     * through close. The new AppDriver resets the tab to 0, yet the app connects by itself and
     * shows tab 1.
     */
    @Test
    public void withAutoConnectOnAStartConnectsByItself() {
        grbl = new GrblStandIn();
        app = new AppDriver();
        app.acceptDisclaimer();
        app.showPage(0);
        AppDriver.clickItem((ListView) app.view(R.id.VID_BT_ListView), 0);
        app.showPage(4);
        app.click(R.id.VID_SW_Bluetooth);
        app.close();

        app = new AppDriver();
        waitFor("auto connect", () -> app.console().contains("Bluetooth connected"));
        assertTrue(grbl.isConnected());
        assertEquals(1, app.pager().getCurrentItem());
    }

    @Test
    public void connectShowsTheMachineStatusAndDisconnectCloses() {
        grbl = new GrblStandIn();
        // Work position is machine position minus work offset, three decimals, one axis a line:
        // 15-10=5, 25-20=5, 6-5=1.
        grbl.setWorkOffset(10, 20, 5);
        grbl.setMachinePosition(15, 25, 6);
        app = new AppDriver();
        app.connect();
        assertEquals(View.VISIBLE, app.view(R.id.VID_A_BTlogo).getVisibility());
        assertEquals("connected to GRBL", AppDriver.toast());

        app.showPage(1);
        waitFor("Idle and positions", () -> app.text(R.id.VID_M_GrblStatus).equals("Idle")
                && app.text(R.id.VID_M_WorkPosition).equals("X: 5.000\nY: 5.000\nZ: 1.000"));
        assertEquals("X: 15.000\nY: 25.000\nZ: 6.000", app.text(R.id.VID_M_MachinePosition));
        assertTrue(grbl.statusRequests() > 0);

        // With no user action, the app's status polling picks up the new machine position:
        // 16.5-10=6.5, 20-20=0, 4-5=-1.
        grbl.setMachinePosition(16.5, 20, 4);
        waitFor("the second report", () -> app.text(R.id.VID_M_WorkPosition).equals("X: 6.500\nY: 0.000\nZ: -1.000"));
        assertEquals("X: 16.500\nY: 20.000\nZ: 4.000", app.text(R.id.VID_M_MachinePosition));

        // While connected the button reads "disconnect"; closing logs a console line and shows a
        // toast, and the status goes back to "unconnected".
        app.showPage(0);
        assertEquals("disconnect", app.text(R.id.VID_M_BluetoothButton));
        app.click(R.id.VID_M_BluetoothButton);
        waitFor("closed", () -> app.console().contains("Bluetooth connection closed"));
        assertEquals("connection to GRBL closed", AppDriver.toast());
        app.showPage(1);
        assertEquals("unconnected", app.text(R.id.VID_M_GrblStatus));
    }

    @Test
    public void whenTheBoardGoesAwayTheConnectionFailsWithTheReason() {
        grbl = new GrblStandIn();
        app = new AppDriver();
        app.connect();
        app.showPage(1);
        waitFor("Idle", () -> app.text(R.id.VID_M_GrblStatus).equals("Idle"));

        grbl.stop();
        grbl = null;
        waitFor("failed", () -> app.console().contains("Bluetooth connection failed"));
        List<String> console = app.console();
        // The console line after "Bluetooth connection failed" carries the reason, indented by
        // four spaces and not blank.
        String reason = console.get(console.indexOf("Bluetooth connection failed") + 1);
        assertTrue(reason, reason.startsWith("    ") && !reason.trim().isEmpty());
        assertEquals("connection to GRBL failed", AppDriver.toast());
        assertEquals("unconnected", app.text(R.id.VID_M_GrblStatus));
        app.showPage(0);
        assertEquals("connect to GRBL", app.text(R.id.VID_M_BluetoothButton));
    }
}
