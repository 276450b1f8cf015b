/*
 * Keeps LiveOps SDK settings and state in one private SharedPreferences file through a lazily
 * created singleton that caches the file handle and a single editor. Getters read straight from
 * the cached file and fall back to a fixed default for each key when the key is absent. Setters
 * stage values on the shared editor and write them with commit or apply. Some setters run on the
 * caller's thread, some on SdkExecutor.executor and some on a fresh Thread. A write that is handed
 * off may land after the setter returns, so a getter called right after can still see the old
 * value.
 */
package com.igaworks.liveops.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.igaworks.SdkExecutor;
import com.igaworks.liveops.util.LiveOpsLogger;

public class LiveOpsPrefs {

    private final static String LIVEOPS_COMMON_SHARE_PREFS = "Igaworks_Liveops_Common_SharePrefs";

    /**
     * Created on the first getInstance call; every caller then shares it, and with it the cached
     * prefs and editor.
     */
    private static LiveOpsPrefs instance;
    private SharedPreferences prefs;
    /**
     * One editor is reused by every setter, so values put by one setter stay pending until the
     * next commit or apply from any setter, which writes them all.
     */
    private SharedPreferences.Editor editor;

    private LiveOpsPrefs () {}

    public static LiveOpsPrefs getInstance() {
        // Plain null check with no synchronization; later calls return the object made here.
        if (instance == null) {
            instance = new LiveOpsPrefs();
        }
        return instance;
    }

    /**
     * The first Context passed opens the file. Later calls reuse that handle whatever Context they
     * pass.
     */
    private SharedPreferences getPrefs(Context context) {
        if (prefs == null) {
            prefs = context.getSharedPreferences(LIVEOPS_COMMON_SHARE_PREFS, Context.MODE_PRIVATE);
        }
        return prefs;
    }

    /**
     * Built from getPrefs on first use, so it edits whichever file the first Context opened.
     */
    private SharedPreferences.Editor getEditor(Context context) {
        if (editor == null) {
            editor = getPrefs(context).edit();
        }
        return editor;
    }

    public String getNotiIconName(Context context) {
        return getPrefs(context).getString("noti_ic_name", "");
    }

    public int getIconBackgroundColor(Context context) {
        // Returns -1 when no color is stored.
        return getPrefs(context).getInt("IconBackgroundColor", -1);
    }

    public String getLargeNotiIconName(Context context) {
        return getPrefs(context).getString("large_noti_ic_name", "");
    }

    public boolean isCustomNotification(Context context) {
        return getPrefs(context).getBoolean("customNotification", false);
    }

	public boolean hasTemporaryGcmPushEnable(Context context) {
        // Checks presence, not value, so a stored false still counts as set.
        return getPrefs(context).contains("is_enable_gcm_push_temporory");
    }

