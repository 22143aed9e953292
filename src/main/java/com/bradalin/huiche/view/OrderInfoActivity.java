/*
 * Shows the nine-step progress of one insurance task as a column of rows, built once in onCreate
 * and repainted from the server each time the activity resumes. onResume shows a spinner and
 * starts ProTask. ProTask fetches progress on a pool thread and keeps the JSON in the shared json
 * field. Back on the UI thread it marks each row as done, current or pending. The current row gets
 * a JumpOnclick carrying its step index, which opens the matching screen with the task id itid and
 * the order id oid.
 */
package com.bradalin.huiche.view;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.bradalin.huiche.R;
import com.bradalin.huiche.api.Result;
import com.bradalin.huiche.api.TaskApi;
import com.bradalin.huiche.core.BaseActivity;
import com.bradalin.huiche.util.ToastUtil;
import com.bradalin.huiche.view.order.DeliveryActivity;
import com.bradalin.huiche.view.order.PriceUpdateActivity;
import com.bradalin.huiche.view.order.WaitActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderInfoActivity extends BaseActivity implements
		OnClickListener {
	private ImageView mLeftIcon, mRightIcon;
	private TextView mTitleTextView;
	private LayoutInflater inflater;
	/**
	 * Rows in step order: index i here matches title[i], status[i] and JumpOnclick index i, so all
	 * three must stay nine long and aligned.
	 */
	List<View> views = new ArrayList<View>(9);
	/**
	 * itid comes from the "taskid" extra; oid stays null until the first successful refresh sets
	 * it.
	 */
	String itid,oid;
	JSONObject json;
	LinearLayout jindu;
	ProgressDialog progressDialog;
	/**
	 * Texts for pending rows; only indexes 0 to 7 are used, since the last step gets its own fixed
	 * text.
	 */
	String[] status = new String[] { "未选择险种", "未上传行驶证", "等待系统报价", "等待您的报价",
			"查看报价并支付", "未填写投保人信息", "未上传身份证", "已出单，请注意查收", "完成" };
	String[] title = new String[] { "选择险种信息", "上传行驶证", "等待系统报价", "修改报价", "支付",
			"填写投保信息", "上传身份证信息", "核保", "出单" };

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.order_info);
		itid = getIntent().getStringExtra("taskid");
		jindu = (LinearLayout) findViewById(R.id.jindu);
		inflater = LayoutInflater.from(this);
		// Rows are built once and only restyled by ProTask, which starts in onResume after this,
		// so views always holds nine rows before any refresh.
		for (int i = 0; i < 9; i++) {
			// Inflating against a throwaway LinearLayout with attachToRoot false gives the row
			// layout params without attaching it; it is added to jindu below.
			View view = inflater.inflate(R.layout.order_item,
					new LinearLayout(this), false);
			TextView text = (TextView) view.findViewById(R.id.textView1);
			text.setText(title[i]);

			views.add(view);
			jindu.addView(view);
		}
		initActionBar();
	}

	private void initActionBar() {
		ActionBar actionBar = getSupportActionBar();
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
		mTitleTextView.setText("投保进度");
		mLeftIcon.setVisibility(View.VISIBLE);
		mTitleTextView.setVisibility(View.VISIBLE);
	}

	/**
	 * Click target for a step row; index is the zero-based step and picks the screen to open.
	 */
	public class JumpOnclick implements OnClickListener {

		int index = 10;

		JumpOnclick(int index) {
			this.index = index;

		}

		@Override
		public void onClick(View v) {
			Intent intent = null;
			// Indexes 7, 8 and any other value build no intent, so the click does nothing.
			switch (index) {
			case 0:
				intent = new Intent(OrderInfoActivity.this,
						SelectInsurcancActivity.class);
				break;
			case 1:
				intent = new Intent(OrderInfoActivity.this,
						UploadCarActivity.class);
				break;
			case 2:
				// For the third step this activity closes itself before the wait screen starts, so
				// going back from there does not return here.
				intent = new Intent(OrderInfoActivity.this, WaitActivity.class);
				intent.putExtra("step", 1);
				finish();
				break;
			case 3:
				intent=new Intent(OrderInfoActivity.this, PriceUpdateActivity.class);
				intent.putExtra("itid", itid);	
				break;
			case 4:
				intent  = new Intent(OrderInfoActivity.this, WaitPriceActivity.class);
				intent.putExtra("itid", itid);
				intent.putExtra("oid", oid);
				intent.putExtra("step", 2);
				break;
			case 5:
				intent = new Intent(OrderInfoActivity.this,DeliveryActivity.class);			
				intent.putExtra("oid", oid);
				intent.putExtra("itid", itid);
				break;
			case 6:			
				intent = new Intent(OrderInfoActivity.this, IdentityActivity.class);	
				intent.putExtra("itid", itid);
				break;	
			case 7:
			case 8:
			default:
				break;
			}
			// Every launched screen gets itid, oid and i=2 here, whatever the case; same-key puts
			// above are overwritten with the same values.
			if (intent != null) {
				intent.putExtra("itid", itid);
				intent.putExtra("oid", oid);
				intent.putExtra("i", 2);
				startActivity(intent);
			}
		}
	}

	@Override
	public void onClick(View v) {
	}

	@Override
	protected void onResume() {
		try {
			// Any exception while toggling the keyboard is swallowed, so the refresh below always
			// starts.
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			if (imm.isActive()) {
				imm.toggleSoftInput(
				InputMethodManager.SHOW_IMPLICIT,
						InputMethodManager.HIDE_NOT_ALWAYS);
			}
		} catch (Exception e) {

		}
		super.onResume();
		progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setMessage("正在刷新数据!");
		progressDialog.show();
		ProTask proTask = new ProTask();
		// Uses the shared thread pool rather than the serial executor, so each resume starts its
		// own fetch alongside any still running.
		proTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
				new Void[] { null });
	}

	public class ProTask extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Void... params) {
			// Blocking network call off the UI thread; only a successful result replaces the
			// shared json field.
			Result rs = TaskApi.progress(itid);
			boolean success = false;
			if (rs.isSuccess()) {
				json = rs.getDataJSON();
				success = true;
			}
			return success;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			if (result) {
				try {
					// Every key is read before any row is touched, so one missing key throws and
					// leaves all rows as the last refresh painted them.
					int progress = json.getInt("progress");
					String p1 = json.getString("p1");
					String p1t = json.getString("p1t");						
					
					String p2 = json.getString("p2");
					String p2t = json.getString("p2t");
					
					String p3 = json.getString("p3");
					String p3t = json.getString("p3t");
					
					String p4 = json.getString("p4");
					String p4t = json.getString("p4t");
					
					String p5= json.getString("p5");
					String p5t = json.getString("p5t");
					
					String p6 = json.getString("p6");
					String p6t = json.getString("p6t");
					
					String p7 = json.getString("p7");
					String p7t = json.getString("p7t");
					
					String p8 = json.getString("p8");
					String p8t = json.getString("p8t");
					
					String p9 = json.getString("p9");
					String p9t = json.getString("p9t");
					oid  = json.getString("oid");
			

					// Each pair is a step value and its time text; only the time text, index 1, is
					// shown below.
					List<String[]> steps = new ArrayList<String[]>(9);
					steps.add(new String[] { p1, p1t }); steps.add(new String[] { p2, p2t }); steps.add(new String[] { p3, p3t });
					steps.add(new String[] { p4, p4t }); steps.add(new String[] { p5, p5t }); steps.add(new String[] { p6, p6t });
					steps.add(new String[] { p7, p7t }); steps.add(new String[] { p8, p8t }); steps.add(new String[] { p9, p9t });

					for (int i = 0; i < steps.size(); i++) {
						View view = views.get(i);
						String[] step = steps.get(i);
						ImageView line = (ImageView) view
								.findViewById(R.id.imageView1);
						TextView time = (TextView) view
								.findViewById(R.id.textView2);
						ImageView icon = (ImageView) view
								.findViewById(R.id.imageView2);
						View vi = view.findViewById(R.id.step1);
						// a later step's time is hidden below; shown again once a refresh reaches it
						time.setVisibility(View.VISIBLE);
						// The absolute value of progress is the one-based current step. Example:
						// progress 5 marks i 0 to 3 done, i 4 current and i 5 to 8 pending.
						// Progress -8 marks i 0 to 6 done, each showing the failure text, and i 7
						// is made current by the -8 branch.
						if (i + 1 < Math.abs(progress) && progress != 22) {
							line.setImageResource(R.drawable.line1);
							icon.setImageResource(R.drawable.yes_lv);
							icon.setVisibility(View.VISIBLE);
							time.setText(step[1]);			
					
							if(progress==-8){
								time.setText("核保失败!");
							}
							time.setTextColor(Color.parseColor("#d0d0d0"));
							vi.setOnClickListener(null);
						} else if(i + 1==Math.abs(progress) && progress!=22 &&progress!=-8){
							line.setImageResource(R.drawable.line2);
							icon.setBackgroundResource(R.drawable.right_blue);
							icon.setVisibility(View.VISIBLE);
							time.setText(title[i]);
							time.setTextColor(Color.parseColor("#cc0000"));
							vi.setOnClickListener(new JumpOnclick(i));
						}else if((i + 1==8&&progress==-8)){
							line.setImageResource(R.drawable.line2);
							icon.setBackgroundResource(R.drawable.right_blue);
							icon.setVisibility(View.VISIBLE);
							time.setText(title[i]);
							time.setTextColor(Color.parseColor("#cc0000"));
							vi.setOnClickListener(new JumpOnclick(i));
						}else
						if(i + 1==2 &&progress==22){
							line.setImageResource(R.drawable.line2);
							icon.setBackgroundResource(R.drawable.right_blue);
							icon.setVisibility(View.VISIBLE);
							time.setText(title[i]);
							time.setTextColor(Color.parseColor("#cc0000"));
							vi.setOnClickListener(new JumpOnclick(i));
						}
						
						else {
							// Pending row: no icon, no time text and no click handler.
							line.setImageResource(R.drawable.line2);
							icon.setImageResource(R.drawable.right_blue);
							icon.setVisibility(View.GONE);
							if(i==8){
								time.setText("未完成");
								time.setTextColor(Color.parseColor("#d0d0d0"));
							}else{
								time.setText(status[i]);
								time.setTextColor(Color.parseColor("#d0d0d0"));
							}	
							time.setTextColor(Color.parseColor("#cc0000"));
							time.setVisibility(View.GONE);
							vi.setOnClickListener(null);
						}
					
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				// On a failed fetch the rows keep whatever the previous refresh painted.
				ToastUtil.toast(OrderInfoActivity.this, "获取数据失败", 1);
			}
		}
	}

}
