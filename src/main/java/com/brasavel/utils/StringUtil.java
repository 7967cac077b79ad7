package com.brasavel.utils;

public class StringUtil {

    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }

    /**
     * True when the text has something besides blanks.
     */
    public static boolean isValid(String str) {
        return str != null && str.trim().length() > 0;
    }

    public static int toInt(String str, int def) {
        try {
            return Integer.parseInt(str.trim());
        } catch (Exception e) {
            return def;
        }
    }

    public static long toLong(String str, long def) {
        try {
            return Long.parseLong(str.trim());
        } catch (Exception e) {
            return def;
        }
    }

    /**
     * The text between the first start marker and the next end marker after it, or null when
     * either is missing.
     */
    public static String getSubString(String text, String start, String end) {
        if (text == null) {
            return null;
        }
        int from = text.indexOf(start);
        if (from < 0) {
            return null;
        }
        from += start.length();
        int to = text.indexOf(end, from);
        if (to < 0) {
            return null;
        }
        return text.substring(from, to);
    }

    /**
     * A device code from a scan: a 15-digit IMEI or a 16-character bind code of letters and digits.
     */
    public static boolean isIMEIOrBindCode(String code) {
        return code != null && (code.matches("\\d{15}") || code.matches("[0-9a-zA-Z]{16}"));
    }

    /**
     * The current time in the given pattern, e.g. "yyyy-MM-dd HH:mm:ss".
     */
    public static String getFormatDate(String pattern) {
        return CommonUtils.time2Date(System.currentTimeMillis(), pattern);
    }

    /**
     * Pads a one-digit value with a leading zero: "7" becomes "07".
     */
    public static String getFormatValue(String value) {
        if (value != null && value.length() == 1) {
            return "0" + value;
        }
        return value;
    }

    /**
     * Leap year.
     */
    public static boolean isRunNian(int year) {
        return (year % 4 == 0 && year % 100 != 0) || year % 400 == 0;
    }
}
