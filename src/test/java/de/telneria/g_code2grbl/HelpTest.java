/*
 * Checks the help page: its five tabs and the asset HTML each WebView loads, the disclaimer
 * checkbox kept in Preferences, and writing the bundled sketch beside the stored file path. Tests
 * that look at what persists close the app and build a new AppDriver.
 */
package de.telneria.g_code2grbl;

import android.Manifest;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.TabHost;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HelpTest extends AppTestBase {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void helpTabsLoadTheirPagesFromTheAssets() throws IOException {
        app = new AppDriver();
        TabHost help = app.view(R.id.VID_TAB_helpHost);
        String[] titles = {"imprint", "disclaimer", "G-Code2GRBL", "hardware", "Arduino sketch"};
        assertEquals(titles.length, help.getTabWidget().getTabCount());
        for (int i = 0; i < titles.length; i++) {
            TextView title = (TextView) help.getTabWidget().getChildTabViewAt(i).findViewById(android.R.id.title);
            assertEquals(titles[i], title.getText().toString());
        }
        int[] pages = {R.id.VID_HLP_wvImprint, R.id.VID_HLP_wvDisclaimer, R.id.VID_HLP_wvSoftware,
                R.id.VID_HLP_wvHardware, R.id.VID_HLP_wvSketch};
        String[] files = {"Help_Impressum.html", "Help_Disclaimer.html", "Help_G-Code2Grbl.html",
                "Help_Hardware.html", "HC-06.ino.html"};
        for (int i = 0; i < pages.length; i++) {
            // Robolectric's WebView records the last URL instead of rendering the page. So the
            // test checks the URL, then separately checks that the asset opens and its first byte
            // is neither end of stream nor 0.
            String url = shadowOf((WebView) app.view(pages[i])).getLastLoadedUrl();
            assertEquals("file:///android_asset/Html/" + files[i], url);
            try (InputStream page = app.activity.getAssets().open("Html/" + files[i])) {
                assertTrue(page.read() > 0);
            }
        }
    }

    @Test
    public void theDisclaimerIsAcceptedOnceAndKept() {
        app = new AppDriver();
        CheckBox accepted = app.view(R.id.VID_HLP_DisclaimerAccepted);
        assertFalse(accepted.isChecked());
        assertEquals("disclaimer not accepted", accepted.getText().toString());

        app.click(R.id.VID_HLP_DisclaimerAccepted);
        // Clicking stores the acceptance at once and relabels the checkbox.
        assertTrue(Preferences.isDisclaimerAccepted());
        assertEquals("disclaimer accepted", app.text(R.id.VID_HLP_DisclaimerAccepted));

        app.close();
        app = new AppDriver();
        // After a restart with the disclaimer accepted, the app opens on page 0 rather than on
        // help as on a first start. The help host then opens its third tab, not the disclaimer.
        assertEquals(0, app.pager().getCurrentItem());
        app.showPage(5);
        assertTrue(((CheckBox) app.view(R.id.VID_HLP_DisclaimerAccepted)).isChecked());
        assertEquals(2, ((TabHost) app.view(R.id.VID_TAB_helpHost)).getCurrentTab());
    }

    @Test
    public void theSketchIsWrittenBesideTheStoredFileAndOverwrittenOnlyWhenConfirmed() throws IOException {
        app = new AppDriver();
        // Writing needs the external storage permission. The stored file name is the temp folder
        // itself, and the test visits page 0 and then page 5 before reading the name shown.
        shadowOf(app.activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File dir = temp.newFolder("jobs");
        Preferences.setFileName(dir.getPath());
        app.showPage(0);
        app.showPage(5);
        File sketch = new File(dir, "HC-06.ino");
        assertEquals(sketch.getPath(), app.text(R.id.VID_HLP_filename));
        byte[] asset;
        try (InputStream in = app.activity.getAssets().open("Html/HC-06.ino")) {
            asset = in.readAllBytes();
        }

        app.click(R.id.VID_HLP_sketchButton);
        // The first click writes a byte-for-byte copy of the asset.
        assertEquals(new String(asset, StandardCharsets.UTF_8), new String(Files.readAllBytes(sketch.toPath()), StandardCharsets.UTF_8));

        // Once the file exists, a click asks first: cancel keeps the edited text, and OK rewrites
        // it from the asset.
        Files.write(sketch.toPath(), "edited".getBytes(StandardCharsets.UTF_8));
        app.click(R.id.VID_HLP_sketchButton);
        app.clickDialog("dialog_help_response", R.id.VID_DG_cancel);
        assertEquals("edited", new String(Files.readAllBytes(sketch.toPath()), StandardCharsets.UTF_8));

        app.click(R.id.VID_HLP_sketchButton);
        app.clickDialog("dialog_help_response", R.id.VID_DG_response_OK);
        assertEquals(new String(asset, StandardCharsets.UTF_8), new String(Files.readAllBytes(sketch.toPath()), StandardCharsets.UTF_8));
    }
}
