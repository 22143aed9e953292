/*
 * Drives the two-photo upload screen, UploadCarActivity, and its IdentityActivity subclass for a
 * given task. open() logs in and starts the chosen screen with the task id. photo() taps one side,
 * picks camera or gallery in the chooser, writes a PNG where that path expects it, feeds the
 * result back and waits for the bitmap. save() fills in the phone and city and taps save. The
 * tests cover a full save of licence photos, the checks that refuse a save, and the ID-card step
 * with camera photos, which needs FakeMedia registered as the media provider.
 */
package com.bradalin.huiche.order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.bradalin.huiche.AppCase;
import com.bradalin.huiche.R;
import com.bradalin.huiche.api.TaskApi;
import com.bradalin.huiche.view.IdentityActivity;
import com.bradalin.huiche.view.UploadCarActivity;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.BackendServer;

/** Step 2 (driving licence) and step 7 (ID card): two photos, then save. */
public class UploadCarActivityTest extends AppCase {

	/**
	 * Bounded by UploadCarActivity so the same helper can also start the IdentityActivity
	 * subclass.
	 */
	private <T extends UploadCarActivity> T open(Class<T> screen, String itid) {
		loginSeedAgent();
		return Robolectric.buildActivity(screen, new Intent(app, screen).putExtra("itid", itid)).setup().get();
	}

	/**
	 * A blank 40 × 30 RGB image. The directory is made first because the camera's output path may
	 * point into a folder that does not exist yet.
	 */
	private static void writePng(File f) throws Exception {
		f.getParentFile().mkdirs();
		ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", f);
	}

