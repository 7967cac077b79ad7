/*
 * Sends the app's HTTP calls through one shared xUtils client and hands parsed results back
 * through callbacks. doRequest builds headers with createRequestParams, places the map entries in
 * the query string for GET or in the body for POST, and sends the request with a StringCallback.
 * StringCallback turns the response text into the type given by the ApiEnum's type token and
 * forwards it with the api and the caller's tag. SampleCallback then reduces success and failure
 * to a single onApiResult call, judged by isSuccessResult. init should run before the first
 * request, because appId supplies the app_id header.
 */
package com.brasavel.capsule.http;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.brasavel.capsule.base.App;
import com.brasavel.capsule.bean.ReturnBean;
import com.brasavel.utils.JsonUtil;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.util.Map;

public class BaseApi {

	public static final String HASREGITER = "20001";
	public static final String NOHASMEMBER = "20002";
	public static final String HAS_INVITATION = "30002";

	public static final int NORMAL_API = 0;
	public static final int FILE_API = 1;

	public static final int OTHER_API = -1;

	/**
	 * Built on the first getHttp call and then reused by every request.
	 */
	private static HttpUtils httpUtils;
	/**
	 * Thirty seconds in milliseconds, given both to the constructor and to configTimeout.
	 */
	private static final int TIMEOUT = 30 * 1000;
	/**
	 * Null until init runs; while it is empty, createRequestParams adds no app_id header.
	 */
	private static String appId;

	/**
	 * Subclasses implement only onApiResult; start and progress events are ignored here.
	 */
	public abstract static class SampleCallback implements AdvancedCallback {

		@Override
		public void onStart(ApiEnum apiInt, Object tag) {

		}

		@Override
		public void onLoading(long total, long current, ApiEnum api, Object tag) {

		}

		@Override
		public void onFailure(HttpException error, ApiEnum api, Object tag) {
			// Transport failures never carry a ReturnBean, so r is null and the message comes from
			// the exception.
			onApiResult(false, error.getMessage(), api, null, tag);
		}

		@Override
		public void onSuccess(Object result, ApiEnum api, Object tag) {
			// A code of "1" counts as success; any other non-null result is a failure carrying the
			// server's message.
			if (isSuccessResult(result)) {
				ReturnBean<?> r = (ReturnBean<?>) result;
				onApiResult(true, r.getMessage(), api, r, tag);
			} else if (result != null) {
				ReturnBean<?> r = (ReturnBean<?>) result;
				onApiResult(false, r.getMessage(), api, r, tag);
			} else {
				// A null result gets a fixed message and a null r.
				onApiResult(false, "Json Error", api, (ReturnBean<?>) result, tag);
			}
		}

		public abstract void onApiResult(boolean success, String message, ApiEnum api, ReturnBean<?> r, Object tag);
	}

	/**
	 * Handlers that also implement AdvancedCallback receive start and progress events, because
	 * StringCallback checks the type before forwarding them.
	 */
	public interface Callback {

		void onSuccess(Object result, ApiEnum api, Object tag);

		void onFailure(HttpException error, ApiEnum api, Object tag);
	}

	public interface AdvancedCallback extends Callback {

		void onLoading(long len, long count, ApiEnum api, Object tag);

		void onStart(ApiEnum api, Object tag);
	}

	/**
	 * Stores the package name, which is later sent as the app_id header.
	 */
	public static void init(Context context) {
		appId = context.getPackageName();
	}

	/**
	 * Cache expiry 0 and retry count 0 mean each call goes to the network once, with no cached
	 * reply and no retry.
	 */
	protected static HttpUtils getHttp() {
		if (httpUtils == null) {
			httpUtils = new HttpUtils(TIMEOUT);
			httpUtils.configTimeout(TIMEOUT);
			httpUtils.configCurrentHttpCacheExpiry(0);
			httpUtils.configDefaultHttpCacheExpiry(0);
			httpUtils.configRequestRetryCount(0);
		}
		return httpUtils;
	}

	protected static RequestParams createRequestParams() {
		RequestParams params = new RequestParams();
		if (!TextUtils.isEmpty(appId)) {
			params.addHeader("app_id", appId);
		}
		return params;
	}

