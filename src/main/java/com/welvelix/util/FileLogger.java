/*
 * Static logging helper that sends each message to Android logcat, to an append-only text file, or
 * to both, with a separate level threshold for each destination. Every level method first checks
 * whether either destination wants the message, and only then walks the stack. It builds a tag
 * from the caller's simple class name, method and line, and passes the message to Log and, if
 * allowed, to logFile. The file writer is opened on the first file write and kept open, so init
 * must run before that write for a new path or name to take effect. recordCrashToFile separately
 * appends crash reports, with package version and Build fields, to a file under external storage.
 */
package com.welvelix.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * <pre>
 * 1.使用静态方法
 * 2.使用调用者的类名作为log的前缀，有利于从控制台定位到打印log的类文件
 * </pre>
 */
public final class FileLogger {
    /**
     * When non-empty, this is prepended with a colon to every tag generateTag builds.
     */
    public static String customTagPrefix = "";

    /**
     * Logcat threshold: a message is sent when its level is at or above this value. VERBOSE, the
     * lowest, lets everything through.
     */
    public static int logLevel = Log.VERBOSE;

    /**
     * File threshold. The default, ASSERT, is above every level these methods use, so nothing is
     * written to the file until init lowers it.
     */
    public static int fileLogLevel = Log.ASSERT;

    /**
     * In this pattern s means seconds, so the final sss repeats the seconds padded to three
     * digits; a time of 12:05:07 prints as 12:05:07:007.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:sss ", Locale.CHINESE);//定义一个date的格式

    /**
     * Ends with a slash because the directory and file name are joined by plain concatenation in
     * createPrinter.
     */
    private static String logFilePath = Environment.getExternalStorageDirectory()
            .getAbsolutePath() + "/Log/";//log日志存放路径
    private static String logFileName = "filelog.txt";
    /**
     * Created on first use by createPrinter and reused afterward; it is never closed or reset
     * here.
     */
    private static PrintWriter mPrintWriter;

    public static void init(Context ctx, int loglevel, int filelogLevel) {
        // The directory is kept and only the name changes; a package com.example.app logs to
        // com_example_app.txt.
        logFileName = ctx.getApplicationInfo().packageName.replace(".", "_") + ".txt";
        logLevel = loglevel;
        fileLogLevel = filelogLevel;
    }

    public static void init(String logFile, int loglevel, int filelogLevel) {
        // Splits at the last slash: /sdcard/a/b.txt gives path /sdcard/a/ and name b.txt. With no
        // slash the index is -1, so the path becomes empty and the whole string is the name.
        int index = logFile.lastIndexOf("/");
        logFilePath = logFile.substring(0, index + 1);
        logFileName = logFile.substring(index + 1);
        logLevel = loglevel;
        fileLogLevel = filelogLevel;
    }

    public static void d(String content) {
        // Checking both thresholds first avoids the costly stack walk when neither destination
        // wants this level; the inner checks then route to each destination separately.
        if (logLevel <= Log.DEBUG || fileLogLevel <= Log.DEBUG) {
            // Must be called directly inside this public method, because
            // getCallerStackTraceElement takes a fixed stack depth to find the caller of
            // FileLogger.
            final StackTraceElement caller = getCallerStackTraceElement();
            final String tag = generateTag(caller);

            if (logLevel <= Log.DEBUG)
                Log.d(tag, content);
            if (fileLogLevel <= Log.DEBUG)
                logFile(Log.DEBUG, tag, content);
        }
    }

    public static void d(String content, Throwable tr) {
        if (logLevel <= Log.DEBUG || fileLogLevel <= Log.DEBUG) {
            final StackTraceElement caller = getCallerStackTraceElement();
            final String tag = generateTag(caller);

            if (logLevel <= Log.DEBUG)
                Log.d(tag, content, tr);
            if (fileLogLevel <= Log.DEBUG)
                logFile(Log.DEBUG, tag, content, tr);
        }
    }

    public static void e(String content) {
        if (logLevel <= Log.ERROR || fileLogLevel <= Log.ERROR) {
            final StackTraceElement caller = getCallerStackTraceElement();
            final String tag = generateTag(caller);

            if (logLevel <= Log.ERROR)
                Log.e(tag, content);
            if (fileLogLevel <= Log.ERROR)
                logFile(Log.ERROR, tag, content);
        }
    }

    public static void e(String content, Throwable tr) {
        if (logLevel <= Log.ERROR || fileLogLevel <= Log.ERROR) {
            final StackTraceElement caller = getCallerStackTraceElement();
            final String tag = generateTag(caller);

            if (logLevel <= Log.ERROR)
                Log.e(tag, content, tr);
            if (fileLogLevel <= Log.ERROR)
                logFile(Log.ERROR, tag, content, tr);
        }
    }

