/*
 * Serves three SQLite tables, offline_content, offline_discuss_list and offline_question_list,
 * under one content authority. Each table is exposed as a collection path plus single-row paths
 * keyed by a column value. Every public operation matches the URI and chooses the table. For
 * single-row codes it swaps the caller's selection for an equality filter on content_id, _id,
 * list_name or post_id, taken as raw text from the last path segment. The dbHelper built in
 * onCreate is shared by every call. Inserts and updates check required text columns before
 * writing, and writes notify the resolver on the request URI, which query registers on its
 * cursors.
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

public class ContentPageProvider extends ContentProvider {

    /**
     * Codes are 200, 201 and 202 for offline_content, 400 and 402 for offline_discuss_list, and
     * 600 and 601 for offline_question_list; an unmatched URI gives NO_MATCH and ends in each
     * method's default branch.
     */
    public static final UriMatcher uriMatcher;
    /**
     * Null until onCreate assigns it; every operation reads it.
     */
    public ContentPageDbHelper dbHelper;

    static {
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

        uriMatcher.addURI("com.valmerix.gmatcontent_page", "content_page_offline", 200);
        // UriMatcher tries "#" before "*" because it was added first, so a numeric segment such as
        // ".../content_page_offline/5" matches 202 (_id), and any other text matches 201 (content_id).
        uriMatcher.addURI("com.valmerix.gmatcontent_page", "content_page_offline/#", 202);
        uriMatcher.addURI("com.valmerix.gmatcontent_page", "content_page_offline/*", 201);

        uriMatcher.addURI("com.valmerix.gmatcontent_page", "discuss_offline", 400);
        // There is no '#' variant here, so a numeric name such as .../discuss_offline/15 still
        // matches 402 and is compared as text against list_name.
        uriMatcher.addURI("com.valmerix.gmatcontent_page", "discuss_offline/*", 402);

        uriMatcher.addURI("com.valmerix.gmatcontent_page", "questions_offline", 600);
        // Any single segment matches 601 and is compared with post_id as text.
        uriMatcher.addURI("com.valmerix.gmatcontent_page", "questions_offline/*", 601);

    }

    public ContentPageProvider() {
    }

    /**
     * The writable database is opened before the match, so an unsupported URI opens it before the
     * exception is thrown.
     */
    @Override
    public final int delete(Uri uri, String selection, String[] selectionArgs) {

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int deleteRows;
        int match = uriMatcher.match(uri);

        switch (match) {
            case 200:
                // Collection codes pass the caller's selection through; a null selection deletes
                // every row of the table.
                deleteRows = db.delete("offline_content", selection, selectionArgs);
                break;
            case 201:
                // The segment is used verbatim through getLastPathSegment, so a content_id such as
                // 'intro-1' reaches this filter, while one made only of digits is routed to 202
                // and compared against _id instead.
                selection = "content_id=?";
                selectionArgs = new String[]{uri.getLastPathSegment()};
                deleteRows = db.delete("offline_content", selection, selectionArgs);
                break;
            case 202:
                selection = "_id=?";
                // The '#' pattern guarantees this segment is all digits; it is still bound as text
                // to _id=?.
                selectionArgs = new String[]{uri.getLastPathSegment()};
                deleteRows = db.delete("offline_content", selection, selectionArgs);
                break;
            case 400:
                deleteRows = db.delete("offline_discuss_list", selection, selectionArgs);
                break;
            case 402:
                // Rows of offline_discuss_list are addressed by list_name, the same value that
                // insert appends to its returned URI.
                selection = "list_name=?";
                selectionArgs = new String[]{uri.getLastPathSegment()};
                deleteRows = db.delete("offline_discuss_list", selection, selectionArgs);
                break;
            case 600:
                deleteRows = db.delete("offline_question_list", selection, selectionArgs);
                break;
            case 601:
                // post_id plays the same role for offline_question_list.
                selection = "post_id=?";
                selectionArgs = new String[]{uri.getLastPathSegment()};
                deleteRows = db.delete("offline_question_list", selection, selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Deletion is not supported for " + uri);
        }

        // Observers hear about a delete only when a row was actually removed.
        if (deleteRows != 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }

        return deleteRows;
    }

    /**
     * Codes 201 and 202 report the same item type because they address the same table by different
     * keys; an unknown URI throws IllegalStateException.
     */
    @Override
    public final String getType(Uri uri) {
        final int match = uriMatcher.match(uri);
        switch (match) {
            case 200:
                return "vnd.android.cursor.dir/com.valmerix.gmatcontent_page/content_page_offline";
            case 201:
                return "vnd.android.cursor.item/com.valmerix.gmatcontent_page/content_page_offline";
            case 202:
                return "vnd.android.cursor.item/com.valmerix.gmatcontent_page/content_page_offline";
            case 400:
                return "vnd.android.cursor.dir/com.valmerix.gmatcontent_page/discuss_offline";
            case 402:
                return "vnd.android.cursor.item/com.valmerix.gmatcontent_page/discuss_offline";
            case 600:
                return "vnd.android.cursor.dir/com.valmerix.gmatcontent_page/questions_offline";
            case 601:
                return "vnd.android.cursor.item/com.valmerix.gmatcontent_page/questions_offline";
            default:
                throw new IllegalStateException("Unknown URI " + uri + " with match " + match);
        }
    }

    /**
     * Only collection codes 200, 400 and 600 accept inserts; the branches differ in which two
     * columns they require and in what they append to the returned URI.
     */
    @Override
    public final Uri insert(Uri uri, ContentValues values) {
        final int match = uriMatcher.match(uri);
        SQLiteDatabase database = dbHelper.getWritableDatabase();
        long id;
        switch (match) {
            case 200:
                // The tag is built from match, so inside this branch it is always deeplink200.
                Log.e("deeplink" + match, "_____");
                // content_id is checked first, so values missing both columns report the missing
                // content id.
                if (values.getAsString("content_id") == null) {
                    throw new IllegalArgumentException("Content requires a content id");
                } else if (values.getAsString("content_page_data") == null) {
                    throw new IllegalArgumentException("Content requires data");
                }

                // A result of -1 means the insert failed; the caller then gets null and no
                // notification is sent.
                id = database.insert("offline_content", null, values);

                if (id == -1) {
                    Log.e("ContentPageProvider", "Failed to insert row for " + uri);
                    return null;
                }

                getContext().getContentResolver().notifyChange(uri, null);

                // The row id, not content_id, is appended, e.g. id 12 gives
                // .../content_page_offline/12, which matches 202 and looks up _id=12.
                return ContentUris.withAppendedId(uri, id);
            case 400:
                // Check that the name is not null
                if (values.getAsString("list_name") == null) {
                    throw new IllegalArgumentException("Content requires a guid");
                } else if (values.getAsString("list_data") == null) {
                    throw new IllegalArgumentException("Content requires this field");
                }

                id = database.insert("offline_discuss_list", null, values);

                if (id == -1) {
                    Log.e("ContentPageProvider", "Failed to insert row for " + uri);
                    return null;
                }

                getContext().getContentResolver().notifyChange(uri, null);
                // Here the URI ends in list_name instead of the row id, e.g. list_name 'recent'
                // gives .../discuss_offline/recent, which matches 402; the generated row id is not
                // returned.
                return Uri.withAppendedPath(uri, values.getAsString("list_name"));
            case 600:
                if (values.getAsString("post_id") == null) {
                    throw new IllegalArgumentException("Question requires a post id.");
                } else if (values.getAsString("post_data") == null) {
                    throw new IllegalArgumentException("Question requires post data");
                }

                id = database.insert("offline_question_list", null, values);

                if (id == -1) {
                    Log.e("ContentPageProvider", "Failed to insert row for " + uri);
                    return null;
                }

                getContext().getContentResolver().notifyChange(uri, null);

                // post_id is appended in the same way, so .../questions_offline/<post_id> matches
                // 601.
                return Uri.withAppendedPath(uri, values.getAsString("post_id"));
            default:
                throw new IllegalArgumentException("Insertion is not supported for " + uri);
        }
    }

    /**
     * Only the Context is passed to the helper; returning true reports a successful start to the
     * framework.
     */
    @Override
    public final boolean onCreate() {
        Log.e("appstart", " ContentPageDbHelper");
        dbHelper = new ContentPageDbHelper(this.getContext());
        return true;
    }

    @Override
    public final Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {

        Cursor cursor;
        // Queries use the readable database, while all write paths open the writable one.
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        int match = uriMatcher.match(uri);

        switch (match) {
            case 200:
                cursor = db.query("offline_content", projection, selection, selectionArgs, null, null, sortOrder);
                break;
            case 201:
                // The caller's selection and arguments are replaced here, but projection and
                // sortOrder still apply.
                selection = "content_id=?";
                selectionArgs = new String[]{uri.getLastPathSegment()};
                cursor = db.query("offline_content", projection, selection, selectionArgs, null, null, sortOrder);
                break;
            case 202:
                selection = "_id=?";
                selectionArgs = new String[]{uri.getLastPathSegment()};
                cursor = db.query("offline_content", projection, selection, selectionArgs, null, null, sortOrder);
                break;
            case 400:
                cursor = db.query("offline_discuss_list", projection, selection, selectionArgs, null, null, sortOrder);
                break;
            case 402:
                selection = "list_name=?";
                selectionArgs = new String[]{uri.getLastPathSegment()};
                cursor = db.query("offline_discuss_list", projection, selection, selectionArgs, null, null, sortOrder);
                break;
            case 600:
                cursor = db.query("offline_question_list", projection, selection, selectionArgs, null, null, sortOrder);
                break;
            case 601:
                selection = "post_id=?";
                selectionArgs = new String[]{uri.getLastPathSegment()};
                cursor = db.query("offline_question_list", projection, selection, selectionArgs, null, null, sortOrder);
                break;

            default:
                throw new IllegalArgumentException("Cannot query unknown URI " + uri);
        }

        // Registering the request URI lets the cursor hear later notifyChange calls made by this
        // provider's writes on that URI.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);

        return cursor;
    }

    /**
     * Dispatch only: single-row codes rewrite the selection to the matching key column, then a
     * per-table helper validates and writes.
     */
    @Override
    public final int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {

        final int match = uriMatcher.match(uri);
        switch (match) {
            case 200:
                return updateContent(uri, values, selection, selectionArgs);
            case 201:
                selection = "content_id=?";
                selectionArgs = new String[]{uri.getLastPathSegment()};
                return updateContent(uri, values, selection, selectionArgs);
            case 202:
                selection = "_id=?";
                selectionArgs = new String[]{uri.getLastPathSegment()};
                return updateContent(uri, values, selection, selectionArgs);
            case 400:
                return updateDiscussList(uri, values, selection, selectionArgs);
            case 402:
                selection = "list_name=?";
                selectionArgs = new String[]{uri.getLastPathSegment()};
                return updateDiscussList(uri, values, selection, selectionArgs);
            case 600:
                return updateQuestionList(uri, values, selection, selectionArgs);
            case 601:
                selection = "post_id=?";
                selectionArgs = new String[]{uri.getLastPathSegment()};
                return updateQuestionList(uri, values, selection, selectionArgs);
            default:
                throw new IllegalArgumentException("Update is not supported for " + uri);
        }

    }

    /**
     * Used for codes 200, 201 and 202; each named column may be omitted, but a present one must
     * not be null.
     */
    public final int updateContent(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        if (values.containsKey("content_id")) {
            if (values.getAsString("content_id") == null) {
                throw new IllegalArgumentException("Content requires a guid");
            }
        }

        if (values.containsKey("content_page_data")) {
            if (values.getAsString("content_page_data") == null) {
                throw new IllegalArgumentException("Content requires this field");
            }
        }

        // Runs after both null checks, so empty values return 0 without opening the database,
        // while values holding a null content_id still throw.
        if (values.size() == 0) {
            return 0;
        }

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int rowsUpdated = db.update("offline_content", values, selection, selectionArgs);

        if (rowsUpdated != 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }

        return rowsUpdated;
    }

    /**
     * Same pattern for offline_discuss_list, guarding list_name and list_data; an update that
     * changes list_name moves the row to a different .../discuss_offline/<name> URI.
     */
    public final int updateDiscussList(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        if (values.containsKey("list_name")) {
            if (values.getAsString("list_name") == null) {
                throw new IllegalArgumentException("list requires a name");
            }
        }

        if (values.containsKey("list_data")) {
            if (values.getAsString("list_data") == null) {
                throw new IllegalArgumentException("list requires data");
            }
        }

        if (values.size() == 0) {
            return 0;
        }

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int rowsUpdated = db.update("offline_discuss_list", values, selection, selectionArgs);

        if (rowsUpdated != 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return rowsUpdated;
    }

    /**
     * Same pattern for offline_question_list, guarding post_id and post_data.
     */
    public final int updateQuestionList(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        if (values.containsKey("post_id")) {
            if (values.getAsString("post_id") == null) {
                throw new IllegalArgumentException("question requires a post id");
            }
        }

        if (values.containsKey("post_data")) {
            if (values.getAsString("post_data") == null) {
                throw new IllegalArgumentException("question requires post data");
            }
        }

        if (values.size() == 0) {
            return 0;
        }

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int rowsUpdated = db.update("offline_question_list", values, selection, selectionArgs);

        // Unlike the other update helpers, notification here also requires an attached Context;
        // without one, the row count is still returned but nobody is notified.
        if (rowsUpdated != 0 && getContext() != null) {
            getContext().getContentResolver().notifyChange(uri, null);
        }

        return rowsUpdated;
    }
}
