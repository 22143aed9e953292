/*
 * Tests the profile edit screen. It shows the server's copy of the agent's name and duty, saves
 * edits to both the server and the logged-in user, and uploads a new head picture picked from the
 * gallery. loginSeedAgent is overridden to give the stored user an old duty. open() can then tell
 * the server's copy has arrived by waiting for the seeded duty text. serverCopy() reads the
 * profile straight from InfoApi to check what was stored.
 */
package com.bradalin.huiche.view.my;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.bradalin.huiche.AppCase;
import com.bradalin.huiche.R;
import com.bradalin.huiche.api.InfoApi;
import com.bradalin.huiche.entity.User;
import com.bradalin.huiche.view.MainActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

public class MyCodeUpdateActivityTest extends AppCase {

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static JSONObject serverCopy() {
		return InfoApi.getMy("" + GROUPID).getDataJSON();
	}

	/** Opens the screen for an agent whose kept duty is stale; the form then shows the server's copy. */
	private MyCodeUpdateActivity open() throws Exception {
		// The form first shows the stored user's old duty and switches once the server's profile
		// arrives.
		MyCodeUpdateActivity a = Robolectric.buildActivity(MyCodeUpdateActivity.class).setup().get();
		waitFor(() -> "车险顾问".equals(text(a, R.id.myupdate_duty)));
		return a;
	}

	@Override
	protected User loginSeedAgent() {
		User u = super.loginSeedAgent();
		u.duty = "旧职务";
		// setUser writes the altered user back, so the screen starts from the old duty.
		app.setUser(u);
		return u;
	}

	@Test
	public void editsNameAndDuty() throws Exception {
		loginSeedAgent();
		// MainActivity is put on its third tab so that a later resume shows whether the new name
		// reached it.
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		main.get().findViewById(R.id.main_tab2).performClick();

		MyCodeUpdateActivity a = open();
		EditText name = (EditText) a.findViewById(R.id.myupdate_name);
		// An empty name stops the save with a toast before any request, and the screen stays open.
		name.setText("");
		a.findViewById(R.id.tv_right).performClick();
		assertEquals("请输入姓名", ShadowToast.getTextOfLatestToast());
		assertFalse(a.isFinishing());

		name.setText("李明");
		((EditText) a.findViewById(R.id.myupdate_duty)).setText("高级顾问");
		a.findViewById(R.id.tv_right).performClick();
		waitFor(a::isFinishing);
		assertEquals("修改成功", ShadowToast.getTextOfLatestToast());
		assertEquals("李明", serverCopy().getString("name"));
		assertEquals("高级顾问", serverCopy().getString("duty"));
		// Saving also updates the logged-in user, so other screens read the new duty without a
		// reload.
		assertEquals("高级顾问", app.getLoginUser().duty);
		// Resuming the main screen shows the new name on its third tab.
		main.pause().resume();
		assertEquals("李明", text(main.get(), R.id.myname));

		// a cleared duty is left out of the request: kept as it was, here as on the server
		MyCodeUpdateActivity b = Robolectric.buildActivity(MyCodeUpdateActivity.class).setup().get();
		waitFor(() -> "高级顾问".equals(text(b, R.id.myupdate_duty)));
		((EditText) b.findViewById(R.id.myupdate_duty)).setText("");
		b.findViewById(R.id.tv_right).performClick();
		waitFor(b::isFinishing);
		// The empty duty was left out, so both copies keep the previous value.
		assertEquals("高级顾问", serverCopy().getString("duty"));
		assertEquals("高级顾问", app.getLoginUser().duty);
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void uploadsNewHeadPicture() throws Exception {
		loginSeedAgent();
		File png = new File(app.getCacheDir(), "new_head.png");
		// A 120 x 120 red bitmap gets 3000 noise pixels, all with y between 0 and 49 because of (i
		// * 7) % 50; the centre pixel (60, 60) therefore stays red.
		Bitmap b = Bitmap.createBitmap(120, 120, Bitmap.Config.ARGB_8888);
		b.eraseColor(Color.RED);
		for (int i = 0; i < 3000; i++) // noise: a photo, well over LoadImage's 1500 bytes
			b.setPixel(i % 120, (i * 7) % 50, Color.rgb(i % 256, i * 3 % 256, i * 7 % 256));
		FileOutputStream out = new FileOutputStream(png);
		b.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();

		MyCodeUpdateActivity a = open();
		// Picking starts ACTION_PICK with request code 1; answering RESULT_OK with the PNG's file
		// URI starts the upload.
		a.findViewById(R.id.myupdate_pick).performClick();
		IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		assertEquals(1, pick.requestCode);
		shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
		// headimg holds the uploaded picture's server URL once the upload answers.
		waitFor(() -> a.headimg.startsWith("http://static.autohub.example/upload/"));
		ImageView head = (ImageView) a.findViewById(R.id.myupdate_head);
		// The head view shows the picked image, which its red centre pixel confirms.
		waitFor(() -> head.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) head.getDrawable()).getBitmap().getPixel(60, 60) == Color.RED);

		a.findViewById(R.id.tv_right).performClick();
		waitFor(a::isFinishing);
		// Saving sends the new picture URL, which both the server and the logged-in user store;
		// the duty sent is the server's value the form showed.
		assertEquals(a.headimg, serverCopy().getString("headimg"));
		assertEquals(a.headimg, app.getLoginUser().headimgurl);
		assertEquals("车险顾问", serverCopy().getString("duty"));
	}
}
