/*
 * Opens one SQLite file per user and hands out per-friend ChatDatabase wrappers, each over its own
 * "chat_<name>" table inside that file. createDatabaseWrapper caches one wrapper per friend in
 * mTableMap. A wrapper creates its table lazily on its first checked call and then runs its SQL
 * through this helper's writable or readable database. After an insert, update or delete that
 * affects rows, the wrapper calls dispatchUpdateEvent, which calls every registered UpdateListener
 * with the user and the friend. close() closes all cached wrappers before closing the helper
 * itself, and a closed wrapper throws on its later checked calls.
 */
package com.brasavel.capsule.ui.chat;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

public class ChatDatabaseReal extends SQLiteOpenHelper {

    /**
     * The %s is filled with ChatDbFactory.processName(user), so each user gets a separate database
     * file.
     */
    private static final String DB_NAME = "chat_%s.db";

    private static final String TABLE_FORMAT = "chat_%s";

    /**
     * The %s is the table name. IF NOT EXISTS makes repeated runs harmless. With ON CONFLICT
     * REPLACE, inserting an existing msg_id deletes the old row and inserts the new one with a
     * fresh _id, so insert also serves as an update by msg_id.
     */
    private static final String SQL_CREATE = "CREATE TABLE IF NOT EXISTS %s(_id  INTEGER PRIMARY KEY AUTOINCREMENT,"
            + "msg_id TEXT UNIQUE ON CONFLICT REPLACE,direction INTEGER,url TEXT,path TEXT,time TEXT,"
            + "state INTEGER,msg TEXT,type INTEGER,read INTEGER,longitude " + "TEXT,latitude TEXT,"
            + "report_time TEXT,address TEXT,title TEXT,content TEXT,target " + "INTEGER,length INTEGER);";

    private static final int DB_VERSION = 1;

    /**
     * Keyed by the raw friend string, not by the processed table name.
     */
    private ConcurrentHashMap<String, ChatDatabase> mTableMap = new ConcurrentHashMap<String, ChatDatabase>();

    private CopyOnWriteArraySet<ChatDatabase.UpdateListener> mListeners = new CopyOnWriteArraySet<ChatDatabase.UpdateListener>();

    /**
     * Passed to every listener as the currentUser argument.
     */
    private String mUser;

    ChatDatabaseReal(Context context, String user) {
        super(context, String.format(DB_NAME, ChatDbFactory.processName(user)), null, DB_VERSION);
        this.mUser = user;
    }

    @Override
    public void close() {
        // The keys are copied first because closeWrapper removes entries from the map during the
        // loop.
        ArrayList<String> tableFriends = new ArrayList<String>(mTableMap.keySet());
        for (String friend : tableFriends) {
            closeWrapper(friend);
        }
        mTableMap.clear();
        super.close();
    }

    /**
     * Empty because no table exists at open time; each friend's table is created on demand through
     * checkTableExists.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // querying all tables
        Cursor cursor = db.rawQuery("select name from sqlite_master where type='table' order by name", null);

        List<String> tables = new ArrayList<String>();
        while (cursor.moveToNext()) {
            String table = cursor.getString(0);
            if (table != null && table.startsWith("chat_")) {
                tables.add(table);
            }
        }
        cursor.close();

        for (String table : tables) {
        }

    }

    /**
     * The first lookup takes no lock. The re-check inside synchronized ensures that two threads
     * asking for the same new friend share one wrapper instead of each creating its own.
     */
    public ChatDatabase createDatabaseWrapper(String friend) {
        ChatDatabase result = mTableMap.get(friend);
        if (result == null) {
            synchronized (this) {
                result = mTableMap.get(friend);
                if (result == null) {
                    result = new DbWrapper(friend, this);
                    mTableMap.put(friend, result);
                }
            }
        }
        return result;
    }

    /**
     * Runs CREATE TABLE IF NOT EXISTS, so it creates a missing table and does nothing when the
     * table is already there.
     */
    private static void checkTableExists(SQLiteDatabase db, String tableName) {
        db.execSQL(String.format(SQL_CREATE, tableName));

    }

    public void closeWrapper(String friend) {
        // Removed before closing, so the next createDatabaseWrapper call for this friend builds a
        // new wrapper.
        DbWrapper wrapper = (DbWrapper) mTableMap.remove(friend);
        if (wrapper != null) {
            wrapper.close();
        }
    }

