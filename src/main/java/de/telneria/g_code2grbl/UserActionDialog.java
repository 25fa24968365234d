/*
 * Shows a confirmation dialog with a title and two lines of text, and reports the user's choice
 * through a Handler. Callers build it through newInstance, which stores the texts in the arguments
 * bundle that onCreate reads back. newInstance also marks a dialog as open and mutes errors.
 * Static state shared by all instances decides through isSuppressed whether a new error dialog may
 * appear. setCountdown and tickCountdown lift the muting after a set number of ticks. Each result
 * carries a message code and the ActionKind ordinal, and onDetach reports cancel when the dialog
 * went away without a button.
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

/** Dialog Control
 */
public class UserActionDialog extends android.support.v4.app.DialogFragment implements View.OnClickListener
{
    private String title = null;
    private String firstText = null;
    private String secondText = null;

    /**
     * Set by newInstance and cleared in onDetach; isSuppressed blocks while it is true.
     */
    private static boolean dialogOpen = false;
    /**
     * Set by newInstance and cleared only when the countdown reaches zero; onDetach does not clear
     * it, so errors stay muted after the dialog closes.
     */
    private static boolean errorsMuted = false;
    private static int countdown = 0;
    private static int bufErrorCount = 0;
    private static int posErrorCount = 0;

    public enum ActionKind
    {
        DOLLAR_10,
        EXIT,
        OVERWRITE,
        TOOLCHANGE,
        UNKNOWN
    }


    private Handler responseHandler = null;
    /**
     * Cleared by closeDialog; if it is still true in onDetach, the dialog was closed without a
     * button and cancel is reported instead.
     */
    private boolean responsePending = true;
    private ActionKind actionType = ActionKind.UNKNOWN;


    private View rootView = null;
    private LinearLayout textLayout = null;

    /**
     * Returns true when a new dialog should not be shown. The reset modes zero their counter and
     * suppress. For the continuous modes the counter is post-incremented, so calls 1 to 10 after a
     * reset suppress, call 11 (counter at 10) shows, and later calls suppress again until a reset.
     */
    public static boolean isSuppressed(GrblControlFragment.JogMode jogMode)
    {
        if (dialogOpen || errorsMuted)
            return true;

        // DIRECTLY is the only mode that reaches the final return false and shows a dialog on
        // every call while it is not muted; modes not listed below are always suppressed.
        if (jogMode != GrblControlFragment.JogMode.DIRECTLY)
        {
            if (jogMode == GrblControlFragment.JogMode.RESET_POS_ERRORS)
            {
                posErrorCount = 0;
                return true;
            }

            if (jogMode == GrblControlFragment.JogMode.ON_CONTINOUS_POS_ERRORS)
            {
                if (posErrorCount++ == 10)
                    return false;
                return true;
            }

            if (jogMode == GrblControlFragment.JogMode.RESET_BUF_ERRORS)
            {
                bufErrorCount = 0;
                return true;
            }

            if (jogMode == GrblControlFragment.JogMode.ON_CONTINOUS_BUF_ERRORS)
            {
                if (bufErrorCount++ == 10)
                    return false;
                return true;
            }

            return true;
        }


        return false;
    }

    /**
     * Zero lifts the muting and resets both error counters.
     */
    public static synchronized void setCountdown(int seconds)
    {
        countdown = seconds;
        if (0 == countdown)
        {
            errorsMuted = false;
            bufErrorCount = 0;
            posErrorCount = 0;
        }
    }

    /**
     * Each call counts down one tick; when it reaches zero, muting ends through setCountdown(0). A
     * countdown already at zero is left alone.
     */
    public static synchronized void tickCountdown()
    {
        if (countdown > 0)
        {
            countdown--;
            if (countdown == 0)
                setCountdown(0);
        }
    }



    /**
     * The state is set as soon as the dialog is created, before it is shown, so isSuppressed
     * blocks other dialogs from that point on.
     */
    public static UserActionDialog newInstance(String title, String text1, String text2)
    {
        UserActionDialog fragment = new UserActionDialog();
        dialogOpen = true;
        errorsMuted = true;


        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("text1", text1);
        args.putString("text2", text2);
        fragment.setArguments(args);

        return fragment;
    }

