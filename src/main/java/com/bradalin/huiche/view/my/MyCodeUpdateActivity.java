/*
 * Edits the profile in three flows. onCreate shows the stored user at once, and then LoadTask
 * replaces it with the server's copy. Picking or shooting a picture runs UploadTask, whose
 * returned URL becomes headimg and the shown head. Saving requires a name and runs SaveTask, which
 * sends name, duty and headimg and, on success, copies them into the user and writes it back
 * through setUser. One ProgressDialog serves both upload and save, with its message set before
 * each show.
 */
package com.bradalin.huiche.view.my;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.bradalin.huiche.R;
import com.bradalin.huiche.api.InfoApi;
import com.bradalin.huiche.api.Result;
import com.bradalin.huiche.application.MyApplication;
import com.bradalin.huiche.core.BaseActivity;
import com.bradalin.huiche.entity.User;
import com.bradalin.huiche.util.ToastUtil;
import com.bradalin.huiche.view.ScreenHelper;

import java.io.File;

import org.json.JSONObject;

/**
 * Edits the logged-in user's name, duty and head picture. The action bar's 保存 sends them with
 * InfoApi.updateMy and, on success, keeps what it sent in MyApplication's user (updateMy leaves an
 * empty field out, so that field stays as it was).
 */
public class MyCodeUpdateActivity extends BaseActivity implements OnClickListener {

	/**
	 * Request codes that onActivityResult uses to tell the gallery and camera results apart.
	 */
	static final int REQUEST_PICK = 1;
	static final int REQUEST_CAMERA = 2;

	private EditText name, duty;
	private ImageView head;
	private TextView save;
	private MyApplication my;
	private String groupid;
	/** URL of the head picture that saving sends. */
	String headimg;
	/** The file the camera writes the new picture to. */
	File photo;
	protected ProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.myupdate_activity);
		ScreenHelper.initActionBar(this, "修改资料");
		save = (TextView) findViewById(R.id.tv_right);
		save.setText("保存");
		save.setVisibility(View.VISIBLE);
		save.setOnClickListener(this);
		name = (EditText) findViewById(R.id.myupdate_name);
		duty = (EditText) findViewById(R.id.myupdate_duty);
		head = (ImageView) findViewById(R.id.myupdate_head);
		findViewById(R.id.myupdate_pick).setOnClickListener(this);
		findViewById(R.id.myupdate_camera).setOnClickListener(this);
		// The same file each time, so every new photo replaces the previous one.
		photo = new File(Environment.getExternalStorageDirectory(), "huiche_head.jpg");
		progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

		my = (MyApplication) getApplication();
		User user = my.getLoginUser();
		groupid = "" + user.groupid;
		// groupid comes from the stored user and needs someone logged in; the user's values fill
		// the form before the server answers.
		show(user.name, user.duty, user.headimgurl);
		new LoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
	}

	private void show(String n, String d, String img) {
		name.setText(n);
		duty.setText(d);
		// Also resets headimg, so saving sends the shown picture until an upload replaces it.
		headimg = img;
		ScreenHelper.showImage(img, head);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.myupdate_pick) {
			startActivityForResult(new Intent(Intent.ACTION_PICK,
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI), REQUEST_PICK);
		} else if (v.getId() == R.id.myupdate_camera) {
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photo));
			startActivityForResult(intent, REQUEST_CAMERA);
		} else if (name.getText().length() == 0) {
			ToastUtil.toast(this, "请输入姓名", 1);
		} else {
			progressDialog.setMessage("正在提交数据!");
			progressDialog.show();
			new SaveTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode != RESULT_OK) {
			return;
		}
		// A camera result reads the file named by EXTRA_OUTPUT, not data.
		String path = requestCode == REQUEST_PICK ? ScreenHelper.pathOf(this, data.getData()) : photo.getPath();
		progressDialog.setMessage("正在上传图片!");
		progressDialog.show();
		new UploadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, path);
	}

	/** Fills the form with the server's copy of the profile. */
	private class LoadTask extends AsyncTask<Void, Void, Result> {
		@Override
		protected Result doInBackground(Void... params) {
			return InfoApi.getMy(groupid);
		}

		@Override
		protected void onPostExecute(Result rs) {
			if (rs.isSuccess()) {
				JSONObject js = rs.getDataJSON();
				// optString gives an empty string for a missing key, so that box is emptied; the
				// server names the picture headimg.
				show(js.optString("name"), js.optString("duty"), js.optString("headimg"));
			}
		}
	}

	private class UploadTask extends AsyncTask<String, Void, Result> {
		@Override
		protected Result doInBackground(String... params) {
			return InfoApi.upload(params[0]);
		}

		@Override
		protected void onPostExecute(Result rs) {
			progressDialog.dismiss();
			if (rs.isSuccess()) {
				headimg = rs.getData();
				ScreenHelper.showImage(headimg, head);
			} else {
				ToastUtil.toast(MyCodeUpdateActivity.this, "图片上传失败:" + rs.getMsg(), 1);
			}
		}
	}

	private class SaveTask extends AsyncTask<Void, Void, Result> {
		/**
		 * These are read when the task is created on the UI thread at the click, not later in
		 * doInBackground, where views must not be touched.
		 */
		String n = name.getText().toString();
		String d = duty.getText().toString();

		@Override
		protected Result doInBackground(Void... params) {
			return InfoApi.updateMy(groupid, n, d, headimg);
		}

		@Override
		protected void onPostExecute(Result rs) {
			progressDialog.dismiss();
			if (rs.isSuccess()) {
				User user = my.getLoginUser();
				user.name = n;
				// Mirrors updateMy: an empty duty or headimg leaves the stored one, so clearing
				// duty keeps the old duty, while the name is always copied.
				if (d.length() > 0) {
					user.duty = d;
				}
				if (headimg != null && headimg.length() > 0) {
					user.headimgurl = headimg;
				}
				// user is the same object that getLoginUser returns, so memory already holds the
				// change; setUser writes it to preferences for the next start.
				my.setUser(user);
				ToastUtil.toast(MyCodeUpdateActivity.this, "修改成功", 1);
				finish();
			} else {
				ToastUtil.toast(MyCodeUpdateActivity.this, "修改失败:" + rs.getMsg(), 1);
			}
		}
	}
}
