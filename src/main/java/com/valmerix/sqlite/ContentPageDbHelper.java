package com.valmerix.sqlite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Holds the content page, discussion list and question list tables of ContentPageProvider, under
 * its own database name and version. The offline copy is rebuilt when the version rises.
 */
public class ContentPageDbHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "offline_content_page.db";
    /**
     * Raising this number makes onUpgrade drop and recreate all three tables, which discards every
     * offline row.
     */
    private static final int DATABASE_VERSION = 1;

    public ContentPageDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // content_id, list_name and post_id are plain text columns with no unique constraint, so
        // one key can sit in more than one row.
        db.execSQL("CREATE TABLE offline_content (_id INTEGER PRIMARY KEY, content_id TEXT, "
                + "content_page_data TEXT)");
        db.execSQL("CREATE TABLE offline_discuss_list (_id INTEGER PRIMARY KEY, list_name TEXT, "
                + "list_data TEXT)");
        db.execSQL("CREATE TABLE offline_question_list (_id INTEGER PRIMARY KEY, post_id TEXT, "
                + "post_data TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The drop list must name every table onCreate makes, because a table left standing would
        // make its CREATE TABLE fail.
        db.execSQL("DROP TABLE IF EXISTS offline_content");
        db.execSQL("DROP TABLE IF EXISTS offline_discuss_list");
        db.execSQL("DROP TABLE IF EXISTS offline_question_list");
        onCreate(db);
    }
}
