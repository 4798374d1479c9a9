/*
 * Exposes three SQLite tables, offline_feed, offline_doc_video and offline_question, through one
 * content authority. Each table can be reached as a whole collection or as a single row addressed
 * by its numeric _id. Every operation first matches the URI against the static matcher, then picks
 * the table. For single-row codes it also swaps the caller's selection for an _id filter built
 * from the last path segment. The dbHelper field is built in onCreate and shared by every
 * operation, so all CRUD calls rely on onCreate having run first. Writes notify the content
 * resolver on the request URI when rows change, and query registers that same URI on its cursor so
 * observers hear those writes.
 */
package com.valmerix.sqlite;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

public class ActivityFeedProvider extends ContentProvider {

    /**
     * Maps each supported path under the com.valmerix.gmatactivity_feed authority to an int code:
     * 100/101 for offline_feed, 300/301 for offline_doc_video and 500/501 for offline_question,
     * where the code ending in 1 is the single-row path. Any other URI gives NO_MATCH (-1), which
     * every switch below sends to its default branch.
     */
    public static final UriMatcher uriMatcher;
    /**
     * Assigned in onCreate and reused by every call; it is null until then.
     */
    public ActivityFeedDbHelper dbHelper;

    static {
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

        uriMatcher.addURI("com.valmerix.gmatactivity_feed", "activity_feed_offline", 100);
        // The '*' wildcard accepts any segment text, but every handler reads that segment with
        // ContentUris.parseId, so only a segment that parses as a long, such as '7', leads to a
        // row lookup.
        uriMatcher.addURI("com.valmerix.gmatactivity_feed", "activity_feed_offline/*", 101);

        uriMatcher.addURI("com.valmerix.gmatactivity_feed", "timeline_doc_video", 300);
        // '#' accepts digits only, so .../timeline_doc_video/abc does not match and ends in the
        // default branch of each method.
        uriMatcher.addURI("com.valmerix.gmatactivity_feed", "timeline_doc_video/#", 301);

        uriMatcher.addURI("com.valmerix.gmatactivity_feed", "timeline_question", 500);
        uriMatcher.addURI("com.valmerix.gmatactivity_feed", "timeline_question/#", 501);

    }

    public ActivityFeedProvider() {
    }

    /**
     * The writable database is opened before the URI is checked, so even an unsupported URI opens
     * it before the IllegalArgumentException is thrown.
     */
    @Override
    public final int delete(Uri uri, String selection, String[] selectionArgs) {

        SQLiteDatabase db = dbHelper.getWritableDatabase();

        int deletedRows;
        switch (uriMatcher.match(uri)) {
            // Collection codes pass the caller's selection straight through; SQLiteDatabase.delete
            // with a null selection removes every row in the table and returns that count.
            case 100:
                deletedRows = db.delete(
                        "offline_feed",
                        selection,
                        selectionArgs
                );
                break;
            case 101:
                // Single-row codes discard any caller selection and arguments, e.g.
                // .../activity_feed_offline/7 becomes _id=? with ["7"], so only that row can be
                // deleted.
                selection = "_id=?";
                selectionArgs = new String[]{String.valueOf(ContentUris.parseId(uri))};
                deletedRows = db.delete(
                        "offline_feed",
                        selection,
                        selectionArgs
                );
                break;
            case 300:
                deletedRows = db.delete(
                        "offline_doc_video",
                        selection,
                        selectionArgs
                );
                break;
            case 301:
                selection = "_id=?";
                selectionArgs = new String[]{String.valueOf(ContentUris.parseId(uri))};
                deletedRows = db.delete(
                        "offline_doc_video",
                        selection,
                        selectionArgs
                );
                break;
            case 500:
                deletedRows = db.delete(
                        "offline_question",
                        selection,
                        selectionArgs
                );
                break;
            case 501:
                selection = "_id=?";
                selectionArgs = new String[]{String.valueOf(ContentUris.parseId(uri))};
                deletedRows = db.delete(
                        "offline_question",
                        selection,
                        selectionArgs
                );
                break;
            default:
                throw new IllegalArgumentException("Deletion is not supported for " + uri);
        }

        // Observers are notified only when at least one row was removed, so deleting a missing _id
        // returns 0 without a notification.
        if (deletedRows != 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }

        return deletedRows;
    }

