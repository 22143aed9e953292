/*
 * Login calls: authcode asks the server to send a code to a phone number, and login posts the
 * phone together with that code. Both return a Result instead of throwing.
 */
package com.bradalin.huiche.api;

import com.bradalin.huiche.util.QHttpClient;

import java.net.ConnectException;
import java.util.concurrent.TimeoutException;

public class LoginApi {
	/**
	 * Every exception here, network or not, gets the network-failure message and status -11. The
	 * Result is built from t, which is still null if the post itself threw.
	 */
	public static Result authcode(String phone) {
		QHttpClient http = new QHttpClient();
		String t = null;
		Result rs = null;
		try {
			t = http.httpPost("http://wx.autohub.example/api/sms/authcode.json", "phone=" + phone);
			rs = new Result(t);
		} catch (Exception e) {
			rs = new Result(t);
			rs.setMsg("您的网络不给力哦");
			rs.setStatus(-11);
			e.printStackTrace();
		}	
		return rs;
	}

	/**
	 * The phone and code are concatenated without encoding.
	 */
	public static Result login(String phone, String code) {
		QHttpClient http = new QHttpClient();
		Result rs;
		try {
			String t = http.httpPost("http://wx.autohub.example/api/user/login.json", "phone=" + phone + "&authcode=" + code);
			rs = new Result(t);			
		} catch (TimeoutException | ConnectException e) {
			rs = new Result("");
			rs.setStatus(-11);
			rs.setMsg("您的网络不给力哦");
		} catch (Exception e) {
			rs = new Result("");
			rs.setStatus(-11);
			e.printStackTrace();
		}	
		return rs;
	}
}