    public void setHandler(Handler handler, ActionKind actionKind)
    {
        this.responseHandler = handler;
        this.actionType = actionKind;

        if(DebugFlags.isEnabled(8388608L)) Log.i("G-Code2GRBL - UI Dialog", "init");
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if(DebugFlags.isEnabled(8388608L)) Log.i("G-Code2GRBL - UI Dialog", "onCreate");
        setStyle(STYLE_NO_TITLE, R.style.MyDialog);     // before the dialog is made, or it has no effect
        // getArguments is dereferenced without a check, so instances must come from newInstance,
        // which supplies the bundle.
        title = getArguments().getString("title");
        firstText = getArguments().getString("text1");
        secondText = getArguments().getString("text2");
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        if(DebugFlags.isEnabled(8388608L)) Log.i("G-Code2GRBL - UI Dialog", "onCreateView");

        try
        {
            rootView = inflater.inflate(R.layout.dialog_user_action, container);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Log.e("G-Code2GRBL - UI Dialog", "DialogUserAction " + e.getMessage());
            // Code 18 carries the exception text; the handler is only set if setHandler ran first.
            closeDialog(18, e.getMessage());
        }


        final Dialog dialog = getDialog();
        // getDialog is used unchecked, so this fragment must be shown as a dialog.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        if (null != rootView)
        {
            Button ok = rootView.findViewById(R.id.VID_DG_response_OK);
            Button cancel = rootView.findViewById(R.id.VID_DG_cancel);

            TextView titleView = rootView.findViewById(R.id.VID_DG_Title);
            TextView firstView = rootView.findViewById(R.id.VID_DG_Text1);
            TextView secondView = rootView.findViewById(R.id.VID_DG_Text2);

            textLayout = rootView.findViewById(R.id.VID_DG_Text_Layout);

            // set the buttons
            ok.setOnClickListener(this);
            cancel.setOnClickListener(this);

            titleView.setText(title);
            firstView.setText(firstText);
            secondView.setText(secondText);

            Window window = dialog.getWindow();

            if (window != null)
            {
                WindowManager.LayoutParams windowParams = window.getAttributes();
                windowParams.gravity = Gravity.TOP | Gravity.LEFT;
                // Places the window 100 px from the top-left corner; unlike the speed popup, the
                // default dimming behind it stays on.
                windowParams.x = 100;
                windowParams.y = 100;

                window.setAttributes(windowParams);
            }

            // set the background once the size of the text layout is known
            rootView.post(new Runnable()
            {
                @Override
                public void run()
                {
                    if (null != rootView)
                    {
                        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN)
                        {
                            if (null != textLayout)
                            {

                                Resources resources;
                                try
                                {
                                    resources = getResources();
                                } catch (Exception e)
                                {
                                    e.printStackTrace();
                                    return;
                                }

                                BitmapDrawable bImage = IconCache.loadScaledIcon(resources, R.drawable.holz_hell, textLayout.getWidth(), textLayout.getHeight());

                                if (null != bImage)
                                {
                                    if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN)
                                        textLayout.setBackground(bImage);
                                }
                            }
                        }



                    }
                }
            });
        }

        return rootView;
    }



    public void onClick(View v)
    {
        if(DebugFlags.isEnabled(8388608L))  Log.i("G-Code2GRBL - UI Dialog", "onClick " + v.getId());
        switch (v.getId())
        {
            // OK sends 16 and Cancel sends 17; arg1 carries the ActionKind ordinal, so one handler
            // can tell the actions apart.
            case R.id.VID_DG_response_OK:
                closeDialog(16, null);
                break;
            case R.id.VID_DG_cancel:
                closeDialog(17, null);
                break;

        }
    }

    @Override
    public void onDetach()
    {
        super.onDetach();

        if (responsePending)
        {
            if (null != responseHandler)
            {
                // Same code 17 as the Cancel button, so back-press or an outside tap is treated as
                // cancel.
                responseHandler.obtainMessage(17, actionType.ordinal(), 0, null).sendToTarget();
            }
        }


        dialogOpen = false;
    }

    private void closeDialog(int message, String str)
    {
        if(DebugFlags.isEnabled(8388608L))
            Log.i("G-Code2GRBL - UI Dialog", "closeDialog " + message);

        if (null != responseHandler)
            responseHandler.obtainMessage(message, actionType.ordinal(), 0, str).sendToTarget();

        // Cleared before dismiss, so the onDetach that dismiss triggers does not send a second
        // reply.
        responsePending = false;
        dismiss();
    }




}
