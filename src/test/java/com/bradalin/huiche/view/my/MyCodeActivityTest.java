/*
 * Tests the agent's business card screen. Name, duty, head picture and QR code come from the
 * logged-in user, an edit button leads on, and the card can be shared as a webpage to WeChat chat
 * or Moments. The @Before method logs in and drops both pictures from AsyncImageLoader, so each
 * test sees them load. Sharing goes through WXAPIFactory, whose static lastReq records the last
 * request sent.
 */
package com.bradalin.huiche.view.my;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.pm.PackageInfo;
import android.graphics.drawable.BitmapDrawable;
import android.util.Base64;
import android.widget.ImageView;
import android.widget.TextView;

import com.bradalin.huiche.AppCase;
import com.bradalin.huiche.R;
import com.bradalin.huiche.entity.User;
import com.bradalin.huiche.util.AsyncImageLoader;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class MyCodeActivityTest extends AppCase {

	/** A phone that has not shown the card's pictures yet (each test has its own cache folder). */
	@Before
	public void coldPictures() {
		User user = loginSeedAgent();
		AsyncImageLoader.getInstance().clear(user.headimgurl);
		AsyncImageLoader.getInstance().clear(user.twodimensional);
	}

	@Test
	public void showsTheAgentsCard() throws Exception {
		MyCodeActivity a = Robolectric.buildActivity(MyCodeActivity.class).setup().get();
		assertEquals("王磊", ((TextView) a.findViewById(R.id.name)).getText().toString());
		assertEquals("车险顾问", ((TextView) a.findViewById(R.id.duty)).getText().toString());
		ImageView head = (ImageView) a.findViewById(R.id.head);
		ImageView qr = (ImageView) a.findViewById(R.id.twodimensional);
		// Both pictures load asynchronously and are checked only once each is a BitmapDrawable.
		waitFor(() -> head.getDrawable() instanceof BitmapDrawable && qr.getDrawable() instanceof BitmapDrawable);
		assertEquals(300, ((BitmapDrawable) qr.getDrawable()).getBitmap().getWidth());

		a.findViewById(R.id.tv_right).performClick();
		assertEquals(MyCodeUpdateActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void sharesCardToChatAndMoments() throws Exception {
		loginSeedAgent();
		// lastReq is static and survives earlier tests, so it is cleared before any click.
		WXAPIFactory.lastReq = null;
		MyCodeActivity a = Robolectric.buildActivity(MyCodeActivity.class).setup().get();
		// With no WeChat package installed, the button shows an alert instead and sends nothing.
		a.findViewById(R.id.sendwx).performClick();
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		assertEquals("您还未安装微信客户端", ((ShadowAlertDialog) shadowOf(d)).getMessage().toString());
		assertNull(WXAPIFactory.lastReq);

		PackageInfo wechat = new PackageInfo();
		wechat.packageName = "com.tencent.mm";
		// Installing a package named com.tencent.mm is enough for the screen to treat WeChat as
		// present.
		shadowOf(app.getPackageManager()).installPackage(wechat);
		String link = "http://h5.cardshare.example/app/share/card.html?" + app.getBASE64User();
		// The link's query is the logged-in user in Base64; decoding it URL-safe and deserialising
		// it gives back a User with the agent's groupid.
		User carried = (User) new ObjectInputStream(new ByteArrayInputStream(
				Base64.decode(link.substring(link.indexOf('?') + 1), Base64.URL_SAFE))).readObject();
		assertEquals(Integer.valueOf(GROUPID), carried.groupid);
		int[] scenes = { SendMessageToWX.Req.WXSceneSession, SendMessageToWX.Req.WXSceneTimeline };
		int[] buttons = { R.id.sendwx, R.id.sendwxpy };
		// The two buttons differ only in scene, session for chat and timeline for Moments; link,
		// title, thumbnail and transaction prefix are the same.
		for (int i = 0; i < 2; i++) {
			a.findViewById(buttons[i]).performClick();
			SendMessageToWX.Req req = (SendMessageToWX.Req) WXAPIFactory.lastReq;
			assertEquals(scenes[i], req.scene);
			assertEquals(link, ((WXWebpageObject) req.message.mediaObject).webpageUrl);
			assertEquals("买保险,就上惠车险", req.message.title);
			assertTrue(req.message.thumbData.length > 0);
			assertTrue(req.transaction.startsWith("webpage"));
			// Cleared so that the next click's request is not confused with this one.
			WXAPIFactory.lastReq = null;
		}
	}
}
