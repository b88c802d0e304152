/*
 * Exposes the game tables (achievements, categories, game info, rule actions, player, player
 * progress and player actions) through a content provider. Each URI handed to the read and write
 * methods is matched by the static UriMatcher. getTableName turns the match into a table, and
 * getSelection/getSelectionArgs narrow item URIs to one row by appending an _id clause. Reads and
 * writes run on the writable database from the shared static helper, going through the
 * instrumentation wrappers when the holder is a real SQLiteDatabase. After writes, notifyChange
 * alerts observers of the request URI, and query registers its cursor for those notifications.
 */
package com.pelnenix.bearing.game.content;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.pelnenix.bearing.client.util.db.database.SQLiteDatabaseHolder;
import com.pelnenix.bearing.game.db.GameDatabaseHelper;
import com.pelnenix.util.CCLogger;
import com.newrelic.agent.android.instrumentation.SQLiteInstrumentation;

import java.util.ConcurrentModificationException;

/**
 * The ContentProvider for all querying and modifications to the database.
 */
public class GameContentProvider extends ContentProvider {
	private static final String TAG = "GameContentProvider";
	private static final String AUTHORITY = "com.pelnenix.app0PcyRShptp.game.provider";
	/**
	 * Built once in the static block. Codes in the 100s mean a whole table, codes in the 200s mean
	 * one row addressed by a trailing numeric id, and codes in the 300s are the increment-style
	 * update paths.
	 */
	private static final UriMatcher uriMatcher;

	// constants for matching on Uris
	private static final int ACHIEVEMENTS = 100;
    private static final int ACHIEVEMENT = 200;
    private static final int CATEGORIES = 101;
    private static final int CATEGORY = 201;
    private static final int GAMES = 102;
    private static final int GAME = 202;
    private static final int RULE_ACTIONS = 103;
    private static final int RULE_ACTION = 203;
    private static final int PLAYER_ACHIEVEMENTS = 104;
    private static final int PLAYER_ACHIEVEMENT = 204;
    private static final int PLAYER_ACHIEVEMENT_UPDATE = 304;
    private static final int PLAYER = 105;
    private static final int PLAYER_DETAILS = 205;
    private static final int PLAYER_UPDATE = 305;
    private static final int PLAYER_ACTIONS = 106;
    private static final int PLAYER_ACTION = 206;

	/**
	 * Shared by all instances of this provider and replaced on each onCreate. Every read and write
	 * method opens its writable database through it.
	 */
	private static GameDatabaseHelper database;

	private static String getBasePath(final String tableName) {
		return "game/" + tableName + "/";
	}

	/**
	 * Appends the UriMatcher '#' wildcard, so "game/achievements/#" matches a path ending in a
	 * numeric row id such as game/achievements/7.
	 */
	private static String getItemBasePath(final String tableName) {
        return getBasePath(tableName) + "#";
    }

	/**
	 * Update paths sit under game/update/ rather than game/, so they match separately from the
	 * plain table paths. getType maps the two registered ones to custom type strings.
	 */
	private static String getUpdateBasePath(final String tableName) {
		return "game/update/" + tableName + "/";
	}

	/**
	 * Creates the URI to access the content provider -- including the database table name.
	 * @param tableName name of the table we want to access
	 * @return URI to use to access the table in the database
	 */
	public static Uri getUri(final String tableName) {
        return Uri.parse("content://" + AUTHORITY + "/" +
                getBasePath(tableName));
	}

	public static Uri getUpdateUri(final String tableName) {
		return Uri.parse("content://" + AUTHORITY + "/" +
				getUpdateBasePath(tableName));
	}

