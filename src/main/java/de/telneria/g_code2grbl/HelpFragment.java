/*
 * Shows five help tabs of bundled HTML pages, a disclaimer checkbox that decides which tab is
 * shown, and a button that copies a bundled sketch asset next to the configured file path. The
 * host activity must implement OnHelpInteractionListener; onAttach stores it and sets the attach
 * flag that gates every listener call, and onCreate reads this fragment's index from its
 * arguments. onCreateView builds the tabs, loads the pages and wires the checkbox and button, and
 * messageFromMain re-applies the disclaimer state when the fragment is selected. Copying reads the
 * whole asset first; if the target exists, a dialog asks for confirmation and its handler runs the
 * copy again without asking.
 */
package de.telneria.g_code2grbl;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TabHost;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link HelpFragment#newInstance} factory method to
 * create an instance of this fragment.
 *
 */
public class HelpFragment extends Fragment {
    /**
     * Stays -1 until onCreate parses "param1"; compared with MainActivity.currentFragment so
     * events are handled only while this fragment is the current one.
     */
    private int fragmentIndex = -1;

    private TabHost tabHost;

    private Resources resources;
    private OnHelpInteractionListener listener;
    /**
     * Attach flag that notifyListener and onCreate check before using listener; onAttach sets it
     * and onDetach clears it.
     */
    private final BluetoothService attachState = new BluetoothService();

    private CheckBox disclaimerCheckBox;
    /**
     * Tab restored when the disclaimer is accepted; 2 is the third tab, labelled with app_name.
     * onPause overwrites it with the current tab, and updateDisclaimerState forces it to 1 while
     * the disclaimer is not accepted.
     */
    private int savedTabIndex = 2;

    public interface OnHelpInteractionListener
    {
        void onHelpFragmentCreated(HelpFragment h);
        void onMessageRequested(AppEvent appEvent, String s);
    }

    /**
     * Messages raised while detached are dropped rather than sent to a stale listener.
     */
    private void notifyListener(AppEvent appEvent, String s)
    {
        if(attachState.isAttached())
        {
            listener.onMessageRequested(appEvent, s);
        }
    }

