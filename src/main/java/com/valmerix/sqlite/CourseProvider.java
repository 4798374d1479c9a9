/*
 * Every operation matches the URI first. It then either passes the caller's selection through for
 * the collection path or, for a single course path, replaces it with a course_id filter built from
 * the last segment parsed as a long. Inserts require course_id, course_string and course_date, and
 * updates reject any of those columns set to null. The helper created in onCreate is shared by
 * every call. Writes notify the resolver on the request URI when rows change, and query sets that
 * URI on its cursor.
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

/**
 * A single table, courses, is exposed under the authority com.valmerix.gmat. Code 101 addresses a
 * row by course_id, not by _id.
 */
public class CourseProvider extends ContentProvider {

    /**
     * Only two paths are registered, so any other URI, including a deeper one such as courses/5/x,
     * gets NO_MATCH.
     */
    public static final UriMatcher uriMatcher;
    /**
     * Null until onCreate assigns it.
     */
    public CourseDbHelper dbHelper;

    static {
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

        uriMatcher.addURI("com.valmerix.gmat", "courses", 100);
        uriMatcher.addURI("com.valmerix.gmat", "courses/*", 101);
    }

    public CourseProvider() {
    }

    @Override
    public final int delete(Uri uri, String selection, String[] selectionArgs) {

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int deleteRows;
        final int match = uriMatcher.match(uri);

        switch (match) {

            case 100:
                // A null selection deletes every row in courses.
                deleteRows = db.delete("courses", selection, selectionArgs);
                break;
            case 101:
                selection = "course_id=?";
                // The segment goes through parseId and back to text, so .../courses/0042 filters
                // on course_id '42'; a segment that is not a long makes parseId throw
                // NumberFormatException.
                selectionArgs = new String[]{String.valueOf(ContentUris.parseId(uri))};
                deleteRows = db.delete("courses", selection, selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Deletion is not supported for " + uri);
        }

        // Notification is sent only when a row was removed.
        if (deleteRows != 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }

        return deleteRows;
    }

    /**
     * Returns a dir type for the collection path and an item type for a single course; any other
     * URI throws IllegalStateException.
     */
    @Override
    public final String getType(Uri uri) {
        final int match = uriMatcher.match(uri);
        switch (match) {
            case 100:
                return "vnd.android.cursor.dir/com.valmerix.gmat/courses";
            case 101:
                return "vnd.android.cursor.item/com.valmerix.gmat/courses";
            default:
                throw new IllegalStateException("Unknown URI " + uri + " with match " + match);
        }
    }

    @Override
    public final Uri insert(Uri uri, ContentValues values) {

        int match = uriMatcher.match(uri);
        long id;

        // Only the collection path accepts inserts, and all three required columns are checked
        // before the database is opened, so the first missing one decides the error message.
        if (match == 100) {
            // id check
            if (values.getAsString("course_id") == null) {
                throw new IllegalArgumentException("Course requires a course id");
            }

            // string check
            if (values.getAsString("course_string") == null) {
                throw new IllegalArgumentException("Course requires data string");
            }

            // date check
            if (values.getAsString("course_date") == null) {
                throw new IllegalArgumentException("Course requires a date");
            }

            // insert returns -1 on failure rather than throwing, which leads to a null result and
            // no notification.
            id = dbHelper.getWritableDatabase().insert("courses", null, values);

            if (id == -1) {
                Log.e("CourseProvider", "Failed to insert row for " + uri);
                return null;
            }

            getContext().getContentResolver().notifyChange(uri, null);

            // The returned URI ends in course_id, not the row id, e.g. course_id '17' gives
            // .../courses/17, which code 101 parses back to course_id '17'.
            return Uri.withAppendedPath(uri, values.getAsString("course_id"));
        } else {
            throw new IllegalArgumentException("Insertion is not supported for " + uri);
        }
    }

    /**
     * Builds the helper with the file name offline_courses.db, a null third argument and 4;
     * returning true reports a successful start.
     */
    @Override
    public final boolean onCreate() {
        Log.e("appstart", " CourseDbHelper");
        dbHelper = new CourseDbHelper(this.getContext(), "offline_courses.db", null, 4);
        return true;
    }

    @Override
    public final Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {

        Cursor cursor;
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        int match = uriMatcher.match(uri);

        switch (match) {
            case 100:
                cursor = db.query("courses", projection, selection, selectionArgs, null, null, sortOrder);
                break;
            case 101:
                // Same parseId conversion as in delete; projection and sortOrder still apply.
                selection = "course_id=?";
                selectionArgs = new String[]{String.valueOf(ContentUris.parseId(uri))};
                cursor = db.query("courses", projection, selection, selectionArgs, null, null, sortOrder);
                break;
            default:
                throw new IllegalArgumentException("Cannot query unknown URI " + uri);
        }

        // The cursor watches the request URI so writes that notify it can trigger a requery.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);

        return cursor;
    }

    /**
     * Dispatch only: the single-course path rewrites the selection to course_id=?, and both paths
     * then share updateCourse.
     */
    @Override
    public final int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {

        int match = uriMatcher.match(uri);

        switch (match) {
            case 100:
                return updateCourse(uri, values, selection, selectionArgs);
            case 101:
                selection = "course_id=?";
                selectionArgs = new String[]{String.valueOf(ContentUris.parseId(uri))};
                return updateCourse(uri, values, selection, selectionArgs);
            default:
                throw new IllegalArgumentException("Update is not supported for " + uri);
        }
    }

    /**
     * Serves both update paths; columns may be left out, but any of the three named ones that is
     * present must be non-null.
     */
    public final int updateCourse(Uri uri, ContentValues values, String selection, String[] selectionArgs) {

        // id check
        if (values.containsKey("course_id")) {
            if (values.getAsString("course_id") == null) {
                throw new IllegalArgumentException("Course requires a course id");
            }
        }

        // string check
        if (values.containsKey("course_string")) {
            if (values.getAsString("course_string") == null) {
                throw new IllegalArgumentException("Course requires data string");
            }
        }

        // date check
        if (values.containsKey("course_date")) {
            if (values.getAsString("course_date") == null) {
                throw new IllegalArgumentException("Course requires a date");
            }
        }

        // Comes after the null checks, so empty values return 0 without opening the database.
        if (values.size() == 0) {
            return 0;
        }

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int rowsUpdated = db.update("courses", values, selection, selectionArgs);

        // Observers are notified only when at least one course row changed.
        if (rowsUpdated != 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }

        return rowsUpdated;
    }
}
