/*
 * Shows an incoming-call screen as a full-screen dialog fragment. The caller's name and number
 * come from the fragment arguments and fill a layout, and the first character of the name is
 * placed in an avatar. When the view is created, the status and navigation bars are hidden and
 * window flags are added to the host activity so it shows over the lock screen and turns the
 * screen on. The UI visibility flags read in onCreateView are reapplied to the activity's decor
 * view in onDestroy, so a non-zero value is restored only if onCreateView ran first.
 */
package com.dravalor.scaffolder.plugin;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.ixroto.omni.mobile.R;
import com.github.abdularis.civ.AvatarImageView;

public final class NotificationFullScreenFragment extends DialogFragment implements PluginConstants
{
    private static final String TAG = "FullScreenFragment";

    /**
     * UI visibility flags read from the newly inflated view. The value stays 0 if no view was
     * inflated, and applying 0 in onDestroy clears every visibility flag on the decor view.
     */
    private int systemUiVisibility = 0;

    public NotificationFullScreenFragment()
    {
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        Log.e(TAG, String.format("onCreate :: Hello I am %s", this.toString()));
        super.onCreate(savedInstanceState);
        // The style must be set here, before onCreateDialog builds the dialog, or the theme would
        // not apply to it.
        setStyle(DialogFragment.STYLE_NORMAL, R.style.NotificationFragmentStyle);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        Log.e(TAG, String.format("onCreateDialog :: Hello I am %s", this.toString()));
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Window features must be requested before a content view is attached. The dialog fragment
        // attaches its content only after this method returns.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.requestWindowFeature(Window.FEATURE_PROGRESS);

        Window window = dialog.getWindow();
        if (null != window)
        {
            // Stretches the dialog window to fill the screen in both directions.
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        }

        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Log.e(TAG, String.format("onCreateView :: Hello I am %s", this.toString()));

        // getArguments() must be non-null, so the fragment has to be created with a bundle. A
        // missing key yields null text in the views.
        String callNotificationCallerName = getArguments().getString(NOTIFICATION_INCOMING_CALL_FRAGMENT_CALLER_NAME);
        String callNotificationCallerNumber = getArguments().getString(NOTIFICATION_INCOMING_CALL_FRAGMENT_CALLER_NUMBER);

        View notificationFragmentView = inflater.inflate(R.layout.notification_full_screen, container, false);
        if (null != notificationFragmentView)
        {
            // Captured before the full-screen flags below overwrite it.
            systemUiVisibility = notificationFragmentView.getSystemUiVisibility();
            notificationFragmentView.setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);

            ((TextView) notificationFragmentView.findViewById(R.id.textViewCallerName)).setText(callNotificationCallerName);
            ((TextView) notificationFragmentView.findViewById(R.id.textViewCallerNumber)).setText(callNotificationCallerNumber);

            // Guards substring(0,1) against a null or empty name, which leaves the avatar
            // untouched. Otherwise the first UTF-16 char becomes the avatar text, e.g. "M" for a
            // name starting with M.
            if (null != callNotificationCallerName && callNotificationCallerName.length() > 0)
            {
                AvatarImageView avatarImageView = notificationFragmentView.findViewById(R.id.circleTextImageView);
                avatarImageView.setText(callNotificationCallerName.substring(0,1));
            }
        }

        // Runs even when inflation returned null, so the screen is woken regardless of the layout.
        turnScreenOn();

        return notificationFragmentView;
    }

    @Override
    public void onDestroy()
    {
        Log.e(TAG, "Kansas is going bye-bye ! " + this.toString());
        super.onDestroy();

        // The fragment must still be attached after super.onDestroy for getActivity() to return
        // the host activity.
        Window window = getActivity().getWindow();
        if (null != window)
        {
            View decorView = window.getDecorView();
            decorView.setSystemUiVisibility(systemUiVisibility);
        }
    }

    public void turnScreenOn()
    {
        Log.e(TAG, String.format("turnScreenOn :: Hello I am %s", this.toString()));

        Window window = getActivity().getWindow();
        if (null != window)
        {
            // The flags go on the activity window, not on the dialog's own window. onDestroy
            // restores only UI visibility and leaves these flags set.
            window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                            WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }
    }
}
