/*
 * Declares the contract for one conversation's message store. Its delete, insert, query and update
 * calls mirror SQLiteDatabase calls but take no table name, because the shown implementation binds
 * each instance to one friend's table. UpdateListener receives the current user and the friend
 * after a write changes rows. ChatConstants holds the column names that ContentValues keys and
 * projections must use, plus the integer codes stored in the direction, type, read and state
 * columns.
 */
package com.brasavel.capsule.ui.chat;

import android.content.ContentValues;
import android.database.Cursor;
import android.provider.BaseColumns;

public interface ChatDatabase {
    String currentUser();

    boolean isClosed();

    /**
     * Returns the number of rows removed; the shown implementation notifies listeners only when
     * this count is positive.
     */
    int delete(String where, String[] whereArgs);

    void deleteAllMessage();

    /**
     * Returns the new row id, or -1 when SQLiteDatabase.insert fails, so a non-positive result
     * means nothing was stored.
     */
    long insert(ContentValues initialValues);

    /**
     * The limit string becomes the SQL LIMIT clause, for example "20", and null means no limit.
     */
    Cursor query(String[] projectionIn, String selection,
            String[] selectionArgs, String sortOrder, String limit);

    int update(ContentValues values, String where, String[] whereArgs);

    interface UpdateListener {
        void onUpdate(String currentUser, String friend);
    }

    /**
     * Through BaseColumns this also carries _ID ("_id"), which matches the autoincrement primary
     * key in ChatDatabaseReal's create statement.
     */
    final class ChatConstants implements BaseColumns {

        /* Column definitions */
        public static final String MSG_ID = "msg_id";

        public static final String DIRECTION = "direction";

        public static final String URL = "url";

        public static final String PATH = "path";

        public static final String TIME = "time";

        public static final String STATE = "state";

        public static final String MSG = "msg";

        /**
         * The stored column is named "type", not "msg_type".
         */
        public static final String MSG_TYPE = "type";

        public static final String READ = "read";

        public static final String ADDRESS = "address";

        public static final String LONGITUDE = "longitude";

        public static final String LATITUDE = "latitude";

        public static final String REPORT_TIME = "report_time";

        public static final String CONTENT = "content";

        public static final String TITLE = "title";

        public static final String TARGET = "target";

        public static final String LENGTH = "length";

        // DIRECTION
        public static final int DIRECTION_IN = 0;

        public static final int DIRECTION_OUT = 1;

        // MSG_TYPE
        public static final int MSG_TYPE_TEXT = 0;

        public static final int MSG_TYPE_AMR = 1;

        public static final int MSG_TYPE_EXPRE = 2;

        public static final int MSG_TYPE_SOS_AMR = 3;

        public static final int MSG_TYPE_SOS_ADDRESS = 4;

        public static final int MSG_TYPE_ANIMAL_IMAGE = 5;

        public static final int MSG_TYPE_STATIC_IMAGE = 6;

        public static final int MSG_TYPE_SMALL_FACE = 7;

        public static final int MSG_TYPE_OUT_SAFE_ZONE = 8;

        public static final int MSG_TYPE_NOTIFY = 9;

        public static final int MSG_TYPE_POWER_OFF_LOCATION = 10;

        public static final int MSG_TYPE_LITTLE_POWER = 11;

        public static final int MSG_TYPE_NEW_FOLLOWER = 12;

        public static final int MSG_TYPE_WATCH_FRIEND = 13;

        public static final int MSG_TYPE_SYSTEM_MSG = 20;

        // READ
        public static final int UNREAD = 1;

        public static final int HASREAD = 0;

        // State
        public static final int STATE_DOWNLOADING = 0;

        public static final int STATE_DOWNLOAD_FAILED = 1;

        public static final int STATE_DOWNLOAD = 2;

        public static final int STATE_READ = 3;

        public static final int STATE_SENDING = 4;

        public static final int STATE_SENDED = 5;

        public static final int STATE_SEND_FAILED = 6;

    }

}
