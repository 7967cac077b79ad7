// Stand-in for the Alipay SDK (hands off to the Alipay app; not served by any registry). This is a
// billing stand-in: there is no payment app to hand the order to, so every payment answers unpaid,
// with the status the SDK gives when an order's payment failed (4000).
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {

	public PayTask(Activity activity) {
	}

	/** Blocks like the SDK call; answers in the SDK's "key={value};..." form. */
	public String pay(String orderInfo, boolean showPayLoading) {
		return "resultStatus={4000};memo={no payment app in this build, nothing was paid};result={}";
	}
}
