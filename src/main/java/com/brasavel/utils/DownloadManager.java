package com.brasavel.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.brasavel.capsule.R;
import com.brasavel.capsule.base.App;
import com.brasavel.widget.UpdateDialog;
import com.welvelix.util.FileLogger;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The new-version prompt and the download of the new APK. "Update" downloads the file on a
 * background thread into the app's cache folder and hands it to the package installer;
 * App.isDownload is true while the download runs.
 */
public class DownloadManager {

    /** Update status that does not let the user go on without updating. */
    private static final int STATUS_FORCED = 2;
    private static final String APK_NAME = "update.apk";
    private static final int TIMEOUT = 30 * 1000;

    private final Context mContext;
    private final String mUrl;
    private final String mMessage;
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public DownloadManager(Context context, String url, String message) {
        mContext = context;
        mUrl = url;
        mMessage = message;
    }

    /**
     * Shows the update notes (or the server message when there are none) with cancel and update.
     * A forced update (status 2) has no cancel, and going back closes the screen.
     */
    public void showNoticeDialog(final int status, String content) {
        final boolean forced = status == STATUS_FORCED;
        UpdateDialog dialog = new UpdateDialog(mContext) {

            @Override
            public void onBackPressClick() {
                if (forced && mContext instanceof Activity) {
                    ((Activity) mContext).finish();
                }
            }

            @Override
            public void onLeftBtnClick() {
            }

            @Override
            public void onRightBtnClick() {
                download();
            }
        };
        dialog.setTitle(R.string.update_title);
        dialog.setContent(StringUtil.isValid(content) ? content : mMessage);
        dialog.setLeftBtnText(R.string.cancel);
        dialog.setRightBtnText(R.string.update_now);
        dialog.setLeftButtonVisible(!forced);
        dialog.setCancelable(!forced);
        dialog.show();
    }

    private void download() {
        if (App.isDownload) {
            return;
        }
        if (!StringUtil.isValid(mUrl)) {
            ToastUtil.show(mContext, R.string.update_download_failed);
            return;
        }
        App.isDownload = true;
        ToastUtil.show(mContext, R.string.update_downloading);
        File dir = mContext.getExternalCacheDir();
        if (dir == null) {
            dir = mContext.getCacheDir();
        }
        final File apk = new File(dir, APK_NAME);
        new Thread(new Runnable() {
            @Override
            public void run() {
                final boolean ok = save(mUrl, apk);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        App.isDownload = false;
                        if (ok) {
                            install(apk);
                        } else {
                            ToastUtil.show(mContext, R.string.update_download_failed);
                        }
                    }
                });
            }
        }, "apk-download").start();
    }

    private static boolean save(String url, File file) {
        HttpURLConnection conn = null;
        InputStream in = null;
        OutputStream out = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return false;
            }
            in = conn.getInputStream();
            out = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            return true;
        } catch (IOException e) {
            FileLogger.e("apk download", e);
            file.delete();
            return false;
        } finally {
            close(in);
            close(out);
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private static void close(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
                // nothing left to do
            }
        }
    }

    private void install(File apk) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            mContext.startActivity(intent);
        } catch (RuntimeException e) {
            // No installer, or file URIs are refused on this system.
            FileLogger.e("apk install", e);
            ToastUtil.show(mContext, R.string.update_download_failed);
        }
    }
}
