package de.telneria.g_code2grbl;

import android.gesture.GestureOverlayView;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.SeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static de.telneria.g_code2grbl.AppDriver.idle;
import static de.telneria.g_code2grbl.AppDriver.waitFor;
import static de.telneria.g_code2grbl.AppDriver.waitSent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GrblControlTest extends AppTestBase {

    @Before
    public void pair() {
        grbl = new GrblStandIn();
    }

    private int background(int id) {
        // Reads the drawable resource the button's background was created from, so the yellow
        // check-mode look can be told from the default selector.
        return shadowOf(app.view(id).getBackground()).getCreatedFromResId();
    }

    private void waitForWorkPosition(String position) {
        waitFor("work position " + position, () -> app.text(R.id.VID_M_WorkPosition).equals(position));
    }

    @Test
    public void machineButtonsSendTheirCommands() {
        app = AppDriver.connectedTo(grbl);

        app.click(R.id.VID_M_DollarX);
        waitSent(grbl, "$X");
        waitFor("unlock message", () -> app.console().contains("[MSG:Caution: Unlocked]"));

        app.click(R.id.VID_M_DollarC);
        waitSent(grbl, "$C");
        waitFor("Check", () -> app.text(R.id.VID_M_GrblStatus).equals("Check"));
        assertEquals(R.drawable.my_button_yellow_xml, background(R.id.VID_M_DollarC));
        app.click(R.id.VID_M_DollarC);
        waitFor("Idle", () -> app.text(R.id.VID_M_GrblStatus).equals("Idle"));
        assertEquals(R.drawable.my_button_default_selector, background(R.id.VID_M_DollarC));

        app.click(R.id.VID_M_DollarH);
        waitSent(grbl, "$H");

        app.click(R.id.VID_M_Softreset);
        waitFor("soft reset", () -> grbl.realtime().contains(0x18));
        waitFor("GRBL's greeting", () -> app.console().contains("Grbl 1.1f ['$' for help]"));
        assertEquals("1.1", Preferences.getGrblVersion());
    }

    @Test
    public void setZeroesTheAxesAndGotoMovesToZero() {
        // With a zero offset, machine position 5, 6, 7 shows as work position 5, 6, 7. Each G10 P0
        // L20 then zeroes that axis at the current machine position.
        grbl.setMachinePosition(5, 6, 7);
        app = AppDriver.connectedTo(grbl);
        waitForWorkPosition("X: 5.000\nY: 6.000\nZ: 7.000");

        app.click(R.id.VID_M_X0);
        waitSent(grbl, "G10 P0 L20 X0");
        waitForWorkPosition("X: 0.000\nY: 6.000\nZ: 7.000");
        app.click(R.id.VID_M_Y0);
        waitSent(grbl, "G10 P0 L20 Y0");
        app.click(R.id.VID_M_Z0);
        waitSent(grbl, "G10 P0 L20 Z0");
        waitForWorkPosition("X: 0.000\nY: 0.000\nZ: 0.000");
        app.click(R.id.VID_M_ResetXYZ);
        waitSent(grbl, "G10 P0 L20 X0 Y0 Z0");

        grbl.setMachinePosition(8, 9, 10);
        // Goto puts the buttons in move mode and relabels them. In this mode the combined button
        // moves only X and Y, and a second Goto returns to zero setting.
        app.click(R.id.VID_M_Goto);
        assertEquals("Goto", app.text(R.id.VID_M_Goto));
        assertEquals("X0", app.text(R.id.VID_M_X0));
        assertEquals("X0 & Y0", app.text(R.id.VID_M_ResetXYZ));
        app.click(R.id.VID_M_X0);
        waitSent(grbl, "G90 G0 X0");
        app.click(R.id.VID_M_Y0);
        waitSent(grbl, "G90 G0 Y0");
        app.click(R.id.VID_M_Z0);
        waitSent(grbl, "G90 G0 Z0");
        waitForWorkPosition("X: 0.000\nY: 0.000\nZ: 0.000");
        app.click(R.id.VID_M_ResetXYZ);
        waitSent(grbl, "G90 G0 X0 Y0");

        app.click(R.id.VID_M_Goto);
        assertEquals("Set", app.text(R.id.VID_M_Goto));
        assertEquals("X = 0", app.text(R.id.VID_M_X0));
    }

    @Test
    public void laserButtonUsesTheLaserOffsetFromSettings() {
        app = AppDriver.connectedTo(grbl);
        Preferences.setLaserOffset("12.5", "-3.0");

        app.click(R.id.VID_M_Laser0);
        // The offset strings are sent as stored, with no space between the axes, making the work
        // position 12.5, -3. In Goto mode the button moves back by the negated offset in G91,
        // which returns the work position to zero.
        waitSent(grbl, "G10 P0 L20 X12.5Y-3.0");
        waitForWorkPosition("X: 12.500\nY: -3.000\nZ: 0.000");
        app.click(R.id.VID_M_Goto);
        app.click(R.id.VID_M_Laser0);
        waitSent(grbl, "G91 G0 X-12.5Y3.0");
        waitForWorkPosition("X: 0.000\nY: 0.000\nZ: 0.000");

        // With empty offsets the button only shows a toast, and the device receives no new line.
        Preferences.setLaserOffset("", "");
        int sent = grbl.lines().size();
        app.click(R.id.VID_M_Laser0);
        assertEquals("laser offset not set", AppDriver.toast());
        assertEquals(sent, grbl.lines().size());
    }

    @Test
    public void stepButtonsMoveByTheStepSizes() {
        app = AppDriver.connectedTo(grbl);
        int[] buttons = {R.id.VID_M_Xplus, R.id.VID_M_Xminus, R.id.VID_M_Yplus, R.id.VID_M_Yminus,
                R.id.VID_M_XpYp, R.id.VID_M_XpYm, R.id.VID_M_XmYp, R.id.VID_M_XmYm, R.id.VID_M_Zplus, R.id.VID_M_Zminus};
        for (int id : buttons) {
            app.click(id);
        }
        // The default steps are 10 for X and Y and 1 for Z, written with four decimals, each as a
        // relative G91 G0 move.
        List<String> expected = Arrays.asList("G91 G0 X10.0000", "G91 G0 X-10.0000", "G91 G0 Y10.0000", "G91 G0 Y-10.0000",
                "G91 G0 X10.0000 Y10.0000", "G91 G0 X10.0000 Y-10.0000", "G91 G0 X-10.0000 Y10.0000",
                "G91 G0 X-10.0000 Y-10.0000", "G91 G0 Z1.0000", "G91 G0 Z-1.0000");
        waitFor("ten step moves", () -> grbl.lines().containsAll(expected));
        assertEquals(expected, grbl.lines().subList(grbl.lines().indexOf(expected.get(0)), grbl.lines().size()));

        app.click(R.id.VID_M_Xplus);
        app.click(R.id.VID_M_Zplus);
        waitForWorkPosition("X: 10.000\nY: 0.000\nZ: 1.000");
    }

    @Test
    public void slidersAndFieldsSetTheStepSizes() {
        app = AppDriver.connectedTo(grbl);
        // the user moves each slider a step with the arrow keys: from 10 and 1 to the next sizes
        int left = KeyEvent.KEYCODE_DPAD_LEFT;
        int right = KeyEvent.KEYCODE_DPAD_RIGHT;
        ((SeekBar) app.view(R.id.VID_M_StepSize_X_Slider)).onKeyDown(left, new KeyEvent(KeyEvent.ACTION_DOWN, left));
        // One left-arrow step takes the X slider from 10 to 5, and one right-arrow step takes Z
        // from 1 to 2.
        assertEquals("5.00", app.text(R.id.VID_M_StepSizeX));
        ((SeekBar) app.view(R.id.VID_M_StepSize_Z_Slider)).onKeyDown(right, new KeyEvent(KeyEvent.ACTION_DOWN, right));
        assertEquals("2.00", app.text(R.id.VID_M_StepSizeZ));
        app.click(R.id.VID_M_Xplus);
        waitSent(grbl, "G91 G0 X5.0000");
        app.click(R.id.VID_M_Zminus);
        waitSent(grbl, "G91 G0 Z-2.0000");

        EditText xField = app.view(R.id.VID_M_StepSizeX);
        // A comma is read as the decimal point, giving 2.5. Text that is not a number stores 0,
        // and a zero step is still sent as a move.
        xField.setText("2,5");
        xField.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(2.5f, Preferences.getStepSizeX(), 0);
        app.click(R.id.VID_M_Yminus);
        waitSent(grbl, "G91 G0 Y-2.5000");

        xField.setText("abc");
        xField.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(0f, Preferences.getStepSizeX(), 0);
        app.click(R.id.VID_M_Xplus);
        waitSent(grbl, "G91 G0 X0.0000");

        // a typed step stays when the tab's view is built again and sets its slider
        xField.setText("3");
        xField.onEditorAction(EditorInfo.IME_ACTION_DONE);
        app.showPage(5);
        app.showPage(1);
        assertEquals(3f, Preferences.getStepSizeX(), 0);
    }

    @Test
    public void coolantAndPause() {
        app = AppDriver.connectedTo(grbl);
        app.click(R.id.VID_M_Cool_On);
        waitSent(grbl, "M8");
        app.click(R.id.VID_M_Cool_Off);
        waitSent(grbl, "M9");

        app.click(R.id.VID_M_Pause);
        waitFor("Hold", () -> app.text(R.id.VID_M_GrblStatus).equals("Hold"));
        assertTrue(grbl.realtime().contains((int) '!'));
        assertEquals("continue", app.text(R.id.VID_M_Pause));
        app.click(R.id.VID_M_Pause);
        waitFor("Idle", () -> app.text(R.id.VID_M_GrblStatus).equals("Idle"));
        assertTrue(grbl.realtime().contains((int) '~'));
        assertEquals("Pause", app.text(R.id.VID_M_Pause));
    }

    @Test
    public void probeSendsEachStepAfterTheLastOk() {
        app = AppDriver.connectedTo(grbl);
        // Probing disables the probe and homing buttons until the whole sequence ends. The
        // sequence is G49, a G38.2 probe down by the way-down setting at the probe speed, G10
        // setting Z to the probe offset, then an absolute move up.
        grbl.setMachinePosition(0, 0, 60);
        app.view(R.id.VID_M_Probe).performClick();
        assertFalse(app.view(R.id.VID_M_Probe).isEnabled());
        assertFalse(app.view(R.id.VID_M_DollarH).isEnabled());

        waitFor("buttons enabled", () -> app.view(R.id.VID_M_Probe).isEnabled());
        assertTrue(app.view(R.id.VID_M_DollarH).isEnabled());
        List<String> lines = grbl.lines();
        assertEquals(Arrays.asList("G49", "G91 G38.2 Z-50 F50", "G10 P0 L20 Z1.6", "G90 G0 Z10"),
                lines.subList(lines.indexOf("G49"), lines.size()));
        assertEquals(18.4, grbl.machinePosition()[2], 1e-9);
    }

    @Test
    public void probeWithG38_4AndAMoveUpBelowTheOffset() {
        app = AppDriver.connectedTo(grbl);
        // With G38.4 on, the app backs off with G38.4 at the move-up 1 before G10. With the
        // move-up 1 below the offset 1.6, the sequence ends at G10 with no G90 G0 move.
        Preferences.setProbeUseG38_4(true);
        Preferences.setProbeMoveUp(1);
        grbl.setMachinePosition(0, 0, 60);
        app.click(R.id.VID_M_Probe);

        waitSent(grbl, "G10 P0 L20 Z1.6");
        waitFor("buttons enabled", () -> app.view(R.id.VID_M_Probe).isEnabled());
        List<String> lines = grbl.lines();
        assertEquals(Arrays.asList("G49", "G91 G38.2 Z-50 F50", "G91 G38.4 Z1 F1", "G10 P0 L20 Z1.6"),
                lines.subList(lines.indexOf("G49"), lines.size()));
    }

    @Test
    public void probeStopsAtAnError() {
        app = AppDriver.connectedTo(grbl);
        Preferences.setProbeWayDown(0);
        app.click(R.id.VID_M_Probe);

        waitSent(grbl, "G91 G38.2 Z-0 F50");
        waitFor("buttons enabled", () -> app.view(R.id.VID_M_Probe).isEnabled());
        idle();
        assertFalse(grbl.lines().contains("G10 P0 L20 Z1.6"));
        assertTrue(app.consoleLine("G91 G38.2 Z-0 F50").getText().toString().contains("error:33"));
    }

    @Test
    public void withoutBufferReportsTheAppOffersToSetDollar10ByItself() {
        app = AppDriver.connectedTo(grbl);
        waitFor("the $10 dialog", () -> app.activity.getSupportFragmentManager().findFragmentByTag("dialog_grbl_response") != null);
        app.clickDialog("dialog_grbl_response", R.id.VID_DG_cancel);
        assertEquals("jogging not available", AppDriver.toast());
        assertEquals("1", grbl.setting(10));
    }

    private void touch(GestureOverlayView pad, int action, int x, int y) {
        long now = SystemClock.uptimeMillis();
        // Builds a one-pointer event timed now and dispatches it straight to the pad.
        pad.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
        idle();
    }

    @Test
    public void jogButtonSetsDollar10ThenThePadJogs() {
        app = AppDriver.connectedTo(grbl);
        app.click(R.id.VID_M_Jog);
        // Accepting the dialog sends $10=2, which adds Bf to the reports. The test waits for the
        // parser to see it before the second Jog click, which shows the pad.
        app.clickDialog("dialog_grbl_response", R.id.VID_DG_response_OK);
        waitSent(grbl, "$10=2");
        GrblControlFragment control = app.fragment(GrblControlFragment.class);
        waitFor("buffer in the report", () -> control.statusParser.isBufferOk());
        app.click(R.id.VID_M_Jog);
        GestureOverlayView pad = app.view(R.id.VID_M_Gesture);
        assertEquals(View.VISIBLE, pad.getVisibility());
        int w = pad.getLayoutParams().width;
        int h = pad.getLayoutParams().height;

        // A tap right of centre makes one single-step jog of 0.05 in +X at the maximum speed 1500.
        touch(pad, MotionEvent.ACTION_DOWN, w * 2 / 3, h / 3);
        touch(pad, MotionEvent.ACTION_UP, w * 2 / 3, h / 3);
        waitSent(grbl, "$J=G91X0.05F1500");
        waitForWorkPosition("X: 0.050\nY: 0.000\nZ: 0.000");

        touch(pad, MotionEvent.ACTION_DOWN, w / 2, h / 2);
        // A drag held far to the right streams jogs of 3.13, which is 1500 / 60 / 8 = 3.125 at the
        // default eight commands a second. Lifting the finger sends jog cancel 0x85.
        touch(pad, MotionEvent.ACTION_MOVE, w * 19 / 20, h / 2);
        waitFor("streamed jogs", () -> grbl.lines().stream().filter("$J=G91X3.13F1500"::equals).count() >= 3);
        touch(pad, MotionEvent.ACTION_UP, w * 19 / 20, h / 2);
        waitFor("jog cancel", () -> grbl.realtime().contains(0x85));
        waitFor("positions follow", () -> app.text(R.id.VID_M_WorkPosition).equals(
                "X: " + String.format(java.util.Locale.US, "%.3f", grbl.machinePosition()[0]) + "\nY: 0.000\nZ: 0.000"));

        // a drag three times as far in X as in Y jogs in that direction
        touch(pad, MotionEvent.ACTION_DOWN, w / 2, h / 2);
        // The drag is 3w/10 right and w/10 up, a 3:1 ratio, which the jog's X and Y must keep
        // within 0.05.
        touch(pad, MotionEvent.ACTION_MOVE, w / 2 + w * 3 / 10, h / 2 - w / 10);
        Pattern diagonal = Pattern.compile("\\$J=G91X([0-9.]+)Y([0-9.]+)F\\d+");
        waitFor("a diagonal jog", () -> grbl.lines().stream().anyMatch(l -> diagonal.matcher(l).matches()));
        Matcher jog = grbl.lines().stream().map(diagonal::matcher).filter(Matcher::matches).findFirst().get();
        assertEquals(3.0, Double.parseDouble(jog.group(1)) / Double.parseDouble(jog.group(2)), 0.05);
        touch(pad, MotionEvent.ACTION_UP, w / 2 + w * 3 / 10, h / 2 - w / 10);

        touch(pad, MotionEvent.ACTION_DOWN, w - 2, h - 2);
        assertEquals(View.INVISIBLE, pad.getVisibility());
    }

    @Test
    public void repliesShowInTheConsole() {
        app = AppDriver.connectedTo(grbl);
        app.click(R.id.VID_M_Cool_On);
        waitFor("ok icon", () -> app.consoleLine("M8") != null && app.consoleLine("M8").getIconRes() == R.drawable.status_ok);

        app.sendCommand("G1 X");
        waitFor("error", () -> app.consoleLine("G1 X") != null && app.consoleLine("G1 X").getIconRes() == R.drawable.status_error);
        assertEquals("G1 X\nerror:2" + GrblMessages.getErrorMessage(2), app.consoleLine("G1 X").getText().toString());

        grbl.alarm(1);
        waitFor("alarm", () -> app.consoleLine("ALARM:1") != null);
        assertEquals("ALARM:1" + GrblMessages.getAlarmMessage(1), app.consoleLine("ALARM:1").getText().toString());

        app.click(R.id.VID_C_DollarDollar);
        waitFor("settings", () -> app.consoleLine("$132=") != null);
        assertEquals("$0=10 (Step pulse time, microseconds)", app.consoleLine("$0=").getText().toString());
        assertEquals("$110=500.000 (X-axis maximum rate, mm/min)", app.consoleLine("$110=").getText().toString());
    }

    @Test
    public void backKeyAsksBeforeTheAppEnds() {
        app = new AppDriver();
        app.showPage(1);
        // Back opens a dialog. Cancel dismisses it and keeps the activity, while OK finishes it.
        app.activity.onBackPressed();
        app.clickDialog("dialog_back_pressed", R.id.VID_DG_cancel);
        assertFalse(app.activity.isFinishing());
        assertNull(app.activity.getSupportFragmentManager().findFragmentByTag("dialog_back_pressed"));

        app.activity.onBackPressed();
        app.clickDialog("dialog_back_pressed", R.id.VID_DG_response_OK);
        assertTrue(app.activity.isFinishing());
    }
}
