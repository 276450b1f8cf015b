/*
 * Static helpers for the UI and push code: a connectivity check, a 14-digit timestamp, date
 * parsing, dialog theme choice, bitmap loading from the class path, assets, drawables or a URL,
 * permission checks and a dimmed loading dialog. Most helpers catch their own failures and return
 * false, null or a default theme instead of throwing.
 */
package com.igaworks.liveops.util;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.igaworks.liveops.pushservice.LiveOpsReceiver;
import com.igaworks.liveops.pushservice.PushMessageLauncherActivity;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class LiveOpsUtils {

	/**
	* 네트워크가 연결상태인지 검사 
	* @param context 
	* - 함수를 호출하고자 하는 activity로 부터 받아옴
	* @return
	* - 연결이 true / 연결안됨 false
	*/ 
	public static boolean isNetworkConnected(Context context) {
		boolean networkEnabled = false;
		ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = connManager.getActiveNetworkInfo();

		// getActiveNetworkInfo returns null when no network is active, which yields false here.
		if (netInfo != null && netInfo.isConnected()){
			networkEnabled = true;
		}
		return networkEnabled;
	}
	
	public static String getTimestamp() {
		// Output is always 14 digits, year through seconds, in GMT+9 whatever the device zone is.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.KOREA);
		dateFormat.setTimeZone(TimeZone.getTimeZone("GMT+9"));
		return dateFormat.format(new Date());
	}
	
	/**
	 * Unlike getTimestamp, this parses in the device's default time zone; an unparseable string is
	 * logged and null is returned.
	 */
	public static Date parseDate(String dateStr){
		SimpleDateFormat mFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.KOREA);
		Date parseDate = null;
		try {
			parseDate = mFormat.parse(dateStr);
		} catch (ParseException e1) {
			e1.printStackTrace();
		}
		
		return parseDate;
	}
	
	public static int getDialogTheme(Context context){
		// 현재 전체화면(FLAG_FULLSCREEN) 상태인지 확인해서 Theme를 결정
		int theme = android.R.style.Theme_Translucent_NoTitleBar;
		try {
			// Masking the flags leaves only the fullscreen bit, so the result equals
			// FLAG_FULLSCREEN only when that bit is set. A non-Activity context fails the cast and
			// keeps the non-fullscreen theme.
			int flagOfUseFullScreen = ((Activity)context).getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN;
			if(flagOfUseFullScreen == WindowManager.LayoutParams.FLAG_FULLSCREEN){
				theme = android.R.style.Theme_Translucent_NoTitleBar_Fullscreen;
			}
		} catch (Exception e){}
		
		return theme;
	}
	 
	/**
	 * A missing file yields null: on the class path getResourceAsStream returns null and
	 * decodeStream then returns null, while in assets AssetManager.open throws.
	 */
	public static Bitmap loadLiveOpsAsset(Context context, boolean isFromClassPath, String fileName){
		Bitmap bmImg = null;  
		
		// classPath 또는 android assets에서 이미지를 읽어온다.
		if(isFromClassPath){
			try {
				String filePath = "com/igaworks/liveops/res/" + fileName;
				InputStream stream = context.getClassLoader().getResourceAsStream(filePath);
				bmImg = BitmapFactory.decodeStream(stream);
				if(stream != null){
					try {
						stream.close();
					} catch (IOException e) {
						e.printStackTrace();
					} 
				}
			} catch (Exception e) {
				bmImg =  null;
			}
		} else{
			try{
				String filePath = "igaworks/liveops" + "/res/" + fileName;

				AssetManager mngr = context.getResources().getAssets();
				InputStream stream = mngr.open(filePath);
				bmImg = BitmapFactory.decodeStream(stream);
				
				if(stream != null){
					stream.close();
				}
			}catch(Exception e){
				bmImg = null;
			}
		}
		return bmImg;
	}
	
	// drawable 리소스에서 먼저 찾고, 없으면 assets에서 이미지를 읽어온다.
	public static Bitmap loadImage(Context context, String imageName) {
		// A null or empty name returns null at once. getIdentifier returns 0 when no drawable
		// matches, so only a positive id is opened; once a drawable is found its bitmap is
		// returned even if decoding gave null, and assets are not tried.
		Bitmap bmImg = null; 
		
		if (imageName == null) {
			return null;
		}
		
		if (imageName != null && imageName.equals("")) {
			return null;
		}
		
		try {
			int imageId = context.getResources().getIdentifier(imageName, "drawable", context.getPackageName());
			if (imageId > 0) {
				InputStream stream = context.getResources().openRawResource(imageId);
				bmImg = BitmapFactory.decodeStream(stream);
				if(stream != null){
					try {
						stream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				return bmImg;
			} else {
				Log.d("LiveOps", "Can not find image name: " + imageName + " from drawable res.");
			}
		} catch (Exception e) {
			Log.e("LiveOps", "getImageForLiveOps Error: " + e.getMessage().toString());
		}
		
		// Reached when no drawable matched or the lookup threw; it uses the same path as the
		// assets branch of loadLiveOpsAsset, and any failure returns null.
		try{
			String path = "igaworks/liveops/res/" + imageName;
			AssetManager mngr = context.getResources().getAssets();
			InputStream stream = mngr.open(path);
			bmImg = BitmapFactory.decodeStream(stream);
			
			if(stream != null){
				stream.close();
			}
		}catch (Exception e) {
			Log.e("LiveOps", "getImageForLiveOps Error: " + e.getMessage().toString());
			return null;
		}
			
		return bmImg;
	}
	
	
	public static boolean hasPushLauncherActivity(final Context context){
		boolean result = false;
		try { 
			Intent i = new Intent(context, PushMessageLauncherActivity.class);
			// resolveActivityInfo returns null when the activity is not declared in the manifest,
			// so the result reports whether it is declared; the check is also logged at debug
			// level, gated as a release message.
			ActivityInfo resolvedInfo = i.resolveActivityInfo(context.getPackageManager(), 0);
			boolean declared = resolvedInfo != null;
			
			LiveOpsLogger.writeLog(context, "LiveOps", "IgawLiveOpsPushMessageLauncherActivity is declared in Manifest >> " + declared, 3, true);
			result = declared;

		} catch(Exception e){
			Log.e("LiveOps", "checkIgawLiveOpsPushMessageLauncherActivity error:"+e.getMessage().toString());
		}

		return result;
	}
	
	/**
	 * LiveOpsReceiver에 설정된 push 수신 활성화 여부를 반환한다.
	 * @param context
	 * @return
	 */
	public static boolean isPushReceiverEnabled(Context context)
	{
		try {

			// Reads the receiver's static flag directly; the context is not used.
			return LiveOpsReceiver.active;
		} catch (Exception e) {
			Log.w("LiveOps", "Warning: " + e.getMessage());
		}
		return false;
	}
	
	// 필수 퍼미션이 모두 정의되었는지 체크하는 로직
	@TargetApi(Build.VERSION_CODES.M)
	public static boolean checkRequiredPermissions(final Context context) {
		// True only when all four permissions are granted; a missing permission or an exception
		// gives false.
		boolean isSuccess = false;
		try {
			boolean isSuccess_Internet = checkPermission2(context, Manifest.permission.INTERNET);
			boolean isSuccess_NetworkState = checkPermission2(context, Manifest.permission.ACCESS_NETWORK_STATE);
			boolean isSuccess_ReadStorage = checkPermission2(context, Manifest.permission.READ_EXTERNAL_STORAGE);
			boolean isSuccess_WriteStorage = checkPermission2(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
			
			isSuccess = isSuccess_Internet && isSuccess_NetworkState && isSuccess_ReadStorage && isSuccess_WriteStorage;
		} catch (Exception e) {
			Log.e("IGAW_QA", "CheckPermissionForCommonSDK Error: " + e.getMessage());
		}
		
		return isSuccess;
	}
	
	public static boolean checkPermission2(final Context context, final String permission) {
		boolean isSuccess = false;
		try {
			// checkSelfPermission exists only from API 23, so older devices ask the package
			// manager whether this package holds the permission instead.
			if(Build.VERSION.SDK_INT >= 23){
				try {
					int state = context.checkSelfPermission(permission);
					if(state == PackageManager.PERMISSION_GRANTED){
						isSuccess = true;
					}
				} catch (Exception e) {
					e.printStackTrace();
					LiveOpsLogger.log(context,"IGAW_QA", "checkSelfPermission Error: " + e.getMessage(), 0);
				}
			}
			else{
				isSuccess = checkLegacyPermission(context, permission);
			}
		} catch (Exception e) {
			e.printStackTrace();
			LiveOpsLogger.log(context,"IGAW_QA", "checkSelfPermission Error: " + e.getMessage(), 0);
		}
		
		return isSuccess;
	}
	
	/**
	 * Any status other than granted, or an exception, returns false.
	 */
	public static boolean checkLegacyPermission(final Context context, final String permission){
		try {
			PackageManager pmm = context.getPackageManager();
			int status = pmm.checkPermission(permission, context.getPackageName());
			if (status == PackageManager.PERMISSION_GRANTED) {
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return false;
	}
	
	/**
	 * Shows a large centered spinner over a dimmed background, sized through DensityScale, so the
	 * context must be an Activity.
	 */
	public static class LoadingDialog extends Dialog{
	    public LoadingDialog(Context context, int theme) {
			super(context, theme);

			//딤드 처리	
			WindowManager.LayoutParams lpWindow = new WindowManager.LayoutParams();
			lpWindow.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
			// dimAmount runs from 0 to 1, so 0.4 dims what lies behind the dialog moderately.
			lpWindow.dimAmount = 0.4F;
			this.getWindow().setAttributes(lpWindow);
			
			// The field initializer for mContext runs right after super returns and before this
			// line, so this assignment is the value buildLayout sees.
			mContext = context;
		}
	    private Context mContext = null;

		@Override
	    public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        
	        LinearLayout popupWrapper = buildLayout();
	        setContentView(popupWrapper);
	    }
		private LinearLayout buildLayout(){
	    	// Example: a scale of 1.5 gives a row 987 px wide with 30 px top and bottom padding
	    	// and a 150 by 150 px spinner.
	    	double scale = DensityScale.getScale(mContext);
	    	
	    	LinearLayout pregressLayout = new LinearLayout(mContext);
	    	pregressLayout.setLayoutParams(new LinearLayout.LayoutParams((int)(658*scale), LinearLayout.LayoutParams.WRAP_CONTENT));
	    	pregressLayout.setPadding(0, (int)(20*scale), 0, (int)(20*scale));
	    	pregressLayout.setOrientation(LinearLayout.HORIZONTAL);
	    	pregressLayout.setGravity(Gravity.CENTER);
	    	ProgressBar mProgressBar = new ProgressBar(mContext, null, android.R.attr.progressBarStyleLarge);
			ViewGroup.LayoutParams params = new ViewGroup.LayoutParams((int)(100*scale), (int)(100*scale));
			mProgressBar.setLayoutParams(params);
			pregressLayout.addView(mProgressBar);
	    	return pregressLayout;
	    }
	}
	
	/**
	 * Decodes the response body into a bitmap and returns null on any failure, such as a malformed
	 * URL or data that cannot be decoded; the finally block closes the stream and disconnects in
	 * every case.
	 */
	public static Bitmap downloadBitmap(String urlStr){
		Bitmap bitmap = null;
		URL url;
		InputStream input = null;
		HttpURLConnection urlConnnection = null;
		
		try {
			url = new URL(urlStr);
			urlConnnection = (HttpURLConnection)url.openConnection();
			urlConnnection.setDoInput(true);
			urlConnnection.connect();
			input = urlConnnection.getInputStream();
			bitmap = BitmapFactory.decodeStream(input);
			 
		} catch (IOException e1) {
			e1.printStackTrace();
		} catch(Exception e){
			e.printStackTrace();
		} finally {
			try {
				if (input != null) input.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (urlConnnection != null) urlConnnection.disconnect();
		}
		
		return bitmap ;
	}
}
