/*
 * Shows the price quotes gathered for the item whose id arrives as the "itid" intent extra.
 * onCreate sets up the action bar, binds a WaitPriceAdapter to the shared list, shows a spinner
 * dialog and starts GetWaitPriceListTask on the thread pool. In the background the task calls
 * TaskApi.priceContrast; on the UI thread it appends the returned offers, refreshes the adapter
 * and adds a count footer, or toasts the server message on failure. Tapping a row opens
 * PriceInfoActivity with that offer's aqid, and onDestroy cancels a load still running.
 */
package com.bradalin.huiche.view;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.bradalin.huiche.R;
import com.bradalin.huiche.adapter.WaitPriceAdapter;
import com.bradalin.huiche.api.TaskApi;
import com.bradalin.huiche.application.MyApplication;
import com.bradalin.huiche.core.BaseActivity;
import com.bradalin.huiche.entity.Priceinfo;
import com.bradalin.huiche.util.ToastUtil;
import com.bradalin.huiche.view.order.PriceInfoActivity;

import java.util.ArrayList;
import java.util.List;

public class WaitPriceActivity extends BaseActivity implements OnClickListener,OnItemClickListener{


	private TextView mTitleTextView;
	private ImageView mLeftIcon;
	private ImageView mRightIcon;
	private ListView listview;
	private LayoutInflater inflater;
	String itid;
	/**
	 * Owned by this activity and handed to the adapter, so rows appear only after items are
	 * appended here and notifyDataSetChanged is called; onItemClick indexes the same list.
	 */
	private ArrayList<Priceinfo> list;
	WaitPriceAdapter adapter;
	protected ProgressDialog progressDialog;
	/**
	 * Stays null when nobody is logged in.
	 */
	Integer groupid;
	MyApplication my;
	
	private void initActionBar() {

		final ActionBar actionBar = getSupportActionBar();
		inflater = LayoutInflater.from(this);
		View actionBarButtons = inflater.inflate(R.layout.actionbar_layout,
				new LinearLayout(this), false);
		actionBar.setCustomView(actionBarButtons);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setDisplayShowHomeEnabled(false);
		mLeftIcon = (ImageView) findViewById(R.id.iv_left_icon);
		mRightIcon = (ImageView) findViewById(R.id.iv_right_icon);
		mLeftIcon.setImageResource(R.drawable.btn_back);
		mLeftIcon.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		mTitleTextView = (TextView) findViewById(R.id.tv_title);
		mTitleTextView.setText("报价结果");

		mLeftIcon.setVisibility(View.VISIBLE);
		mTitleTextView.setVisibility(View.VISIBLE);

	}
	@Override
	protected void onResume() {
		super.onResume();
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wait_price);

		initActionBar();
		listview=(ListView)findViewById(R.id.listView1);
		my=(MyApplication) getApplication();
		if(my.isLogin()){
			groupid=my.getLoginUser().groupid;
		}
		
		list=new ArrayList<Priceinfo>();
		itid=this.getIntent().getStringExtra("itid");
		
		adapter=getAdapter();
		listview.setAdapter(adapter);
		listview.setOnItemClickListener(this);
		progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setMessage("正在读取数据中!");
		progressDialog.show();
		
		// Guards against starting a second load while one is already held in the task field.
		if (task == null) {
			task = new GetWaitPriceListTask();
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
					(Void) null);
		}
	}
	@Override
	protected void onDestroy() {
		// a load still running is dropped with the screen, and its dialog closed
		if (task != null)
			task.cancel(true);
		progressDialog.dismiss();
		super.onDestroy();
	}
	public View onCreateView(View parent, final String name,
			final Context context, final AttributeSet attrs) {
		return super.onCreateView(parent, name, context, attrs);
	}
	@Override
	public void onClick(View v) {
	}
	
	/**
	 * Assigns the field as well as returning it, so the adapter built here is the one notified
	 * after loading.
	 */
	private WaitPriceAdapter getAdapter(){
			adapter=new WaitPriceAdapter(this, list,this);
		return adapter;
	}
	private GetWaitPriceListTask task;
   public class GetWaitPriceListTask extends AsyncTask<Void, Void, Boolean> {
	   /**
	    * Remains null when priceContrast throws, which is why the failure toast falls back to
	    * empty text.
	    */
	   com.bradalin.huiche.api.Result rs;
	   
		
        @Override
		protected void onCancelled(Boolean result) {
        	
			super.onCancelled(result);
			// The inherited onCancelled(Boolean) calls the no-argument onCancelled below, which
			// dismisses the dialog.
			task = null;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				// Any exception from the request is turned into a false result instead of reaching
				// the UI.
				rs=TaskApi.priceContrast(itid+"");
			} catch (Exception e) {
				return false;
			}
			return rs.isSuccess();
		}

		@Override
		protected void onPostExecute(final Boolean result) {
			super.onPostExecute(result);
			progressDialog.dismiss();
			if(result){
			List<Priceinfo>offers=rs.getArray();
			for (Priceinfo p : offers) {
				list.add(p);
			}
			adapter.notifyDataSetChanged();
			// footer showing how many insurers offered a price
			TextView footer=new TextView(WaitPriceActivity.this);
			footer.setBackgroundResource(R.color.toumin);
			footer.setTextColor(getApplication().getResources().getColor(R.color.font_color1));
			// Gravity.CENTER combines horizontal (1) and vertical (16) centering.
			footer.setGravity(Gravity.CENTER);
			// The count is taken after appending, e.g. three returned offers give
			// "我们在3家险商中争取到了优惠".
			footer.setText("我们在"+list.size()+"家险商中争取到了优惠");
			// Passing false for selectable keeps the footer out of click handling, so onItemClick
			// only sees offer rows.
			listview.addFooterView(footer, null, false);
			}else{
				
				ToastUtil.toast(WaitPriceActivity.this, "获取报价信息失败:"+(rs != null ? rs.getMsg() : ""), 1);
			}
			// Cleared after every finished load, success or failure.
			task = null;
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			progressDialog.dismiss();
		}
	}
	@Override
	public void onItemClick(AdapterView<?> adapter, View view, int position,
			long id) {
		// With no header views, the row position maps straight to the list index.
		Priceinfo offer = list.get(position);
		Intent i=new Intent(this,PriceInfoActivity.class);
		i.putExtra("aqid",offer.aqid);
		startActivity(i);
	}
}
