/*
 * Lists the insurance orders of the logged-in user's group in a pull-to-refresh list and opens an
 * order's details when a row is tapped. GetListTask fetches the rows with TaskApi.glist. It is
 * started once the activity exists, again on every resume, and on a pull when no task is pending.
 * Its results replace the shown rows only when the fetch returns at least one row, so a failed or
 * empty fetch keeps the old rows. While the list flings, image loading is locked and the adapter
 * is told it is scrolling.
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
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.bradalin.huiche.R;
import com.bradalin.huiche.adapter.IndexAdapter;
import com.bradalin.huiche.api.Result;
import com.bradalin.huiche.api.TaskApi;
import com.bradalin.huiche.application.MyApplication;
import com.bradalin.huiche.core.BaseFragment;
import com.bradalin.huiche.entity.InsuranceTask;
import com.bradalin.huiche.util.AsyncImageLoader;
import com.bradalin.huiche.view.OrderInfoActivity;

import java.util.ArrayList;
import java.util.List;

/** 首页 **/
public class IndexFragment extends BaseFragment implements
		AdapterView.OnItemClickListener {

	public PullToRefreshListView orderList;
	private TextView tv;

	/** 自定义的Adapter **/
	protected IndexAdapter adapter;
	protected MyApplication my;

	protected View mFragmentView;

	/** 进度条 **/
	protected ProgressDialog progressDialog;

	// 任务的列表
	private List<InsuranceTask> list;

	private TextView tv_msg;
	private LinearLayout loading, list_footer;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Falls back to the static MyApplication.my if the activity returns no application object.
		my = (MyApplication) getActivity().getApplication();
		if (my == null) {
			my = MyApplication.my;
		}
		list = new ArrayList<InsuranceTask>();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		tv = (TextView) getView().findViewById(R.id.titleTv);

		list_footer = (LinearLayout) LayoutInflater.from(
				getActivity().getApplicationContext()).inflate(
				R.layout.list_footer, null);
		tv_msg = (TextView) list_footer.findViewById(R.id.tv_msg);
		loading = (LinearLayout) list_footer.findViewById(R.id.loading);

		tv.setText("首页");

		setUserVisibleHint(true);

		initListView();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mFragmentView = inflater.inflate(R.layout.fragment_index, container,
				false);

		progressDialog = new ProgressDialog(getActivity());
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setMessage("正在读取数据中!");

		orderList = (PullToRefreshListView) mFragmentView
				.findViewById(R.id.orderlist);
		Log.w("IndexFragment", "onCreateView");
		return mFragmentView;
	}

	/** 初始化列表 **/
	private void initListView() {

		// Pulling from either end runs the same onRefresh, which reloads the whole list rather
		// than fetching another page.
		orderList.setMode(PullToRefreshBase.Mode.BOTH);// 上下拉刷新
		// The proxy sets the labels only for the pull-up end; the pull-down end keeps the
		// library's labels.
		ILoadingLayout endProxy = orderList.getLoadingLayoutProxy(false, true);
		endProxy.setPullLabel("最后更新时间");
		endProxy.setRefreshingLabel("加载中....");
		endProxy.setReleaseLabel("松开加载更多");
		adapter = getAdapter();
		orderList.setAdapter(adapter);

		// On a first pass the list is always empty here, so the footer with its no-orders message
		// becomes the empty view.
		if (list.size() == 0) {
			tv_msg.setText("还没有车主在您这里进行投保");
			orderList.setEmptyView(list_footer);
		}

		orderList
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

					@Override
					public void onRefresh(PullToRefreshBase<ListView> refreshView) {
						// 设置最后刷新时间字样
						String label = DateUtils.formatDateTime(
								my.getApplicationContext(),
								System.currentTimeMillis(),
								DateUtils.FORMAT_SHOW_TIME
										| DateUtils.FORMAT_ABBREV_ALL
										| DateUtils.FORMAT_SHOW_DATE);
						refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(
								label);
						// A pull starts a fetch only when none is pending, and onPostExecute
						// clears the field to allow the next one. initListView and onResume start
						// a task without this check.
						if (getListTask == null) {
							getListTask = new GetListTask();
							getListTask.executeOnExecutor(
									AsyncTask.THREAD_POOL_EXECUTOR,
									(Void) null);
						}
					}
				});


		/** 点击每项时触发 **/
		orderList.setOnItemClickListener(this);

		/* Add Scroll Listener */
		orderList.setOnScrollListener(onScrollListener);

		/** 获取数据 **/

		getListTask = new GetListTask();
		getListTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
				(Void) null);
	}

	private IndexAdapter getAdapter() {

		return new IndexAdapter(getActivity(), list);
	}


	/** 监听list_view滚动状态 **/
	AbsListView.OnScrollListener onScrollListener = new AbsListView.OnScrollListener() {

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {

		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			switch (scrollState) {
			// Fling locks the shared image loader. Idle unlocks it and clears the adapter's cached
			// positions from the first visible row. Touch scrolling leaves the lock as it is but
			// marks the adapter as not scrolling.
			case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
				AsyncImageLoader.getInstance().lock();
				adapter.setScrolling(true);
				break;
			case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
				AsyncImageLoader.getInstance().unlock();
				adapter.clearPositionCache(view.getFirstVisiblePosition());
				adapter.setScrolling(false);
				break;
			case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
				adapter.setScrolling(false);
				break;

			}
		}
	};

	private GetListTask getListTask;


	@Override
	public void onResume() {
		super.onResume();
		Log.w("IndexFragment", "onResume");

		getListTask = new GetListTask();
		getListTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
				(Void) null);
	}

	@Override
	public void onPause() {
		super.onPause();
		Log.w("IndexFragment", "onPause");
	}

	@Override
	public ArrayList loadData() {
		return new ArrayList();
	}

	// ===============================
	// Async Tasks
	// ===============================
	/** 获取order列表数据 **/
	private class GetListTask extends AsyncTask<Void, Void, Boolean> {

		/**
		 * Set in doInBackground and read in onPostExecute; it is never null after a run.
		 */
		List<InsuranceTask> tempList = new ArrayList<InsuranceTask>();

		@Override
		protected Boolean doInBackground(Void... params) {
			Boolean success = false;
			String groupid = my.getLoginUser().groupid + "";
			Result rs = TaskApi.glist(groupid);
			// Both a successful result and an array payload are needed; otherwise the task reports
			// failure with an empty tempList.
			if (rs.isSuccess() && rs.isArray()) {
				success = true;
				tempList = rs.getArray();
			} else {
				tempList = new ArrayList<InsuranceTask>(0);
				success = false;
			}

			return success;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// Rows are replaced only by a non-empty fetch. Example: with 3 rows shown, a fetch of
			// 0 rows keeps all 3, while a fetch of 5 clears them and adds the 5.
			if (list != null && list.size() > 0) {
				if (tempList != null && tempList.size() > 0) {
					list.clear();
					list.addAll(tempList);
				}

			} else {
				if (tempList != null && tempList.size() > 0) {
					list.addAll(tempList);
				}
			}

			adapter.notifyDataSetChanged();
			// Ends the pull animation after 500 ms rather than at once.
			orderList.postDelayed(new Runnable() {
				@Override
				public void run() {
					orderList.onRefreshComplete();
				}
			}, 500);

			// Clearing the field lets the next pull start a fetch.
			getListTask = null;

			super.onPostExecute(result);
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
		}
	}

	/** 可设置视图跳转 **/
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		// The row is taken from the list's own adapter by position and cast to InsuranceTask; its
		// itid becomes the taskid extra.
		InsuranceTask act = (InsuranceTask) parent.getAdapter().getItem(position);
		Intent intent = new Intent(my, OrderInfoActivity.class);
		intent.putExtra("taskid", act.itid);
		startActivity(intent);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Any exception is logged and ignored so destruction goes on.
		try {
			adapter.clearAll();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
