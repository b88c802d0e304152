/*
 * Opens game.db through a SQLiteOpenHelper and hands out the writable database wrapped in a
 * SQLiteDatabaseHolder; the first open creates every table listed in TABLES.
 */
package com.pelnenix.bearing.game.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.pelnenix.bearing.client.util.db.database.SQLiteDatabaseHolder;

/**
 * Creates the game database with the tables that GameContentProvider serves.
 */
public class GameDatabaseHelper {
    private static final String DATABASE_NAME = "game.db";
    private static final int DATABASE_VERSION = 1;
    /**
     * Every table starts with these two columns, so each row has an autoincrement _id and a name.
     */
    private static final String ID_AND_NAME = "_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT";

    /**
     * Each entry is a table name plus its column list and gets CREATE TABLE put in front in
     * onCreate. A score starts at 0, and progress starts at 0 completed out of 1 total unless the
     * row sets them.
     */
    private static final String[] TABLES = {
            "player (" + ID_AND_NAME + ", score INTEGER NOT NULL DEFAULT 0)",
            "achievements (" + ID_AND_NAME + ")",
            "categories (" + ID_AND_NAME + ")",
            "game_info (" + ID_AND_NAME + ")",
            "rule_actions (" + ID_AND_NAME + ")",
            "player_progress (" + ID_AND_NAME
                    + ", completed INTEGER NOT NULL DEFAULT 0, total INTEGER NOT NULL DEFAULT 1)",
            "player_actions (" + ID_AND_NAME + ")",
    };

    private final SQLiteOpenHelper openHelper;

    public GameDatabaseHelper(final Context context) {
        openHelper = new SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {
            @Override
            public void onCreate(final SQLiteDatabase db) {
                for (String table : TABLES) {
                    db.execSQL("CREATE TABLE " + table);
                }
            }

            @Override
            public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
            }
        };
    }

    public SQLiteDatabaseHolder getWritableDatabase() {
        // Each call builds a new holder around the helper's open writable database.
        return new SQLiteDatabaseHolder(openHelper.getWritableDatabase());
    }
}
