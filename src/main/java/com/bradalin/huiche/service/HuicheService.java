/*
 * Keeps a repeating timer on the main-thread handler. While polling is on, each tick starts a
 * background fetch of new chat messages for the logged-in user's group, saves them and reports
 * them to the rest of the app. onStartCommand calls start(), which posts an Updater. Each tick
 * launches an UpdateMsgTask unless the previous one is still pending, then posts itself again. The
 * tick and the task share the task and skipCount fields, and both touch them only on the main
 * thread. Bound clients change the interval through the Messenger, and onDestroy ends the chain.
 */
package com.bradalin.huiche.service;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;
import android.widget.Toast;

import com.bradalin.huiche.R;
import com.bradalin.huiche.api.Result;
import com.bradalin.huiche.api.TalkApi;
import com.bradalin.huiche.application.MyApplication;
import com.bradalin.huiche.entity.Talk;
import com.bradalin.huiche.view.my.MyCustomerActivity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Polls the server every DELAY ms for new chat messages. Each saved message is broadcast inside
 * this package, and notifications are posted when no process of the package is in the foreground.
 */
public class HuicheService extends Service {
	/**
	 * Static, so it is shared by every instance and outlives the service. Each repost reads it
	 * again, so a change takes effect only after the tick already queued; 30000 ms is 30 seconds.
	 */
	public static long DELAY = 30000;// 轮询时间长度
	private final String TAG = "SYSTEM_SERVICE";
	private MyApplication app;
	private Context context;
	private boolean runFlag = false;// 标示服务是否运行
	private static HuicheService instance;

	/**
	 * The instance is set in onCreate and cleared in onDestroy, so this returns null while no
	 * service exists; the context argument is not read.
	 */
	public static HuicheService getSysService(Context context) {
		return instance;
	}

	@Override
	public void onCreate() {
		IntentFilter mFilter = new IntentFilter();
		mFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
		Log.v(TAG, "ServiceDemo onCreate");
		app = (MyApplication) getApplication();
		instance = this;
		context = this.getApplicationContext();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d(TAG, "调用服务一次!");
		runFlag = true;
		start();
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		Log.v(TAG, "ServiceDemo onDestroy");
		runFlag = false;
		stop();
		// Drops the queued Updater and anything else posted on this handler, so no tick fires
		// after destruction.
		handler.removeCallbacksAndMessages(null);
		instance = null;
		super.onDestroy();
	}

