/*
 * Covers the insurance-selection page through its androidapp bridge in two hosts. One is
 * MainActivity's second tab, tab1, which loads select.html from assets; the other is
 * SelectInsurcancActivity, opened from step 1 of an order and loading the page over https.
 * saveInsur is called directly with COVER, as the page would send it. A good save opens
 * UploadCarActivity with the task's itid, which uploadOpened() waits for, and BackendServer must
 * then report progress 2 for that task. Repeat taps, failures, links leaving the WebView and a
 * save that ends after the screen is gone are checked too.
 */
package com.bradalin.huiche.order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.bradalin.huiche.AppCase;
import com.bradalin.huiche.R;
import com.bradalin.huiche.api.JavascriptApi;
import com.bradalin.huiche.view.MainActivity;
import com.bradalin.huiche.view.OrderInfoActivity;
import com.bradalin.huiche.view.SelectInsurcancActivity;
import com.bradalin.huiche.view.UploadCarActivity;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import standin.BackendServer;

/** The cover page (assets/app/insure/select.html) in the 投保 tab and in SelectInsurcancActivity. */
public class InsureTest extends AppCase {

	/** What select.html sends with its default choices. */
	static final String COVER = "[{\"code\":\"jqx\",\"name\":\"交强险\"},{\"code\":\"csx\",\"name\":\"车损险\"},"
			+ "{\"code\":\"szx\",\"name\":\"第三者责任险\",\"amount\":500000},{\"code\":\"bjmp\",\"name\":\"不计免赔\"}]";

	private MainActivity main;
	/**
	 * Kept so the lifecycle of the tab's activity can be driven later.
	 */
	private ActivityController<MainActivity> screen;

	private JavascriptApi insureTab() {
		loginSeedAgent();
		main = (screen = Robolectric.buildActivity(MainActivity.class).setup()).get();
		main.findViewById(R.id.main_tab1).performClick();
		WebView web = (WebView) main.getSupportFragmentManager().findFragmentByTag("tab1").getView().findViewById(R.id.webView1);
		assertEquals("file:///android_asset/app/insure/select.html", shadowOf(web).getLastLoadedUrl());
		return (JavascriptApi) shadowOf(web).getJavascriptInterface("androidapp");
	}

	/** The itid of the UploadCarActivity activity a opened, waiting for it. */
	private static String uploadOpened(Activity a) throws Exception {
		// A one-element array lets the lambda store the intent it found, since lambdas capture
		// only effectively final locals.
		Intent[] next = new Intent[1];
		// getNextStartedActivity removes the intent it returns, so the first non-null one is kept
		// rather than fetched again.
		waitFor(() -> (next[0] = shadowOf(a).getNextStartedActivity()) != null);
		assertEquals(UploadCarActivity.class.getName(), next[0].getComponent().getClassName());
		return next[0].getStringExtra("itid");
	}

	@Test
	public void insureTabCreatesTaskSavesCoverAndOpensUpload() throws Exception {
		// From the tab there is no task yet, so the save creates one; its new itid comes back in
		// the upload intent.
		insureTab().saveInsur(COVER);
		String itid = uploadOpened(main);
		assertEquals("提交成功", ShadowToast.getTextOfLatestToast());
		assertEquals(2, BackendServer.taskProgress(Integer.parseInt(itid)));
		// After the save the activity is expected back on the first tab.
		assertEquals(0, main.currentIndex);
	}

	@Test
	public void repeatedTapRefusedFailedSaveToldAndEachCoverANewTask() throws Exception {
		JavascriptApi page = insureTab();
		// two taps before the screen gets to them: the second comes within the second
		page.saveInsur("[]");
		page.saveInsur(COVER);
		waitFor(() -> "保存险种信息失败!".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(ShadowToast.showedToast("请不要重复点击"));
		assertNull(shadowOf(main).getNextStartedActivity());

		// Just over a second lets the next tap through the repeat guard.
		Thread.sleep(1100);
		page.saveInsur(COVER);
		String itid = uploadOpened(main);
		assertEquals(2, BackendServer.taskProgress(Integer.parseInt(itid)));
		// the tab lives on: the next cover starts a new order and leaves the first one's cover
		Thread.sleep(1100);
		page.saveInsur(COVER);
		String next = uploadOpened(main);
		// Each save from the tab creates its own task, so the two itids differ.
		assertNotEquals(itid, next);
		assertEquals(2, BackendServer.taskProgress(Integer.parseInt(next)));
	}

	@Test
	public void phoneLinkWithNoDialerAndScreenLeftWhileSaving() throws Exception {
		JavascriptApi page = insureTab();
		Fragment tab = main.getSupportFragmentManager().findFragmentByTag("tab1");
		WebView web = (WebView) tab.getView().findViewById(R.id.webView1);
		// With checkActivities on, startActivity fails for an intent nothing handles; the client
		// must still return true, so the tel: link is consumed rather than loaded.
		shadowOf(app).checkActivities(true); // no app here opens tel:
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "tel:4008001234"));

		List<Runnable> held = new ArrayList<Runnable>();
		// Holding the AsyncTask's work instead of running it lets the screen be destroyed before
		// the save finishes.
		ShadowPausedAsyncTask.overrideExecutor(held::add); // the save runs once the user has left
		page.saveInsur(COVER);
		shadowOf(Looper.getMainLooper()).idle();
		screen.pause().stop().destroy();
		held.forEach(Runnable::run);
		shadowOf(Looper.getMainLooper()).idle();
		// Work finishing after destroy must show no toast.
		assertNull(ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void orderStepOneSavesCoverOfThatOrder() throws Exception {
		loginSeedAgent();
		Intent intent = new Intent(app, OrderInfoActivity.class).putExtra("taskid", "5003");
		OrderInfoActivity info = Robolectric.buildActivity(OrderInfoActivity.class, intent).setup().get();
		LinearLayout steps = (LinearLayout) info.findViewById(R.id.jindu);
		// Step 1 gets its click listener only once the order has loaded.
		waitFor(() -> steps.getChildAt(0).hasOnClickListeners());
		steps.getChildAt(0).performClick();
		// The intent OrderInfoActivity started is reused, so its extras reach the new screen.
		SelectInsurcancActivity a = Robolectric.buildActivity(SelectInsurcancActivity.class,
				shadowOf(info).getNextStartedActivity()).setup().get();
		WebView web = (WebView) a.findViewById(R.id.webView1);
		// the page comes over https (the stand-in's certificate names its host); an http link leaves the view
		String url = shadowOf(web).getLastLoadedUrl();
		// Only the prefix is fixed; the query after ? carries the order.
		assertTrue(url, url.startsWith("https://h5.carapp.example/app/insure/select.html?"));
		assertTrue(new String(new URL(url).openStream().readAllBytes(), "UTF-8").contains("androidapp"));
		// A plain http link, even to the same host, goes to the browser while the view keeps its
		// https URL.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://h5.carapp.example/app/insure/select.html");
		assertEquals(url, shadowOf(web).getLastLoadedUrl());
		assertEquals(Intent.ACTION_VIEW, shadowOf(a).getNextStartedActivity().getAction());
		((JavascriptApi) shadowOf(web).getJavascriptInterface("androidapp")).saveInsur(COVER);
		// With a task given, the save reuses 5003 instead of creating a new task.
		assertEquals("5003", uploadOpened(a));
		assertEquals(2, BackendServer.taskProgress(5003));
	}
}
