package com.brasavel.capsule.database;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app settings: quiet hours for push sounds, forced ring, and whether the history track is
 * drawn as a line. They live in their own preferences file; DBAdapter moves the row of the old
 * app_set table here once.
 */
public class AppSetDB {

    private static final String PREFS_NAME = "app_set";
    private static final String KEY_DISTURB = "app_isdisturb";
    private static final String KEY_DISTURB_TIME = "app_disturb_time";
    private static final String KEY_FORCED_RING = "forced_ring";
    private static final String KEY_REMARK = "remark";
    private static final String KEY_HIS_LINE = "isHisLine";

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Replaces all settings with the bean's; null resets them to the defaults.
     */
    public static void saveAppSet(Context ctx, AppSetBean bean) {
        SharedPreferences.Editor editor = prefs(ctx).edit().clear();
        if (bean != null) {
            editor.putString(KEY_DISTURB, bean.app_isdisturb)
                    .putString(KEY_DISTURB_TIME, bean.app_disturb_time)
                    .putString(KEY_FORCED_RING, bean.forced_ring)
                    .putString(KEY_REMARK, bean.remark)
                    .putBoolean(KEY_HIS_LINE, bean.isHisLine);
        }
        editor.commit();
    }

    /**
     * Quiet hours are on.
     */
    public static boolean isAppDisturb(Context ctx) {
        return isOn(prefs(ctx).getString(KEY_DISTURB, null));
    }

    /**
     * The quiet hours as "hh:mm-hh:mm"; "" when not set.
     */
    public static String getDisturbTime(Context ctx) {
        String time = prefs(ctx).getString(KEY_DISTURB_TIME, null);
        return time == null ? "" : time;
    }

    /**
     * Push sounds ring even when the ringer volume is off.
     */
    public static boolean isForeRing(Context ctx) {
        return isOn(prefs(ctx).getString(KEY_FORCED_RING, null));
    }

    public static boolean isHisLine(Context ctx) {
        return prefs(ctx).getBoolean(KEY_HIS_LINE, false);
    }

    public static void setHisLine(Context ctx, boolean isLine) {
        prefs(ctx).edit().putBoolean(KEY_HIS_LINE, isLine).commit();
    }

    /**
     * The old table kept switches as text: "1" (or "true") is on.
     */
    private static boolean isOn(String value) {
        return "1".equals(value) || "true".equalsIgnoreCase(value);
    }

    /**
     * The settings as one value, named after the columns of the old app_set table.
     */
    public static class AppSetBean {
        private String app_isdisturb;
        private String app_disturb_time;
        private String forced_ring;
        private String remark;
        private boolean isHisLine;

        public void setApp_isdisturb(String app_isdisturb) {
            this.app_isdisturb = app_isdisturb;
        }

        public void setApp_disturb_time(String app_disturb_time) {
            this.app_disturb_time = app_disturb_time;
        }

        public void setForced_ring(String forced_ring) {
            this.forced_ring = forced_ring;
        }

        public void setRemark(String remark) {
            this.remark = remark;
        }

        public void setIsHisLine(boolean isHisLine) {
            this.isHisLine = isHisLine;
        }
    }
}
