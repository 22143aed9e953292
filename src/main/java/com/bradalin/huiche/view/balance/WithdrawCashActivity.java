/*
 * Lets a logged-in user request a cash withdrawal of up to the balance passed in the "income"
 * extra. onCreate fills the bank spinner from R.array.banklist, shows the maximum in the amount
 * hint and runs LoadBankTask to prefill a bank account saved for the user's group. Submitting runs
 * checkForm, which stops at the first failing field with a toast and focus on that field; when all
 * pass, a progress dialog is shown and WithTask posts every field to InfoApi.incomeDrawal. Success
 * toasts and closes the screen, while failure toasts and leaves the form as entered. The spinner
 * position doubles as the bank id both when prefilling and when sending.
 */
package com.bradalin.huiche.view.balance;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.bradalin.huiche.R;
import com.bradalin.huiche.api.InfoApi;
import com.bradalin.huiche.application.MyApplication;
import com.bradalin.huiche.core.BaseActivity;
import com.bradalin.huiche.util.ToastUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class WithdrawCashActivity extends BaseActivity implements OnClickListener{


	private EditText card;
	private EditText name;
	private Spinner bank;
	private EditText bank2;
	private EditText idnumber;
	private TextView submit;
	WithTask task;
	
	private EditText price;
	private ImageView mLeftIcon;
	private ImageView mRightIcon;
	private TextView mTitleTextView;
	private MyApplication my;
	private LayoutInflater inflater;
	String[] banks;
	ArrayAdapter<String> adapter;
	protected ProgressDialog progressDialog;
	
	/**
	 * Set inside initActionBar, which onCreate calls before building the hint, so the hint shows
	 * the passed balance; without the extra it stays 0.
	 */
	double income=0;
	private void initActionBar() {

		final ActionBar actionBar = getSupportActionBar();
		inflater = LayoutInflater.from(this);
		View actionBarButtons = inflater.inflate(R.layout.actionbar_layout,
				new LinearLayout(this), false);
		actionBar.setCustomView(actionBarButtons);
		income=this.getIntent().getDoubleExtra("income", 0);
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
		mTitleTextView.setText("提现申请");

		mLeftIcon.setVisibility(View.VISIBLE);
		mTitleTextView.setVisibility(View.VISIBLE);

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.withdraw_cash);
		initActionBar();
		card=(EditText)findViewById(R.id.card);
		name=(EditText)findViewById(R.id.name);
		idnumber=(EditText)findViewById(R.id.idnumber);
		bank=(Spinner)findViewById(R.id.bank);
		bank2=(EditText)findViewById(R.id.bank2);
		price=(EditText)findViewById(R.id.price);
		submit=(TextView)findViewById(R.id.submit);
		submit.setOnClickListener(this);
		my=(MyApplication) this.getApplication();
		// Items are added in array order, so spinner position i is banks[i]; the saved bank id and
		// the id sent by WithTask both rely on this.
		adapter=new ArrayAdapter<String>(this,R.layout.simple_spinner_item2);
		banks=getResources().getStringArray(R.array.banklist);
		for(int i=0;i<banks.length;i++){
			adapter.add(banks[i]);
		}
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		bank.setAdapter(adapter);
		// Starts on entry 0, which checkForm refuses, so the user must pick another bank.
		bank.setSelection(0, true);
		// With an income of 150.5 the hint reads "您最多可提150.5元".
		price.setHint("您最多可提"+income+"元");
		new LoadBankTask().execute();
	}

	@Override
	public void onClick(View v) {
		if(checkForm()){
		progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setMessage("正在提交数据!");
		progressDialog.show();
		task = new WithTask();
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
				(Void) null);
		}
	}
	
	private boolean checkForm(){
		// Stays false unless every check below passes.
		boolean flag=false;
		if(!this.checkFiled(card)){
			
			ToastUtil.toast(this, "请输入卡号", 1);
			card.setFocusable(true);
			card.requestFocus();
		}else if(!this.checkFiled(name)){
			
			ToastUtil.toast(this, "请输入姓名", 1);
			name.setFocusable(true);
			name.requestFocus();
		}else if(!this.checkFiled(idnumber)){
			
			ToastUtil.toast(this, "请输入身份证号", 1);
			idnumber.setFocusable(true);
			idnumber.requestFocus();
		}else if(bank.getSelectedItemPosition()==0){
			
			ToastUtil.toast(this, "请输入开户行", 1);
			bank.setFocusable(true);
			bank.requestFocus();
		}else if(!this.checkFiled(bank2)){
			
			ToastUtil.toast(this, "请输入开户行支行", 1);
			bank2.setFocusable(true);
			bank2.requestFocus();
		}else if(!this.checkFiled(price)||!price.getText().toString().matches(".*\\d.*")){
			// under numberDecimal the only text that is no number is a lone "." (it has no digit)
			
			ToastUtil.toast(this, "请输入金额", 1);
			price.setFocusable(true);
			price.requestFocus();
		}else{
			// An amount equal to the balance is accepted; e.g. income 100 with 120 entered is
			// refused, while 100 is allowed.
			if(Double.parseDouble(price.getText().toString())>income){
				 ToastUtil.toast(this, "输入金额不能超过您的帐户余额!", 1);
				 price.setFocusable(true);
				 price.requestFocus();
				 
			 }else if(Double.parseDouble(price.getText().toString())<0){
				 ToastUtil.toast(this, "输入金额不能小于0!", 1);
				 price.setFocusable(true);
				 price.requestFocus();
			 }else{
			flag=true;}
		}
		return flag;
	}
	
	 /**
	  * Only null or zero-length text counts as missing; spaces alone count as filled.
	  */
	 private boolean checkFiled(EditText editText) {
		 if (editText.getText() == null || editText.getText().length() < 1)
	            return false;
	        return true;
	    }
	private class LoadBankTask extends AsyncTask<Void, Void, Boolean> {
		com.bradalin.huiche.api.Result rs =null;
		@Override
		protected Boolean doInBackground(Void... params) {
			// Uses the logged-in user's group to look up the account saved for it.
			String groupid=""+my.getLoginUser().groupid;
			rs=InfoApi.incomeBank(groupid);
			return rs.isSuccess();
		}
		
		@Override
		protected void onPostExecute(final Boolean result) {
			// nothing saved can be read when the call failed: the form stays empty
			if(!result)
				return;
			JSONObject js=rs.getDataJSON();
			try {
				// An empty flag means no saved account, and the form is left as it was.
				String flag=js.getString("flag");
				// prefill the form with the saved bank account
				if(!flag.isEmpty()){
					JSONObject obj=js.getJSONObject("bankinfo");
					String bankBranch=obj.getString("bankbranch");
					String bankNo=obj.getString("bankno");
					String holderName=obj.getString("name");
					String cardno=obj.getString("cardno");
					String bankid=obj.getString("bank");
					String bankName="";
					// The saved bank is a numeric id used as an index into banks, e.g. "3" selects
					// banks[3] and spinner position 3.
					if(!bankid.isEmpty()){
						
						bankName=banks[Integer.parseInt(bankid)];
					}
					// Every value is read before any field is set, so a missing key throws before
					// anything is filled and the form stays untouched.
					card.setText(bankNo);
					name.setText(holderName);
					idnumber.setText(cardno);
					if(!bankid.isEmpty()){
						bank.setSelection(Integer.parseInt(bankid), true);
					}
					bank2.setText(bankBranch);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			super.onPostExecute(result);
		}
	}
	
	public class WithTask extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Void... params) {
			
			String groupid=""+my.getLoginUser().groupid;

			String bankno=card.getText().toString();
			String bankbranch=bank2.getText().toString();
			String id=idnumber.getText().toString();
			
			String cash=price.getText().toString();
			String holderName=name.getText().toString();
			// Sent as text, matching the numeric id format LoadBankTask reads back.
			int bankIndex=bank.getSelectedItemPosition();
			com.bradalin.huiche.api.Result rs=InfoApi.incomeDrawal(groupid, bankno, bankIndex+"", bankbranch, holderName, id, cash);
			return rs.isSuccess();
		}

		@Override
		protected void onCancelled() {
			task = null;
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(final Boolean result) {
			if(result){
				ToastUtil.toast(WithdrawCashActivity.this, "提交成功", 1);
				// Closes the screen only on success; a failure keeps the entered data for another
				// attempt.
				WithdrawCashActivity.this.finish();
			}else{
				ToastUtil.toast(WithdrawCashActivity.this, "提交失败，请重试！", 1);
			}
			super.onPostExecute(result);
			// The dialog is created in onClick just before this task starts.
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			// Cleared once the submission finishes, whatever its result.
			task = null;
		}
	}
}
