package de.telneria.g_code2grbl;

import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static de.telneria.g_code2grbl.AppDriver.waitFor;
import static de.telneria.g_code2grbl.AppDriver.waitSent;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CommandTest extends AppTestBase {

    /**
     * Builds a fresh row from the list's adapter, with no view to reuse, and reads the text of the
     * view with the given id.
     */
    private String row(int position, int id) {
        ListView list = app.view(R.id.VID_C_Commands);
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void storedCommandsAreEditedSentAndKept() {
        grbl = new GrblStandIn();
        app = AppDriver.connectedTo(grbl);
        app.showPage(3);
        ListView list = app.view(R.id.VID_C_Commands);
        // Positions are zero-based but the shown numbers are one-based: position 0 shows "1" and
        // position 29, the last of 30, shows "30".
        assertEquals(30, list.getCount());
        assertEquals("1", row(0, R.id.VID_number));
        assertEquals("G49 (no offset)", row(0, R.id.VID_command));
        assertEquals("30", row(29, R.id.VID_number));
        assertEquals("$ (help)", row(29, R.id.VID_command));

        // Position 7 shows "8" in the position field, and only that row gets the selected colour.
        AppDriver.clickItem(list, 7);
        assertEquals("8", app.text(R.id.VID_C_Position));
        assertEquals("M8 (Cooling on)", app.text(R.id.VID_C_RawCommandText));
        View selected = list.getAdapter().getView(7, null, list).findViewById(R.id.VID_command);
        assertEquals(ThemeColors.colorListViewSelected, ((ColorDrawable) selected.getBackground()).getColor());

        EditText field = app.view(R.id.VID_C_RawCommandText);
        field.setText("M8 (coolant)");
        // Confirming with IME_ACTION_DONE makes the edit pending, which the yellow send button
        // shows; after GRBL receives the line the default selector is back.
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(R.drawable.my_button_yellow_xml, shadowOf(app.view(R.id.VID_C_SendCommand).getBackground()).getCreatedFromResId());
        app.click(R.id.VID_C_SendCommand);
        waitSent(grbl, "M8 (coolant)");
        assertEquals(R.drawable.my_button_default_selector, shadowOf(app.view(R.id.VID_C_SendCommand).getBackground()).getCreatedFromResId());

        app.click(R.id.VID_C_DollarG);
        waitSent(grbl, "$G");
        app.click(R.id.VID_C_DollarDollar);
        waitSent(grbl, "$$");
        app.click(R.id.VID_C_DollarHash);
        waitSent(grbl, "$#");

        // The edit to row 7, the field text and the position "8" must all still be there after the
        // restart.
        app.close();
        app = new AppDriver();
        app.showPage(3);
        assertEquals("M8 (coolant)", row(7, R.id.VID_command));
        assertEquals("M8 (coolant)", app.text(R.id.VID_C_RawCommandText));
        assertEquals("8", app.text(R.id.VID_C_Position));
    }

    @Test
    public void anEmptyCommandIsNotSent() {
        grbl = new GrblStandIn();
        app = AppDriver.connectedTo(grbl);
        app.showPage(3);
        // Position 9 holds an empty command, so the field is empty.
        AppDriver.clickItem((ListView) app.view(R.id.VID_C_Commands), 9);
        assertEquals("", app.text(R.id.VID_C_RawCommandText));

        app.click(R.id.VID_C_SendCommand);
        app.click(R.id.VID_C_DollarG);
        waitSent(grbl, "$G");
        assertEquals(1, grbl.lines().size());
    }
}
