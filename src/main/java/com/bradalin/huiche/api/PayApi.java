/*
 * Payment helpers that post a request and parse the reply. Both return null when anything fails,
 * instead of throwing.
 */
package com.bradalin.huiche.api;

import com.bradalin.huiche.util.QHttpClient;

import org.json.JSONObject;

public class PayApi {
	public static JSONObject testOrderId() {
		final String url = "http://wxpay.weixin.qq.com/pub_v2/app/app_pay.php?plat=android";
		QHttpClient http = new QHttpClient();
		JSONObject object = null;
		try {
			object = new JSONObject(http.httpPost(url, ""));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return object;
	}
	
	/**
	 * Sends {"oid": orderid} as a JSON object body, not as form fields. Any exception gives null
	 * rather than a Result with a failure status.
	 */
	public static Result getWXPay(int orderid) {
		final String url = "http://wx.autohub.example/weixin/payment/paymchapp.json";
		QHttpClient http = new QHttpClient();
		Result rs = null;
		JSONObject json = new JSONObject();
		try {
			json.put("oid", orderid);
			String t = http.httpPost(url, json);
			rs = new Result(t);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return rs;
	}
}
