/*
 * Holds one XMPP account's connection and presence settings, stores them in a private
 * SharedPreferences file, and passes them between components as a Parcelable. Both readSetting and
 * saveSetting use reflection over the class's own fields, and each field's name is its preference
 * key, so renaming a field leaves its stored value under the old key. readSetting loads the file
 * once and caches the result in a static instance; saveSetting replaces that cache and rewrites
 * the file. setAutoConnect and clear change single keys and patch the cached object so the two
 * stay in step. The CREATOR reads parcel values in exactly the order writeToParcel writes them.
 */
package com.welvelix.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;

import com.welvelix.util.FileLogger;
import com.welvelix.util.XmppHelper;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

public class XmppSetting implements Parcelable, Serializable {

    /**
     * Name of the preferences file. The same String object is also the monitor that readSetting
     * and saveSetting synchronize on.
     */
    private static final String SETTING_FILE = "xmpp.prefs";
    /**
     * Cached instance shared by the whole process: readSetting fills it, saveSetting replaces it
     * (even with null), and setAutoConnect and clear change it in place.
     */
    private static XmppSetting mInstance;

    /**
     * Each of these fields is private and non-static, so it is persisted under its own name by
     * readSetting and saveSetting, and permission is too.
     */
    private String jid, password, hostAddress, hostName, resource;
    private int port;
    private boolean isSSL, autoConnect, syncMessage, listenScreenOn;
    private String statusMessage;
    private int priorty, statusMode;
    private int connectTimeout;
    private String permission;

    public final static Creator<XmppSetting> CREATOR = new Creator<XmppSetting>() {
        @Override
        public XmppSetting createFromParcel(Parcel source) {
            // Values are read in the same sequence writeToParcel writes them; moving or adding a
            // field in one place without the other shifts every later value.
            XmppSetting setting = new XmppSetting();
            setting.jid = source.readString();
            setting.password = source.readString();
            setting.hostAddress = source.readString();
            setting.hostName = source.readString();
            setting.port = source.readInt();
            // writeToParcel encodes booleans as 1 or 0, so any positive int restores true.
            setting.isSSL = source.readInt() > 0;
            setting.autoConnect = source.readInt() > 0;
            setting.syncMessage = source.readInt() > 0;
            setting.resource = source.readString();
            setting.priorty = source.readInt();
            setting.statusMode = source.readInt();
            setting.statusMessage = source.readString();
            setting.connectTimeout = source.readInt();
            setting.permission = source.readString();
            setting.listenScreenOn = source.readInt() > 0;
            return setting;
        }

        @Override
        public XmppSetting[] newArray(int size) {
            return new XmppSetting[size];
        }
    };

