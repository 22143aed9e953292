/*
 * Shows an order's quoted prices and lets the user change the price for each insurer plan and save
 * it. onCreate sets up the custom action bar, shows a progress dialog and starts GetPriceTask,
 * which fetches the order by itid. When that task finishes, it fills the header images and text,
 * adds one rebate row per "rebate" entry to tableLayout, and adds one editable plan row per "set"
 * entry to listprice. Each plan row checks the typed price against a floor and a ceiling computed
 * from its own prices, turns it red when out of range, and is kept in selectView while its
 * checkbox is ticked. The save button checks selectView and starts SavePriceTask, which sends the
 * ticked rows through TaskApi.priceUpdate and closes the screen on success.
 */
package com.bradalin.huiche.view.order;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.bradalin.huiche.R;
import com.bradalin.huiche.api.Result;
import com.bradalin.huiche.api.TaskApi;
import com.bradalin.huiche.application.MyApplication;
import com.bradalin.huiche.core.BaseActivity;
import com.bradalin.huiche.core.ChangeValueDialog;
import com.bradalin.huiche.entity.Acting;
import com.bradalin.huiche.util.AsyncImageLoader;
import com.bradalin.huiche.util.AsyncImageLoader.ImageCallback;
import com.bradalin.huiche.util.ImageUtil;
import com.bradalin.huiche.util.ToastUtil;
import com.bradalin.huiche.view.ImgShowActivity;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is the click listener for the mtd header and the save button. Each task is held in
 * a field, and a new one starts only while that field is null.
 */
