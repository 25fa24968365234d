/*
 * Checks the settings page: each field's default, how typed values are parsed and stored in
 * Preferences, the switches and their labels, and the laser-position and default buttons. Values
 * are committed by the done action or by losing focus. They are read back from Preferences, and
 * again from the fields after a restart.
 */
package de.telneria.g_code2grbl;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static de.telneria.g_code2grbl.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends AppTestBase {

    private void type(int id, String value) {
        // Commits a field as the keyboard's done key would.
        EditText field = app.view(id);
        field.setText(value);
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
    }

    @Test
    public void fieldsShowAndKeepTheirValues() {
        app = new AppDriver();
        app.showPage(4);
        int[] fields = {R.id.VID_SE_JogMinSpeed, R.id.VID_SE_JogMaxSpeed, R.id.VID_SE_JogPlannerBuffer,
                R.id.VID_SE_JogCommandsPerSecond, R.id.VID_SE_JogSingleStep, R.id.VID_SE_PollInterval,
                R.id.VID_SE_FileExtension, R.id.VID_SE_ProbeWayDown, R.id.VID_SE_ProbeOffset,
                R.id.VID_SE_ProbeSpeed, R.id.VID_SE_ProbeMoveUp};
        String[] defaults = {"25", "1500", "3", "8", "0.05", "250", ".xyz", "50", "1.6", "50", "10"};
        for (int i = 0; i < fields.length; i++) {
            assertEquals(defaults[i], app.text(fields[i]));
        }
        assertEquals("mm/min \u2794 (0.10 mm)", app.text(R.id.VID_SE_JogMinDistance));
        // The maximum jog distance is speed / 60 / commands per second: 1500 / 60 / 8 = 3.125
        // shows as 3.13, and 960 gives 2.00.
        assertEquals("mm/min \u2794 (3.13 mm)", app.text(R.id.VID_SE_JogMaxDistance));

        type(R.id.VID_SE_JogMaxSpeed, "960");
        assertEquals(960, Preferences.getJogMaxSpeed());
        assertEquals("mm/min \u2794 (2.00 mm)", app.text(R.id.VID_SE_JogMaxDistance));
        // A value that is not a number is rejected and the field returns to the stored 960. A
        // comma decimal is read as 2.5.
        type(R.id.VID_SE_JogMaxSpeed, "fast");
        assertEquals("960", app.text(R.id.VID_SE_JogMaxSpeed));
        type(R.id.VID_SE_ProbeOffset, "2,5");
        assertEquals(2.5f, Preferences.getProbeOffset(), 0);

        EditText moveUp = app.view(R.id.VID_SE_ProbeMoveUp);
        // Committing by focus loss still stores 2 but paints the background red. Committing 3 with
        // done brings back the theme colour.
        moveUp.requestFocus();
        moveUp.setText("2");
        moveUp.clearFocus();
        assertEquals(2, Preferences.getProbeMoveUp());
        assertEquals(Color.RED, ((ColorDrawable) moveUp.getBackground()).getColor());
        type(R.id.VID_SE_ProbeMoveUp, "3");
        assertEquals(ThemeColors.colorTextBackground, ((ColorDrawable) moveUp.getBackground()).getColor());

        app.close();
        app = new AppDriver();
        app.showPage(4);
        assertEquals("960", app.text(R.id.VID_SE_JogMaxSpeed));
        assertEquals("2.5", app.text(R.id.VID_SE_ProbeOffset));
        assertEquals("3", app.text(R.id.VID_SE_ProbeMoveUp));
    }

    @Test
    public void switchesStoreTheirChoices() {
        app = new AppDriver();
        app.showPage(4);
        app.click(R.id.VID_SW_Bluetooth);
        assertTrue(Preferences.isBluetoothAutoConnect());
        app.click(R.id.VID_SW_AbortOnError);
        assertTrue(Preferences.isAbortOnError());
        app.click(R.id.VID_SW_ConvertM06);
        assertFalse(Preferences.isConvertM06());
        // The probe label follows the G38.4 switch.
        assertEquals("G38.2", app.text(R.id.VID_TV_Use_G38_4));
        app.click(R.id.VID_SW_ProbeUseG38_4);
        assertTrue(Preferences.isProbeUseG38_4());
        assertEquals("G38.2 & G38.4", app.text(R.id.VID_TV_Use_G38_4));

        assertEquals("with icons", app.text(R.id.VID_TV_ConsoleStyle));
        // Turning off icons clears the console, and lines added afterwards carry icon resource 0.
        app.click(R.id.VID_SW_ConsoleStyle);
        assertFalse(Preferences.isConsoleStyleWithIcons());
        assertEquals("text only", app.text(R.id.VID_TV_ConsoleStyle));
        assertTrue(app.console().isEmpty());
        app.showPage(1);
        app.click(R.id.VID_M_Cool_On);
        waitFor("a console line", () -> app.consoleLine("M8") != null);
        assertEquals(0, app.consoleLine("M8").getIconRes());
    }

    @Test
    public void laserButtonStoresTheWorkPositionAndDefaultsComeBack() {
        grbl = new GrblStandIn();
        // With a zero offset, machine position 12.5, -3 is also the work position, which the laser
        // button stores with three decimals.
        grbl.setMachinePosition(12.5, -3, 1);
        app = new AppDriver();
        app.showPage(4);
        // The laser button stays disabled until a connection delivers a position.
        assertFalse(app.view(R.id.VID_SB_Laser).isEnabled());

        app.connect();
        app.showPage(1);
        waitFor("the position", () -> app.text(R.id.VID_M_WorkPosition).startsWith("X: 12.500"));
        app.showPage(4);
        assertTrue(app.view(R.id.VID_SB_Laser).isEnabled());
        app.click(R.id.VID_SB_Laser);
        assertEquals("12.500", Preferences.getLaserOffsetX());
        assertEquals("-3.000", Preferences.getLaserOffsetY());
        assertEquals("12.500", app.text(R.id.VID_ST_MachinePositionPrefX));
        assertEquals("-3.000", app.text(R.id.VID_ST_MachinePositionPrefY));

        type(R.id.VID_SE_PollInterval, "100");
        // Set to default restores the poll interval 250 and shows the laser X as 0.0.
        app.click(R.id.VID_SB_SetToDefault);
        assertEquals("250", app.text(R.id.VID_SE_PollInterval));
        assertEquals("0.0", app.text(R.id.VID_ST_MachinePositionPrefX));
    }
}
