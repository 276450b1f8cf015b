/*
 * Posts status-bar notifications for a push message in three layouts: plain text, expanded big
 * text, and big picture. Each overload reads several values from LiveOpsPrefs: priority,
 * visibility, the small-icon name, the large-icon name and a brand color. It builds a
 * Notification.Builder titled with the app label and attaches a PendingIntent that reopens the
 * app's launcher activity. The result is posted under notiId, so posting again with the same
 * notiId replaces the earlier notification. Exceptions are caught and printed inside each method,
 * so the caller never sees a failure; nothing is shown instead.
 */
package com.igaworks.liveops.pushservice;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.text.Html;
import android.util.Log;

import com.igaworks.liveops.storage.LiveOpsPrefs;
import com.igaworks.liveops.util.LiveOpsLogger;
import com.igaworks.liveops.util.LiveOpsUtils;

/**
 * Builds and displays push notifications on the device status bar.
 * All methods are static utility methods.
 */
public final class NotificationHelper {

    /**
     * Shows a notification with the app name as title and the given message.
     *
     * @param context the context
     * @param message the notification message
     * @param notiId unique notification ID
     */
    public static void showNotification(Context context, String message, int notiId) {
        // The outer try covers every step up to and including notify, so a failure anywhere is
        // printed and the method returns without posting anything.
        try {
			PackageManager pm = context.getPackageManager();
			ApplicationInfo appInfo = null;
			String appName = "";
			// Priority and visibility are read fresh on every call and passed straight to the
			// builder, so a changed preference applies to the next notification.
			int messagePriority = LiveOpsPrefs.getInstance().getPriority(context);
			int messageVisibility = LiveOpsPrefs.getInstance().getVisibility(context);

			// Stays zero only when the package lookup below throws before an icon is chosen.
			int iconDrawable = 0;
			try {
				appInfo = pm.getApplicationInfo(context.getPackageName(), 0);
				String customNotiIconName = LiveOpsPrefs.getInstance().getNotiIconName(context);
				// getIdentifier returns 0 when this package has no drawable with the stored name,
				// for example when no custom name was saved. The check below then falls back to
				// the app's own icon.
				iconDrawable = context.getResources().getIdentifier(customNotiIconName, "drawable", context.getPackageName());
				
				if(iconDrawable <= 0){
					iconDrawable = appInfo.icon;
				}
			} catch (PackageManager.NameNotFoundException e) {
				// On NameNotFoundException appInfo stays null, so the title below becomes the
				// empty string.
				e.printStackTrace();
			}
			
			// The app label becomes the title. Html.fromHtml lets both the title and the message
			// carry simple HTML markup.
			appName = (String) (appInfo != null ? pm.getApplicationLabel(appInfo) : "");
			NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			
			Notification.Builder builder = new Notification.Builder(context)
			        .setContentTitle(Html.fromHtml(appName))
			        .setContentText(Html.fromHtml(message))
			        .setSmallIcon(iconDrawable) // required
			        .setPriority(messagePriority)
			        .setVisibility(messageVisibility)
			        .setAutoCancel(true);

			// The tap target is the app's own launcher activity. CLEAR_TOP together with
			// SINGLE_TOP brings an existing instance to the front instead of stacking a new one.
			Intent i = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
			
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			// notiId doubles as the PendingIntent request code, so each notification id gets its
			// own PendingIntent. FLAG_CANCEL_CURRENT drops an earlier one with the same code, so
			// the extras are rebuilt.
			PendingIntent pendingIntent = PendingIntent.getActivity(context, notiId, i, PendingIntent.FLAG_CANCEL_CURRENT);
			
			builder.setContentIntent(pendingIntent);

			// For Brand Color
			int iconBackgroundColor = LiveOpsPrefs.getInstance().getIconBackgroundColor(context);
			
			// For LargeIcon
			Bitmap largeIconImage = null;
			
			try{
				String largeIconImageName = LiveOpsPrefs.getInstance().getLargeNotiIconName(context);
				// An empty stored name means no large icon is wanted. A load failure is printed,
				// and the notification is still shown without a large icon.
				if(!largeIconImageName.equals("")){
					largeIconImage = LiveOpsUtils.loadImage(context, largeIconImageName);
				}
			}catch(Exception loadImageEx){
				loadImageEx.printStackTrace();
			}
			
			if(largeIconImage != null){//use large icon
				builder.setLargeIcon(largeIconImage);
				LiveOpsLogger.writeLog(context, "LiveOps", "Use largeIcon.", 3, true);
			}
			
			// -1 means no brand color is stored. setColor only exists from API 21, so older
			// devices skip this block. The inner catch keeps a color failure from stopping the
			// post.
			if(iconBackgroundColor != -1 && android.os.Build.VERSION.SDK_INT >= 21){
				try{
					builder.setColor(iconBackgroundColor);
					LiveOpsLogger.writeLog(context, "LiveOps", "Use custom brand color. Color code: "+Integer.toHexString(iconBackgroundColor), 3, true);				
				}catch(Exception init_ex){
					Log.e("LiveOps", "android-suport-v4 issue: " + init_ex.getMessage());
					init_ex.printStackTrace();
				}
			}

			
			// build() comes after every builder setting, because later changes to the builder
			// would not reach this notification.
			Notification notification = builder.build();
			// The bits are OR-ed onto the built notification, so they add auto-cancel, default
			// sound and default vibration without clearing anything the builder set.
			notification.flags |= Notification.FLAG_AUTO_CANCEL;
			notification.defaults |= Notification.DEFAULT_SOUND;
			notification.defaults |= Notification.DEFAULT_VIBRATE;
			
			// notify replaces any visible notification with the same notiId instead of adding a
			// second one.
			notificationManager.notify(notiId, notification);
			
        } catch (Exception e) {
			e.printStackTrace();
		}
        
    }

