package de.telneria.g_code2grbl;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/*
    Stand-in for part of the host: Robolectric's own shadow of TabHost replaces TabHost's code
    (getTabWidget() looks in the activity, addTab builds no indicators). This empty shadow
    lets Android's real TabHost run, as it does on a device.
 */
@Implements(TabHost.class)
public class TabHostShadow extends ShadowViewGroup {
}
