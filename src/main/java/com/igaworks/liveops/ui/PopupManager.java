/*
 * Keeps the one active popup dialog and the shared popup state in static fields, and shows, hides,
 * restores and tears down that dialog. showPopup checks LiveOpsUtils.isPushReceiverEnabled for the
 * activity, replaces any showing dialog with a new PopupDialog and shows it. PopupDialog reads the
 * queue, activity, campaignKey, displayType and listeners from here when back is pressed.
 * dismissPopup and restorePopup hide and reshow the same dialog without rebuilding it, and
 * releaseMemory clears everything when showing is skipped.
 */
package com.igaworks.liveops.ui;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.WindowManager;

import com.igaworks.image.cache.ImageLoader;
import com.igaworks.liveops.model.PopupItem;
import com.igaworks.liveops.util.LiveOpsLogger;
import com.igaworks.liveops.util.LiveOpsUtils;

import java.text.SimpleDateFormat;
import java.util.List;

public class PopupManager {

    public static int displayType = 0;

    public static PopupDialog dialog;

    private static boolean isInitialized = false;

    public static final SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    public static final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");

    public static Activity activity;

    /**
     * PopupDialog.onBackPressed takes items from index 0 of this queue, and a null queue is how it
     * tells that closing has finished.
     */
    public static List<PopupItem> popupQueue;

    public static PopupItem currentItem;
    public static String campaignKey;

    public static ResultCallback resultListener;

    public static PopupEventListener closeListener;

    private static ImageLoader imageCache;

    // ________________ Clear memory ________________//
    private static void releaseMemory() {
        try {
            resetPopupState();

            NoticePopupView.popupWebView = null;

            // Clear popup state
            currentItem = null;
            activity = null;
            popupQueue = null;
            resultListener = null;

            if (dialog != null && dialog.isShowing())
                dialog.dismiss();

            dialog = null;
        } catch (Exception e) {
            Log.d("LiveOps", "releaseMemory >> Exception: " + e.getMessage() );
        }
    }

    // ________________ Image Cache ________________//
    public static ImageLoader getImageCache(Context context) {
        // Created once with the first caller's context and the cache name imagecache; later calls
        // ignore their context.
        if (imageCache == null) {
            imageCache = new ImageLoader(context, "imagecache");
        }

        return imageCache;

    }

    public static void showPopup(Activity activity, int spaceId, String spaceKey, PopupItem item, ResultCallback listener) {
        try {
            // Check for the activity status (if null or Foreground lost then don't display the popup)
            if (!LiveOpsUtils.isPushReceiverEnabled(activity))
            {
                Log.i("LiveOps", "Skipping showPopup API because caller Activity looses foreground");
                // When the check fails, nothing is shown and all shared popup state, including the
                // queue, is cleared.
                releaseMemory();
            }
            else // Good to show popup
            {
                // The old dialog is dismissed before its reference is replaced, because afterwards
                // nothing here could reach it to dismiss it.
                if (dialog != null && dialog.isShowing()) // Remove old dialog
                    dialog.dismiss();

                // Create new dialog and attach it to the current activity
                dialog = new PopupDialog(activity, spaceId, spaceKey, item, listener);

                WindowManager.LayoutParams param = new WindowManager.LayoutParams();

                // Copies the dialog's current window attributes and forces only width and height
                // to fill the screen, so the flags and dim set in PopupDialog are kept.
                param.copyFrom(dialog.getWindow().getAttributes());
                param.width = WindowManager.LayoutParams.MATCH_PARENT;
                param.height = WindowManager.LayoutParams.MATCH_PARENT;

                // Show popup dialog
                if(dialog != null && LiveOpsUtils.isPushReceiverEnabled(activity)) {
                    // If this second activity check fails, the new dialog stays in the dialog
                    // field without being shown.
                    dialog.getWindow().setAttributes(param);
                    dialog.show();
                }
                else
                {
                    Log.w("LiveOps", "IgwaLiveOps: Invalid state!");
                }
            }
        } catch (Exception e) {
            // Any failure is logged and not rethrown, so callers get no signal that nothing was
            // shown.
            Log.w("LiveOps", "Error: " + e.getMessage());
            e.printStackTrace();
        }
    }

    // ________________ Clean up ________________//
    public static void resetPopupState() {
        // Does nothing when there is no dialog; otherwise it drops the shared web view and lets
        // the current view run checkStopToday.
        if (dialog != null) {
            NoticePopupView.popupWebView = null;
            if (dialog.popupView != null) dialog.popupView.checkStopToday();
        }
    }

    public static void dismissPopup()
    {
        // Hides the dialog but keeps it and all shared state, so restorePopup can show the same
        // dialog again.
        if (dialog != null && dialog.isShowing())
            dialog.dismiss();
    }

    public static void restorePopup()
    {
        // Reshows the hidden dialog, the last one too, while an activity is set.
        if(dialog != null && activity != null)
        {
            // Nothing happens unless both a dialog and an activity are set; a dialog that is
            // already showing only produces an error log.
            if(dialog.isShowing())
            {
                Log.e("LiveOps", "LiveOps Unity >> Please call IgaworksUnityPluginAOS.LiveOps.pause() on OnApplicationPause()");
            }
            else
            {
                LiveOpsLogger.writeLog(activity.getApplicationContext(), "LiveOps", "Unity >> restore popup", 3, true);

                dialog.show();
            }
        }
    }
}
