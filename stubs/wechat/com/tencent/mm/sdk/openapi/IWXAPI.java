/*
 * Stand-in for Tencent's WeChat SDK: the app's handle on WeChat.
 */
package com.tencent.mm.sdk.openapi;

import com.tencent.mm.sdk.modelbase.BaseReq;

public interface IWXAPI {

	boolean registerApp(String appId);

	/** Whether WeChat (package com.tencent.mm) is installed on the device. */
	boolean isWXAppInstalled();

	/**
	 * Hands a request to WeChat. A share is handed over (true); a pay request answers whether the
	 * payment was confirmed, which the stand-in never does unless a test asked it to.
	 */
	boolean sendReq(BaseReq req);
}
