package de.telneria.g_code2grbl;

import android.support.design.widget.TabLayout;
import android.widget.TabHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private AppDriver app;

    @After
    public void close() {
        app.close();
    }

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
}
