/*
 * Records, for each space key and campaign id, how often and when a popup campaign was shown, in
 * table PopupCpHistory of a SQLite file reached through DatabaseManager. getCampaignHistory reads
 * a row synchronously on the caller's thread and maps it into a PopupConfig, returning null when
 * there is none. The insert and update methods each start a new thread and write from there, so
 * they return before the write happens and report no result. Every method takes the shared
 * database with getDatabase and calls closeDatabase on both its success and exception paths,
 * keeping DatabaseManager's open count balanced.
 */
package com.igaworks.liveops.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.igaworks.common.IgawCommon;
import com.igaworks.liveops.model.PopupConfig;
import com.igaworks.liveops.pushservice.GcmPushService;
import com.igaworks.liveops.util.LiveOpsLogger;

public class PopupHistoryStore {

	private static PopupHistoryStore instance;

	/**
	 * The first call's Context builds the store and its database setup; later calls only fill in
	 * IgawCommon's app context if it is still null.
	 */
	public static PopupHistoryStore getInstance(Context context) {
		if (instance == null)
			instance = new PopupHistoryStore(context);
		if(IgawCommon.getAppContext() == null){
			IgawCommon.setAppContext(context);
		}
		return instance;
	}

	private PopupHistoryStore(Context context) {
		try {
			// Registers the helper for livepopup.db at schema version 4 with DatabaseManager; any
			// exception is printed and swallowed, so construction itself does not fail.
			DatabaseManager.initialize(new PopupCpHistoryDbHelper(context,
					"livepopup.db", null,
					4));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public PopupConfig getCampaignHistory(String spaceKey, String campaignKey) {
		SQLiteDatabase database = DatabaseManager.getInstance().getDatabase();
		Cursor cur = null;
		try {
			// A distinct query on both keys; the order of the column list fixes the indexes 0 to
			// 11 read below.
			cur = database.query(
					true,
					"PopupCpHistory",
					new String[] { "_id", "space_key", "campaign_id",
							"notice_count", "last_time_shown",
							"today_notice_history", "show_today_only",
							"isDoConversionTrue", "is_first_time_impresssion",
							"noticeSessionCount", "previous_sessionIndex",
							"previous_start_session_time" },
					"space_key=?" + " AND " + "campaign_id=?",
					new String[] { String.valueOf(spaceKey), String.valueOf(campaignKey) },
					null, null, null, null);
			
			// No matching row: the cursor is closed and the database released before null is
			// returned, as on the other exits.
			if (cur.getCount() == 0 || !cur.moveToFirst()){
				if (cur != null && !cur.isClosed())
					cur.close();
				DatabaseManager.getInstance().closeDatabase();
				
				LiveOpsLogger.log(IgawCommon.getAppContext(), "LiveOps", "Result is NULL when Getting campaign history at spaceKey = "+spaceKey+" and campaginKey = "+campaignKey, 2, true);
				return null;
			}
			if (cur != null)
			cur.moveToFirst();

			PopupConfig model = new PopupConfig();

			// _id is read as text and parsed, so a non-numeric value throws and ends in the catch,
			// which returns null.
			model.setId(Integer.parseInt(cur.getString(0)));
			model.setSpaceKey(cur.getString(1));
			model.setCampaignId(cur.getString(2));
			model.setNoticeCount(cur.getInt(3));
			model.setLastTimeShown(cur.getString(4));
			model.setTodayNoticeHistory(cur.getString(5));
			model.setShowTodayOnly(cur.getInt(6));
			model.setDoConversionTrue(cur.getInt(7));
			model.setFirstTimeImpression(cur.getInt(8));
			model.setNoticeSessionCount(cur.getInt(9));
			model.setPreviousSessionIndex(cur.getInt(10));
			model.setPreviousStartSessionTime(cur.getLong(11));

			if (cur != null && !cur.isClosed())
				cur.close();
			DatabaseManager.getInstance().closeDatabase();
			LiveOpsLogger.log(IgawCommon.getAppContext(), "LiveOps", "Get campaign history at spaceKey = "+spaceKey+" and campaginKey = "+campaignKey, 2, true);
			return model;
		} catch (Exception e) {
			if (cur != null && !cur.isClosed())
				cur.close();
			e.printStackTrace();
			Log.e("LiveOps",
					"Error: " + e.getMessage().toString());
			DatabaseManager.getInstance().closeDatabase();
			return null;
		}
	}

	public void insertHistory(final String spaceKey, final String campaignKey,
			final String lastShown, final String todayHistory) {

		new Thread(new Runnable() {
			@Override
			public void run() {
				// The database is fetched inside the worker thread, so the open count rises only
				// while the insert runs.
				SQLiteDatabase database = DatabaseManager.getInstance()
						.getDatabase();
				try {

					// A new row starts as a first showing: notice and session counts of 1,
					// show_today_only and first impression set to 1, conversion flag 0, plus the
					// GcmPushService session index and start time as read when this thread runs.
					ContentValues initialValues = new ContentValues();
					initialValues.put("space_key", spaceKey);
					initialValues.put("campaign_id", campaignKey);
					initialValues.put("notice_count", 1);
					initialValues.put("last_time_shown", lastShown);
					initialValues.put("today_notice_history", todayHistory);
					initialValues.put("show_today_only", 1);
					initialValues.put("isDoConversionTrue", 0);
					initialValues.put("is_first_time_impresssion", 1);
					initialValues.put("noticeSessionCount", 1);
					initialValues.put("previous_sessionIndex", GcmPushService.sessionIndex);
					initialValues.put("previous_start_session_time", GcmPushService.sessionStartedAt);
					
					long inserted = database.insert("PopupCpHistory", null, initialValues);
					// insert returns the new row id, or -1 on failure, so only a positive id is
					// logged as success.
					if (inserted > 0)
						LiveOpsLogger.writeLog(
								IgawCommon.getAppContext(),
								"LiveOps",
								"Successful added campaign history at spaceKey = "
										+ spaceKey + ", campaignkey = "
										+ campaignKey,
								2, true);
					else
						Log.e("LiveOps",
								"Fail to add campaign history at spaceKey = "
										+ spaceKey + ", campaignkey = "
										+ campaignKey);

					DatabaseManager.getInstance().closeDatabase();
				} catch (Exception e) {
					Log.e("LiveOps",
							"Error: " + e.getMessage().toString());
					DatabaseManager.getInstance().closeDatabase();
				}
			}
		}).start();
	}

	public void updateHistory(final String spaceKey, final String campaignKey,
			final int noticeCount, final String lastShown,
			final String todayHistory, final int sessionTimes) {

		new Thread(new Runnable() {
			@Override
			public void run() {

				SQLiteDatabase database = DatabaseManager.getInstance()
						.getDatabase();
				try {
					// Replaces the counters and time fields with the caller's values and refreshes
					// the session snapshot; show_today_only, the conversion flag and the
					// first-impression flag keep their stored values.
					ContentValues values = new ContentValues();
					values.put("notice_count", noticeCount);
					values.put("last_time_shown", lastShown);
					values.put("today_notice_history", todayHistory);
					values.put("noticeSessionCount", sessionTimes);
					values.put("previous_sessionIndex", GcmPushService.sessionIndex);
					values.put("previous_start_session_time", GcmPushService.sessionStartedAt);

					long result = database.update(
							"PopupCpHistory", values,
							"space_key=?" + " AND " + "campaign_id=?",
							new String[] { String.valueOf(spaceKey), String.valueOf(campaignKey) });

					// Exactly one changed row counts as success; 0 rows (no such history) or
					// several matching rows are logged as an error, and the update is not undone.
					if (result == 1)
						LiveOpsLogger.writeLog(
								IgawCommon.getAppContext(),
								"LiveOps",
								"Successfully Updated campaign history at spaceKey = "
										+ spaceKey + ", campaignkey = "
										+ campaignKey,
								2, true);
					else
						Log.e("LiveOps",
								"Error when Updating campaign history at spaceKey = "
										+ spaceKey + ", campaignkey = "
										+ campaignKey);
					DatabaseManager.getInstance().closeDatabase();
				} catch (Exception e) {
					Log.e("LiveOps",
							"Error: " + e.getMessage().toString());
					DatabaseManager.getInstance().closeDatabase();
				}
			}
		}).start();
	}

	public void updateShowTodayOnly(final String spaceKey,
			final String campaignKey, final int showTodayOnly) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				/*
				 * check database at first, the history may be deleted
				 */
				if(IgawCommon.getAppContext() == null){
					Log.w("LiveOps", "Context is null. Pls check your IgawCommon SDK integration code");
					return;
				}
				PopupHistoryStore store = PopupHistoryStore
						.getInstance(IgawCommon.getAppContext());
				// This lookup opens and closes the database on its own; when it finds no row, the
				// method returns before taking the database, so nothing needs releasing.
				PopupConfig model = store.getCampaignHistory(spaceKey,
						campaignKey);

				if (model == null)
					return;

				SQLiteDatabase database = DatabaseManager.getInstance()
						.getDatabase();
				try {
					ContentValues values = new ContentValues();
					// Only show_today_only changes; the log reports 1 as True and any other value
					// as False.
					values.put("show_today_only", showTodayOnly);

					long result = database.update(
							"PopupCpHistory", values,
							"space_key=?" + " AND " + "campaign_id=?",
							new String[] { String.valueOf(spaceKey), String.valueOf(campaignKey) });

					if (result == 1)
						LiveOpsLogger.writeLog(
								IgawCommon.getAppContext(),
								"LiveOps",
								"Successfully Updated shownOnlyToday Option to "
										+ ((showTodayOnly == 1) ? "True"
												: "False") + "  at spaceKey = "
										+ spaceKey + ", campaignkey = "
										+ campaignKey, 2, true);
					else
						Log.w("LiveOps",
								"Error when Updating shownOnlyToday Option to "
										+ ((showTodayOnly == 1) ? "True"
												: "False")
										+ " at spaceKey = " + spaceKey
										+ ", campaignkey = " + campaignKey);
					DatabaseManager.getInstance().closeDatabase();
				} catch (Exception e) {
					Log.e("LiveOps",
							"Error: " + e.getMessage().toString());
					DatabaseManager.getInstance().closeDatabase();
				}
			}
		}).start();
	}

	public void updateConversionDone(final String spaceKey,
			final String campaignKey) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				SQLiteDatabase database = DatabaseManager.getInstance()
						.getDatabase();
				try {
					ContentValues values = new ContentValues();
					// Sets the conversion flag to 1 on the matching row; as with the other
					// updates, success means exactly one row changed.
					values.put("isDoConversionTrue", 1);

					long result = database.update(
							"PopupCpHistory", values,
							"space_key=?" + " AND " + "campaign_id=?",
							new String[] { String.valueOf(spaceKey), String.valueOf(campaignKey) });

					if (result == 1)
						LiveOpsLogger
								.writeLog(
										IgawCommon.getAppContext(),
										"LiveOps",
										"Successfully Updated DO_CONVERSION_TRUE at spaceKey = "
												+ spaceKey
												+ ", campaignkey = "
												+ campaignKey,
										2, true);
					else
						Log.e("LiveOps",
								"Error when Updating DO_CONVERSION_TRUE Option at spaceKey = "
										+ spaceKey + ", campaignkey = "
										+ campaignKey);
					DatabaseManager.getInstance().closeDatabase();
				} catch (Exception e) {
					Log.e("LiveOps",
							"Error: " + e.getMessage().toString());
					DatabaseManager.getInstance().closeDatabase();
				}
			}
		}).start();

	}
	
}
