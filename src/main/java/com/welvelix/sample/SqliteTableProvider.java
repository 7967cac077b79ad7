package com.welvelix.sample;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * A ContentProvider over one SQLite table with an _id key: content://authority/table for the
 * whole table and content://authority/table/_id for one row. Selections are passed on with their
 * bound arguments; every change notifies the Uri it was made on.
 */
abstract class SqliteTableProvider extends ContentProvider {
	private static final int TABLE = 1;
	private static final int ROW = 2;

	private final String mAuthority;
	private final String mTable;
	private final String mColumns;
	private final String mDefaultOrder;
	private final UriMatcher mMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	private SQLiteOpenHelper mHelper;

	SqliteTableProvider(String authority, String table, String columns, String defaultOrder) {
		mAuthority = authority;
		mTable = table;
		mColumns = columns;
		mDefaultOrder = defaultOrder;
		mMatcher.addURI(authority, table, TABLE);
		mMatcher.addURI(authority, table + "/#", ROW);
	}

	@Override
	public boolean onCreate() {
		mHelper = new SQLiteOpenHelper(getContext(), mTable + ".db", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE " + mTable + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, " + mColumns + ")");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
				db.execSQL("DROP TABLE IF EXISTS " + mTable);
				onCreate(db);
			}
		};
		return true;
	}

	@Override
	public String getType(Uri uri) {
		return (match(uri) == ROW ? "vnd.android.cursor.item/vnd." : "vnd.android.cursor.dir/vnd.") + mAuthority + "." + mTable;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		Cursor c = mHelper.getReadableDatabase().query(mTable, projection, where(uri, selection),
				whereArgs(uri, selectionArgs), null, null, sortOrder == null ? mDefaultOrder : sortOrder);
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		if (match(uri) != TABLE) {
			throw new IllegalArgumentException("Cannot insert into " + uri);
		}
		long id = mHelper.getWritableDatabase().insert(mTable, null, values);
		if (id < 0) {
			throw new SQLException("Failed to insert into " + uri);
		}
		Uri row = ContentUris.withAppendedId(uri, id);
		getContext().getContentResolver().notifyChange(uri, null);
		return row;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int count = mHelper.getWritableDatabase().update(mTable, values, where(uri, selection), whereArgs(uri, selectionArgs));
		if (count > 0) {
			getContext().getContentResolver().notifyChange(uri, null);
		}
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int count = mHelper.getWritableDatabase().delete(mTable, where(uri, selection), whereArgs(uri, selectionArgs));
		if (count > 0) {
			getContext().getContentResolver().notifyChange(uri, null);
		}
		return count;
	}

	private int match(Uri uri) {
		int m = mMatcher.match(uri);
		if (m == UriMatcher.NO_MATCH) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		return m;
	}

	private String where(Uri uri, String selection) {
		if (match(uri) != ROW) {
			return selection;
		}
		return selection == null || selection.length() == 0 ? "_id = ?" : "(" + selection + ") AND _id = ?";
	}

	private String[] whereArgs(Uri uri, String[] selectionArgs) {
		if (match(uri) != ROW) {
			return selectionArgs;
		}
		int n = selectionArgs == null ? 0 : selectionArgs.length;
		String[] args = new String[n + 1];
		if (n > 0) {
			System.arraycopy(selectionArgs, 0, args, 0, n);
		}
		args[n] = uri.getLastPathSegment();
		return args;
	}
}
