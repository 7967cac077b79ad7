package com.brasavel.capsule.ui.chat;

import android.content.Context;
import android.text.TextUtils;

import com.brasavel.capsule.base.App;

import java.io.File;
import java.util.HashMap;

/**
 * Hands out the chat tables: one ChatDatabaseReal (database file) per user, one table wrapper per
 * friend inside it. Also names the folder where a user's voice and image files with one friend
 * are kept.
 */
public class ChatDbFactory {

    private static final HashMap<String, ChatDatabaseReal> sDatabases = new HashMap<String, ChatDatabaseReal>();

    /**
     * Kept from the first createDbWrapper call; every caller opens the chat table before it
     * needs a file path.
     */
    private static Context sContext;

    /**
     * Returns null when user or friend is empty.
     */
    public static synchronized ChatDatabase createDbWrapper(Context context, String user, String friend) {
        if (TextUtils.isEmpty(user) || TextUtils.isEmpty(friend)) {
            return null;
        }
        sContext = context.getApplicationContext();
        ChatDatabaseReal db = sDatabases.get(user);
        if (db == null) {
            db = new ChatDatabaseReal(sContext, user);
            sDatabases.put(user, db);
        }
        return db.createDatabaseWrapper(friend);
    }

    /**
     * Makes a name usable in a database file name and a table name: every character other than
     * an ASCII letter, digit or underscore becomes an underscore.
     */
    public static String processName(String name) {
        return name.replaceAll("[^A-Za-z0-9_]", "_");
    }

    public static String generateFilePath(String user, String friend) {
        return App.getSdCardPath(sContext) + File.separator + "chat" + File.separator + processName(user)
                + File.separator + processName(friend);
    }
}
