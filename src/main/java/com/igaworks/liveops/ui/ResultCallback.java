/*
 * Receives a single string result from a popup; PopupDialog passes it on to NoticePopupView.
 */
package com.igaworks.liveops.ui;

public interface ResultCallback {
	public void onResult(String result);
}