	static {
		// match paths to identifiers
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		uriMatcher.addURI(AUTHORITY, getBasePath("achievements"), ACHIEVEMENTS);
		uriMatcher.addURI(AUTHORITY, getItemBasePath("achievements"), ACHIEVEMENT);
		uriMatcher.addURI(AUTHORITY, getBasePath("categories"), CATEGORIES);
		uriMatcher.addURI(AUTHORITY, getItemBasePath("categories"), CATEGORY);
        uriMatcher.addURI(AUTHORITY, getBasePath("game_info"), GAMES);
        uriMatcher.addURI(AUTHORITY, getItemBasePath("game_info"), GAME);
        uriMatcher.addURI(AUTHORITY, getBasePath("rule_actions"), RULE_ACTIONS);
        uriMatcher.addURI(AUTHORITY, getItemBasePath("rule_actions"), RULE_ACTION);
        uriMatcher.addURI(AUTHORITY, getBasePath("player_progress"), PLAYER_ACHIEVEMENTS);
        uriMatcher.addURI(AUTHORITY, getItemBasePath("player_progress"), PLAYER_ACHIEVEMENT);
        uriMatcher.addURI(AUTHORITY, getUpdateBasePath("player_progress"), PLAYER_ACHIEVEMENT_UPDATE);
        uriMatcher.addURI(AUTHORITY, getBasePath("player"), PLAYER);
        uriMatcher.addURI(AUTHORITY, getItemBasePath("player"), PLAYER_DETAILS);
		uriMatcher.addURI(AUTHORITY, getUpdateBasePath("player"), PLAYER_UPDATE);
		uriMatcher.addURI(AUTHORITY, getBasePath("player_actions"), PLAYER_ACTIONS);
        uriMatcher.addURI(AUTHORITY, getItemBasePath("player_actions"), PLAYER_ACTION);
	}

	@Override
	public boolean onCreate() {
		database = new GameDatabaseHelper(getContext());
		return false;
	}

	@Override
	public Cursor query(final Uri uri, final String[] projection, String selection,
			String[] selectionArgs, final String sortOrder) {
		final String tableName = getTableName(uri);
		selectionArgs = getSelectionArgs(uri, selectionArgs);
		selection = getSelection(uri, selection);

        SQLiteDatabaseHolder db = database.getWritableDatabase();
        final Cursor cursor;
        // A holder that is actually an SQLiteDatabase is routed through the instrumentation
        // wrapper, and any other holder is queried directly. The same split repeats in every
        // database call below.
        if ((Object) db instanceof SQLiteDatabase) {
            cursor = SQLiteInstrumentation.query((SQLiteDatabase) (Object) db, tableName, projection, selection,
                    selectionArgs, null, null, sortOrder);
        } else {
            cursor = db.query(tableName, projection, selection, selectionArgs, null, null, sortOrder);
        }

        // Make sure that potential listeners are getting notified
        if (cursor != null) {
            final ContentResolver contentResolver = getContentResolver();
            if (contentResolver != null) {
                // Registering the request URI lets observers of this cursor refresh when
                // notifyChange fires for the same URI after a write.
                cursor.setNotificationUri(contentResolver, uri);
            }
        }
        return cursor;
	}

