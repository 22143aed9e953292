/*
 * Shows the group's conversation list, one row per chat partner, read from the local database a
 * page at a time. onCreate creates the dialogList that the adapter wraps, onCreateView inflates
 * the layout, and onActivityCreated wires the pull-to-load list and starts loading page 1. Each
 * pull at the bottom raises page and starts a GetListTaskDb, whose result replaces or extends
 * dialogList on the main thread before the adapter is notified. getListTaskDb stays non-null while
 * a load runs, which stops a pull from starting a second one, and reload starts over at page 1.
 */
package com.bradalin.huiche.fragment;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.bradalin.huiche.R;
import com.bradalin.huiche.adapter.DialogueAdapter;
import com.bradalin.huiche.api.TalkApi;
import com.bradalin.huiche.application.MyApplication;
import com.bradalin.huiche.core.BaseFragment;
import com.bradalin.huiche.entity.Dialogue;
import com.bradalin.huiche.view.friend.TalkActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DialogueFragment extends BaseFragment<Dialogue> implements
		AdapterView.OnItemClickListener {

	protected DialogueAdapter adapter;
	protected ProgressDialog progressDialog;
	public PullToRefreshListView listView;
	protected MyApplication my;
	private View mFragmentView;
	/**
	 * Rows per page, passed to getChatList as the LIMIT count.
	 */
	private int pageSize = 10;
	/**
	 * The page last asked for; it starts at 1, is raised before each pull load and is lowered
	 * again when that page comes back empty.
	 */
	private int page = 1;
	private LinearLayout list_footer;
	private TextView tv_msg;

	@Override
	public ArrayList<Dialogue> loadData() {

		return null;
	}

	/**
	 * Created in onCreate and afterwards changed only in place, so the adapter built in getAdapter
	 * keeps showing the current rows.
	 */
	private List<Dialogue> dialogList;

	private DialogueAdapter getAdapter() {

		return new DialogueAdapter(my, dialogList);
	}

	private void initListView() {

		// Only pulling up at the end of the list calls onRefresh, which is used here to load more
		// rows rather than to refresh from the top.
		listView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
		// 为加载更多
		listView.getLoadingLayoutProxy(false, true).setPullLabel("最后更新时间");
		listView.getLoadingLayoutProxy(false, true).setRefreshingLabel(
				"加载中....");

		listView.getLoadingLayoutProxy(false, true).setReleaseLabel("松开加载更多");
		adapter = getAdapter();
		listView.setAdapter(adapter);
		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(
					PullToRefreshBase<ListView> refreshView) {

				String label = DateUtils.formatDateTime(
						my.getApplicationContext(),
						System.currentTimeMillis(),
						DateUtils.FORMAT_SHOW_TIME
								| DateUtils.FORMAT_SHOW_DATE
								| DateUtils.FORMAT_ABBREV_ALL);

				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);

				// A pull made while a load is running starts nothing, and the running task's
				// onPostExecute ends the indicator.
				if (getListTaskDb == null) {
					page++;
					getListTaskDb = new GetListTaskDb();
					getListTaskDb.executeOnExecutor(
							AsyncTask.THREAD_POOL_EXECUTOR, new Void[] { null });
				}

			}
		});

		listView.setOnItemClickListener(this);

		list_footer = (LinearLayout) LayoutInflater.from(
				getActivity().getApplicationContext()).inflate(
				R.layout.list_footer, null);
		tv_msg = (TextView) list_footer.findViewById(R.id.tv_msg);
		// setEmptyView makes the list show the footer message whenever the adapter has no rows; it
		// is set only if the list is still empty at this point.
		if (dialogList.size() == 0) {

			tv_msg.setText("还没有对话信息");
			listView.setEmptyView(list_footer);
		}

		if (getListTaskDb == null) {
			getListTaskDb = new GetListTaskDb();
			getListTaskDb.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
					new Void[] { null });
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Falls back to the static MyApplication.my when getApplication gives null.
		my = (MyApplication) getActivity().getApplication();
		if (my == null) {
			my = MyApplication.my;
		}

		dialogList = new ArrayList<Dialogue>();

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setUserVisibleHint(true);
		initListView();
	}

	@Override
	public void onResume() {
		super.onResume();
		setUserVisibleHint(true);
	}

	@Override
	public void onPause() {
		super.onPause();
		setUserVisibleHint(false);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The row's openid and nickname go to TalkActivity as targetId and targetName; appending
		// "" turns a null into the text "null".
		Dialogue act = (Dialogue) parent.getAdapter()
				.getItem(position);
		Intent intent = new Intent(getActivity(), TalkActivity.class);
		intent.putExtra("targetId", act.openid + "");
		intent.putExtra("targetName", act.nickname + "");
		startActivity(intent);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		mFragmentView = inflater.inflate(R.layout.dialogue, container, false);
		progressDialog = new ProgressDialog(getActivity());
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setMessage("正在读取数据中!");

		listView = (PullToRefreshListView) mFragmentView
				.findViewById(R.id.listview);

		Log.w("IndexFragment", "onCreateView");
		return mFragmentView;
	}

	GetListTask getListTask;

	/**
	 * Loads the conversation list from the server through TalkApi instead of the database, and a
	 * non-empty reply replaces dialogList.
	 */
	private class GetListTask extends AsyncTask<Void, Void, Boolean> {

		com.bradalin.huiche.api.Result rs;

		GetListTask() {
			Log.i("任务", "开始获取内容!" + "对话列表");
		}

		@Override
		protected Boolean doInBackground(Void... arg0) {

			// Runs the network call off the main thread; rs is kept so that onPostExecute can
			// parse it.
			rs = TalkApi.chatList(my.getLoginUser().groupid + "");

			if (rs.isSuccess()) {

				return true;
			} else {
				return false;
			}
		}

		@Override
		protected void onCancelled() {

			super.onCancelled();
			getListTask = null;

		}

		@Override
		protected void onPostExecute(final Boolean result) {

			super.onPostExecute(result);
			getListTask = null;

			if (result) {
				List<Dialogue> dialogues = new ArrayList<Dialogue>();

				try {

					JSONObject data = rs.getDataJSON();
					JSONArray chatlist = data.getJSONArray("chatlist");
					for (int i = 0; i < chatlist.length(); i++) {

						JSONObject json = chatlist
								.getJSONObject(i);
						Dialogue dialogue = new Dialogue();
						dialogue.fromJson(json);
						dialogues.add(dialogue);
					}

					// An empty chatlist keeps the rows already shown instead of clearing them.
					if (dialogues.size() > 0) {

						dialogList.clear();
						dialogList.addAll(dialogues);

					}

				} catch (JSONException e) {
					// After a JSON error the rows stay as they were, and the adapter is still
					// notified and the refresh ended.
					e.printStackTrace();
				}

				adapter.notifyDataSetChanged();
				listView.onRefreshComplete();
			}

		}

	}

	GetListTaskDb getListTaskDb;

	private class GetListTaskDb extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Void... arg0) {

			// Reads one page from the local database on a worker thread; the group id is sent as
			// text, which becomes "null" when the login user's groupid is unset.
			list = my.helper.getChatList(my.getLoginUser().groupid + "",
					pageSize, page);
			return true;
		}

		@Override
		protected void onCancelled() {

			super.onCancelled();
			getListTask = null;

		}

		/**
		 * Written in doInBackground and read in onPostExecute; AsyncTask makes the background
		 * write visible on the main thread.
		 */
		List<Dialogue> list;

		@Override
		protected void onPostExecute(final Boolean result) {
			// Cleared first so that the next pull can start a new load.
			getListTaskDb = null;
			if (list != null && list.size() > 0) {

				// page 1 replaces the rows, a later page adds to them
				if (page == 1) {
					dialogList.clear();
				}
				dialogList.addAll(list);
				adapter.notifyDataSetChanged();
			} else if (page > 1) {
				// no such page yet: the next pull asks for it again
				page--;
			}
			// Ends the pull indicator in every case, whether or not new rows arrived.
			listView.onRefreshComplete();

		}

	}

	/** Reads the first page again, as when the customers that the list joins have been saved. */
	public void reload() {
		// Setting page back to 1 makes onPostExecute clear the old rows before it adds the first
		// page again.
		page = 1;
		getListTaskDb = new GetListTaskDb();
		getListTaskDb.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
				new Void[] { null });
	}

}
