/*
 * Drives the offline stores end to end through the application's ContentResolver under
 * Robolectric, checking each of the seven table URIs for insert, query, update, delete and MIME
 * type with the shared checkJob routine. The later tests pin exact refusal messages for missing or
 * null required values and for unsupported URIs. They also check that empty updates change
 * nothing, that a row key in the URI overrides a selection, and which URIs observers hear about.
 * The row counts assume each test starts with empty tables.
 */
package com.valmerix.sqlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Every call goes through the application's ContentResolver to the providers that the manifest registers. */
@RunWith(RobolectricTestRunner.class)
public class OfflineStoreTest {

    /**
     * The courses authority stands alone, while the page and feed URIs share two authorities, and
     * checkJob builds each expected MIME type from a URI's authority and last segment.
     */
    private static final Uri COURSES = Uri.parse("content://com.valmerix.gmat/courses");
    private static final Uri CONTENT = Uri.parse("content://com.valmerix.gmatcontent_page/content_page_offline");
    private static final Uri DISCUSS = Uri.parse("content://com.valmerix.gmatcontent_page/discuss_offline");
    private static final Uri QUESTIONS = Uri.parse("content://com.valmerix.gmatcontent_page/questions_offline");
    private static final Uri FEED = Uri.parse("content://com.valmerix.gmatactivity_feed/activity_feed_offline");
    private static final Uri DOC_VIDEO = Uri.parse("content://com.valmerix.gmatactivity_feed/timeline_doc_video");
    private static final Uri QUESTION = Uri.parse("content://com.valmerix.gmatactivity_feed/timeline_question");

    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    /**
     * Takes the arguments as alternating column names and values, so an odd count throws at
     * pairs[i + 1]. Passing a null value stores the key with an explicit null, which the update
     * tests rely on as different from leaving the key out.
     */
    private static ContentValues values(String... pairs) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2) {
            values.put(pairs[i], pairs[i + 1]);
        }
        return values;
    }

    /**
     * No projection, selection or sort order is given, so this counts every row the URI addresses;
     * try-with-resources closes the cursor even when an assertion fails.
     */
    private int count(Uri uri) {
        try (Cursor cursor = resolver.query(uri, null, null, null, null)) {
            return cursor.getCount();
        }
    }

    /**
     * Reads only the first row and returns null when the URI matches nothing; a column missing
     * from the cursor throws instead of returning null.
     */
    private String read(Uri uri, String column) {
        try (Cursor cursor = resolver.query(uri, null, null, null, null)) {
            return cursor.moveToFirst() ? cursor.getString(cursor.getColumnIndexOrThrow(column)) : null;
        }
    }

    /**
     * Saves two rows, reads them by the table URI and the second by the row URI that insert returned
     * and by its key (or that URI when key is null), changes and removes it, and checks the MIME types.
     */
    private void checkJob(Uri table, ContentValues first, ContentValues second, String key, String column) {
        // The first insert only has to succeed; its URI is not kept, and this row must survive the
        // delete at the end.
        assertNotNull(resolver.insert(table, first));
        Uri inserted = resolver.insert(table, second);
        assertNotNull(inserted);
        // Expecting exactly two rows means the table must be empty when checkJob starts.
        assertEquals(2, count(table));
        assertEquals(second.getAsString(column), read(inserted, column));

        Uri row = Uri.withAppendedPath(table, key != null ? key : inserted.getLastPathSegment());
        assertEquals(second.getAsString(column), read(row, column));

        // The row URI must limit the update to the second row, so the count is 1 and not 2.
        assertEquals(1, resolver.update(row, values(column, "changed"), null, null));
        assertEquals("changed", read(row, column));

        assertEquals(1, resolver.delete(row, null, null));
        // After the delete the row URI matches nothing, while the first row is still there.
        assertEquals(0, count(row));
        assertEquals(1, count(table));

        // For COURSES this gives com.valmerix.gmat/courses, so the table must report
        // vnd.android.cursor.dir/com.valmerix.gmat/courses and a row
        // vnd.android.cursor.item/com.valmerix.gmat/courses.
        String type = table.getAuthority() + "/" + table.getLastPathSegment();
        assertEquals("vnd.android.cursor.dir/" + type, resolver.getType(table));
        assertEquals("vnd.android.cursor.item/" + type, resolver.getType(row));
    }

    @Test
    public void coursesAreKeptOffline() {
        // The key "42" is the course_id value, not the row id that insert produced.
        checkJob(COURSES, values("course_id", "41", "course_string", "Algebra", "course_date", "2026-01-01"),
                values("course_id", "42", "course_string", "Geometry", "course_date", "2026-02-01"), "42",
                "course_string");
    }

    @Test
    public void contentPagesAreKeptOffline() {
        checkJob(CONTENT, values("content_id", "guid-a", "content_page_data", "<p>a</p>"),
                values("content_id", "guid-b", "content_page_data", "<p>b</p>"), "guid-b", "content_page_data");
    }

    @Test
    public void discussionListsAreKeptOffline() {
        checkJob(DISCUSS, values("list_name", "new", "list_data", "[1]"),
                values("list_name", "hot", "list_data", "[2]"), "hot", "list_data");
    }

    @Test
    public void questionListsAreKeptOffline() {
        checkJob(QUESTIONS, values("post_id", "p1", "post_data", "q1"),
                values("post_id", "p2", "post_data", "q2"), "p2", "post_data");
    }

    @Test
    public void activityFeedIsKeptOffline() {
        // A null key makes checkJob address the row through the URI segment from insert.
        checkJob(FEED, values("feed_data", "f1"), values("feed_data", "f2"), null, "feed_data");
    }

    @Test
    public void timelineDocsAndVideosAreKeptOffline() {
        checkJob(DOC_VIDEO, values("doc_video_data", "d1"), values("doc_video_data", "d2"), null, "doc_video_data");
    }

    @Test
    public void timelineQuestionsAreKeptOffline() {
        checkJob(QUESTION, values("question_data", "q1"), values("question_data", "q2"), null, "question_data");
    }

    /**
     * Passes when the thrown exception is an instance of type, a subclass included, and its
     * message matches exactly.
     */
    private static void assertRefused(Class<? extends RuntimeException> type, String message, Runnable call) {
        assertEquals(message, assertThrows(type, call::run).getMessage());
    }

    @Test
    public void insertRejectsMissingRequiredValue() {
        // Each call leaves out a required column; the DOC_VIDEO case below instead supplies it as
        // an explicit null and expects the same refusal.
        assertRefused(IllegalArgumentException.class, "Course requires data string",
                () -> resolver.insert(COURSES, values("course_id", "1", "course_date", "2026-01-01")));
        assertRefused(IllegalArgumentException.class, "Content requires a content id",
                () -> resolver.insert(CONTENT, values("content_page_data", "<p/>")));
        assertRefused(IllegalArgumentException.class, "Content requires this field",
                () -> resolver.insert(DISCUSS, values("list_name", "hot")));
        assertRefused(IllegalArgumentException.class, "Question requires post data",
                () -> resolver.insert(QUESTIONS, values("post_id", "p1")));
        assertRefused(IllegalArgumentException.class, "feed requires data", () -> resolver.insert(FEED, values()));
        assertRefused(IllegalArgumentException.class, "timeline requires data",
                () -> resolver.insert(DOC_VIDEO, values("doc_video_data", null)));
        assertRefused(IllegalArgumentException.class, "timeline requires data",
                () -> resolver.insert(QUESTION, values()));
        // Only these four tables are counted, so this proves no course or page row was stored by
        // the refused calls.
        assertEquals(0, count(COURSES) + count(CONTENT) + count(DISCUSS) + count(QUESTIONS));
    }

    @Test
    public void updateRejectsNullRequiredValue() {
        // Update messages differ from the insert messages for the same tables, for example "Course
        // requires a date" here against "Course requires data string" on insert, so each path has
        // its own exact text.
        assertRefused(IllegalArgumentException.class, "Course requires a date",
                () -> resolver.update(COURSES, values("course_date", null), null, null));
        assertRefused(IllegalArgumentException.class, "Content requires this field",
                () -> resolver.update(CONTENT, values("content_page_data", null), null, null));
        assertRefused(IllegalArgumentException.class, "list requires data",
                () -> resolver.update(DISCUSS, values("list_data", null), null, null));
        assertRefused(IllegalArgumentException.class, "question requires a post id",
                () -> resolver.update(QUESTIONS, values("post_id", null), null, null));
        // A row URI under the timeline question table gets its own message, even though no row 1
        // exists.
        assertRefused(IllegalArgumentException.class, "offline feed requires data",
                () -> resolver.update(Uri.withAppendedPath(QUESTION, "1"), values("question_data", null), null, null));

        // Renaming list_name through the row URI must keep list_data and make the row reachable
        // under the new name.
        resolver.insert(DISCUSS, values("list_name", "hot", "list_data", "[1]"));
        assertEquals(1, resolver.update(Uri.withAppendedPath(DISCUSS, "hot"), values("list_name", "top"), null, null));
        assertEquals("[1]", read(Uri.withAppendedPath(DISCUSS, "top"), "list_data"));
    }

    @Test
    public void emptyUpdateChangesNothing() {
        // A row exists in each table, so a result of 0 shows that empty values change nothing
        // rather than that the table is empty.
        resolver.insert(COURSES, values("course_id", "1", "course_string", "a", "course_date", "d"));
        resolver.insert(CONTENT, values("content_id", "guid", "content_page_data", "a"));
        resolver.insert(FEED, values("feed_data", "a"));
        assertEquals(0, resolver.update(COURSES, values(), null, null));
        assertEquals(0, resolver.update(CONTENT, values(), null, null));
        assertEquals(0, resolver.update(FEED, values(), null, null));
    }

    @Test
    public void unknownUriIsRefused() {
        // Insert refuses row URIs, and the message carries the full URI.
        assertRefused(IllegalArgumentException.class, "Insertion is not supported for " + COURSES + "/1",
                () -> resolver.insert(Uri.withAppendedPath(COURSES, "1"), values("course_id", "1")));
        assertRefused(IllegalArgumentException.class,
                "Cannot query unknown URI content://com.valmerix.gmatcontent_page/pages",
                () -> resolver.query(Uri.parse("content://com.valmerix.gmatcontent_page/pages"), null, null, null, null));
        assertRefused(IllegalArgumentException.class, "Update is not supported for " + FEED + "/1/2",
                () -> resolver.update(Uri.withAppendedPath(FEED, "1/2"), values("feed_data", "a"), null, null));
        assertRefused(IllegalArgumentException.class, "Deletion is not supported for " + DOC_VIDEO + "/latest",
                () -> resolver.delete(Uri.withAppendedPath(DOC_VIDEO, "latest"), null, null));
        // getType fails differently from the other operations: an IllegalStateException with match
        // -1 for a path two segments deep.
        assertRefused(IllegalStateException.class, "Unknown URI " + COURSES + "/1/2 with match -1",
                () -> resolver.getType(Uri.withAppendedPath(COURSES, "1/2")));
    }

    @Test
    public void rowUriKeyReplacesSelection() {
        resolver.insert(COURSES, values("course_id", "7", "course_string", "a", "course_date", "d"));
        resolver.insert(COURSES, values("course_id", "8", "course_string", "b", "course_date", "d"));
        // The selection 1=1 would match both rows, but the row URI must restrict the update to
        // course 7, leaving course 8 at "b".
        assertEquals(1, resolver.update(Uri.withAppendedPath(COURSES, "7"), values("course_string", "c"), "1=1", null));
        assertEquals("b", read(Uri.withAppendedPath(COURSES, "8"), "course_string"));

        resolver.insert(QUESTIONS, values("post_id", "p1", "post_data", "a"));
        resolver.insert(QUESTIONS, values("post_id", "p2", "post_data", "b"));
        // The same holds for delete by post_id: 1=1 is ignored and one question remains.
        assertEquals(1, resolver.delete(Uri.withAppendedPath(QUESTIONS, "p1"), "1=1", null));
        assertEquals(1, count(QUESTIONS));

        Uri first = resolver.insert(FEED, values("feed_data", "a"));
        resolver.insert(FEED, values("feed_data", "b"));
        // The row URI names the "a" row while the selection names "b"; a count of 1 rules out the
        // two being combined, which would match nothing.
        try (Cursor cursor = resolver.query(first, null, "feed_data=?", new String[]{"b"}, null)) {
            assertEquals(1, cursor.getCount());
        }
        assertEquals(1, resolver.delete(first, "1=1", null));
        assertEquals(1, count(FEED));
    }

    @Test
    public void contentRowUriNumberAddressesIdAndTextAddressesContentId() {
        // The number that insert puts in the URI addresses _id, while a text segment such as
        // guid-1 addresses content_id, so both reach the same row.
        Uri inserted = resolver.insert(CONTENT, values("content_id", "guid-1", "content_page_data", "a"));
        assertEquals("a", read(inserted, "content_page_data"));
        assertEquals("a", read(Uri.withAppendedPath(CONTENT, "guid-1"), "content_page_data"));
        assertEquals(1, resolver.update(inserted, values("content_page_data", "b"), null, null));
        assertEquals(1, resolver.delete(Uri.withAppendedPath(CONTENT, "guid-1"), null, null));
        assertEquals(0, count(CONTENT));
    }

    @Test
    public void observersAreToldOfChanges() {
        List<Uri> told = new ArrayList<>();
        // Records every notified URI in arrival order so the sequence can be compared exactly.
        ContentObserver observer = new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange, Uri uri) {
                told.add(uri);
            }
        };
        for (Uri table : new Uri[]{COURSES, QUESTIONS, FEED}) {
            // Descendant notification is on, so changes reported on row URIs under these tables
            // also reach the observer.
            resolver.registerContentObserver(table, true, observer);
        }

        resolver.insert(COURSES, values("course_id", "1", "course_string", "a", "course_date", "d"));
        resolver.insert(QUESTIONS, values("post_id", "p1", "post_data", "a"));
        Uri feed = resolver.insert(FEED, values("feed_data", "a"));
        // Each insert is expected to notify its table URI, not the new row's URI.
        assertEquals(List.of(COURSES, QUESTIONS, FEED), told);

        told.clear();
        // A delete that matches nothing returns 0 and must notify no one, while the update through
        // a row URI must notify exactly that row URI.
        assertEquals(0, resolver.delete(Uri.withAppendedPath(QUESTIONS, "p2"), null, null));
        assertEquals(1, resolver.update(feed, values("feed_data", "b"), null, null));
        assertEquals(List.of(feed), told);
    }
}