    public static void i(String content) {
        if (logLevel <= Log.INFO || fileLogLevel <= Log.INFO) {
            final StackTraceElement caller = getCallerStackTraceElement();
            final String tag = generateTag(caller);

            if (logLevel <= Log.INFO)
                Log.i(tag, content);
            if (fileLogLevel <= Log.INFO)
                logFile(Log.INFO, tag, content);
        }
    }

    public static void i(String content, Throwable tr) {
        if (logLevel <= Log.INFO || fileLogLevel <= Log.INFO) {
            final StackTraceElement caller = getCallerStackTraceElement();
            final String tag = generateTag(caller);

            if (logLevel <= Log.INFO)
                Log.i(tag, content, tr);
            if (fileLogLevel <= Log.INFO)
                logFile(Log.INFO, tag, content, tr);
        }
    }

    public static void v(String content) {
        if (logLevel <= Log.VERBOSE|| fileLogLevel <= Log.VERBOSE) {
            final StackTraceElement caller = getCallerStackTraceElement();
            final String tag = generateTag(caller);
            if (logLevel <= Log.VERBOSE)
                Log.v(tag, content);
            if (fileLogLevel <= Log.VERBOSE)
                logFile(Log.VERBOSE, tag, content);
        }
    }

    public static void v(String content, Throwable tr) {
        if (logLevel <= Log.VERBOSE || fileLogLevel <= Log.VERBOSE) {
            final StackTraceElement caller = getCallerStackTraceElement();
            final String tag = generateTag(caller);

            if (logLevel <= Log.VERBOSE)
                Log.v(tag, content, tr);
            if (fileLogLevel <= Log.VERBOSE)
                logFile(Log.VERBOSE, tag, content, tr);
        }
    }

    public static void w(String content) {
        if (logLevel <= Log.WARN || fileLogLevel <= Log.WARN) {
            final StackTraceElement caller = getCallerStackTraceElement();
            final String tag = generateTag(caller);
            if (logLevel <= Log.WARN)
                Log.w(tag, content);
            if (fileLogLevel <= Log.WARN)
                logFile(Log.WARN, tag, content);
        }
    }

    public static void w(String content, Throwable tr) {
        if (logLevel <= Log.WARN || fileLogLevel <= Log.WARN) {
            final StackTraceElement caller = getCallerStackTraceElement();
            final String tag = generateTag(caller);

            if (logLevel <= Log.WARN)
                Log.w(tag, content, tr);
            if (fileLogLevel <= Log.WARN)
                logFile(Log.WARN, tag, content, tr);

        }
    }

    public static void w(Throwable tr) {
        // The file gets an empty content string followed by the stack trace.
        if (logLevel <= Log.WARN || fileLogLevel <= Log.WARN) {
            final StackTraceElement caller = getCallerStackTraceElement();
            final String tag = generateTag(caller);

            if (logLevel <= Log.WARN)
                Log.w(tag, tr);
            if (fileLogLevel <= Log.WARN)
                logFile(Log.WARN, tag, tr);
        }
    }

