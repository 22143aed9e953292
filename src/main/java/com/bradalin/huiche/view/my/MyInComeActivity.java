/*
 * Shows the logged-in group's income as a list that loads one page at a time when the user pulls
 * up. onCreate builds the action bar, the list and a spinner dialog, then starts the first
 * InComeTask. Each later pull from the list's end starts another InComeTask. Each task advances
 * the shared page counter and fetches that page for groupid off the UI thread. On success it
 * appends parsed Income rows to the list the adapter also holds and passes the total income to the
 * adapter.
 */
package com.bradalin.huiche.view.my;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.bradalin.huiche.R;
import com.bradalin.huiche.adapter.InComeAdapter;
import com.bradalin.huiche.api.InfoApi;
import com.bradalin.huiche.api.Result;
import com.bradalin.huiche.application.MyApplication;
import com.bradalin.huiche.core.BaseActivity;
import com.bradalin.huiche.entity.Income;
import com.bradalin.huiche.util.ToastUtil;
import com.bradalin.huiche.view.balance.WithdrawCashActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyInComeActivity extends BaseActivity implements View.OnClickListener,AdapterView.OnItemClickListener {
	private LayoutInflater inflater;
	private ImageView mLeftIcon;
	private TextView mTitleTextView;
	private ImageView mRightIcon;
	MyApplication my;
	int groupid;
	int income;
	
	public PullToRefreshListView incomeList;
	private InComeAdapter adapter;
	
	/**
	 * Backing list shared with the adapter; tasks only append to it, so pages pile up in the order
	 * they were loaded.
	 */
	List<Income> list;
	
	/**
	 * Number of the last page loaded successfully; 0 means none yet, so the first request asks for
	 * page 1.
	 */
	int page=0;
	int pagesize=10;
	
	/**
	 * Non-null while a load is running, and cleared in onPostExecute; the refresh listener checks
	 * it so that loads never overlap.
	 */
	InComeTask task;
	
	  protected ProgressDialog progressDialog;
	
	private void initActionBar() {
		ActionBar actionBar = getSupportActionBar();
		inflater = LayoutInflater.from(this);
		View actionBarButtons = inflater.inflate(R.layout.actionbar_layout,
				new LinearLayout(this), false);
		actionBar.setCustomView(actionBarButtons);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setDisplayShowHomeEnabled(false);

		mLeftIcon = (ImageView) findViewById(R.id.iv_left_icon);
		mRightIcon = (ImageView) findViewById(R.id.iv_right_icon);
		mLeftIcon.setImageResource(R.drawable.btn_back);
		mLeftIcon.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		mTitleTextView = (TextView) findViewById(R.id.tv_title);
		mTitleTextView.setText("我的收入");
		mLeftIcon.setVisibility(View.VISIBLE);
		mTitleTextView.setVisibility(View.VISIBLE);		

	}

	@Override
	public void onClick(View view) {
		Intent intent = new Intent(this, WithdrawCashActivity.class);
		startActivity(intent);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.myincome);
		// 设置ActionBar自定义布局
		initActionBar();
		incomeList = (PullToRefreshListView) findViewById(R.id.incomeList);
		
		my = (MyApplication)getApplication();
		groupid = my.getLoginUser().groupid;
		
		list = new ArrayList<Income>();
		
		// Only pulling up from the end is enabled, so the gesture always means "load the next
		// page" and never reloads from the start.
		incomeList.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
		incomeList.getLoadingLayoutProxy(false, true).setPullLabel("最后更新时间");
		incomeList.getLoadingLayoutProxy(false, true).setRefreshingLabel("加载中....");
		incomeList.getLoadingLayoutProxy(false, true).setReleaseLabel("松开加载更多");
		
		adapter = new InComeAdapter(this, list,income);
		incomeList.setAdapter(adapter);	
		
		progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setMessage("正在读取数据中!");
		// This dialog is dismissed at the end of InComeTask.onPostExecute, whether the first page
		// arrives or fails.
		progressDialog.show();	
		
		incomeList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				String label = DateUtils.formatDateTime(
						my.getApplicationContext(), System.currentTimeMillis(),
						DateUtils.FORMAT_SHOW_TIME
								| DateUtils.FORMAT_SHOW_DATE
								| DateUtils.FORMAT_ABBREV_ALL);
				// 显示最后的更新时间
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
				
				// A pull made during a running load starts nothing; the running task's
				// onRefreshComplete still ends this pull's spinner.
				if(task==null) {
					task = new InComeTask();
					task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
							(Void) null);
				}
			
			}
			
			
			
		});	
		
		incomeList.setOnItemClickListener(this);
		
		LinearLayout list_footer = (LinearLayout) LayoutInflater.from(this)
				.inflate(R.layout.list_footer, null);
		TextView tv_msg = (TextView) list_footer.findViewById(R.id.tv_msg);
		// The list is still empty at this point, so this branch always runs and the footer becomes
		// the list's empty view with the no-insurance message.
		if (list.size() == 0) {// 当listView中没有任何数据时,显示的footer
			tv_msg.setText("还没有车主在您这里进行投保");
			incomeList.setEmptyView(list_footer);// 设为列表为空时显示的视图
		}		
		
		// The first load uses the default executor and later loads use the thread pool; the null
		// check on task keeps them from overlapping.
		task = new InComeTask();
		task.execute();
			
	}

	public	class InComeTask extends AsyncTask<Void, Void, Boolean> {

		/**
		 * Set on the background thread and read in onPostExecute, which AsyncTask runs only after
		 * doInBackground has returned.
		 */
		Result rs=null;
		
		@Override
		protected Boolean doInBackground(Void... params) {
			// The page number is advanced before the request and rolled back on failure, so it
			// always names the last page that loaded. For example, if page 2 fails, page returns
			// to 1 and the next pull asks for 2 again.
			page++;
			
			rs = InfoApi.incomeList(groupid + "", page, pagesize);
					
			if(rs.isSuccess()) {
				return true;
			}
			page--;
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
	
			if(result) {
				// The response data holds an integer total under "income" and the page's rows
				// under "incomelist".
				JSONObject json = rs.getDataJSON();				
				try {
					Integer balance = json.getInt("income");
					adapter.setIncome(balance);
					JSONArray array = json.getJSONArray("incomelist");	
					
					for(int i=0;i<array.length();i++) {
						JSONObject js=array.getJSONObject(i);
						Income item=new Income();
						// A row whose fromJson throws is logged and still appended.
						try {
							item.fromJson(js);
						} catch (Exception e) {
							e.printStackTrace();
						}
						list.add(item);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}				
			}	else {
				ToastUtil.toast(MyInComeActivity.this, rs.getMsg(), 1);
			}		
			  super.onPostExecute(result);
			  // These steps run on both outcomes: redraw the rows, end the pull spinner, free task
			  // for the next pull, and hide the loading dialog.
			  adapter.notifyDataSetChanged();
			  incomeList.onRefreshComplete();
	    	  task=null;
	    	  
	    	    if(progressDialog!=null){
					progressDialog.dismiss();
				}
		}

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		
	}

}
