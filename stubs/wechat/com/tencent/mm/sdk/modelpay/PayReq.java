/*
 * Stand-in for Tencent's WeChat SDK: the WeChat Pay request (billing is not rebuilt; the
 * stand-in never confirms a payment unless a test asks it to).
 */
package com.tencent.mm.sdk.modelpay;

import com.tencent.mm.sdk.modelbase.BaseReq;

public class PayReq extends BaseReq {
	public String appId;
	public String partnerId;
	public String prepayId;
	public String packageValue;
	public String nonceStr;
	public String timeStamp;
	public String sign;
}