    /**
     * 创建Printer，若存在则直接返回
     */
    private static PrintWriter createPrinter() {
        // Opens the file only once. If creation fails, the exception is printed, null is returned,
        // and the next file write tries again.
        if (mPrintWriter == null) {
            try {
                File dirFile = new File(logFilePath);
                if (!dirFile.exists()) {
                    dirFile.mkdirs();
                }
                File file = new File(logFilePath + logFileName);
                if (file.exists() || file.createNewFile()) {
                    // The file is opened in append mode with UTF-8 encoding and auto-flush, so
                    // existing lines are kept across runs.
                    mPrintWriter = new PrintWriter(new OutputStreamWriter(
                            new FileOutputStream(file, true), "UTF-8"), true);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return mPrintWriter;
    }

    private static void logFile(int level, String tag, String msg) {
        logFile(level, tag, msg, null);
    }

    private static void logFile(int level, String tag, Throwable tr) {
        logFile(level, tag, "", tr);
    }

    private static void logFile(int level, String tag, String content, Throwable tr) {
        // Builds one line: timestamp, level word, a space, the tag, two spaces, the content and a
        // newline. Any level outside the five handled here is labelled unkown:.
        StringBuilder builder = new StringBuilder();

        builder.append(DATE_FORMAT.format(Calendar.getInstance().getTime()));
        switch (level) {
            case Log.DEBUG:
                builder.append("debug:");
                break;
            case Log.ERROR:
                builder.append("error:");
                break;
            case Log.INFO:
                builder.append("info:");
                break;
            case Log.VERBOSE:
                builder.append("verbose:");
                break;
            case Log.WARN:
                builder.append("warn:");
                break;
            default:
                builder.append("unkown:");
        }
        builder.append(" " + tag + "  " + content + "\n");
        PrintWriter writer = createPrinter();
        // If the file could not be opened, the message is dropped silently and still goes to
        // logcat if allowed.
        if (writer != null) {
            writer.write(builder.toString());
            if (tr != null) {
                // Any stack trace follows the message line in the same file.
                tr.printStackTrace(writer);
            }
            writer.flush();
        }
    }

    public static StackTraceElement getCallerStackTraceElement() {
        // Frame 0 is this method, frame 1 is the FileLogger level method, and frame 2 is that
        // method's caller. Calling this through any extra helper moves the result by one frame per
        // level.
        return new Throwable().getStackTrace()[2];
    }

    public static String generateTag(StackTraceElement caller) {
        String tag = "%s.%s(L:%d)";
        String callerClazzName = caller.getClassName();
        callerClazzName = callerClazzName.substring(callerClazzName.lastIndexOf(".") + 1);
        tag = String.format(tag, callerClazzName, caller.getMethodName(), caller.getLineNumber());
        tag = TextUtils.isEmpty(customTagPrefix) ? tag : customTagPrefix + ":" + tag;
        return tag;
    }

    /**
     * 用来捕获程序crash的错误日志，保存在sd路径中并组装手机错误信息
     *
     * @param context
     * @param ex
     */
    public static void recordCrashToFile(Context context, Throwable ex) {
        // If anything in the next block throws, the buffer keeps whatever was appended before the
        // failure, possibly nothing, and that is still written out below.
        StringBuffer crashInfoBuf = new StringBuffer();
        String versioninfo = "";
        String errorinfo = "";
        String packageName = context.getApplicationContext().getPackageName();
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo pinfo = pm
                    .getPackageInfo(packageName, PackageManager.GET_CONFIGURATIONS);
            versioninfo = pinfo.versionName + "/"
                    + pinfo.versionCode;
            String mobileInfo = getMobileInfo();
            errorinfo = getErrorInfo(ex);
            // Limits the stack trace to 3000 characters so one crash cannot make the report
            // arbitrarily large.
            if (errorinfo.length() > 3000) {
                errorinfo = errorinfo.substring(0, 3000);
            }
            crashInfoBuf.append("---------START-----------")
					 .append(new Date().toString()).append("-------------\r\n");
            crashInfoBuf.append("\r\n")
					 .append("versioninfo:")
                   .append(versioninfo)
                   .append("\r\n")
                   .append("mobileInfo:")
                   .append(mobileInfo)
                   .append("\r\n")
                   .append("errorinfo:")
                   .append(errorinfo);
            crashInfoBuf.append("\r\n---------END  -----------")
					 .append(new Date().toString()).append("---------------------\r\n");
        } catch (Exception e) {
            e.printStackTrace();
        }
        String savePath = "";
        String errorFileName = context.getPackageName().replace(".", "_") +
                "_crashlog.txt";
        FileWriter fw = null;
        PrintWriter pw = null;
        try {
            String storageState = Environment.getExternalStorageState();
            if (storageState.equals(Environment.MEDIA_MOUNTED)) {
                savePath = Environment.getExternalStorageDirectory().getAbsolutePath()
                        + "/Log/Crash/";
                File file = new File(savePath);
                if (!file.exists()) {
                    // 创建文件夹
                    file.mkdirs();
                }
                savePath = savePath + errorFileName;
            }
            // savePath is still the empty literal from above only when external storage was not
            // mounted, and then nothing is written.
            if (savePath == "") {
                return;
            }
            // 没有文件创建文件
            File file = new File(savePath);
            if (!file.exists()) {
                file.createNewFile();
            }
            // Append mode, so each crash adds a new START/END block to the same file.
            fw = new FileWriter(file, true);
            pw = new PrintWriter(fw);
            pw.print(crashInfoBuf.toString());
        } catch (Exception e) {

        } finally {
            // Closing pw also closes fw; the second close below is kept for the case where pw was
            // never created. Any write failure above is ignored without a message.
            if (pw != null) {
                pw.close();
            }
            if (fw != null) {
                try {
                    fw.close();
                } catch (IOException e) {

                }
            }
        }
    }

    private static String getErrorInfo(Throwable ex) {

        // Returns the full printStackTrace text of the throwable as a string, including any
        // causes.
        Writer writer = new StringWriter();
        PrintWriter printWriter = new PrintWriter(writer);
        ex.printStackTrace(printWriter);
        printWriter.close();
        return writer.toString();
    }

    private static String getMobileInfo() {

        // Reads every field declared on android.os.Build statically with get(null) and writes one
        // name=value line for each. The first field that throws ends the loop, and the lines
        // gathered so far are returned.
        StringBuffer sb = new StringBuffer();

        try {
            // 利用反射获取Build类的属性
            Field[] fields = Build.class.getDeclaredFields();
            for (Field field : fields) {
                // 允许访问私有属性
                field.setAccessible(true);
                String name = field.getName();
                String value = field.get(null).toString();

                sb.append(name).append("=").append(value).append("\n");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return sb.toString();
    }
}