	/**
	 * The tag is not read here; it is returned unchanged in every callback so the caller can tell
	 * its requests apart.
	 */
	protected static HttpHandler doRequest(ApiEnum apiInt, Map<String, Object> params, Callback callback, Object tag) {
		String url = apiInt.getUrl();

		RequestParams param = createRequestParams();
		// OAUTH2_LOGIN carries only app_id; every other API also sends the client, version,
		// authorization, language and timezone headers.
		if (apiInt != ApiEnum.OAUTH2_LOGIN) {
			param.addHeader("client_id", "your_client_id");
			param.addHeader("version", App.getVersion());
			param.addHeader("Authorization", App.getAuthorization());
			param.addHeader("lang", App.getLang());
			param.addHeader("timezone", App.getTimezone());
		}

		// A null or empty map sends the URL unchanged with no body, whatever the method.
		if (params != null && params.size() > 0) {
			if (apiInt.getMethod() == HttpRequest.HttpMethod.GET) {
				StringBuilder builder = new StringBuilder(apiInt.getUrl());
				boolean link = !apiInt.getUrl().endsWith("?");
				for (Map.Entry<String, Object> entry : params.entrySet()) {
					if (link) {
						builder.append(String.format("?%s=%s", encode(entry.getKey()),
								encode(entry.getValue().toString())));
						link = false;
					} else {
						builder.append(String.format("&%s=%s", encode(entry.getKey()),
								encode(entry.getValue().toString())));
					}
				}
				url = builder.toString();
			} else if (apiInt.getMethod() == HttpRequest.HttpMethod.POST) {
				for (Map.Entry<String, Object> entry : params.entrySet()) {
					// File values are sent as file parts; all other values are sent as their
					// string form.
					if (entry.getValue() instanceof File) {
						param.addBodyParameter(entry.getKey(), (File) entry.getValue());
					} else {
						param.addBodyParameter(entry.getKey(), entry.getValue().toString());
					}
				}
			} else {
				// Non-empty params with a method other than GET or POST throw before anything is
				// sent.
				throw new UnsupportedOperationException("Unsupport method:" + apiInt.getMethod().name() + " for API:"
						+ apiInt.name());
			}
		}

		return getHttp().send(apiInt.getMethod(), url, param, new StringCallback(callback, apiInt, tag));
	}

	/**
	 * Java always supports UTF-8, so the fallback that returns the input unencoded is not reached
	 * in practice.
	 */
	private static String encode(String url) {
		try {
			return URLEncoder.encode(url, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return url;
		}
	}

	/**
	 * caller indexes the current thread's stack; an index out of range gives "BaseApi".
	 */
	private static String generateTag(int caller) {
		StackTraceElement[] stacks = Thread.currentThread().getStackTrace();
		String tag = null;
		if (caller >= 0 && caller < stacks.length) {
			StackTraceElement ste = stacks[caller];
			tag = "%s.%s(L:%d)";
			String callerClazzName = ste.getClassName();
			callerClazzName = callerClazzName.substring(callerClazzName.lastIndexOf(".") + 1);
			tag = String.format(tag, callerClazzName, ste.getMethodName(), ste.getLineNumber());
		} else {
			tag = "BaseApi";
		}
		return tag;
	}

	/**
	 * Only a ReturnBean whose code is "1" counts; null or any other type is logged and gives
	 * false.
	 */
	public static boolean isSuccessResult(Object result) {
		if (result != null &&  result instanceof ReturnBean) {
            return  "1".equals(((ReturnBean<?>) result).getCode());
		}else{
			Log.i("test","isSuccessResult里的问题");
		}
		return false;
	}

	/**
	 * Adapts xUtils' string callback to Callback and adds the api and tag to each event.
	 */
	protected static class StringCallback extends RequestCallBack<String> {

		private Callback callback;
		private Object tag;
		private ApiEnum apiInt;

		/**
		 * With this constructor the tag stays null.
		 */
		public StringCallback(Callback callback, ApiEnum apiInt) {
			this.callback = callback;
			this.apiInt = apiInt;
		}

		public StringCallback(Callback callback, ApiEnum apiEnum, Object tag) {
			this(callback, apiEnum);
			this.tag = tag;
		}

		@Override
		public void onFailure(HttpException error, String msg) {
			callback.onFailure(error, apiInt, tag);
		}

		@Override
		public void onSuccess(ResponseInfo<String> info) {
			// The type is compared by its toString, so a String or a null type passes the raw body
			// through; any other type is parsed by JsonUtil.toBean.
			Type t = apiInt.getTypeToken().getType();
			if (t != null && !t.toString().equals("class java.lang.String")) {
				callback.onSuccess(JsonUtil.toBean(info.result, t), apiInt, tag);
			} else {
				callback.onSuccess(info.result, apiInt, tag);
			}
		}

		@Override
		public void onLoading(long total, long current, boolean isUploading) {
			// A plain Callback receives no progress events.
			if (callback instanceof AdvancedCallback) {
				((AdvancedCallback) callback).onLoading(total, current, apiInt, tag);
			}
		}

		@Override
		public void onStart() {
			if (callback instanceof AdvancedCallback) {
				((AdvancedCallback) callback).onStart(apiInt, tag);
			}
		}

	}
}
