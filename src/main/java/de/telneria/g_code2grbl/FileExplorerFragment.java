/*
 * Lets the user browse the device file system and pick a file, then previews and checks that file
 * as G-code. onViewCreated wires two adapters to the lists entries and previewLines. refreshList
 * reads the stored path from Preferences, opens that folder and then the file, and onItemClicked
 * opens entries the user taps. openEntry turns a FileItem into a File: a folder is listed by
 * listDirectory, and a file is scanned by loadPreview through the static FilePreview state, which
 * PreviewAdapter and showFileInfo later read. showSelectedFile writes the chosen path back to
 * Preferences and notifies the activity through ExplorerListener, but only while activityLink
 * reports the fragment as attached.
 */
package de.telneria.g_code2grbl;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Use the {@link #newInstance} factory method to
 * create an instance of this fragment.
 */
public class FileExplorerFragment extends android.support.v4.app.Fragment {
    /**
     * Used here as an attached flag and a holder for the hosting activity: onAttach sets it,
     * onDetach clears it, and onCreate and sendEvent test it before calling the listener.
     */
    private final BluetoothService activityLink = new BluetoothService(); // link to Activity
    /**
     * Page position parsed from param1; onAppEvent compares it with MainActivity.currentFragment,
     * so events are handled only while this page is the current one.
     */
    private int index = -1;          // position in ViewPager

    // UI elements
    private TextView dirInfoView;   // display current path
    private TextView fileNameView;     // display the filename of the currently selected file only
    private TextView fileInfoView;      // display byte size of currently selected file
    private ListView fileListView;     // file list view

    // variables for the current folder and its contents
    private File currentDir;     // path of the current folder

    // variables for the the current filename
    private String selectedDir;      // parent path of the file below
    /**
     * An empty string means no file is selected yet; showSelectedFile saves and announces a file
     * only when this is non-empty.
     */
    private String fileName;         // name of the current file
    /**
     * Byte size of the last opened file; opening a folder leaves it unchanged, so the info line
     * keeps showing the last file.
     */
    private long fileLength = 0;

    /**
     * Backed by the same list object as entries, so clear/add on the adapter change entries
     * directly, and getCount reads entries.
     */
    private FileListAdapter fileAdapter;
    private ArrayList<FileItem> entries;

    /**
     * Backed by previewLines, which FilePreview.countLines fills in place before
     * notifyDataSetChanged is called.
     */
    private PreviewAdapter previewAdapter;
    private ArrayList<String> previewLines;

    /**
     * The attached context, which onAttach requires to implement ExplorerListener.
     */
    private ExplorerListener listener;

    /**
     * FileExplorerFragment listener interface.
     */
    public interface ExplorerListener {
        /**
         * Called from onCreate once the fragment is attached, so the activity can keep a reference
         * to this explorer.
         */
        void onExplorerAttached(FileExplorerFragment explorer);

        /**
         * Receives TOAST, FILE_SELECTED, FILE_NUMBER_OF_LINES and SEND_FILE_CLEAR events from
         * sendEvent; data is null except for the toast text and the line count.
         */
        void onExplorerEvent(AppEvent fileExplorerEvent, String data);

    }

    /**
     * param1 must be a decimal integer string, because onCreate parses it with Integer.valueOf; a
     * null or non-numeric value throws NumberFormatException there.
     */
    public static FileExplorerFragment newInstance(String param1, String param2) {
        FileExplorerFragment fragment = new FileExplorerFragment();
        Bundle args = new Bundle();
        args.putString("param1", param1);
        args.putString("param2", param2);
        // hand the arguments to the fragment
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Runs before onCreate. It throws if the context is not an ExplorerListener, and the cast to
     * MainActivity throws ClassCastException for any other activity type.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (DebugFlags.isEnabled(1L))
            Log.i("G-Code2GRBL    FILES", "onAttach");

        if (context instanceof ExplorerListener) {
            listener = (ExplorerListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }

        // The attached flag must be set before onCreate, which checks it before it calls
        // onExplorerAttached.
        activityLink.setAttached(true);
        activityLink.setActivity((MainActivity) context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // After this, sendEvent drops events instead of calling a listener of a detached activity.
        activityLink.setAttached(false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (DebugFlags.isEnabled(1L))
            Log.i("G-Code2GRBL    FILES", "onCreate");

        // Without arguments, index stays -1. Valid page positions are not negative, so onAppEvent
        // never matches in that case.
        if (getArguments() != null)
            index = Integer.valueOf(getArguments().getString("param1"));

        // onAttach has already run, so this normally registers the explorer with the activity.
        if (activityLink.isAttached())
            listener.onExplorerAttached(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        if (DebugFlags.isEnabled(1L))
            Log.i("G-Code2GRBL    FILES", "onResume");

        // Reloads the folder and preview on every resume so that changes on disk and in
        // Preferences are picked up. The views from onViewCreated must exist by now.
        refreshList();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                  Bundle savedInstanceState) {

        if (DebugFlags.isEnabled(1L))
            Log.i("G-Code2GRBL    FILES", "onCreateView");

        return inflater.inflate(R.layout.fragment_file_explorer, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        if (DebugFlags.isEnabled(1L))
            Log.i("G-Code2GRBL    FILES", "onViewCreated");


        // Clears the selection before the first refreshList, so the start state comes only from
        // the path saved in Preferences.
        currentDir = null;
        fileName = "";
        selectedDir = "";

        // get all GUI elements
        dirInfoView = view.findViewById(R.id.VID_Ex_DirInfo);
        fileNameView = view.findViewById(R.id.VID_Ex_FileName);
        fileInfoView = view.findViewById(R.id.VID_Ex_FileInfo);
        fileListView = view.findViewById(R.id.VID_Ex_ListView);
        ListView previewView = view.findViewById(R.id.VID_Ex_Preview);

        // Every row tap is passed to onItemClicked with the row position, which indexes the
        // adapter.
        fileListView.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                onItemClicked(view, position, id);
            }
        });

        // The fresh list is handed to the adapter; from here on it is changed only through
        // fileAdapter.
        entries = new ArrayList<>();
        fileAdapter = new FileListAdapter(getContext(), entries);
        fileListView.setAdapter(fileAdapter);

        previewLines = new ArrayList<>();
        previewAdapter = new PreviewAdapter(getContext(), previewLines);
        previewView.setAdapter(previewAdapter);

        // Fills the list as soon as the views exist; onResume will call refreshList again right
        // afterwards.
        refreshList();
    }

    /**
     * Send an event to MainActivity.
     *
     * @param fileExplorerEvent the event
     * @param data              optional parameter
     */
    private void sendEvent(AppEvent fileExplorerEvent, String data) {

        // While detached, the event is dropped without notice.
        if (activityLink.isAttached()) { // Activity is ready to receive events
            listener.onExplorerEvent(fileExplorerEvent, data);
        }
    }

    public void onAppEvent(AppEvent applicationEvent) {
        // Events for other pages are ignored. FRAGMENT_SELECTED hides the keyboard and reloads the
        // list. The send events enable or disable the list and redraw its rows, and getView dims
        // the rows to half opacity while the list is disabled.
        if (MainActivity.currentFragment == index)
            switch (applicationEvent) {
                case FRAGMENT_SELECTED:
                    if (DebugFlags.isEnabled(32L)) {
                        Log.i("G-Code2GRBL    FILES", "FRAGMENT_SELECTED: hide keyboard");
                    }
                    MathUtils.hideKeyboard(getContext());
                    refreshList();
                    break;

                case SEND_FILE_START:
                    fileListView.setEnabled(false);
                    fileAdapter.notifyDataSetChanged();
                    break;

                case SEND_FILE_STOP:
                    fileListView.setEnabled(true);
                    fileAdapter.notifyDataSetChanged();
                    break;

            }
    }

    /**
     * Called when FragmentExplorer becomes visible.
     * <p/>
     * Contents of the folder and the viewer will be loaded
     *
     */
    private void refreshList() {

        // Stays empty when the stored value holds no file name; findItem then finds nothing and
        // only the folder is shown.
        String startFileName = "";
        String startPath;

        if (DebugFlags.isEnabled(65536L))
            Log.i("G-Code2GRBL    FILES", "init() entered");

        // Disables the list while a file is being sent, which blocks navigation during that time.
        fileListView.setEnabled(!Preferences.isFileSending());

        startPath = Preferences.getFileName();

        if (startPath == null)
            startPath = "/";

        // Any value that is null, "/", has no slash, or does not start with a slash opens the
        // root. For example "part.nc" opens "/".
        if (startPath.equals("/") || !startPath.contains("/") || !startPath.startsWith("/")) {
            // root directory selected
            startPath = "/";

        } else if (startPath.substring(1, startPath.length()).contains("/")) {
            // path and filename selected
            if (!startPath.endsWith("/")) {
                // full path provided (string ends with file name)
                startFileName = startPath.substring(startPath.lastIndexOf("/") + 1, startPath.length());
            }
            // strip first slash and search file from second slash
            if (!startPath.equals(Environment.getExternalStorageDirectory().getPath())) {
                // no further path info
                startPath = startPath.substring(0, startPath.lastIndexOf("/"));
            }
        }

        // When the stored path equals the external storage path, it is kept whole, so that folder
        // itself is listed.
        if (DebugFlags.isEnabled(65536L))
            Log.i("G-Code2GRBL    FILES", "init startPath " + startPath + " file " + startFileName);

        // list the stored entry's folder, then open the stored entry
        openEntry(new FileItem(startPath, "", 0, false));
        // The first openEntry lists the folder, which findItem needs in order to search it. The
        // second opens the file; if the file has gone, findItem returns null and openEntry returns
        // at once.
        openEntry(fileAdapter.findItem(startPath, startFileName));

        // Scrolls to the row that setSelected or listDirectory marked, if there is one.
        int dataPos = fileAdapter.getSelectedPosition();

        if (dataPos >= 0)
            fileListView.smoothScrollToPosition(dataPos);

        if (DebugFlags.isEnabled(65536L))
            Log.i("G-Code2GRBL    FILES", "init() left");
    }

    // handler method for the list view data items
    private void onItemClicked(View v, int position, long id) {

        // position comes straight from the ListView, so it indexes the adapter built over entries.
        FileItem entry = fileAdapter.getItem(position);

        if (entry != null) {

            if (DebugFlags.isEnabled(65536L))
                Log.i("G-Code2GRBL    FILES", "clicked at pos " + position + " " + entry.name);

            // After any tap, whether on a folder or a file, SEND_FILE_CLEAR is sent after the
            // entry is opened.
            openEntry(entry);
            sendEvent(AppEvent.SEND_FILE_CLEAR, null);
        }
    }

    /**
     * Checks the type of the path provided.
     * <p/>
     * If a folder is selected, the contents will be listed in the file list view.
     * <p/>
     * If a file is selected, the contents will be show in the file-viewer.
     * Only the first 100 lines will be shown.
     *
     * @param pathOrFile the entry to open
     */
    private void openEntry(FileItem pathOrFile) {
        // Full path built from the entry's dirPath and name, following the cases below.
        String openFileOrPath;
        File checkedFileOrFolder;

        // A null entry comes from findItem finding nothing; in that case the view is left as it
        // is.
        if (pathOrFile == null)
            return;

        String entryPath = pathOrFile.dirPath;
        String entryName = pathOrFile.name;

        // Examples: ("/","") gives "/". ("../","") gives the parent of currentDir, which is set
        // whenever a non-root folder is listed. ("/","sdcard") gives "/sdcard". ("/sdcard","")
        // gives "/sdcard". ("/sdcard","gcode") gives "/sdcard/gcode".
        if (entryPath.equals("/") && entryName.isEmpty()) {
            // open root dir selected
            openFileOrPath = "/";
        } else if (entryPath.equals("../")) {
            // up dir selected
            openFileOrPath = currentDir.getParentFile().getAbsolutePath();
        } else if (entryPath.equals("/")) {
            // root folder selected
            openFileOrPath = "/" + entryName;
        } else if (entryName.isEmpty()) {
            // folder selected
            openFileOrPath = entryPath;
        } else {
            // regular folder or file selected
            openFileOrPath = entryPath + "/" + entryName;
        }

        if (DebugFlags.isEnabled(65536L))
            Log.i("G-Code2GRBL    FILES", "checkFileOrFolder called fileOrPath " + openFileOrPath + " name " + entryName);

        checkedFileOrFolder = new File(openFileOrPath);

        // A file reached through an entry with no name, such as a stored path like "/part.nc",
        // falls back to listing the root.
        if (checkedFileOrFolder.isFile() && entryName.isEmpty()) {
            checkedFileOrFolder = new File("/");
        }

        // A path that is neither a file nor a folder, for example one that was deleted, also falls
        // back to the root, so the code below always works on an existing node.
        if (!checkedFileOrFolder.isFile() && !checkedFileOrFolder.isDirectory()) {
            if (DebugFlags.isEnabled(65536L))
                Log.i("G-Code2GRBL    FILES", "checkFileOrFolder called on NOTHING " + entryPath + " " + fileName);
            checkedFileOrFolder = new File("/");
        }

        // The listing is rebuilt. The previously chosen file keeps its highlight if it lies in
        // this folder, and the list scrolls to it.
        if (checkedFileOrFolder.isDirectory()) {
            // seems to be a folder
            if (DebugFlags.isEnabled(65536L))
                Log.i("G-Code2GRBL    FILES", "checkFileOrFolder called on directory " + openFileOrPath);
            currentDir = checkedFileOrFolder;
            listDirectory(checkedFileOrFolder);

            int dataPos = fileAdapter.getSelectedPosition();

            if (dataPos >= 0)
                fileListView.smoothScrollToPosition(dataPos);

        } else if (checkedFileOrFolder.isFile()) {
            // seems to be a file
            // both will be shown in the preview field
            fileName = checkedFileOrFolder.getName();
            selectedDir = checkedFileOrFolder.getParent();
            fileLength = checkedFileOrFolder.length();
            if (!selectedDir.equals("/"))
                selectedDir += "/";
            // The current folder moves to the file's parent, so the path label and the "../" entry
            // refer to the folder that holds the file.
            currentDir = checkedFileOrFolder.getParentFile();

            if (DebugFlags.isEnabled(131072L))
                Log.i("G-Code2GRBL    FILES", "checkFileOrFolder called on file " + entryPath + " " + fileName);

            // loadPreview must run before setSelected, because FilePreview.isValid reflects this
            // file's scan only after it has run.
            loadPreview(selectedDir + fileName);

            // entryPath matches the dirPath that listDirectory stored, so exactly one row is
            // marked. Its enabled flag shows whether the preview is valid, and getView colours the
            // row from it.
            fileAdapter.setSelected(entryPath, fileName, FilePreview.isValid());
        }
        // These run after folders too, so a non-empty fileName is saved again and FILE_SELECTED is
        // sent again even when only the folder changed.
        showPath(currentDir);

        showSelectedFile();
        showFileInfo(fileLength, FilePreview.getLineCountText());
    }

    /**
     * Collects all entries of the provided folder into the file list adapter.
     *
     * @param dirName folder to list
     */

    private void listDirectory(File dirName) {
        // Empties the adapter and so also entries, the list it shares with the fragment.
        fileAdapter.clear();

        // Folders other than the root get two entries without names: dirPath "/" jumps to the root
        // and "../" goes up one level. openEntry and getView recognise them by those dirPath
        // values.
        if (!dirName.getAbsolutePath().equals("/")) {
            // we need "up" links
            fileAdapter.add(new FileItem("/", "", 0, false));
            fileAdapter.add(new FileItem("../", "", 0, false));
        }

        // listFiles returns null for an unreadable folder or an I/O error. An empty folder gives
        // an empty array instead.
        File[] dirContents = dirName.listFiles();

        if (DebugFlags.isEnabled(131072L))
            Log.i("G-Code2GRBL    FILES", "scanning directory " + dirName.getName());

        if (dirContents == null) {
            // When the folder cannot be read, a toast is shown and storage read permission is
            // requested if it is missing. requestPermissions returns without waiting for the user,
            // so the retry below runs before any answer.
            if (!dirName.canRead()) {
                sendEvent(AppEvent.TOAST, getString(R.string.ctrl_no_permission_to_read));

                if (android.support.v4.app.ActivityCompat.checkSelfPermission(getContext(),
                        android.Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        android.support.v4.app.ActivityCompat.requestPermissions(getActivity(),
                                new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE},
                                0);
                    } else {
                        sendEvent(AppEvent.TOAST, getString(R.string.ctrl_please_allow_sdcard_access));
                    }
                }

                dirContents = dirName.listFiles();
            }

            if (DebugFlags.isEnabled(131072L))
                Log.i("G-Code2GRBL    FILES", "no entries in this dir  " + dirName.getName());

            if (DebugFlags.isEnabled(131072L))
                Log.i("G-Code2GRBL    FILES", "   + path exists: " + dirName.exists() + " is directory: " + dirName.isDirectory() + " can read: " + dirName.canRead());

        }

        // If the folder still cannot be listed, only the root and up entries remain.
        if (dirContents != null) {
            List<FileItem> directories = new ArrayList<>();
            List<FileItem> files = new ArrayList<>();

            FileItem tmpFile;

            for (File currentFile : dirContents) {
                String strCurrentFile = currentFile.getName();

                // Folders get the folder icon and are never highlighted.
                if (currentFile.isDirectory()) {
                    tmpFile = new FileItem(currentFile.getParent(), strCurrentFile, R.drawable.ic_menu_folder, false);
                    directories.add(tmpFile);
                    if (DebugFlags.isEnabled(131072L))
                        Log.i("G-Code2GRBL    FILES", "add dir  " + strCurrentFile + " path " + currentFile.getParent());
                }

                if (currentFile.isFile()) {
                    // Marks the file that was chosen before, for example "/sdcard/gcode/part.nc"
                    // equals selectedDir + fileName. A row rebuilt here starts out enabled,
                    // whatever its preview result was.
                    boolean highlight = currentFile.getPath().equals(selectedDir + fileName);

                    // Files that pass the G-code extension check get their own icon.
                    if (FilePreview.isGcodeFile(strCurrentFile))
                        tmpFile = new FileItem(currentFile.getParent(), strCurrentFile, R.drawable.ic_menu_g_file, highlight);
                    else
                        tmpFile = new FileItem(currentFile.getParent(), strCurrentFile, R.drawable.ic_menu_file, highlight);
                    files.add(tmpFile);
                    if (DebugFlags.isEnabled(131072L))
                        Log.i("G-Code2GRBL    FILES", "add file " + strCurrentFile + " path " + currentFile.getParent());
                }
            }

            // Both lists are sorted by name ignoring case, so folders come first, then files, each
            // group in alphabetical order after the root and up entries.
            Collections.sort(directories);
            Collections.sort(files);

            fileAdapter.addAll(directories);
            fileAdapter.addAll(files);
        }
    }

    /**
     * Update the current path in the upper TextView.
     *
     * @param dirName the current path
     */

    private void showPath(File dirName) {
        // currentDir is null only before the first entry is opened.
        if (dirName != null)
            dirInfoView.setText(dirName.getAbsolutePath());
    }

    /**
     * Update the selected filename in the upper TextView.
     */

    private void showSelectedFile() {

        // With a file chosen, the full path is written to Preferences, where refreshList reads it
        // back on the next start or resume.
        fileNameView.setText(fileName);
        if (fileName.isEmpty()) {
            if (DebugFlags.isEnabled(65536L))
                Log.i("G-Code2GRBL    FILES", " no file selected");
        } else {
            if (DebugFlags.isEnabled(131072L))
                Log.i("G-Code2GRBL    FILES", "selected path " + selectedDir + " file " + fileName);

            Preferences.setFileName(selectedDir + fileName);
            sendEvent(AppEvent.FILE_SELECTED, null);
        }
    }

    /**
     * Display selected files size and the number of its lines in the upper TextView.
     *
     * @param numberOfBytes size of the file
     * @param sLines        number of lines as text, "-" if unknown
     */

    private void showFileInfo(long numberOfBytes, String sLines) {

        // "-" means the lines were not counted, which happens for unknown extensions or a missing
        // file, so the line part is dropped.
        if (sLines.equals("-"))
            sLines = "";
        else
            sLines = " / " + sLines + " lines";

        // Sizes of 1024 bytes or more are shown in whole kB by integer division. For example 1500
        // bytes and "42" give "1 kB / 42 lines", and 1023 bytes gives "1023 Byte".
        if (numberOfBytes < 1024)
            fileInfoView.setText(numberOfBytes + " Byte" + sLines);
        else
            fileInfoView.setText(numberOfBytes / 1024 + " kB" + sLines);
    }

    /**
     * Try to load the file from the preview area and to set up a preview in the adapter.
     *
     * @param fileName full path of the file
     */
    private void loadPreview(String fileName) {
        // reset must come first, because countLines only adds flags and relies on them being
        // cleared. reset also flags unknown extensions before the scan starts.
        FilePreview.reset(fileName);
        FilePreview.countLines(fileName, this.previewLines);

        // When any flag is set, the whole preview is replaced by a single line that explains the
        // flags.
        if (!FilePreview.isValid()) {
            previewLines.clear();
            previewLines.add(FilePreview.buildErrorMessage(getContext()));
        }

        previewAdapter.notifyDataSetChanged();

        // The activity receives the line count as text, or "-" when it is unknown.
        sendEvent(AppEvent.FILE_NUMBER_OF_LINES, FilePreview.getLineCountText());
    }

    /**
     * static helper class to check files for correct gcode
     */
    public static class FilePreview {
        /**
         * Each error uses its own bit in errorFlags, so several can be set at once; isValid is
         * true only when none is set.
         */
        private static final int fpe_LINE_LENGTH_TOO_LARGE = 0x01;
        private static final int fpe_INVALID_CHARACTER_IN_THIS_LINE = 0x02;
        private static final int fpe_OUT_OF_MEMORY_EXCEPTION = 0x04;
        private static final int fpe_IO_EXCEPTION = 0x08;
        private static final int fpe_WRONG_FILE_EXTENSION = 0x10;
        /**
         * The result of the most recent scan, shared by the static methods and read later by
         * getView and showFileInfo. A new scan overwrites it. A value of -1 means not counted.
         */
        private static long lineCount = -1;
        /**
         * Zero-based number of the last line that was too long, or the last line with a control
         * character, as used in the error text.
         */
        private static long longLineIndex = -1;
        private static long invalidCharIndex = -1;
        private static int errorFlags;

        /**
         * Returns a string with the number of lines in the current selected file,
         * "-" if the lines have not been counted.
         */
        private static String getLineCountText() {
            // The count is shown as text; -1 becomes "-".
            return lineCount == -1 ? "-" : String.valueOf(lineCount);
        }

        /**
         * Reads all lines of the named file and stores the first 100 of them in a
         * provided oArrayList.
         * The total number of lines in the file is kept in lineCount.
         *
         * @param sFileName  full path of the file
         * @param oArrayList receives the preview lines
         */
        private static void countLines(String sFileName, ArrayList<String> oArrayList) {
            RandomAccessFile randomAccessFile;
            // The file is read in 8 KB blocks and each byte becomes a char. Bytes above 0x7F
            // sign-extend to large char values, so they pass the control-character test as
            // ordinary characters.
            byte readBuffer[] = new byte[8192];
            StringBuilder oSb = new StringBuilder();
            int n;
            int j = 0;
            char c;

            // lineNumber stays -1 for unknown extensions, so lineCount ends as -1 and is shown as
            // "-".
            long lineNumber = -1;               // unknown unless the file is read
            long previousLineStart = 0;
            // lineStart is a 1-based offset of the current line's first byte; seek uses lineStart
            // - 1. previousLineStart keeps the start of the line before it.
            long lineStart = 1;
            long filePosition = 0;

            try {
                // Clears the previous result first, so an early return never leaves stale lines or
                // an old count.
                oArrayList.clear();
                lineCount = -1;

                if (isGcodeFile(sFileName)) {
                    lineNumber = 0;
                    File file = new File(sFileName);
                    randomAccessFile = new RandomAccessFile(file, "r");

                    try {
                        while ((n = randomAccessFile.read(readBuffer)) > 0) {
                            for (int i = 0; i < n; i++) {
                                filePosition++;
                                c = (char) readBuffer[i];
                                if (c == '\n') {
                                    if (lineNumber < 100) {
                                        oArrayList.add(oSb.toString());
                                        oSb.setLength(0);
                                    }
                                    j = 0;
                                    previousLineStart = lineStart;
                                    lineStart = filePosition + 1;
                                    lineNumber++;

                                } else if (c == '\r') {

                                } else if (c < ' ') {
                                    invalidCharIndex = lineNumber;
                                    addFlag(fpe_INVALID_CHARACTER_IN_THIS_LINE);
                                } else {
                                    // j counts the printable characters in the line. From the
                                    // 127th character on, the long-line flag is set and the extra
                                    // characters are not stored.
                                    j++;
                                    if (j > 126) {
                                        longLineIndex = lineNumber;
                                        addFlag(fpe_LINE_LENGTH_TOO_LARGE);
                                    } else {
                                        if (lineNumber < 100)
                                            oSb.append(c);
                                    }
                                }
                            }
                        }
                        // check for last line
                        if (isValid()) {
                            // A file that does not end with a newline still has a last line. It is
                            // counted, and kept only if it falls within the first 100 lines,
                            // because oSb is filled only there.
                            if (j > 0) {                        // a last line without a line end
                                lineNumber++;
                                if (oSb.length() > 0)           // the buffer holds the first 100 lines only
                                    oArrayList.add(oSb.toString());
                            } else {
                                // When the file ends with a newline, lineStart points past the
                                // end, so it is moved back to the start of the last real line.
                                lineStart = previousLineStart;
                            }

                            if (lineNumber > 100) {
                                if (lineStart > 0) {
                                    if (lineNumber > 101)
                                        oArrayList.add("...");

                                    randomAccessFile.seek(lineStart - 1);
                                    oArrayList.add(randomAccessFile.readLine());
                                }
                            }
                        }
                    } catch (IOException oErr) {
                        // An I/O error or running out of memory sets a flag instead of throwing.
                        // lineCount still gets the partial count further down.
                        addFlag(fpe_IO_EXCEPTION);
                        Log.e("G-Code2GRBL    FILES", "getNumberOfLines IO Exception " + oErr.getMessage());
                    } catch (OutOfMemoryError oErr) {
                        addFlag(fpe_OUT_OF_MEMORY_EXCEPTION);
                        Log.e("G-Code2GRBL    FILES", "getNumberOfLines OutOfMemoryError Exception " + oErr.getMessage());
                    }
                    try {
                        randomAccessFile.close();
                    } catch (IOException oError) {
                        Log.e("G-Code2GRBL    FILES", "IO Exception " + oError.getMessage());
                    }
                }
            } catch (FileNotFoundException oErr) {
                // A missing file adds a message line and returns with lineCount still -1. No error
                // flag is set here.
                oArrayList.add("File not found " + sFileName);
                return;
            }

            lineCount = lineNumber;
        }

        /**
         * Clears all flags and indices and sets the extension flag for non-G-code names, so an
         * unknown extension alone makes isValid false.
         */
        private static void reset(String sFileName) {

            errorFlags = 0;
            longLineIndex = 0;
            invalidCharIndex = 0;

            if (!isGcodeFile(sFileName))
                errorFlags |= fpe_WRONG_FILE_EXTENSION;
        }

        private static void addFlag(int flag) {
            errorFlags |= flag;
        }

        private static boolean hasFlag(int flag) {
            return (errorFlags & flag) != 0;
        }

        public static boolean isValid() {
            return errorFlags == 0;
        }

        /**
         * Compares the lower-cased name with fixed suffixes plus the extension the user set in
         * Preferences.
         */
        private static boolean isGcodeFile(String sFilename) {
            // accept only known extensions
            return sFilename.toLowerCase().endsWith(".nc") ||
                    sFilename.toLowerCase().endsWith(".cnc") ||
                    sFilename.toLowerCase().endsWith(".gcode") ||
                    sFilename.toLowerCase().endsWith(".tap") ||
                    sFilename.toLowerCase().endsWith(".ngc") ||
                    sFilename.toLowerCase().endsWith(Preferences.getFileExtension().toLowerCase());
        }

        /**
         * returns a String explaining why the current file cannot be previewed
         */
        private static String buildErrorMessage(Context context) {
            // Builds the "no preview" text followed by one part for each set flag, in a fixed
            // order. The line indices are passed as format arguments.
            return context.getString(R.string.fil_no_preview) +
                    (hasFlag(fpe_INVALID_CHARACTER_IN_THIS_LINE) ? context.getString(R.string.fil_contains_invalid_character, invalidCharIndex) : "") +
                    (hasFlag(fpe_LINE_LENGTH_TOO_LARGE) ? context.getString(R.string.fil_length_of_line_too_large, longLineIndex) : "") +
                    (hasFlag(fpe_WRONG_FILE_EXTENSION) ? context.getString(R.string.fil_unknown_file_extension) : "") +
                    (hasFlag(fpe_OUT_OF_MEMORY_EXCEPTION) ? context.getString(R.string.fil_outOfMemory) : "") +
                    (hasFlag(fpe_IO_EXCEPTION) ? context.getString(R.string.fil_ioException) : "");
        }
    }

    /**
     * Class defines one line in the file-list view.
     * <p/>
     * Includes: eventual path, the name and an icon description
     * <p/>
     * Implements method to compare file entries
     */

    public class FileItem implements Comparable<FileItem> {
        /**
         * Parent folder as given by File.getParent, with no trailing slash except for "/". The
         * root and up entries use "/" or "../" with an empty name.
         */
        public final String dirPath;
        public final String name;
        /**
         * Drawable id; the root and up entries use 0.
         */
        public final int iconRes;

        /**
         * Changed by FileListAdapter.setSelected. enabled false marks a selected file whose
         * preview failed, and getView colours that row differently.
         */
        private boolean selected;
        private boolean enabled;

        public FileItem(String dirPath, String name, int iconRes, boolean selected) {
            this.dirPath = dirPath;
            this.name = name;
            this.iconRes = iconRes;
            this.selected = selected;
            this.enabled = true;
        }

        public boolean isSelected() {
            return this.selected;
        }

        public boolean isEnabled() {
            return this.enabled;
        }

        public void setSelected(boolean selected, boolean enabled) {
            this.selected = selected;
            this.enabled = enabled;
        }

        public String toString() {
            return name;
        }

        @Override
        public int compareTo(FileItem o) {
            // Order is by name ignoring case. Equal names compare as 0, and because
            // Collections.sort is stable they keep the order listFiles returned.
            return compareName(o);
        }

        public int compareName(FileItem oOtherObject) {
            return name.compareToIgnoreCase(oOtherObject.name);
        }

    }

    /**
     * CustomList extends ArrayAdapter.
     * <p/>
     * Here we load new data items into the
     * file List view.
     */

    public class FileListAdapter extends ArrayAdapter<FileItem> {

        /**
         * Default contructor.
         * <p/>
         * Creates the adapter backed by the given list of {@link FileItem}.
         * @param context the context
         * @param data    the list entries
         */
        public FileListAdapter(Context context, ArrayList<FileItem> data) {
            // Resource id 0 is given because getView inflates its own row layout.
            super(context, 0, data);
        }

        public int getCount() {
            // Same list as the one passed to super, read directly through the outer fragment
            // field.
            return entries.size();
        }

        public View getView(int position, View convertView, ViewGroup parent) {

            if (convertView == null) {
                // Inflates a row only when none can be reused. Reused rows are fully reset below:
                // alpha, background, text colour, text and icon.
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.fragment_file_explorer_listview_item, parent, false);
            }

            try {
                if (DebugFlags.isEnabled(131072L))
                    Log.i("G-Code2GRBL    FILES", "getView FileExplorerAdapter pos "+position);

                FileItem item = getItem(position);
                TextView text = convertView.findViewById(R.id.VID_ExLv_Name);
                ImageView image = convertView.findViewById(R.id.VID_ExLv_Icon);

                // Rows are drawn at half opacity while the list is disabled during file sending.
                if (fileListView.isEnabled())
                    convertView.setAlpha(1.0f);
                else
                    convertView.setAlpha(0.5f);

                if (item != null) {
                    // Selected rows get the selection colour if their preview is valid and the
                    // info-field colour if it is not, both with black text; other rows are black
                    // with white text.
                    if (item.isSelected()) {
                        if (item.isEnabled())
                            convertView.setBackgroundColor(ThemeColors.colorListViewSelected);
                        else
                            convertView.setBackgroundColor(ThemeColors.colorTextBackgroundInfofield);
                        text.setTextColor(Color.BLACK);
                    } else {
                        convertView.setBackgroundColor(Color.BLACK);
                        text.setTextColor(Color.WHITE);
                    }
                    // The root and up entries have no name, so they show their dirPath, "/" or
                    // "../", as the label.
                    if (item.name.isEmpty() && (item.dirPath.equals("/") || item.dirPath.equals("../")))
                        text.setText(item.dirPath);
                    else
                        text.setText(item.name);
                    image.setImageResource(item.iconRes);
                }

            } catch (Exception ex) {
                // Any error while filling a row is printed, and the row is still returned.
                ex.printStackTrace();
            }

            return convertView;
        }

        /**
         * Marks every row whose path and name both match exactly, and clears all other rows back
         * to unselected and enabled, then redraws the list.
         */
        public void setSelected(String sPath, String sFileName, boolean bEnabled) {
            int total = getCount();

            if (DebugFlags.isEnabled(131072L))
                Log.i("G-Code2GRBL    FILES", "setSelected " + sFileName);

            for (int n = 0; n < total; ++n) {
                FileItem item = getItem(n);

                if (item != null) {
                    if ((item.dirPath.equals(sPath)) && (item.name.equals(sFileName))) {
                        item.setSelected(true, bEnabled);
                        if (DebugFlags.isEnabled(65536L))
                            Log.i("G-Code2GRBL    FILES", "setSelected " + item.name);
                    } else {
                        item.setSelected(false, true);
                        if (DebugFlags.isEnabled(131072L))
                            Log.i("G-Code2GRBL    FILES", "resetSelected " + item.name);
                    }
                }
            }
            notifyDataSetChanged();
        }

        /**
         * Returns the position of the selected item in list.
         *
         * @return Position 0..n or -1 if nothing selected
         */
        public int getSelectedPosition() {
            // Returns the index of the first selected row, or -1 when no row is selected or the
            // list is empty.
            int total = getCount();

            for (int n = 0; n < total; ++n) {

                FileItem item = getItem(n);
                if (item != null) {
                    if (DebugFlags.isEnabled(131072L))
                        Log.i("G-Code2GRBL    FILES", "getPositionOfSelectedItem checking " + item.name);

                    if (item.isSelected()) {
                        if (DebugFlags.isEnabled(131072L))
                            Log.i("G-Code2GRBL    FILES", "getPositionOfSelectedItem found selected item " + n);
                        return n;
                    }
                }
            }
            return -1;
        }

        /**
         * Searches for the complete filename in the custom list adapter.
         *
         * @param sPath     absolute path with folder name Ending WITHOUT a slash "/"
         * @param sFileName pure file name without paths
         * @return FileItem if found otherwise null
         */
        public FileItem findItem(String sPath, String sFileName) {
            // Both fields must match exactly. sPath has to be in the File.getParent form, for
            // example "/sdcard/gcode" and not "/sdcard/gcode/".
            int total = getCount();

            if (DebugFlags.isEnabled(131072L))
                Log.i("G-Code2GRBL    FILES", "searchItem " + sPath + " " + sFileName);

            for (int n = 0; n < total; ++n) {

                FileItem item = getItem(n);
                if (item != null) {
                    if (DebugFlags.isEnabled(131072L))
                        Log.i("G-Code2GRBL    FILES", "get " + item.name + " " + item.dirPath);

                    if (item.name.equals(sFileName)) {
                        if (item.dirPath.equals(sPath)) {
                            return item;
                        }
                    }
                }
            }
            return null;
        }
    }

    /**
     * CustomList for preview area extends ArrayAdapter.
     * <p/>
     * Here we load new data items for preview.
     */

    public class PreviewAdapter extends ArrayAdapter<String> {

        public PreviewAdapter(Context context, ArrayList<String> data) {
            // The view is built in getView, so the layout id passed here is 0.
            super(context, 0, data);
        }

        public int getCount() {
            // Reads previewLines directly, the list that countLines fills.
            return previewLines.size();
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.fragment_file_explorer_preview_listview, parent, false);
            }

            TextView oTxtNumber, oTxtLine;

            try {
                oTxtNumber = convertView.findViewById(R.id.VID_line_number);
                oTxtLine = convertView.findViewById(R.id.VID_line_text);

                if (DebugFlags.isEnabled(131072L))
                    Log.i("G-Code2GRBL    FILES", "getView " + position + " " + previewLines.get(position));

                // Rows 0-99 are numbered 1-100. Row 100 shows "..." when it holds the gap marker,
                // and otherwise 101 for a file of exactly 101 lines. Any later row is the last
                // line and shows the total count, for example 150.
                if (position < 100)
                    oTxtNumber.setText(String.valueOf(position + 1));
                else if (position == 100) {
                    if (previewLines.get(position).equals("..."))
                        oTxtNumber.setText("...");
                    else
                        oTxtNumber.setText(String.valueOf(position + 1));
                } else
                    oTxtNumber.setText(FilePreview.getLineCountText());

                // Valid previews are shown with G-code highlighting. An invalid preview holds only
                // the error message, which is shown as plain text.
                if (FilePreview.isValid())
                    oTxtLine.setText(GcodeUtils.highlight(previewLines.get(position), ThemeColors.mixedSpan));
                else
                    oTxtLine.setText(previewLines.get(position));
            } catch (Exception oException) {
                oException.printStackTrace();
            }
            return convertView;
        }
    }
}
