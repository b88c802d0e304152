/*
 * Wraps one SQLiteDatabase and passes each call straight to it with the same arguments, returning
 * its result unchanged, so code can take this holder in place of the Android class. The holder
 * never opens or closes the database; whoever built it owns that.
 */
package com.pelnenix.bearing.client.util.db.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * Holds an android SQLiteDatabase and hands each call on to it.
 */
public class SQLiteDatabaseHolder {
    private final SQLiteDatabase database;

    public SQLiteDatabaseHolder(final SQLiteDatabase database) {
        this.database = database;
    }

    public Cursor query(final String table, final String[] columns, final String selection,
            final String[] selectionArgs, final String groupBy, final String having, final String orderBy) {
        return database.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
    }

    public long insert(final String table, final String nullColumnHack, final ContentValues values) {
        // Returns the new row id, or -1 if the insert failed, whereas insertOrThrow raises
        // SQLException instead.
        return database.insert(table, nullColumnHack, values);
    }

    public long insertOrThrow(final String table, final String nullColumnHack, final ContentValues values) {
        return database.insertOrThrow(table, nullColumnHack, values);
    }

    public int update(final String table, final ContentValues values, final String whereClause,
            final String[] whereArgs) {
        return database.update(table, values, whereClause, whereArgs);
    }

    public int delete(final String table, final String whereClause, final String[] whereArgs) {
        return database.delete(table, whereClause, whereArgs);
    }

    public void execSQL(final String sql) {
        database.execSQL(sql);
    }

    public Cursor rawQuery(final String sql, final String[] selectionArgs) {
        return database.rawQuery(sql, selectionArgs);
    }

    /**
     * Call setTransactionSuccessful before endTransaction to keep the changes, because
     * endTransaction without it rolls them back. Every begin needs its own end, usually in a
     * finally block.
     */
    public void beginTransaction() {
        database.beginTransaction();
    }

    public void setTransactionSuccessful() {
        database.setTransactionSuccessful();
    }

    public void endTransaction() {
        database.endTransaction();
    }
}
