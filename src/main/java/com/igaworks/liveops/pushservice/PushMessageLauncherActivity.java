/*
 * Activity opened from a push notification: it routes the user according to the intent's extras
 * and then finishes itself. A non-empty deepLinkUrl takes priority. An http or https URL opens
 * through ACTION_VIEW, and any other value is opened as a browsable custom-scheme URI. Without a
 * URL, a deepLink that parses as JSON is forwarded to the app's launcher activity as an extra, a
 * non-JSON deepLink is opened as a scheme URI, and an empty one just launches the app. Every
 * failed launch falls back to the launcher activity.
 */
package com.igaworks.liveops.pushservice;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import com.igaworks.liveops.util.LiveOpsLogger;

public class PushMessageLauncherActivity extends Activity {
	
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registers push through the shared controller before any routing, since this activity can
		// be the first code run on a tap.
		LiveOpsController.initialize(this.getApplicationContext());
		// onCreate sends the first intent through onNewIntent, so the first launch and later
		// intents to a running instance share one path.
		onNewIntent(getIntent());
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		handleDeepLink(this, intent);
	}
	
	private void handleDeepLink(Context context, Intent intent) {
		String deepLink = intent.getStringExtra("com.igaworks.liveops.deepLink");
		String targetUrlString = intent.getStringExtra("com.igaworks.liveops.deepLinkUrl");
		
		try {
			// A null URL and an empty URL are treated alike, and both fall through to the deepLink
			// extra.
			if (targetUrlString == null || targetUrlString.equals("")) {
				// Type : deeplink extra (JSON or schema)
				if (deepLink == null || deepLink.equals("")) {
					Intent pi = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
					// deepLink here is null or empty and is passed along unchanged.
					pi.putExtra("com.igaworks.liveops.deepLink", deepLink);
					pi.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
					context.startActivity(pi);
				} else {
					try {// Check Json or Scheme format
						// The parsed object is discarded; parsing only decides between the JSON
						// path and the scheme path.
						new JSONObject(deepLink);
						
						LiveOpsLogger.writeLog(context, "LiveOps", "Deeplink: JSON type >> Forward to LAUNCHER activity", 3, true);
						Intent pi = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
						pi.putExtra("com.igaworks.liveops.deepLink", deepLink);
						pi.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
						context.startActivity(pi);
					} catch (JSONException e) {
						Log.d("LiveOps", "Deeplink schema: " + deepLink);
						try {
							Intent i = new Intent();
							i.setAction(Intent.ACTION_VIEW);
							i.addCategory(Intent.CATEGORY_BROWSABLE);
							i.setData(Uri.parse(deepLink));
							context.startActivity(i);
						} catch (Exception schemeException) {
							Log.e("LiveOps", "IgawLiveOpsPushMessageLauncherActivity >> Deeplink Schema: " + deepLink + " >> Error: " + schemeException.getMessage());
							Intent pi = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
							pi.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
							context.startActivity(pi);
						}
					}
				}
				
			} else if (targetUrlString.startsWith("http://") || targetUrlString.startsWith("https://")) { // Type : external link
				try {
					Intent myIntent = new Intent(Intent.ACTION_VIEW);
					myIntent.setData(Uri.parse(targetUrlString));
					context.startActivity(myIntent);
				} catch (Exception ex) {
					Log.e("LiveOps", "IgawLiveOpsPushMessageLauncherActivity >> Deeplink URL : " + targetUrlString + " >> Error: " + ex.getMessage().toString());
					Intent pi = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
					pi.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
					context.startActivity(pi);
				}
			} else {
				// Type : custom schema
				try {
					Intent i = new Intent();
					i.setAction(Intent.ACTION_VIEW);
					i.addCategory(Intent.CATEGORY_BROWSABLE);
					i.setData(Uri.parse(targetUrlString));
					context.startActivity(i);
				} catch (Exception ex) {
					Log.e("LiveOps", "IgawLiveOpsPushMessageLauncherActivity >> Deeplink Schema: " + targetUrlString + " >> Error: " + ex.getMessage().toString());
					Intent pi = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
					pi.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
					context.startActivity(pi);
				}
			}
		} catch (Exception exc) {
			Log.e("LiveOps", "IgawLiveOpsPushMessageLauncherActivity Error: " + exc.getMessage().toString());
		}
		// finish runs after every branch, including the outer catch, so this activity never stays
		// on screen.
		finish();

	}
}
