/*
 * Builds the content of a notice popup: either an image layout or a web layout, picked by the
 * item's priority value, each with a dark bottom bar holding a stop-today checkbox and a close
 * button. The constructor copies the PopupItem fields and loads the bitmaps and pressed-state
 * backgrounds that the layout builders use later, so createView must only run after construction.
 * Image popups record their impression in the image-load callback, and only when the image
 * arrives; web popups record it as soon as the layout is built. Close clicks advance the static
 * queue in PopupManager or clear its state. Landing clicks open a tracked URL, open a deeplink, or
 * post a JSON payload to the result callback, depending on the link type.
 */
package com.igaworks.liveops.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.igaworks.core.AdIdClient;
import com.igaworks.core.DeviceManager;
import com.igaworks.core.CoreTracker;
import com.igaworks.image.cache.MemoryCacheManager;
import com.igaworks.image.cache.ImageRequestTag;
import com.igaworks.liveops.model.PopupConfig;
import com.igaworks.liveops.model.PopupItem;
import com.igaworks.liveops.pushservice.GcmPushService;
import com.igaworks.liveops.storage.LiveOpsPrefs;
import com.igaworks.liveops.storage.PopupHistoryStore;
import com.igaworks.liveops.tracking.PopupTrackingManager;
import com.igaworks.liveops.tracking.SdkSettings;
import com.igaworks.liveops.util.LiveOpsLogger;
import com.igaworks.liveops.util.LiveOpsUtils;
import com.igaworks.liveops.util.LocalizedStrings;
import com.igaworks.tracking.impression.ImpressionReporter;

import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 팝업 Layout(Image or Web)
 */
public class NoticePopupView {
	
	/**
	 * Host activity, used as the Context for every view and store and as the source of the main
	 * looper for posted callbacks.
	 */
	private Activity activity;
	private int spaceId;
	private String imageUrl;
	private String webUrl;
	private String message;
	/**
	 * Created by whichever layout builder runs, so it is null until createView has run;
	 * checkStopToday reads it without a null check.
	 */
	protected CheckableImageView stopTodayCheckbox;
	protected TextView notShowTodayText;
	protected Button closeButton;
	
	private String currentImageUrl;
	/**
	 * 0 builds the image layout and 1 the web layout; any other value makes createView reset the
	 * popup state and return null.
	 */
	private int noticeType;
	private String buttonText;
	/**
	 * 0 hides the landing button, 1 opens a tracked referral URL, and 2 takes the deeplink or
	 * callback path in openLandingLink.
	 */
	private int linkType;
	/**
	 * Read from the item's button text; openLandingLink parses it as JSON and, if parsing fails,
	 * opens it as a URI instead.
	 */
	private String deeplinkJson;
	/**
	 * Read from the item's subtitle; when it is non-empty it takes priority over deeplinkJson.
	 */
	private String deeplinkUrl;
	/**
	 * When false, the checkbox and its label are made INVISIBLE rather than GONE, so the bottom
	 * bar keeps its spacing.
	 */
	private boolean stopTodayOption;
	/**
	 * Sent as the ck parameter of the referral URL and passed with every impression and click
	 * report.
	 */
	private String campaignKey;
	/**
	 * Together with popupLinkKey, this is the key for every PopupHistoryStore read and write.
	 */
	private String popupSpaceKey;
	private String popupLinkKey;

	
	protected FrameLayout rootLayout;
	protected LinearLayout imageContainer;
	protected ImageView imageView;
	protected Button landButton;
	protected ImageView backButton;
	protected ImageView forwardButton;
	protected Bitmap btnNormalBitmap;
	protected Bitmap btnPressedBitmap;
	
	/**
	 * Static, so each web layout replaces the previous instance; the back and forward listeners
	 * and NoticeWebViewClient all read this shared field.
	 */
	public static WebView popupWebView;
	private LiveOpsUtils.LoadingDialog progressDialog;
	
	/**
	 * Normal and disabled arrow images; onPageFinished swaps between them to show whether the web
	 * view can go back or forward.
	 */
	private Bitmap arrowLeftNormalBitmap = null;
	private Bitmap arrowLeftDisabledBitmap = null;
	private Bitmap arrowRightNormalBitmap = null;
	private Bitmap arrowRightDisabledBitmap = null;
	/**
	 * Both backgrounds are built from the same pair of button bitmaps, each as its own
	 * StateListDrawable instance.
	 */
	private StateListDrawable landButtonBackground;
	private StateListDrawable closeButtonBackground;
	
	/**
	 * Receives the raw deeplinkJson string, posted to the main looper, when a type 2 link has no
	 * deeplink URL and its payload parses as JSON.
	 */
	private ResultCallback popupCallback;
	
	/**
	 * Dialog theme for LoadingDialog; initResources sets it outside its try block, so it is set
	 * even when asset loading fails.
	 */
	private int progressTheme = 0;
	/**
	 * Language code of the default locale; when it contains "ko", labels use size 32 instead of 28
	 * before scaling.
	 */
	private String language = "";

	/**
	 * Static and replaced by every new instance in initResources; only the type 2 landing path
	 * uses it.
	 */
	private static PopupTrackingManager trackingManager;
		
	/**
	 * Copies the item fields and loads resources; the layout is built later, when createView is
	 * called.
	 */
	public NoticePopupView(Activity activity, int spaceId, String spaceKey, PopupItem item, ResultCallback callback) {
		this.activity = activity;
		this.spaceId = spaceId;
		this.noticeType = item.getPriority();
		this.imageUrl = item.getImageUrl();
		this.webUrl = item.getLinkUrl();
		// The default title falls back to the localized landing button text
		if(item.getTitle().equals("바로가기")) {
			this.buttonText = "";
		}else {
			this.buttonText = item.getTitle();
		}
		this.linkType = item.getType();
		this.message = item.getMessage();
		// The deeplink payload travels in the item's button text and subtitle fields, so those
		// getters feed deeplinkJson and deeplinkUrl.
		this.deeplinkJson = item.getButtonText();
		this.deeplinkUrl = item.getSubtitle();
		this.stopTodayOption = item.isEnabled();
		this.campaignKey = item.getFooter();
		this.popupSpaceKey = spaceKey;
		this.popupLinkKey = item.getCampaignKey();
		this.popupCallback = callback;
		
		initResources();
		initListeners();
		

		// Set after initResources; only the layout builders read it, and they run later from
		// createView.
		language = Locale.getDefault().getLanguage();
	}

