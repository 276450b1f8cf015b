/*
 * An ImageView that acts as a two-state checkbox by swapping between two bitmaps loaded from the
 * SDK's assets. It starts unchecked. Each click flips the state through
 * ToggleClickListener.toggle, while setChecked sets it directly, and both keep the checked flag
 * and the shown image in step.
 */
package com.igaworks.liveops.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.igaworks.liveops.tracking.SdkSettings;
import com.igaworks.liveops.util.LiveOpsUtils;

public class CheckableImageView extends ImageView {
	private boolean checked;
	private Bitmap checkedBitmap = null, uncheckedBitmap = null;

	public CheckableImageView(Context context) {
		super(context);
		loadBitmaps(context);
		setupView();
	}

	private void loadBitmaps(Context context) {
		uncheckedBitmap = LiveOpsUtils.loadLiveOpsAsset(context, SdkSettings.fromClassPath, "ic_check_normal.png");
		checkedBitmap = LiveOpsUtils.loadLiveOpsAsset(context, SdkSettings.fromClassPath, "ic_check_pressed.png");
	}

	private void setupView() {
		setImageBitmap(uncheckedBitmap);
		setOnClickListener(new ToggleClickListener() {
			@Override
			public void onClick(View v) {
				toggle((CheckableImageView) v);
			}
		});
	}

	public boolean isChecked() {
		return checked;
	}

	/**
	 * Unlike a click, this does not toggle: calling it twice with true leaves the view checked.
	 */
	public void setChecked(boolean setChecked) {
		if (setChecked)
			setImageBitmap(checkedBitmap);
		else
			setImageBitmap(uncheckedBitmap);
		checked = setChecked;
	}

	public abstract class ToggleClickListener implements View.OnClickListener {
		/**
		 * Changes the enclosing view's state rather than using its argument; setupView attaches
		 * the listener to that same view, so the two are one object.
		 */
		public void toggle(CheckableImageView v) {

			checked = !checked;
			if (checked) {
				setImageBitmap(CheckableImageView.this.checkedBitmap);
			}

			else {
				setImageBitmap(CheckableImageView.this.uncheckedBitmap);
			}
		}

	}
}
