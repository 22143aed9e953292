/*
 * Covers three order screens for task 5002: WaitActivity's back button, PriceInfoActivity showing
 * one quote by aqid, and ToPayActivity creating an order and paying it through WeChat. WeChat
 * counts as installed once a package named com.tencent.mm is added to the shadow package manager.
 * WXAPIFactory.confirmPaymentsForTest switches the payment answer, and WXAPIFactory.lastReq
 * exposes the last request sent, so tests can see what reached WeChat. The @After hook turns
 * confirmation off, so a paid answer never carries into another test.
 */
package com.bradalin.huiche.order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.widget.TextView;

import com.bradalin.huiche.AppCase;
import com.bradalin.huiche.R;
import com.bradalin.huiche.api.TaskApi;
import com.bradalin.huiche.view.order.PriceInfoActivity;
import com.bradalin.huiche.view.order.ToPayActivity;
import com.bradalin.huiche.view.order.WaitActivity;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.BackendServer;

/** Step 3's waiting screen, one quote's details and paying it (task 5002, quotes 10008..10011). */
public class PayScreensTest extends AppCase {

	@After
	public void unpaid() {
		WXAPIFactory.confirmPaymentsForTest(false);
	}

	private static String text(android.app.Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private ToPayActivity toPay(String aqid) {
		loginSeedAgent();
		return Robolectric.buildActivity(ToPayActivity.class,
				new Intent(app, ToPayActivity.class).putExtra("aqid", aqid)).setup().get();
	}

	private void installWeChat() {
		PackageInfo wechat = new PackageInfo();
		wechat.packageName = "com.tencent.mm";
		// Makes the package manager report WeChat as installed for the pay click.
		shadowOf(app.getPackageManager()).installPackage(wechat);
	}

	@Test
	public void waitScreenGoesBack() {
		WaitActivity a = Robolectric.buildActivity(WaitActivity.class,
				new Intent(app, WaitActivity.class).putExtra("step", 1)).setup().get();
		a.findViewById(R.id.wait_back).performClick();
		assertTrue(a.isFinishing());
	}

	private PriceInfoActivity details(int aqid) throws Exception {
		PriceInfoActivity a = Robolectric.buildActivity(PriceInfoActivity.class,
				new Intent(app, PriceInfoActivity.class).putExtra("aqid", aqid)).setup().get();
		// The name stays empty until the quote has loaded.
		waitFor(() -> text(a, R.id.priceinfo_name).length() > 0);
		return a;
	}

	@Test
	public void quoteDetailsShowTheServersQuoteAndPayOnlyWithin48Hours() throws Exception {
		loginSeedAgent();
		// 47 hours ago is inside the 48-hour window; it is formatted as the screen prints times so
		// the text can be compared.
		String made = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() - 47 * 3600000L));
		BackendServer.setQuoteTime(10008, made);
		// A fixed time far outside the window.
		BackendServer.setQuoteTime(10009, "2026-03-08 12:05:09");
		PriceInfoActivity a = details(10008);
		assertEquals("中国平安", text(a, R.id.priceinfo_name));
		assertEquals("5705.00", text(a, R.id.priceinfo_mprice));
		assertEquals("5705.00", text(a, R.id.priceinfo_userprice));
		assertEquals(made, text(a, R.id.priceinfo_time));
		a.findViewById(R.id.priceinfo_pay).performClick();
		Intent pay = shadowOf(a).getNextStartedActivity();
		assertEquals(ToPayActivity.class.getName(), pay.getComponent().getClassName());
		assertEquals("10008", pay.getStringExtra("aqid"));

		// as on its row in the quote list: grey and no pay once 48 hours have passed
		PriceInfoActivity old = details(10009);
		// An expired quote gets the btn_hui background, and its click starts nothing.
		assertEquals(R.drawable.btn_hui, shadowOf(old.findViewById(R.id.priceinfo_pay).getBackground()).getCreatedFromResId());
		old.findViewById(R.id.priceinfo_pay).performClick();
		assertNull(shadowOf(old).getNextStartedActivity());
	}

	@Test
	public void payCreatesOrderAndWeChatAnswersUnpaidThenPaid() throws Exception {
		ToPayActivity a = toPay("10008");
		// The pay button is enabled only once the order has been created.
		waitFor(() -> a.findViewById(R.id.topay_pay).isEnabled());
		// Stripping non-digits leaves the order number, checked against the full status text and
		// against the oid the server holds for task 5002.
		String oid = text(a, R.id.topay_status).replaceAll("\\D", "");
		assertEquals("订单已创建，订单号:" + oid, text(a, R.id.topay_status));
		assertEquals(oid, TaskApi.progress("5002").getDataJSON().getString("oid"));

		installWeChat();
		a.findViewById(R.id.topay_pay).performClick();
		waitFor(() -> "支付未完成".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("支付未完成，请重新支付", text(a, R.id.topay_status));
		// The prepayId sent to WeChat ends with the order number.
		assertTrue(((PayReq) WXAPIFactory.lastReq).prepayId.endsWith(oid));
		assertFalse(a.isFinishing());

		// The same screen pays again; this time WeChat confirms and the screen closes.
		WXAPIFactory.confirmPaymentsForTest(true);
		a.findViewById(R.id.topay_pay).performClick();
		waitFor(() -> "支付成功".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(a.isFinishing());
	}

	@Test
	public void refusesPayWithoutWeChatAndUnknownQuote() throws Exception {
		ToPayActivity a = toPay("10008");
		waitFor(() -> a.findViewById(R.id.topay_pay).isEnabled());
		// Cleared first, so the null check below proves this click sent nothing.
		WXAPIFactory.lastReq = null;
		a.findViewById(R.id.topay_pay).performClick();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("您还未安装微信客户端", shadowOf(dialog).getMessage().toString());
		settle();
		assertNull(WXAPIFactory.lastReq);

		ToPayActivity b = toPay("99999");
		waitFor(() -> text(b, R.id.topay_status).length() > 0);
		// Quote 99999 does not exist, so order creation fails with this status and the button
		// stays disabled.
		assertEquals("创建订单失败:报价不存在", text(b, R.id.topay_status));
		assertFalse(b.findViewById(R.id.topay_pay).isEnabled());
	}
}