	/**
	 * Returns a FrameLayout that wraps the chosen layout. Any exception is printed and the root is
	 * still returned with whatever was already added; the only null return is for an unknown
	 * notice type.
	 */
	public View createView(){
		rootLayout = new FrameLayout(getActivity());
		try {
			LiveOpsLogger.writeLog(getActivity(), "LiveOps", String.format("NoticeType: %s", noticeType == 0 ? "Image" : noticeType == 1 ? "Web" : "Error"), 3, true);
			if(noticeType == 1) {
				rootLayout.addView(createWebLayout());
				// A web popup has nothing to wait for before it counts as shown, so its impression
				// is saved right away, while the page is still loading.
				saveImpression(getActivity(), campaignKey, this.popupSpaceKey, this.popupLinkKey);
			}else if(noticeType == 0) {
				// The impression for an image popup is saved only inside the image-load callback,
				// after the bitmap is set.
				rootLayout.addView(createImageLayout());
			}else {
				// Unknown type: the shared popup state is reset and null tells the caller there is
				// nothing to show.
				PopupManager.resetPopupState();
				return null;
			}

			// Stop today button
			LiveOpsLogger.writeLog(getActivity(), "LiveOps", String.format("stopTodayOption: %s", stopTodayOption), 2, true);
			if(!stopTodayOption){
				// The null checks matter if a layout builder threw before creating these views.
				if(stopTodayCheckbox != null)
					stopTodayCheckbox.setVisibility(View.INVISIBLE);
				if(notShowTodayText != null)
					notShowTodayText.setVisibility(View.INVISIBLE);	
			}
			
			LiveOpsLogger.writeLog(getActivity(), "LiveOps", String.format("Button text: %s", buttonText.isEmpty() ? "Empty" : buttonText), 3, true);


			// Land button
			LiveOpsLogger.writeLog(getActivity(), "LiveOps", String.format("noticeLinkType: %s", linkType == 0 ? "링크없음" : linkType == 1 ? "URL" : "deeplink"), 2, true);
			// Only the image layout has a landing button; the web layout leaves landButton null.
			// Tapping the image still runs landClickListener, but openLandingLink has no branch
			// for type 0.
			if(linkType == 0) {
				if(landButton != null)
					landButton.setVisibility(View.INVISIBLE);
			}
		}catch(Exception e)
		{
			e.printStackTrace();
		}
		return rootLayout;
	}
	
	/**
	 * Loads the localized strings and the six button and arrow bitmaps, then builds the two
	 * pressed-state backgrounds. Any failure is logged, and the fields not yet reached stay null.
	 */
	private void initResources() {
		try{
			// Each construction replaces the shared tracking manager.
			trackingManager = new PopupTrackingManager();
			
			// Load strings
			LocalizedStrings.getInstance(getActivity()).loadStrings();
			arrowLeftNormalBitmap = LiveOpsUtils.loadLiveOpsAsset(getActivity(), SdkSettings.fromClassPath, "ic_arrow_left_normal.png");
			arrowLeftDisabledBitmap = LiveOpsUtils.loadLiveOpsAsset(getActivity(), SdkSettings.fromClassPath, "ic_arrow_left_disabled.png");
			arrowRightNormalBitmap = LiveOpsUtils.loadLiveOpsAsset(getActivity(), SdkSettings.fromClassPath, "ic_arrow_right_normal.png");
			arrowRightDisabledBitmap = LiveOpsUtils.loadLiveOpsAsset(getActivity(), SdkSettings.fromClassPath, "ic_arrow_right_disabled.png");
			btnNormalBitmap = LiveOpsUtils.loadLiveOpsAsset(getActivity(), SdkSettings.fromClassPath, "btn_long_normal.png");
			btnPressedBitmap = LiveOpsUtils.loadLiveOpsAsset(getActivity(), SdkSettings.fromClassPath, "btn_long_pressed.png");

			landButtonBackground = new StateListDrawable();
			// The pressed state must be added before the empty state set: StateListDrawable picks
			// the first entry that matches, and the empty set matches every state.
			landButtonBackground.addState(new int[]{android.R.attr.state_pressed}, new BitmapDrawable(getActivity().getResources(), btnPressedBitmap));// Selected
			landButtonBackground.addState(new int[]{}, new BitmapDrawable(getActivity().getResources(), btnNormalBitmap));// Default

			closeButtonBackground = new StateListDrawable();
			closeButtonBackground.addState(new int[]{android.R.attr.state_pressed}, new BitmapDrawable(getActivity().getResources(), btnPressedBitmap));// Selected
			closeButtonBackground.addState(new int[]{}, new BitmapDrawable(getActivity().getResources(), btnNormalBitmap));// Default
		} catch (Exception e) {
			Log.e("LiveOps", "Create live dialog error: "+e.getMessage().toString());
		}
		progressTheme = LiveOpsUtils.getDialogTheme(getActivity());
		
	}
	
