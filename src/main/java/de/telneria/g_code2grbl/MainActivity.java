/*
 * Runs the main screen of the app: a six-page tab pager of fragments, a toolbar with a blinking
 * status banner, an elapsed-time clock and a line counter, and a console list of sent commands and
 * responses. Fragments report themselves through the listener callbacks, and their events reach
 * onFragmentMessage, onExplorerEvent and the other handlers, which update the toolbar widgets and
 * pass events on to other fragments. The console keeps a first-in-first-out list of lines awaiting
 * a response, so each "ok" or "error" marks the oldest one. A background ElapsedTimer thread ticks
 * once a second and posts the formatted time to a Handler that updates the toolbar. onCreate
 * builds everything in a fixed order, and onDestroy disconnects and interrupts the flow control
 * thread, stops the timer and releases the tone generator.
 */
package de.telneria.g_code2grbl;

import android.app.ActivityManager;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.TabLayout;
import android.support.multidex.MultiDex;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class MainActivity
        extends AppCompatActivity
        implements ConnectFragment.ConnectListener,
        GrblControlFragment.FragmentListener,
        CommandFragment.CommandListener,
        FileExplorerFragment.ExplorerListener,
        SettingsFragment.SettingsListener,
        HelpFragment.OnHelpInteractionListener
{

    /**
     * Index of the selected pager page, written by PageChangeListener.onPageSelected; static, so
     * it can be read without a reference to the activity.
     */
    public static int currentFragment;

    /**
     * Cached in onCreate; the pager adapter reads tab titles from it, so it must be set before the
     * adapter asks for titles.
     */
    private Resources aResources;

    private Toolbar aToolbar;
    private MyViewPager mViewPager;
    private TextView aTimeDisplay = null;
    private ProgressDisplay aProgressDisplay;
    private AnimatedText aAnimatedText;
    /**
     * Stays null until showText first gets a non-zero tone.
     */
    private ToneGenerator aToneGenerator;       // one for all tones, released at destroy
    private ElapsedTimer aElapsedTimer;

    /**
     * Built when the activity is constructed, but its adapter exists only after attachListView in
     * onCreate, so no line may be added before that call.
     */
    public final ConsoleOutput oConsole = new ConsoleOutput();

    /**
     * Each fragment reference is set both by SectionsPagerAdapter.getItem and by the fragment's
     * own ready or attached callback; it stays null until one of them runs, and every use checks
     * for null.
     */
    private ConnectFragment fragmentConnect = null;
    private GrblControlFragment fragmentGrblControl = null;
    private FileExplorerFragment fragmentFileExplorer = null;
    private CommandFragment fragmentCommand = null;
    private SettingsFragment fragmentSettings = null;
    private HelpFragment fragmentHelp = null;

    /**
     * Created once in onCreate and handed out by getFlowControl and getGrblStatus; onDestroy
     * disconnects and interrupts it.
     */
    private FlowControlThread aFlowControlThread = null;

    /**
     * Configuration text saved at the end of onCreate; onConfigurationChanged only logs it and
     * never replaces it, so "old" is always the configuration seen at creation.
     */
    private String sLastConfig;
    /**
     * True below 1000 dp of screen width; getPageTitle then uses the short title for the command
     * tab.
     */
    private static boolean isNarrow;


    @Override
    protected void attachBaseContext(Context base)
    {
        // MultiDex.install works on the attached base context, so it must come after
        // super.attachBaseContext and before any code that could need classes from secondary dex
        // files.
        super.attachBaseContext(base);
        MultiDex.install(this);
    }


    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        if (DebugFlags.isEnabled(1L))
        {
            Log.i("G-Code2GRBL     MAIN", "onCreate called");
        }

        // Sizes are in dp; for example a 960 dp wide screen is narrow and fullscreen, 1050 dp is
        // fullscreen but not narrow, and 1200 dp is neither.
        aResources = getResources();
        int screenWidth  = aResources.getConfiguration().screenWidthDp;
        int screenHeight = aResources.getConfiguration().screenHeightDp;
        int smallestWidth= aResources.getConfiguration().smallestScreenWidthDp;
        isNarrow = screenWidth<1000;
        // requestWindowFeature must run before setContentView, or Android throws, which is why
        // this check comes before the layout is set.
        if (screenWidth < 1100)
        {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                                 WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        setContentView(R.layout.activity_main);

        // Preferences and theme colours must be loaded before the first console line, because
        // addLine reads the icon style preference and the red highlight span comes from
        // ThemeColors.
        Preferences.init(aResources, getApplicationContext());
        ThemeColors.loadColors(getApplicationContext());

        ListView aConsoleView = (ListView) findViewById(R.id.console);
        // Attaching the list view creates the console adapter that every addLine call needs.
        oConsole.attachListView(aConsoleView);
        oConsole.addLine(new SpannableString("Version: 1.19 Build 119"), R.drawable.status_info);
        oConsole.addLine(new SpannableString(MathUtils.formatDate(AppConstants.buildDate)), R.drawable.status_info);
        oConsole.addLine(new SpannableString("Android SDK " + Build.VERSION.SDK_INT), R.drawable.status_info);

        try
        {
            // getMemoryClass gives the per-app heap limit in megabytes; any failure only skips
            // this console line.
            ActivityManager aManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
            int iMemLimit = aManager.getMemoryClass();
            oConsole.addLine(new SpannableString("Memory " + iMemLimit),
                             R.drawable.status_info);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        // The dimension comes back in pixels; dividing by density gives dp, and density times 160
        // gives dpi, so density 2.0 with a 40 px dimension prints "XML 20" and "DPI 320".
        float fx = aResources.getDimension(R.dimen.aaat_dimens_file_indicator);
        int iDPI = Math.round(aResources.getDisplayMetrics().density * 160);
        int iSP = Math.round(fx/aResources.getDisplayMetrics().density);

        oConsole.addLine(new SpannableString("XML  " + iSP),  R.drawable.status_info);
        oConsole.addLine(new SpannableString("DPI  " + iDPI), R.drawable.status_info);
        oConsole.addLine(new SpannableString("DP   "+ screenWidth+" x "+screenHeight+" ("+smallestWidth+")"),
                                                              R.drawable.status_info);

        // When stored settings could not be read, defaults are in use and two red error lines tell
        // the user to check the settings.
        if (Preferences.isReadFailed())
        {
            oConsole.addLine(GcodeUtils.highlight("Default Settings are loaded.",
                                        ThemeColors.redSpan), R.drawable.status_error);
            oConsole.addLine(GcodeUtils.highlight("Please check your Settings.",
                                        ThemeColors.redSpan), R.drawable.status_error);
        }
        oConsole.addLine(new SpannableString("GRBL " + Preferences.getGrblVersion()), R.drawable.status_info);

        // The flow control thread is only constructed here; getGrblStatus and getFlowControl hand
        // it out to fragments.
        aFlowControlThread = new FlowControlThread("GCodeFlowControl");

        aToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(aToolbar);
        aToolbar.setLogo(R.mipmap.ic_launcher);
        // The connected Bluetooth logo stays hidden until a BLUETOOTH_CONNECTED event arrives.
        aToolbar.findViewById(R.id.VID_A_BTlogo).setVisibility(View.INVISIBLE);

        // Create the adapter that will return a fragment for each of the
        // six pages of the activity.
        SectionsPagerAdapter mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

        // Set up the ViewPager with the sections adapter.
        mViewPager = (MyViewPager) findViewById(R.id.VID_fragment_container);
        // The page listener forwards FRAGMENT_SELECTED to the fragment of the newly selected page.
        mViewPager.setAdapter(mSectionsPagerAdapter);
        mViewPager.addOnPageChangeListener(new PageChangeListener());

        TabLayout mTabLayout = (TabLayout) findViewById(R.id.VID_main_tabs);
        // The tab strip takes its labels from SectionsPagerAdapter.getPageTitle.
        mTabLayout.setupWithViewPager(mViewPager);

        aAnimatedText = new AnimatedText((TextView) findViewById(R.id.VID_A_AnimatedText));
        aTimeDisplay = (TextView) findViewById(R.id.VID_A_Time);
        aElapsedTimer = new ElapsedTimer("GCodeToolbarTime");
        // The thread starts now but counts only while its running flag is true, which startTimer
        // or continueTimer sets.
        aElapsedTimer.start();

        TextView tvProgress = (TextView) findViewById(R.id.VID_A_Progress);
        aProgressDisplay = new ProgressDisplay(tvProgress);

        // Until the disclaimer is accepted, the pager jumps to the help page at index 5.
        if (!Preferences.isDisclaimerAccepted())
        {
            showDisclaimer();
        }

        // super.onCreate runs only after the views and the pager are set up.
        super.onCreate(savedInstanceState);

        sLastConfig = aResources.getConfiguration().toString();
    }


    @Override
    protected void onStart()
    {
        super.onStart();
        if (DebugFlags.isEnabled(1L))
        {
            Log.i("G-Code2GRBL     MAIN", "onStart");
        }
    }


    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (DebugFlags.isEnabled(1L))
        {
            Log.i("G-Code2GRBL     MAIN", "onRestart");
        }
    }


    @Override
    protected void onResume()
    {
        super.onResume();
        if (DebugFlags.isEnabled(1L))
        {
            Log.i("G-Code2GRBL     MAIN", "onResume");
        }
    }


    @Override
    protected void onPause()
    {
        super.onPause();
        if (DebugFlags.isEnabled(1L))
        {
            Log.i("G-Code2GRBL     MAIN", "onPause");
        }
    }


    @Override
    protected void onStop()
    {
        super.onStop();
        if (DebugFlags.isEnabled(1L))
        {
            // isChangingConfigurations is true when the stop is part of a recreation for a
            // configuration change.
            Log.i("G-Code2GRBL     MAIN", "onStop by " + (isChangingConfigurations() ? "by config change" : "?"));
        }
    }


    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        if (aFlowControlThread != null)
        {
            // The connection is disconnected before the interrupt, so the thread is told to stop
            // only after its link is closed.
            aFlowControlThread.disconnect();
            aFlowControlThread.interrupt();
        }
        // The interrupt ends ElapsedTimer.run, either inside sleep or at its next sleep, where the
        // pending interrupt throws at once.
        aElapsedTimer.interrupt();
        if (aToneGenerator != null)
        {
            // Release frees the native tone resources; the generator exists only if a tone was
            // ever played.
            aToneGenerator.release();
        }
        if (DebugFlags.isEnabled(1L))
        {
            Log.i("G-Code2GRBL     MAIN", "onDestroy");
        }
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        if (DebugFlags.isEnabled(1L))
        {
            Log.i("G-Code2GRBL     MAIN", "onConfigurationChanged old " + sLastConfig);
        }
        if (DebugFlags.isEnabled(1L))
        {
            Log.i("G-Code2GRBL     MAIN", "onConfigurationChanged new " + newConfig);
        }
        super.onConfigurationChanged(newConfig);
    }


    @Override
    public void onBackPressed()
    {
        // Once the control fragment is known, back never closes the activity directly; the
        // fragment gets ASK_FOR_EXIT and decides.
        if (fragmentGrblControl != null)
        {
            fragmentGrblControl.handleEvent(AppEvent.ASK_FOR_EXIT);
        }
        else
        {
            super.onBackPressed();
        }
    }


    private void showDisclaimer()
    {
        if (DebugFlags.isEnabled(1L))
        {
            Log.i("G-Code2GRBL     MAIN", "showDisclaimer called");
        }
        // Page 5 is the help page in SectionsPagerAdapter; true makes the pager scroll there
        // smoothly.
        mViewPager.setCurrentItem(5, true);
    }


    /**
     * Keeps the toolbar text "line N of total": actual is N, lastLine is the total as text, and
     * active gates counting.
     */
    private class ProgressDisplay
    {
        /**
         * While active is false, increment leaves the count unchanged; disable and enable toggle
         * it across a tool change.
         */
        boolean active = false;
        long actual = 0;
        String lastLine = null;
        final TextView textView;


        public ProgressDisplay (TextView aTextView) {
            this.textView = aTextView;
        }

        public void disable() {
            // Refreshing at once keeps the toolbar text in step even though the count itself does
            // not change.
            active = false;
            refresh();
            if (DebugFlags.isEnabled(16L))
            {
                Log.i("G-Code2GRBL     MAIN", "progress suspend enabled " + active);
            }
        }

        public void enable() {
            active = true;
            refresh();
            if (DebugFlags.isEnabled(16L))
            {
                Log.i("G-Code2GRBL     MAIN", "progress resume enabled " + active);
            }
        }

        public void increment() {
            // Only counted while active; for example after start and three file lines, actual is
            // 3.
            if (active)
            {
                actual++;
                refresh();
            }
            if (DebugFlags.isEnabled(16L))
            {
                Log.i("G-Code2GRBL     MAIN", "progress increment " + actual + " enabled " + active);
            }
        }

        public void setLastLine(String last)
        {
            // The total arrives as text from FILE_NUMBER_OF_LINES and is shown unchanged as the
            // denominator.
            lastLine = last;
            refresh();
            if (DebugFlags.isEnabled(16L))
            {
                Log.i("G-Code2GRBL     MAIN", "progress setLast " + lastLine);
            }
        }

        public void start() {
            // Starting always restarts the count at zero and turns counting on.
            actual = 0;
            active = true;
            refresh();
            if (DebugFlags.isEnabled(16L))
            {
                Log.i("G-Code2GRBL     MAIN", "progress start actual = 0");
            }
        }

        public void stop() {
            // Stopping only halts counting and leaves the last text on screen, since there is no
            // refresh.
            active = false;
            if (DebugFlags.isEnabled(16L))
            {
                Log.i("G-Code2GRBL     MAIN", "progress stop");
            }
        }

        public void reset() {
            // Reset zeroes both the elapsed clock and the line count but leaves the active flag as
            // it was.
            aElapsedTimer.reset();
            actual = 0;
            refresh();
            if (DebugFlags.isEnabled(16L))
            {
                Log.i("G-Code2GRBL     MAIN", "progress reset");
            }
        }

        public void refresh() {
            // With a total of "120" and 3 lines counted, the text is the main_line string, 3, the
            // main_of string and 120; without a total it shows the fixed main_line_of string.
            if (lastLine != null)
            {
                textView.setText(getString(R.string.main_line) +
                                         actual + getString(R.string.main_of) +
                                         lastLine);
            }
            else
            {
                textView.setText(R.string.main_line_of);
            }
            // The text width can change, so the toolbar is asked to lay itself out again.
            aToolbar.requestLayout();
        }

    }


    /**
     * Blinking banner in the toolbar, with an optional tone played through the shared
     * ToneGenerator.
     */
    private class AnimatedText
    {
        // define animation once
        private final TextView textView;

        private final Animation animation;

        public AnimatedText (TextView aTextView)
        {
            this.textView = aTextView;
            // Alpha goes from 0 to 1 in 500 ms and then back, repeating forever, so one full blink
            // takes one second.
            animation = new AlphaAnimation(0.0f, 1.0f);
            animation.setDuration(500);
            animation.setRepeatMode(Animation.REVERSE);
            animation.setRepeatCount(Animation.INFINITE);
            textView.startAnimation(animation);
        }


        /**
         * A null text clears the banner and a non-null text shows it blinking on the given colour;
         * iToneNum 0 means silence, any other value is a ToneGenerator tone.
         */
        private void showText(String sText, int iBGcolor, int iToneNum)
        {
            if (sText == null)
            {
                // The banner is cleared only if it shows text, so repeated clears leave the
                // animation and background untouched.
                if (!textView.getText().equals(""))
                {
                    animation.cancel();
                    textView.setText("");
                    textView.setBackgroundColor(ThemeColors.colorTransparent);
                    if (DebugFlags.isEnabled(536870912L))
                    {
                        Log.i("G-Code2GRBL     MAIN", "AnimateText cancel invisible");
                    }
                }
                else
                {
                    if (DebugFlags.isEnabled(536870912L))
                    {
                        Log.i("G-Code2GRBL     MAIN", "AnimateText already invisible");
                    }
                }
            }
            else
            {
                // Spaces on both sides pad the text inside its coloured background.
                textView.setText(" " + sText + " ");
                textView.setBackgroundColor(iBGcolor);
                // Resetting before start makes a new message blink from the start of the cycle,
                // even after an earlier cancel.
                animation.reset();
                animation.start();
                if (DebugFlags.isEnabled(536870912L))
                {
                    Log.i("G-Code2GRBL     MAIN", "AnimateText start visible " + sText);
                }
            }
            aToolbar.requestLayout();

            // Tones are independent of text, so a null text with a tone clears the banner and
            // still beeps, as JOG_PLAY_SOUND_NOT_CONNECTED does.
            if (iToneNum != 0)
            {
                try
                {
                    if (aToneGenerator == null)
                    {
                        // Created on first use at volume 85 of 100 on the notification stream;
                        // errors in creating or playing it are printed and the tone is skipped.
                        aToneGenerator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 85);
                    }

                    aToneGenerator.startTone(iToneNum);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }

    }


    /**
     * Built with the default constructor, so it runs on the thread that constructs the activity;
     * the timer thread posts here so the time text is set on that thread.
     */
    private final Handler hTimer = new Handler()
    {
        @Override
        public void handleMessage (Message msg)
        {
            // what 0 carries the formatted time string from ElapsedTimer.updateDisplay; other
            // codes are ignored.
            if (msg.what == 0)  // time
            {
                aTimeDisplay.setText((String) msg.obj);
            }

        } //end of handleMessage
    };


    /**
     * Counts hours, minutes and seconds on its own thread; the counters are guarded by this thread
     * object's monitor, while the running flag is volatile so the UI thread can stop or continue
     * it without locking.
     */
    private class ElapsedTimer extends Thread
    {
        private int iHours   = 0;
        private int iMinutes = 0;
        private int iSeconds = 0;

        // the time is only counted while this is true
        private volatile boolean bRunning = false;


        public ElapsedTimer(String sName)
        {
            super(sName);
            if (DebugFlags.isEnabled(8L))
            {
                Log.i("G-Code2GRBL     MAIN", "Time constructor");
            }
        }


        /**
         * A fresh start zeroes the counters before counting resumes, unlike continueTimer, which
         * keeps them.
         */
        public void startTimer () {
            if (DebugFlags.isEnabled(8L))
            {
                Log.i("G-Code2GRBL     MAIN", "Time start");
            }
            reset();
            bRunning = true;
        }


        /**
         * Synchronized with the tick in run, so a reset cannot land halfway through an increment
         * and leave mixed values.
         */
        public synchronized void reset()
        {
            if (DebugFlags.isEnabled(8L))
            {
                Log.i("G-Code2GRBL     MAIN", "Time reset");
            }
            iHours   = 0;
            iMinutes = 0;
            iSeconds = 0;
            updateDisplay();
        }


        public void continueTimer()
        {
            if (DebugFlags.isEnabled(8L))
            {
                Log.i("G-Code2GRBL     MAIN", "Time continued");
            }
            // Continuing keeps the time already counted, so a pause or tool change does not lose
            // it.
            bRunning = true;
        }


        public void stopTimer()
        {
            if (DebugFlags.isEnabled(8L))
            {
                Log.i("G-Code2GRBL     MAIN", "Time stopped");
            }
            // Stopping keeps the counters and the shown time; the thread keeps sleeping and only
            // skips counting.
            bRunning = false;
        }


        private void updateDisplay ()
        {
            if (hTimer != null)
            {
                // Posts the time as the message object with what 0, so hTimer sets the text on its
                // own thread rather than this one.
                hTimer.obtainMessage(0, 0, 0, String.format("%02d:%02d:%02d", iHours, iMinutes, iSeconds))
                        .sendToTarget();
            }
        }


        @Override
        public void run ()
        {
            while (true)
            {
                try
                {
                    // A tick follows each one-second sleep plus the counting work, so over long
                    // runs the clock can fall slightly behind real time.
                    sleep(1000);
                }
                catch (InterruptedException e)
                {
                    Log.e("G-Code2GRBL     MAIN", "Exception TimeThread sleep() " + e.getMessage());
                    // An interrupt, sent only from onDestroy, ends the loop and the thread for
                    // good.
                    return;     // the activity is destroyed
                }
                synchronized (this)     // a reset from the UI thread is not lost in a count
                {
                    if (bRunning)
                    {
                        // Carry example: 0:59:59 plus one tick gives 1:00:00; hours have no limit,
                        // and %02d prints 100 hours as "100".
                        iSeconds++;
                        if (iSeconds > 59)
                        {
                            iSeconds = 0;
                            iMinutes++;
                            if (iMinutes > 59)
                            {
                                iMinutes = 0;
                                iHours++;
                            }
                        }
                        updateDisplay();
                        if (DebugFlags.isEnabled(8L))
                        {
                            Log.i("G-Code2GRBL     MAIN", "Time " + String.format("%02d:%02d:%02d", iHours, iMinutes, iSeconds));
                        }
                    }
                }

            } //end of while
        }
    }


    /*
     * the console window with flow control, arbitrary commands and G-Code
     */
    public class ConsoleOutput
    {
        /**
         * Holds the console lines and their status icons; pendingIndices lists, oldest first, the
         * item indices of lines still awaiting an "ok" or "error" response.
         */
        private ConsoleAdapter adapter;
        /**
         * Trimming happens before each append, so the list holds at most 101 lines: with 101 lines
         * one is removed and one added.
         */
        private final int maxLines = 100;
        private ListView listView = null;
        private long startTime = System.currentTimeMillis();
        private long lastUpdate = 0;

        /**
         * This list is the ArrayAdapter's backing store, so adapter.add and adapter.clear change
         * it, and removing from it also changes what the adapter shows.
         */
        private final List<ConsoleLine> items;
        private final List<Integer> pendingIndices;

        public ConsoleOutput ()
        {
            items   = new ArrayList<>();
            pendingIndices = new ArrayList<>();
        }


        public void attachListView (ListView mListView)
        {
            listView = mListView;
            // The adapter wraps items directly; markOk, appendError, clear and addLine all need
            // it, so this must run first.
            adapter = new ConsoleAdapter(getBaseContext(), items);
            listView.setAdapter(adapter);
        }


        private synchronized void markOk ()
        {
            if (pendingIndices.size() > 0)
            {
                int iIndex = pendingIndices.remove(0);
                items.get(iIndex).setIconRes(R.drawable.status_ok);
                adapter.notifyDataSetChanged();
                if (DebugFlags.isEnabled(4L))
                {
                    Log.i("G-Code2GRBL     MAIN", "ConsoleOut OK for " + iIndex);
                }
            }
        }


        private synchronized void appendError (SpannableString sError)
        {
            if (pendingIndices.size() > 0)
            {
                // The error is joined to the oldest pending line on a new line, and that line gets
                // the error icon and is deactivated instead of a separate console line being
                // added.
                int iIndex = pendingIndices.remove(0);
                ConsoleLine aLine = items.get(iIndex);
                SpannableString s = SpannableString.valueOf(TextUtils.concat(aLine.getText(),
                        "\n",
                        sError));

                aLine.setText(s);
                aLine.setIconRes(R.drawable.status_error);
                aLine.deactivate();
                adapter.notifyDataSetChanged();
                if (DebugFlags.isEnabled(4L))
                {
                    Log.i("G-Code2GRBL     MAIN", "ConsoleOut Error for " + iIndex);
                }
            }
        }


        public synchronized void markWorkingLine (int commandsInBuffer)
        {
            int j = 0;
            boolean changed = false;
            for (int i = items.size() -1 ; i >= 0; --i)
            {
                if (items.get(i).isBuffered())
                {
                    j++;
                    changed |= items.get(i).updateActive(j <= commandsInBuffer);
                }
            }
            // The list is redrawn only when at least one updateActive call returned true.
            if (changed)
            {
                if (DebugFlags.isEnabled(4L))
                {
                    Log.i("G-Code2GRBL     MAIN", "markWorkingLine commandsInBuffer" + commandsInBuffer + " changed = true");
                }

                adapter.notifyDataSetChanged();
            }
        }


        public synchronized void clear()
        {
            // The pending indices would point at removed lines, so they are dropped together with
            // the items.
            adapter.clear();
            cleanupPending();
        }


        public synchronized void cleanupPending()
        {
            if (DebugFlags.isEnabled(4L))
            {
                Log.i("G-Code2GRBL     MAIN", "ConsoleOut cleanup size = " + pendingIndices.size());
            }
            // The lines stay on screen with their icons unchanged; they simply no longer receive
            // later responses.
            pendingIndices.clear();
        }


        /**
         * @param text    line text
         * @param iIconID status icon resource
         */
        public synchronized void addLine (SpannableString text, int iIconID)
        {
            // Maximum gerreicht? Lösche den ersten Eintrag
            if (items.size() > maxLines)
            {
                items.remove(0);
                // wenn erster Eintrag aus Pending Liste löschen
                for (int i=0; i<pendingIndices.size(); i++)
                {
                    int iIndex = pendingIndices.get(i);
                    if (iIndex == 0)
                    {
                        pendingIndices.remove(i);
                        i--;
                    }
                    else
                    {
                        pendingIndices.set(i, iIndex-1);
                    }
                }
            }

            ConsoleLine aLine;
            // The style is read on every call, so lines added before a style change keep their old
            // look until the console is cleared.
            if (Preferences.isConsoleStyleWithIcons())
            {
                aLine = new ConsoleLine(text, iIconID);
            }
            else
            {
                aLine = new ConsoleLine(text, 0);
            }
            // lastIndex is taken after the append, so it is the new line's position and is what
            // the FIFO stores when the line is pending.
            adapter.add(aLine);
            int lastIndex = items.size() - 1;
            if (aLine.isPending())
            {
                pendingIndices.add(lastIndex);
            }
            if (aLine.isFileLine())
            {
                // Each file line added counts toward the toolbar progress, as long as the progress
                // display is active.
                aProgressDisplay.increment();
            }
            if (DebugFlags.isEnabled(4L))
            {
                Log.i("G-Code2GRBL     MAIN", "ConsoleOut lastIndex " + lastIndex + " " + text);
            }
        }


        /**
         * @param sText   comment text
         * @param comment color of the comment
         */
        public void addComment (String sText, ForegroundColorSpan comment)
        {
            // The text gets the given colour over its whole length and the comment icon.
            SpannableString hl = GcodeUtils.highlight(sText, comment);
            addLine(hl, R.drawable.status_comment);
        }


        /**
         * @param sText1       message or message part 1
         * @param cText1       color of message part 1
         * @param sText2       message part 2 (null if single)
         * @param cText2       color of message part 2
         */
        private SpannableString buildSpan(String sText1, ForegroundColorSpan cText1,
                                          String sText2, ForegroundColorSpan cText2)
        {
            SpannableString hl;
            // With a second part, each part keeps its own colour: "error:" plus "20" gives cText1
            // over 0 to 6 and cText2 over 6 to 8.
            if (sText2 == null)
            {
                hl = GcodeUtils.highlight(sText1, cText1);
            }
            else
            {
                hl = new SpannableString(sText1 + sText2);
                // Color of part 1
                hl.setSpan(cText1, 0, sText1.length(), 0);
                // Color of part 2
                hl.setSpan(cText2, sText1.length(), hl.length(), 0);
            }

            return hl;
        }



        public void addTextLine (String sLine, ForegroundColorSpan span1)
        {
            // Goes through addResponse, so a text of "ok" or one starting with "error" is treated
            // as a response, not a plain line.
            addResponse(sLine, span1, null, null);
        }


        /**
         * @param sText1       GRBL message part 1
         * @param cText1       color of message part 1
         * @param sText2       GRBL message part 2 (can be null)
         * @param cText2       color of message part 2
         */
        public void addResponse(String sText1, ForegroundColorSpan cText1,
                                String sText2, ForegroundColorSpan cText2)
        {
            if (DebugFlags.isEnabled(4L))
            {
                Log.i("G-Code2GRBL     MAIN", "ConsoleOut response " + sText1);
            }

            // Checks ignore case: "OK" and "ok" both count, and anything starting with "error" is
            // an error; sText1 must not be null.
            boolean isOK = sText1.toUpperCase().equals("OK");
            boolean isError = sText1.toUpperCase().startsWith("ERROR");
            // Color
            if (Preferences.isConsoleStyleWithIcons())
            {
                // With icons, ok and error responses update the oldest pending line instead of
                // adding a new line.
                if (isOK)
                {
                    markOk();
                }
                else if (isError)
                {
                    appendError(buildSpan(sText1, cText1, sText2, cText2));
                }
                else
                {
                    if (sText1.toUpperCase().startsWith("GRBL"))
                    {
                        // A response starting with "GRBL" drops all pending lines, so later "ok"
                        // and "error" replies are matched only to lines sent after it.
                        cleanupPending();
                    }
                    addLine(buildSpan(sText1, cText1, sText2, cText2),
                            R.drawable.status_response);
                }
            }
            else
            {
                // Without icons every response, "ok" included, becomes its own line and no pending
                // line is consumed.
                addLine(buildSpan(sText1, cText1, sText2, cText2), R.drawable.status_ok);
            }
        }


        /**
         * Writes the highlighted console lines into the Console Window
         * This is the adapter for the Listview
         *
         */
        public class ConsoleAdapter extends ArrayAdapter<ConsoleLine>
        {

            public ConsoleAdapter(Context context, List<ConsoleLine> items)
            {
                // Resource 0 is passed because getView inflates console_item itself.
                super(context, 0, items);
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent)
            {
                // Recycled rows are reused and only new rows are inflated.
                if (convertView == null)
                {
                    convertView = LayoutInflater.from(getContext()).inflate(R.layout.console_item, parent, false);
                }

                try
                {
                    ConsoleLine item = getItem(position);
                    if (item != null)
                    {
                        TextView tv = convertView.findViewById(R.id.VID_CO_Text);
                        ImageView iv = convertView.findViewById(R.id.VID_CO_Icon);
                        tv.setText(item.getText());
                        tv.setBackgroundColor(item.getColor());
                        iv.setImageResource(item.getIconRes());
                    }
                }
                catch (Exception e)
                {
                    // On failure the row is returned unchanged, so a recycled row may still show
                    // its old content.
                    e.printStackTrace();
                }

                return convertView;
            }
        }

    } /* oConsole */


    @Override
    public void onControlFragmentReady (GrblControlFragment instance) {
        // Fragments call these ready and attach callbacks themselves; this matters after a
        // recreation, when FragmentPagerAdapter reuses restored fragments without calling getItem.
        fragmentGrblControl = instance;
    }

    @Override
    public void onCommandFragmentReady (CommandFragment instance) {
        fragmentCommand = instance;
    }

    @Override
    public void onConnectFragmentReady (ConnectFragment instance) {
        fragmentConnect = instance;
    }


    @Override
    public void onExplorerAttached (FileExplorerFragment instance) {
        fragmentFileExplorer = instance;
    }

    @Override
    public void onAttached(SettingsFragment instance) {
        fragmentSettings = instance;
    }


    @Override
    public void onHelpFragmentCreated (HelpFragment instance) {
        fragmentHelp = instance;
    }


    @Override
    public void onEvent (AppEvent cmd, String sMessage)
    {
        if (DebugFlags.isEnabled(32L))
        {
            Log.i("G-Code2GRBL     MAIN", "messageFromConnect_BTConnected " + cmd);
        }
        // Handles connecting, help and toast events and ignores the rest; the connecting banner is
        // shown without a tone.
        switch (cmd)
        {
            case BLUETOOTH_CONNECTING:
                aAnimatedText.showText(getString(R.string.main_connecting),
                        ThemeColors.colorTabBackgroundInfo, 0);
                break;
            case CHANGE_FRAGMENT_TO_HELP:
                showDisclaimer();
                break;
            case TOAST:
                showToast(sMessage);
                break;
        }

    }


    /**
     * Shows a custom toast, or writes the message into the console
     * when notifications are disabled or the activity is finishing.
     * @param sMessage Message to be shown
     */
    private void showToast(String sMessage)
    {
        // A null message is ignored.
        if (sMessage != null)
        {
            try
            {
                NotificationManagerCompat mgr =
                        NotificationManagerCompat.from(this);
                // When notifications are off, or the activity is finishing, the message goes to
                // the console in red instead of a toast.
                if (!mgr.areNotificationsEnabled() || isFinishing())
                {
                    oConsole.addComment(sMessage, ThemeColors.redSpan);
                }
                else
                {
                    LayoutInflater inflater = getLayoutInflater();
                    CardView layout = (CardView)inflater.inflate(R.layout.toast,
                            (ViewGroup) findViewById(R.id.VID_toast_layout));
                    layout.setPreventCornerOverlap(false);
                    TextView text = layout.findViewById(R.id.VID_toast_text);
                    text.setText(sMessage);

                    Toast toast = new Toast(this);
                    // Placed at the top right, 100 px in from each edge, and shown for the long
                    // toast duration.
                    toast.setGravity(Gravity.TOP | Gravity.RIGHT, 100, 100);
                    toast.setDuration(Toast.LENGTH_LONG);
                    toast.setView(layout);
                    toast.show();
                }
            }
            catch (NullPointerException ne)
            {
                // A null anywhere in building the toast falls back to a red console line, so the
                // message is still shown.
                oConsole.addComment(sMessage, ThemeColors.redSpan);
            }
            catch (WindowManager.BadTokenException be)
            {
                // A bad window token only logs, and the message is lost.
                Log.e("G-Code2GRBL     MAIN", "BadTokenException toastWrapper " + be.getMessage());
            }
            catch (Exception e)
            {
                Log.e("G-Code2GRBL     MAIN", "fatal error in toast " + e);
            }
        }
    }



    public BluetoothConnection getGrblStatus()
    {
        if (aFlowControlThread != null)
        {
            // Null when no flow control thread exists; callers must check.
            return aFlowControlThread.getConnection();
        }
        else
        {
            return null;
        }
    }


    public FlowControlThread getFlowControl()
    {
        return aFlowControlThread;
    }


    /**
     * Handles the messages of the fragments and forwards them to the
     * command, connect and file explorer fragments.
     */
    @Override
    public void onFragmentMessage (AppEvent cmd, String sMessage)
    {
        // Handles the event locally first; afterwards every event, toasts included, goes on to the
        // command, connect and file explorer fragments, while the control, settings and help
        // fragments do not receive it here.
        switch (cmd)
        {
            case TOAST:
                showToast(sMessage);
                break;

            case BLUETOOTH_CONNECTED:
                aAnimatedText.showText(null, ThemeColors.colorTransparent, 0);
                // The connected and not-connected logos are always switched together so exactly
                // one of them is visible.
                aToolbar.findViewById(R.id.VID_A_BTlogo).setVisibility(View.VISIBLE);
                aToolbar.findViewById(R.id.VID_A_BTlogo_not_connected).setVisibility(View.INVISIBLE);
                break;
            case BLUETOOTH_DISCONNECTED:
                aToolbar.findViewById(R.id.VID_A_BTlogo).setVisibility(View.INVISIBLE);
                aToolbar.findViewById(R.id.VID_A_BTlogo_not_connected).setVisibility(View.VISIBLE);
                break;

            case JOG_SWIPE_OFF:
                if (DebugFlags.isEnabled(32L))
                {
                    Log.i("G-Code2GRBL     MAIN", "messageFromGrblControl Jog notify scroll disabled");
                }
                // Passes false to the pager's setPagingEnabled; JOG_SWIPE_ON passes true again.
                mViewPager.setPagingEnabled(false);
                break;

            case JOG_SWIPE_ON:
                if (DebugFlags.isEnabled(32L))
                {
                    Log.i("G-Code2GRBL     MAIN", "messageFromGrblControl Jog notify scroll enabled");
                }
                mViewPager.setPagingEnabled(true);
                break;

            case CHANGE_FRAGMENT_TO_SELECT_FILES:
                if (DebugFlags.isEnabled(32L))
                {
                    Log.i("G-Code2GRBL     MAIN", "messageFromGrblControl Scroll to Select Files");
                }
                // Page 2 is the file explorer in SectionsPagerAdapter.
                mViewPager.setCurrentItem(2, true);
                break;

            case CHANGE_FRAGMENT_TO_GRBL_CONTROL:
                if (DebugFlags.isEnabled(32L))
                {
                    Log.i("G-Code2GRBL     MAIN", "messageFromGrblControl Scroll to Grbl Control");
                }
                // Moves to the control page only from the connect page; on any other page the view
                // stays where it is.
                if (mViewPager.getCurrentItem() == 0)
                {
                    mViewPager.setCurrentItem(1, true);
                }
                break;

            case SEND_FILE_START:
                // A new send always starts the clock and the line count from zero.
                aElapsedTimer.startTimer();
                aProgressDisplay.start();
                break;

            case SEND_FILE_FAKE_PROGRESS:
                aProgressDisplay.increment();
                break;
            case SEND_FILE_STOP:
                // Stopping keeps the elapsed time on screen and clears any banner left from a
                // pause, check error or tool change.
                aElapsedTimer.stopTimer();
                aProgressDisplay.stop();
                aAnimatedText.showText(null, ThemeColors.colorTransparent, 0);
                break;
            case TIMER_CONTINUE:
                aElapsedTimer.continueTimer();
                break;
            case TIMER_STOP:
                aElapsedTimer.stopTimer();
                break;
            case SEND_FILE_CHECK_ERROR_START:
                // The clock is paused while the error banner asks the user to continue, and a NACK
                // tone sounds; the FINISHED event resumes the clock.
                aElapsedTimer.stopTimer();
                aAnimatedText.showText(getString(R.string.main_click_cont),
                                       ThemeColors.colorTabBackgroundError,
                                       ToneGenerator.TONE_PROP_NACK);
                break;
            case SEND_FILE_CHECK_ERROR_FINISHED:
                aElapsedTimer.continueTimer();
                aAnimatedText.showText(null, ThemeColors.colorTransparent, 0);
                break;
            case SEND_FILE_TOOL_CHANGE_START:
                aElapsedTimer.stopTimer();
                aAnimatedText.showText(getString(R.string.main_change_tool),
                                       ThemeColors.colorTabBackgroundOk,
                                       ToneGenerator.TONE_SUP_CONFIRM);
                // The counter is suspended during the tool change and resumed by the FINISHED
                // event, which also refreshes the text.
                aProgressDisplay.disable();
                break;
            case SEND_FILE_TOOL_CHANGE_FINISHED:
                aElapsedTimer.continueTimer();
                aAnimatedText.showText(null, ThemeColors.colorTransparent, 0);
                aProgressDisplay.enable();
                break;
            case PAUSE_START:
                // Pause shows a banner with a beep but leaves the clock running; TIMER_STOP
                // handles the clock separately.
                aAnimatedText.showText("Pause", ThemeColors.colorTabBackgroundInfo,
                                       ToneGenerator.TONE_PROP_BEEP);
                break;
            case PAUSE_END:
                aAnimatedText.showText(null, ThemeColors.colorTransparent, 0);
                break;
            case JOG_PLAY_SOUND_NOT_CONNECTED:
                // Clears any banner and only plays the NACK tone.
                aAnimatedText.showText(null, ThemeColors.colorTransparent,
                        ToneGenerator.TONE_PROP_NACK);
                break;
        }
        if (fragmentCommand != null)
        {
            fragmentCommand.onAppEvent(cmd);
        }
        if (fragmentConnect != null)
        {
            fragmentConnect.onAppEvent(cmd);
        }
        if (fragmentFileExplorer != null)
        {
            fragmentFileExplorer.onAppEvent(cmd);
        }
    }


    /**
     * Callbacks by the File Explorer Fragment to the Main Activity
     *
     */
    @Override
    public void onExplorerEvent (AppEvent cmd, String sMessage)
    {
        if (DebugFlags.isEnabled(32L))
        {
            Log.i("G-Code2GRBL     MAIN", "messageFromFileExplorer notify " + cmd);
        }

        switch (cmd)
        {
            // messages for the console output
            case TOAST:
                showToast(sMessage);
                break;

            case SEND_FILE_CLEAR:
                // Zeroes both the clock and the count while the active flag stays as it was.
                aProgressDisplay.reset();
                break;

            case FILE_NUMBER_OF_LINES:
                // The message is the total line count, shown as text after "of".
                aProgressDisplay.setLastLine(sMessage);
                break;
            case CHANGE_FRAGMENT_TO_GRBL_CONTROL:
                if (fragmentGrblControl != null)
                {
                    // Unlike onFragmentMessage, which switches pages, this only hands the event to
                    // the control fragment and does nothing when it is missing.
                    fragmentGrblControl.handleEvent(cmd);
                }
                else
                {
                    if (DebugFlags.isEnabled(32L))
                    {
                        Log.i("G-Code2GRBL     MAIN", "messageFromFileExplorer fragmentGrblControl = null !!!!!!!!!!!");
                    }
                }
                break;
        }
    }


    /**
     * Callbacks by the Command Input Fragment to the Main Activity
     */
    @Override
    public void onCommandSent (String sCommand)
    {
        if (DebugFlags.isEnabled(32L))
        {
            Log.i("G-Code2GRBL     MAIN", "messageFromCommand notify " + sCommand);
        }

        if (fragmentGrblControl != null)
        {
            // The command is sent through the control fragment; without it the command is dropped
            // and only logged.
            fragmentGrblControl.sendCommand(sCommand);
        }
        else
        {
            if (DebugFlags.isEnabled(32L))
            {
                Log.i("G-Code2GRBL     MAIN", "messageFromCommand fragmentGrblControl = null !!!!!!!!!!!");
            }
        }
    }


    public List<String> getWorkingPosition()
    {
        // when grblControl available, read actual Positions
        List<String> sCoord = new ArrayList<>(2);
        // Always returns two entries, X then Y, as the control fragment reports them, or "?" for
        // both when it is not available.
        if (fragmentGrblControl != null)
        {
            sCoord.add(fragmentGrblControl.handleEvent(AppEvent.GET_WORK_POSITION_X));
            sCoord.add(fragmentGrblControl.handleEvent(AppEvent.GET_WORK_POSITION_Y));
        }
        else
        {
            sCoord.add("?");
            sCoord.add("?");
        }

        if (DebugFlags.isEnabled(32L))
        {
            Log.i("G-Code2GRBL     MAIN", "getWorkingPositionFromSettings X: " + sCoord.get(0) + " Y: " + sCoord.get(1));
        }
        return sCoord;
    }


    @Override
    public void onEvent (AppEvent cmd)
    {
        if (DebugFlags.isEnabled(32L))
        {
            Log.i("G-Code2GRBL     MAIN", "messageFromSettings notify " + cmd);
        }
        // messages from Settings
        switch (cmd)
        {
            case CONSOLE_STYLE_CHANGED:
                // Clearing drops lines drawn in the old style, because each line keeps the icon
                // choice made when it was added.
                oConsole.clear();
                break;
        }
    }


    @Override
    public void onMessageRequested (AppEvent cmd, String sMessage)
    {
        if (DebugFlags.isEnabled(32L))
        {
            Log.i("G-Code2GRBL     MAIN", "messageFromHelp notify " + cmd);
        }
        // Only toasts are handled; other events from this source are ignored.
        switch (cmd)
        {
            // messages for the console output
            case TOAST:
                showToast(sMessage);
                break;
        }
    }


    private class PageChangeListener implements ViewPager.OnPageChangeListener
    {

        @Override
        public void onPageScrollStateChanged(int state)
        {

        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
        {
        }

        @Override
        public void onPageSelected(int position)
        {
            // Page indices 0 to 5 must match SectionsPagerAdapter.getItem, getPageTitle and the
            // fixed indices used by showDisclaimer and the page-change events.
            MainActivity.currentFragment = position;
            if (DebugFlags.isEnabled(2L))
            {
                Log.i("G-Code2GRBL     MAIN", "mViewPager fragment changed " + position);
            }
            // Each fragment type takes FRAGMENT_SELECTED through its own method; a fragment that
            // has not reported yet misses the event, which is only logged.
            switch (position)
            {
                case 0: // Connect
                    if (fragmentConnect != null)
                    {
                        fragmentConnect.onAppEvent(AppEvent.FRAGMENT_SELECTED);
                    }
                    else
                    {
                        if (DebugFlags.isEnabled(2L))
                        {
                            Log.i("G-Code2GRBL     MAIN", "mViewPager fragmentConnect is null");
                        }
                    }
                    break;
                case 1: // GrblControl
                    if (fragmentGrblControl != null)
                    {
                        fragmentGrblControl.handleEvent(AppEvent.FRAGMENT_SELECTED);
                    }
                    else
                    {
                        if (DebugFlags.isEnabled(2L))
                        {
                            Log.i("G-Code2GRBL     MAIN", "mViewPager fragmentGrblControl is null");
                        }
                    }
                    break;
                case 2: // FileExplorer
                    if (fragmentFileExplorer != null)
                    {
                        fragmentFileExplorer.onAppEvent(AppEvent.FRAGMENT_SELECTED);
                    }
                    else
                    {
                        if (DebugFlags.isEnabled(2L))
                        {
                            Log.i("G-Code2GRBL     MAIN", "mViewPager fragmentFileExplorer is null");
                        }
                    }
                    break;
                case 3: // Command
                    if (fragmentCommand != null)
                    {
                        fragmentCommand.onAppEvent(AppEvent.FRAGMENT_SELECTED);
                    }
                    else
                    {
                        if (DebugFlags.isEnabled(2L))
                        {
                            Log.i("G-Code2GRBL     MAIN", "mViewPager fragmentCommand is null");
                        }
                    }
                    break;
                case 4: // Settings
                    if (fragmentSettings != null)
                    {
                        fragmentSettings.onEvent(AppEvent.FRAGMENT_SELECTED);
                    }
                    else
                    {
                        if (DebugFlags.isEnabled(2L))
                        {
                            Log.i("G-Code2GRBL     MAIN", "mViewPager fragmentSettings is null");
                        }
                    }
                    break;
                case 5: // Help
                    if (fragmentHelp != null)
                    {
                        fragmentHelp.messageFromMain(AppEvent.FRAGMENT_SELECTED);
                    }
                    else
                    {
                        if (DebugFlags.isEnabled(2L))
                        {
                            Log.i("G-Code2GRBL     MAIN", "mViewPager fragmentHelp is null");
                        }
                    }
                    break;
            }

        }

    } //PageChangeListener



    /**
     * A {@link FragmentPagerAdapter} that returns a fragment corresponding to
     * one of the sections/tabs/pages.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter
    {

        public SectionsPagerAdapter (FragmentManager fm)
        {
            super(fm);
        }

        @Override
        public Fragment getItem (int position)
        {
            // getItem is called to instantiate the fragment for the given page.
            Fragment aFragment = null;
            // FragmentPagerAdapter calls this only for pages not already held by the
            // FragmentManager; each call makes a new fragment and overwrites the matching field,
            // and a position outside 0 to 5 returns null.
            switch (position)
            {
                case 0: // Connect
                    if (DebugFlags.isEnabled(2L))
                    {
                        Log.i("G-Code2GRBL     MAIN", "SectionsPagerAdapter " + position + " FragmentConnect");
                    }
                    fragmentConnect = ConnectFragment.newInstance(String.valueOf(position), null);
                    aFragment = fragmentConnect;
                    break;

                case 1: // GrblControl
                    if (DebugFlags.isEnabled(2L))
                    {
                        Log.i("G-Code2GRBL     MAIN", "SectionsPagerAdapter " + position + " FragmentGrblControl");
                    }
                    fragmentGrblControl = GrblControlFragment.newInstance(String.valueOf(position), null);
                    aFragment = fragmentGrblControl;
                    break;

                case 2: // FileExplorer
                    if (DebugFlags.isEnabled(2L))
                    {
                        Log.i("G-Code2GRBL     MAIN", "SectionsPagerAdapter " + position + " FragmentFileExplorer");
                    }
                    fragmentFileExplorer = FileExplorerFragment.newInstance(String.valueOf(position), null);
                    aFragment = fragmentFileExplorer;
                    break;

                case 3: // Command
                    if (DebugFlags.isEnabled(2L))
                    {
                        Log.i("G-Code2GRBL     MAIN", "SectionsPagerAdapter " + position + " FragmentCommand");
                    }
                    fragmentCommand = CommandFragment.newInstance(String.valueOf(position), null);
                    aFragment = fragmentCommand;
                    break;

                case 4: // Settings
                    if (DebugFlags.isEnabled(2L))
                    {
                        Log.i("G-Code2GRBL     MAIN", "SectionsPagerAdapter " + position + " FragmentSettings");
                    }
                    fragmentSettings = SettingsFragment.newInstance(String.valueOf(position), null);
                    aFragment = fragmentSettings;
                    break;

                case 5: // Help
                    if (DebugFlags.isEnabled(2L))
                    {
                        Log.i("G-Code2GRBL     MAIN", "SectionsPagerAdapter " + position + " FragmentHelp");
                    }
                    fragmentHelp = HelpFragment.newInstance(String.valueOf(position), null);
                    aFragment = fragmentHelp;
                    break;
            }
            return aFragment;

        } //getItem

        @Override
        public int getCount()
        {
            // Show 6 total pages.
            return 6;
        }

        @Override
        public CharSequence getPageTitle(int position)
        {
            switch (position)
            {
                case 0: // Connect Device
                    return aResources.getString(R.string.tab_connect);

                case 1:
                    return aResources.getString(R.string.tab_grbl_control);

                case 2:
                    return aResources.getString(R.string.tab_select_file);

                case 3:
                    // On narrow screens the command tab uses its short title.
                    if (isNarrow)
                    {
                        return aResources.getString(R.string.tab_send_commands_short);
                    }
                    else
                    {
                        return aResources.getString(R.string.tab_send_commands);
                    }
                case 4:
                    return aResources.getString(R.string.tab_settings);

                case 5:
                    return aResources.getString(R.string.tab_help_imprint);
            }
            // Positions outside 0 to 5 have no title.
            return null;

        }

    } //SectionsPagerAdapter

} //class MainActivity
