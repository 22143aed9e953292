/*
 * Hosts an insurance order form as a web page. onCreate sets up the action bar and a loading
 * dialog, configures the WebView, and loads the order page for the itid and oid passed in the
 * intent. The JavascriptApi bridge, exposed to the page as "androidapp", is given handler. Message
 * 101 on that handler carries a JSON string, and handler starts at most one SaveDeliveryTask at a
 * time. The task flattens the JSON into string pairs, adds usertype and groupid, and posts them
 * with InfoApi.saveOrder. The activity closes on success and stays open on failure.
 */
package com.bradalin.huiche.view.order;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.bradalin.huiche.R;
import com.bradalin.huiche.api.InfoApi;
import com.bradalin.huiche.api.JavascriptApi;
import com.bradalin.huiche.application.MyApplication;
import com.bradalin.huiche.core.BaseActivity;
import com.bradalin.huiche.util.ToastUtil;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class DeliveryActivity extends BaseActivity {
	private LayoutInflater inflater;

	private WebView webView;
	private ImageView mLeftIcon;
	private TextView mTitleTextView;
	private ImageView mRightIcon;
	
	/**
	 * Both are replaced by intent extras in onCreate and appended as query parameters to the page
	 * URL.
	 */
	String itid = "0";
	String oid="0";

	/**
	 * The page load and the save share this dialog: WebView callbacks dismiss it once the page is
	 * ready, and handler shows it again with a new message while saving.
	 */
	protected ProgressDialog progressDialog;

	private void initWebView() {
		

		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setSupportZoom(true);
		webView.getSettings().setSupportMultipleWindows(false);
		webView.getSettings().setUseWideViewPort(true);
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.getSettings().setAllowFileAccess(true);
		webView.getSettings().setNeedInitialFocus(true);
		// Pages are always fetched from the network, never from the WebView cache.
		webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

		webView.setWebChromeClient(new WebChromeClient() {
			public void onProgressChanged(WebView view, int p) {
				progressDialog.setProgress(p * 100);
				// Progress reaching 100 and onPageFinished both dismiss the dialog, whichever
				// happens first.
				if (p == 100) {
					progressDialog.dismiss();
				}
			}
		});
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				progressDialog.dismiss();
			}

			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				// Swaps the page body for an in-page network message instead of leaving the
				// WebView's default error page.
				String data = "<table width='100%' align='center' height='100%'  border='0'><tr><td align='center'>您的网络不给力喔！</td></tr></table>";
				view.loadUrl("javascript:document.body.innerHTML=\"" + data
						+ "\"");
			}// App加载服务器端出现错误时（断网或者服务器端出错）

			// 本站https页面直接显示在当前Webview;其他网址交给系统浏览器,不让它们用到androidapp
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Links under the app's own site prefix stay in this WebView; any other link is
				// handed to an outside app through ACTION_VIEW. Returning true means the WebView
				// never loads the original request itself.
				if (url.startsWith("https://h5.insure.example/")) {
					view.loadUrl(url);
				} else {
					try {
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
					} catch (ActivityNotFoundException e) {
						e.printStackTrace();
					}
				}
				return true;
			}
		});

		JavascriptApi app = new JavascriptApi(this,handler);
		// Bridge methods run on a WebView background thread, so passing handler lets them hand
		// work to the UI thread.
		webView.addJavascriptInterface(app, "androidapp");

	}
	
	/**
	 * Filled at the end of onCreate from the logged-in user and sent with every save.
	 */
	String groupid;
	MyApplication my;
	
	/**
	 * Created on the main thread when the activity is constructed, so handleMessage runs there and
	 * can safely touch the dialog and task.
	 */
	Handler handler=new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 101:
				String jsonString=(String) msg.obj;				
				// task stays non-null until onPostExecute, so a repeated submit only changes the
				// dialog text and never starts a second save.
				if(task==null) {
					progressDialog.setMessage("正在保存数据!");
					progressDialog.show();						 
					task = new SaveDeliveryTask(jsonString);
					task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
							(Void) null);	
				}else{
					progressDialog.setMessage("正在后台处理数据,请不要重复提交!");
					progressDialog.show();		
				}				
				break;
			}
			super.handleMessage(msg);
		}		
		
	};
    SaveDeliveryTask task=null;
	
	public class SaveDeliveryTask extends AsyncTask<Void, Void, Boolean> {
        String jsonString;
        public SaveDeliveryTask(String json) {
        	jsonString = json;
        }
		@Override
		protected Boolean doInBackground(Void... arg0) {
			// JSON that cannot be parsed leaves js null, and the save then reports failure without
			// sending any request.
			JSONObject js=null;
			try {
				js = new JSONObject(jsonString);
			} catch (JSONException e1) {
				e1.printStackTrace();
			}			
			
			if(js!=null) {
			Iterator<String> it=	js.keys();
			HashMap<String, String> map=new HashMap<String, String>();
			// Every top-level value is read with getString, so numbers and booleans arrive as
			// text; for example {"age":30} gives age="30".
			while(it.hasNext()) {
			    String key=it.next();
			    try {
					map.put(key, js.getString(key));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}	
			// These are put after the page's fields, so they override any keys of the same name
			// that the page sent.
			map.put("usertype", "2");
			map.put("groupid", groupid);			
			return InfoApi.saveOrder(map).isSuccess();	
			} else {
				return false;
			}
			
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// task is cleared before the result is checked, so after a failed save a new submit
			// can start.
			task = null;
			
			if (progressDialog!= null) {
				progressDialog.dismiss();
			}
			
			if(result) {
				ToastUtil.toast(DeliveryActivity.this, "保存成功", 1);
				// The screen closes only after a successful save; on failure the form stays open
				// for another submit.
				finish();
			} else {
				ToastUtil.toast(DeliveryActivity.this, "保存失败", 1);
			}					
			
		}		
		
	}	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.select_insurance);

		ActionBar actionBar = getSupportActionBar();
		inflater = LayoutInflater.from(DeliveryActivity.this);
		View actionBarButtons = inflater.inflate(R.layout.actionbar_layout,
				new LinearLayout(DeliveryActivity.this), false);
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
		mTitleTextView.setText("填写投保信息");
		mLeftIcon.setVisibility(View.VISIBLE);
		mTitleTextView.setVisibility(View.VISIBLE);

		webView = (WebView) DeliveryActivity.this.findViewById(R.id.webView1);
		
		progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setMessage("正在获取数据!");
		progressDialog.show();

		initWebView();
		// A missing extra yields null, which string concatenation puts into the URL as the text
		// "null".
		itid = getIntent().getStringExtra("itid");
		oid = getIntent().getStringExtra("oid");
		try {
			webView.loadUrl("https://h5.insure.example/app/my/order.html?itid=" + itid+"&oid="+oid);
		} catch (Exception e) {
			e.printStackTrace();
		}

		my = (MyApplication)getApplication();
		// groupid is set after loadUrl, but a submit cannot arrive before it is set: page loading
		// is asynchronous, and message 101 is handled on this same thread only after onCreate
		// returns.
		groupid = my.getLoginUser().groupid+"";
	}
  

}