public class PriceUpdateActivity extends BaseActivity implements
		OnClickListener {
	private TextView mTitleTextView;
	private ImageView mLeftIcon;
	private ImageView mRightIcon;
	private LayoutInflater inflater;
	private MyApplication my;
	protected ProgressDialog progressDialog;
	/**
	 * onCreate overwrites this from the intent, using 1 when the extra is absent.
	 */
	private int aqid = 3;// 活动列表下标
	private LinearLayout mtd;
	private ImageView btn12;
	private LinearLayout mtd2;
	private TextView itidView;
	private String itid;
	private TableLayout tableLayout;
	private ImageView head;
	private ImageView imgz;
	private TextView name;

	/**
	 * Always gives two decimals, for example 325 becomes "325.00" and 0.5 becomes "0.50".
	 */
	DecimalFormat df = new DecimalFormat("######0.00");

	private EditText editText2;
	private LinearLayout listprice;
	private TextView btn_saveupdate;

	ChangeValueDialog selectDialog;

	/**
	 * The activity itself, used when the save branch has to build a new progress dialog.
	 */
	Context context;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.price_update);
		ActionBar actionBar = getSupportActionBar();

		inflater = LayoutInflater.from(this);
		context = this;

		// getStringExtra gives null when the extra is missing, and that null is passed unchanged
		// to both API calls.
		try {
			itid = getIntent().getStringExtra("itid"); // 订单id
		} catch (Exception e) {
			e.printStackTrace();
		}
		View actionBarButtons = inflater.inflate(R.layout.actionbar_layout, // 获取自定义标题栏布局
				new LinearLayout(this), false);
		actionBar.setCustomView(actionBarButtons);// 应用自定义标题栏
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setDisplayShowHomeEnabled(false);
		mLeftIcon = (ImageView) findViewById(R.id.iv_left_icon);// 获取返回图标
		mRightIcon = (ImageView) findViewById(R.id.iv_right_icon);// 获取添加图标
		mLeftIcon.setImageResource(R.drawable.btn_back);// 设置返回图标
		mLeftIcon.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		mTitleTextView = (TextView) findViewById(R.id.tv_title);
		mTitleTextView.setText("修改报价");

		mLeftIcon.setVisibility(View.VISIBLE);
		mTitleTextView.setVisibility(View.VISIBLE);

		// This dialog stays up until GetPriceTask finishes, and the same object is reused later
		// for the saving message.
		progressDialog = new ProgressDialog(PriceUpdateActivity.this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setMessage("正在获取数据!");
		progressDialog.show();

		aqid = this.getIntent().getIntExtra("aqid", 1); // 注意这里接收了传值过来的id
		setLinsten();

		// onPostExecute runs on the main thread only after onCreate returns, so the views and
		// selectView assigned below are ready before the task fills them.
		if (getTask == null) {
			getTask = new GetPriceTask();
			getTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
					new Void[] { null });
		}

		head = (ImageView) findViewById(R.id.head);
		name = (TextView) findViewById(R.id.name);
		imgz = (ImageView) findViewById(R.id.imgz);
		itidView = (TextView) findViewById(R.id.itid);
		listprice = (LinearLayout) findViewById(R.id.listprice);
		btn_saveupdate = (TextView) findViewById(R.id.btn_saveupdate);
		btn_saveupdate.setOnClickListener(this);

		// Must exist before any plan row is built, because each row's checkbox listener adds to
		// and removes from this list.
		selectView = new ArrayList<TextView[]>();
		my = (MyApplication) getApplication();
	}

	/**
	 * 获取展开区域和返佣表格，并设置展开区域的点击事件
	 */
	private void setLinsten() {
		// mtd is the tappable header, mtd2 the area it opens and closes, and btn12 the arrow that
		// shows which state it is in. tableLayout must be found here, before GetPriceTask adds
		// rebate rows to it.
		mtd = (LinearLayout) findViewById(R.id.mtd);
		mtd2 = (LinearLayout) findViewById(R.id.mtd2);
		btn12 = (ImageView) findViewById(R.id.btn12);
		mtd.setOnClickListener(this);

		tableLayout = (TableLayout) findViewById(R.id.tableLayout);

		LinearLayout listprice = (LinearLayout) findViewById(R.id.listprice);
	}

	/**
	 * Each entry is {null, list price view, typed price view, margin view}. The checkbox listener
	 * of the row that created it shares the same array, and the margin view's tag holds that
	 * plan's aqid as an Integer.
	 */
	private List<TextView[]> selectView;
	/**
	 * Each row's text watcher writes this, but the save branch recomputes it from text colours.
	 * Saving therefore depends only on which ticked rows are red at that moment.
	 */
	boolean isCheck = true;

	@Override
	public void onClick(View view) {
		// Toggles mtd2 with a fade animation and switches the arrow image between down and up.
		if (view.getId() == mtd.getId()) {
			if (mtd2.getVisibility() == View.VISIBLE) {
				Animation alphaAnimation = AnimationUtils.loadAnimation(this,
						R.anim.dan_out);
				mtd2.startAnimation(alphaAnimation);
				btn12.setImageResource(R.drawable.btn_jiantou_d);
				mtd2.setVisibility(View.GONE);
			} else {
				Animation alphaAnimation = AnimationUtils.loadAnimation(this,
						R.anim.dan_in);
				mtd2.startAnimation(alphaAnimation);
				btn12.setImageResource(R.drawable.btn_jiantou_u);
				mtd2.setVisibility(View.VISIBLE);
			}
		} else if (view.getId() == btn_saveupdate.getId()) {
			// 保存修改价格; any checked row still red blocks it, not only the row edited last
			isCheck = true;
			// A single ticked row whose typed price is red makes isCheck false, for example two
			// ticked rows with one of them red.
			for (TextView[] v : selectView)
				isCheck &= v[2].getCurrentTextColor() != Color.RED;
			if (selectView.size() == 0) {
				ToastUtil.toast(this, "没有选择要保存的保险公司报价计划", 1);
			} else if (!isCheck) {
				ToastUtil.toast(my, "数据有误,不能提交,请修改红色字体部分的错误.",
						1);

			} else {
				if (null == progressDialog) {
					progressDialog = new ProgressDialog(context);
					progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				}
				progressDialog.setMessage("正在保存报价!");
				progressDialog.show();
				// While a save is running, further taps only show the dialog again. onPostExecute
				// resets saveTask, so a failed save can be tried again.
				if (saveTask == null) {
					saveTask = new SavePriceTask();
					saveTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
							new Void[] { null });
				}
			}
		}

	}

	/**
	 * 输入的返佣超出范围时
	 */
	private void showDialog() {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("消息")
				.setIcon(android.R.drawable.stat_notify_error);
		builder.setMessage("你输入的返佣已超出范围，请改正");

		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {}
		});

		AlertDialog dialog = builder.create();
		dialog.show();
	}

	SavePriceTask saveTask;

	/**
	 * Builds one Acting per ticked row on a background thread and sends them all in one request.
	 * Prices are converted from yuan with two decimals back to whole cents.
	 */
	public class SavePriceTask extends AsyncTask<Void, Void, Boolean> {
		Result rs;

		@Override
		protected Boolean doInBackground(Void... arg0) {
			List<Acting> list = new ArrayList<Acting>();
			for (TextView[] v : selectView) {
				Acting act = new Acting();
				// The aqid that GetPriceTask stored as the margin view's tag, so each Acting
				// refers to its own plan.
				Integer rowAqid = (Integer) v[3].getTag();
				act.aqid = rowAqid + "";
				act.djmoney = "0";
				// 定损的钱
				act.dsmoney = Math.round(Double.valueOf(v[3].getText()
						.toString()) * 100) + "";
				// Rounding after multiplying by 100 avoids float truncation. A typed 360.00
				// becomes "36000", and a margin of 35.00 becomes "3500" in dsmoney above.
				act.userprice = Math.round(Double.valueOf(v[2].getText()
						.toString()) * 100) + "";
				list.add(act);
			}
			// The group id comes from the logged-in user kept in MyApplication.
			rs = TaskApi.priceUpdate(itid,
					my.getLoginUser().groupid + "", list);
			return rs.isSuccess();
		}

		@Override
		protected void onPostExecute(final Boolean result) {
			super.onPostExecute(result);
			// Dismissed on both outcomes, and the screen closes only when the server reports
			// success.
			progressDialog.dismiss();
			if (result) {
				ToastUtil.toast(PriceUpdateActivity.this, "修改成功!",
						1);
				finish();
			} else {
				ToastUtil.toast(PriceUpdateActivity.this, "修改失败!",
						1);
			}
			saveTask = null;
		}

	}

	GetPriceTask getTask;

	/**
	 * Fetches the order on a background thread, then builds the whole screen from the JSON data on
	 * the main thread in onPostExecute.
	 */
	public class GetPriceTask extends AsyncTask<Void, Void, Boolean> {
		Result rs;

		@Override
		protected Boolean doInBackground(Void... params) {
			// rs is kept as a field so onPostExecute can read getDataJSON from the same result.
			rs = TaskApi.priceGet(itid);
			if (rs.isSuccess()) {
				return true;
			}
			return false;
		}

		@SuppressWarnings("unused")
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (result) {
				// The layout expects "base" with head image, photo, name and itid, a "rebate"
				// array and a "set" array. A missing key throws JSONException and stops filling,
				// but rows already added stay on screen.
				JSONObject json = rs.getDataJSON();
				try {
					JSONObject base = json.getJSONObject("base");
					String headurl = base.getString("headurl");

					// When loadDrawable returns a drawable it is shown at once. Otherwise the
					// callback sets the image whenever it runs.
					Drawable cachedImage = AsyncImageLoader.getInstance()
							.loadDrawable(headurl, head,
									new ImageCallback() {
										public void imageLoaded(
												Drawable imageDrawable,
												ImageView imageView,
												String imageUrl) {
											imageView.setImageBitmap(ImageUtil
													.drawableToBitmap(imageDrawable));
											Log.i("加载图片", imageUrl);
										}
									});
					if (cachedImage != null) {
						head.setImageBitmap(ImageUtil
								.drawableToBitmap(cachedImage));
					}
					// final so both click listeners can pass it to ImgShowActivity as picName and
					// oldPicName.
					final String imgzurl = base.getString("imgz");
					Drawable cachedImage2 = AsyncImageLoader.getInstance()
							.loadDrawable(imgzurl, imgz,
									new ImageCallback() {
										public void imageLoaded(
												Drawable imageDrawable,
												ImageView imageView,
												String imageUrl) {
											imgz.setImageBitmap(ImageUtil
													.drawableToBitmap(imageDrawable));
											imgz.setOnClickListener(new OnClickListener() {
												@Override
												public void onClick(View v) {
													Intent i = new Intent();
													i.setClass(
															PriceUpdateActivity.this,
															ImgShowActivity.class);
													i.putExtra("picName",
															imgzurl);
													i.putExtra("oldPicName",
															imgzurl);
													startActivity(i);
												}
											});
											Log.i("加载图片", imageUrl);
										}
									});
					if (cachedImage2 != null) {
						imgz.setImageBitmap(ImageUtil
								.drawableToBitmap(cachedImage2));
						imgz.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								Intent i = new Intent();
								i.setClass(PriceUpdateActivity.this,
										ImgShowActivity.class);
								i.putExtra("picName", imgzurl);
								i.putExtra("oldPicName", imgzurl);
								startActivity(i);
							}
						});
					}
					name.setText(base.getString("name"));
					itidView.setText(base.getString("itid"));

					// Read-only rows that show each insurer's two rebate figures in tableLayout.
					JSONArray rebate = json.getJSONArray("rebate");

					for (int i = 0; i < rebate.length(); i++) {
						JSONObject js = rebate.getJSONObject(i);
						View row = inflater.inflate(R.layout.price_update_item,
								new LinearLayout(PriceUpdateActivity.this),
								false);

						((TextView) row.findViewById(R.id.iname)).setText(js
								.getString("insname"));
						((TextView) row.findViewById(R.id.isb)).setText(js
								.getString("dsrebate"));
						((TextView) row.findViewById(R.id.ijb)).setText(js
								.getString("djrebate"));

						tableLayout.addView(row);
					}
					JSONArray set = json.getJSONArray("set");

					// One editable row per plan, each with its own closures over that plan's
					// prices and views.
					for (int i = 0; i < set.length(); i++) {
						final JSONObject js = set.getJSONObject(i);
						final View row = inflater.inflate(
								R.layout.price_update_item2,
								new LinearLayout(PriceUpdateActivity.this),
								false);
						final CheckBox checkBox1 = (CheckBox) row
								.findViewById(R.id.checkBox123);
						final TextView intfaceprice = (TextView) row
								.findViewById(R.id.intfaceprice);
						final EditText carprice = (EditText) row
								.findViewById(R.id.carprice);
						final TextView myprice = (TextView) row
								.findViewById(R.id.myprice);
						final TextView qujianfanwei = (TextView) row
								.findViewById(R.id.qujianfanwei);
						final TextView zuiprice = (TextView) row
								.findViewById(R.id.zuiprice);
						ImageView inslogo = (ImageView) row
								.findViewById(R.id.inslogo);
						TextView insname = (TextView) row
								.findViewById(R.id.insname);

						// getInt autoboxes to Integer, and SavePriceTask casts the tag back to
						// Integer.
						myprice.setTag(js.getInt("aqid"));

						// 同一行的选中项使用同一个数组，以便能从已选列表中移除
						final TextView[] act = new TextView[] { null,
								intfaceprice, carprice,
								myprice };
						checkBox1
								.setOnCheckedChangeListener(new OnCheckedChangeListener() {
									@Override
									public void onCheckedChanged(
											CompoundButton buttonView,
											boolean isChecked) {
										if (isChecked) {

											// The contains check stops the same row from being
											// added twice when the checkbox is ticked again.
											if (!selectView.contains(act)) {
												selectView.add(act);
											}
										} else {
											if (selectView.contains(act)) {
												selectView.remove(act);
											}
										}
									}
								});

						insname.setText(js.getString("insname"));

						final String logo = js.getString("inslogo");
						Drawable cachedImage3 = AsyncImageLoader
								.getInstance().loadDrawable(logo, inslogo,
										new ImageCallback() {
											public void imageLoaded(
													Drawable imageDrawable,
													ImageView inslogo,
													String imageUrl) {
												inslogo.setImageBitmap(ImageUtil
														.drawableToBitmap(imageDrawable));
												Log.i("加载图片", imageUrl);
											}
										});
						if (cachedImage3 != null) {
							inslogo.setImageBitmap(ImageUtil
									.drawableToBitmap(cachedImage3));
						}

						final int iid = js.getInt("iid");

						final double dsrebate = js.getDouble("dsrebate"); // 定损返佣
						final double djrebate = js.getDouble("djrebate"); // 定价返佣

						final double ccprice = js.getDouble("ccprice");
						final double mprice = js.getDouble("mprice");// 门市价

						final double msprice = js.getDouble("msprice");// 定损价
						final double mjprice = js.getDouble("mjprice");// 定价

						// Prices arrive in cents and rebates are divided by a further 100. With
						// msprice 10000, mjprice 20000, ccprice 5000, djrebate 10, dsrebate 5 and
						// mprice 40000, the list price is 400.00 and the starting price is 350 -
						// 20 - 5 = 325.00.
						intfaceprice.setText(df.format(mprice / 100.00));
						carprice.setText(df
								.format((msprice + mjprice + ccprice) / 100.00
										- (djrebate * mjprice) / 10000.00
										- ((dsrebate * msprice)) / 10000.00));
						
						myprice.setText("0");
						// Shows the allowed range as floor-ceiling, for example "325.00-400.00 元"
						// with the numbers above.
						qujianfanwei.setText(df.format((msprice + mjprice + ccprice)
								/ 100.00 - (djrebate * mjprice) / 10000.00
								- ((dsrebate * msprice)) / 10000.00)+ "-" + df.format(mprice/ 100.00) + " 元");
						zuiprice.setText(df
								.format((msprice + mjprice + ccprice) / 100.00
										- (djrebate * mjprice) / 10000.00
										- ((dsrebate * msprice)) / 10000.00));

						carprice.addTextChangedListener(new TextWatcher(){  
						    @Override  
						    public void onTextChanged(CharSequence price, int start, int before, int count) {  
								// An empty field counts as zero, so a cleared field is checked
								// against the floor.
								if(price==null || price.toString().equals("")){
									price = "0";
								}
								//去除非数字字符
	                            price = price.toString().replaceAll("[^0-9.]","");
	                            
	                            // The "0" prefix lets an empty or leading-dot string parse, so ""
	                            // becomes 0 and ".5" becomes 0.5.
	                            Double pprice =Double.parseDouble("0" + price);
	                    		double lowerBound = (msprice + mjprice + ccprice)/ 100.00 - (djrebate * mjprice) / 10000.00
	                    				- ((dsrebate * msprice)) / 10000.00;

								double upperBound = mprice / 100.00;
	                            // The ceiling is checked first, then the colour is reset before
	                            // the floor check, so only the rule that currently fails leaves
	                            // the text red.
	                            if(pprice>upperBound){
	                            	ToastUtil.toast(my, "输入的金额超过上限,请修正", 1);
									carprice.setTextColor(Color.RED);
									isCheck = false;
	                            }else{
	                            	isCheck = true;
	                            	carprice.setTextColor(getResources().getColor(R.color.font_color1));
	                            	
	                            	// A price below the floor, such as 300 against 325.00, is
	                            	// flagged the same way as one above the ceiling.
	                            	if(pprice<lowerBound){
		                            	ToastUtil.toast(my, "输入的金额超过下限,请修正", 1);
										carprice.setTextColor(Color.RED);
										isCheck = false;
		                            }else{
		                            	isCheck = true;
		                            	carprice.setTextColor(getResources().getColor(R.color.font_color1));
		                            	
		                            	Double iprice = Double.valueOf(intfaceprice.getText()
												.toString());
										Double cprice = Double.valueOf(price
												.toString());
										// The margin is the typed price minus the floor, for
										// example 360 - 325.00 = "35.00". It changes only while
										// the price is within range.
										myprice.setText(df.format(cprice
												- ((msprice + mjprice + ccprice)
														/ 100.00 - (djrebate * mjprice)
													/ 10000.00 - ((dsrebate * msprice)) / 10000.00)));
		                            }
	                            }

						    }  
						    @Override  
						    public void beforeTextChanged(CharSequence s, int start,  
						            int count, int after) {  
						    }  
						    @Override  
						    public void afterTextChanged(Editable edit) {  
								Log.i("tax", edit.toString());
						    }  
						}); 
						// Each row has its own arrow that opens and closes that row's detail area,
						// the same way mtd works.
						final ImageView jiantou = (ImageView) row
								.findViewById(R.id.jiantou);
						// 详细信息区域
						final LinearLayout xiangxi = (LinearLayout) row
								.findViewById(R.id.xiangxi);
						jiantou.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								if (xiangxi.getVisibility() == View.VISIBLE) {
									Animation alphaAnimation = AnimationUtils
											.loadAnimation(
													PriceUpdateActivity.this,
													R.anim.dan_out);
									xiangxi.startAnimation(alphaAnimation);
									jiantou.setImageResource(R.drawable.btn_jiantou_d);
									xiangxi.setVisibility(View.GONE);
								} else {
									Animation alphaAnimation = AnimationUtils
											.loadAnimation(
													PriceUpdateActivity.this,
													R.anim.dan_in);
									xiangxi.startAnimation(alphaAnimation);
									jiantou.setImageResource(R.drawable.btn_jiantou_u);
									xiangxi.setVisibility(View.VISIBLE);
								}
							}
						});

						listprice.addView(row);
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			// Runs whether or not the fetch or the parsing succeeded. Clearing getTask afterwards
			// lets a later fetch start.
			if (progressDialog != null)
				progressDialog.dismiss();
			getTask = null;
		}
	}

	int i = 0;

}
