/*
 * Runs the upload screen in two steps. Tapping a photo opens choosePhoto, and onActivityResult
 * turns the request code into a side and a file path and starts UploadTask. UploadTask uploads the
 * file, keeps the returned URL in urls[side] and shows a reduced preview. Saving needs both URLs,
 * and for type "1" the typed city must exactly equal a name in the city table; SaveTask then calls
 * saveCarInfo, records the city with insertCity on success and finishes.
 */
package com.bradalin.huiche.view;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ImageView;

import com.bradalin.huiche.R;
import com.bradalin.huiche.api.InfoApi;
import com.bradalin.huiche.api.Result;
import com.bradalin.huiche.application.MyApplication;
import com.bradalin.huiche.core.BaseActivity;
import com.bradalin.huiche.util.City;
import com.bradalin.huiche.util.ToastUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Step 2 上传行驶证: photos of the driving licence's front and back (camera or gallery), each
 * uploaded at once, then the owner's phone and city, saved with saveCarInfo type "1" for the
 * "itid" extra. IdentityActivity reuses it for the ID card.
 */
public class UploadCarActivity extends BaseActivity implements OnClickListener {

	/** "1" driving licence (with phone and city), "2" ID card; title is the action bar's. */
	protected String type = "1";
	protected String title = "上传行驶证";
	/**
	 * Index 0 is the front and 1 the back, the same side index that urls and the tasks use.
	 */
	private ImageView[] photos = new ImageView[2];
	/** The uploaded pictures' URLs, front and back; null until uploaded. */
	private String[] urls = new String[2];
	/** File the camera writes the photo being taken into. */
	private String cameraPath;
	private EditText phone;
	private AutoCompleteTextView city;
	/**
	 * Read from the starting intent and passed to saveCarInfo unchanged.
	 */
	private String itid;
	private MyApplication my;
	/**
	 * Created anew for each upload and save, and dismissed by that task's onPostExecute.
	 */
	protected ProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.upload_car);
		// title is read here, so a subclass has to set it in its constructor.
		ScreenHelper.initActionBar(this, title);
		my = (MyApplication) getApplication();
		itid = getIntent().getStringExtra("itid");
		photos[0] = (ImageView) findViewById(R.id.upload_front);
		photos[1] = (ImageView) findViewById(R.id.upload_back);
		photos[0].setOnClickListener(this);
		photos[1].setOnClickListener(this);
		findViewById(R.id.upload_save).setOnClickListener(this);
		phone = (EditText) findViewById(R.id.upload_phone);
		city = (AutoCompleteTextView) findViewById(R.id.upload_city);
		city.setAdapter(new CityAdapter());
		// A tap shows the list even before enough has been typed, which AutoCompleteTextView
		// otherwise waits for.
		city.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v == photos[0] || v == photos[1]) {
			choosePhoto(v == photos[0] ? 0 : 1);
		} else if (v == city) {
			city.showDropDown();
		} else {
			// The save button is the only other view wired to this listener.
			save();
		}
	}

	/** Request codes: side (0 front, 1 back) for the camera, side + 2 for the gallery. */
	private void choosePhoto(final int side) {
		new AlertDialog.Builder(this).setItems(new String[] { "拍照", "从相册选择" },
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (which == 0) {
							// The path is kept in a field because the camera writes to the file
							// named by EXTRA_OUTPUT, and onActivityResult must find it there; the
							// timestamp makes each shot a new file.
							cameraPath = new File(Environment.getExternalStorageDirectory(),
									"huiche_" + System.currentTimeMillis() + ".jpg").getPath();
							Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
							intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(cameraPath)));
							startActivityForResult(intent, side);
						} else {
							startActivityForResult(new Intent(Intent.ACTION_PICK,
									MediaStore.Images.Media.EXTERNAL_CONTENT_URI), side + 2);
						}
					}
				}).show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode != RESULT_OK) {
			return;
		}
		// Example: the back side picked from the gallery is request 3, so path comes from the
		// picked Uri and the side is 3 % 2 = 1; a camera request, 0 or 1, uses cameraPath.
		String path = requestCode < 2 ? cameraPath : ScreenHelper.pathOf(this, data.getData());
		progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setMessage("正在上传图片!");
		progressDialog.show();
		new UploadTask(requestCode % 2, path).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
	}

	private void save() {
		String phoneText = null, cityName = null;
		// Both URLs must be set, which only a successful UploadTask does.
		if (urls[0] == null || urls[1] == null) {
			ToastUtil.toast(this, "请先上传正反两面的照片", 1);
			return;
		}
		if ("1".equals(type)) {
			cityName = city.getText().toString().trim();
			if (!isCity(cityName)) {
				ToastUtil.toast(this, "请选择正确的城市", 1);
				return;
			}
			// The phone is taken as typed, without checks; for type "2" both phone and city stay
			// null.
			phoneText = phone.getText().toString();
		}
		progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setMessage("正在保存!");
		progressDialog.show();
		new SaveTask(phoneText, cityName).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
	}

	private boolean isCity(String name) {
		// The name is used as the search keyword and must then equal a result exactly, so text
		// that matches cities only by pinyin or only in part is rejected.
		for (City c : my.helper.getResultCityList(name)) {
			if (c.getName().equals(name)) {
				return true;
			}
		}
		return false;
	}

	/** City names for keyword: the whole table with the recent ones first, or those matching it by name or pinyin. */
	private List<String> cityNames(String keyword) {
		List<String> names = new ArrayList<String>();
		if (keyword.length() == 0) {
			names.addAll(my.helper.hisCityInit());
		}
		// Example: recent [A] and table [B, A, C] give [A, B, C]; contains keeps a recent city
		// from showing twice.
		for (City c : keyword.length() == 0 ? my.helper.getCityList() : my.helper.getResultCityList(keyword)) {
			if (!names.contains(c.getName())) {
				names.add(c.getName());
			}
		}
		return names;
	}

	/** The city choices, filtered through the city table instead of by prefix. */
	private class CityAdapter extends ArrayAdapter<String> {

		CityAdapter() {
			super(UploadCarActivity.this, android.R.layout.simple_dropdown_item_1line, cityNames(""));
		}

		@Override
		public Filter getFilter() {
			return new Filter() {
				@Override
				protected FilterResults performFiltering(CharSequence constraint) {
					FilterResults results = new FilterResults();
					// Filter runs this on a worker thread, so the table queries stay off the UI
					// thread; publishResults then swaps the adapter's items on the UI thread.
					List<String> names = cityNames(constraint == null ? "" : constraint.toString().trim());
					results.values = names;
					results.count = names.size();
					return results;
				}

				@SuppressWarnings("unchecked")
				@Override
				protected void publishResults(CharSequence constraint, FilterResults results) {
					clear();
					addAll((List<String>) results.values);
				}
			};
		}
	}

	private class UploadTask extends AsyncTask<Void, Void, Result> {
		int side;
		String path;

		UploadTask(int side, String path) {
			this.side = side;
			this.path = path;
		}

		@Override
		protected Result doInBackground(Void... params) {
			return InfoApi.upload(path);
		}

		@Override
		protected void onPostExecute(Result rs) {
			progressDialog.dismiss();
			if (rs.isSuccess()) {
				// A failed upload leaves urls[side] and the preview as they were.
				urls[side] = rs.getData();
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;
				// This first decode only fills outWidth and outHeight and returns no bitmap.
				// Example: a photo 3000 pixels wide gives 3000 / 400 = 7, which the decoder rounds
				// down to 4, so the preview is 750 wide; anything under 400 wide gives 0, raised
				// to 1.
				BitmapFactory.decodeFile(path, options);
				// A camera photo is several thousand pixels wide: decode about 400 of them.
				options.inSampleSize = Math.max(1, options.outWidth / 400);
				options.inJustDecodeBounds = false;
				photos[side].setImageBitmap(BitmapFactory.decodeFile(path, options));
			} else {
				ToastUtil.toast(UploadCarActivity.this, "上传图片失败:" + rs.getMsg(), 1);
			}
		}
	}

	private class SaveTask extends AsyncTask<Void, Void, Result> {
		String phoneText, cityName;

		SaveTask(String phoneText, String cityName) {
			this.phoneText = phoneText;
			this.cityName = cityName;
		}

		@Override
		protected Result doInBackground(Void... params) {
			// Runs off the UI thread and needs a logged-in user; the city is recorded only when
			// saving succeeded and a city was sent, so never for type "2".
			Result rs = InfoApi.saveCarInfo("" + my.getLoginUser().groupid, itid, urls[0], urls[1], type, phoneText, null, cityName);
			if (rs.isSuccess() && cityName != null) {
				my.helper.insertCity(cityName);
			}
			return rs;
		}

		@Override
		protected void onPostExecute(Result rs) {
			progressDialog.dismiss();
			if (rs.isSuccess()) {
				ToastUtil.toast(UploadCarActivity.this, "保存成功", 1);
				finish();
			} else {
				ToastUtil.toast(UploadCarActivity.this, "保存失败:" + rs.getMsg(), 1);
			}
		}
	}
}