	/**
	 * Shows a cancelable loading dialog, starts the image load asynchronously, and builds the rest
	 * of the layout at once, so the layout is returned before the image arrives. It returns null
	 * on an exception, after dismissing the dialog.
	 */
	private View createImageLayout() {
		try {
			// The image callbacks dismiss this dialog on both success and failure; the catch block
			// dismisses it if building fails.
			showProgress("Loading image", true);
			// Captured so the callbacks log and load the same URL the request used.
			currentImageUrl = imageUrl;

			FrameLayout layoutBackground = new FrameLayout(getActivity());
			FrameLayout.LayoutParams rootParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
			layoutBackground.setLayoutParams(rootParams);
			
			LinearLayout rootLayout = new LinearLayout(getActivity());
			rootLayout.setOrientation(LinearLayout.VERTICAL);
			rootLayout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
			
			ScrollView scrView = new ScrollView(getActivity());
			// A height of 0 with weight 1 gives the scroll area all the vertical space the
			// fixed-height bottom bar leaves free.
			LinearLayout.LayoutParams milsp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0f);
			scrView.setLayoutParams(milsp);
			// Fill-viewport stretches the container to at least the visible height, so a tap
			// anywhere in the image area reaches landClickListener.
			scrView.setFillViewport(true);
			
			imageContainer = new LinearLayout(getActivity());
			imageContainer.setId(1010);
			LinearLayout.LayoutParams paramsRootContainer = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
			imageContainer.setLayoutParams(paramsRootContainer);
			// The whole image area works as the landing link, not only the button.
			imageContainer.setOnClickListener(landClickListener);

			this.imageView = new ImageView(getActivity());
			LinearLayout.LayoutParams paramsImg = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
			imageView.setLayoutParams(paramsImg);
			
			// When the permission check passes, the image goes through the shared image cache.
			// Otherwise it is downloaded on a plain thread and the result is posted back to the
			// main looper.
			if(LiveOpsUtils.checkRequiredPermissions(getActivity())) {
				PopupManager.getImageCache(getActivity()).load(currentImageUrl, null, null, null, new ImageRequestTag(currentImageUrl, null, MemoryCacheManager.getInstance().getCache("imagecache"), null) {	
					@Override
					public void onBitmapLoaded(Bitmap image) {	
						// Load failure: the popup state is reset, the next queued item (if any) is
						// shown instead, and the dialog is dismissed. No impression is saved for
						// the failed popup.
						if (image == null) {
							Log.e("LiveOps", "Fail to download image, url = " + currentImageUrl);
							PopupManager.resetPopupState();
							if(PopupManager.popupQueue != null && PopupManager.popupQueue.size() > 0) {
								// The queue is consumed from index 0, first in first out.
								PopupItem nextItem = PopupManager.popupQueue.get(0);
								PopupManager.popupQueue.remove(0);
								PopupManager.showPopup(PopupManager.activity, PopupManager.displayType, PopupManager.campaignKey, nextItem, PopupManager.resultListener);
							}
	
							dismissProgress();
							return;
						}
						
						int originalWidth = image.getWidth();
						int originalHeight = image.getHeight();
						WindowManager wm = (WindowManager)getActivity().getSystemService(Context.WINDOW_SERVICE);
						Display display = wm.getDefaultDisplay();
						DisplayMetrics displayMetrics = new DisplayMetrics();
						display.getMetrics(displayMetrics);
						int fixWidth = displayMetrics.widthPixels;
						// Height is scaled to keep the aspect ratio at full screen width; for
						// example, a 600x400 image on a 1080-pixel-wide screen gives 400*1080/600
						// = 720. Multiplying before dividing keeps integer precision.
						int fixHeight = originalHeight * fixWidth  / originalWidth;
						
						final Bitmap scaledBitmap = Bitmap.createScaledBitmap(image, fixWidth, fixHeight, true);
						imageView.setImageBitmap(scaledBitmap);
						
						// WRAP_CONTENT height lets the view grow to the scaled bitmap, so images
						// taller than the screen scroll inside the ScrollView.
						LinearLayout.LayoutParams paramsImg = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
						imageView.setLayoutParams(paramsImg);
						imageView.setAdjustViewBounds(true);
						imageView.postInvalidate();
		
						// Reached only after the image is set, so an impression is counted only
						// for a popup that actually displayed.
						saveImpression(getActivity(), campaignKey, popupSpaceKey, popupLinkKey);
						
						dismissProgress();
					}
				});
			}else {
				// The download runs off the main thread; views are changed only inside the
				// Runnable posted to the main looper.
				new Thread(new Runnable() {
					public void run() {
						final Bitmap downloadedBitmap = LiveOpsUtils.downloadBitmap(currentImageUrl);
						new Handler(getActivity().getMainLooper()).post(new Runnable() {
							public void run() {
								// Same failure handling as the cache path: reset, show the next
								// queued item, dismiss the dialog.
								if (downloadedBitmap == null) {
									Log.e("LiveOps", "Fail to download image, url = " + currentImageUrl);

									PopupManager.resetPopupState();
									if(PopupManager.popupQueue != null && PopupManager.popupQueue.size() > 0) {
										PopupItem nextItem = PopupManager.popupQueue.get(0);
										PopupManager.popupQueue.remove(0);
										PopupManager.showPopup(PopupManager.activity, PopupManager.displayType, PopupManager.campaignKey, nextItem, PopupManager.resultListener);
									}

									dismissProgress();
									return;
								}
								
								int originalWidth = downloadedBitmap.getWidth();
								int originalHeight = downloadedBitmap.getHeight();
								WindowManager wm = (WindowManager)getActivity().getSystemService(Context.WINDOW_SERVICE);
								Display display = wm.getDefaultDisplay();
								DisplayMetrics displayMetrics = new DisplayMetrics();
								display.getMetrics(displayMetrics);
								int fixWidth = displayMetrics.widthPixels;
								// Same width-fit scaling as the cache path, e.g. 800x1200 on a
								// 720-pixel-wide screen gives 1200*720/800 = 1080.
								int fixHeight = originalHeight * fixWidth  / originalWidth;
								
								final Bitmap scaledBitmap = Bitmap.createScaledBitmap(downloadedBitmap, fixWidth, fixHeight, true);
								imageView.setImageBitmap(scaledBitmap);
								
								LinearLayout.LayoutParams paramsImg = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
								imageView.setLayoutParams(paramsImg);
								imageView.setAdjustViewBounds(true);
								imageView.postInvalidate();
				                
								saveImpression(getActivity(), campaignKey, popupSpaceKey, popupLinkKey);
								dismissProgress();
							}
						});
					}
				}).start();
			}
			
			// Fixed-height bottom bar that holds the checkbox, label, landing button and close
			// button, left to right.
			LinearLayout lastLayout = new LinearLayout(getActivity());
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, DisplayUtil.toPixels(getActivity(), 80, true));
			lastLayout.setLayoutParams(params);
			lastLayout.setBackgroundColor(Color.parseColor("#262626"));
			lastLayout.setOrientation(LinearLayout.HORIZONTAL);
			
