/*
 * Shares one writable SQLiteDatabase among callers and counts how many are using it. initialize
 * must run before getInstance, and each openDatabase or getDatabase call must be matched by one
 * closeDatabase.
 */
package com.igaworks.liveops.storage;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.concurrent.atomic.AtomicInteger;

public class DatabaseManager {
	// Number of open users; the database is closed when the last one releases it
	private AtomicInteger refCount = new AtomicInteger();
	private SQLiteDatabase database;
	private static SQLiteOpenHelper helper;
	private static DatabaseManager instance;

	/**
	 * Only the first call stores its helper; later calls leave the existing helper in place.
	 */
	public static synchronized void initialize(SQLiteOpenHelper helper) {
		if (instance == null) {
			instance = new DatabaseManager();
			DatabaseManager.helper = helper;
		}
	}

	public static synchronized DatabaseManager getInstance() {
		if (instance == null) {
			throw new IllegalStateException(DatabaseManager.class
					.getSimpleName() + " is not initialized, call initializeInstance(..) method first.");
		}
		return instance;
	}

	public synchronized SQLiteDatabase getDatabase() {
		return openDatabase();
	}

	public synchronized SQLiteDatabase openDatabase() {
		// Only the caller that moves the count from 0 to 1 asks the helper for the database; later
		// callers get the same object.
		if (refCount.incrementAndGet() == 1) {
			database = helper.getWritableDatabase();
		}
		return database;
	}

	public synchronized void closeDatabase() {
		// Example: two opens take the count to 2; the first close brings it to 1 and leaves the
		// database open, and the second reaches 0 and closes it.
		if (refCount.decrementAndGet() == 0) {
			database.close();
		}
	}
}
