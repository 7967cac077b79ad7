/*
 * Sets up a single WebView from the launching intent, uses it for Back, and frees it on destroy.
 * The intent's title and URL are read in onCreate, and all three methods use the injected
 * mWebView.
 */
package com.brasavel.capsule.ui;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.brasavel.capsule.R;
import com.brasavel.capsule.base.BaseActivity;

/**
 * Shows the page at web_url under the title web_title. Links open inside the screen, and Back
 * walks the page history before leaving.
 */
public class WebViewActivity extends BaseActivity {

	public static final String EXTRA_URL = "web_url";
	public static final String EXTRA_TITLE = "web_title";

	@ViewInject(R.id.web_view)
	private WebView mWebView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_web_view, 0);
		// Injection must follow setContentView so mWebView is found, and must come before mWebView
		// is used below.
		ViewUtils.inject(this);
		setTitle(getIntent().getStringExtra(EXTRA_TITLE));
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.setWebViewClient(new WebViewClient());
		String url = getIntent().getStringExtra(EXTRA_URL);
		// With no URL extra the WebView stays blank.
		if (url != null) {
			mWebView.loadUrl(url);
		}
	}

	@Override
	public void onBackPressed() {
		if (mWebView.canGoBack()) {
			mWebView.goBack();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onDestroy() {
		// The WebView is released before the activity finishes tearing down.
		mWebView.destroy();
		super.onDestroy();
	}
}
