/*
 * Makes an EditText's text cursor visible again when a finger lifts from it.
 */
package de.telneria.g_code2grbl;

import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

class CursorTouchListener implements View.OnTouchListener {

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            if (DebugFlags.isEnabled(4294967296L)) Log.i("G-Code2GRBL MyOnTouch", "MyOnTouchListener show cursor");
            ((EditText) v).setCursorVisible(true);
        }
        // Returning false leaves the event unconsumed, so the EditText still handles it normally.
        return false;
    }

}
