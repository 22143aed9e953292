/*
 * Shows a local insurance-choice page in a WebView and saves what the user picks as an order for
 * the logged-in user's group. The handler is given to the page's JavaScript bridge; a message with
 * what 1 carries the choice as a JSON string. That message starts SaveInsurcancTask, which first
 * creates an order when itid is 0 and then saves the choice under it. On success the task opens
 * the vehicle upload screen with that order id and reloads the page. The progressDialog field is
 * shared by the page callbacks, the save path and the reload button, and whichever dialog was
 * assigned last is the one they dismiss.
 */
package com.bradalin.huiche.fragment;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bradalin.huiche.R;
import com.bradalin.huiche.api.JavascriptApi;
import com.bradalin.huiche.api.Result;
import com.bradalin.huiche.api.TaskApi;
import com.bradalin.huiche.application.MyApplication;
import com.bradalin.huiche.util.ToastUtil;
import com.bradalin.huiche.view.MainActivity;
import com.bradalin.huiche.view.UploadCarActivity;

import org.json.JSONException;

public class Fragment2 extends Fragment {

	private WebView webView;
	private TextView tv;
	/**
	 * Task id of the order being started; 0 means none has been created yet, so the next save
	 * creates one. A saved cover ends that order, so the next choice starts a new one.
	 */
	int itid;
	/** 进度条 **/
	protected ProgressDialog progressDialog;
	MyApplication my;

	/** 刷新 **/
	private TextView reload;
	private LinearLayout reloadView;
	private long lastSaveTime = 0;
	String url = "file:///android_asset/app/insure/select.html";
	/** 接收页面选中的险种并保存 **/
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			String json = (String) msg.obj;
			switch (msg.what) {
			case 1:
				if (lastSaveTime != 0
						&& System.currentTimeMillis() - lastSaveTime < 1000) {
					ToastUtil.toast(getActivity(), "请不要重复点击", 1);
					break;
				}
				lastSaveTime = System.currentTimeMillis();
				// Replaces the page-loading dialog in the shared field, so later page callbacks
				// dismiss this one.
				progressDialog = new ProgressDialog(getActivity());
				progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progressDialog.setMessage("正在保存险种!");
				progressDialog.show();
				new SaveInsurcancTask(json).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
				break;
			}
			super.handleMessage(msg);
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_2, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		my = (MyApplication) getActivity().getApplicationContext();

		tv = (TextView) getView().findViewById(R.id.titleTv);
		tv.setText("投保");

		webView = (WebView) getView().findViewById(R.id.webView1);
		progressDialog = new ProgressDialog(getActivity());
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setMessage("正在获取数据!");

