/*
 * Shows the logged-in user's QR-code card: name, duty, avatar and QR image, all read from the
 * MyApplication login user, with the images fetched through AsyncImageLoader. onCreate sets the
 * layout and stores the application object. It then calls initActionBar, which builds the custom
 * action bar and fills the card views. Last, it creates the WeChat API and wires the two share
 * buttons. onResume fills the same views again each time the screen returns, so edits made in
 * MyCodeUpdateActivity show up. fenxiang sends a webpage message whose link carries
 * my.getBASE64User(), either to a chat or to Moments.
 */
package com.bradalin.huiche.view.my;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.bradalin.huiche.R;
import com.bradalin.huiche.application.MyApplication;
import com.bradalin.huiche.core.BaseActivity;
import com.bradalin.huiche.util.AsyncImageLoader;
import com.bradalin.huiche.util.AsyncImageLoader.ImageCallback;
import com.bradalin.huiche.util.ImageUtil;
import com.bradalin.huiche.util.Util;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXImageObject;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.net.URL;

public class MyCodeActivity extends BaseActivity implements OnClickListener {

	private ImageView mLeftIcon;
	private TextView mTitleTextView;
	private ImageView mRightIcon;
	ImageView sendwx,sendwxpy;
	private ImageView head;
	private IWXAPI api;
	/**
	 * Edge length in pixels of the square thumbnail built in SendWYTask; a source image is scaled
	 * to 150x150.
	 */
	private static final int THUMB_SIZE = 150;
	private LayoutInflater inflater;
	private TextView tv_right;
	
	private TextView nameView,dutyView;
	