    /**
     * After the first call the file is not read again, so every caller gets and can mutate the
     * same cached object. Keys missing from the file load as null, 0 or false.
     */
    static XmppSetting readSetting(Context ctx) {
        synchronized (SETTING_FILE) {
            if (mInstance != null) {
                return mInstance;
            } else {
                final SharedPreferences sp = ctx.getSharedPreferences(SETTING_FILE,
                        Context.MODE_PRIVATE);
                XmppSetting setting = new XmppSetting();
                final Field[] fs = XmppSetting.class.getDeclaredFields();
                // Only plain private instance fields are persisted.
                for (Field f : fs) {
                    // The modifiers must equal exactly PRIVATE, not just include it, so private
                    // static fields such as mInstance and SETTING_FILE, and the public CREATOR,
                    // are skipped.
                    if (f.getModifiers() == Modifier.PRIVATE) {
                        f.setAccessible(true);
                        // Types are matched by simple name, and only String, int and boolean are
                        // handled; a field of any other type keeps its Java default.
                        if ("String".equals(f.getType().getSimpleName())) {
                            try {
                                f.set(setting, sp.getString(f.getName(), null));
                            } catch (IllegalAccessException e) {
                                e.printStackTrace();
                            }
                        } else if ("int".equals(f.getType().getSimpleName())) {
                            try {
                                f.set(setting, sp.getInt(f.getName(), 0));
                            } catch (IllegalAccessException e) {
                                e.printStackTrace();
                            }
                        } else if ("boolean".equals(f.getType().getSimpleName())) {
                            try {
                                f.set(setting, sp.getBoolean(f.getName(), false));
                            } catch (IllegalAccessException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
                FileLogger.i("readSetting:" + setting);
                // The new object is cached before it is returned, so later calls skip the
                // preferences read.
                return mInstance = setting;
            }
        }
    }

    /**
     * The object is cached first, even when it is null. After saveSetting(null) the file is
     * cleared and the cache is null, so the next readSetting rebuilds an object of all defaults
     * from the empty file.
     */
    static void saveSetting(Context ctx, XmppSetting setting) {
        synchronized (SETTING_FILE) {
            mInstance = setting;
            FileLogger.i("saveSetting:" + setting);
            final SharedPreferences.Editor ed = ctx.getSharedPreferences(SETTING_FILE,
                    Context.MODE_PRIVATE).edit();
            if (setting == null) {
                // commit writes synchronously, so the file is already empty when this returns.
                ed.clear().commit();
            } else {
                final Field[] fs = XmppSetting.class.getDeclaredFields();
                for (Field f : fs) {
                    if (f.getModifiers() == Modifier.PRIVATE) {
                        f.setAccessible(true);
                        if ("String".equals(f.getType().getSimpleName())) {
                            try {
                                // For a null String, SharedPreferences.Editor.putString removes
                                // the key, and a later read gives null again.
                                ed.putString(f.getName(), (String) f.get(setting));
                            } catch (IllegalAccessException e) {
                                e.printStackTrace();
                            }
                        } else if ("int".equals(f.getType().getSimpleName())) {
                            try {
                                // The raw field is stored, so connectTimeout is saved as 15 if
                                // getConnectTimeout has already raised a smaller value.
                                ed.putInt(f.getName(), f.getInt(setting));
                            } catch (IllegalAccessException e) {
                                e.printStackTrace();
                            }
                        } else if ("boolean".equals(f.getType().getSimpleName())) {
                            try {
                                ed.putBoolean(f.getName(), f.getBoolean(setting));
                            } catch (IllegalAccessException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
                ed.commit();
            }
        }
    }

    /**
     * Reads the key straight from the file rather than from the cache, so it works even before
     * readSetting has run; the default is false.
     */
    public static boolean isAutoConnect(Context ctx) {
        final SharedPreferences sp = ctx.getSharedPreferences(SETTING_FILE,
                Context.MODE_PRIVATE);
        return sp.getBoolean("autoConnect", false);
    }

    /**
     * Writes the key and patches the cached object so that readSetting and isAutoConnect(Context)
     * agree. Unlike readSetting and saveSetting, this does not lock on SETTING_FILE.
     */
    static void setAutoConnect(Context ctx, boolean isAutoConnect) {
        final SharedPreferences sp = ctx.getSharedPreferences(SETTING_FILE,
                Context.MODE_PRIVATE);
        sp.edit().putBoolean("autoConnect", isAutoConnect)
                .commit();
        if (null != mInstance) {
            mInstance.setAutoConnect(isAutoConnect);
        }
    }

    /**
     * Turns auto-connect off and removes only the jid key; password and server fields stay stored.
     * The cached object's jid becomes null, so isSameUser called on it then returns false.
     */
    static void clear(Context ctx) {
        setAutoConnect(ctx, false);
        final SharedPreferences sp = ctx.getSharedPreferences(SETTING_FILE,
                Context.MODE_PRIVATE);
        sp.edit().remove("jid").commit();
        if (null != mInstance) {
            mInstance.setJid(null);
        }
    }

    /**
     * Requires this object's jid and password to be non-null. The other object's values may be
     * null and then simply compare unequal. The server must also match through isSameServer.
     */
    public boolean isSameUser(XmppSetting other) {
        return getJid() != null && getPassword() != null && other != null
                && getJid().equals(other.getJid())
                && getPassword().equals(other.getPassword()) && isSameServer(other);
    }

    public boolean isSameServer(XmppSetting other) {
        return getHostAddress() != null && getHostName() != null && other != null
                && getHostAddress().equals(other.getHostAddress())
                && getHostName().equals(other.getHostName()) && getPort() == other.getPort()
                && isSSL == other.isSSL && getResource().equals(other.getResource());
    }

    public String getJid() {
        return jid;
    }

    public void setJid(String jid) {
        this.jid = jid;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getHostAddress() {
        // An empty string replaces null, so callers can call equals without a null check.
        return hostAddress == null ? "" : hostAddress;
    }

    public void setHostAddress(String hostAddress) {
        this.hostAddress = hostAddress;
    }

    public String getHostName() {
        // Falls back to the host address, or to "" if that is also unset, whenever
        // XmppHelper.isEmpty reports the host name empty.
        return XmppHelper.isEmpty(hostName) ? getHostAddress() : hostName;
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public boolean isSSL() {
        return isSSL;
    }

    public void setSSL(boolean isSSL) {
        this.isSSL = isSSL;
    }

    public boolean isAutoConnect() {
        return autoConnect;
    }

    public void setAutoConnect(boolean autoConnect) {
        this.autoConnect = autoConnect;
    }

    public boolean isSyncMessage() {
        return syncMessage;
    }

    public void setSyncMessage(boolean syncMessage) {
        this.syncMessage = syncMessage;
    }

    public String getResource() {
        // A null resource reads as xmpp_context; toString and writeToParcel still use the raw
        // field, which may be null.
        return resource == null ? "xmpp_context" : resource;
    }

    public void setResource(String resource) {
        this.resource = resource;
    }

    public int getPriorty() {
        return priorty;
    }

    public void setPriorty(int priorty) {
        this.priorty = priorty;
    }

    public int getStatusMode() {
        return statusMode;
    }

    public void setStatusMode(int statusMode) {
        this.statusMode = statusMode;
    }

    public String getStatusMessage() {
        return statusMessage;
    }

    public void setStatusMessage(String statusMessage) {
        this.statusMessage = statusMessage;
    }

    public int getConnectTimeout() {
        // 60 when unset, otherwise at least 15.
        if (connectTimeout == 0) {
            // Zero is not written back, so the stored value stays 0 and the next call returns 60
            // again.
            return 60;
        } else if (connectTimeout < 15) {
            // The clamp is written into the field, so reading the value also changes it. For
            // example, 5 becomes 15, and that 15 then appears in toString, the parcel and the next
            // saveSetting. Negative values are raised to 15 as well.
            connectTimeout = 15;
        }
        return connectTimeout;
    }

    public void setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    public String getPermission() {
        return permission;
    }

    public void setPermission(String permission) {
        this.permission = permission;
    }

    public boolean isListenScreenOn() {
        return listenScreenOn;
    }

    public void setListenScreenOn(boolean listenScreenOn) {
        this.listenScreenOn = listenScreenOn;
    }

    @Override
    public String toString() {
        // The password shows only as null or ******, because readSetting and saveSetting pass this
        // string to FileLogger.i. Permission is not included.
        final StringBuilder sb = new StringBuilder("XmppSetting{");
        sb.append("jid='").append(jid).append('\'');
        sb.append(", password='").append(password == null ? "null" : "******").append('\'');
        sb.append(", hostAddress='").append(hostAddress).append('\'');
        sb.append(", hostName='").append(hostName).append('\'');
        sb.append(", port='").append(port).append('\'');
        sb.append(", isSSL=").append(isSSL);
        sb.append(", autoConnect=").append(autoConnect);
        sb.append(", syncMessage=").append(syncMessage);
        sb.append(", resource='").append(resource).append('\'');
        sb.append(", priorty=").append(priorty);
        sb.append(", statusMode=").append(statusMode);
        sb.append(", statusMessage='").append(statusMessage).append('\'');
        sb.append(", connectTimeout=").append(connectTimeout);
        sb.append(", listenScreenOn=").append(listenScreenOn);
        sb.append('}');
        return sb.toString();
    }

    @Override
    public int describeContents() {
        return 14;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order is the parcel format that CREATOR reads back; the two must change together.
        dest.writeString(jid);
        dest.writeString(password);
        dest.writeString(hostAddress);
        dest.writeString(hostName);
        dest.writeInt(port);
        dest.writeInt(isSSL ? 1 : 0);
        dest.writeInt(autoConnect ? 1 : 0);
        dest.writeInt(syncMessage ? 1 : 0);
        dest.writeString(resource);
        dest.writeInt(priorty);
        dest.writeInt(statusMode);
        dest.writeString(statusMessage);
        dest.writeInt(connectTimeout);
        dest.writeString(permission);
        dest.writeInt(listenScreenOn ? 1 : 0);
    }

}