	public void clearTemporaryGcmPushEnable(final Context context) {
		// Returns at once; the key is removed, and its value logged, only if it is present, and
		// any exception is caught and logged instead of reaching the caller.
		SdkExecutor.executor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					SharedPreferences prefs = getPrefs(context);

					if (prefs.contains("is_enable_gcm_push_temporory")) {
						boolean enable = prefs.getBoolean("is_enable_gcm_push_temporory", false);
						LiveOpsLogger.log(context, "LiveOps", "Successfull update enable gcm service = " + enable,
								3, false);
						SharedPreferences.Editor editor = getEditor(context);
						editor.remove("is_enable_gcm_push_temporory");
						// apply hands the disk write off, so the removal is visible in memory when
						// run finishes but may reach the file later.
						editor.apply();
					}
				} catch (Exception e) {
					Log.e("LiveOps", "clearTemportyGcmPushEnable Error: " + e.getMessage());
				}
			}
		});
    }

	public void setTemporaryGcmPushEnable(final Context context, final boolean enable) {
		SdkExecutor.executor.execute(new Runnable() {
			@Override
			public void run() {
				// Both calls get the same cached editor, so the put and the commit act on one
				// pending edit.
				getEditor(context).putBoolean("is_enable_gcm_push_temporory", enable);
				getEditor(context).commit();
			}
		});
    }

    public boolean hasLocalPushEnablePersistent(Context context) {
        return getPrefs(context).contains("local_push_enable_persistent");
    }

    public boolean isLocalPushEnablePersistent(Context context) {
        // Defaults to true, so an unset value reads as enabled; hasLocalPushEnablePersistent tells
        // unset from a stored true.
        return getPrefs(context).getBoolean("local_push_enable_persistent", true);
    }

	public void setLocalPushEnablePersistent(final Context context, final boolean value) {
		SdkExecutor.executor.execute(new Runnable() {
			@Override
			public void run() {
				getEditor(context).putBoolean("local_push_enable_persistent", value);
				getEditor(context).apply();
			}
		});
    }

    public String getGcmRegistrationId(Context context) {
        return getPrefs(context).getString("GCM_RegistrationId", "");
    }

    public void setGcmRegistrationId(final Context context, final String gcmRegistrationId) {
        // Each call starts its own Thread rather than using SdkExecutor.executor, so after two
        // quick calls the order in which their commits finish is not fixed.
        new Thread(new Runnable() {
            @Override
            public void run() {
                getEditor(context).putString("GCM_RegistrationId", gcmRegistrationId);
                getEditor(context).commit();
            }
        }).start();
    }

    public String getLatestRegistrationId(Context context) {
        return getPrefs(context).getString("latest_registartionID", "");
    }

    public void setLatestRegistrationId(final Context context, final String latestRegistrationId) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                getEditor(context).putString("latest_registartionID", latestRegistrationId);
                getEditor(context).commit();
            }
        }).start();
    }

    public String getUserId(Context context) {
        return getPrefs(context).getString("User_ID", "");
    }

	public void setUserId(final Context context, final String userId) {
		SdkExecutor.executor.execute(new Runnable() {
			@Override
			public void run() {
				getEditor(context).putString("User_ID", userId);
				getEditor(context).commit();
			}
		});
    }

    public int getAppVersion(Context context) {
        // Returns 0 when no version has been stored.
        return getPrefs(context).getInt("App_Version", 0);
    }

	public void setAppVersion(final Context context, final int appVersion) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				getEditor(context).putInt("App_Version", appVersion);
				getEditor(context).commit();
			}
		}).start();
    }

    public boolean isRegisteredOnLiveOps(Context context) {
        return getPrefs(context).getBoolean("IsRegisteredOnLiveOps", false);
    }

    /**
     * Writes on the calling thread; commit returns only after the write is done.
     */
    public void setRegisteredOnLiveOps(Context context, boolean isRegisteredOnLiveOps) {
        getEditor(context).putBoolean("IsRegisteredOnLiveOps", isRegisteredOnLiveOps);
        getEditor(context).commit();
    }

    public long getRegisteredOnLiveOpsExpire(Context context) {
        // Returns 0 when no expiry has been stored.
        return getPrefs(context).getLong("IsRegisteredOnLiveOpsExpire", 0);
    }

	public void setRegisteredOnLiveOpsExpire(final Context context, final long expire) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				getEditor(context).putLong("IsRegisteredOnLiveOpsExpire", expire);
				getEditor(context).commit();
			}
		}).start();
    }

    public String getAdid(Context context) {
        return getPrefs(context).getString("adid", "");
    }

    /**
     * Runs on the caller's thread like setRegisteredOnLiveOps, unlike the threaded setters above.
     */
    public void setAdid(Context context, String adid) {
        getEditor(context).putString("adid", adid);
        getEditor(context).commit();
    }

    public long getEndTimer(Context context) {
        return getPrefs(context).getLong("endTimer", 0);
    }

    public void setEndTimer(Context context, long endTimer) {
        getEditor(context).putLong("endTimer", endTimer);
        getEditor(context).commit();
    }

    public long getStartSessionTime(Context context) {
        return getPrefs(context).getLong("Start_session_time", 0);
    }

    public int getSessionIndex(Context context) {
		return getPrefs(context).getInt("sessionIndex", 0);
	}

	/**
	 * The three puts share one commit, so the session index, start time and end timer are stored
	 * together; setEndTimer updates only the last of them.
	 */
	public void saveSessionState(Context context, int sessionIndex, long startSessionTime, long endTimer) {
        getEditor(context).putInt("sessionIndex", sessionIndex);
		getEditor(context).putLong("Start_session_time", startSessionTime);
        getEditor(context).putLong("endTimer", endTimer);
        getEditor(context).commit();
    }

    public int getPriority(Context context) {
        return getPrefs(context).getInt("priority", 0);
    }

    public int getVisibility(Context context) {
        return getPrefs(context).getInt("visibility", 0);
    }

    public boolean isUseStacking(Context context) {
        return getPrefs(context).getBoolean("use_Stacking", false);
    }

    public boolean isUseTitleForStacking(Context context) {
        // Defaults to true, while isUseStacking defaults to false.
        return getPrefs(context).getBoolean("useTitleForStacking", true);
    }

    public String getContentTitle(Context context) {
        return getPrefs(context).getString("ContentTitle", "");
    }

    public String getContentText(Context context) {
        return getPrefs(context).getString("contentText", "");
    }

    public String getBigContentTitle(Context context) {
        return getPrefs(context).getString("bigContentTitle", "");
    }

    public String getSummaryText(Context context) {
        return getPrefs(context).getString("SummaryText", "");
    }
}
