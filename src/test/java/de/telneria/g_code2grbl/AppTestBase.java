package de.telneria.g_code2grbl;

import org.junit.After;

/*
    A test starts the app and, where it talks to GRBL, the stand-in; both end after it.
 */
public abstract class AppTestBase {
    protected GrblStandIn grbl;
    protected AppDriver app;

    @After
    public void close() {
        if (app != null) {
            app.close();
        }
        if (grbl != null) {
            grbl.stop();
        }
    }
}
