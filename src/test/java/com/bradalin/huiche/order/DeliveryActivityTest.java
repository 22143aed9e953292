/*
 * Checks DeliveryActivity, which loads an order page in a WebView and exposes a JavascriptApi
 * bridge named androidapp; the tests call that bridge directly, as the page's script would. page()
 * logs in, opens the activity for task 5000 and order 9000, confirms the URL built from those
 * extras and returns the bridge, keeping the activity in a. Outcomes are read from toasts,
 * dialogs, the activity's finishing state and the task progress BackendServer reports.
 */
package com.bradalin.huiche.order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.bradalin.huiche.AppCase;
import com.bradalin.huiche.R;
import com.bradalin.huiche.api.JavascriptApi;
import com.bradalin.huiche.view.order.DeliveryActivity;

import java.net.URL;
import java.util.concurrent.Executors;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.BackendServer;

/** The delivery page (paid order 9000 of task 5000) hands its form to the app, which saves it. */
public class DeliveryActivityTest extends AppCase {

	/**
	 * A complete form with itid, oid, name, phone and address; the failure cases drop the address
	 * or send text that is not JSON.
	 */
	private static final String FORM = "{\"itid\":\"5000\",\"oid\":\"9000\",\"name\":\"赵强\",\"phone\":\"13700001111\",\"address\":\"北京市西城区金融街1号\"}";

	/**
	 * Replaced on every page() call, so asserts after a second page() refer to the newest
	 * activity.
	 */
	private DeliveryActivity a;

	private JavascriptApi page() {
		loginSeedAgent();
		a = Robolectric.buildActivity(DeliveryActivity.class, new Intent(app, DeliveryActivity.class)
				.putExtra("itid", "5000").putExtra("oid", "9000")).setup().get();
		WebView web = (WebView) a.findViewById(R.id.webView1);
		// The query carries the itid and oid given as intent extras.
		assertEquals("https://h5.insure.example/app/my/order.html?itid=5000&oid=9000", shadowOf(web).getLastLoadedUrl());
		return (JavascriptApi) shadowOf(web).getJavascriptInterface("androidapp");
	}

	@Test
	public void savesTheFormAndCloses() throws Exception {
		page().saveDelivery(FORM);
		waitFor(() -> "保存成功".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(a.isFinishing());
		// A successful save moves task 5000 to progress 7 on the server.
		assertEquals(7, BackendServer.taskProgress(5000));
	}

	/** The page calls buy on the WebView's own thread, which has no looper. */
	@Test
	public void buyShowsItsDialog() throws Exception {
		JavascriptApi js = page();
		// Running buy on a worker thread and waiting on get() reproduces a caller with no looper;
		// the dialog must still appear once the main looper runs.
		Executors.newSingleThreadExecutor().submit(() -> js.buy("5000")).get();
		shadowOf(Looper.getMainLooper()).idle();
		// The dialog's message is the itid passed to buy.
		assertEquals("5000", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
	}

	@Test
	public void pageComesOverHttpsAndOtherSitesOpenInTheBrowser() throws Exception {
		page();
		WebView web = (WebView) a.findViewById(R.id.webView1);
		String url = shadowOf(web).getLastLoadedUrl();
		// the stand-in serves the form over https with a certificate for h5.insure.example
		assertTrue(new String(new URL(url).openStream().readAllBytes(), "UTF-8").contains("androidapp.saveDelivery"));
		// a link to another site goes to the browser, away from the app's bridge
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://www.example.com/");
		// The WebView stays on the order URL, and an ACTION_VIEW intent is started instead.
		assertEquals(url, shadowOf(web).getLastLoadedUrl());
		assertEquals(Intent.ACTION_VIEW, shadowOf(a).getNextStartedActivity().getAction());
	}

	@Test
	public void refusesSecondSubmitWhileSavingAndKeepsScreenOnFailure() throws Exception {
		JavascriptApi js = page();
		js.saveDelivery(FORM);
		// The second call arrives before the first save is done, so it is refused with the
		// progress dialog below rather than saved.
		js.saveDelivery("{\"itid\":\"5000\"}");
		shadowOf(Looper.getMainLooper()).idle();
		ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertEquals("正在后台处理数据,请不要重复提交!", shadowOf(dialog).getMessage().toString());
		waitFor(() -> "保存成功".equals(ShadowToast.getTextOfLatestToast()));
		settle();
		// A single toast in total shows the refused submit produced no save result of its own.
		assertEquals(1, ShadowToast.shownToastCount());

		// a form the server refuses (no address), or no JSON at all, keeps the screen open
		for (String bad : new String[] { "{\"itid\":\"5000\",\"name\":\"赵强\",\"phone\":\"13700001111\"}", "not json" }) {
			// Cleared so the wait below sees only this round's toast.
			ShadowToast.reset();
			js = page();
			js.saveDelivery(bad);
			waitFor(() -> "保存失败".equals(ShadowToast.getTextOfLatestToast()));
			// On failure the screen stays open for the user to correct the form.
			assertFalse(a.isFinishing());
		}
	}
}