    /**
     * Shows a big text notification with title and summary.
     *
     * @param context the context
     * @param message the notification message
     * @param bigContentTitle big notification title
     * @param bigStyleTextMessage the full message text
     * @param summaryText summary text
     * @param notiId unique notification ID
     */
    public static void showNotification(Context context, String message, String bigContentTitle, String bigStyleTextMessage, String summaryText, int notiId) {
		// Follows the same steps as the plain overload and adds a BigTextStyle. When expanded, it
		// shows bigStyleTextMessage in place of message.
		try {
			PackageManager pm = context.getPackageManager();
			ApplicationInfo appInfo = null;
			String appName = "";
			int messagePriority = LiveOpsPrefs.getInstance().getPriority(context);
			int messageVisibility = LiveOpsPrefs.getInstance().getVisibility(context);

			int iconDrawable = 0;
			try {
				appInfo = pm.getApplicationInfo(context.getPackageName(), 0);
				String customNotiIconName = LiveOpsPrefs.getInstance().getNotiIconName(context);
				iconDrawable = context.getResources().getIdentifier(customNotiIconName, "drawable", context.getPackageName());
				
				if(iconDrawable <= 0){
					iconDrawable = appInfo.icon;
				}
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			
			appName = (String) (appInfo != null ? pm.getApplicationLabel(appInfo) : "");
			NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			
			// Here the tap intent is built before the builder so it can be set inside the builder
			// chain; it behaves as in the plain overload.
			Intent i = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
			
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			PendingIntent pendingIntent = PendingIntent.getActivity(context, notiId, i, PendingIntent.FLAG_CANCEL_CURRENT);
			
			Notification.Builder builder = new Notification.Builder(context)
			        .setSmallIcon(iconDrawable) // required
			        .setContentTitle(Html.fromHtml(appName))
			        .setContentText(Html.fromHtml(message))
			        .setAutoCancel(true)
			        .setPriority(messagePriority)
			        .setVisibility(messageVisibility)
					.setContentIntent(pendingIntent);
			
			Notification.BigTextStyle bigStyle = new Notification.BigTextStyle()
					.bigText(Html.fromHtml(bigStyleTextMessage));
			
			// An empty bigContentTitle falls back to the app label, so the expanded view always
			// has a title. A null bigContentTitle or summaryText makes equals throw; the outer
			// catch prints it and nothing is posted.
			if(!bigContentTitle.equals("")){
				bigStyle.setBigContentTitle(Html.fromHtml(bigContentTitle));
			}
			else{
				bigStyle.setBigContentTitle(Html.fromHtml(appName));
			}
			 
			// An empty summaryText leaves the summary line unset in this layout.
			if(!summaryText.equals("")){
				bigStyle.setSummaryText(Html.fromHtml(summaryText));
			}
			
			
			// The style only takes effect once it is attached to the builder before build().
			builder.setStyle(bigStyle);

			// For Brand Color
			int iconBackgroundColor = LiveOpsPrefs.getInstance().getIconBackgroundColor(context);
			
			// For LargeIcon
			Bitmap largeIconImage = null;
			
			try{
				String largeIconImageName = LiveOpsPrefs.getInstance().getLargeNotiIconName(context);
				if(!largeIconImageName.equals("")){
					largeIconImage = LiveOpsUtils.loadImage(context, largeIconImageName);
				}
			}catch(Exception loadImageEx){
				loadImageEx.printStackTrace();
			}
			
			if(largeIconImage != null){//use large icon
				builder.setLargeIcon(largeIconImage);
				LiveOpsLogger.writeLog(context, "LiveOps", "Use largeIcon.", 3, true);
			}
			
			// Same brand-color rule as the plain overload: skipped for -1 or below API 21.
			if(iconBackgroundColor != -1 && android.os.Build.VERSION.SDK_INT >= 21){
				try{
					builder.setColor(iconBackgroundColor);
					LiveOpsLogger.writeLog(context, "LiveOps", "Use custom brand color. Color code: "+Integer.toHexString(iconBackgroundColor), 3, true);				
				}catch(Exception init_ex){
					Log.e("LiveOps", "android-suport-v4 issue: " + init_ex.getMessage());
					init_ex.printStackTrace();
				}
			}

			
			
			Notification notification = builder.build();
			notification.flags |= Notification.FLAG_AUTO_CANCEL;
			notification.defaults |= Notification.DEFAULT_SOUND;
			notification.defaults |= Notification.DEFAULT_VIBRATE;
			
			// Posted under notiId, replacing any earlier notification with that id.
			notificationManager.notify(notiId, notification);
			
        } catch (Exception e) {
			e.printStackTrace();
		}
    }

    /**
     * Shows a big picture notification with an image.
     *
     * @param context the context
     * @param message the notification message
     * @param bigImage the big picture bitmap
     * @param bigContentTitle big notification title
     * @param summaryText summary text
     * @param notiId unique notification ID
     */
    public static void showNotification(Context context, String message, Bitmap bigImage, String bigContentTitle, String summaryText, int notiId) {
    	
    	// Big-picture variant of the same flow: the icon, priority, tap intent, large icon and
    	// color are handled identically, and bigImage is shown when the notification is expanded.
    	try {
				
			PackageManager pm = context.getPackageManager();
			ApplicationInfo appInfo = null;
			String appName = "";
			int messagePriority = LiveOpsPrefs.getInstance().getPriority(context);
			int messageVisibility = LiveOpsPrefs.getInstance().getVisibility(context);

			int iconDrawable = 0;
			try {
				appInfo = pm.getApplicationInfo(context.getPackageName(), 0);
				String customNotiIconName = LiveOpsPrefs.getInstance().getNotiIconName(context);
				iconDrawable = context.getResources().getIdentifier(customNotiIconName, "drawable", context.getPackageName());
				
				if(iconDrawable <= 0){
					iconDrawable = appInfo.icon;
				}
				
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			
			appName = (String) (appInfo != null ? pm.getApplicationLabel(appInfo) : "");
			NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			
			Notification.Builder builder = new Notification.Builder(context)
			        .setSmallIcon(iconDrawable) // required
			        .setContentTitle(Html.fromHtml(appName))
			        .setContentText(Html.fromHtml(message))
			        .setPriority(messagePriority)
			        .setVisibility(messageVisibility)
			        .setAutoCancel(true);
			
			
			Notification.BigPictureStyle bigPictureStyle = new Notification.BigPictureStyle();
			// bigImage is handed to the style as given; this method does not scale or check it.
			bigPictureStyle.bigPicture(bigImage);
			
			if(!bigContentTitle.equals("")){
				bigPictureStyle.setBigContentTitle(Html.fromHtml(bigContentTitle));
			}
			else{
				bigPictureStyle.setBigContentTitle(Html.fromHtml(appName));
			}
			
			// In this layout an empty summaryText does not leave the summary blank: the collapsed
			// message is reused as the summary line.
			if(summaryText.equals("")){
				bigPictureStyle.setSummaryText(Html.fromHtml(message));
			}
			else{
				bigPictureStyle.setSummaryText(Html.fromHtml(summaryText));
			}
			
			builder.setStyle(bigPictureStyle);
			
			Intent i = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
			
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			// As in the other overloads, notiId is the request code and FLAG_CANCEL_CURRENT
			// replaces an older PendingIntent with the same code.
			PendingIntent pendingIntent = PendingIntent.getActivity(context, notiId, i, PendingIntent.FLAG_CANCEL_CURRENT);
			
			builder.setContentIntent(pendingIntent);

			// For Brand Color
			int iconBackgroundColor = LiveOpsPrefs.getInstance().getIconBackgroundColor(context);

			// For LargeIcon
			Bitmap largeIconImage = null;

			try {
				String largeIconImageName = LiveOpsPrefs.getInstance().getLargeNotiIconName(context);
				if (!largeIconImageName.equals("")) {
					largeIconImage = LiveOpsUtils.loadImage(context, largeIconImageName);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			if (largeIconImage != null){
				builder.setLargeIcon(largeIconImage);
				LiveOpsLogger.writeLog(context, "LiveOps", "Use largeIcon.", 3, true);
			}

			// Brand color is applied only when one is stored and the device is on API 21 or later.
			if (iconBackgroundColor != -1  && android.os.Build.VERSION.SDK_INT >= 21)	{
				try{
					builder.setColor(iconBackgroundColor);
					LiveOpsLogger.writeLog(context, "LiveOps", "Use custom brand color. Color code: "+ Integer.toHexString(iconBackgroundColor), 3, true);
				}catch(Exception init_ex){
					Log.e("LiveOps", "android-suport-v4 issue: " + init_ex.getMessage());
					init_ex.printStackTrace();
				}
			}

			// The flag and default bits below are added after build, as in the other overloads.
			Notification notification = builder.build();
			notification.flags |= Notification.FLAG_AUTO_CANCEL;
			notification.defaults |= Notification.DEFAULT_SOUND;
			notification.defaults |= Notification.DEFAULT_VIBRATE;
			
			notificationManager.notify(notiId, notification);
			
        } catch (Exception e) {
			e.printStackTrace();
		}
    }

}
