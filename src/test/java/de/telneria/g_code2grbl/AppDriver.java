package de.telneria.g_code2grbl;

import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/*
    Starts MainActivity as the launcher does, in a fresh process's state, and lets the tests
    wait on the main looper for a condition with a deadline.
 */
class AppDriver {
    final ActivityController<MainActivity> controller;
    final MainActivity activity;

    /**
     * Tests share one JVM, so static state from an earlier test would otherwise carry into this
     * start; it is reset before the activity is created.
     */
    AppDriver() {
        // a new process starts with these
        MainActivity.currentFragment = 0;
        Preferences.setFileSending(false);
        UserActionDialog.setCountdown(0);
        GcodeUtils.reset();
        // setup() drives create, start and resume, as a launch does.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Runs the work posted to the main looper during startup, so views and fragments exist
        // before a test reads them.
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Work from other threads reaches the UI only through the main looper, so every round idles it
     * before checking. The condition gets up to 10 seconds of wall-clock time.
     */
    static void waitFor(String what, BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // The condition is checked once more after the deadline has passed. fail throws, which
            // ends the loop.
            if (System.currentTimeMillis() > deadline) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                // Turned into an unchecked exception, so callers need no throws clause.
                throw new RuntimeException(e);
            }
        }
    }

    ViewPager pager() {
        return (ViewPager) activity.findViewById(R.id.VID_fragment_container);
    }

    void showPage(int page) {
        // false jumps straight to the page without a scroll animation.
        pager().setCurrentItem(page, false);
        idle();
    }

    <T extends Fragment> T fragment(Class<T> type) {
        // Returns the first fragment of the type, or an error when none is attached.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    <T extends android.view.View> T view(int id) {
        // A wrong type here shows up at the caller as a ClassCastException.
        @SuppressWarnings("unchecked")
        T v = (T) activity.findViewById(id);
        return v;
    }

    String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    void click(int id) {
        view(id).performClick();
        idle();
    }

    static void clickItem(ListView list, int position) {
        // The row is built fresh from the adapter, and the position also serves as the item id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        idle();
    }

    // ticks the disclaimer on the help tab, as a user does before anything else
    void acceptDisclaimer() {
        showPage(5);
        click(R.id.VID_HLP_DisclaimerAccepted);
    }

    // accepts the disclaimer, picks the stand-in on the Connect tab and connects
    void connect() {
        acceptDisclaimer();
        showPage(0);
        clickItem((ListView) view(R.id.VID_BT_ListView), 0);
        // With a device chosen and the disclaimer accepted, this button connects.
        click(R.id.VID_M_BluetoothButton);
        waitFor("Bluetooth connected", () -> console().contains("Bluetooth connected"));
    }

    // starts the app with the stand-in, connects and waits on the GRBL control tab for Idle
    static AppDriver connectedTo(GrblStandIn grbl) {
        AppDriver app = new AppDriver();
        app.connect();
        app.showPage(1);
        waitFor("Idle", () -> app.text(R.id.VID_M_GrblStatus).equals("Idle"));
        return app;
    }

    static void waitSent(GrblStandIn grbl, String line) {
        // A line already received earlier satisfies this at once.
        waitFor("GRBL to receive " + line, () -> grbl.lines().contains(line));
    }

    List<ConsoleLine> consoleLines() {
        ListView view = (ListView) activity.findViewById(R.id.console);
        List<ConsoleLine> lines = new ArrayList<>();
        for (int i = 0; i < view.getCount(); i++) {
            lines.add((ConsoleLine) view.getItemAtPosition(i));
        }
        return lines;
    }

    List<String> console() {
        List<String> texts = new ArrayList<>();
        for (ConsoleLine line : consoleLines()) {
            texts.add(line.getText().toString());
        }
        return texts;
    }

    // the last console line that starts with the text
    ConsoleLine consoleLine(String start) {
        List<ConsoleLine> lines = consoleLines();
        // Searches backwards, so a repeated line gives its latest copy; null when no line matches.
        for (int i = lines.size() - 1; i >= 0; i--) {
            if (lines.get(i).getText().toString().startsWith(start)) {
                return lines.get(i);
            }
        }
        return null;
    }

    // sends a command from the send commands tab, as typed into its field
    void sendCommand(String command) {
        showPage(3);
        ((TextView) view(R.id.VID_C_RawCommandText)).setText(command);
        click(R.id.VID_C_SendCommand);
    }

    // clicks a button of the dialog shown under the tag
    void clickDialog(String tag, int button) {
        // The dialog appears only after its fragment transaction runs, so this waits for the tag.
        waitFor("dialog " + tag, () -> activity.getSupportFragmentManager().findFragmentByTag(tag) != null);
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        dialog.getDialog().findViewById(button).performClick();
        idle();
    }

    static String toast() {
        Toast toast = ShadowToast.getLatestToast();
        // Reads the text from the toast's custom view. Only the latest toast is seen, and it is
        // null when none was shown.
        return toast == null ? null : ((TextView) toast.getView().findViewById(R.id.VID_toast_text)).getText().toString();
    }

    void close() {
        // Ends the activity in lifecycle order, so a new AppDriver after this starts the app
        // again.
        controller.pause().stop().destroy();
        idle();
    }
}
