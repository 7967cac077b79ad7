// Stand-in for the WeChat SDK (hands off to the WeChat app; not served by any registry).
package com.tencent.mm.sdk.openapi;

import com.tencent.mm.sdk.modelbase.BaseReq;

public interface IWXAPI {

	boolean registerApp(String appId);

	/** True when the request was handed to the WeChat app. */
	boolean sendReq(BaseReq req);
}
