/*
 * Tests GameContentProvider through the application's ContentResolver under Robolectric, covering
 * insert, bulk insert, update, delete, getType and the two special update URIs. The ids the
 * asserts name, such as 1 for the first insert, rely on each test starting with empty tables in a
 * fresh application.
 */
package com.pelnenix.bearing.game.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class GameContentProviderTest {
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    private static ContentValues values(String key, Object value) {
        ContentValues values = new ContentValues();
        values.put(key, value.toString());
        return values;
    }

    /**
     * Reads the column from the first row of the whole table, so the result only means something
     * when the table holds one row.
     */
    private long queryLong(String table, String column) {
        try (Cursor cursor = resolver.query(GameContentProvider.getUri(table), new String[] {column},
                null, null, null)) {
            cursor.moveToFirst();
            return cursor.getLong(0);
        }
    }

    @Test
    public void insertThenQueryGivesRowAndNotifies() {
        Uri playerUri = GameContentProvider.getUri("player");
        Uri row = resolver.insert(playerUri, values("name", "ann"));
        resolver.insert(playerUri, values("name", "bob"));

        // The first insert gets id 1, so the returned URI is the table URI with 1 appended.
        assertEquals(Uri.withAppendedPath(playerUri, "1"), row);
        // The change is reported on the table URI passed in, not on the new row's URI.
        assertEquals(playerUri, shadowOf(resolver).getNotifiedUris().get(0).uri);
        try (Cursor cursor = resolver.query(row, null, null, null, null)) {
            assertEquals(row, cursor.getNotificationUri());
            assertEquals(1, cursor.getCount());
            assertTrue(cursor.moveToFirst());
            assertEquals("ann", cursor.getString(cursor.getColumnIndexOrThrow("name")));
        }
        // An unknown column makes the insert fail, and the provider answers with Uri.EMPTY instead
        // of throwing.
        assertEquals(Uri.EMPTY, resolver.insert(playerUri, values("no_such_column", 1)));
    }

    @Test
    public void bulkInsertCountsRowsAndUpdateChangesThem() {
        Uri uri = GameContentProvider.getUri("achievements");
        assertEquals(3, resolver.bulkInsert(uri, new ContentValues[] {
                values("name", "a"), values("name", "b"), values("name", "c")}));

        // The item URI limits the update to row 3, c, which becomes z.
        assertEquals(1, resolver.update(Uri.withAppendedPath(uri, "3"), values("name", "z"), null, null));

        // The rows are now a, b and z, so name <> a matches b and z, and afterwards two rows hold
        // z.
        assertEquals(2, resolver.update(uri, values("name", "z"), "name <> ?", new String[] {"a"}));
        try (Cursor cursor = resolver.query(uri, null, "name = ?", new String[] {"z"}, null)) {
            assertEquals(2, cursor.getCount());
        }
    }

    @Test
    public void pointsToAddRaisesScore() {
        resolver.insert(GameContentProvider.getUri("player"), values("name", "ann"));
        Uri update = GameContentProvider.getUpdateUri("player");

        // Score starts at 0 from its column default, so adding 5 and then 7 leaves 12.
        assertEquals(1, resolver.update(update, values("pointsToAdd", 5), "_id = 1", null));
        assertEquals(1, resolver.update(update, values("pointsToAdd", 7), "_id = 1", null));
        assertEquals(12, queryLong("player", "score"));
        // Without pointsToAdd nothing is changed and the count is 0.
        assertEquals(0, resolver.update(update, null, "_id = 1", null));
    }

    @Test
    public void progressRisesByOneUpToTotal() {
        resolver.insert(GameContentProvider.getUri("player_progress"), values("total", 2));
        Uri update = GameContentProvider.getUpdateUri("player_progress");

        // With total 2 the first two raises succeed, the third matches no row, and completed stays
        // at 2.
        assertEquals(1, resolver.update(update, null, "_id = 1", null));
        assertEquals(1, resolver.update(update, null, "_id = 1", null));
        assertEquals(0, resolver.update(update, null, "_id = 1", null));
        assertEquals(2, queryLong("player_progress", "completed"));
    }

    @Test
    public void deleteCountsRowsAndLogsFailure() {
        Uri uri = GameContentProvider.getUri("categories");
        resolver.insert(uri, values("name", "a"));
        resolver.insert(uri, values("name", "b"));

        assertEquals(1, resolver.delete(Uri.withAppendedPath(uri, "2"), null, null));
        assertEquals(1, resolver.delete(uri, "name = ?", new String[] {"a"}));
        // An unknown column in the where clause returns 0 rather than throwing and leaves exactly
        // one log entry under the tag GameContentProvider.
        assertEquals(0, resolver.delete(uri, "no_such_column = 1", null));
        assertEquals(1, ShadowLog.getLogsForTag("GameContentProvider").size());
    }

    @Test
    public void getTypeNamesUpdateKindsAndUnknownUriThrows() {
        // Update URIs map to named types, while a plain table URI has none.
        assertEquals("playerUpdateType", resolver.getType(GameContentProvider.getUpdateUri("player")));
        assertEquals("playerProgressUpdateType",
                resolver.getType(GameContentProvider.getUpdateUri("player_progress")));
        assertNull(resolver.getType(GameContentProvider.getUri("player")));

        Uri unknown = GameContentProvider.getUri("no_such_table");
        // A table name the provider does not know is rejected with IllegalArgumentException for
        // both reads and writes.
        assertThrows(IllegalArgumentException.class, () -> resolver.query(unknown, null, null, null, null));
        assertThrows(IllegalArgumentException.class, () -> resolver.insert(unknown, values("name", "a")));
    }
}
