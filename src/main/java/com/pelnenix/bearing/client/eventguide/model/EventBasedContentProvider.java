/*
 * Stores rows for many events in one SQLite table per subclass and limits every query, update and
 * delete to one event, whose oid is read from the second path segment of the URI. Subclasses
 * supply the table and oid column names; onCreate only builds the open helper, and the database
 * file is created on the first read or write. Each call turns the URI into a where clause plus
 * arguments through getEventSelection and getEventSelectionArgs. Those two must stay in step so
 * that placeholders and values line up. Writes that change rows notify observers of the URI.
 */
package com.pelnenix.bearing.client.eventguide.model;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * A ContentProvider that keeps rows under an event: the URI's segment after the path is the
 * event's oid, and every call acts only on that event's rows of the subclass's table.
 */
public abstract class EventBasedContentProvider extends ContentProvider {
    /**
     * Schema version handed to the open helper; onUpgrade has an empty body, so raising this
     * number alters no table.
     */
    private static final int DATABASE_VERSION = 1;

    private SQLiteOpenHelper database;

    public abstract String getTableName();

    public abstract String getOidColumn();

    protected static Uri.Builder getUri(final String authority, final String eventInfo, final String path) {
        return new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT).authority(authority)
                .appendPath(path).appendPath(eventInfo);
    }

    @Override
    public boolean onCreate() {
        // Each subclass gets its own database file, named after its table.
        database = new SQLiteOpenHelper(getContext(), getTableName() + ".db", null, DATABASE_VERSION) {
            @Override
            public void onCreate(final SQLiteDatabase db) {
                db.execSQL("CREATE TABLE " + getTableName() + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + getOidColumn() + " TEXT, data TEXT)");
            }

            @Override
            public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
            }
        };
        return true;
    }

    @Override
    public Cursor query(final Uri uri, final String[] projection, final String selection,
            final String[] selectionArgs, final String sortOrder) {
        // Group and having are never used; the caller's selection is joined to the event filter,
        // so a query only ever sees rows of the URI's event.
        final Cursor cursor = database.getReadableDatabase().query(getTableName(), projection,
                getEventSelection(uri, selection), getEventSelectionArgs(uri, selectionArgs), null, null, sortOrder);
        // Watching the request URI lets the cursor see the notifyChange calls that insert, update
        // and delete make for that same URI.
        if (cursor != null && getContext() != null) {
            cursor.setNotificationUri(getContext().getContentResolver(), uri);
        }
        return cursor;
    }

    @Override
    public String getType(final Uri uri) {
        return null;
    }

    @Override
    public Uri insert(final Uri uri, final ContentValues values) {
        // Works on a copy so the caller's ContentValues is left as it was, and a null argument
        // still yields a row.
        final ContentValues row = values == null ? new ContentValues() : new ContentValues(values);
        // The URI's oid overrides any oid value the caller put in.
        row.put(getOidColumn(), getOid(uri));
        final long id = database.getWritableDatabase().insert(getTableName(), null, row);
        // SQLiteDatabase.insert returns -1 when the row cannot be written; the caller then gets
        // Uri.EMPTY and no notification is sent.
        if (id < 0) {
            return Uri.EMPTY;
        }
        notifyChange(uri);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int delete(final Uri uri, final String selection, final String[] selectionArgs) {
        final int rowsDeleted = database.getWritableDatabase().delete(getTableName(),
                getEventSelection(uri, selection), getEventSelectionArgs(uri, selectionArgs));
        // Observers are only told when at least one row was really removed.
        if (rowsDeleted > 0) {
            notifyChange(uri);
        }
        return rowsDeleted;
    }

    @Override
    public int update(final Uri uri, final ContentValues values, final String selection,
            final String[] selectionArgs) {
        final int rowsModified = database.getWritableDatabase().update(getTableName(), values,
                getEventSelection(uri, selection), getEventSelectionArgs(uri, selectionArgs));
        if (rowsModified > 0) {
            notifyChange(uri);
        }
        return rowsModified;
    }

    private static String getOid(final Uri uri) {
        // Segment 1 is the event oid; a URI with fewer than two segments makes get throw
        // IndexOutOfBoundsException.
        return uri.getPathSegments().get(1);
    }

    // An item URI (the one insert returns) ends in the row's id, which limits the call to that row.
    private static boolean isItem(final Uri uri) {
        return uri.getPathSegments().size() > 2;
    }

    private String getEventSelection(final Uri uri, final String selection) {
        // concatenateWhere joins two parts as (a) AND (b) and drops an empty caller selection, so
        // the oid test always comes first.
        final String where = DatabaseUtils.concatenateWhere(getOidColumn() + " = ?", selection);
        return isItem(uri) ? DatabaseUtils.concatenateWhere(where, "_id = ?") : where;
    }

    /**
     * Arguments follow the placeholder order: oid, then the caller's, then the row id. For
     * event1/7 with selection data = ? and args {x}, the clause is ((oid = ?) AND (data = ?)) AND
     * (_id = ?), with oid standing for the subclass's column, and the arguments are {event1, x,
     * 7}.
     */
    private static String[] getEventSelectionArgs(final Uri uri, final String[] selectionArgs) {
        final String[] oidArgs = {getOid(uri)};
        final String[] args = selectionArgs == null ? oidArgs : DatabaseUtils.appendSelectionArgs(oidArgs, selectionArgs);
        return isItem(uri) ? DatabaseUtils.appendSelectionArgs(args, new String[] {uri.getLastPathSegment()}) : args;
    }

    private void notifyChange(final Uri uri) {
        // getContext is null before the provider is attached, and the change then goes unreported.
        if (getContext() != null) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
    }
}
