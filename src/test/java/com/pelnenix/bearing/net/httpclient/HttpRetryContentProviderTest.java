/*
 * Checks that HttpRetryContentProvider keeps each event's rows apart. Queries, updates and deletes
 * on one event URI never touch another event's rows, and an item URI reaches a single row.
 */
package com.pelnenix.bearing.net.httpclient;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HttpRetryContentProviderTest {
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    private Uri keep(Uri event, String data) {
        ContentValues values = new ContentValues();
        values.put("data", data);
        return resolver.insert(event, values);
    }

    private int count(Uri event, String selection, String... args) {
        try (Cursor cursor = resolver.query(event, null, selection, args, null)) {
            return cursor.getCount();
        }
    }

    @Test
    public void rowsStayUnderTheirEvent() {
        Uri first = HttpRetryContentProvider.getUri("event1").build();
        Uri second = HttpRetryContentProvider.getUri("event2").build();
        // Ids come from one table shared by all events, so the row under event2 gets id 3.
        assertEquals(Uri.withAppendedPath(first, "1"), keep(first, "GET /a"));
        Uri kept = keep(first, "GET /b");
        keep(second, "GET /c");

        assertEquals(2, count(first, null));
        assertEquals(1, count(first, "data = ?", "GET /b"));

        ContentValues sent = new ContentValues();
        sent.put("data", "sent");
        // With no selection the update is still limited to event1's two rows.
        assertEquals(2, resolver.update(first, sent, null, null));
        assertEquals(0, count(second, "data = ?", "sent"));

        assertEquals(1, resolver.delete(second, null, null));
        assertEquals(0, count(second, null));
        assertEquals(2, count(first, null));

        // kept is event1's item URI for id 2, so only that row goes and one event1 row remains.
        assertEquals(1, resolver.delete(kept, null, null));
        assertEquals(1, count(first, null));
    }
}