				LinearLayout.LayoutParams cpsp = new LinearLayout.LayoutParams(DisplayUtil.toPixels(getActivity(), 60, true), DisplayUtil.toPixels(getActivity(), 60, true));
				cpsp.gravity = Gravity.CENTER_VERTICAL;
				cpsp.leftMargin = DisplayUtil.toPixels(getActivity(), 20, true);
				stopTodayCheckbox = new CheckableImageView(getActivity());
				stopTodayCheckbox.setLayoutParams(cpsp);
				stopTodayCheckbox.setScaleType(ScaleType.FIT_XY);



				// Zero width with weight 1 lets the label take the leftover width, which pushes
				// both buttons to the right edge.
				LinearLayout.LayoutParams txsp = new LinearLayout.LayoutParams(0, DisplayUtil.toPixels(getActivity(), 60, true), 1.0f);
				txsp.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
				txsp.leftMargin = DisplayUtil.toPixels(getActivity(), 12, true);
				notShowTodayText = new TextView(getActivity());
				notShowTodayText.setLayoutParams(txsp);

				// contains("ko") matches the Korean language code; those labels get the larger
				// base size.
				if(language.contains("ko")){
					this.notShowTodayText.setTextSize(TypedValue.COMPLEX_UNIT_PX, DisplayUtil.scaleSize(getActivity(), 32, false));
				}else{
					this.notShowTodayText.setTextSize(TypedValue.COMPLEX_UNIT_PX, DisplayUtil.scaleSize(getActivity(), 28, false));	
				}
				notShowTodayText.setTypeface(Typeface.DEFAULT);
				notShowTodayText.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
				notShowTodayText.setTextColor(Color.parseColor("#ffffff"));
				notShowTodayText.setText(LocalizedStrings.getInstance(getActivity()).getString("not_show_today_anymore"));
				notShowTodayText.setPadding(0, 0, 0, 0);
				
