// Stand-in for the WeChat SDK (hands off to the WeChat app; not served by any registry): base of
// the requests sent with IWXAPI.sendReq.
package com.tencent.mm.sdk.modelbase;

public abstract class BaseReq {
}
