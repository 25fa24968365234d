/*
 * Shows a popup for changing the feed override while a job runs. setHandler pulls the last feed
 * and the current override factor from GcodeUtils. onCreateView builds the buttons and labels, and
 * updateLabels fills them with feeds derived from those two values. onClick then takes one of two
 * paths. On GRBL 1.1 it only forwards a realtime command through the handler. Otherwise it changes
 * the factor locally, clamps it and stores it back in GcodeUtils. Closing, or failing to inflate,
 * also reports through the handler, so setHandler should be called before the dialog is shown.
 */
package de.telneria.g_code2grbl;

import android.app.Dialog;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/** POPUP Window to allow changing the speed on the fly.
 */
public class SpeedDialog extends android.support.v4.app.DialogFragment implements View.OnClickListener
{
    /**
     * Receives the realtime commands and the close or error codes; while it is null, clicks send
     * nothing and Close does not dismiss.
     */
    private Handler handler      = null;
    private View rootView        = null;
    private LinearLayout background = null;

    private TextView currentSpeedText        = null;
    private TextView currentSpeedPercentText = null;
    private TextView speedFromFileText       = null;
    private TextView speedMinus1Text         = null;
    private TextView speedPlus1Text          = null;
    private TextView speedMinus10Text        = null;
    private TextView speedPlus10Text         = null;

    /**
     * Feed read from the G-code, used as the 100% value; -1 means no feed is known yet, and
     * updateLabels then leaves every label untouched.
     */
    private long   baseValue = -1;
    /**
     * Whole-number form of speedFactor; it decides the highlight colour and the shown percentage,
     * and onClick and setPercent update it together with speedFactor.
     */
    private int    percent   = 100;
    private double speedFactor = 1.0;

    public SpeedDialog()
    {
        // The existing comment is about setStyle, which only takes effect if the style is set
        // before the fragment builds its dialog.
        setStyle(STYLE_NO_TITLE, R.style.MyDialog);     // before the dialog is made, or it has no effect
    }

