// Stand-in for xUtils 2 HttpHandler (not served by any registry): the handle HttpUtils.send returns
// for a request that runs in the background; callers only keep it.
package com.lidroid.xutils.http;

public class HttpHandler<T> {

	public HttpHandler() {
	}
}
