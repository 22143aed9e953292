/*
 * Builds a new request object whose request-head holds fixed platform and version values and an
 * empty store; each call returns a fresh object.
 */
package com.bradalin.huiche.util;

import org.json.JSONException;
import org.json.JSONObject;

/***
 * 请求JSON，更新头数据
 *
 */
public class JsonUtil
{
	public static JSONObject getRequestJson()
	{
		JSONObject request = new JSONObject();
		JSONObject head = new JSONObject();
		try {
			head.put("platform", "android");
			head.put("version", "1.0.0");
			head.put("store", "");
			request.put("request-head", head);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return request;
	}
	
	
}