    public void setHandler(Handler handler)
    {
        this.handler = handler;
        // Both values are snapshots taken when the handler is attached; later changes reach the
        // dialog only through setBaseValue, setPercent or its own clicks.
        this.baseValue = GcodeUtils.getLastFeed();
        this.speedFactor = GcodeUtils.getOverrideRate();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        if(DebugFlags.isEnabled(1L))
            Log.i("G-Code2GRBL-DialogSpeed", "onCreateView");

        try
        {
            // Passing the container attaches the inflated view to it; on failure, rootView stays
            // null and the view setup below is skipped.
            rootView = inflater.inflate(R.layout.dialog_change_speed, container);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Log.e("G-Code2GRBL-DialogSpeed", "DialogChangeSpeed " + e.getMessage());
            // Sends code 20 with the exception text to the handler, then dismisses.
            closeDialog(20, e.getMessage());
        }


        // getDialog is used unchecked here, so this fragment must be shown as a dialog rather than
        // embedded in a layout.
        final Dialog dialog = getDialog();
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        if (null != rootView)
        {
            Button buSpeedFromFile = rootView.findViewById(R.id.VID_SC11_SpeedFromFile);
            Button buSpeedPlus1    = rootView.findViewById(R.id.VID_SC11_SpeedPlus1);

            Button buSpeedPlus10   = rootView.findViewById(R.id.VID_SC11_SpeedPlus10);
            Button buSpeedMinus1   = rootView.findViewById(R.id.VID_SC11_SpeedMinus1);
            Button buSpeedMinus10  = rootView.findViewById(R.id.VID_SC11_SpeedMinus10);
            Button buClose         = rootView.findViewById(R.id.VID_SC11_Close);

            // All six buttons share this class as their listener; onClick tells them apart by view
            // id.
            buSpeedFromFile.setOnClickListener(this);
            buSpeedPlus1.setOnClickListener(this);
            buSpeedPlus10.setOnClickListener(this);
            buSpeedMinus1.setOnClickListener(this);
            buSpeedMinus10.setOnClickListener(this);
            buClose.setOnClickListener(this);

            currentSpeedText        = rootView.findViewById(R.id.VID_SC11_CurrentSpeedText);
            currentSpeedPercentText = rootView.findViewById(R.id.VID_SC11_CurrentSpeedPercentText);
            speedFromFileText       = rootView.findViewById(R.id.VID_SC11_SpeedFromFileText);
            speedMinus10Text        = rootView.findViewById(R.id.VID_SC11_SpeedMinus10Text);
            speedPlus10Text         = rootView.findViewById(R.id.VID_SC11_SpeedPlus10Text);
            speedMinus1Text         = rootView.findViewById(R.id.VID_SC11_SpeedMinus1Text);
            speedPlus1Text          = rootView.findViewById(R.id.VID_SC11_SpeedPlus1Text);
            background              = rootView.findViewById(R.id.VID_SC11_Background);

            // The view has not been laid out yet, so these sizes are normally 0 and serve only the
            // debug log; the real size is read in the posted runnable.
            int w = background.getWidth();
            int h = background.getHeight();

            if(DebugFlags.isEnabled(1L))
                Log.i("G-Code2GRBL-DialogSpeed", "onCreate: w= " + w + " h= " + h);

            // Fills the labels at once, so they show values before the first click, provided
            // baseValue is already known.
            updateLabels();

            Window window = dialog.getWindow();


            if (window != null)
            {
                WindowManager.LayoutParams windowParams = window.getAttributes();
                // Anchors the window to the top-left corner, 100 px right and 80 px down.
                windowParams.gravity = Gravity.TOP | Gravity.LEFT;
                windowParams.x = 100;
                windowParams.y = 80;

                // Without dimming, the screen behind stays fully visible while the popup is open.
                window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

                window.setAttributes(windowParams);

            }

            // Posted work runs only after the view has been laid out, so background.getWidth and
            // getHeight hold real sizes for scaling the image.
            rootView.post(new Runnable() // Show some information and set the background
                {
                    @Override
                    public void run() {

                        if (null != rootView)
                        {
                            if(DebugFlags.isEnabled(1L))
                            {
                                int rootW = rootView.getWidth();
                                int titleW = rootView.findViewById(R.id.VID_SC11_Title).getWidth();
                                int backgroundW = rootView.findViewById(R.id.VID_SC11_Background).getWidth();
                                int rootLW = rootView.findViewById(R.id.VID_SC11_Root_Layout).getWidth();
                                int buSpPl1W = rootView.findViewById(R.id.VID_SC11_SpeedFromFile).getWidth();
                                int spPl1TxW = rootView.findViewById(R.id.VID_SC11_SpeedFromFileText).getWidth();
                                int spPl1UnW = rootView.findViewById(R.id.VID_SC11_SpeedFromFileUnit).getWidth();
                                Log.i("G-Code2GRBL-DialogSpeed", "onCreate post: " + rootW);
                                Log.i("G-Code2GRBL-DialogSpeed", "onCreate post: " + titleW);
                                Log.i("G-Code2GRBL-DialogSpeed", "onCreate post: " + backgroundW);
                                Log.i("G-Code2GRBL-DialogSpeed", "onCreate post: " + rootLW);
                                Log.i("G-Code2GRBL-DialogSpeed", "onCreate post: " + buSpPl1W);
                                Log.i("G-Code2GRBL-DialogSpeed", "onCreate post: " + spPl1TxW);
                                Log.i("G-Code2GRBL-DialogSpeed", "onCreate post: " + spPl1UnW);
                            }


                            if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN)
                            {
                                if (null != background)
                                {
                                    Resources resources;
                                    try
                                    {
                                        // getResources throws if the fragment is no longer
                                        // attached by the time the runnable runs; in that case no
                                        // background is set.
                                        resources = getResources();
                                    } catch (Exception e)
                                    {
                                        e.printStackTrace();
                                        return;
                                    }

                                    // Scales the wood image to the exact size of the background
                                    // layout before it is used as the background drawable.
                                    BitmapDrawable bImage = IconCache.loadScaledIcon(resources, R.drawable.holz_hell, background.getWidth(), background.getHeight());

                                    if (null != bImage)
                                    {
                                        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN)
                                            background.setBackground(bImage);
                                    }
                                }

                            }
                        }
                    }
                }
            );
        }

        return rootView;
    }



    public void onClick(View v)
    {
        // Starts from the current factor so each step is relative; for example 1.00 minus 1% gives
        // 0.99.
        double newFeed = speedFactor;

        if(DebugFlags.isEnabled(4194304L))
            Log.i("G-Code2GRBL-DialogSpeed", "onClick " + v.getId());

        GrblMessages.RealtimeCommand command = null;

        switch (v.getId())
        {
            // Close leaves command null, so nothing is sent to the controller; only the dismiss
            // code 0 is sent.
            case R.id.VID_SC11_Close:
                if (null != handler)
                {
                    closeDialog(0, null);
                }
                break;

            case R.id.VID_SC11_SpeedFromFile:
                if (DebugFlags.isEnabled(4194304L))
                    Log.i("G-Code2GRBL-DialogSpeed", "onClick from file");
                command = GrblMessages.RealtimeCommand.FEED_100;
                // Resets to the file's own feed, which is a factor of exactly 1.0.
                newFeed = 1.0;
                break;

            case R.id.VID_SC11_SpeedMinus10:
                if (DebugFlags.isEnabled(4194304L))
                    Log.i("G-Code2GRBL-DialogSpeed", "onClick minus 10%");
                command = GrblMessages.RealtimeCommand.FEED_MINUS_10;
                newFeed -= 0.10;
                break;

            case R.id.VID_SC11_SpeedPlus10:
                if (DebugFlags.isEnabled(4194304L))
                    Log.i("G-Code2GRBL-DialogSpeed", "onClick plus 10%");
                command = GrblMessages.RealtimeCommand.FEED_PLUS_10;
                newFeed += 0.10;
                break;

            case R.id.VID_SC11_SpeedMinus1:
                if (DebugFlags.isEnabled(4194304L))
                    Log.i("G-Code2GRBL-DialogSpeed", "onClick minus 1%");
                command = GrblMessages.RealtimeCommand.FEED_MINUS_1;
                newFeed -= 0.01;
                break;

            case R.id.VID_SC11_SpeedPlus1:
                if (DebugFlags.isEnabled(4194304L))
                    Log.i("G-Code2GRBL-DialogSpeed", "onClick plus 1%");
                command = GrblMessages.RealtimeCommand.FEED_PLUS_1;
                newFeed += 0.01;
                break;
        }


        // With GRBL 1.1 the controller applies the override itself: only message 19 carrying the
        // command is sent, and speedFactor and percent stay as they were until setPercent updates
        // them.
        if (GrblControlFragment.isGrbl11())
        {
            if ((null != command) && (null != handler))
            {
                handler.obtainMessage(19, 0, 0, command).sendToTarget();
            }

        }
        else
        {
            // Keeps the factor within 10% to 200%; for example, 1.95 plus 10% gives 2.05, which is
            // clamped to 2.0, so percent becomes 200.
            if (newFeed > 2.0) newFeed = 2.0;    // limit from 10%...200 %
            if (newFeed < 0.1) newFeed = 0.1;
            speedFactor = newFeed;
            // Rounding, rather than truncating, avoids float error; 0.99 * 100 can come out just
            // under 99, and truncation would then give 98.
            percent = (int)(Math.round(speedFactor * 100));
            // Publishes the new factor so other code reading GcodeUtils.getOverrideRate uses it.
            GcodeUtils.setOverrideRate(speedFactor);
        }
        updateLabels();
    }


    /**
     * Used to update the shown base feed after the dialog has been created; it refreshes the
     * labels at once.
     */
    public void setBaseValue(long v)
    {
        this.baseValue = v;
        updateLabels();
    }

    public void setPercent(int v)
    {
        this.percent = v;
        // Derives the factor from the percent; for example, 120 gives 1.2.
        speedFactor = this.percent/100.0;
        updateLabels();
    }


    private void updateLabels()
    {
        // Without a known base feed, none of the computed labels would mean anything, so the
        // labels keep their layout values.
        if (baseValue != -1)
        {
            double spF = this.baseValue;
            if (null != speedFromFileText)
                speedFromFileText.setText(Long.toString(baseValue));

            if (null != currentSpeedText)
            {
                // Plain background at exactly 100%, and yellow for any override, so a changed feed
                // is easy to spot.
                if (percent == 100)
                    currentSpeedText.setBackgroundColor(ThemeColors.colorTextBackgroundInfofield);
                else
                    currentSpeedText.setBackgroundColor(ThemeColors.colorSpeedYellow);


                // For example, with a base of 1000 and a factor of 1.1, this shows 1100.
                currentSpeedText.setText(Long.toString(Math.round(speedFactor*spF)));
            }

            if (null != currentSpeedPercentText)
            {
                if (percent == 100)
                    currentSpeedPercentText.setBackgroundColor(ThemeColors.colorTextBackgroundInfofield);
                else
                    currentSpeedPercentText.setBackgroundColor(ThemeColors.colorSpeedYellow);


                currentSpeedPercentText.setText(Integer.toString(percent));
            }

            // The four preview labels show the feed each button would produce; for example, with a
            // base of 1000 and a factor of 1.1, +10% shows round(1.2 * 1000) = 1200. They are
            // computed without the 10% to 200% clamp used in onClick.
            if (null != speedMinus10Text)
                speedMinus10Text.setText(Long.toString(Math.round((speedFactor-0.10)*spF)));

            if (null != speedPlus10Text)
                speedPlus10Text.setText(Long.toString(Math.round((speedFactor+0.10)*spF)));

            if (null != speedMinus1Text)
                speedMinus1Text.setText(Long.toString(Math.round((speedFactor-0.01)*spF)));

            if (null != speedPlus1Text)
                speedPlus1Text.setText(Long.toString(Math.round((speedFactor+0.01)*spF)));

        }
    }





    private void closeDialog(int message, String str)
    {
        if(DebugFlags.isEnabled(8388608L))
            Log.i("G-Code2GRBL-DialogSpeed", "closeDialog " + message);

        if (null != handler)
        {
            // The code becomes the message's what field, and str becomes its obj.
            handler.obtainMessage(message, 0, 0, str).sendToTarget();
        }

        dismiss();
    }



}
