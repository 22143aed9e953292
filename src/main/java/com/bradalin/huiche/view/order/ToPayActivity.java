/*
 * Payment screen built on two chained background calls. onCreate starts CreateOrderTask, which
 * creates an order from the String "aqid" extra and the logged-in user's groupid, then stores the
 * returned oid. The pay button checks that WeChat is installed and starts PayTask, which fetches
 * payment parameters for oid, builds a PayReq from them and hands it to the WeChat API. Each task
 * shows its own ProgressDialog, and its onPostExecute dismisses it.
 */
package com.bradalin.huiche.view.order;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import com.bradalin.huiche.R;
import com.bradalin.huiche.api.InfoApi;
import com.bradalin.huiche.api.PayApi;
import com.bradalin.huiche.api.Result;
import com.bradalin.huiche.application.MyApplication;
import com.bradalin.huiche.core.BaseActivity;
import com.bradalin.huiche.util.ToastUtil;
import com.bradalin.huiche.view.ScreenHelper;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Step 5 支付: creates the order for the "aqid" quote (String extra), then pays it with WeChat Pay.
 */
public class ToPayActivity extends BaseActivity implements OnClickListener {

	private String aqid;
	/** The order createOrder made; 0 until then. */
	private int oid;
	private TextView status;
	private View pay;
	/**
	 * Created once in onCreate; registerApp is called later, in PayTask, with the app id the
	 * server returns.
	 */
	private IWXAPI api;
	protected ProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.topay_activity);
		ScreenHelper.initActionBar(this, "支付");

		aqid = getIntent().getStringExtra("aqid");
		api = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID", false);
		status = (TextView) findViewById(R.id.topay_status);
		pay = findViewById(R.id.topay_pay);
		// The listener is attached before any order exists; CreateOrderTask calls setEnabled(true)
		// only once an oid has arrived.
		pay.setOnClickListener(this);
		showProgress("正在创建订单!");
		new CreateOrderTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
	}

	/**
	 * Makes a new dialog each time and overwrites the field, so progressDialog always holds the
	 * most recent task's dialog, which that task's onPostExecute dismisses.
	 */
	private void showProgress(String message) {
		progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setMessage(message);
		progressDialog.show();
	}

	@Override
	public void onClick(View v) {
		// Checked before any network call, so no payment parameters are fetched when WeChat is
		// missing.
		if (!api.isWXAppInstalled()) {
			new AlertDialog.Builder(this)
					.setTitle("错误").setMessage("您还未安装微信客户端")
					.setPositiveButton("确定", null).show();
		} else {
			showProgress("正在发起支付!");
			new PayTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
		}
	}

	private class CreateOrderTask extends AsyncTask<Void, Void, Result> {

		@Override
		protected Result doInBackground(Void... params) {
			// Reads groupid from the login user at run time, so a user must be logged in.
			return InfoApi.createOrder(aqid, "" + MyApplication.my.getLoginUser().groupid);
		}

		@Override
		protected void onPostExecute(Result rs) {
			progressDialog.dismiss();
			try {
				if (rs.isSuccess()) {
					// A non-success status, or a missing or non-int "oid", falls through to the
					// failure text below, which carries the server's msg.
					oid = rs.getDataJSON().getInt("oid");
					status.setText("订单已创建，订单号:" + oid);
					pay.setEnabled(true);
					return;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			status.setText("创建订单失败:" + rs.getMsg());
		}
	}

	private class PayTask extends AsyncTask<Void, Void, Result> {

		@Override
		protected Result doInBackground(Void... params) {
			// Uses the oid field, which is still 0 if no order was created.
			return PayApi.getWXPay(oid);
		}

		@Override
		protected void onPostExecute(Result rs) {
			progressDialog.dismiss();
			try {
				// getWXPay gives null when the request itself failed.
				if (rs != null && rs.isSuccess()) {
					JSONObject data = rs.getDataJSON();
					PayReq req = new PayReq();
					req.appId = data.getString("appid");
					req.partnerId = data.getString("partnerid");
					req.prepayId = data.getString("prepayid");
					req.packageValue = data.getString("package");
					req.nonceStr = data.getString("noncestr");
					req.timeStamp = data.getString("timestamp");
					req.sign = data.getString("sign");
					// Registers with the app id the server sent, which is the one the PayReq
					// carries.
					api.registerApp(req.appId);
					// On true the activity finishes. On false, on a null or failed result, or on a
					// missing key, the screen stays and shows the retry text below.
					if (api.sendReq(req)) {
						ToastUtil.toast(ToPayActivity.this, "支付成功", 1);
						finish();
						return;
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			status.setText("支付未完成，请重新支付");
			ToastUtil.toast(ToPayActivity.this, "支付未完成", 1);
		}
	}
}
