/*
 * Asks InfoApi.checkVersion about the given version code. When the reply's type is "1", it copies
 * type and five updateinfo fields into a string map and sends that to the handler as message 3,
 * from the worker thread. It returns true whenever the call succeeds and parses, with or without
 * an update, and false on a failed result or JSONException.
 */
package com.bradalin.huiche.task;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.bradalin.huiche.api.InfoApi;
import com.bradalin.huiche.api.Result;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class CheckVistionTask extends AsyncTask<Void, Void, Boolean> {

	private int version_code;
	private Handler handler;

	public CheckVistionTask(Handler handler, int version_code) {
		this.version_code = version_code;
		this.handler = handler;
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		JSONObject json;
		try {
			Result rs = InfoApi.checkVersion("" + version_code, "1");
			if(rs.isSuccess()){
				String data = rs.getData();
				json = new JSONObject(data);
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("type", json.getString("type"));
				if(map.get("type").equals("1")){
					// A missing updateinfo key throws before sending, so no message goes out.
					json = json.getJSONObject("updateinfo");
					map.put("version", json.getString("version"));
					map.put("versionstr", json.getString("versionstr"));
					map.put("compulsion", json.getString("compulsion"));
					map.put("url", json.getString("url"));
					map.put("info", json.getString("info"));
					Message msg = handler.obtainMessage(3,map);
					handler.sendMessage(msg);
				}
				return true;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return false;
	}

}
