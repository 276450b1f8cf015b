/*
 * Creates the SQLite table PopupCpHistory, which records popup campaign history and holds at most
 * one row per space_key and campaign_id pair, because inserting a duplicate pair replaces the old
 * row.
 */
package com.igaworks.liveops.storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.text.SimpleDateFormat;

public class PopupCpHistoryDbHelper extends SQLiteOpenHelper {

    /**
     * Shared static formatter for the pattern yyyy-MM-dd HH:mm:ss.
     */
    public static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * Fourteen %s slots: onCreate fills the twelve column names in order, then repeats space_key
     * and campaign_id for the UNIQUE clause.
     */
    private static String creatTableSql = "create table PopupCpHistory (" +
            "%s integer primary key autoincrement, " + // KEY_ROWID
            "%s text not null, " + // KEY_SPACE_KEY
            "%s text not null, " + // KEY_CAMPAIGN_ID
            "%s integer not null, " + // KEY_NOTICE_COUNT
            "%s text not null, " + // KEY_LAST_TIME_SHOWN
            "%s text not null," + // KEY_TODAY_NOTICE_HISTORY
            "%s integer not null, " + // KEY_SHOW_TODAY_ONLY
            "%s integer not null, " + // KEY_IS_DO_CONVERSION_TRUE
            "%s integer not null, " + // KEY_IS_FIRST_TIME_IMPRESSION
            "%s integer not null, " + // KEY_NOTICE_SESSION_COUNT
            "%s integer not null, " + // KEY_PREVIOUS_SESSION_INDEX
            "%s integer not null," + // KEY_PREVIOUS_START_SESSION_TIME
            "UNIQUE(%s, %s) ON CONFLICT REPLACE" +
    ")";

    /**
     * newVersion is compared with the version stored in the database, and a higher value triggers
     * onUpgrade.
     */
    public PopupCpHistoryDbHelper(Context context, String database, SQLiteDatabase.CursorFactory nullFactory, int newVersion) {
        super(context, database, nullFactory, newVersion);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {

        sqLiteDatabase.execSQL(String.format(
                creatTableSql,
                "_id",
                "space_key",
                "campaign_id",
                "notice_count",
                "last_time_shown",
                "today_notice_history",
                "show_today_only",
                "isDoConversionTrue",
                "is_first_time_impresssion",
                "noticeSessionCount",
                "previous_sessionIndex",
                "previous_start_session_time",
                "space_key", "campaign_id"));
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        // Any upgrade drops the table and rebuilds it empty, so stored history is lost rather than
        // migrated.
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS PopupCpHistory");
        onCreate(sqLiteDatabase);
    }
}
