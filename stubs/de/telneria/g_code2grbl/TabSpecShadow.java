package de.telneria.g_code2grbl;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;

/*
    Stand-in for part of the host: Robolectric's own shadow of TabHost.TabSpec keeps the
    indicator and content to itself. This empty shadow lets Android's real TabSpec run,
    as it does on a device.
 */
@Implements(TabHost.TabSpec.class)
public class TabSpecShadow {
}
