package com.brasavel.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.text.format.DateFormat;
import android.widget.TextView;

import com.welvelix.util.FileLogger;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

public class CommonUtils {

    public static int dip2px(Context context, int dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    /**
     * The installed version as a number (the version code); the guide pages show once per version.
     */
    public static int getVersion(Context context) {
        return getVersionCode(context);
    }

    public static String time2Date(long time, String pattern) {
        return new SimpleDateFormat(pattern, Locale.US).format(new Date(time));
    }

    /**
     * Date and time for display, in the 12- or 24-hour form the device uses.
     */
    public static String formatDate(Context context, long time) {
        String pattern = DateFormat.is24HourFormat(context) ? "yyyy-MM-dd HH:mm" : "yyyy-MM-dd hh:mm a";
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(time));
    }

    /**
     * Account name as the server keeps it: "@" is sent as "$".
     */
    public static String respaceAtoJ(String account) {
        return account == null ? null : account.replace("@", "$");
    }

    /**
     * Account name from the server for display: "$" back to "@".
     */
    public static String respaceJtoA(String account) {
        return account == null ? null : account.replace("$", "@");
    }

    /**
     * The top-level keys of a JSON object text with their values (numbers stay as written, e.g.
     * 12 not 12.0). Empty when the text is not a JSON object.
     */
    public static Map<String, Object> getMapForJson(String json) {
        Map<String, Object> map = new HashMap<String, Object>();
        try {
            JSONObject object = new JSONObject(json);
            Iterator<String> keys = object.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                map.put(key, object.get(key));
            }
        } catch (JSONException e) {
            FileLogger.e("getMapForJson", e);
        }
        return map;
    }

    /**
     * True when there is no image URL: null, blank or the text "null".
     */
    public static boolean imageUrlIsNull(String url) {
        return url == null || url.trim().length() == 0 || "null".equalsIgnoreCase(url.trim());
    }

    /**
     * True when the ringer is silent or on vibrate.
     */
    public static boolean isPhoneMute(Context context) {
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        return am != null && am.getRingerMode() != AudioManager.RINGER_MODE_NORMAL;
    }

    /**
     * Shows the value as text; null shows nothing.
     */
    public static void setTextView(TextView textView, Object value, Context context) {
        textView.setText(value == null ? "" : value.toString());
    }
}
