package com.brasavel.capsule.http;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;

import java.io.File;

/**
 * File transfers that are plain downloads rather than JSON calls. Results reach the callback as
 * ApiEnum.DownFile.
 */
public class FileApi {

	/**
	 * Downloads url into savePath with the shared client. onSuccess gets the saved File; the url
	 * is the tag.
	 */
	public static HttpHandler<File> downloadFile(final BaseApi.Callback callback, final String url, String savePath) {
		return BaseApi.getHttp().download(url, savePath, new RequestCallBack<File>() {

			@Override
			public void onStart() {
				if (callback instanceof BaseApi.AdvancedCallback) {
					((BaseApi.AdvancedCallback) callback).onStart(ApiEnum.DownFile, url);
				}
			}

			@Override
			public void onLoading(long total, long current, boolean isUploading) {
				if (callback instanceof BaseApi.AdvancedCallback) {
					((BaseApi.AdvancedCallback) callback).onLoading(total, current, ApiEnum.DownFile, url);
				}
			}

			@Override
			public void onSuccess(ResponseInfo<File> info) {
				callback.onSuccess(info.result, ApiEnum.DownFile, url);
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				callback.onFailure(error, ApiEnum.DownFile, url);
			}
		});
	}
}
