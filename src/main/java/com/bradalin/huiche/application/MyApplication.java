/*
 * Holds the app-wide state that screens reach through the static my or getApplication(): the
 * DataHelper, the logged-in User and the unread count. onCreate restores the user that setUser
 * last wrote to preferences, stored as Java-serialized bytes in Base64 text. It also registers the
 * receiver that adds each MSG broadcast's count. isConn and isOnline report whether a network is
 * connected.
 */
package com.bradalin.huiche.application;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Base64;

import com.bradalin.huiche.db.DataHelper;
import com.bradalin.huiche.entity.User;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * 应用全局对象：登录用户、数据库、未读消息数
 */
public class MyApplication extends Application {

	public static MyApplication my;
	public DataHelper helper;
	/** 未读消息数，HuicheService 的 MSG 广播累加 */
	public int msgCount;
	private User user;

	@Override
	public void onCreate() {
		super.onCreate();
		my = this;
		helper = new DataHelper(this);
		// Reads back what setUser stored; a missing entry, or one that no longer deserializes,
		// leaves user null, so isLogin is false after start.
		user = readUser(getSharedPreferences("default_user", Context.MODE_PRIVATE).getString("user_default_nick", null));
		registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// A broadcast without the msgCount extra adds 0.
				msgCount += intent.getIntExtra("msgCount", 0);
			}
		}, new IntentFilter("com.bradalin.huiche.MSG"));
	}

	public DataHelper getHelper() {
		return helper;
	}

	/** 保存登录用户，重启后仍然有效 */
	public void setUser(User user) {
		this.user = user;
		getSharedPreferences("default_user", Context.MODE_PRIVATE).edit()
				.putString("user_default_nick", getBASE64User()).commit();
	}

	public User getLoginUser() {
		return user;
	}

	public boolean isLogin() {
		return user != null;
	}

	public void exit() {
		user = null;
	}

	/** 序列化后的用户，Base64 文本 */
	public String getBASE64User() {
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			ObjectOutputStream out = new ObjectOutputStream(bos);
			out.writeObject(user);
			out.close();
			// readUser decodes with the same URL_SAFE | NO_WRAP flags; changing them on one side
			// only makes the stored user unreadable.
			return Base64.encodeToString(bos.toByteArray(), Base64.URL_SAFE | Base64.NO_WRAP);
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}

	private static User readUser(String base64) {
		if (base64 == null) {
			return null;
		}
		try {
			ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(base64, Base64.URL_SAFE | Base64.NO_WRAP)));
			// A User written before its class changed incompatibly fails here with an exception
			// and is read as no user.
			return (User) in.readObject();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public boolean isConn() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// getActiveNetworkInfo returns null when there is no network at all, which counts as not
		// connected.
		return info != null && info.isConnected();
	}

	public boolean isOnline() {
		return isConn();
	}
}
