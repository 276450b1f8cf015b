/*
 * Keeps a single pending conversion retry in a private SharedPreferences file: a retry counter
 * plus the conversion and sub-conversion keys. The getters read on the caller's thread, while
 * saveRetry and clearCache hand their work to one writer thread that uses a shared, lazily created
 * Editor. The file holds nothing but this retry entry, so hasRetryData treats any stored key as
 * pending data, and clearCache returns the store to its empty state.
 */
package com.igaworks.liveops.storage;

import android.content.Context;
import android.content.SharedPreferences;

import com.igaworks.liveops.util.LiveOpsLogger;

import java.util.Collection;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ConversionRetryStore {
	private static ConversionRetryStore instance;

	public static ConversionRetryStore getInstance() {
		if(instance == null){
			instance = new ConversionRetryStore();
		}
		return instance;
	}

	/**
	 * Both are cached on first use with whichever Context arrives first; Contexts passed in later
	 * calls are not used to open them again.
	 */
	private SharedPreferences prefs;
	private SharedPreferences.Editor editor;
	// Saves and clears run one at a time, in the order they were called.
	private final ExecutorService writer = Executors.newSingleThreadExecutor();

	private ConversionRetryStore() {
	}

	private SharedPreferences getPrefs(final Context context) {
		if (prefs == null) {
			prefs = context.getSharedPreferences("LiveOps_Restore_Conversion", Context.MODE_PRIVATE);
		}
		return prefs;
	}

	private SharedPreferences.Editor getEditor(final Context context) {
		if (editor == null) {
			editor = getPrefs(context).edit();
		}
		return editor;
	}

	/**
	 * True when the file holds at least one key: after one saveRetry it holds three, and after
	 * clearCache it holds none.
	 */
	public boolean hasRetryData(Context context) {
		SharedPreferences prefs = getPrefs(context);
		Collection<?> list = prefs.getAll().values();
		int count = list.size();
		if (count > 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Returns 0 when no retry has been saved, or after clearCache.
	 */
	public int getRetryTime(Context context) {
		SharedPreferences prefs = getPrefs(context);
		int retryTime = prefs.getInt("retry_time_key", 0);
		return retryTime;
	}

	/**
	 * Returns -101 when no conversion key is stored, for example before any saveRetry or after
	 * clearCache.
	 */
	public long getConversionKey(Context context) {
		SharedPreferences prefs = getPrefs(context);
		long conversionKey = prefs.getLong("conversion_key", -101L);
		return conversionKey;
	}

	/**
	 * Same -101 default as getConversionKey when nothing is stored.
	 */
	public long getSubConversionKey(Context context) {
		SharedPreferences prefs = getPrefs(context);
		long subConversionKey = prefs.getLong("sub_conversion_key", -101L);
		return subConversionKey;
	}

	/**
	 * Each call adds one to the stored count, so the first save stores 1 and the second stores 2.
	 * It runs on the store's writer thread.
	 */
	public void saveRetry(final Context context, final long conversionKey, final long subConversionKey) {
		writer.execute(new Runnable() {
			@Override
			public void run() {
				// The count is read inside the task on the single writer thread, so two saves
				// queued back to back see each other's result instead of both reading the same old
				// value.
				int retryTime = getRetryTime(context) + 1;
				getEditor(context).putInt("retry_time_key", retryTime);
				getEditor(context).putLong("conversion_key", conversionKey);
				getEditor(context).putLong("sub_conversion_key", subConversionKey);
				// commit writes synchronously on the writer thread, so the next queued task reads
				// the updated count.
				getEditor(context).commit();
				LiveOpsLogger.writeLog(context, "LiveOps", "Retry send conversion >> retry time: " + retryTime, 3, true);
			}
		});
	}

	public void clearCache(final Context context) {
		writer.execute(new Runnable() {
			@Override
			public void run() {
				// clear removes every key, including the counter, so the next saveRetry stores 1
				// again.
				getEditor(context).clear();
				getEditor(context).commit();
				LiveOpsLogger.writeLog(context, "LiveOps", "Clear conversion cached", 3, true);
			}
		});
	}

}
