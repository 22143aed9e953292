/*
 * Shows one quote. onCreate reads the int "aqid" extra, shows a spinner and starts PriceInfoTask,
 * which fetches the quote through TaskApi.priceInfo off the main thread. Back on the main thread,
 * the result either raises a failure toast or fills the views. The pay button is wired to
 * ToPayActivity only when the quote has not expired.
 */
package com.bradalin.huiche.view.order;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;

import com.bradalin.huiche.R;
import com.bradalin.huiche.api.Result;
import com.bradalin.huiche.api.TaskApi;
import com.bradalin.huiche.core.BaseActivity;
import com.bradalin.huiche.entity.Priceinfo;
import com.bradalin.huiche.util.ToastUtil;
import com.bradalin.huiche.view.ScreenHelper;

import java.text.DecimalFormat;

/** One quote (the "aqid" int extra): insurer, prices in yuan, time, and a button to pay it. */
public class PriceInfoActivity extends BaseActivity {

	private int aqid;
	protected ProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.priceinfo_activity);
		ScreenHelper.initActionBar(this, "报价详情");

		// Defaults to 0 when the extra is absent, and the request then goes out with "0".
		aqid = getIntent().getIntExtra("aqid", 0);
		progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setMessage("正在读取数据中!");
		progressDialog.show();
		// THREAD_POOL_EXECUTOR lets this task run beside other AsyncTasks instead of queueing
		// behind them on the serial executor.
		new PriceInfoTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
	}

	private class PriceInfoTask extends AsyncTask<Void, Void, Result> {

		@Override
		protected Result doInBackground(Void... params) {
			// The id is sent as a string, so aqid 10008 becomes "10008".
			return TaskApi.priceInfo("" + aqid);
		}

		@Override
		protected void onPostExecute(Result rs) {
			// Dismissed before the success check so the spinner goes away on both outcomes.
			progressDialog.dismiss();
			if (!rs.isSuccess()) {
				ToastUtil.toast(PriceInfoActivity.this, "获取报价信息失败:" + rs.getMsg(), 1);
				return;
			}
			Priceinfo p = new Priceinfo();
			p.fromJson(rs.getDataJSON());
			// Amounts are divided by 100 and printed with exactly two decimals and at least one
			// integer digit: 380000 gives 3800.00, and 5 gives 0.05.
			DecimalFormat df = new DecimalFormat("######0.00");
			((TextView) findViewById(R.id.priceinfo_name)).setText(p.insname);
			((TextView) findViewById(R.id.priceinfo_mprice)).setText(df.format(p.mprice / 100.0));
			((TextView) findViewById(R.id.priceinfo_userprice)).setText(df.format(p.userprice / 100.0));
			((TextView) findViewById(R.id.priceinfo_time)).setText(p.createtime);
			ScreenHelper.showImage(p.inslogo, (ImageView) findViewById(R.id.priceinfo_logo));
			// quotes older than 48 hours can no longer be paid, as in WaitPriceAdapter
			View pay = findViewById(R.id.priceinfo_pay);
			// An expired quote gets the grey background and no click listener, so tapping it does
			// nothing.
			if (p.isExpired()) {
				pay.setBackgroundResource(R.drawable.btn_hui);
				return;
			}
			pay.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(PriceInfoActivity.this, ToPayActivity.class);
					// ToPayActivity reads aqid with getStringExtra, so it is passed on as a String
					// rather than the int it arrived as.
					intent.putExtra("aqid", aqid + "");
					startActivity(intent);
				}
			});
		}
	}
}
