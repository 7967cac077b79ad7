package com.brasavel.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.brasavel.capsule.R;
import com.brasavel.capsule.base.App;
import com.brasavel.capsule.http.ApiEnum;
import com.brasavel.capsule.http.BaseApi;
import com.brasavel.capsule.http.FileApi;
import com.brasavel.widget.UpdateDialog;
import com.lidroid.xutils.exception.HttpException;
import com.welvelix.util.FileLogger;

import java.io.File;

/**
 * The new-version prompt and the download of the new APK. "Update" downloads the file with the
 * app's shared HTTP client (FileApi) into the app's cache folder and hands it to the package
 * installer; App.isDownload is true while the download runs.
 */
public class DownloadManager {

    /** Update status that does not let the user go on without updating. */
    private static final int STATUS_FORCED = 2;
    private static final String APK_NAME = "update.apk";

    private final Context mContext;
    private final String mUrl;
    private final String mMessage;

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
        FileApi.downloadFile(new BaseApi.Callback() {
            @Override
            public void onSuccess(Object result, ApiEnum api, Object tag) {
                App.isDownload = false;
                install((File) result);
            }

            @Override
            public void onFailure(HttpException error, ApiEnum api, Object tag) {
                App.isDownload = false;
                ToastUtil.show(mContext, R.string.update_download_failed);
            }
        }, mUrl, new File(dir, APK_NAME).getPath());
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