	@Override
	public String getType(Uri uri) {
		// Only the two update URIs get a type. update uses these strings to pick its increment
		// statements, and every other URI returns null.
		switch (uriMatcher.match(uri)) {
			case PLAYER_UPDATE:
				return "playerUpdateType";
			case PLAYER_ACHIEVEMENT_UPDATE:
				return "playerProgressUpdateType";
			default:
				return null;
		}
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		final String tableName = getTableName(uri);

        SQLiteDatabaseHolder db = database.getWritableDatabase();
        long id;
        if ((Object) db instanceof SQLiteDatabase) {
            id = SQLiteInstrumentation.insert((SQLiteDatabase) (Object) db, tableName, null, values);
        } else {
            id = db.insert(tableName, null, values);
        }

		Uri newUri = Uri.EMPTY;
		// A negative id means the insert failed, so the caller gets Uri.EMPTY and no notification
		// is sent. On success the new row's URI is the table URI with the id appended.
		if (id >= 0) {
			newUri = ContentUris.withAppendedId(getUri(tableName), id);
			notifyChange(uri);
		}
		return newUri;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		final String tableName = getTableName(uri);
		selectionArgs = getSelectionArgs(uri, selectionArgs);
		selection = getSelection(uri, selection);

        final SQLiteDatabaseHolder db = database.getWritableDatabase();
        int rowsDeleted = 0;
        // A failing delete is logged and swallowed, leaving rowsDeleted at 0. The caller then sees
        // no rows removed and observers are not notified.
        try {
            if ((Object) db instanceof SQLiteDatabase) {
                rowsDeleted = SQLiteInstrumentation.delete((SQLiteDatabase) (Object) db, tableName, selection, selectionArgs);
            } else {
                rowsDeleted = db.delete(tableName, selection, selectionArgs);
            }
        } catch (Exception ex) {
            CCLogger.error(TAG, ex.getMessage());
        }
        //changes can cause exceptions and we need to be be ok with that
		if (rowsDeleted > 0) {
			notifyChange(uri);
		}
		return rowsDeleted;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {

		final String tableName = getTableName(uri);
		selectionArgs = getSelectionArgs(uri, selectionArgs);
		selection = getSelection(uri, selection);

        final SQLiteDatabaseHolder db = database.getWritableDatabase();
        int rowsModified = 0;
		String contentType = getType(uri);
		// Progress URIs add one to completed for the matching rows, capped at total. A row at
		// completed 3 of total 3 is left unchanged and counts as not modified.
		if ("playerProgressUpdateType".equals(contentType)) {
			// This is a custom query to increment the progress of a custom achievement
			final String statement = "UPDATE " + tableName
					+ " SET completed = completed + 1" + " WHERE " + selection
					+ " AND completed < total";
            if ((Object) db instanceof SQLiteDatabase) {
                SQLiteInstrumentation.execSQL((SQLiteDatabase) (Object) db, statement);
            } else {
                db.execSQL(statement);
            }
            // execSQL returns no count, so the number of rows changed is read back from SQLite
            // right after the statement.
            rowsModified = getUpdated(db);
		} else if ("playerUpdateType".equals(contentType)) {
			// Without values there is nothing to add, so 0 is returned and no notification is
			// sent.
			if (values == null) {
				return rowsModified;
			}
			// pointsToAdd is concatenated into the statement, so a value of 5 gives SET score =
			// score + 5.
			final String statement = "UPDATE " + tableName
					+ " SET score = score + "
					+ values.getAsInteger("pointsToAdd")
					+ " WHERE " + selection;
            if ((Object) db instanceof SQLiteDatabase) {
                SQLiteInstrumentation.execSQL((SQLiteDatabase) (Object) db, statement);
            } else {
                db.execSQL(statement);
            }
            rowsModified = getUpdated(db);
		} else {
            // Any other URI, including the plain player and progress paths, gets an ordinary
            // column update with bound selection arguments.
            if ((Object) db instanceof SQLiteDatabase) {
                rowsModified =
                        SQLiteInstrumentation.update((SQLiteDatabase) (Object) db, tableName, values, selection,
                                selectionArgs);
            } else {
                rowsModified = db.update(tableName, values, selection, selectionArgs);
            }
		}

		if (rowsModified > 0) {
			notifyChange(uri);
		}
		return rowsModified;
	}

	/**
	 * Returns SQLite's changes() count, which covers the rows affected by the most recent
	 * statement on this connection, so it must run directly after the execSQL it measures. The
	 * cursor is closed even if reading fails.
	 */
	private int getUpdated(SQLiteDatabaseHolder db) {
		int rowsUpdated= 0;
        Cursor cursor = null;
        try {
            if ((Object) db instanceof SQLiteDatabase) {
                cursor = SQLiteInstrumentation.rawQuery((SQLiteDatabase) (Object) db, "select changes()", null);
            } else {
                cursor = db.rawQuery("select changes()", null);
            }
			if ((cursor != null) && cursor.moveToFirst()) {
				rowsUpdated = (int) cursor.getLong(0);
			}
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
		return rowsUpdated;
	}

	@Override
	public int bulkInsert (Uri uri, ContentValues[] values) {
		final String tableName = getTableName(uri);
		final SQLiteDatabaseHolder db = database.getWritableDatabase();
		int rowsInserted = 0;

		// All rows go in one transaction. insertOrThrow throws on a failed row, which skips
		// setTransactionSuccessful, so endTransaction in the finally block ends the transaction
		// unsuccessful and the exception reaches the caller.
		db.beginTransaction();
		try {
			for (ContentValues item : values) {
				final long id;
                if ((Object) db instanceof SQLiteDatabase) {
                    id = SQLiteInstrumentation.insertOrThrow((SQLiteDatabase) (Object) db, tableName, null, item);
                } else {
                    id = db.insertOrThrow(tableName, null, item);
                }

				if (id < 0) {
					break;
				}
				rowsInserted++;
			}
			if (rowsInserted >= 0) {
				db.setTransactionSuccessful();
				notifyChange(uri);
			}
		} finally {
			db.endTransaction();
		}

		return rowsInserted;
	}

	/**
	 * Each registered code maps to a table. An unmatched URI throws IllegalArgumentException
	 * before any database work.
	 */
	private String getTableName(Uri uri) {
		String tableName = null;
		switch (uriMatcher.match(uri)) {
		case PLAYER:
		case PLAYER_DETAILS:
		case PLAYER_UPDATE:
			tableName = "player";
			break;
		case ACHIEVEMENTS:
		case ACHIEVEMENT:
			tableName = "achievements";
			break;
		case CATEGORIES:
		case CATEGORY:
			tableName = "categories";
			break;
		case GAMES:
		case GAME:
			tableName = "game_info";
			break;
		case PLAYER_ACTIONS:
		case PLAYER_ACTION:
			tableName = "player_actions";
			break;
		case PLAYER_ACHIEVEMENTS:
		case PLAYER_ACHIEVEMENT:
		case PLAYER_ACHIEVEMENT_UPDATE:
			tableName = "player_progress";
			break;
		case RULE_ACTIONS:
		case RULE_ACTION:
			tableName = "rule_actions";
			break;
		default:
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}
		return tableName;
	}

	// Item URIs (match codes 2xx) end in the row's id, which limits the selection to that row.
	private static boolean isItemUri(Uri uri) {
		// Integer division groups codes by hundreds: 200 / 100 == 2 marks an item URI, while
		// update codes in the 300s and NO_MATCH (-1 / 100 == 0) do not.
		return uriMatcher.match(uri) / 100 == 2;
	}

	private static String getSelection(Uri uri, String selection) {
		// concatenateWhere wraps both parts, so "level > 1" becomes "(level > 1) AND (_id = ?)". A
		// null or empty selection leaves just the _id clause.
		return isItemUri(uri) ? DatabaseUtils.concatenateWhere(selection, "_id = ?") : selection;
	}

	private static String[] getSelectionArgs(Uri uri, String[] selectionArgs) {
		// The last path segment, an id such as 7, is appended after any caller arguments, so it
		// lines up with the _id placeholder that getSelection adds last.
		return isItemUri(uri)
				? DatabaseUtils.appendSelectionArgs(selectionArgs, new String[] {uri.getLastPathSegment()}) : selectionArgs;
	}

	private ContentResolver getContentResolver() {
        // Before the provider is attached to a context there is no resolver, and callers then skip
        // notification or cursor registration.
        if (getContext() == null) {
            return null;
        }
		return getContext().getContentResolver();
	}

	private void notifyChange(Uri uri) {
		final ContentResolver contentResolver = getContentResolver();
		if (contentResolver != null) {
			try {
				// A ConcurrentModificationException from notifying is ignored, so a write that
				// already succeeded still returns its count.
				contentResolver.notifyChange(uri, null);
			} catch (ConcurrentModificationException ignored) {
			} // seems to be acceptable in this case
		}
	}
}