    /**
     * Collection codes return a vnd.android.cursor.dir type and single-row codes a
     * vnd.android.cursor.item type, each ending in the path's first segment; an unknown URI throws
     * IllegalStateException instead of returning null.
     */
    @Override
    public final String getType(Uri uri) {
        int match = uriMatcher.match(uri);
        switch (match) {
            case 100:
                return "vnd.android.cursor.dir/com.valmerix.gmatactivity_feed/activity_feed_offline";
            case 101:
                return "vnd.android.cursor.item/com.valmerix.gmatactivity_feed/activity_feed_offline";
            case 300:
                return "vnd.android.cursor.dir/com.valmerix.gmatactivity_feed/timeline_doc_video";
            case 301:
                return "vnd.android.cursor.item/com.valmerix.gmatactivity_feed/timeline_doc_video";
            case 500:
                return "vnd.android.cursor.dir/com.valmerix.gmatactivity_feed/timeline_question";
            case 501:
                return "vnd.android.cursor.item/com.valmerix.gmatactivity_feed/timeline_question";
            default:
                throw new IllegalStateException("Unknown URI " + uri + " with match " + match);
        }
    }

    /**
     * Only the three collection codes accept inserts; a single-row URI such as
     * .../timeline_question/4 reaches the default branch and throws.
     */
    @Override
    public final Uri insert(Uri uri, ContentValues values) {

        int match = uriMatcher.match(uri);
        long id;
        SQLiteDatabase database = dbHelper.getWritableDatabase();

        switch (match) {
            case 100:
                // getAsString yields null both when feed_data is absent and when it is present
                // with a null value, so both cases are rejected before the table is touched.
                if (values.getAsString("feed_data") == null) {
                    throw new IllegalArgumentException("feed requires data");
                }

                // SQLiteDatabase.insert reports a failed insert by returning -1 rather than
                // throwing.
                id = database.insert("offline_feed", null, values);

                // On failure the caller gets null and no observers are notified.
                if (id == -1) {
                    Log.e("ActivityFeedProvider", "Failed to insert row for " + uri);
                    return null;
                }

                getContext().getContentResolver().notifyChange(uri, null);

                // The new row id is appended to the request URI, e.g. id 12 on
                // .../activity_feed_offline gives .../activity_feed_offline/12, which matches code
                // 101 for later query, update or delete.
                return ContentUris.withAppendedId(uri, id);

            case 300:
                // Same rule as the feed branch, keyed on doc_video_data; the returned
                // .../timeline_doc_video/<id> URI matches code 301.
                if (values.getAsString("doc_video_data") == null) {
                    throw new IllegalArgumentException("timeline requires data");
                }

                id = database.insert("offline_doc_video", null, values);

                if (id == -1) {
                    Log.e("ActivityFeedProvider", "Failed to insert row for " + uri);
                    return null;
                }

                getContext().getContentResolver().notifyChange(uri, null);

                return ContentUris.withAppendedId(uri, id);
            case 500:
                // question_data is required here; a new row id 3 yields .../timeline_question/3,
                // which matches code 501.
                if (values.getAsString("question_data") == null) {
                    throw new IllegalArgumentException("timeline requires data");
                }

                id = database.insert("offline_question", null, values);

                if (id == -1) {
                    Log.e("ActivityFeedProvider", "Failed to insert row for " + uri);
                    return null;
                }

                getContext().getContentResolver().notifyChange(uri, null);

                return ContentUris.withAppendedId(uri, id);

            default:
                throw new IllegalArgumentException("Insertion is not supported for " + uri);
        }
    }

    /**
     * Only builds the helper, passing the file name saved_activity_feed.db, a null third argument
     * and 3; returning true tells the framework the provider started.
     */
    @Override
    public final boolean onCreate() {
        Log.e("appstart", " ActivityFeedDbHelper");
        dbHelper = new ActivityFeedDbHelper(this.getContext(), "saved_activity_feed.db", null, 3);
        return true;
    }

