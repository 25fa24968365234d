package de.telneria.g_code2grbl;

import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static de.telneria.g_code2grbl.AppDriver.idle;
import static de.telneria.g_code2grbl.AppDriver.waitFor;
import static de.telneria.g_code2grbl.AppDriver.waitSent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FilesTest extends AppTestBase {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private File write(File dir, String name, String... lines) throws IOException {
        File file = new File(dir, name);
        try (FileWriter out = new FileWriter(file)) {
            for (String line : lines) {
                out.write(line + "\n");
            }
        }
        return file;
    }

    private ListView files() {
        return app.view(R.id.VID_Ex_ListView);
    }

    private FileExplorerFragment.FileItem item(int position) {
        return (FileExplorerFragment.FileItem) files().getItemAtPosition(position);
    }

    private List<String> names() {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < files().getCount(); i++) {
            View row = files().getAdapter().getView(i, null, files());
            names.add(((TextView) row.findViewById(R.id.VID_ExLv_Name)).getText().toString());
        }
        return names;
    }

    private void open(String name) {
        AppDriver.clickItem(files(), names().indexOf(name));
    }

    // the stored file's folder, shown on the select file tab
    private void browse(File stored) {
        Preferences.setFileName(stored.getPath());
        app.showPage(2);
    }

    private List<String> preview() {
        ListView view = app.view(R.id.VID_Ex_Preview);
        List<String> lines = new ArrayList<>();
        for (int i = 0; i < view.getCount(); i++) {
            lines.add((String) view.getItemAtPosition(i));
        }
        return lines;
    }

    private static String[] numbered(int count) {
        String[] lines = new String[count];
        for (int i = 0; i < count; i++) {
            lines[i] = "G0 X" + (i + 1);
        }
        return lines;
    }

    @Test
    public void browseListsFoldersThenFilesWithTheirIcons() throws IOException {
        File dir = temp.newFolder("jobs");
        new File(dir, "b_dir").mkdir();
        new File(dir, "A_dir").mkdir();
        write(new File(dir, "A_dir"), "inner.tap", "G0 X1");
        for (String name : new String[]{"z.nc", "b.txt", "a.gcode", "c.xyz"}) {
            write(dir, name, "G0 X1");
        }
        app = new AppDriver();
        browse(dir);

        assertEquals(dir.getPath(), app.text(R.id.VID_Ex_DirInfo));
        assertEquals(Arrays.asList("/", "../", "A_dir", "b_dir", "a.gcode", "b.txt", "c.xyz", "z.nc"), names());
        int[] icons = {0, 0, R.drawable.ic_menu_folder, R.drawable.ic_menu_folder, R.drawable.ic_menu_g_file,
                R.drawable.ic_menu_file, R.drawable.ic_menu_g_file, R.drawable.ic_menu_g_file};
        for (int i = 0; i < icons.length; i++) {
            assertEquals(names().get(i), icons[i], item(i).iconRes);
        }

        open("A_dir");
        assertEquals(new File(dir, "A_dir").getPath(), app.text(R.id.VID_Ex_DirInfo));
        assertEquals(Arrays.asList("/", "../", "inner.tap"), names());
        open("../");
        assertEquals(dir.getPath(), app.text(R.id.VID_Ex_DirInfo));
        open("/");
        assertEquals("/", app.text(R.id.VID_Ex_DirInfo));
        assertFalse(names().contains("../"));
    }

    @Test
    public void aGcodeFileIsPreviewedStoredAndShownAgain() throws IOException {
        File dir = temp.newFolder("jobs");
        File part = write(dir, "part.nc", numbered(111));
        File noEnd = new File(dir, "no_end.nc");
        Files.write(noEnd.toPath(), String.join("\n", numbered(111)).getBytes());
        app = new AppDriver();
        browse(dir);
        open("part.nc");

        assertEquals("part.nc", app.text(R.id.VID_Ex_FileName));
        assertEquals(part.length() + " Byte / 111 lines", app.text(R.id.VID_Ex_FileInfo));
        List<String> preview = preview();
        assertEquals(102, preview.size());
        assertEquals(Arrays.asList(numbered(100)), preview.subList(0, 100));
        assertEquals(Arrays.asList("...", "G0 X111"), preview.subList(100, 102));
        ListView previewView = app.view(R.id.VID_Ex_Preview);
        View row = previewView.getAdapter().getView(0, null, previewView);
        SpannableString shown = new SpannableString(((TextView) row.findViewById(R.id.VID_line_text)).getText());
        ForegroundColorSpan[] spans = shown.getSpans(0, shown.length(), ForegroundColorSpan.class);
        assertEquals(1, spans.length);
        assertEquals(ThemeColors.letterSpans.get('X'), spans[0]);
        assertEquals(3, shown.getSpanStart(spans[0]));
        assertEquals(part.getPath(), Preferences.getFileName());
        assertEquals("Line 0 of 111", app.text(R.id.VID_A_Progress));

        app.showPage(1);
        assertEquals("part.nc", app.text(R.id.VID_M_FileName));
        assertTrue(app.view(R.id.VID_M_SendFile).isEnabled());

        app.showPage(5);
        app.showPage(2);
        assertEquals(dir.getPath(), app.text(R.id.VID_Ex_DirInfo));
        assertEquals("part.nc", app.text(R.id.VID_Ex_FileName));
        assertTrue(item(names().indexOf("part.nc")).isSelected());
        assertEquals(102, preview().size());

        // the last line counts without a line end too
        open("no_end.nc");
        assertEquals(noEnd.length() + " Byte / 111 lines", app.text(R.id.VID_Ex_FileInfo));
        assertEquals(Arrays.asList("...", "G0 X111"), preview().subList(100, 102));
    }

    @Test
    public void aFileThatCannotBeSentGetsTheReasonInsteadOfAPreview() throws IOException {
        File dir = temp.newFolder("jobs");
        write(dir, "notes.txt", "G0 X1");
        write(dir, "control.nc", "G0 X1", "G0\u0001 X2");
        char[] longLine = new char[127];
        Arrays.fill(longLine, '1');
        write(dir, "long.nc", "G0 X" + new String(longLine));
        app = new AppDriver();
        browse(dir);

        open("notes.txt");
        assertEquals(Arrays.asList("no preview: unknown file extension"), preview());
        app.showPage(1);
        assertFalse(app.view(R.id.VID_M_SendFile).isEnabled());
        app.showPage(2);
        open("control.nc");
        assertEquals(Arrays.asList("no preview: invalid character after line 1"), preview());
        open("long.nc");
        assertEquals(Arrays.asList("no preview: line longer than 126 characters after line 0"), preview());
    }

    // opens the file on the select file tab and sends it from the GRBL control tab
    private void sendFile(File file) {
        browse(file.getParentFile());
        open(file.getName());
        app.showPage(1);
        app.click(R.id.VID_M_SendFile);
    }

    private void send(File file) {
        app = AppDriver.connectedTo(grbl);
        sendFile(file);
    }

    @Test
    public void sendFileStreamsTheFileWithinGrblsBuffer() throws IOException {
        List<String> job = new ArrayList<>(Arrays.asList("G21", "G90", "G1 X1.000 Y1.000 F100", ""));
        for (int i = 2; i <= 20; i++) {
            job.add("G1 X" + i + ".000 Y" + i + ".000 Z-0.500");
        }
        job.add("M30");
        File file = write(temp.newFolder("jobs"), "job.nc", job.toArray(new String[0]));
        grbl = new GrblStandIn();
        grbl.holdReplies(true);
        send(file);

        waitSent(grbl, "G1 X1.000 Y1.000 F100");
        int requests = grbl.statusRequests();
        waitFor("time for more lines", () -> grbl.statusRequests() > requests + 2);
        assertTrue(grbl.lines().size() > 3);
        assertFalse(grbl.lines().contains("M30"));
        assertEquals("Speed", app.text(R.id.VID_M_SendFile));
        assertEquals(R.drawable.status_file, app.consoleLine("G21").getIconRes());
        waitFor("the timer", () -> app.text(R.id.VID_A_Time).equals("00:00:01"));
        app.showPage(2);
        assertFalse(files().isEnabled());
        app.showPage(3);
        for (int id : new int[]{R.id.VID_C_SendCommand, R.id.VID_C_DollarG, R.id.VID_C_DollarDollar, R.id.VID_C_DollarHash}) {
            assertFalse(app.view(id).isEnabled());
        }

        grbl.holdReplies(false);
        waitFor("end of the file", () -> !Preferences.isFileSending());
        assertTrue(grbl.maxUnacknowledged() <= 126);
        assertTrue(grbl.maxUnacknowledged() > 60);
        List<String> sent = new ArrayList<>(job);
        sent.remove("");
        List<String> lines = grbl.lines();
        assertEquals(sent, lines.subList(lines.indexOf("G21"), lines.size()));
        waitFor("ok icons", () -> app.consoleLine("M30").getIconRes() == R.drawable.status_ok);
        assertEquals(R.drawable.status_ok, app.consoleLine("G21").getIconRes());
        assertEquals("Line 24 of 24", app.text(R.id.VID_A_Progress));
        for (int id : new int[]{R.id.VID_C_SendCommand, R.id.VID_C_DollarG, R.id.VID_C_DollarDollar, R.id.VID_C_DollarHash}) {
            assertTrue(app.view(id).isEnabled());
        }
        app.showPage(2);
        assertTrue(files().isEnabled());
        app.showPage(1);
        assertEquals("Send file", app.text(R.id.VID_M_SendFile));

        String time = app.text(R.id.VID_A_Time);
        int later = grbl.statusRequests();
        waitFor("a while", () -> grbl.statusRequests() > later + 6);
        assertEquals(time, app.text(R.id.VID_A_Time));
    }

    @Test
    public void withoutM30TheTransferEndsWhenGrblIsIdle() throws IOException {
        File file = write(temp.newFolder("jobs"), "short.nc", "G1 X1 F100", "G1 X2");
        grbl = new GrblStandIn();
        send(file);
        waitSent(grbl, "G1 X2");
        waitFor("end of the transfer", () -> app.text(R.id.VID_M_SendFile).equals("Send file"));
        assertFalse(Preferences.isFileSending());
    }

    @Test
    public void aVanishedFileIsReported() throws IOException {
        File file = write(temp.newFolder("jobs"), "gone.nc", "G1 X1 F100");
        grbl = new GrblStandIn();
        app = AppDriver.connectedTo(grbl);
        browse(file.getParentFile());
        open("gone.nc");
        assertTrue(file.delete());
        app.showPage(1);
        app.click(R.id.VID_M_SendFile);
        waitFor("toast", () -> ("file " + file.getPath() + " not found").equals(AppDriver.toast()));
    }

    @Test
    public void toolChangeHoldsUntilTheUserContinues() throws IOException {
        File file = write(temp.newFolder("jobs"), "tool.nc", "G1 X1 F100", "M06 T2", "G1 X2", "M30");
        grbl = new GrblStandIn();
        send(file);

        waitSent(grbl, "M00 (M06 T2)");
        waitFor("change tool", () -> app.text(R.id.VID_A_AnimatedText).equals(" change tool "));
        assertEquals("Hold", grbl.state());
        assertEquals("continue", app.text(R.id.VID_M_Pause));
        assertFalse(grbl.lines().contains("G1 X2"));

        app.click(R.id.VID_M_Pause);
        app.clickDialog("dialog_toolchange", R.id.VID_DG_response_OK);
        waitSent(grbl, "M30");
        assertTrue(grbl.realtime().contains((int) '~'));
        List<String> lines = grbl.lines();
        assertEquals(Arrays.asList("G1 X1 F100", "M00 (M06 T2)", "G1 X2", "M30"), lines.subList(lines.indexOf("G1 X1 F100"), lines.size()));
    }

    @Test
    public void withoutConvertM06TheToolChangeGoesOutAsItIs() throws IOException {
        File file = write(temp.newFolder("jobs"), "tool.nc", "G1 X1 F100", "M06 T2", "G1 X2", "M30");
        grbl = new GrblStandIn();
        app = AppDriver.connectedTo(grbl);
        Preferences.setConvertM06(false);
        sendFile(file);

        waitSent(grbl, "M30");
        List<String> lines = grbl.lines();
        assertEquals(Arrays.asList("G1 X1 F100", "M06 T2", "G1 X2", "M30"), lines.subList(lines.indexOf("G1 X1 F100"), lines.size()));
        assertEquals("Idle", grbl.state());
    }

    // sends, in check mode, a file whose second line GRBL answers with an error
    private void sendCheckJob(boolean abortOnError) throws IOException {
        List<String> job = new ArrayList<>(Arrays.asList("G1 X1 F100", "G1 X"));
        job.addAll(Arrays.asList(numbered(100)));
        job.add("M30");
        File file = write(temp.newFolder("jobs"), "check.nc", job.toArray(new String[0]));
        grbl = new GrblStandIn();
        app = AppDriver.connectedTo(grbl);
        Preferences.setAbortOnError(abortOnError);
        app.click(R.id.VID_M_DollarC);
        waitFor("Check", () -> app.text(R.id.VID_M_GrblStatus).equals("Check"));
        sendFile(file);
    }

    @Test
    public void inCheckModeAnErrorHoldsTheStreamUntilContinue() throws IOException {
        sendCheckJob(false);

        waitFor("click continue", () -> app.text(R.id.VID_A_AnimatedText).equals(" click continue "));
        assertEquals("continue", app.text(R.id.VID_M_Pause));
        int requests = grbl.statusRequests();
        waitFor("a while", () -> grbl.statusRequests() > requests + 2);
        assertFalse(grbl.lines().contains("M30"));

        app.click(R.id.VID_M_Pause);
        waitSent(grbl, "M30");
        assertEquals("Check", grbl.state());
    }

    @Test
    public void withAbortOnErrorAnErrorEndsTheTransfer() throws IOException {
        sendCheckJob(true);

        waitFor("aborted", () -> "sending the file aborted".equals(AppDriver.toast()));
        assertEquals("Send file", app.text(R.id.VID_M_SendFile));
        app.click(R.id.VID_M_DollarC);
        waitFor("the console", () -> app.console().contains("sending the file was aborted"));
        assertFalse(grbl.lines().contains("M30"));
    }

    @Test
    public void speedDialogSendsFeedOverridesAndShowsTheReportedOnes() throws IOException {
        File file = write(temp.newFolder("jobs"), "speed.nc", "G1 X1 F200", "G1 X2", "M30");
        grbl = new GrblStandIn();
        grbl.holdReplies(true);
        send(file);
        waitSent(grbl, "G1 X1 F200");

        app.click(R.id.VID_M_SendFile);
        String tag = "dialog_change_speed";
        waitFor("speed dialog", () -> app.activity.getSupportFragmentManager().findFragmentByTag(tag) != null);
        SpeedDialog dialog = (SpeedDialog) app.activity.getSupportFragmentManager().findFragmentByTag(tag);
        TextView percent = (TextView) dialog.getDialog().findViewById(R.id.VID_SC11_CurrentSpeedPercentText);
        TextView feed = (TextView) dialog.getDialog().findViewById(R.id.VID_SC11_CurrentSpeedText);
        int[][] steps = {{R.id.VID_SC11_SpeedPlus10, 0x91, 110}, {R.id.VID_SC11_SpeedMinus10, 0x92, 100},
                {R.id.VID_SC11_SpeedPlus1, 0x93, 101}, {R.id.VID_SC11_SpeedMinus1, 0x94, 100},
                {R.id.VID_SC11_SpeedPlus10, 0x91, 110}, {R.id.VID_SC11_SpeedFromFile, 0x90, 100}};
        for (int[] step : steps) {
            int sent = grbl.realtime().size();
            dialog.getDialog().findViewById(step[0]).performClick();
            waitFor("override " + step[2], () -> grbl.realtime().size() > sent
                    && grbl.realtime().get(sent) == step[1] && percent.getText().toString().equals(String.valueOf(step[2])));
            assertEquals(String.valueOf(step[2] * 2), feed.getText().toString());
        }
        assertEquals(100, grbl.feedOverride());

        dialog.getDialog().findViewById(R.id.VID_SC11_Close).performClick();
        idle();
        assertTrue(app.activity.getSupportFragmentManager().findFragmentByTag(tag) == null);
        grbl.holdReplies(false);
        waitSent(grbl, "M30");
    }
}
