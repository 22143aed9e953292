/*
 * Shows and extends one chat. onCreate loads the stored messages for the user's groupid and
 * targetId into list, which TalkAdapter displays; received broadcasts and successful sends both
 * append to that same list through add. Sending runs TalkApi.send off the UI thread, then builds
 * the Talk locally, stores it with saveTalk and shows it. The receiver is registered in onCreate
 * and unregistered in onDestroy, and the two calls must stay paired.
 */
package com.bradalin.huiche.view.friend;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.ListView;

import com.bradalin.huiche.R;
import com.bradalin.huiche.adapter.TalkAdapter;
import com.bradalin.huiche.api.Result;
import com.bradalin.huiche.api.TalkApi;
import com.bradalin.huiche.application.MyApplication;
import com.bradalin.huiche.core.BaseActivity;
import com.bradalin.huiche.entity.Talk;
import com.bradalin.huiche.util.ToastUtil;
import com.bradalin.huiche.view.ScreenHelper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

/**
 * The chat with the customer whose openid is the "targetId" extra, titled with "targetName".
 * As long as it exists, also while another screen covers it, the messages HuicheService broadcasts
 * as com.bradalin.huiche.MSG2 from this customer are added to the list.
 */
public class TalkActivity extends BaseActivity implements OnClickListener {

	private String targetId;
	private String groupid;
	private MyApplication my;
	private List<Talk> list;
	private TalkAdapter adapter;
	private EditText input;

	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Runs on the main thread, so add may touch the list and adapter; a message that
			// fromJson can't read is dropped.
			Talk talk = new Talk();
			try {
				talk.fromJson(intent.getStringExtra("msg"));
			} catch (Exception e) {
				return;
			}
			// targetId comes from the intent extra and must be set, since equals is called on it.
			if (targetId.equals(talk.getOpenid())) {
				add(talk);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.talk_main);
		targetId = getIntent().getStringExtra("targetId");
		ScreenHelper.initActionBar(this, getIntent().getStringExtra("targetName"));
		my = (MyApplication) getApplication();
		groupid = "" + my.getLoginUser().groupid;
		// The adapter holds this same list, so add only appends and notifies.
		list = my.helper.getTalk(groupid, targetId);
		adapter = new TalkAdapter(this, list);
		((ListView) findViewById(R.id.talk_list)).setAdapter(adapter);
		input = (EditText) findViewById(R.id.talk_input);
		findViewById(R.id.talk_send).setOnClickListener(this);
		registerReceiver(receiver, new IntentFilter("com.bradalin.huiche.MSG2"));
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(receiver);
		super.onDestroy();
	}

	private void add(Talk talk) {
		list.add(talk);
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onClick(View v) {
		String content = input.getText().toString();
		// Empty input is ignored; the text stays in the box until the send succeeds, so a failed
		// send can be retried.
		if (content.length() > 0) {
			new SendTask(content).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
		}
	}

	private class SendTask extends AsyncTask<Void, Void, Result> {
		String content;

		SendTask(String content) {
			this.content = content;
		}

		@Override
		protected Result doInBackground(Void... params) {
			return TalkApi.send(groupid, targetId, "text", content, "");
		}

		@Override
		protected void onPostExecute(Result rs) {
			if (!rs.isSuccess()) {
				ToastUtil.toast(TalkActivity.this, "发送失败:" + rs.getMsg(), 1);
				return;
			}
			Talk talk = new Talk();
			talk.setContent(content);
			// The time is this device's clock, formatted in the default locale.
			talk.setDtime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
			talk.setOpenid(targetId);
			talk.setMsgtype("text");
			JSONObject data = rs.getDataJSON();
			if (data != null) {
				// mid stays 0 when the result has no data or no mid.
				talk.setMid(data.optInt("mid"));
			}
			talk.setGroupid(groupid);
			// Stored under the same groupid and targetId the history was loaded by, with the
			// sender's own groupid as createid.
			talk.setCreateid(groupid);
			talk.setHeadimgurl(my.getLoginUser().headimgurl);
			my.helper.saveTalk(talk);
			add(talk);
			input.setText("");
		}
	}
}
