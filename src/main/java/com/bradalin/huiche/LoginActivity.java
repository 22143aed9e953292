/*
 * Phone-number login screen. The get-code button checks the number, starts a 60-second countdown
 * that locks the button, and sends a code request on a background task. The login button checks
 * the number and code, shows a spinner and runs the login call. The fields loginTask and authTask
 * allow one request of each kind at a time: a tap while one is non-null only shows a toast, and
 * each task clears its own field when it ends. A successful login finishes this screen, opens
 * MainActivity and stores a User built from the reply's JSON in the application object.
 */
package com.bradalin.huiche;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bradalin.huiche.api.LoginApi;
import com.bradalin.huiche.application.MyApplication;
import com.bradalin.huiche.core.BaseActivity;
import com.bradalin.huiche.entity.User;
import com.bradalin.huiche.util.ToastUtil;
import com.bradalin.huiche.view.MainActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends BaseActivity implements View.OnClickListener{
	Button login_btn,getcode_btn;
	private EditText phone,code;
	LoginTask loginTask;
	GetauthcodeTask authTask;
	protected ProgressDialog progressDialog;
	private TimeCount time;
	private MyApplication my;
	LayoutInflater inflater;
	private  LoginActivity activity;
	TextView editText1;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		// 60000 ms in total with 1000 ms ticks, so the button stays locked for 60 seconds and its
		// label is refreshed each second.
		time=new TimeCount(60000, 1000);
		login_btn=(Button)findViewById(R.id.login_btn);
		getcode_btn=(Button)findViewById(R.id.getcode_btn);
		login_btn.setOnClickListener(this);
		getcode_btn.setOnClickListener(this);
		activity=this;
		phone=(EditText)findViewById(R.id.phone);
		code=(EditText)findViewById(R.id.code);
		my=(MyApplication)getApplication();
		inflater=LayoutInflater.from(this);
		// Nothing finishes this activity here, so the login form is still built and stays beneath
		// MainActivity when the application already reports a logged-in user.
		if(my.isLogin()){
			Intent intent=new Intent(this,MainActivity.class);
			startActivity(intent);
		}
		editText1=(TextView)findViewById(R.id.editText1);
		// LinkMovementMethod is what sends taps on the ClickableSpan set below to its onClick;
		// without it the text would not react to taps.
		editText1.setMovementMethod(LinkMovementMethod.getInstance());
		
		String notice="温馨提示：未注册惠车险账号的手机号，登录时将自动注册，且代表您已同意<a href='http://www.baidu.com'>《车险管家用户协议》</a>";
		//这就是解析HTML文本很方便的Html类
		editText1.setText(getClickableHtml(notice));
	}
	
	/**
	 * Parses the notice HTML and puts a ClickableSpan in place of each link's URLSpan, over the
	 * same range and with the same span flags, so a tap reaches the app's handler.
	 */
	private CharSequence getClickableHtml(String html) {
		Spanned spannedHtml = Html.fromHtml(html);
		SpannableStringBuilder clickableHtmlBuilder = new SpannableStringBuilder(spannedHtml);
		URLSpan[] urls = clickableHtmlBuilder.getSpans(0, spannedHtml.length(),URLSpan.class);
		for(final URLSpan span : urls) {
			setLinkClickable(clickableHtmlBuilder, span);
		}
		return clickableHtmlBuilder;
	}

	/**
	 * The URLSpan's own URL is never opened. A tap instead shows the agreement, loaded from a
	 * bundled asset page, in a dialog.
	 */
	private void setLinkClickable(final SpannableStringBuilder clickableHtmlBuilder, final URLSpan urlSpan) {
		int start = clickableHtmlBuilder.getSpanStart(urlSpan);
		int end = clickableHtmlBuilder.getSpanEnd(urlSpan);
		int flags = clickableHtmlBuilder.getSpanFlags(urlSpan);
		ClickableSpan clickableSpan = new ClickableSpan() {
			public void onClick(View view) {
				AlertDialog.Builder alert = new AlertDialog.Builder(LoginActivity.this,R.style.mydialog2).setTitle("用户协议");
				 View dialogView =inflater.inflate(R.layout.a, new LinearLayout(activity), false);
			     WebView wv = (WebView)dialogView.findViewById(R.id.webViewtt);    
			     wv.loadUrl("file:///android_asset/2.htm");
		         alert.setView(dialogView);
		         // The negative button only closes the dialog. The positive one ends the whole
		         // login activity, and any exception from finish is ignored.
		         alert.setNegativeButton("同意", new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int whichButton) {
               }
            });
            alert.setPositiveButton("拒绝", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                	try{
                		finish();
                	}catch(Exception e){}
                }
            });
            alert.show();
			}
		};
		// start and end were read before removal, since getSpanStart returns -1 once a span has
		// been removed.
		clickableHtmlBuilder.setSpan(clickableSpan, start, end, flags);
		clickableHtmlBuilder.removeSpan(urlSpan);
	}
	
	@Override
	public void onClick(View view) {
		// Buttons are told apart by view id; only these two are registered with this listener in
		// onCreate.
		if(view.getId()==login_btn.getId()){
			if(checkLogin()){
				// A non-null loginTask means a login is still running; onPostExecute sets it back
				// to null.
				if(loginTask==null){
					progressDialog=new ProgressDialog(this);
					//设置进度条样式
					progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					//设置消息内容
					progressDialog.setMessage("正在登录!");
					//显示进度
					progressDialog.show();
					// Both texts are read here on the UI thread and handed to the task.
					loginTask = new LoginTask(phone.getText().toString(),code.getText().toString());
					// THREAD_POOL_EXECUTOR lets this run alongside a code request instead of
					// queueing behind it on AsyncTask's default serial executor.
					loginTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[] {null});
				}else{
					ToastUtil.toast(this, "请稍后再试", 1);
				}
			}else{
				ToastUtil.toast(this, "检查输入是否正确", 1);
			}
			
		}else if(view.getId()==getcode_btn.getId()){
			//获取验证码
			if(checkForm()){
				// authTask is cleared by onPostExecute, onCancelled or the countdown's onFinish.
				if(authTask==null){
					// The countdown starts before the request is sent and runs whatever the
					// request's outcome.
					time.start();
					authTask = new GetauthcodeTask();
					authTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[] {null});
				}else{
					ToastUtil.toast(this, "上一次请求未正确响应", 1);
				}
			}else{
				ToastUtil.toast(this, "输入格式不正确", 1);
			}
		}
	}
	
	/**
	 * 检验手机号格式是否正确
	 * @return
	 */
	private boolean checkForm(){
		// Accepts text that starts with "1" and is 11 to 13 characters long; no other character is
		// checked. "13800000000" passes, while "13800" (too short) and "23800000000" (wrong first
		// digit) fail.
		boolean result=false;
		if(phone!=null){
			String phoneNum=phone.getText().toString();
			if(phoneNum!=null&&phoneNum.startsWith("1")&&!phoneNum.equals("")&&phoneNum.length()>=11&&phoneNum.length()<=13){
				result=true;
			}
		}
		return result;
	}
	
	/**
	 * 执行登录之前的表单检查
	 * @return
	 */
	private boolean checkLogin(){
		boolean result=false;
		if(checkForm()){
			// Only the length is checked, so any code of 2 or more characters passes. A shorter
			// code toasts here and returns false, and onClick then shows its own toast too.
			if(code!=null&&code.getText().toString().length()<2){
				ToastUtil.toast(this, "请输入正确的验证码", 1);
			}else{
				result=true;
			}
		}
		return result;
	}
	
	/**
	 * 对网络连接进行异步处理
	 * 
	 */
	public class GetauthcodeTask extends AsyncTask<Void, Void, Boolean> {

		com.bradalin.huiche.api.Result authResult=null;

		@Override
		protected Boolean doInBackground(Void... params) {
			// authResult is kept in a field so that onPostExecute can show its message on failure.
			authResult = LoginApi.authcode(phone.getText().toString());
			// the server's reply, or a Result saying why the code could not be sent
			return authResult.isSuccess();
		}

		@Override
		protected void onCancelled() {
			authTask = null;
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// True shows a fixed "code sent" text; false shows the message carried by authResult.
			ToastUtil.toast(LoginActivity.this, result ? "验证码已发送" : authResult.getMsg(), 1);
			authTask = null;
		}
	}
	
	/**
	 * 对网络连接进行异步处理
	 * 
	 */
	public class LoginTask extends AsyncTask<Void, Void, Boolean> {

		com.bradalin.huiche.api.Result loginResult=null;

		private String phone,code;
		public LoginTask(String phone,String code){
			this.phone=phone;
			this.code=code;
		}
		@Override
		protected Boolean doInBackground(Void... params) {
			// The Boolean is always true; success is judged in onPostExecute from loginResult's
			// status.
			loginResult = LoginApi.login(phone, code);
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// Cleared first so that the login button can start a new attempt whichever branch
			// follows.
			loginTask=null;
			progressDialog.dismiss();
			if(result){
				// Status 1 counts as success; any other status toasts the reply's message.
				if(loginResult!=null&&loginResult.getStatus()==1){
					//登陆成功
					LoginActivity.this.finish();
					ToastUtil.toast(LoginActivity.this, "登录成功", 1);
					Intent intent=new Intent(LoginActivity.this,MainActivity.class);
					startActivity(intent);
					User user=new User();
					try {
						// Each key is read in its own try, so a missing or mistyped key leaves
						// only that User field at its default. If the data string does not parse
						// as a JSON object, the User is stored with no field set.
						JSONObject json = new JSONObject(loginResult.getData());
						try{
							user.groupid=json.getInt("groupid");
						}catch(Exception e){
							
						}
						
						try{
							user.phone=json.getString("phone");
						}catch(Exception e){
							
						}
						try{
							user.headimgurl=json.getString("headimg");
						}catch(Exception e){
							
						}
						try{
							user.name=json.getString("name");
						}catch(Exception e){
							
						}
						try{
							user.duty=json.getString("duty");
						}catch(Exception e){
							
						}
						try{
							user.type=json.getString("type");
						}catch(Exception e){
							
						}
						try{
							user.twodimensional=json.getString("twodimensional");
						}catch(Exception e){
							
						}
						
					} catch (JSONException e) {
						e.printStackTrace();
					}
					//保存用户登录信息到自定义的application
					my.setUser(user);
					
				}else{
					ToastUtil.toast(LoginActivity.this, "登录失败:"+loginResult.getMsg(), 1);
				}
			}else{
				ToastUtil.toast(LoginActivity.this, "登录接口调用错误", 1);
			}
		}
	}
	
	/**
	 * Drives the get-code button. Each tick disables it and shows the whole seconds left, e.g.
	 * 42000 ms left shows 42. Finishing restores the label, background and clickability and clears
	 * authTask so that a new request is allowed.
	 */
	class TimeCount extends CountDownTimer {     
        public TimeCount(long millisInFuture, long countDownInterval) {     
            super(millisInFuture, countDownInterval);// 参数依次为总时长,和计时的时间间隔     
        }     
        @Override    
        public void onFinish() {// 计时完毕时触发     
        	getcode_btn.setText("获取验证码");    
        	getcode_btn.setBackgroundResource(R.drawable.getcode_button);
        	getcode_btn.setClickable(true);  
        	authTask=null;
        }     
        @Override    
        public void onTick(long millisUntilFinished){// 计时过程显示     
        	getcode_btn.setClickable(false);   
        	getcode_btn.setBackgroundResource(R.drawable.btn_getcode3);
        	getcode_btn.setText("("+millisUntilFinished /1000+")秒后重试");    
        }   
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
	}
}