	/** Taps the photo of side (0 front, 1 back), picks chooser item (0 camera, 1 gallery), answers with a PNG. */
	private void photo(Activity a, int side, int item) throws Exception {
		ImageView view = (ImageView) a.findViewById(side == 0 ? R.id.upload_front : R.id.upload_back);
		view.performClick();
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(item);
		IntentForResult req = shadowOf(a).getNextStartedActivityForResult();
		// A camera request uses the side as its code (0 or 1) and a gallery request adds 2, so the
		// back photo from the gallery is code 3.
		assertEquals(item == 0 ? side : side + 2, req.requestCode);
		File f;
		Intent result = null;
		if (item == 0) {
			assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, req.intent.getAction());
			// For the camera, the picture must be written to the file the screen named in
			// EXTRA_OUTPUT, and the result intent stays null.
			f = new File(((Uri) req.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		} else {
			assertEquals(Intent.ACTION_PICK, req.intent.getAction());
			f = new File(app.getCacheDir(), "pick" + side + ".png");
			// For the gallery, the file's Uri comes back as the result data.
			result = new Intent().setData(Uri.fromFile(f));
		}
		// Written before receiveResult so the screen finds the file when it handles the result.
		writePng(f);
		shadowOf(a).receiveResult(req.intent, Activity.RESULT_OK, result);
		waitFor(() -> view.getDrawable() instanceof BitmapDrawable);
		// A width of 40 shows that the bitmap on screen is the image just written.
		assertEquals(40, ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth());
	}

	private static void save(Activity a, String city) {
		((EditText) a.findViewById(R.id.upload_phone)).setText("13912345678");
		((TextView) a.findViewById(R.id.upload_city)).setText(city);
		a.findViewById(R.id.upload_save).performClick();
	}

	@Test
	public void licencePhotosFromGallerySavedAndTaskMovesOn() throws Exception {
		// A new task is created and given cover, so this test does not depend on the state of
		// seeded tasks.
		String itid = TaskApi.create("" + GROUPID).getDataJSON().getString("itid");
		TaskApi.saveInsurance("" + GROUPID, itid, InsureTest.COVER);
		UploadCarActivity a = open(UploadCarActivity.class, itid);
		photo(a, 0, 1);
		photo(a, 1, 1);
		save(a, "上海");
		waitFor(() -> a.isFinishing());
		assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
		// quoted by the system at once: the agent's quotes are next
		assertEquals(4, BackendServer.taskProgress(Integer.parseInt(itid)));
		// the saved city comes first next time
		ListAdapter cities = ((AutoCompleteTextView) open(UploadCarActivity.class, itid)
				.findViewById(R.id.upload_city)).getAdapter();
		assertEquals("上海", cities.getItem(0));
	}

	@Test
	public void refusesMissingPhotosUnknownCityAndServerRefusal() throws Exception {
		// Task 5003 starts at step 1 with no cover chosen.
		UploadCarActivity a = open(UploadCarActivity.class, "5003");
		save(a, "北京");
		assertEquals("请先上传正反两面的照片", ShadowToast.getTextOfLatestToast());
		photo(a, 0, 1);
		save(a, "北京");
		// One side alone is not enough.
		assertEquals("请先上传正反两面的照片", ShadowToast.getTextOfLatestToast());
		photo(a, 1, 1);
		// only a whole city name of the table counts
		save(a, "北");
		assertEquals("请选择正确的城市", ShadowToast.getTextOfLatestToast());
		// typing narrows the choices by name or pinyin
		AutoCompleteTextView city = (AutoCompleteTextView) a.findViewById(R.id.upload_city);
		((Filterable) city.getAdapter()).getFilter().filter("ningb");
		// The filter runs asynchronously, so its result is awaited.
		waitFor(() -> city.getAdapter().getCount() == 1);
		assertEquals("宁波", city.getAdapter().getItem(0));
		// 5003 has no cover chosen yet: the server refuses and the screen stays
		save(a, "宁波");
		waitFor(() -> ShadowToast.getTextOfLatestToast().startsWith("保存失败:"));
		assertEquals("保存失败:请先选择险种", ShadowToast.getTextOfLatestToast());
		assertFalse(a.isFinishing());
		assertEquals(1, BackendServer.taskProgress(5003));
	}

	/** The system's media provider, which turns the camera's output file into a content Uri: here the file's own Uri. */
	public static class FakeMedia extends ContentProvider {
		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return out;
		}

		/**
		 * Returning true marks the provider as loaded.
		 */
		public boolean onCreate() {
			return true;
		}

		/**
		 * Query, type, insert, delete and update are never used here; they return null or 0.
		 */
		public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
			return null;
		}

		public String getType(Uri u) {
			return null;
		}

		public Uri insert(Uri u, ContentValues v) {
			return null;
		}

		public int delete(Uri u, String s, String[] a) {
			return 0;
		}

		public int update(Uri u, ContentValues v, String s, String[] a) {
			return 0;
		}
	}

	@Test
	public void idCardPhotosFromCameraSavedAndUnderwritingNext() throws Exception {
		// Registers FakeMedia under the "media" authority before the screen starts, so the camera
		// path can turn its file into a Uri.
		Robolectric.setupContentProvider(FakeMedia.class, "media");
		// Puts seed task 5000 at step 7, the ID-card step.
		BackendServer.setTaskProgress(5000, 7);
		IdentityActivity a = open(IdentityActivity.class, "5000");
		assertEquals("上传身份证信息", ((TextView) a.findViewById(R.id.tv_title)).getText().toString());
		assertEquals("身份证正面", ((TextView) a.findViewById(R.id.upload_front_label)).getText().toString());
		// The ID screen reuses the layout but hides the car rows, so its save needs no phone or
		// city.
		assertEquals(View.GONE, a.findViewById(R.id.upload_car_rows).getVisibility());
		photo(a, 0, 0);
		photo(a, 1, 0);
		a.findViewById(R.id.upload_save).performClick();
		waitFor(() -> a.isFinishing());
		assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
		// Saving moves the task from step 7 to step 8.
		assertEquals(8, BackendServer.taskProgress(5000));
	}
}
