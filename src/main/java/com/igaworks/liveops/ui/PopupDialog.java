/*
 * Full-screen translucent dialog that hosts one popup's view and advances the popup queue on back
 * press. It shares state through PopupManager's static fields. Pressing back shows the next queued
 * item through PopupManager.showPopup, which replaces this dialog. Once the queue is empty, the
 * dialog closes, clears that shared state and notifies PopupManager.closeListener on the main
 * thread.
 */
package com.igaworks.liveops.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.igaworks.liveops.model.PopupItem;

public class PopupDialog extends Dialog {

	public NoticePopupView popupView;
	private LinearLayout.LayoutParams layoutParams;

	/**
	 * The context is cast to Activity for NoticePopupView, so a non-Activity context throws
	 * ClassCastException. The window is made full size, dimmed behind at 0.7 and given a
	 * transparent, unpadded decor view before the content view is set.
	 */
	public PopupDialog(Context context, int spaceId, String spaceKey, PopupItem item, ResultCallback listener) {
		super(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		WindowManager.LayoutParams param = getWindow().getAttributes();
		// Assigning flags replaces every flag the theme set with just FLAG_DIM_BEHIND; the later
		// addFlags and setFlags calls add dithering, no layout limits and fullscreen on top of it.
		param.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		param.dimAmount = 0.7f;
		param.width = WindowManager.LayoutParams.MATCH_PARENT;
		param.height = WindowManager.LayoutParams.MATCH_PARENT;
		param.gravity = Gravity.CENTER;
		getWindow().setAttributes(param);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		getWindow().getDecorView().setBackgroundColor(Color.TRANSPARENT);
		getWindow().getDecorView().setPadding(0, 0, 0, 0);
		getWindow().setFormat(PixelFormat.RGBA_8888);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DITHER);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().setGravity(Gravity.CENTER);

		popupView = new NoticePopupView((Activity) context, spaceId, spaceKey, item, listener);
		layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		setContentView(popupView.createView(), layoutParams);
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
	}

    // Clear popup state
    private void clearState() {
        PopupManager.currentItem = null;
        PopupManager.activity = null;
        PopupManager.popupQueue = null;
        PopupManager.resultListener = null;

        if (PopupManager.dialog != null)
        {
            PopupManager.dialog.dismiss();
        }
        PopupManager.dialog = null;
    }

	@Override
	public void onBackPressed() {
		if (isShowing()) {
			if (popupView != null) {
				try {
					// Runs checkStopToday on the current view and drops the shared web view before
					// anything is shown or closed.
					PopupManager.resetPopupState();
					if (PopupManager.popupQueue != null && PopupManager.popupQueue.size() > 0) {
						// The next item is taken from the head of the queue; showPopup receives
						// PopupManager.displayType as the space id and PopupManager.campaignKey as
						// the space key, and dismisses whichever dialog PopupManager.dialog holds
						// while it is showing.
						PopupItem item = PopupManager.popupQueue.get(0);
						PopupManager.popupQueue.remove(0);
						PopupManager.showPopup(PopupManager.activity, PopupManager.displayType, PopupManager.campaignKey, item, PopupManager.resultListener);

					} else {
						popupView = null;
						close();
					}

					// close() clears PopupManager.popupQueue, so this callback runs only once the
					// queue has emptied and this dialog closed.
					if (PopupManager.closeListener != null && PopupManager.popupQueue == null) {
						// Posting to the main looper runs onQueueEmpty on the UI thread after the
						// back-press handling has returned.
						Handler _handler = new Handler(getContext().getMainLooper());
						_handler.post(new Runnable() {
							@Override
							public void run() {
								PopupManager.closeListener.onQueueEmpty();
							}
						});
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				// With no view left, back only closes the dialog and clears shared state, with no
				// queue handling and no close callback.
				close();
			}
		}
    }

    /**
     * Dismisses this dialog first and then clears PopupManager's shared fields, which also
     * dismisses PopupManager.dialog when it is a different dialog.
     */
    public void close() {
        dismiss();
        clearState();
    }
}
