/*
 * Hosts an HTML page in a WebView where the user picks insurance types, then saves that choice for
 * a task. The page reaches the app through the "androidapp" JavaScript bridge, which is built with
 * handler. A message with what 1 carries the selection JSON and starts SaveInsurcancTask; what 2
 * shows a toast and closes the screen. SaveInsurcancTask creates a task first when itid is still
 * 0, saves the selection under that id and, on success, opens the upload screen with it. Links
 * clicked in the page stay in the WebView only when they are https on the page's own host.
 */
package com.bradalin.huiche.view;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.AnimationUtils;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.bradalin.huiche.R;
import com.bradalin.huiche.api.JavascriptApi;
import com.bradalin.huiche.api.Result;
import com.bradalin.huiche.api.TaskApi;
import com.bradalin.huiche.application.MyApplication;
import com.bradalin.huiche.core.BaseActivity;
import com.bradalin.huiche.util.ToastUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("JavascriptInterface")
public class SelectInsurcancActivity extends BaseActivity {

    private static final String PAGE_URL = "https://h5.carapp.example/app/insure/select.html";

    private WebView webView;
    private ImageView mLeftIcon, mRightIcon;
    private TextView mTitleTextView;
    private LayoutInflater inflater;
    MyApplication my;
    private TextView reload;
    protected ProgressDialog progressDialog;
    private LinearLayout reloadView;
    int i = 1;
    /**
     * 0 means no task yet; the save task then creates one and stores its id here, so a later save
     * on this screen reuses it.
     */
    int itid;
    /**
     * Time of the last accepted save request, used to drop repeats within one second.
     */
    private long lastClickTime = 0;

