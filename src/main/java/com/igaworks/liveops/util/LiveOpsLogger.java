/*
 * Writes to the Android log only when several gates pass: a cached check for an installed debug
 * package, and two manifest meta-data values read from the app's own package info. When the debug
 * package is installed every message prints; otherwise release messages print only when the logger
 * mode is "test", and a log-enable value of "disable" suppresses output.
 */
package com.igaworks.liveops.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

public class LiveOpsLogger {

	
	public static ApplicationInfo appInfo;
	/**
	 * 0 means not yet checked, 1 means the debug package is absent and 2 means it is installed;
	 * any value above 0 is cached.
	 */
	public static int debugState = 0;
	public static String logEnable;
	
	/**
	 * 디버깅 로그를 발생 합니다
	 * 
	 * @param context
	 * 			context : 어플리케이션의 context
	 * @param TAG
	 * 			TAG : 로그의 TAG
	 * @param msg
	 * 			msg : 출력될 로그내용
	 * @param level
	 * 			level : 로그 타입(0=e, 1=w, 2=i, 3=d, 4=v)
	 */		
	public static void log(Context context, final String TAG, final String msg, final int level) {
		writeLog(context, TAG, msg, level, true);
	}

	public static void log(Context context, final String TAG, final String msg, final int level, boolean isRelease) {
		writeLog(context, TAG, msg, level, isRelease);
	}
	
	/**
	 * Any lookup failure, including the package not being installed, sets state 1, and later calls
	 * return the cached value without asking the package manager again.
	 */
	public static int getDebugState(Context context) {
		try {
			if(debugState > 0) {
				return debugState;
			}
			
			context.getPackageManager().getApplicationInfo("com.igaworks.adpopcorn.debug", 0);
            debugState = 2;
        } catch (Exception e) {
        	debugState = 1;
        }
		
		return debugState;
	}
	
	public static void writeLog(Context context, final String TAG, final String msg, final int level, boolean isRelease) {
    	try {
    		int debugState = getDebugState(context);
    		
    	    // If the meta-data key is absent, logEnable stays null and this lookup repeats on
    	    // every call.
    	    if(logEnable == null) {
    	    	appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
    	    	if(appInfo.metaData != null) logEnable = (String)appInfo.metaData.get("liveops_log_enable");
    	    }
    	    
	    	// With state 2 both the release gate here and the disable gate below are skipped.
	    	if(!(debugState >= 2)) {
	    		if(isRelease) {
	    			String loggerTest = null;
	    			try {
	    				appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
	    				if(appInfo.metaData != null) loggerTest = (String)appInfo.metaData.get("liveops_logger_mode");
	    			}
	    			catch(PackageManager.NameNotFoundException e) {}
	    			
	    			if(loggerTest == null) { // Logger Test Mode가 아닐때
	    				return; // 출력 안함.
	    			} else if(loggerTest.equals("test")) { // Logger Test Mode일때,
	    				// 아래 로직을 수행해서 로그를 출력함.
	    			} else {
	    				return; // 출력 안함.
	    			}
	    		}
	    	} 
	    	
	    	if(logEnable != null) {
		    	if(logEnable.equals("disable")) {
		    		if(!(getDebugState(context) >= 2)) {
		    			return;
		    		}
	    		}
	    	}

    		// Levels outside 0 to 4 print nothing.
    		switch(level){
	        case 0:
	        	Log.e(TAG, msg);
	            break;
	        case 1:
	        	Log.w(TAG, msg);
	            break;
	        case 2:
	        	Log.i(TAG, msg);
	            break;
	        case 3:
	        	Log.d(TAG, msg);
	            break;
	        case 4:
	        	Log.v(TAG, msg);
	            break;
	        default:
	            break;   
	        }
		} catch(Exception e) {
	        e.printStackTrace();
	        Log.e("LiveOpsLogger", "LiveOpsLogger Logging Error");
	    }
    }	
	
}
