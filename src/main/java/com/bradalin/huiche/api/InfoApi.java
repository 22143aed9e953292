/*
 * Static wrappers for the app's server calls. Each one builds a fresh QHttpClient, posts form
 * parameters (a Map or a hand-built string) or a file, and wraps the reply text in a Result.
 * Failures never propagate. A timeout or refused connection gives an empty Result with status -11
 * and a network-failure message, and any other exception gives status -11 with no message and a
 * printed stack trace. getInfo instead returns a raw JSONObject, or null.
 */
package com.bradalin.huiche.api;

import android.os.Environment;

import com.bradalin.huiche.util.ImageUtil;
import com.bradalin.huiche.util.QHttpClient;

import java.io.File;
import java.net.ConnectException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeoutException;

import org.json.JSONObject;

public class InfoApi {
	/**
	 * Re-saves the image at path as a uniquely named PNG through ImageUtil.saveMyBitmap, posts
	 * that file as the only entry with an empty second argument, and wraps the reply. The
	 * temporary PNG is deleted only when the post returns; if the save or post throws, control
	 * jumps to a catch first and the file is left on storage.
	 */
	public static Result upload(String path) {
		QHttpClient http = new QHttpClient();
		Result rs;
		String saveDir;
		File dir, file;
		try {
			saveDir = Environment.getExternalStorageDirectory() + "/temple";
			dir = new File(saveDir);
			// mkdir creates only the last folder, and its return value is not checked here.
			if (!dir.exists()) 
				dir.mkdir();
			
			// A random UUID gives each call its own temporary file name, so repeated uploads do
			// not overwrite each other's PNG.
			UUID uid = UUID.randomUUID();
			String target = saveDir + "/" + uid + ".png";
			ImageUtil.saveMyBitmap(target, path);
			
			String t = http.httpPostWithFile("http://wx.autohub.example/api/image/upload.json", "", new String[] { target });
			
			// remove the temporary image once it has been uploaded
			file = new File(target);
			if (file.exists())
				file.delete();
	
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

	/**
	 * Always sends usertype "2", and always puts the six leading values into the map, even when
	 * null. phone, province and city are added only when non-null, so an empty string for them is
	 * still sent.
	 */
	public static Result saveCarInfo(String groupid, String itid, String imgz,
			String imgf, String type, String phone, String province, String city) {
		QHttpClient http = new QHttpClient();
		Result rs;
		try {
			Map<String, String> map = new HashMap<String, String>();
			map.put("usertype", "2");
			map.put("groupid", groupid);
			map.put("itid", itid);
			map.put("imgz", imgz);
			map.put("imgf", imgf);
			map.put("type", type);
			if(phone != null)
				map.put("phone", phone);
			if(province != null)
				map.put("province", province);
			if(city != null)
				map.put("city", city);
			String t = http.httpPost("http://wx.autohub.example/api/carinfo/save.json", map);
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
	
	/**
	 * Builds the body by plain concatenation, so plan "a" and version "1.2" give
	 * "plan=a&version=1.2". The values are not encoded in this method.
	 */
	public static Result checkVersion(String version, String plan) {
		QHttpClient http = new QHttpClient();
		Result rs;
		try {
			String t = http.httpPost("http://wx.autohub.example/api/version/get.json", "plan=" + plan + "&version=" + version);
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
	
	/**
	 * The body is concatenated by hand and always ends with usertype=2, the same user type that
	 * saveCarInfo sends.
	 */
	public static Result createOrder(String aqid, String groupid) {
		QHttpClient http = new QHttpClient();
		Result rs;
		try {
			String t = http.httpPost("http://wx.autohub.example/api/order/create.json", "aqid=" + aqid + "&groupid=" + groupid + "&usertype=2");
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
	
	/**
	 * Posts the caller's map unchanged to the delivery endpoint, so the caller chooses every field
	 * name and value.
	 */
	public static Result saveOrder(Map<String, String> map) {
		QHttpClient client = new QHttpClient();
		Result rs;
		try {
			String t = client.httpPost("http://wx.autohub.example/api/delivery/create.json", map);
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
	
	public static Result getMy(String groupid) {
		QHttpClient http = new QHttpClient();
		Result rs;
		try {
			String t = http.httpPost("http://wx.autohub.example/api/group/info.json", "groupid=" + groupid);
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

	/**
	 * Partial update: groupid is always sent, while name, duty and headimg are sent only when
	 * non-null and non-empty, so this method cannot set any of them to blank.
	 */
	public static Result updateMy(String groupid, String name, String duty,
			String headimg) {
		QHttpClient http = new QHttpClient();
		Result rs;
		try {
			Map<String, String> map = new HashMap<String, String>();
			map.put("groupid", groupid);
			if(name != null && !name.isEmpty())
				map.put("name", name);
			if(duty != null && !duty.isEmpty())
				map.put("duty", duty);
			if(headimg != null && !headimg.isEmpty())
				map.put("headimg", headimg);
			String t = http.httpPost("http://wx.autohub.example/api/group/update.json", map);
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

	/**
	 * page and pagesize are turned into decimal text by concatenation, so page 2 with pagesize 20
	 * are sent as "2" and "20".
	 */
	public static Result incomeList(String groupid, int page, int pagesize) {
		QHttpClient http = new QHttpClient();
		Result rs;
		try {
			Map<String, String> map = new HashMap<String, String>();
			map.put("groupid", groupid);
			map.put("page", page + "");
			map.put("pagesize", pagesize + "");
			String t = http.httpPost("http://wx.autohub.example/api/income/list.json", map);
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

	public static Result incomeBank(String groupid) {
		QHttpClient http = new QHttpClient();
		Result rs;
		try {
			Map<String, String> map = new HashMap<String, String>();
			map.put("groupid", groupid);
			// The two income bank endpoints use https, unlike the other calls in this class.
			String t = http.httpPost("https://wx.autohub.example/api/income/bank.json", map);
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

	/**
	 * Every withdrawal field is put into the map with no check, nulls included. cash is passed
	 * through as text, so its format is left to the caller.
	 */
	public static Result incomeDrawal(String groupid, String bankno,
			String bank, String bankbranch, String name, String cardno,
			String cash) {
		QHttpClient http = new QHttpClient();
		Result rs;
		try {
			Map<String, String> map = new HashMap<String, String>();
			map.put("groupid", groupid);
			map.put("bankno", bankno);
			map.put("bank", bank);
			map.put("bankbranch", bankbranch);
			map.put("name", name);
			map.put("cardno", cardno);
			map.put("cash", cash);
			String t = http.httpPost("https://wx.autohub.example/api/income/drawal.json", map);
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

	/**
	 * Fetches a static JSON document by GET with an empty query. It returns null when the request
	 * fails or the body is not a JSON object, so callers must check for null.
	 */
	public static JSONObject getInfo() {
		QHttpClient client = new QHttpClient();
		JSONObject object = null;
		try {
			object = new JSONObject(client.httpGet("http://static.autohub.example/app/info.json", ""));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return object;
	}
}