    // 跳到上传行驶证页面
    Handler handler = new Handler() {
        // Created on the main thread with no looper argument, so messages are handled there and UI
        // work is allowed; msg.obj is cast to String for every message.
        public void handleMessage(Message msg) {
            String json = (String) msg.obj;
            switch (msg.what) {
                case 1:
                    // Example: a second request 400 ms after the first is refused with a toast and
                    // does not reset lastClickTime, so a third at 1100 ms goes through.
                    if (lastClickTime != 0 && (System.currentTimeMillis() - lastClickTime) < 1000) {
                        ToastUtil.toast(SelectInsurcancActivity.this, "请不要重复点击", 1);
                        break;
                    }
                    lastClickTime = System.currentTimeMillis();
                    // A new dialog replaces the one in the field; the save task's onPostExecute
                    // dismisses whichever one is there then.
                    progressDialog = new ProgressDialog(SelectInsurcancActivity.this);
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    progressDialog.setMessage("正在保存险种!");
                    progressDialog.show();
                    SaveInsurcancTask task = new SaveInsurcancTask(json);
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[]{null});
                    break;
                case 2:
                    ToastUtil.toast(SelectInsurcancActivity.this, "提交成功", 1);
                    finish();
                    break;
            }
            super.handleMessage(msg);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.select_insurance);
        ActionBar actionBar = getSupportActionBar();
        inflater = LayoutInflater.from(this);
        try {
            // A missing or non-numeric "itid" extra makes parseInt throw; the catch leaves itid at
            // 0, so saving will create a new task.
            i = getIntent().getIntExtra("i", 1);
            itid = Integer.parseInt(getIntent().getStringExtra("itid"));
        } catch (Exception e) {
            e.printStackTrace();
        }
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
            public void onClick(View arg0) {
                finish();
            }
        });
        my = (MyApplication) getApplication();
        mTitleTextView = (TextView) findViewById(R.id.tv_title);
        reload = (TextView) findViewById(R.id.reload);
        reloadView = (LinearLayout) findViewById(R.id.reloadView);
        // Retry after a load error: reloads the page and swaps the error panel back out for the
        // WebView.
        reload.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                webView.reload();
                webView.startAnimation(AnimationUtils.loadAnimation(
                        SelectInsurcancActivity.this, R.anim.dan_in));
                webView.setVisibility(View.VISIBLE);

                reloadView.startAnimation(AnimationUtils.loadAnimation(
                        SelectInsurcancActivity.this, R.anim.dan_out));
                reloadView.setVisibility(View.GONE);
            }
        });
        mTitleTextView.setText("选择险种");
        mLeftIcon.setVisibility(View.VISIBLE);
        mTitleTextView.setVisibility(View.VISIBLE);
        webView = (WebView) findViewById(R.id.webView1);
        // Shown before loading; the clients set in initWebView dismiss it when progress reaches
        // 100, the page finishes, or loading fails.
        progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage("正在获取数据!");
        progressDialog.show();

        // Must run after itid is parsed, because initWebView hands a non-zero itid to the bridge
        // when it builds it.
        initWebView();
        // The page always gets an empty JSON object, URL-encoded, as its jsonStr query parameter.
        String data = "{}";
        JSONObject json;
        try {
            json = new JSONObject(data);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        try {
            webView.loadUrl(PAGE_URL + "?jsonStr="
                    + URLEncoder.encode(data, "utf-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

    }

    private void initWebView() {
        // JavaScript must stay enabled for the page to call the androidapp bridge.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setSupportZoom(true); // 设置出现缩放工具
        webView.getSettings().setSupportMultipleWindows(false);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setNeedInitialFocus(true);
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                progressDialog.setProgress(progress * 100);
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
                progressDialog.dismiss();
                view.startAnimation(AnimationUtils.loadAnimation(
                        SelectInsurcancActivity.this, R.anim.dan_in));
                view.setVisibility(View.GONE);

                reloadView.startAnimation(AnimationUtils.loadAnimation(
                        SelectInsurcancActivity.this, R.anim.dan_out));
                reloadView.setVisibility(View.VISIBLE);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // tel links go out as a view intent, and returning true for every URL means the
                // WebView never loads anything by itself.
                if (url.startsWith("tel:"))// 拨号
                {
                    Intent intent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse(url));
                    startActivity(intent);
                } else if (isAppPage(url)) {
                    view.loadUrl(url);
                } else {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse(url)));
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                }
                return true;
            }
        });
        JavascriptApi jsobj = new JavascriptApi(this, handler);
        // The bridge is given the task id only when one is known.
        if (itid != 0) {
            jsobj.setItid(itid);
        }
        webView.addJavascriptInterface(jsobj, "androidapp");
    }

    /**
     * Example: an https URL on the same host matches whatever the letter case; the same host over
     * http, or any other host, does not. A URL with no host fails the comparison.
     */
    private static boolean isAppPage(String url) {
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        String host = Uri.parse(PAGE_URL).getHost();
        return "https".equalsIgnoreCase(scheme)
                && host != null && host.equalsIgnoreCase(uri.getHost());
    }

    /**
     * Saves the page's selection JSON for the current task and, when itid is 0, creates the task
     * first.
     */
    public class SaveInsurcancTask extends AsyncTask<Void, Void, Boolean> {
        String jsonStr = null;

        public SaveInsurcancTask(String js) {
            jsonStr = js;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // yn 1 means no step has failed so far and 2 means one has; a failed create skips the
            // save and returns false.
            int yn = 1;
            if (itid == 0) {
                Result rs = TaskApi.create("" + my.getLoginUser().groupid);
                if (rs.isSuccess()) {
                    try {
                        JSONObject json = rs.getDataJSON();
                        // Writes the shared itid from the pool thread; if the response has no itid
                        // it stays 0 and the save below is skipped.
                        itid = json.getInt("itid");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    yn = 2;
                }
            }
            if (itid != 0 && yn == 1) {
                // The group id comes from the logged-in user kept by the application object.
                Result saveResult = TaskApi.saveInsurance("" + my.getLoginUser().groupid,
                        itid + "", jsonStr);
                if (saveResult.isSuccess()) {
                    yn = 1;
                } else {
                    yn = 2;
                }
            }
            return yn == 1;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            // On success the upload screen gets the id as a string, the same form this screen
            // reads from its own "itid" extra.
            if (result) {
                ToastUtil.toast(SelectInsurcancActivity.this, "提交成功", 1);
                Intent intent = new Intent(SelectInsurcancActivity.this,
                        UploadCarActivity.class);
                intent.putExtra("itid", itid + "");
                startActivity(intent);
            } else {
                ToastUtil.toast(SelectInsurcancActivity.this, "保存险种信息失败!", 1);
            }
        }
    }

}