		initOptions();
		webView.loadUrl(url);
	}

	/** 配置webView **/
	private void initOptions() {
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setSupportZoom(true);
		webView.getSettings().setSupportMultipleWindows(false);
		webView.getSettings().setUseWideViewPort(true);
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.getSettings().setAllowFileAccess(true);
		webView.getSettings().setNeedInitialFocus(true);
		webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		webView.setWebChromeClient(new WebChromeClient() {
			public void onProgressChanged(WebView view, int progress) {
				progressDialog.setProgress(progress * 100);
				// The WebViewClient's onPageFinished also dismisses, so the dialog closes on
				// whichever callback comes first.
				if (progress == 100) {
					progressDialog.dismiss();
				}
			}
		});
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				progressDialog.dismiss();
			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {

				// Blanks the failed page before hiding the WebView and bringing in the reload
				// view, so the browser's error page is not left showing.
				view.loadUrl("javascript:document.body.innerHTML=\"\"");

				progressDialog.dismiss();

				view.startAnimation(AnimationUtils.loadAnimation(getActivity(),
						R.anim.dan_in));
				view.setVisibility(View.GONE);
				reloadView.startAnimation(AnimationUtils.loadAnimation(
						getActivity(), R.anim.dan_out));
				reloadView.setVisibility(View.VISIBLE);

			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (url.startsWith("tel:")) {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri
							.parse(url));
					// tel: links go to whatever app handles them; with none, nothing happens.
					try {
						startActivity(intent);
					} catch (ActivityNotFoundException e) {
						e.printStackTrace();
					}
					return true;
				}
				// Only file URLs under /android_asset/ stay inside this WebView; every other URL
				// goes to an external app and is never loaded here.
				if (isLocalAssetUrl(url)) {
					view.loadUrl(url);
					return true;
				}
				try {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				} catch (ActivityNotFoundException e) {
					e.printStackTrace();
				}
				return true;
			}
		});

		webView.addJavascriptInterface(new JavascriptApi(getActivity(), handler), "androidapp");
		// The reload views are looked up in the activity's layout, not this fragment's view, so
		// that layout must contain them.
		reload = (TextView) getActivity().findViewById(R.id.reload);
		reloadView = (LinearLayout) getActivity().findViewById(R.id.reloadView);
		reload.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				progressDialog.show();
				webView.loadUrl(url);
				webView.startAnimation(AnimationUtils.loadAnimation(
						getActivity(), R.anim.dan_in));
				webView.setVisibility(View.VISIBLE);
				reloadView.startAnimation(AnimationUtils.loadAnimation(
						getActivity(), R.anim.dan_out));
				reloadView.setVisibility(View.GONE);

			}
		});

	}

	private static boolean isLocalAssetUrl(String target) {
		if (target == null) {
			return false;
		}
		Uri uri = Uri.parse(target);
		String path = uri.getPath();
		return "file".equalsIgnoreCase(uri.getScheme())
				&& (uri.getAuthority() == null || uri.getAuthority().length() == 0)
				&& path != null && path.startsWith("/android_asset/")
				&& !path.contains("..");
	}

	public class SaveInsurcancTask extends AsyncTask<Void, Void, Boolean>{
		
		String jsonStr = null;

		public SaveInsurcancTask(String js) {
			super();
			jsonStr=js;
		}
		
		@Override
		protected Boolean doInBackground(Void... params) {
			
			// 1 means every step so far worked and 2 means a step failed; only 1 lets the save
			// run.
			int status = 1;
			// itid is read and written on the worker thread here and on the main thread in
			// onPostExecute.
			if(itid == 0){
			    Result rs = TaskApi.create("" + my.getLoginUser().groupid);
				if(rs.isSuccess()){
					try {
						itid = rs.getDataJSON().getInt("itid");
					} catch (JSONException e) {
						e.printStackTrace();
						status = 2;
					}
				}else{
					status =2;
				}
			}
			
			// The save is skipped when creating the order failed, so a failed create returns false
			// without a second call.
			if(itid != 0 && status == 1){
				Result saveRs = TaskApi.saveInsurance(""+my.getLoginUser().groupid, ""+itid,jsonStr);
				if(saveRs.isSuccess()){
					status=1;
				}else{
					status=2;
				}
			}
			
			return status==1;
		}
		
		
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// The screen was left while saving: there is no activity to tell or to open from.
			if(getActivity() == null){
				return;
			}
			if(result){
				ToastUtil.toast(getActivity(), "提交成功", 1);
				MainActivity mainActivity = (MainActivity)getActivity();
				Intent intent = new Intent(getActivity(),UploadCarActivity.class);
				intent.putExtra("itid", ""+itid);
				// Clearing after the id is put in the intent makes the next choice create a new
				// order.
				itid = 0;
				//重置险种选择
				webView.loadUrl(url);
				startActivity(intent);
				mainActivity.currentIndex=0;
			}else{
				ToastUtil.toast(getActivity(), "保存险种信息失败!", 1);
			}
			
			if(progressDialog != null){
				progressDialog.dismiss();
			}
					
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		Log.w("Fragment2", "onResume");
	}

	@Override
	public void onPause() {
		super.onPause();
		Log.w("Fragment2", "onPause");
	}

}
