package de.telneria.g_code2grbl;

import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

/*
    The start: does the host's part and no more. Starts MainActivity as the launcher does
    with the GRBL stand-in paired, and prints the tab titles and the console lines. Run: mvn -B -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() {
        GrblStandIn grbl = new GrblStandIn();
        // Built without AppDriver, so the static state is not reset here.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Idles first so the tabs and the console hold what startup posted.
        shadowOf(Looper.getMainLooper()).idle();

        TabLayout tabs = (TabLayout) activity.findViewById(R.id.VID_main_tabs);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            System.out.println("tab " + i + ": " + tabs.getTabAt(i).getText());
        }
        ListView console = (ListView) activity.findViewById(R.id.console);
        for (int i = 0; i < console.getCount(); i++) {
            System.out.println("console: " + ((ConsoleLine) console.getItemAtPosition(i)).getText());
        }
        grbl.stop();
    }
}