    /**
     * A null listener is ignored, and the set drops a listener equal to one already added.
     */
    public void addListener(ChatDatabase.UpdateListener listener) {
        if (listener != null) {
            mListeners.add(listener);
        }
    }

    public void removeListener(ChatDatabase.UpdateListener listener) {
        if (listener != null) {
            mListeners.remove(listener);
        }
    }

    public void clearListeners() {
        mListeners.clear();
    }

    /**
     * Runs on the writing thread. It iterates a snapshot of the set, so listeners may be added or
     * removed meanwhile, from any thread or inside onUpdate.
     */
    private void dispatchUpdateEvent(String friend) {
        for (ChatDatabase.UpdateListener l : mListeners) {
            l.onUpdate(mUser, friend);
        }
    }

    /**
     * Binds one friend's table to the shared helper. It is created only through
     * createDatabaseWrapper and is closed by closeWrapper or by the helper's close.
     */
    private static class DbWrapper implements ChatDatabase {
        private String friend;

        private ChatDatabaseReal db;

        private String tableName;

        /**
         * Set after the first create statement succeeds, so later calls skip it; if that statement
         * throws, the flag stays false and the next call retries.
         */
        private boolean isChecked;

        private boolean isClosed = false;

        private DbWrapper(String friend, ChatDatabaseReal db) {
            this.friend = friend;
            this.db = db;
            // For example, if processName(friend) returns "abc", the table is "chat_abc".
            this.tableName = String.format(TABLE_FORMAT, ChatDbFactory.processName(friend));
        }

        /**
         * Delete, insert, query and update each call this first. The closed check runs before
         * table creation, so a closed wrapper never touches the database.
         */
        private void checkCondition() {
            if (isClosed) {
                throw new UnsupportedOperationException("Can't call query() after closed Dbwrapper");
            }
            if (!isChecked) {
                ChatDatabaseReal.checkTableExists(db.getWritableDatabase(), tableName);
                isChecked = true;
            }
        }

        private void close() {
            // The reference to the helper is dropped, so a wrapper cannot be reopened; later
            // checked calls throw from checkCondition.
            this.isClosed = true;
            if (db != null) {
                db.mTableMap.remove(friend);
            }
            db = null;
        }

        @Override
        public String currentUser() {
            return friend;
        }

        @Override
        public boolean isClosed() {
            return isClosed;
        }

        @Override
        public int delete(String where, String[] whereArgs) {
            checkCondition();

            // Listeners fire only when rows were actually removed.
            int result = db.getWritableDatabase().delete(tableName, where, whereArgs);
            if (result > 0) {
                db.dispatchUpdateEvent(friend);
            }
            return result;
        }

        @Override
        public void deleteAllMessage() {
            // Unlike the other operations, this skips checkCondition and dispatches no update
            // event. Any exception it raises, such as one for a table not yet created, is
            // swallowed.
            try {
                db.getWritableDatabase().execSQL("DELETE FROM " + tableName);
            } catch (Exception e) {

            }
        }

        @Override
        public long insert(ContentValues initialValues) {
            checkCondition();

            // A new row id is positive, while a failure returns -1 and notifies no one. A replace
            // on a duplicate msg_id still returns a row id and so still notifies.
            long result = db.getWritableDatabase().insert(tableName, null, initialValues);

            if (result > 0) {
                db.dispatchUpdateEvent(friend);
            }
            return result;
        }

        @Override
        public Cursor query(String[] projectionIn, String selection, String[] selectionArgs, String sortOrder,
                String limit) {
            checkCondition();

            // No GROUP BY or HAVING clause is passed. The caller owns the returned Cursor and must
            // close it.
            return db.getReadableDatabase().query(tableName, projectionIn, selection, selectionArgs, null, null,
                    sortOrder, limit);
        }

        @Override
        public int update(ContentValues values, String where, String[] whereArgs) {
            checkCondition();

            // Returns the count of changed rows, and notifies listeners only when that count is
            // positive.
            int result = db.getWritableDatabase().update(tableName, values, where, whereArgs);
            if (result > 0) {
                db.dispatchUpdateEvent(friend);
            }
            return result;
        }
    }

}
