/*
 * Bridge object for a WebView page: each @JavascriptInterface method turns a page call into a
 * Message on the supplied Handler, so the host handles it on that Handler's thread. The what code
 * tells the actions apart. saveInsur uses the settable what field (default 1), buy uses 99 with
 * the id in arg1, and saveDelivery and weixinpay use 101 and 102 with their string in obj.
 */
package com.bradalin.huiche.api;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.bradalin.huiche.R;

public class JavascriptApi {
	
	int itid;
	Context context;
	/**
	 * Message code for saveInsur only. Changing it before the page calls in lets the host route
	 * that call to a different case.
	 */
	int what=1;
	
	private Handler handler;
	public JavascriptApi(Context context, Handler handler) {
		this.context = context;
		this.handler = handler;
	}
	
	
	public int getItid() {
		return itid;
	}

	public void setItid(int itid) {
		this.itid = itid;
	}
		
	public int getWhat() {
		return what;
	}

	public void setWhat(int what) {
		this.what = what;
	}

	@JavascriptInterface
	public void saveInsur(String jsonStr){
		Message message = Message.obtain();
        message.what = what;
        message.obj=jsonStr;
        handler.sendMessage(message);
		Log.e("js", jsonStr );
	}
	
	@JavascriptInterface
	public void buy(String sid){
		// A non-numeric sid makes Integer.valueOf throw NumberFormatException, so no message is
		// sent and no dialog is shown.
		int id = Integer.valueOf(sid);
		Message message = Message.obtain();
        message.what = 99;
        message.arg1=id;
        handler.sendMessage(message);
		
        final AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
        builder.setIcon(R.drawable.logo);
        builder.setTitle("测试");
        builder.setMessage(String.valueOf(id));
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
			}
		});
        // The page calls in on the WebView's own thread, which has no looper: the dialog is shown
        // on the handler's (main) thread.
        handler.post(new Runnable() {
			@Override
			public void run() {
				builder.show();
			}
		});
	}
	
	@JavascriptInterface
	public void saveDelivery(String json){
		Message message = Message.obtain();
        message.what = 101;
        message.obj=json;
        handler.sendMessage(message);
		Log.e("js", json );
	}
	
	@JavascriptInterface
	public void weixinpay(String oid){
		Message message = Message.obtain();
        message.what = 102;
        message.obj=oid;
        handler.sendMessage(message);
		Log.e("js", "跳去支付" );
	}
}
