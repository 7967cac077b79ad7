/*
 * Copies a legacy SQLiteOpenHelper database into the xUtils DbUtils store once, then serves as the
 * static read and write layer over that store for HolderBean, HolderPositionDto and
 * PushMessageData rows. convertOldDbToDbUtils reads each legacy table through DatabaseHelper,
 * whose onUpgrade first brings an older schema up to version 16. It saves the rows through
 * App.getDataBase, the same store every later method queries, and it moves an encrypted user
 * record from a second legacy database into shared preferences. The selected holder is kept in the
 * choose column, which setCurrentHolder, getCurrentHolder and delHolder each rewrite. Most methods
 * catch DbException, log it and return 0, -1, null or an empty list instead of throwing.
 */
package com.brasavel.capsule.database;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.util.LogUtils;
import com.brasavel.capsule.base.App;
import com.brasavel.capsule.bean.HolderBean;
import com.brasavel.capsule.bean.HolderPositionDto;
import com.brasavel.capsule.bean.PushMessageData;
import com.brasavel.utils.AES;
import com.welvelix.util.FileLogger;

import java.util.ArrayList;
import java.util.List;

/**
 * Static-only helper. The legacy schema strings and helpers below are used only by the migration
 * path; everything after it goes through App.getDataBase.
 */
public class DBAdapter {

	/*
	 * 为适配旧数据创建的数据库, 目前程序不再使用SQL数据库进行存储，而使用DbUtils
	 */
    private static final String DATABASE_NAME = "com.brasavel.capsule.db";
    /**
     * Opening an existing file whose stored version is lower than this runs
     * DatabaseHelper.onUpgrade. Files at version 14 or 15 match no upgrade branch and are left
     * unchanged.
     */
    private static final int DATABASE_VERSION = 16;
    private static final String POSITION_TABLE_NAME = "position";
    private static final String CAPSULE_TABLE_NAME = "capsule";
    private static final String MESSAGE_TABLE_NAME = "system_msg";
    /**
     * These two names are public, unlike the other table names, so code outside this class can
     * refer to them.
     */
    public static final String ALL_MESSAGE_TABLE_NAME = "message_list";
    public static final String APPSET_TABLE_NAME = "app_set";

    /** 创建胶囊表 */
    private static final String TABLE_CAPSULE_CREATE = "CREATE TABLE IF NOT EXISTS capsule ("
            + "_id INTEGER PRIMARY KEY AUTOINCREMENT," + "holderId TEXT,"
            + "frequency INTEGER," + "name TEXT," + "avatar TEXT,"
            + "monitorId TEXT," + "choose INTEGER," + "sim TEXT,"
            + "admin INTEGER,bindCode TEXT," + "gender TEXT," + "latitude TEXT,"
            + "height TEXT," + "weight TEXT," + "longitude TEXT,"
            + "birthday TEXT," + "staticopen TEXT," + "starthours TEXT,"
            + "endhours TEXT" + ");";

    /** 创建位置表 */
    private static final String TABLE_POSITION_CREATE = "CREATE TABLE IF NOT EXISTS position ("
            + "_id TEXT,"
            + "holderId TEXT,"
            + "longitude TEXT,"
            + "latitude TEXT,"
            + "date TEXT,"
            + "station TEXT,"
            + "electric INTEGER,"
            + "outrange INTEGER," + "address TEXT," + "locationMode TEXT,"
            + "nearPositionCount INTEGER," + "quantum TEXT" + ");";

    /** 创建老消息列表 */
    private static final String TABLE_MESSAGE_CREATE = "CREATE TABLE IF NOT EXISTS system_msg ("
            + "_id INTEGER PRIMARY KEY," + "type INTEGER," + "remark TEXT,"
            + "address TEXT," + "longitude TEXT," + "latitude TEXT,"
            + "radius TEXT," + "barrierId TEXT," + "memberId TEXT,"
            + "date TEXT," + "state INTEGER," + "imei TEXT,"
            + "messageId TEXT," + "adminId TEXT," + "adminMobile TEXT,"
            + "memberMobile TEXT" + ");";

    /** 创建应用设置配置表 */
    private static final String TABLE_APPSET_CREATE = "CREATE TABLE IF NOT EXISTS "
            + APPSET_TABLE_NAME
            + " ("
            + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
            + "app_isdisturb TEXT,"
            + "app_disturb_time TEXT," + "forced_ring TEXT," + "remark TEXT"
            + ");";

    /** 创建所有消息列表 */
    private static final String TABLE_ALL_MESSAGE_CREATE = "CREATE TABLE IF NOT EXISTS "
            + ALL_MESSAGE_TABLE_NAME
            + " ("
            + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
            + "holderId TEXT,"
            + "sim TEXT,"
            + "name TEXT,"
            + "longitude TEXT,"
            + "latitude TEXT,"
            + "date TEXT,"
            + "timelong TEXT,"
            + "flag TEXT,"
            + "isRead INTEGER,"
            + "address TEXT,"
            + "ispush TEXT,"
            + "url TEXT,"
            + "type TEXT,"
            + "messageId TEXT,"
            + "remark TEXT" + ");";

    /**
     * A private constructor, so the class cannot be instantiated; every member is static.
     */
    private DBAdapter() {
    }