				// Land Button
				LinearLayout.LayoutParams landBtn = new LinearLayout.LayoutParams(DisplayUtil.toPixels(getActivity(), 192, true), DisplayUtil.toPixels(getActivity(), 63, true));
				landBtn.gravity = Gravity.CENTER_VERTICAL;
				this.landButton = new Button(getActivity());
				landButton.setLayoutParams(landBtn);
				landButton.setGravity(Gravity.CENTER);
				landButton.setBackgroundDrawable(landButtonBackground);
				// An empty buttonText, including the case the constructor blanked, falls back to
				// the localized "Land_btn_text" string.
				if(!buttonText.isEmpty()) {
					landButton.setText(buttonText);
				}else {
					landButton.setText(LocalizedStrings.getInstance(getActivity()).getString("Land_btn_text"));
				}
				landButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, DisplayUtil.scaleSize(getActivity(), 28, false));
				landButton.setTextColor(Color.parseColor("#ffffff"));
				landButton.setPadding(0, 0, 0, 0);
				// The button and the image container share one listener, so both lead to the same
				// landing action.
				landButton.setOnClickListener(landClickListener);

				
				// Close Button
				LinearLayout.LayoutParams closeBtn = new LinearLayout.LayoutParams(DisplayUtil.toPixels(getActivity(), 122, true), DisplayUtil.toPixels(getActivity(), 63, true));
				closeBtn.gravity = Gravity.CENTER_VERTICAL;
				closeBtn.rightMargin = DisplayUtil.toPixels(getActivity(), 20, true);
				closeBtn.leftMargin = DisplayUtil.toPixels(getActivity(), 14, true);
				this.closeButton = new Button(getActivity());
				closeButton.setLayoutParams(closeBtn);
				closeButton.setGravity(Gravity.CENTER);
				closeButton.setBackgroundDrawable(closeButtonBackground);
				closeButton.setText(LocalizedStrings.getInstance(getActivity()).getString("close_btn_text"));
				closeButton.setTextColor(Color.parseColor("#ffffff"));
				if(language.contains("ko")){
					this.closeButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, DisplayUtil.scaleSize(getActivity(), 32, false));
				}else{
					this.closeButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, DisplayUtil.scaleSize(getActivity(), 28, false));
				}
				closeButton.setPadding(0, 0, 0, 0);
				closeButton.setOnClickListener(closeClickListener);
			
			// Add order sets the left-to-right order in the horizontal bar.
			lastLayout.addView(stopTodayCheckbox); // stopTodayCheckbox
			lastLayout.addView(notShowTodayText);  // 'Do not show today anymore' text
			lastLayout.addView(landButton);
			lastLayout.addView(closeButton);
				
			imageContainer.addView(imageView);
			scrView.addView(imageContainer);
			// The scroll area is added before the bar, so the bar sits at the bottom.
			rootLayout.addView(scrView);
			rootLayout.addView(lastLayout);
			
			layoutBackground.addView(rootLayout);
			
			// The loading dialog stays up until the image callback dismisses it.
			return layoutBackground;
		}catch(Exception e){
			dismissProgress();
			Log.e("LiveOps", "Live Popup Layout Error: "+e.getMessage().toString());
			return null;
		}
	}
	
	/**
	 * Builds the web view plus a bottom bar with back and forward arrows, a spacer, the stop-today
	 * controls and a close button; there is no landing button here. It returns null on an
	 * exception, and the finally block dismisses any loading dialog on every exit.
	 */
	private View createWebLayout() {
		try{
			FrameLayout layoutBackground = new FrameLayout(getActivity());
			FrameLayout.LayoutParams rootParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
			layoutBackground.setLayoutParams(rootParams);
			
			LinearLayout rootLayout = new LinearLayout(getActivity());
			rootLayout.setOrientation(LinearLayout.VERTICAL);
			rootLayout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
			
			LinearLayout containerLayout = new LinearLayout(getActivity());
			containerLayout.setBackgroundColor(Color.TRANSPARENT);
			LinearLayout.LayoutParams plp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0f);
			containerLayout.setLayoutParams(plp);
			
			// Replaces the shared static web view that the navigation listeners act on.
			popupWebView = new WebView(getActivity());
			LinearLayout.LayoutParams blp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
			popupWebView.setLayoutParams(blp);
			popupWebView.setVerticalScrollBarEnabled(false);
			popupWebView.setHorizontalScrollBarEnabled(false);
			popupWebView.setBackgroundColor(Color.WHITE);
			
			//웹뷰 widget setting - [s]
			
	        //사용자 인터페이스와 상호 작용할 수 있도록 하기 위하여 자바스크립트가 웹뷰내에서 실행되도록 한다.
	        popupWebView.getSettings().setJavaScriptEnabled(true);
	        
	        // WebView reports progress from 0 to 100, while Activity.setProgress expects 0 to
	        // 10000, so the value is scaled by 100.
	        popupWebView.setWebChromeClient(new WebChromeClient(){
	            public void onProgressChanged(WebView view, int progress){
	                activity.setProgress(progress*100);
	            }
	        });
	        
	         //웹뷰 widget setting - [e]
			 
			//webViewClient를 지정해서 내부 브라우저에서 열리도록 한다.
			 popupWebView.setWebViewClient(new NoticeWebViewClient());
			 // Loading starts here, before the view is attached; NoticeWebViewClient keeps
			 // followed links inside this web view.
			 popupWebView.loadUrl(webUrl);
			
			LinearLayout lastLayout = new LinearLayout(getActivity());
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, DisplayUtil.toPixels(getActivity(), 80, true));
			lastLayout.setLayoutParams(params);
			lastLayout.setBackgroundColor(Color.parseColor("#262626"));
			lastLayout.setOrientation(LinearLayout.HORIZONTAL);
			
				LinearLayout.LayoutParams backbtn = new LinearLayout.LayoutParams(DisplayUtil.toPixels(getActivity(), 60, true), DisplayUtil.toPixels(getActivity(), 60, true));
				backbtn.gravity = Gravity.CENTER_VERTICAL;
				backbtn.leftMargin = DisplayUtil.toPixels(getActivity(), 10, true);
				backButton = new ImageView(getActivity());
				// Both arrows start disabled; the first onPageFinished sets their real state.
				backButton.setImageBitmap(arrowLeftDisabledBitmap);
				backButton.setLayoutParams(backbtn);
				backButton.setScaleType(ScaleType.FIT_XY);
				backButton.setOnClickListener(backClickListener);
				
				LinearLayout.LayoutParams forwardbtn = new LinearLayout.LayoutParams(DisplayUtil.toPixels(getActivity(), 60, true), DisplayUtil.toPixels(getActivity(), 60, true));
				forwardbtn.gravity = Gravity.CENTER_VERTICAL;
				forwardbtn.leftMargin = DisplayUtil.toPixels(getActivity(), 20, true);
				forwardButton = new ImageView(getActivity());
				forwardButton.setImageBitmap(arrowRightDisabledBitmap);
				forwardButton.setLayoutParams(forwardbtn);
				forwardButton.setScaleType(ScaleType.FIT_XY);
				forwardButton.setOnClickListener(forwardClickListener);
				
				
				
				// Empty spacer with weight 1 that takes the free width, pushing the stop-today
				// controls and close button to the right.
				View view = new View(getActivity());
				LinearLayout.LayoutParams wsp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);
				view.setLayoutParams(wsp);
				
				LinearLayout.LayoutParams cpsp = new LinearLayout.LayoutParams(DisplayUtil.toPixels(getActivity(), 60, true), DisplayUtil.toPixels(getActivity(), 60, true));
				cpsp.gravity = Gravity.CENTER_VERTICAL;
				stopTodayCheckbox = new CheckableImageView(getActivity());
				stopTodayCheckbox.setLayoutParams(cpsp);
				stopTodayCheckbox.setScaleType(ScaleType.FIT_XY);


				LinearLayout.LayoutParams txsp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, DisplayUtil.toPixels(getActivity(), 60, true));
				txsp.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
				txsp.leftMargin = DisplayUtil.toPixels(getActivity(), 12, true);
				txsp.rightMargin = DisplayUtil.toPixels(getActivity(), 30, true);
				notShowTodayText = new TextView(getActivity());
				notShowTodayText.setLayoutParams(txsp);

				if(language.contains("ko")){
					this.notShowTodayText.setTextSize(TypedValue.COMPLEX_UNIT_PX, DisplayUtil.scaleSize(getActivity(), 32, false));
				}else{
					this.notShowTodayText.setTextSize(TypedValue.COMPLEX_UNIT_PX, DisplayUtil.scaleSize(getActivity(), 28, false));	
				}
				notShowTodayText.setTypeface(Typeface.DEFAULT);
				notShowTodayText.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
				notShowTodayText.setTextColor(Color.parseColor("#ffffff"));
				notShowTodayText.setText(LocalizedStrings.getInstance(getActivity()).getString("not_show_today_anymore"));
				notShowTodayText.setPadding(0, 0, 0, 0);
				
				// Close button
				LinearLayout.LayoutParams closeBtn = new LinearLayout.LayoutParams(DisplayUtil.toPixels(getActivity(), 122, true), DisplayUtil.toPixels(getActivity(), 63, true));
				closeBtn.gravity = Gravity.CENTER_VERTICAL;
				closeBtn.rightMargin = DisplayUtil.toPixels(getActivity(), 20, true);
				this.closeButton = new Button(getActivity());
				closeButton.setLayoutParams(closeBtn);
				closeButton.setGravity(Gravity.CENTER);
				closeButton.setBackgroundDrawable(closeButtonBackground);
				closeButton.setText(LocalizedStrings.getInstance(getActivity()).getString("close_btn_text"));
				closeButton.setTextColor(Color.parseColor("#ffffff"));
				
				if(language.contains("ko")){
					this.closeButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, DisplayUtil.scaleSize(getActivity(), 32, false));
				}else{
					this.closeButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, DisplayUtil.scaleSize(getActivity(), 28, false));
				}
				
				closeButton.setPadding(0, 0, 0, 0);
				closeButton.setOnClickListener(closeClickListener);
				
				
			
			// The web view fills its weighted container, and the bar is added after it so it sits
			// at the bottom.
			containerLayout.addView(popupWebView);
			lastLayout.addView(backButton);
			lastLayout.addView(forwardButton);
			lastLayout.addView(view);
			lastLayout.addView(stopTodayCheckbox);
			lastLayout.addView(notShowTodayText);
			lastLayout.addView(closeButton);
			
			rootLayout.addView(containerLayout);
			rootLayout.addView(lastLayout);
			
			layoutBackground.addView(rootLayout);
			return layoutBackground;
			
		}catch(Exception e){
			Log.e("LiveOps", "Live Popup Layout Error: "+e.getMessage().toString());
			return null;
		}finally{
			// Runs on success and failure alike; dismissProgress does nothing when no dialog is
			// held.
			dismissProgress();
		}
		
	}
	
	public Activity getActivity() {
		return activity;
	}

	private void initListeners() {
		
	}
	
	/**
	 * Keeps navigation inside the popup and refreshes the arrow images after each page load.
	 */
	private class NoticeWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Returning false lets the WebView load the clicked URL itself instead of handing it
			// to another app.
			return false;
		}

		@Override
		public void onPageStarted (WebView view, String url, Bitmap favicon){
			
		}

	   @Override
	   public void onPageFinished(WebView view, String url) {
		      super.onPageFinished(view, url);
		      try {
		    	  // Only the images change; the back and forward listeners check canGoBack and
		    	  // canGoForward again before acting, so a stale image cannot trigger an invalid
		    	  // navigation.
		    	  if(popupWebView != null) {
		    		  if(popupWebView.canGoBack()) {
			    		  if(backButton != null) backButton.setImageBitmap(arrowLeftNormalBitmap);
			    	  }else {
			    		  if(backButton != null) backButton.setImageBitmap(arrowLeftDisabledBitmap);
			    	  }
			    	  
			    	  if(popupWebView.canGoForward()){
			    		  if(forwardButton != null) forwardButton.setImageBitmap(arrowRightNormalBitmap);
			    	  }else {
			    		  if(forwardButton != null) forwardButton.setImageBitmap(arrowRightDisabledBitmap);
			    	  }
		    	  }else {
		    		  if(backButton != null) backButton.setImageBitmap(arrowLeftDisabledBitmap);
		    		  if(forwardButton != null) forwardButton.setImageBitmap(arrowRightDisabledBitmap);
		    	  }
		      }catch(Exception e) {
		    	  e.printStackTrace();
		      }
	   }
	}
	
	/**
	 * Posts onPopupDismissed to the main looper when a close listener is set, then schedules
	 * openLandingLink 400 ms later on the same looper. Because the dismissal is posted first with
	 * no delay, it runs before the link opens. This listener does not reset PopupManager itself.
	 */
	private OnClickListener landClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			try{
				if(PopupManager.closeListener != null && activity != null) {
					Handler handler = new Handler(activity.getMainLooper());
					try{
						handler.post(new Runnable() {
							public void run() {
								PopupManager.closeListener.onPopupDismissed();
							}
						});
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				// Checked after the dismissal post, which itself requires a non-null activity, and
				// before the delayed post, which needs the activity's looper.
				if(activity == null) {
					Log.e("LiveOps", "LiveOps Popup Activity is null");
					return;
				}
				Handler handler = new Handler(activity.getMainLooper());
				handler.postDelayed(new Runnable() {
					public void run() {
						openLandingLink();	
					}
				}, 400L);
		
			} catch (Exception e) {
				e.printStackTrace();
				Log.e("LiveOps", "error: "+e.getMessage().toString());
				// On any failure while posting, the conversion is still marked done for this space
				// and link key.
				PopupHistoryStore.getInstance(getActivity()).updateConversionDone(popupSpaceKey, popupLinkKey);
			}
		}
	};
	
	
	/**
	 * Resets the popup state and dismisses the dialog. If the queue has items, it shows the next
	 * one; otherwise it clears PopupManager's static activity, item, queue and dialog.
	 */
	private OnClickListener closeClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			try{
				PopupManager.resetPopupState();
				dismissProgress();
				if(PopupManager.popupQueue != null && PopupManager.popupQueue.size() > 0) {
					PopupItem nextItem = PopupManager.popupQueue.get(0);
					PopupManager.popupQueue.remove(0);
					PopupManager.showPopup(PopupManager.activity, PopupManager.displayType, PopupManager.campaignKey, nextItem, PopupManager.resultListener);
				}else {
					// Reset Manager
					PopupManager.currentItem = null;
					// These static fields are shared by every popup, so clearing them ends the
					// whole popup session, not just this view.
					PopupManager.activity = null;
					PopupManager.popupQueue = null;
					
					if(PopupManager.dialog != null) PopupManager.dialog.dismiss();
					PopupManager.dialog = null;
				}
				// onQueueEmpty is posted only when the queue has emptied and no next popup was shown.
				if(PopupManager.closeListener != null && activity != null && PopupManager.popupQueue == null) {
					Handler handler = new Handler(activity.getMainLooper());
					try{
						handler.post(new Runnable() {
							public void run() {
								PopupManager.closeListener.onQueueEmpty();
							}
						});
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	
	/**
	 * Navigation happens only when the web view reports a page to move to; otherwise the tap does
	 * nothing.
	 */
	private OnClickListener backClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			try{
				if(popupWebView != null) {
					if(popupWebView.canGoBack()){
						popupWebView.goBack();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	
	private OnClickListener forwardClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			try{
				if(popupWebView != null) {
					if(popupWebView.canGoForward()) {
						popupWebView.goForward();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	
	/**
	 * Runs the landing action for the link type. Type 1 opens a referral URL in a browser. Type 2
	 * opens a deeplink URL, posts a JSON payload to the callback, or opens the payload as a URI.
	 * Type 0 does nothing.
	 */
	private void openLandingLink() {

		if(linkType == 1) {
			final CoreTracker coreTracker = CoreTracker.getInstance(getActivity());
			// The user id comes from private preferences; a missing value becomes an empty string
			// so the usn parameter is empty.
			SharedPreferences preferences = getActivity().getSharedPreferences("persistantDemoForTracking", Context.MODE_PRIVATE);
			String inputedUserId = preferences.getString("userId", null);
			if(inputedUserId == null) inputedUserId = "";
			// Conversion is requested unless the stored history has its conversion flag at exactly 1.
			boolean isDoConversion = true;
			PopupConfig config = PopupHistoryStore.getInstance(getActivity()).getCampaignHistory(popupSpaceKey, popupLinkKey);
			if(config != null) {
				if(config.getDoConversionTrue() == 1) isDoConversion = false;
			}
			// Copied into finals so the asynchronous ad id callback below can use them.
			final boolean doConversionParam = isDoConversion;
			final String modifyUserId = inputedUserId;
			
			// A stored ad id is used directly; an empty one triggers an asynchronous request, and
			// the link opens only once that request returns an ad id.
			String adid = LiveOpsPrefs.getInstance().getAdid(getActivity());

			if(!adid.equals("")) {
            	String requestURL = "https://links.example/v1/referrallink/noticelink";
            	
            	if(doConversionParam) {
            		// Only the user id is passed through Uri.encode; the app key, campaign key and
            		// ad id are appended as they are.
            		requestURL = requestURL + "?ak="+coreTracker.getAppKey()+"&ck="+campaignKey+"&agreement_key="+adid+"&usn="+Uri.encode(modifyUserId)+"&doConversion=true";
            	}else {
            		requestURL = requestURL + "?ak="+coreTracker.getAppKey()+"&ck="+campaignKey+"&agreement_key="+adid+"&usn="+Uri.encode(modifyUserId)+"&doConversion=false"; 
            	}

        		LiveOpsLogger.writeLog(getActivity(), "LiveOps", "LiveOps > popup landing url : " + requestURL, 3, true); 
        		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(requestURL));
    			// The history is marked converted before startActivity runs. Later taps on the
    			// same popup then find the conversion flag at 1 and send doConversion=false.
    			PopupHistoryStore.getInstance(getActivity()).updateConversionDone(popupSpaceKey, popupLinkKey);
    			getActivity().startActivity(intent);
    			finishAfterLink();
        	}else {
            	DeviceManager.getInstance(getActivity()).requestAdInfo(getActivity(), new AdIdClient.Callback(){
        			@Override
        			public void onAdInfo(AdIdClient.AdInfo obj) {
          				// A null ad info result only logs an error; no browser is opened and the
          				// conversion is not marked.
          				if(obj != null){
        					String requestURL = "https://links.example/v1/referrallink/noticelink";
        					if(doConversionParam) {
        						requestURL = requestURL + "?ak="+coreTracker.getAppKey()+"&ck="+campaignKey+"&agreement_key="+obj.getId()+"&usn="+Uri.encode(modifyUserId)+"&doConversion=true";
        					}else {
        						requestURL = requestURL + "?ak="+coreTracker.getAppKey()+"&ck="+campaignKey+"&agreement_key="+obj.getId()+"&usn="+Uri.encode(modifyUserId)+"&doConversion=false"; 
        					}
       		        		LiveOpsLogger.writeLog(getActivity(), "LiveOps", "LiveOps > popup landing url : " + requestURL, 3, true);
        					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(requestURL));
        	    			PopupHistoryStore.getInstance(getActivity()).updateConversionDone(popupSpaceKey, popupLinkKey);
            				getActivity().startActivity(intent);
            				finishAfterLink();
        				}else
        					Log.e("LiveOps","@trackPopupClick: google_ad_id is null");	
        			}
        		});
        	}
			
		}else if(linkType == 2) {
			// The click is tracked before any link is opened, whether the later steps succeed or
			// not.
			trackingManager.trackPopupClick(getActivity(), campaignKey, this.popupSpaceKey, this.popupLinkKey);
			try{
				if(deeplinkUrl != null && !deeplinkUrl.isEmpty()) {
					LiveOpsLogger.writeLog(getActivity(), "LiveOps", "Deeplink URL: "+ deeplinkUrl, 3, true);
					
 					// Web URLs are opened with a plain ACTION_VIEW; any other scheme also gets
 					// CATEGORY_BROWSABLE so it resolves to apps that accept browsable links.
 					if(deeplinkUrl.startsWith("http://") || deeplinkUrl.startsWith("https://")){
						// Open Browser: Intent.ACTION_VIEW -> http://... or https://...
						try{
							Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.setData(Uri.parse(deeplinkUrl));
							getActivity().startActivity(intent);
							finishAfterLink();
						} catch (Exception e) {
							Log.e("LiveOps", "LiveOps Popup >> Deeplink URL: "+deeplinkUrl+" >> Error: "+e.getMessage().toString());
						}
					}else{
						// Open App >> Any scheme://[host]/[path]
						try{
							Intent intent = new Intent();
							intent.setAction(Intent.ACTION_VIEW);
							intent.addCategory(Intent.CATEGORY_BROWSABLE);
							intent.setData(Uri.parse(deeplinkUrl));
							getActivity().startActivity(intent);
							finishAfterLink();
						} catch (Exception e) {
							Log.e("LiveOps", "LiveOps Popup >> Deeplink Shema: "+deeplinkUrl+" >> Error: "+e.getMessage().toString());
						}
					}
				}else{
					try{
					// Callback type
					new JSONObject(deeplinkJson);
					LiveOpsLogger.writeLog(getActivity(), "LiveOps", "Deeplink JSON: " + deeplinkJson, 3, true);
						if(popupCallback != null && activity != null){
							Handler handler = new Handler(activity.getMainLooper());
							try{
								handler.post(new Runnable() {
									public void run() {
										popupCallback.onResult(deeplinkJson);
									}
								});
								
								
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					} catch (JSONException je) {
						
						// http Scheme
						Log.d("LiveOps", "Deeplink schema: " + deeplinkJson);
						try{	
							Intent intent = new Intent();
							intent.setAction(Intent.ACTION_VIEW);
							intent.addCategory(Intent.CATEGORY_BROWSABLE);
							intent.setData(Uri.parse(deeplinkJson)); // *://path
							getActivity().startActivity(intent);
							finishAfterLink();
						} catch (Exception e) {
							Log.e("LiveOps", "IgawLiveOpsPushMessageLauncherActivity >> Deeplink Shema: "+deeplinkJson+" >> Error: "+e.getMessage());
						}
					}
				}
			} catch (ActivityNotFoundException e) {
				// Marks the conversion done for this space and link key, even though the link
				// could not be opened.
				Log.e("LiveOps", "Deeplink URL: Wrong format! >> Error: "+e.getMessage().toString());
				PopupHistoryStore.getInstance(getActivity()).updateConversionDone(popupSpaceKey, popupLinkKey);
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}
	

	/**
	 * Reports one impression and updates the stored history. The record is created on first show;
	 * later shows increment the notice count.
	 */
	private void saveImpression(Context context, String campaignKey, String spaceKey, String campaignId) {
		try {
			// A single Calendar instance supplies both the stored date string and the same-day and
			// same-hour comparisons.
			Calendar now = Calendar.getInstance();
			String createdAt;
			if(context != null){
				createdAt = LiveOpsUtils.getTimestamp();
			}else{
				createdAt = LiveOpsUtils.getTimestamp();
			}
			
			// Get popup Impression history
			PopupConfig history = PopupHistoryStore.getInstance(context).getCampaignHistory(spaceKey, campaignId);
			// The impression counts as first when no history exists or the stored first-impression
			// value is anything other than 1.
			boolean isFirstImp = true;
			// This formatted time is appended to both show histories and stored as the last-shown
			// value.
			String dateString = PopupManager.dateTimeFormat.format(now.getTime());
			JSONObject todayShown = new JSONObject();
			JSONArray showDateHistories = new JSONArray();
			JSONArray showHourHistories = new JSONArray();
			if(history == null) {
				// First time
				isFirstImp = true;				
			}else {	
				
				if(history.getFirstTimeImpression() == 1) {
					isFirstImp = false;
				}else {
					isFirstImp = true;
				}
				
				// Get today shown history
				try {
					String lastTime = history.getLastTimeShown();
					Calendar savedTime = Calendar.getInstance();
					savedTime.setTime(LiveOpsUtils.parseDate(lastTime));
					
					// Both year and day of year must match, so Dec 31 and Jan 1 count as different
					// days. On a new day, both arrays start empty and keep only today's entry.
					boolean isToday = now.get(Calendar.YEAR) == savedTime.get(Calendar.YEAR) && now.get(Calendar.DAY_OF_YEAR) == savedTime.get(Calendar.DAY_OF_YEAR);
					if(isToday) {
						JSONObject jsonObj = new JSONObject(history.getTodayNoticeHistory());
						showDateHistories = jsonObj.getJSONArray("popup_shown_date_history");
						// The hour history is kept only when the last show was in the same hour
						// today; otherwise it restarts with the current entry.
						boolean sameHour = now.get(Calendar.HOUR_OF_DAY) == savedTime.get(Calendar.HOUR_OF_DAY);
						if(sameHour) {
							showHourHistories = jsonObj.getJSONArray("popup_shown_hour_history");
						}
					}
				} catch (JSONException e){
					Log.e("LiveOps", "Fail to get popup impression history : " + e.getMessage().toString());
					e.printStackTrace();
				}
			}
			
			// Report impression to ADBrix, flagged when it is the first one
			if(isFirstImp) {
				LiveOpsLogger.writeLog(context, "LiveOps", String.format("Add impression for Adbrix for the first time CK = %s, spaceId = %s, creatAt = %s", campaignKey, spaceKey, createdAt), 2, true);
			}else {
				LiveOpsLogger.writeLog(context, "LiveOps", String.format("Add new impression for Adbrix CK = %s, spaceId = %s, creatAt = %s", campaignKey, spaceKey, createdAt), 2, true);
			}
			// Receives the first-impression flag worked out above; the history is saved after this
			// report.
			ImpressionReporter.getInstance(context).addImpression(context, 0, 0, spaceKey, createdAt, campaignKey, isFirstImp);
			
			// add shown history to local db
			try {
				// Worked case: shows at 10:05 and 10:40 today, then at 10:50, give 3 entries in
				// each array; a further show at 11:10 gives 4 date entries but only 1 hour entry.
				showDateHistories.put(dateString);
				showHourHistories.put(dateString);
				todayShown.put("popup_shown_date_history", showDateHistories);
				todayShown.put("popup_shown_hour_history", showHourHistories);
			} catch (JSONException je) {
				je.printStackTrace();
			}
			
			if(history == null) {	
				// First show: a new record is inserted with this time and the new histories.
				PopupHistoryStore.getInstance(context).insertHistory(spaceKey, campaignId, dateString, todayShown.toString());
			}else {
				int previousSessionIndex = history.getPreviousSessionIndex();
				long previousStartSessionTime = history.getPreviousStartSessionTime();
				
				// A history whose stored session index and start time match the current push-service
				// session counts as the same session, and its notice session count is advanced.
				// Otherwise the notice session count resets to 1.
				if(previousSessionIndex == GcmPushService.sessionIndex && previousStartSessionTime == GcmPushService.sessionStartedAt) {
					// The notice count always goes up by one; the session count goes from, say, 3
					// to 4 within the same session, and back to 1 in a new one.
					PopupHistoryStore.getInstance(context).updateHistory(spaceKey, campaignId, history.getNoticeCount() + 1, dateString, todayShown.toString(), history.getNoticeSessionCount() + 1);
				}else {
					PopupHistoryStore.getInstance(context).updateHistory(spaceKey, campaignId, history.getNoticeCount() + 1, dateString, todayShown.toString(), 1);
				}
			}
	        LiveOpsLogger.writeLog(getActivity(), "LiveOps", "Update todayObj.toString(): "+todayShown.toString() , 2, true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * When the box is checked, writes 0 to the record's show-today flag; when unchecked, it leaves
	 * the record untouched. It needs createView to have built the checkbox first.
	 */
	public void checkStopToday() {
		if(stopTodayCheckbox.isChecked() == true) {
			PopupHistoryStore.getInstance(getActivity()).updateShowTodayOnly(popupSpaceKey, popupLinkKey, 0);
		}
	}
	
	/**
	 * Dismisses any held dialog first, so at most one is kept. No dialog is created once the
	 * activity is finishing, and failures are ignored.
	 */
	public void showProgress(String msg, boolean cancelable){
		try{
			dismissProgress();

			if(!getActivity().isFinishing()){
				progressDialog = new LiveOpsUtils.LoadingDialog(getActivity(), progressTheme);
				progressDialog.setCancelable(cancelable);
				progressDialog.show();
			}
		}catch(Exception e){

		}
	}
	
	/**
	 * Clears the field after dismissing, so repeated calls from the image callbacks, the finally
	 * block and the close listener do nothing extra.
	 */
	private void dismissProgress(){
		try{
			if(progressDialog != null){
				progressDialog.dismiss();
				progressDialog = null;
			}
		}catch(Exception e){
			
		}
	}

	private void finishAfterLink(){
	}
	
}