	/**
	 * Draws the drawable at its intrinsic size into a new bitmap, using RGB_565 only when the
	 * drawable reports itself opaque. Intrinsic width and height must be positive, since
	 * Bitmap.createBitmap rejects zero or negative sizes.
	 */
	public static Bitmap drawableToBitmap(Drawable drawable) {
		Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(),
				drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565);
		Canvas canvas = new Canvas(bitmap); // 建立對應 bitmap 的暫存繪圖區
		drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
		drawable.draw(canvas); // 把 drawable 內容畫到暫存區
		return bitmap;
	}

	private void setAlarmParams(Notification notification) {
		// 根据情景模式配置Notification
		AudioManager volMgr = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		switch (volMgr.getRingerMode()) {
		case AudioManager.RINGER_MODE_SILENT:
			notification.sound = null;
			notification.vibrate = null;
			break;
		case AudioManager.RINGER_MODE_VIBRATE:
			notification.sound = null;
			notification.defaults |= Notification.DEFAULT_VIBRATE;
			break;
		case AudioManager.RINGER_MODE_NORMAL:
			notification.sound = getSystemDefultRingtoneUri();
			notification.flags |= Notification.FLAG_SHOW_LIGHTS;
			break;
		}
	}

	/**
	 * Built during field initialisation on the main thread, so every Updater tick runs there.
	 */
	public Handler handler = new Handler();
	Updater update;
	UpdateMsgTask task;
	int skipCount = 0;

	public void start() {
		update = new Updater();
		handler.postDelayed(update, DELAY);
	}

	boolean keepPolling = true;

	public void stop() {
		keepPolling = false;
	}

	public class Updater implements Runnable {
		@Override
		public void run() {
			if (keepPolling) {
				// Up to seven ticks in a row are skipped while a task is outstanding (skipCount 0
				// through 6). On the eighth, with skipCount at 7, the old task is replaced. At 30
				// s per tick, that happens four minutes after the old task started.
				if (task != null && skipCount <= 6) {
					skipCount += 1;
					Log.i("service", "没有获取到,因为上次请求未结束.");
				} else {
					skipCount = 0;
					try {
						if (task != null) {
							// A cancelled AsyncTask gets onCancelled instead of onPostExecute, so
							// task would never go back to null. Overwriting it below is what frees
							// the slot.
							task.cancel(true);
						}
					} catch (Exception e) {
					}
					task = new UpdateMsgTask();
					task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
				}

				// Only keepPolling ends the chain; runFlag is not read here. After stop(), the next
				// tick runs nothing and posts nothing.
				handler.postDelayed(this, DELAY);
			}
		}
	}

	/**
	 * The fields are filled on the worker thread and read in onPostExecute on the main thread. A
	 * new instance is made for each tick because an AsyncTask runs only once.
	 */
	public class UpdateMsgTask extends AsyncTask<Void, Void, Boolean> {
		int msgCount;
		JSONArray array = null;
		List<Talk> list = new ArrayList<Talk>();

		@Override
		protected Boolean doInBackground(Void... arg0) {
			if (app.isLogin()) {
				Result rs = TalkApi.getNewsMsg("" + app.getLoginUser().groupid);
				if (rs.isSuccess()) {
					JSONObject json = rs.getDataJSON();
					try {
						int count = json.getInt("count");
						// With no new messages, msgCount stays 0, so onPostExecute sends nothing.
						if (count < 1) {
							return true;
						}
						array = json.getJSONArray("chatlist");
						for (int i = 0; i < array.length(); i++) {
							JSONObject js = array.getJSONObject(i);
							Talk talk = new Talk();
							talk.fromJson(js);
							talk.setCreateid("" + app.getLoginUser().groupid);
							// Every parsed talk goes into list and can get a notification. Only
							// talks given a positive id here trigger getNewsMsgNg with their mid
							// and a broadcast of their own.
							Long lid = app.helper.saveTalk(talk);
							talk.setId(lid);
							list.add(talk);
							if (lid > 0) {
								TalkApi.getNewsMsgNg("" + app.getLoginUser().groupid, "" + talk.mid);
								Intent intent = new Intent("com.bradalin.huiche.MSG2");
								intent.setPackage(getPackageName());
								intent.putExtra("msg", talk.toJson());
								sendBroadcast(intent);
							}
						}
						// Counts every chatlist entry, saved or not. A JSONException part way
						// through leaves msgCount at 0, so no count broadcast or notification
						// follows, though talks already saved were broadcast one by one.
						msgCount = array.length();
					} catch (JSONException e) {
					}
				}
			}
			return true;
		}

		@Override
		protected void onPostExecute(final Boolean result) {
			if (msgCount > 0) {
				Intent intent = new Intent("com.bradalin.huiche.MSG");
				intent.setPackage(getPackageName());
				intent.putExtra("msgCount", msgCount);
				sendBroadcast(intent);
			}
			if (msgCount > 0 && (!(appIsRunning(context, "com.bradalin.huiche")))) {
				if (app != null && app.isOnline()) {
					for (Talk talk : list) {
						try {
							// 更新Notification
							Notification n = new Notification();
							n.sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
							n.flags = Notification.FLAG_AUTO_CANCEL;
							n.when = System.currentTimeMillis();
							n.icon = R.drawable.logox;
							Intent i = new Intent(context, MyCustomerActivity.class);
							// Request code 0 and flags 0 give every notification the same
							// PendingIntent, which opens MyCustomerActivity.
							PendingIntent contentIntent = PendingIntent.getActivity(context, 0, i, 0);
							n.setLatestEventInfo(context, talk.nickname, talk.content, contentIntent);
							// 发送Notification
							NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
							// The id is the hash of the sender's openid, so a newer notification
							// from the same openid replaces the older one. Two talks from one
							// openid in a batch leave only the second visible.
							nm.notify(talk.openid.hashCode(), n);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
			// Clearing task lets the next tick start a fetch; skipCount is reset at that start,
			// not here.
			task = null;
			super.onPostExecute(result);
		}

	}

	/*
	 * 判断进程名以指定包名开头的应用是否在前台运行
	 */
	public boolean appIsRunning(Context ctx, String packageName) {
		// Uses the service's own ActivityManager; ctx is not read. The match is on prefix, so any
		// process name that starts with packageName counts, but only while it is in the foreground:
		// this service's own process runs whenever it polls.
		ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> runningAppProcesses = am.getRunningAppProcesses();
		if (runningAppProcesses == null)
			return false;
		Iterator<ActivityManager.RunningAppProcessInfo> iterator = runningAppProcesses.iterator();
		while (iterator.hasNext()) {
			ActivityManager.RunningAppProcessInfo runningAppProcessInfo = iterator.next();
			if (runningAppProcessInfo.processName.startsWith(packageName)
					&& runningAppProcessInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Handler:跨进程通信
	 */
	final Messenger mMessenger = new Messenger(new IncomingHandler());
	public static final int MSG_SET_DELAY = 1001;

	class IncomingHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_SET_DELAY:
				// The value comes from arg1 in milliseconds and applies from the next repost
				// onward.
				DELAY = msg.arg1;
				Toast.makeText(getApplicationContext(), "现在时间间隔!", Toast.LENGTH_SHORT).show();
				break;
			default:
				super.handleMessage(msg);
			}
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Binding alone does not start polling; only onStartCommand does.
		return mMessenger.getBinder();
	}

	private Uri getSystemDefultRingtoneUri() {
		return RingtoneManager.getActualDefaultRingtoneUri(this, RingtoneManager.TYPE_RINGTONE);
	}

}
