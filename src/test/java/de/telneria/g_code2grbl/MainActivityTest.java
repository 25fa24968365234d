/*
 * Checks the main activity: the six tab titles, the version as the first console line, and a first
 * start on the help page's disclaimer. It also checks the named worker threads that appear once
 * the control page is shown and end after close(). Finally it checks that a message shows as a
 * toast, or in the console when notifications are off.
 */
package de.telneria.g_code2grbl;

import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Color;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.CardView;
import android.text.style.ForegroundColorSpan;
import android.widget.Toast;
import android.widget.TabHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppTestBase {

    @Test
    public void startShowsSixTabsTheVersionAndTheDisclaimerFirst() {
        app = new AppDriver();

        TabLayout tabs = (TabLayout) app.activity.findViewById(R.id.VID_main_tabs);
        String[] titles = new String[tabs.getTabCount()];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = tabs.getTabAt(i).getText().toString();
        }
        assertEquals("[Connect, GRBL control, select file, send commands, settings, help/imprint]",
                java.util.Arrays.toString(titles));
        assertEquals("Version: 1.19 Build 119", app.console().get(0));

        assertEquals(5, app.pager().getCurrentItem());
        TabHost help = (TabHost) app.activity.findViewById(R.id.VID_TAB_helpHost);
        assertEquals(R.id.VID_TAB_disclaimer, help.getCurrentView().getId());
    }

    /**
     * Collects live threads whose names start with GCode, so the test can compare them before and
     * after the app starts.
     */
    private static List<Thread> appThreads() {
        List<Thread> threads = new ArrayList<>();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().startsWith("GCode")) {
                threads.add(thread);
            }
        }
        return threads;
    }

    @Test
    public void closingTheAppEndsItsThreads() {
        List<Thread> before = appThreads();
        app = new AppDriver();
        app.showPage(1);
        List<Thread> started = appThreads();
        // Removing the threads already alive before the app leaves exactly the five it started,
        // sorted for a stable comparison.
        started.removeAll(before);
        List<String> names = new ArrayList<>();
        for (Thread thread : started) {
            names.add(thread.getName());
        }
        Collections.sort(names);
        assertEquals("[GCodeBypass, GCodeFlowControl, GCodePing, GCodeReadFile, GCodeToolbarTime]", names.toString());

        app.close();
        app = null;
        // Waits until none of those threads is alive after close().
        AppDriver.waitFor("the threads to end", () -> started.stream().noneMatch(Thread::isAlive));
    }

    @Test
    public void messagesShowAsTheCardToastOrInTheConsoleWhenNotificationsAreOff() {
        app = new AppDriver();
        app.showPage(1);
        Preferences.setLaserOffset("", "");
        app.click(R.id.VID_M_Laser0);
        // With notifications allowed, the message is a toast whose view is a CardView.
        Toast toast = ShadowToast.getLatestToast();
        assertTrue(toast.getView() instanceof CardView);
        assertEquals("laser offset not set", AppDriver.toast());

        NotificationManager notifications = (NotificationManager) app.activity.getSystemService(Context.NOTIFICATION_SERVICE);
        shadowOf(notifications).setNotificationsEnabled(false);
        app.click(R.id.VID_M_Laser0);
        // The toast count stays at 1, so the second message did not toast. It went to the console
        // as a comment line in red instead.
        assertEquals(1, ShadowToast.shownToastCount());
        ConsoleLine line = app.consoleLine("laser offset not set");
        assertEquals(R.drawable.status_comment, line.getIconRes());
        ForegroundColorSpan[] spans = line.getText().getSpans(0, line.getText().length(), ForegroundColorSpan.class);
        assertEquals(Color.RED, spans[0].getForegroundColor());
    }
}