    @Override
    public final Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {

        // Reads go through getReadableDatabase, while every write path asks for the writable
        // database.
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        Cursor cursor;
        int match = uriMatcher.match(uri);
        switch (match) {
            case 100:
                cursor = db.query(
                        "offline_feed",
                        projection,
                        selection,
                        selectionArgs,
                        null,
                        null,
                        sortOrder
                );
                break;
            case 101:
                // As in delete, a single-row URI overrides the caller's selection and arguments,
                // but projection and sortOrder are still honored.
                selection = "_id=?";
                selectionArgs = new String[]{String.valueOf(ContentUris.parseId(uri))};
                cursor = db.query(
                        "offline_feed",
                        projection,
                        selection,
                        selectionArgs,
                        null,
                        null,
                        sortOrder
                );
                break;
            case 300:
                cursor = db.query(
                        "offline_doc_video",
                        projection,
                        selection,
                        selectionArgs,
                        null,
                        null,
                        sortOrder
                );
                break;
            case 301:
                selection = "_id=?";
                selectionArgs = new String[]{String.valueOf(ContentUris.parseId(uri))};
                cursor = db.query(
                        "offline_doc_video",
                        projection,
                        selection,
                        selectionArgs,
                        null,
                        null,
                        sortOrder
                );
                break;
            case 500:
                cursor = db.query(
                        "offline_question",
                        projection,
                        selection,
                        selectionArgs,
                        null,
                        null,
                        sortOrder
                );
                break;
            case 501:
                selection = "_id=?";
                selectionArgs = new String[]{String.valueOf(ContentUris.parseId(uri))};
                cursor = db.query(
                        "offline_question",
                        projection,
                        selection,
                        selectionArgs,
                        null,
                        null,
                        sortOrder
                );
                break;
            default:
                throw new IllegalArgumentException("Cannot query unknown URI " + uri);
        }

        // Registering the request URI on the cursor lets it learn of later notifyChange calls on
        // that URI, so a loader holding it can requery.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    /**
     * Dispatch only: single-row codes rewrite the selection to _id=? with the parsed id, then a
     * per-table helper validates the values and writes them.
     */
    @Override
    public final int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {

        int match = uriMatcher.match(uri);

        switch (match) {
            case 100:
                return updateFeed(uri, values, selection, selectionArgs);
            case 101:
                selection = "_id=?";
                selectionArgs = new String[]{String.valueOf(ContentUris.parseId(uri))};
                return updateFeed(uri, values, selection, selectionArgs);
            case 300:
                return updateDocVideo(uri, values, selection, selectionArgs);
            case 301:
                selection = "_id=?";
                selectionArgs = new String[]{String.valueOf(ContentUris.parseId(uri))};
                return updateDocVideo(uri, values, selection, selectionArgs);
            case 500:
                return updateQuestion(uri, values, selection, selectionArgs);
            case 501:
                selection = "_id=?";
                selectionArgs = new String[]{String.valueOf(ContentUris.parseId(uri))};
                return updateQuestion(uri, values, selection, selectionArgs);
            default:
                throw new IllegalArgumentException("Update is not supported for " + uri);
        }

    }

    /**
     * Serves codes 100 and 101; selection is either the caller's own or the _id filter set in
     * update.
     */
    public final int updateFeed(Uri uri, ContentValues values, String selection, String[] selectionArgs) {

        // feed_data may be left out of an update, but if the key is present its value must not be
        // null: values with feed_data set to null throw, while values without that key proceed.
        if (values.containsKey("feed_data")) {
            if (values.getAsString("feed_data") == null) {
                throw new IllegalArgumentException("offline feed requires data");
            }
        }

        // This check comes after the null check, so values holding only a null feed_data still
        // throw; values that are truly empty return 0 without opening the database.
        if (values.size() == 0) {
            return 0;
        }

        SQLiteDatabase db = dbHelper.getWritableDatabase();

        int rowsUpdated = db.update("offline_feed", values, selection, selectionArgs);

        // Notification is sent only when at least one row changed.
        if (rowsUpdated != 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }

        return rowsUpdated;
    }

    /**
     * Same steps as updateFeed, applied to offline_doc_video and guarding doc_video_data, for
     * codes 300 and 301.
     */
    public final int updateDocVideo(Uri uri, ContentValues values, String selection, String[] selectionArgs) {

        if (values.containsKey("doc_video_data")) {
            if (values.getAsString("doc_video_data") == null) {
                throw new IllegalArgumentException("offline feed requires data");
            }
        }

        if (values.size() == 0) {
            return 0;
        }

        SQLiteDatabase db = dbHelper.getWritableDatabase();

        int rowsUpdated = db.update("offline_doc_video", values, selection, selectionArgs);

        if (rowsUpdated != 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }

        return rowsUpdated;
    }

    /**
     * Same steps again for offline_question, guarding question_data, for codes 500 and 501.
     */
    public final int updateQuestion(Uri uri, ContentValues values, String selection, String[] selectionArgs) {

        if (values.containsKey("question_data")) {
            if (values.getAsString("question_data") == null) {
                throw new IllegalArgumentException("offline feed requires data");
            }
        }

        // Empty values return 0 before the writable database is opened.
        if (values.size() == 0) {
            return 0;
        }

        SQLiteDatabase db = dbHelper.getWritableDatabase();

        int rowsUpdated = db.update("offline_question", values, selection, selectionArgs);

        if (rowsUpdated != 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }

        return rowsUpdated;
    }

}