    /**
     * Opens a second legacy file that holds a key/value profile table. convertUserToPrefs reads
     * the stored user record from it.
     */
    private static class PrefsHelper extends SQLiteOpenHelper {
        PrefsHelper(Context context) {
            super(context, "com.brasavel.capsule.preferences.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // The key column is the primary key, so each key can have at most one row. A lookup by
            // key therefore returns zero or one row.
            db.execSQL("CREATE TABLE IF NOT EXISTS profile (`key` TEXT PRIMARY KEY,`value` TEXT)");
        }

        /**
         * The schema stays at version 1, so there is nothing to upgrade.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    /**
     * Opens the legacy database at DATABASE_VERSION. Its first getReadableDatabase call creates
     * the tables on a new file or upgrades an older one before any read.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // All five CREATE statements share one try block. If one throws, the statements after
            // it are skipped and the error is only logged, so those tables would be missing.
            try {
                db.execSQL(TABLE_CAPSULE_CREATE);
                db.execSQL(TABLE_POSITION_CREATE);
                db.execSQL(TABLE_MESSAGE_CREATE);
                db.execSQL(TABLE_APPSET_CREATE);
                db.execSQL(TABLE_ALL_MESSAGE_CREATE);
            } catch (Exception e) {
                FileLogger.e("DB", e);
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Exactly one branch runs, picked by the first test that matches, so the order of the
            // tests matters. For example, oldVersion 3 hits the first branch before the "< 3"
            // test, and oldVersion 8 falls past 3, <3, 4, <=5 and <=6 into "<= 11". That branch
            // adds nine capsule columns and rebuilds message_list.
            try {
                // Only this branch adds deviceType. The profile columns are added here too,
                // because the version 3 schema lacks them.
                if (oldVersion == 3) {
                    LogUtils.i("增加设备类型字段");
                    db.execSQL("ALTER TABLE capsule ADD COLUMN deviceType text");
                    // Dropping and recreating message_list discards every row it held. The new
                    // table gets the full column list, including remark.
                    db.execSQL("DROP TABLE IF EXISTS " + ALL_MESSAGE_TABLE_NAME);
                    db.execSQL(TABLE_ALL_MESSAGE_CREATE);
                    // 个人简介
                    db.execSQL("ALTER TABLE capsule ADD COLUMN gender text");
                    db.execSQL("ALTER TABLE capsule ADD COLUMN latitude text");
                    db.execSQL("ALTER TABLE capsule ADD COLUMN height text");
                    db.execSQL("ALTER TABLE capsule ADD COLUMN weight text");
                    db.execSQL("ALTER TABLE capsule ADD COLUMN longitude text");
                    db.execSQL("ALTER TABLE capsule ADD COLUMN birthday text");
                    db.execSQL("ALTER TABLE capsule ADD COLUMN staticopen text");
                    db.execSQL("ALTER TABLE capsule ADD COLUMN starthours text");
                    db.execSQL("ALTER TABLE capsule ADD COLUMN endhours text");
                } else if (oldVersion < 3) {
                    db.execSQL(TABLE_APPSET_CREATE);
                    db.execSQL(TABLE_ALL_MESSAGE_CREATE);
                    // 个人简介
                    db.execSQL("ALTER TABLE capsule ADD COLUMN gender text");
                    db.execSQL("ALTER TABLE capsule ADD COLUMN latitude text");
                    db.execSQL("ALTER TABLE capsule ADD COLUMN height text");
                    db.execSQL("ALTER TABLE capsule ADD COLUMN weight text");
                    db.execSQL("ALTER TABLE capsule ADD COLUMN longitude text");
                    db.execSQL("ALTER TABLE capsule ADD COLUMN birthday text");
                    db.execSQL("ALTER TABLE capsule ADD COLUMN staticopen text");
                    db.execSQL("ALTER TABLE capsule ADD COLUMN starthours text");
                    db.execSQL("ALTER TABLE capsule ADD COLUMN endhours text");
                    db.execSQL("DROP TABLE IF EXISTS " + ALL_MESSAGE_TABLE_NAME);
                    db.execSQL(TABLE_ALL_MESSAGE_CREATE);
                } else if (oldVersion == 4) {
                    db.execSQL(TABLE_APPSET_CREATE);
                    db.execSQL(TABLE_ALL_MESSAGE_CREATE);
                    // 个人简介
                    db.execSQL("ALTER TABLE capsule ADD COLUMN gender text");
                    db.execSQL("ALTER TABLE capsule ADD COLUMN latitude text");
                    db.execSQL("ALTER TABLE capsule ADD COLUMN height text");
                    db.execSQL("ALTER TABLE capsule ADD COLUMN weight text");
                    db.execSQL("ALTER TABLE capsule ADD COLUMN longitude text");
                    db.execSQL("ALTER TABLE capsule ADD COLUMN birthday text");
                    db.execSQL("ALTER TABLE capsule ADD COLUMN staticopen text");
                    db.execSQL("ALTER TABLE capsule ADD COLUMN starthours text");
                    db.execSQL("ALTER TABLE capsule ADD COLUMN endhours text");
                    db.execSQL("DROP TABLE IF EXISTS " + ALL_MESSAGE_TABLE_NAME);
                    db.execSQL(TABLE_ALL_MESSAGE_CREATE);
                } else if (oldVersion <= 5) {
                    db.execSQL(TABLE_ALL_MESSAGE_CREATE);
                    // 个人简介
                    db.execSQL("ALTER TABLE capsule ADD COLUMN gender text");
                    db.execSQL("ALTER TABLE capsule ADD COLUMN latitude text");
                    db.execSQL("ALTER TABLE capsule ADD COLUMN height text");
                    db.execSQL("ALTER TABLE capsule ADD COLUMN weight text");
                    db.execSQL("ALTER TABLE capsule ADD COLUMN longitude text");
                    db.execSQL("ALTER TABLE capsule ADD COLUMN birthday text");
                    db.execSQL("ALTER TABLE capsule ADD COLUMN staticopen text");
                    db.execSQL("ALTER TABLE capsule ADD COLUMN starthours text");
                    db.execSQL("ALTER TABLE capsule ADD COLUMN endhours text");
                    db.execSQL("DROP TABLE IF EXISTS " + ALL_MESSAGE_TABLE_NAME);
                    db.execSQL(TABLE_ALL_MESSAGE_CREATE);
                } else if (oldVersion <= 6) {
                    // 个人简介
                    db.execSQL("ALTER TABLE capsule ADD COLUMN gender text");
                    db.execSQL("ALTER TABLE capsule ADD COLUMN latitude text");
                    db.execSQL("ALTER TABLE capsule ADD COLUMN height text");
                    db.execSQL("ALTER TABLE capsule ADD COLUMN weight text");
                    db.execSQL("ALTER TABLE capsule ADD COLUMN longitude text");
                    db.execSQL("ALTER TABLE capsule ADD COLUMN birthday text");
                    db.execSQL("ALTER TABLE capsule ADD COLUMN staticopen text");
                    db.execSQL("ALTER TABLE capsule ADD COLUMN starthours text");
                    db.execSQL("ALTER TABLE capsule ADD COLUMN endhours text");
                    db.execSQL("DROP TABLE IF EXISTS " + ALL_MESSAGE_TABLE_NAME);
                    db.execSQL(TABLE_ALL_MESSAGE_CREATE);
                } else if (oldVersion <= 11) {
                    // 个人简介
                    db.execSQL("ALTER TABLE capsule ADD COLUMN gender text");
                    db.execSQL("ALTER TABLE capsule ADD COLUMN latitude text");
                    db.execSQL("ALTER TABLE capsule ADD COLUMN height text");
                    db.execSQL("ALTER TABLE capsule ADD COLUMN weight text");
                    db.execSQL("ALTER TABLE capsule ADD COLUMN longitude text");
                    db.execSQL("ALTER TABLE capsule ADD COLUMN birthday text");
                    db.execSQL("ALTER TABLE capsule ADD COLUMN staticopen text");
                    db.execSQL("ALTER TABLE capsule ADD COLUMN starthours text");
                    db.execSQL("ALTER TABLE capsule ADD COLUMN endhours text");
                    db.execSQL("DROP TABLE IF EXISTS " + ALL_MESSAGE_TABLE_NAME);
                    db.execSQL(TABLE_ALL_MESSAGE_CREATE);
                }
                else if (oldVersion <= 12) {
                    // Version 12 already has the profile columns up to birthday but not remark or
                    // the three quiet-hours columns, so only those are added.
                    db.execSQL("ALTER TABLE " + ALL_MESSAGE_TABLE_NAME + " ADD COLUMN remark text");
                    db.execSQL("ALTER TABLE capsule ADD COLUMN staticopen text");
                    db.execSQL("ALTER TABLE capsule ADD COLUMN starthours text");
                    db.execSQL("ALTER TABLE capsule ADD COLUMN endhours text");
                } else if (oldVersion <= 13) {
                    db.execSQL("ALTER TABLE capsule ADD COLUMN staticopen text");
                    db.execSQL("ALTER TABLE capsule ADD COLUMN starthours text");
                    db.execSQL("ALTER TABLE capsule ADD COLUMN endhours text");
                }
            } catch (Exception e) {
                FileLogger.e("DB", e);
            }
        }

    }

    //**************老数据库用于版本升级到 DBUtils搜用**************/
    public static void convertOldDbToDbUtils(Context ctx) {
        // The migration runs only when the legacy file exists and the "isOld" flag is still at its
        // default of true. Once it has run, later calls do nothing.
        boolean isDbExists = ctx.getDatabasePath(DATABASE_NAME).exists();
        boolean isOldDb = App.getSharedPrefs(ctx).getBoolean("isOld", true);
        if (isDbExists && isOldDb) {
            // The flag is cleared before any data is copied. A failure part way through therefore
            // does not cause the copy to be repeated on the next start.
            App.getSharedPrefs(ctx).edit().putBoolean("isOld", false).apply();
            DatabaseHelper databaseHelper = new DatabaseHelper(ctx.getApplicationContext());
            //旧数据库加载ctx holder数据
            List<HolderBean> holders = readAllHolderBean(databaseHelper);
            if (holders.size() > 0) {
                try {
                    App.getDataBase(ctx).saveAll(holders);
                } catch (DbException e) {
                    FileLogger.e("convertOldDb->HolderBean", e);
                }
            }
            //旧数据库加载ctx position数据
            List<HolderPositionDto> positions = readAllPositions(databaseHelper);
            if (positions.size() > 0) {
                try {
                    App.getDataBase(ctx).saveAll(positions);
                } catch (DbException e) {
                    FileLogger.e("convertOldDb->HolderPositionDto", e);
                }
            }

            //旧数据库加载ctx pushmessage
            List<PushMessageData> pushdatas = readOldPushDatas(databaseHelper);
            List<PushMessageData> messages = readOldSystemMsgs(databaseHelper);
            pushdatas.addAll(messages);
            if (pushdatas.size() > 0) {
                try {
                    App.getDataBase(ctx).saveAll(pushdatas);
                } catch (DbException e) {
                    FileLogger.e("convertOldDb->PushMessageData", e);
                }
            }

            //旧数据库加载ctx AppSet
            AppSetDB.AppSetBean appset = readOldAppSet(databaseHelper);
            // The history-line setting is read from the "capsuleset" preferences, not from the
            // legacy app_set table, and is attached to the bean before it is saved.
            SharedPreferences languageset = ctx.getSharedPreferences("capsuleset", Context.MODE_PRIVATE);
            boolean isHisline = languageset.getBoolean("isline", false);
            appset.setIsHisLine(isHisline);
            if (appset != null) {
                AppSetDB.saveAppSet(ctx, appset);
            }
            // The helper is closed before the second legacy database is opened for the user
            // record.
            databaseHelper.close();
            convertUserToPrefs(ctx);

            // deleteOnExit only marks the file for removal when the VM exits normally; nothing is
            // deleted at this point.
            ctx.getDatabasePath(DATABASE_NAME).deleteOnExit();
        }
    }

    /**
     * Opens the preferences database, which runs PrefsHelper.onCreate if the table is absent. It
     * reads the value stored under a fixed key, decrypts it with AES and writes it re-encrypted
     * with the same AES instance into shared preferences under "user_data".
     */
    private static void convertUserToPrefs(Context ctx) {
        AES aes = new AES(ctx);
        String key = "jiod23";
        PrefsHelper helper = new PrefsHelper(ctx);
        SQLiteDatabase prefs = helper.getReadableDatabase();
        String user = "";
        try {
            // The key is a constant in this method, so the concatenated SQL never contains caller
            // input. Any query or decrypt exception is printed, and user keeps whatever value it
            // held at that point.
            Cursor cursor = prefs.rawQuery("SELECT `value` FROM profile WHERE `key`='" + key + "'", null);
            if (cursor.moveToFirst()) {
                user = cursor.getString(0);
                user = aes.decrypt(user);
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // When the profile has no row, user keeps its initial non-null value, so this check skips
        // the write only if decrypt returned null.
        if (user != null) {
            App.getSharedPrefs(ctx).edit().putString("user_data", aes.encrypt(user)).apply();
        }
    }

    /*读取旧的pushmessage数据*/
    private static List<PushMessageData> readOldPushDatas(DatabaseHelper db) {
        // Each index below follows the columns array. For example, index 7 is "flag" and is stored
        // as the state, index 11 "url" becomes the tape URL, and index 14 "remark" becomes the
        // message text.
        List<PushMessageData> models = new ArrayList<PushMessageData>();
        String[] columns = new String[]{"holderId", "sim", "name", "longitude", "latitude", "date",
                "timelong", "flag", "isRead", "address", "ispush", "url", "type", "messageId", "remark"};
        Cursor c = db.getReadableDatabase().query(ALL_MESSAGE_TABLE_NAME, columns,
                null, null, null, null, null);
        if (c != null) {
            while (c.moveToNext()) {
                int colid;
                PushMessageData data = new PushMessageData();

                colid = 0;
                try {
                    // A holderId that is null or not a number is caught here, so the row is still
                    // kept with its holder id unset.
                    data.setHolderId(Long.parseLong(c.getString(colid)));
                } catch (Exception e) {
                    e.printStackTrace();
                }

                colid = 1;
                data.setSim(c.getString(colid));


                colid = 2;
                data.setName(c.getString(colid));
                colid = 3;
                data.setLongitude(c.getString(colid));
                colid = 4;
                data.setLatitude(c.getString(colid));
                colid = 5;
                data.setDate(c.getString(colid));
                colid = 6;
                data.setTimelong(c.getString(colid));
                colid = 7;
                // The flag column is declared TEXT but read with getInt; SQLite converts the
                // stored text to an integer.
                data.setState(c.getInt(colid));
                colid = 8;
                data.setIsRead(c.getInt(colid));
                colid = 9;
                data.setAddress(c.getString(colid));
                colid = 10;
                data.setIspush(c.getInt(colid));
                colid = 11;
                data.setTapeurl(c.getString(colid));
                colid = 12;
                data.setType(c.getInt(colid));
                colid = 13;
                try {
                    // Long.parseLong throws NumberFormatException for both null and non-numeric
                    // text, so this catch covers both cases and the message id is left unset.
                    data.setMessageId(Long.parseLong(c.getString(colid)));
                } catch (NumberFormatException e) {
                    FileLogger.e("DB", e);
                }
                colid = 14;
                data.setMsg(c.getString(colid));
                models.add(data);
            }
            c.close();
        }
        return models;
    }

    /**
     * Converts each legacy system_msg row into a PushMessageData. The query and the loop share one
     * try block, so a missing table or a failing read ends the method with the rows collected so
     * far.
     */
    private static List<PushMessageData> readOldSystemMsgs(DatabaseHelper db) {
        List<PushMessageData> models = new ArrayList<PushMessageData>();
        try {
            String[] columns = new String[]{"address", "barrierId", "date",
                    "imei", "state", "latitude", "longitude", "memberId",
                    "radius", "remark", "type", "messageId", "adminId",
                    "adminMobile", "memberMobile"};
            Cursor c = db.getReadableDatabase().query(MESSAGE_TABLE_NAME,
                    columns, null, null, null, null, null);

            while (c.moveToNext()) {
                PushMessageData data = new PushMessageData();
                int colid;
                colid = 0;
                data.setAddress(c.getString(colid));
                colid = 1;
                try {
                    // Numeric fields stored as TEXT are parsed only when non-null. A parse failure
                    // is logged and leaves just that field unset, so the row is still added.
                    if (c.getString(colid) != null) {
                        data.setBarrierId(Long.parseLong(c.getString(colid)));
                    }
                } catch (Exception e) {
                    FileLogger.e("DB", e);
                }
                colid = 2;
                data.setDate(c.getString(colid));
                colid = 3;
                data.setImei(c.getString(colid));
                colid = 4;
                data.setState(c.getInt(colid));

                colid = 5;
                data.setLatitude(c.getString(colid));
                colid = 6;
                data.setLongitude(c.getString(colid));
                colid = 7;
                try {
                    if (c.getString(colid) != null) {
                        data.setMemberId(Long.parseLong(c.getString(colid)));
                    }
                } catch (Exception e) {
                    FileLogger.e("DB", e);
                }

                colid = 8;
                try {
                    if (c.getString(colid) != null) {
                        data.setRadius(Double.parseDouble(c.getString(colid)));
                    }
                } catch (Exception e) {
                    FileLogger.e("DB", e);
                }
                colid = 9;
                data.setRemark(c.getString(colid));

                colid = 10;
                data.setType(c.getInt(colid));


                colid = 11;
                try {
                    if (c.getString(colid) != null) {
                        data.setMessageId(Long.parseLong(c.getString(colid)));
                    }
                } catch (Exception e) {
                    FileLogger.e("DB", e);
                }

                colid = 12;
                try {
                    if (c.getString(colid) != null) {
                        data.setAdminId(Long.parseLong(c.getString(colid)));
                    }
                } catch (Exception e) {
                    FileLogger.e("DB", e);
                }
                colid = 13;
                data.setAdminMobile(c.getString(colid));

                colid = 14;
                data.setMemberMobile(c.getString(colid));

                models.add(data);
            }
            c.close();
        } catch (Exception e) {
            FileLogger.e("DB", e);
        }
        return models;

    }


    /**
     * Takes only the first row of app_set, because of the break, and reads its columns by name. If
     * the table is empty, a new bean with no fields set is returned.
     */
    private static AppSetDB.AppSetBean readOldAppSet(DatabaseHelper db) {
        String sql = "select * from " + APPSET_TABLE_NAME;
        Cursor c = db.getReadableDatabase().rawQuery(sql, null);
        AppSetDB.AppSetBean bean = new AppSetDB.AppSetBean();
        while (c.moveToNext()) {
            int colid = c.getColumnIndex("app_isdisturb");
            bean.setApp_isdisturb(c.getString(colid));

            colid = c.getColumnIndex("app_disturb_time");
            bean.setApp_disturb_time(c.getString(colid));

            colid = c.getColumnIndex("forced_ring");
            bean.setForced_ring(c.getString(colid));

            colid = c.getColumnIndex("remark");
            bean.setRemark(c.getString(colid));

            break;
        }
        c.close();
        return bean;
    }

    /**
     * Returns the legacy position rows as HolderPositionDto objects. The legacy _id and quantum
     * columns are not copied.
     */
    private static List<HolderPositionDto> readAllPositions(DatabaseHelper db) {
        List<HolderPositionDto> models = new ArrayList<HolderPositionDto>();
        // Indexes 0 to 9 below follow this array. longitude and latitude are parsed as doubles; a
        // row where either is missing or not a number is left out.
        String[] columns = new String[]{"longitude", "latitude", "date",
                "station", "electric", "outrange", "address", "locationMode",
                "nearPositionCount", "holderId"};
        Cursor c = db.getReadableDatabase().query(POSITION_TABLE_NAME, columns,
                null, null,
                null, null, null);
        while (c.moveToNext()) {
            HolderPositionDto model = new HolderPositionDto();
            try {
                model.setLongitude(Double.parseDouble(c.getString(0)));
                model.setLatitude(Double.parseDouble(c.getString(1)));
            } catch (Exception e) {
                FileLogger.e("DB", e);
                continue;
            }
            model.setDate(c.getString(2));
            model.setStation(c.getString(3));
            model.setElectric(c.getInt(4));
            model.setOutrange(c.getInt(5));
            model.setAddress(c.getString(6));
            model.setLocationMode(c.getString(7));
            model.setNearbyPosition(c.getInt(8));
            // holderId is stored as TEXT but read with getLong, so SQLite's numeric conversion
            // supplies the value.
            model.setHolderID(c.getLong(9));
            models.add(model);
        }
        c.close();
        return models;
    }

    /**
     * Maps each capsule row to a HolderBean by column position. The profile latitude and longitude
     * columns are not requested, so those fields stay unset.
     */
    private static List<HolderBean> readAllHolderBean(DatabaseHelper db) {
        List<HolderBean> models = new ArrayList<HolderBean>();
        Cursor c = null;
        try {
            String[] columns = new String[]{"holderId", "frequency", "name",
                    "avatar", "monitorId", "choose", "sim", "admin", "bindCode", "gender", "height", "weight", "birthday", "staticopen", "starthours", "endhours"};

            c = db.getReadableDatabase().query(
                    CAPSULE_TABLE_NAME, columns,
                    null, null,
                    null, null, null
            );

            while (c.moveToNext()) {
                HolderBean data = new HolderBean();

                // A holderId or monitorId that is null or not a number throws here. Only the
                // finally block handles it: the cursor is closed and the exception reaches the
                // caller.
                data.setHolderId(Long.parseLong(c.getString(0)));
                data.setFrequency(c.getInt(1));
                data.setName(c.getString(2));
                data.setAvatar(c.getString(3));
                data.setMonitorId(Long.parseLong(c.getString(4)));
                data.setSelect(c.getInt(5));
                data.setSim(c.getString(6));
                // The integer admin column becomes a boolean that is true only when it equals
                // HolderBean.IS_ADMIN.
                data.setIsAdmin(c.getInt(7) == HolderBean.IS_ADMIN);
                // The legacy bindCode column is stored as the holder's IMEI.
                data.setImei(c.getString(8));

                data.setGender(c.getString(9));
                data.setHeight(c.getString(10));
                data.setWeight(c.getString(11));
                data.setBirthday(c.getString(12));
                data.setStaticOpen(c.getString(13));
                data.setStartHours(c.getString(14));
                data.setEndHours(c.getString(15));

                models.add(data);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return models;
    }
    
    //**************老数据库用于版本升级到 DBUtils搜用End**************/

    /**
     * 更新消息已读
     */
    public static long updateIsRead(Context mContext, PushMessageData bean) {
        // Writes only the isRead column, as 1, for rows that match both the message's datatime and
        // holderId. The method returns 1 whenever no DbException occurs, even if no row matched.
        try {
            bean.setIsRead(1);
            App.getDataBase(mContext)
                    .update(bean,
                            WhereBuilder.b("datatime", "=", bean.getDatatime())
                                    .and("holderId", "=", bean.getHolderId()),
                            "isRead");
        } catch (DbException e) {
            FileLogger.e("DB", e);
            return 0;
        }

        return 1;
    }

    /**
     * Same update as updateIsRead, but the caller supplies the keys. A blank bean can be used
     * because only its isRead value is written.
     */
    public static long updateIsReadBy(Context mContext, String dateTime, long holderID) {
        try {
            PushMessageData bean = new PushMessageData();
            bean.setIsRead(1);
            App.getDataBase(mContext)
                    .update(bean,
                            WhereBuilder.b("datatime", "=", dateTime)
                                    .and("holderId", "=", holderID), "isRead"
                    );
        } catch (DbException e) {
            FileLogger.e("DB", e);
            return 0;
        }

        return 1;
    }


    /**
     * 根据类型读取
     */
    public static List<PushMessageData> getPushMessageByType(
            Context mContext, long holderId, int type) {
        // orderBy with true sorts by date descending, so the newest message of the given type
        // comes first. An error yields a new empty list rather than null.
        try {
            return App.getDataBase(mContext)
                    .findAll(Selector
                            .from(PushMessageData.class)
                            .where("holderId", "=", holderId)
                            .and("type", "=", type).orderBy("date", true));
        } catch (DbException e) {
            FileLogger.e("DB", e);
        }
        return new ArrayList<PushMessageData>();
    }

    /**
     * 读取消息数据列表
     *
     * @param mContext
     * @return
     */
    public static List<PushMessageData> getPushMessageDatas(Context mContext, long holderId) {
        // Returns all messages for one holder, newest first. An error or a null result from
        // findAll is replaced with an empty list.
        List<PushMessageData> list = null;
        try {
            list = App.getDataBase(mContext)
                    .findAll(Selector
                            .from(PushMessageData.class)
                            .where("holderId", "=", holderId)
                            .orderBy("date", true));
        } catch (DbException e) {
            FileLogger.e("DB", e);
        }
        if (list == null) {
            list = new ArrayList<PushMessageData>();
        }
        return list;
    }

    /**
     * Picks the newest pushed message (ispush = 1) for the holder by sorting date descending and
     * taking the first. Returns null when there is none or the query fails.
     */
    public static PushMessageData getLastestPushMessage(Context context, long id) {
        PushMessageData data = null;
        try {
            data = App.getDataBase(context).findFirst(
                    Selector.from(PushMessageData.class)
                            .where("holderId", "=", id)
                            .and("ispush", "=", 1)
                            .orderBy("date", true)
            );
        } catch (DbException e) {
            FileLogger.e("DB", e);
        }
        return data;
    }

    /**
     * Matches on messageId alone, so a message stored under any holder counts. A query failure is
     * reported as false.
     */
    public static boolean isHasPushMessage(Context mContext,
                                           PushMessageData datas) {
        try {
            if (App.getDataBase(mContext)
                    .count(Selector
                            .from(PushMessageData.class)
                            .where("messageId", "=",
                                    datas.getMessageId())) > 0) {
                return true;
            }
        } catch (DbException e) {
            FileLogger.e("DB", e);
        }
        return false;
    }

    /**
     * The address is set on the passed object and then written to every row sharing its messageId.
     * Returns 0 on a database error and 1 otherwise.
     */
    public static long updateMessageAdress(Context mContext,
                                           String address, PushMessageData data) {
        data.setAddress(address);
        try {
            App.getDataBase(mContext)
                    .update(data,
                            WhereBuilder.b("messageId", "=",
                                    data.getMessageId()), "address"
                    );
        } catch (DbException e) {
            FileLogger.e("DB", e);
            return 0;
        }

        return 1;
    }

    /**
     * Writes only the remark and address columns, for every row with the message's messageId.
     */
    public static long updateMessageAdressRemark(Context mContext, String remark,
                                                 String address, PushMessageData data) {
        try {
            data.setAddress(address);
            data.setRemark(remark);
            App.getDataBase(mContext)
                    .update(data,
                            WhereBuilder.b("messageId", "=",
                                    data.getMessageId()), "remark", "address"
                    );
        } catch (DbException e) {
            FileLogger.e("DB", e);
            return 0;
        }

        return 1;
    }


    /**
     * Deletes only rows matching both messageId and holderId, so the same messageId stored under
     * another holder survives.
     */
    public static long delPushMessageDatas(Context mContext,
                                           PushMessageData bean) {
        try {
            App.getDataBase(mContext)
                    .delete(PushMessageData.class,
                            WhereBuilder.b("messageId", "=",
                                    bean.getMessageId()).and("holderId", "=", bean.getHolderId()));
        } catch (DbException e) {
            FileLogger.e("DB", e);
            return 0;
        }

        return 1;
    }

    /**
     * 获取胶囊列表
     *
     * @param context
     * @return
     */
    public static List<HolderBean> getHolders(final Context context) {
        // Returns every stored holder in the store's default order, or an empty list on error.
        List<HolderBean> list = null;
        try {
            list = App.getDataBase(context).findAll(HolderBean.class);
        } catch (DbException e) {
            FileLogger.e("DB", e);
        }
        if (list == null) {
            list = new ArrayList<HolderBean>();
        }
        return list;
    }

    /**
     * choose is 1 for the selected holder, so sorting it descending puts the selected holder
     * first.
     */
    public static List<HolderBean> getHoldersByFirstCurrent(Context context) {
        List<HolderBean> list = null;
        try {
            list = App.getDataBase(context).findAll(
                    Selector.from(HolderBean.class).orderBy("choose", true));
        } catch (DbException e) {

            FileLogger.e("DB", e);
        }
        if (list == null) {
            list = new ArrayList<HolderBean>();
        }
        return list;
    }

    /**
     * Looks up the selected holder. If none is selected, the first stored row is promoted to
     * selected and saved, so one holder stays selected. Returns null only when there are no
     * holders or the query fails.
     */
    public static HolderBean getCurrentHolder(Context context) {
        HolderBean bean = null;
        try {
            bean = App.getDataBase(context).findFirst(
                    Selector.from(HolderBean.class).where("choose", "=", 1));
            if (bean == null) {
                bean = App.getDataBase(context).findFirst(
                        HolderBean.class);
                if (bean != null) {
                    bean.setSelect(1);
                    App.getDataBase(context).saveOrUpdate(bean);
                }
            }
        } catch (DbException e) {
            FileLogger.e("DB", e);
        }
        return bean;
    }

    /**
     * 设置当前胶囊
     *
     * @param context
     * @param holderBean
     */
    public static void setCurrentHolder(Context context, HolderBean holderBean) {
        // The order matters: first every other holder's choose column is overwritten with the
        // value carried by a fresh HolderBean, then this holder's is written as 1. A null argument
        // does nothing.
        if (holderBean != null) {
            holderBean.setSelect(1);
            try {
                // A fresh HolderBean is passed only to supply the choose value; the WhereBuilder
                // picks the rows to change.
                App.getDataBase(context).update(new HolderBean(),
                        WhereBuilder.b("holderId", "!=", holderBean.getHolderId()),
                        "choose");
                App.getDataBase(context).update(holderBean,
                        WhereBuilder.b("holderId", "=", holderBean.getHolderId()),
                        "choose");

            } catch (DbException e) {
                FileLogger.e("DB", e);
            }
        }
    }

    /**
     * Returns the first holder with this id, or null when none exists or the query fails.
     */
    public static HolderBean getHolderById(Context context, long id) {
        HolderBean bean = null;
        try {
            bean = App.getDataBase(context).findFirst(
                    Selector.from(HolderBean.class).where("holderId", "=", id));
        } catch (DbException e) {
            FileLogger.e("DB", e);
        }
        return bean;
    }

    /**
     * Looks up the holder whose holderId equals the given text and saves it with the new avatar.
     * Returns 1 even when no holder matched, and 0 only on a database error.
     */
    public static long updateCurrentHolderAvatar(Context context, String id, String url) {
        try {
            HolderBean data = App.getDataBase(context)
                    .findFirst(
                            Selector.from(HolderBean.class).where(
                                    "holderId", "=", id)
                    );
            if (data != null) {
                data.setAvatar(url);
                App.getDataBase(context).saveOrUpdate(data);
            }
        } catch (DbException e) {
            FileLogger.e("DB", e);
            return 0;
        }

        return 1;
    }

    /**
     * Copies the stored row's primary key into the passed bean so that saveOrUpdate overwrites
     * that row instead of inserting a second one. A failed lookup is only logged, and the save
     * still runs. Every column of the passed bean is written, not just the three quiet-hours
     * fields.
     */
    public static long updateCurrentHolderStaticOpen(Context context, String staticOpen, String startHours, String endHours, HolderBean holderBean) {
        try {
            HolderBean data = App.getDataBase(context)
                    .findFirst(
                            Selector.from(HolderBean.class).where(
                                    "holderId", "=", holderBean.getHolderId())
                    );
            if (data != null) {
                holderBean.setId(data.getId());
            }
        } catch (DbException e) {
            FileLogger.e("DB", e);
        }
        holderBean.setStaticOpen(staticOpen);
        holderBean.setStartHours(startHours);
        holderBean.setEndHours(endHours);
        try {
            App.getDataBase(context).saveOrUpdate(holderBean);
        } catch (DbException e) {
            FileLogger.e("DB", e);
            return 0;
        }

        return 1;
    }

    /**
     * Uses the same id-copy-then-saveOrUpdate pattern as updateCurrentHolderStaticOpen, with the
     * time zone as the changed field.
     */
    public static long updateCurrentHolderTimeZone(Context context, String timeZone, HolderBean holderBean) {
        try {
            HolderBean data = App.getDataBase(context)
                    .findFirst(
                            Selector.from(HolderBean.class).where(
                                    "holderId", "=", holderBean.getHolderId())
                    );
            if (data != null) {
                holderBean.setId(data.getId());
            }
        } catch (DbException e) {
            FileLogger.e("DB", e);
        }
        holderBean.setTimeZone(timeZone);

        try {
            App.getDataBase(context).saveOrUpdate(holderBean);
        } catch (DbException e) {
            FileLogger.e("DB", e);
            return 0;
        }

        return 1;
    }

    /**
     * 设置声音方式
     *
     * @param context
     * @param aduioType
     * @param holderBean 胶囊对象
     */
    public static long updateCurrentHolderAduioType(Context context, String aduioType, HolderBean holderBean) {
        // Uses the same id-copy-then-saveOrUpdate pattern, with the audio type as the changed
        // field. All other fields of the passed bean are saved as they are.
        try {
            HolderBean data = App.getDataBase(context)
                    .findFirst(
                            Selector.from(HolderBean.class).where(
                                    "holderId", "=", holderBean.getHolderId())
                    );
            if (data != null) {
                holderBean.setId(data.getId());
            }
        } catch (DbException e) {
            FileLogger.e("DB", e);
        }
        holderBean.setAudioTypes(aduioType);
        try {
            App.getDataBase(context).saveOrUpdate(holderBean);
        } catch (DbException e) {
            FileLogger.e("DB", e);
            return 0;
        }

        return 1;
    }

    /**
     * 修改胶囊设置
     *
     * @param bean
     * @param context
     * @return
     */
    public static long updateHolder(Context context, HolderBean bean) {
        // After the bean is saved, a broadcast whose action is HolderBean's class name is sent, so
        // listeners can reload. It is not sent if saveOrUpdate throws.
        try {
            HolderBean data = App.getDataBase(context)
                    .findFirst(
                            Selector.from(HolderBean.class).where(
                                    "holderId", "=", bean.getHolderId())
                    );
            if (data != null) {
                bean.setId(data.getId());
            }
        } catch (DbException e) {
            FileLogger.e("DB", e);
        }
        try {
            App.getDataBase(context).saveOrUpdate(bean);
            context.sendBroadcast(new Intent(HolderBean.class.getName()));
        } catch (DbException e) {
            FileLogger.e("DB", e);
            return 0;
        }
        return 1;
    }

    /**
     * 修改实时位置频率
     *
     * @param bean
     * @param context
     * @return
     */
    public static long updateFreHolder(Context context, HolderBean bean, int fre) {
        // Writes only the frequency column for the matching holderId, so other fields in the
        // stored row are untouched.
        bean.setFrequency(fre);
        try {
            App.getDataBase(context)
                    .update(bean, WhereBuilder.b("holderId", "=", bean.getHolderId()),
                            "frequency");
        } catch (DbException e) {
            FileLogger.e("DB", e);
            return 0;
        }
        return 1;
    }

    /**
     * 批量更新胶囊
     * @param context
     * @param list
     * @return
     */
    public static long updateAllHolders(Context context, List<HolderBean> list) {
        // Each bean is first given the id of its stored row, where one exists. The one
        // saveOrUpdateAll call then updates those rows and inserts the rest. A failed lookup is
        // logged and that bean may be inserted as new.
        for (HolderBean holderBean : list) {
            try {
                HolderBean data = App.getDataBase(context)
                        .findFirst(
                                Selector.from(HolderBean.class).where(
                                        "holderId", "=", holderBean.getHolderId())
                        );
                if (data != null) {
                    holderBean.setId(data.getId());
                }
            } catch (DbException e) {
                FileLogger.e("DB", e);
            }
        }
        try {
            App.getDataBase(context).saveOrUpdateAll(list);
        } catch (DbException e) {
            FileLogger.e("DB", e);
            return 0;
        }
        return 1;
    }

    /**
     * 删除所有数据
     *
     * @param context
     */
    public static void delAllData(Context context) {
        // All three drops share one try, so a failure stops the remaining drops. The app settings
        // are then saved as null either way.
        try {
            App.getDataBase(context).dropTable(HolderBean.class);
            App.getDataBase(context).dropTable(HolderPositionDto.class);
            App.getDataBase(context).dropTable(PushMessageData.class);
        } catch (DbException e) {
            e.printStackTrace();
        }
        AppSetDB.saveAppSet(context, null);
    }

    /**
     * 删除胶囊
     *
     * @param bean
     * @param context
     * @return
     */
    public static long delHolder(Context context, HolderBean bean) {
        // If the deleted holder was the selected one, the first remaining holder is selected and
        // saved, so a selection is kept while holders remain. Returns -1 on a database error.
        try {
            App.getDataBase(context).delete(
                    HolderBean.class,
                    WhereBuilder.b("holderId", "=", bean.getHolderId()));
            if (bean.getSelect() == 1) {
                HolderBean data = App.getDataBase(context).findFirst(
                        HolderBean.class);
                if (data != null) {
                    data.setSelect(1);
                    App.getDataBase(context).saveOrUpdate(data);
                }
            }
        } catch (DbException e) {
            FileLogger.e("DB", e);
            return -1;
        }
        return 1;
    }

    /**
     * 删除所有胶囊
     *
     * @param context
     */
    public static long deleteAllHolder(Context context) {
        // Dropping and then recreating the table clears every holder while the table still exists
        // for later queries. Each step logs its own error, and 1 is returned in every case.
        try {
            App.getDataBase(context).dropTable(HolderBean.class);
        } catch (DbException e) {
            FileLogger.e("DB", e);
        }
        try {
            App.getDataBase(context).createTableIfNotExist(HolderBean.class);
        } catch (DbException e) {
            FileLogger.e("DB", e);
        }
        return 1;
    }

    /**
     * 添加胶囊
     *
     * @param bean
     * @param context
     */
    public static void saveHolders(Context context, List<HolderBean> bean) {
        // saveOrUpdateAll inserts or updates by each bean's primary key. A failure is only logged.
        try {
            App.getDataBase(context).saveOrUpdateAll(bean);
        } catch (DbException e) {
            FileLogger.e("DB", e);
        }
    }

    /**
     * 添加胶囊位置列表
     *
     * @param context
     */
    public static long addPositions(Context context,
                                    List<HolderPositionDto> positions) {

        // Inserts the whole list with saveAll and does not check for existing rows, so callers can
        // use isPositionExists to avoid duplicates. Returns -1 on failure.
        try {
            App.getDataBase(context).saveAll(positions);
        } catch (DbException e) {
            FileLogger.e("DB", e);
            return -1;
        }
        return 1;

    }

    /**
     * 添加胶囊位置
     *
     * @param context
     */
    public static long addHolderPosition(Context context,
                                         HolderPositionDto position) {

        // Inserts a single position. Returns 1 on success and -1 on a database error.
        try {
            App.getDataBase(context).save(position);
        } catch (DbException e) {
            FileLogger.e("DB", e);
            return -1;
        }
        return 1;

    }

    /**
     * 根据时间读取位置
     *
     * @param context
     * @param holderID
     * @param startDate
     * @param endDate
     * @return
     */
    public static List<HolderPositionDto> getPositionsByDate(Context context,
                                                             long holderID, String startDate,
                                                             String endDate) {
        // The bounds are exclusive and compared as text, in ascending date order. This gives time
        // order only when every stored date uses the same fixed-width format.
        List<HolderPositionDto> list = null;
        try {
            list = App.getDataBase(context).findAll(
                    Selector.from(HolderPositionDto.class).where("holderId", "=", holderID)
                            .and("date", ">", startDate)
                            .and("date", "<", endDate)
                            .orderBy("date")
            );
        } catch (DbException e) {
            FileLogger.e("DB", e);
        }
        if (list == null) {
            list = new ArrayList<HolderPositionDto>();
        }
        return list;
    }

    /**
     * For a day string D the range is "D 00:00:00" < date < "D 24:00:00". Text comparison puts
     * "24:00:00" after any "23:59:59", so every time that day except exactly midnight qualifies,
     * and sorting descending returns the latest one.
     */
    public static HolderPositionDto getLastPositionsByDate(Context context,
                                                           long holderID, String queryDate) {
        HolderPositionDto position = null;
        try {
            position = App.getDataBase(context).findFirst(
                    Selector.from(HolderPositionDto.class).where("holderId", "=", holderID)
                            .and("date", ">", queryDate + " 00:00:00")
                            .and("date", "<", queryDate + " 24:00:00")
                            .orderBy("date", true)
            );
        } catch (DbException e) {
            FileLogger.e("DB", e);
        }

        return position;
    }

    /**
     * Newest position for the holder by descending date, or null when there is none or the query
     * fails.
     */
    public static HolderPositionDto getLastPosition(Context context, long holderID) {
        HolderPositionDto postion = null;
        try {
            postion = App.getDataBase(context).findFirst(
                    Selector.from(HolderPositionDto.class).where("holderId", "=", holderID)
                            .orderBy("date", true)
            );
        } catch (DbException e) {
            FileLogger.e("DB", e);
        }

        return postion;
    }

    /**
     * 添加胶囊
     *
     * @param bean
     * @param context
     * @return
     */
    public static long addHolder(Context context, HolderBean bean) {
        // If the holder is already stored, its row id is returned and copied into the bean, but
        // nothing is saved. Otherwise saveBindingId inserts the bean and fills in its id. On a
        // database error the result stays -1.
        long result = -1L;
        try {
            HolderBean data = App.getDataBase(context)
                    .findFirst(
                            Selector.from(HolderBean.class).where(
                                    "holderId", "=", bean.getHolderId())
                    );
            if (data != null) {
                bean.setId(data.getId());
                result = data.getId();
            } else {
                App.getDataBase(context).saveBindingId(bean);
                result = bean.getId();
            }
        } catch (DbException e) {
            FileLogger.e("DB", e);
        }
        return result;
    }

    /**
     * 更新胶囊位置
     *
     * @param context
     * @param bean
     * @return
     */
    public static long updateHolderPositionDto(Context context,
                                               HolderPositionDto bean) {
        // Matches on date alone, so rows of any holder with the same date get the new address. The
        // count is taken before the update and returned as the result; it is 0 on error.
        long resault = 0L;
        try {
            resault = App.getDataBase(context).count(Selector
                    .from(HolderPositionDto.class).where("date", "=", bean.getDate()));
            App.getDataBase(context).update(bean,
                    WhereBuilder.b("date", "=", bean.getDate()), "address");
        } catch (DbException e) {
            FileLogger.e("DB", e);
            return 0;
        }
        return resault;

    }

    /**
     * 判断胶囊是否存在
     *
     * @param context
     * @param holderId
     * @return
     */
    public static boolean isHolderExists(Context context, long holderId) {
        // True when at least one holder row has this id. A failed count is treated as false.
        try {
            long count = App.getDataBase(context).count(
                    Selector.from(HolderBean.class).where("holderId", "=", holderId));
            if (count > 0) {
                return true;
            }
        } catch (DbException e) {
            FileLogger.e("DB", e);
        }
        return false;
    }

    /**
     * 判断位置是否存在
     *
     * @param context
     * @param date
     * @return
     */
    public static boolean isPositionExists(Context context, String date, double lon,
                                          double lat, long holderId) {
        // All four values must match exactly, including an exact equality test on both double
        // coordinates.
        try {
            long count = App.getDataBase(context).count(
                    Selector.from(HolderPositionDto.class)
                            .where("longitude", "=", lon)
                            .and("latitude", "=", lat)
                            .and("holderId", "=", holderId)
                            .and("date", "=", date));
            if (count > 0) {
                return true;
            }
        } catch (DbException e) {
            FileLogger.e("DB", e);
        }
        return false;
    }

    /**
     * 统计未读的推送消息
     *
     * @return
     */
    public static long countAllPushData(final Context context, long holderId) {
        // Counts only messages that were pushed (ispush = 1), are still unread and belong to this
        // holder. Returns 0 on error.
        try {
            return App.getDataBase(context).count(
                    Selector
                            .from(PushMessageData.class)
                            .where("ispush", "=", 1)
                            .and("isRead", "=", 0)
                            .and("holderId", "=", holderId));
        } catch (DbException e) {
            FileLogger.e("DB", e);
        }
        return 0;
    }

    /**
     * 修改指定胶囊的推送数据为已读状态
     *
     * @param context
     * @param holderId
     * @return
     */
    public static long updatePushDataToRead(final Context context,
                                            long holderId) {
        // The count covers all of the holder's messages, read or not, and is taken before every
        // one of them is marked read. That count is the return value; it is 0 on error.
        try {
            PushMessageData data = new PushMessageData();
            data.setIsRead(1);
            long t = App.getDataBase(context)
                    .count(Selector
                            .from(PushMessageData.class)
                            .where("holderId", "=", holderId));

            App.getDataBase(context)
                    .update(data,
                            WhereBuilder.b("holderId", "=", holderId),
                            "isRead"
                    );
            return t;
        } catch (DbException e) {
            FileLogger.e("DB", e);
        }
        return 0;
    }

    /**
     * Every stored message across all holders. An error gives an empty list.
     */
    public static List<PushMessageData> readPushDatas(Context context) {
        List<PushMessageData> result;
        try {
            result = App.getDataBase(context).findAll(
                    PushMessageData.class);
        } catch (DbException e) {
            FileLogger.e("DB", e);
            result = new ArrayList<PushMessageData>();
        }
        return result;
    }

    /**
     * Returns 1 only when saveBindingId reports success; a false result or an exception gives 0.
     */
    public static long savePushData(Context context, PushMessageData data) {
        try {
            if (App.getDataBase(context).saveBindingId(data)) {
                return 1;
            }
        } catch (DbException e) {
            FileLogger.e("DB", e);
        }
        return 0;
    }

    /**
     * Each message is assigned to holder id first. Any stored message with the same type and
     * messageId, under any holder, has its row id copied in, so saveOrUpdate overwrites it.
     * Per-item errors are printed, and the method returns 0 in every case.
     */
    public static long savePushDataList(Context context,
                                        List<PushMessageData> list, long id) {
        for (PushMessageData pushMessageData : list) {
            pushMessageData.setHolderId(id);
            try {
                PushMessageData old = App.getDataBase(context).findFirst(
                        Selector
                                .from(PushMessageData.class)
                                .where("type", "=", pushMessageData.getType())
                                .and("messageId", "=",
                                        pushMessageData.getMessageId()));
                if (old != null) {
                    pushMessageData.setId(old.getId());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                App.getDataBase(context).saveOrUpdate(pushMessageData);
            } catch (DbException e) {
                e.printStackTrace();
            }
        }
        return 0;
    }

    /**
     * Writes only the state column, for every row whose messageId equals id. Returns 1 on success
     * and 0 on a database error.
     */
    public static long updatePushDataState(Context context, long id, int state) {
        PushMessageData data = new PushMessageData();
        data.setState(state);
        try {
            App.getDataBase(context)
                    .update(data,
                            WhereBuilder.b("messageId", "=", id),
                            "state"
                    );
            return 1;
        } catch (DbException e) {
            FileLogger.e("DB", e);
        }
        return 0;
    }

    /**
     * Removes every message with this messageId, whatever its holder. Returns 0 if the delete
     * throws.
     */
    public static long deletePushData(Context context, long id) {
        try {
            App.getDataBase(context)
                    .delete(PushMessageData.class,
                            WhereBuilder.b("messageId", "=", id)
                    );
            return 1;
        } catch (DbException e) {
            FileLogger.e("DB", e);
        }
        return 0;
    }

}