	   ImageView twodimensional;
	   MyApplication my;
	private int fat = 1;
	/**
	 * Inflates actionbar_layout as the custom bar and hides the home icon; the icon and title ids
	 * are looked up after setCustomView because they live in that inflated layout. It also fills
	 * the card views, so it needs my to be set first.
	 */
	private void initActionBar() {
		ActionBar actionBar = getSupportActionBar();
		// 自定义图标
		inflater = LayoutInflater.from(this);
		View actionBarButtons = inflater.inflate(R.layout.actionbar_layout,
				new LinearLayout(this), false);
		actionBar.setCustomView(actionBarButtons);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setDisplayShowHomeEnabled(false);
		mLeftIcon = (ImageView) findViewById(R.id.iv_left_icon);
		mRightIcon = (ImageView) findViewById(R.id.iv_right_icon);
		mLeftIcon.setImageResource(R.drawable.btn_back);
		tv_right= (TextView)findViewById(R.id.tv_right);

		mLeftIcon.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				MyCodeActivity.this.finish();
			}

		});
		mTitleTextView = (TextView) findViewById(R.id.tv_title);
		mTitleTextView.setText("我的二维码");
		mLeftIcon.setVisibility(View.VISIBLE);
		mTitleTextView.setVisibility(View.VISIBLE);
		tv_right.setText("修改");
		tv_right.setOnClickListener(this);
		
		tv_right.setVisibility(View.VISIBLE);

		
		
	   nameView=(TextView) findViewById(R.id.name);
	   dutyView=(TextView) findViewById(R.id.duty);
		head=(ImageView) findViewById(R.id.head);
			// A non-null return is shown at once below; otherwise the callback sets the image on
			// the same ImageView when it arrives.
			Drawable drawable = AsyncImageLoader.getInstance().loadDrawable(
					my.getLoginUser().headimgurl, head, new ImageCallback() {
		
						@Override
						public void imageLoaded(Drawable imageDrawable,
								ImageView imageView, String imageUrl) {
							if(imageDrawable != null){
								imageView.setImageBitmap(ImageUtil.drawableToBitmap(imageDrawable));
							}
							Log.i("加载图片", imageUrl);
						}
					});
			if (drawable != null) {
			
				head.setImageBitmap(ImageUtil.drawableToBitmap(drawable));
				
			}
			nameView.setText(my.getLoginUser().name);
			dutyView.setText(my.getLoginUser().duty);
			
			twodimensional = (ImageView) findViewById(R.id.twodimensional);
		Drawable drawable1 = AsyncImageLoader.getInstance().loadDrawable(
				my.getLoginUser().twodimensional, twodimensional, new ImageCallback() {
	
					@Override
					public void imageLoaded(Drawable imageDrawable,
							ImageView imageView, String imageUrl) {
						if(imageDrawable != null){
							imageView.setImageBitmap(ImageUtil.drawableToBitmap(imageDrawable));
						}
						Log.i("加载图片", imageUrl);
					}
				});
		if (drawable1 != null) {
		
			twodimensional.setImageBitmap(ImageUtil.drawableToBitmap(drawable1));
			
		}
		

	}

	@Override
	protected void onResume() {
		super.onResume();
	
		Drawable  drawable = AsyncImageLoader.getInstance().loadDrawable(
				my.getLoginUser().headimgurl, head, new ImageCallback() {

					@Override
					public void imageLoaded(Drawable imageDrawable,
							ImageView imageView, String imageUrl) {
						imageView.setImageBitmap(ImageUtil.drawableToBitmap(imageDrawable));
						Log.i("加载图片", imageUrl);
					}
				});
		if (drawable != null) {
		
			head.setImageBitmap(ImageUtil.drawableToBitmap(drawable));
			
		}
		
		nameView.setText(my.getLoginUser().name);
		dutyView.setText(my.getLoginUser().duty);
		
		twodimensional = (ImageView) findViewById(R.id.twodimensional);
		drawable = AsyncImageLoader.getInstance().loadDrawable(
				my.getLoginUser().twodimensional, twodimensional, new ImageCallback() {

					@Override
					public void imageLoaded(Drawable imageDrawable,
							ImageView imageView, String imageUrl) {
						imageView.setImageBitmap(ImageUtil.drawableToBitmap(imageDrawable));
						Log.i("加载图片", imageUrl);
					}
				});
		if (drawable != null) {
		
			twodimensional.setImageBitmap(ImageUtil.drawableToBitmap(drawable));
			
		}
	}

	@Override
	public void onClick(View v) {
		// Dispatches by view id: tv_right opens the edit screen, sendwx shares to a chat (type 1),
		// and sendwxpy shares to Moments (type 2).
		if (v.getId() == tv_right.getId()) {
			
			  Intent intent=new Intent(MyCodeActivity.this,MyCodeUpdateActivity.class);
			  startActivity(intent);
		}
		else if(v.getId()==sendwx.getId()){
             fenxiang(1);
		}
		else if(v.getId()==sendwxpy.getId()){
			 fenxiang(2);
			}
			
	}

	
	/**
	 * Builds the request's transaction string by appending the current millisecond time to the
	 * type. For example, "webpage" at time 12345 gives "webpage12345", and a null type gives just
	 * "12345".
	 */
	private String buildTransaction(final String type) {
		
		return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
		
		}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mycode);
		// Must be set before initActionBar(), which reads my.getLoginUser() for the name, duty and
		// both images.
		my=(MyApplication) getApplication();
		initActionBar();
		// fenxiang uses api, and it can only run through the share buttons wired after this line,
		// so api is always set before any share.
		api = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID", false);
		sendwx=(ImageView) findViewById(R.id.sendwx);
		sendwxpy=(ImageView) findViewById(R.id.sendwxpy);
		sendwx.setOnClickListener(this);
		sendwxpy.setOnClickListener(this);
		
	}

	// 1: share to a WeChat chat, 2: share to WeChat Moments
	public void fenxiang(int type){
		// When WeChat is not installed, only the error dialog appears and nothing is sent.
		if (!api.isWXAppInstalled()) {
		       new AlertDialog.Builder(this)
				.setTitle("错误").setMessage("您还未安装微信客户端")
				.setPositiveButton("确定", null).show();
		}else{
			// Both branches build the same message and differ only in req.scene. A type other than
			// 1 or 2 sends nothing.
			if(type==2){
				WXWebpageObject webpage = new WXWebpageObject();
		        // The shared link is the card page with the base64 form of the user appended as
		        // its query string.
		        webpage.webpageUrl = "http://h5.cardshare.example/app/share/card.html?"+my.getBASE64User();
		        WXMediaMessage msg = new WXMediaMessage(webpage);
		        msg.title = "买保险,就上惠车险";
		        msg.description = "这里价格优惠,险商齐全,更有我给您1对1的车险咨询服务...";
		        Bitmap thumb = BitmapFactory.decodeResource(getResources(), R.drawable.logox);
		        // The thumbnail bytes come from the logox drawable, not from the user's own
		        // images.
		        msg.thumbData = Util.bmpToByteArray(thumb, true);

		        SendMessageToWX.Req req = new SendMessageToWX.Req();
		        req.transaction = buildTransaction("webpage");
		        req.message = msg;
		        req.scene = SendMessageToWX.Req.WXSceneTimeline;
		        api.sendReq(req);
			}
			else if(type==1){
				WXWebpageObject webpage = new WXWebpageObject();
		        webpage.webpageUrl = "http://h5.cardshare.example/app/share/card.html?"+my.getBASE64User();
		        WXMediaMessage msg = new WXMediaMessage(webpage);
		        msg.title = "买保险,就上惠车险";
		        msg.description = "这里价格优惠,险商齐全,更有我给您1对1的车险咨询服务...";
		        Bitmap thumb = BitmapFactory.decodeResource(getResources(), R.drawable.logox);
		        msg.thumbData = Util.bmpToByteArray(thumb, true);

		        SendMessageToWX.Req req = new SendMessageToWX.Req();
		        req.transaction = buildTransaction("webpage");
		        req.message = msg;
		        req.scene = SendMessageToWX.Req.WXSceneSession;
		        api.sendReq(req);
			}
			
		}
		
	}
	public class LoadInfoTask extends AsyncTask<Void, Void, Boolean>{
		
		@Override
	    protected Boolean doInBackground(Void... params) {
			 return null;
		}
	}
	
	/**
	 * doInBackground downloads an image from url into the field bmp on a worker thread.
	 * onPostExecute then runs on the UI thread and posts an image message to a WeChat chat.
	 */
	public class SendWYTask extends AsyncTask<Void, Void, Boolean>{
		String url="http://pic.818today.com/imgsy/image/201511/17_1136528g.jpg";
		Bitmap bmp  =null;
		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				bmp = BitmapFactory.decodeStream(new URL(url).openStream());
			} catch (Exception e) {
				e.printStackTrace();
			}
			

			return null;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			
			super.onPostExecute(result);
			// This local bmp shadows the field, so the image sent is the logox resource.
			Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.logox);
			WXImageObject imgObj = new WXImageObject(bmp);
            WXMediaMessage msg = new WXMediaMessage();
            msg.mediaObject = imgObj;
            // The thumbnail is made before bmp.recycle() because a recycled bitmap's pixels can no
            // longer be read.
            Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, THUMB_SIZE,
            		THUMB_SIZE, true);
            bmp.recycle();
            msg.thumbData = Util.bmpToByteArray(thumbBmp, true);

            SendMessageToWX.Req req = new SendMessageToWX.Req();
            req.transaction = buildTransaction("img");
            req.message = msg;
            // The image goes to a single chat, the same scene that fenxiang uses for type 1.
            req.scene = SendMessageToWX.Req.WXSceneSession;
            api.sendReq(req);
		}
	}
}
