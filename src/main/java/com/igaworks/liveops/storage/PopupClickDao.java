/*
 * Stores popup conversions as strings in a private SharedPreferences file, one per key, and hands
 * them all out at once, emptying the file as they are taken.
 */
package com.igaworks.liveops.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.ArrayList;
import java.util.Map;

public class PopupClickDao {
	/**
	 * Looks the file up on every call instead of holding it in a field.
	 */
	public static SharedPreferences getPrefs(Context context) {
		return context.getSharedPreferences("popupClickDao", Context.MODE_PRIVATE);
	}

	/**
	 * One entry per key. A later call with the same key overwrites the stored conversion.
	 */
	public static void putConversion(Context context, String key, String conversion) {

		SharedPreferences sp = getPrefs(context);
		SharedPreferences.Editor editor = sp.edit();

		editor.putString(key, conversion);
		editor.commit();
	}

	/**
	 * Returns every stored value in no set order and empties the file in finally, so the entries
	 * are gone even when reading fails and null is returned.
	 */
	public static ArrayList<String> takeAllConversions(Context context) {

		ArrayList<String> res;

		try {
			SharedPreferences sp = getPrefs(context);


			Map<String, String> result = (Map<String, String>) sp.getAll();

			res = new ArrayList<String>(result.values());

		} catch (Exception e) {
			e.printStackTrace();
			Log.e("LiveOps", "getRestoreConversionList Error: " + e.getMessage());
			res = null;
		} finally {
			try {
				SharedPreferences sp = getPrefs(context);
				SharedPreferences.Editor editor = sp.edit();

				editor.clear();
				// apply hands the write off, so the clear is visible in memory at once but saved
				// later.
				editor.apply();

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return res;

	}
}
