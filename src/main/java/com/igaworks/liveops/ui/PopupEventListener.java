/*
 * Callbacks about the popup sequence; PopupDialog calls onQueueEmpty on the main thread after the
 * last queued popup closes.
 */
package com.igaworks.liveops.ui;

public interface PopupEventListener {

    void onQueueEmpty();

    void onPopupDismissed();

}