    /**
     * Only FRAGMENT_SELECTED has an effect: it re-syncs the checkbox text and the selected tab
     * with the stored preference.
     */
    public void messageFromMain(AppEvent appEvent)
    {
        if(MainActivity.currentFragment == fragmentIndex)
        {
            switch (appEvent)
            {
                case FRAGMENT_SELECTED:
                    if( DebugFlags.isEnabled(2L) )
                    {
                        Log.i("G-Code2GRBL     Help", "messageFromMain called");
                    }
                    updateDisclaimerState();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * arg1 is used as an index into ActionKind.values(), so it depends on the enum's declaration
     * order. On confirmation the copy reruns with showDialog false, which deletes and overwrites
     * the existing file instead of asking again.
     */
    private final android.os.Handler overwriteHandler = new android.os.Handler()
        {
            @Override
            public void handleMessage(Message msg)
            {
                // 16 is the dialog's confirmation code
                if( UserActionDialog.ActionKind.values()[msg.arg1] == UserActionDialog.ActionKind.OVERWRITE &&
                        msg.what == 16)
                {
                    copySketchToStorage(false);
                }
            }
        };

    public HelpFragment()
    {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment HelpFragment.
     */
    public static HelpFragment newInstance(String param1, String param2)
    {
        // param1 must be a decimal integer string because onCreate passes it to Integer.valueOf;
        // anything else throws NumberFormatException there.
        HelpFragment fragment = new HelpFragment();
        Bundle args = new Bundle();
        args.putString("param1", param1);
        args.putString("param2", param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        if( DebugFlags.isEnabled(1L) )
        {
            Log.i("G-Code2GRBL     Help", "onCreat");
        }

        // Cached for onCreateView and updateDisclaimerState.
        resources = getResources();

        if (getArguments() != null)
        {
            String param1 = getArguments().getString("param1");
            // Without arguments the index stays -1, so messageFromMain reacts only if
            // currentFragment is also -1.
            fragmentIndex = Integer.valueOf(param1);
        }

        // onAttach runs before onCreate, so the listener is normally set by this point.
        if (attachState.isAttached())
        {
            listener.onHelpFragmentCreated(this);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        if( DebugFlags.isEnabled(1L) )
        {
            Log.i("G-Code2GRBL     Help", "onCreateView called");
        }

        View view = inflater.inflate(R.layout.fragment_help, container, false);

        tabHost = view.findViewById(R.id.VID_TAB_helpHost);
        tabHost.setup();

        TabHost.TabSpec spec;

        // The order of addTab fixes the tab indices used elsewhere: index 1 is the disclaimer tab
        // that updateDisclaimerState forces, and index 2 is the default of savedTabIndex.
        spec = tabHost.newTabSpec("Tab_1");
        spec.setContent(R.id.VID_TAB_imprint);
        spec.setIndicator(resources.getString(R.string.tabhelp_imprint));
        tabHost.addTab(spec);

        spec = tabHost.newTabSpec("Tab_2");
        spec.setContent(R.id.VID_TAB_disclaimer);
        spec.setIndicator(resources.getString(R.string.tabhelp_disclaimer));
        tabHost.addTab(spec);

        spec = tabHost.newTabSpec("Tab_3");
        spec.setContent(R.id.VID_TAB_software);
        spec.setIndicator(resources.getString(R.string.app_name));
        tabHost.addTab(spec);

        spec = tabHost.newTabSpec("Tab_4");
        spec.setContent(R.id.VID_TAB_hardware);
        spec.setIndicator(resources.getString(R.string.tabhelp_hw_prerequisites));
        tabHost.addTab(spec);

        spec = tabHost.newTabSpec("Tab_5");
        spec.setContent(R.id.VID_TAB_sketch);
        spec.setIndicator(getString(R.string.tabhelp_arduino_sketch));
        tabHost.addTab(spec);

        TextView title;

        // Tab 0 starts with a black title because TabHost selects the first tab after setup; the
        // change listener below then moves the black title to whichever tab is current.
        for (int i = 0; i < tabHost.getTabWidget().getChildCount(); i++)
        {
            tabHost.getTabWidget().getChildAt(i).setBackgroundResource(R.drawable.tab_bg_selector);

            title = tabHost.getTabWidget().getChildAt(i).findViewById(android.R.id.title);
            title.setTextColor(i == 0 ? Color.BLACK : Color.WHITE);
            title.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.aats_tabTextSize));

            title.setAllCaps(false);
        }

        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener()
        {
            // Starts at 0 to match the initial black title; remembering the previous tab means
            // each change recolours exactly two titles.
            int oldTab = 0;
            @Override
            public void onTabChanged(String s)
            {
                if(DebugFlags.isEnabled(2L))
                {
                    Log.i("G-Code2GRBL     Help", "onTabChanged");
                }

                int currentTab = tabHost.getCurrentTab();

                // setCurrentTab can fire this callback with the tab that is already current; the
                // check avoids recolouring in that case.
                if(currentTab != oldTab)
                {
                    TextView title;

                    title = tabHost.getTabWidget().getChildAt(oldTab).findViewById(android.R.id.title);
                    title.setTextColor(Color.WHITE);

                    oldTab = currentTab;

                    title = tabHost.getTabWidget().getChildAt(oldTab).findViewById(android.R.id.title);
                    title.setTextColor(Color.BLACK);

                }
            }
        });

        Button sketchButton = view.findViewById(R.id.VID_HLP_sketchButton);
        TextView filename = view.findViewById(R.id.VID_HLP_filename);
        disclaimerCheckBox = view.findViewById(R.id.VID_HLP_DisclaimerAccepted);

        WebView wvImprint = view.findViewById(R.id.VID_HLP_wvImprint);
        WebView wvDisclaimer = view.findViewById(R.id.VID_HLP_wvDisclaimer);
        WebView wvSoftware = view.findViewById(R.id.VID_HLP_wvSoftware);
        WebView wvHardware = view.findViewById(R.id.VID_HLP_wvHardware);
        WebView wvSketch= view.findViewById(R.id.VID_HLP_wvSketch);

        int textZoom = getResources().getInteger(R.integer.aats_webview_textzoom);

        wvImprint.getSettings().setTextZoom(textZoom);
        wvDisclaimer.getSettings().setTextZoom(textZoom);
        wvSoftware.getSettings().setTextZoom(textZoom);
        wvHardware.getSettings().setTextZoom(textZoom);
        wvSketch.getSettings().setTextZoom(textZoom);

        // The resource string is appended to "Html" to form the asset folder, so resource
        // qualifiers can select a different folder; the sketch page always comes from the plain
        // Html folder.
        String html = resources.getString(R.string.html_postfix);

        wvImprint.loadUrl("file:///android_asset/Html" + html + "/Help_Impressum.html");
        wvDisclaimer.loadUrl("file:///android_asset/Html" + html + "/Help_Disclaimer.html");
        wvSoftware.loadUrl("file:///android_asset/Html" + html + "/Help_G-Code2Grbl.html");
        wvHardware.loadUrl("file:///android_asset/Html" + html + "/Help_Hardware.html");
        wvSketch.loadUrl("file:///android_asset/Html" + "/HC-06.ino.html");

        // Shows the same path that copySketchToStorage writes to.
        filename.setText(getSketchFilePath());

        sketchButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                copySketchToStorage(true);
            }
        });

        // Runs before the checkbox listener is attached, so the setChecked inside does not write
        // the preference back. Later calls from the listener pass an unchanged value, and
        // CompoundButton notifies only on change, so they do not recurse.
        updateDisclaimerState();

        disclaimerCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b)
            {
                Preferences.setDisclaimerAccepted(b);
                updateDisclaimerState();
            }
        });

        // Tells the activity that the view and its widgets now exist.
        notifyListener(AppEvent.FRAGMENT_VIEW_CREATED,  null);

        return view;
    }


    @Override
    public void onResume()
    {
        super.onResume();

        if( DebugFlags.isEnabled(1L) )
        {
            Log.i("G-Code2GRBL     Help", "onResume");
        }
    }


    @Override
    public void onPause()
    {
        super.onPause();
        // Relies on tabHost from onCreateView; the value is applied again only when
        // updateDisclaimerState runs.
        savedTabIndex = tabHost.getCurrentTab();

        if( DebugFlags.isEnabled(1L) )
        {
            Log.i("G-Code2GRBL     Help", "onPause");
        }
    }


    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);

        if( DebugFlags.isEnabled(1L) )
        {
            Log.i("G-Code2GRBL     Help", "onAttach");
        }

        if (context instanceof OnHelpInteractionListener)
        {
            listener = (OnHelpInteractionListener) context;
        } else
        {
            // The host must implement the listener interface; otherwise attaching fails
            // immediately.
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }

        attachState.setAttached(true);
        // Also requires the host to be a MainActivity, otherwise this cast throws
        // ClassCastException.
        attachState.setActivity((MainActivity)context);
    }


    @Override
    public void onDetach()
    {
        super.onDetach();

        if( DebugFlags.isEnabled(1L) )
        {
            Log.i("G-Code2GRBL     Help", "onDetach");
        }
        attachState.setAttached(false);
    }

    /**
     * Accepted: restores savedTabIndex. Not accepted: pins the disclaimer tab and sets
     * savedTabIndex to 1, so ticking the box afterwards leaves the user on the disclaimer tab.
     * Example: on tab 3, unchecking jumps to tab 1, and checking again stays on tab 1.
     */
    private void updateDisclaimerState()
    {
        disclaimerCheckBox.setChecked(Preferences.isDisclaimerAccepted());

        if(Preferences.isDisclaimerAccepted())
        {
            tabHost.setCurrentTab(savedTabIndex);
            disclaimerCheckBox.setText(resources.getText(R.string.tabhelp_disclaimer_accepted));
        }
        else
        {
            savedTabIndex = 1;
            tabHost.setCurrentTab(1);
            disclaimerCheckBox.setText(resources.getText(R.string.tabhelp_disclaimer_not_accepted));
        }
    }

    /**
     * Derives the target from Preferences.getFileName(): a directory is used as is, an existing
     * file gives its parent, and a path that does not exist gives "/". Example: existing file
     * "/sdcard/cnc/part.nc" gives "/sdcard/cnc/HC-06.ino"; directory "/sdcard/cnc/" also gives
     * "/sdcard/cnc/HC-06.ino".
     */
    private String getSketchFilePath()
    {
        String sketchFilePath;

        File filePath = new File(Preferences.getFileName());

        if (filePath.isDirectory())
        {
            sketchFilePath = Preferences.getFileName();
        }
        else if (filePath.isFile())
        {
            sketchFilePath = filePath.getParent();
        }
        else
        {
            sketchFilePath = "/";
         }

        // File.getParent returns null when the path has no parent component.
        if (sketchFilePath == null)
        {
            sketchFilePath="/";
        }

        // Adds a separator only when one is missing, so the result never contains "//".
        if(sketchFilePath.endsWith("/"))
            sketchFilePath += "HC-06.ino";
        else
            sketchFilePath += "/HC-06.ino";

        return sketchFilePath;
    }

    /**
     * The whole asset is read into memory before the target is touched, so a read failure leaves
     * any existing file intact.
     */
    private void copySketchToStorage(boolean showDialog)
    {
        AssetManager assetManager = getContext().getAssets();

        InputStream in = null;

        try
        {
            in = assetManager.open("Html/HC-06.ino");
        }
        catch(IOException x)
        {
            Log.e("G-Code2GRBL     Help", "file not found " + x.getMessage());
            notifyListener(AppEvent.TOAST,  getString(R.string.ctrl_no_permission_to_read));
            return;
        }

        BufferedInputStream bis = new BufferedInputStream(in);
        Vector<byte[]> buffers = new Vector<byte[]>();
        Vector<Integer> buffersSize = new Vector<Integer>();

        try
        {
            int byteCount;
            do
            {
                // A new array is allocated for each chunk because the Vector keeps references;
                // reusing one array would leave every entry holding the last chunk. Sizes are kept
                // in a parallel Vector because the final chunk is usually partial.
                byte[] buffer = new byte[1024];
                byteCount = bis.read(buffer, 0, buffer.length);

                if(byteCount > 0)
                {
                    buffers.add(buffer);
                    buffersSize.add(byteCount);
                }

                if(DebugFlags.isEnabled(1073741824L))
                {
                    Log.i("G-Code2GRBL     Help", "file read cnt = " + byteCount);
                }

            } while (byteCount > 0);

            bis.close();
        } catch(IOException x)
        {
            Log.e("G-Code2GRBL     Help", "file read error " + x.getMessage());
            notifyListener(AppEvent.TOAST,  getString(R.string.ctrl_no_permission_to_read));
            return;
        }

        String sketchFilePath = getSketchFilePath();
        File outputFile = new File(sketchFilePath);

        // With showDialog true, an existing path only opens the dialog and returns; the actual
        // overwrite happens when the handler calls again with false.
        if(outputFile.exists())
        {
            if(showDialog)
            {
                showOverwriteDialog(getFragmentManager());
                return;
            }
            else
            {
                // A directory at the target path is not deleted; FileOutputStream then fails and
                // the error is reported through the write-exception branch.
                if(outputFile.isFile())
                {
                    try
                    {
                        // A failed delete is only reported; the write below is still attempted.
                        if(!outputFile.delete())
                        {
                            notifyListener(AppEvent.TOAST,  getString(R.string.ctrl_file_write_error));
                            Log.e("G-Code2GRBL     Help", "file delete error on "+sketchFilePath );
                        }
                    }
                    catch(SecurityException x)
                    {
                        notifyListener(AppEvent.TOAST,  getString(R.string.ctrl_no_ermission_to_rite));
                        Log.e("G-Code2GRBL     Help", "file delete error on "+sketchFilePath );
                    }
                }
            }
        }

        // The permission request is asynchronous and not awaited; the write below proceeds anyway,
        // and a denied write surfaces through the IOException branch.
        if( ActivityCompat.checkSelfPermission(getContext(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED )
        {
            Log.i("G-Code2GRBL     Help", "file requesting permission");
            ActivityCompat.requestPermissions(getActivity(),
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    0);
            notifyListener(AppEvent.TOAST,  getString(R.string.ctrl_file_not_written));
        }

        try
        {
            // FileOutputStream creates the file or truncates an existing one.
            FileOutputStream outFile = new FileOutputStream(outputFile);
            BufferedOutputStream bos = new BufferedOutputStream(outFile);

            for(int i=0; i<buffers.size(); i++)
            {
                // Writes only the valid byte count of each chunk, so padding in the final
                // 1024-byte array never reaches the file.
                bos.write(buffers.elementAt(i), 0, buffersSize.elementAt(i));

                if(DebugFlags.isEnabled(1073741824L))
                {
                    Log.i("G-Code2GRBL     Help", "file write cnt = " + buffersSize.elementAt(i));
                }
            }

            // Closing the buffered stream flushes it and closes the underlying file stream.
            bos.close();

        } catch (IOException x)
        {
            notifyListener(AppEvent.TOAST,  getString(R.string.ctrl_file_write_error));
            Log.e("G-Code2GRBL     Help", "file write exception on " + sketchFilePath + "\n" + x.getMessage() );
        }
    }

    private void showOverwriteDialog(FragmentManager fragmentManager)
    {
        UserActionDialog uad = UserActionDialog.newInstance(
                getString(R.string.dlg_overwrite_title),
                getString(R.string.dlg_overwrite_exists),
                getString(R.string.dlg_overwrite_question)
        );

        // Registering OVERWRITE as the action kind lets handleMessage recognise this dialog's
        // reply through arg1.
        uad.setHandler(overwriteHandler, UserActionDialog.ActionKind.OVERWRITE);
        uad.show(fragmentManager, "dialog_help_response");
    }

}
