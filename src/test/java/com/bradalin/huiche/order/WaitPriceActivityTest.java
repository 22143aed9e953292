/*
 * Drives WaitPriceActivity, which lists the quotes offered for a task above a footer line. Tapping
 * a quote opens its details, and its button starts payment. start() launches the screen; open()
 * also waits for the footer, which appears once the quotes have loaded, and wraps the screen in
 * Rows, which other test classes use too. The tests check the list and its two taps, that the
 * footer opens nothing, how a failed load ends, and where the 48-hour limit falls, including a
 * quote made at noon local time.
 */
package com.bradalin.huiche.order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.bradalin.huiche.AppCase;
import com.bradalin.huiche.R;
import com.bradalin.huiche.view.WaitPriceActivity;
import com.bradalin.huiche.view.order.PriceInfoActivity;
import com.bradalin.huiche.view.order.ToPayActivity;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.TimeZone;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.BackendServer;

/** The quotes offered for a task, side by side, each payable for 48 hours. */
public class WaitPriceActivityTest extends AppCase {

	/** The screen once its quotes have loaded; count excludes the footer. */
	static class Rows {
		WaitPriceActivity activity;
		ListView list;
		int count;

		/**
		 * Builds a new row view from the adapter with no view to reuse, so it reflects the data
		 * even when the row is scrolled out of sight.
		 */
		View row(int i) {
			return list.getAdapter().getView(i, null, list);
		}

		String text(int i, int id) {
			return ((TextView) row(i).findViewById(id)).getText().toString();
		}

		/**
		 * The drawable resource that the row's pay button background was created from, which tells
		 * the yellow active button from the grey one.
		 */
		int background(int i) {
			return shadowOf(row(i).findViewById(R.id.button1).getBackground()).getCreatedFromResId();
		}
	}

	static WaitPriceActivity start(Application app, String itid) {
		return Robolectric.buildActivity(WaitPriceActivity.class,
				new Intent(app, WaitPriceActivity.class).putExtra("itid", itid)).setup().get();
	}

	static Rows open(Application app, String itid) throws Exception {
		Rows r = new Rows();
		r.activity = start(app, itid);
		r.list = (ListView) r.activity.findViewById(R.id.listView1);
		waitFor(() -> r.list.getFooterViewsCount() == 1);
		// The footer is included in the adapter's count, so it is taken off: five entries give
		// four quotes.
		r.count = r.list.getAdapter().getCount() - 1;
		return r;
	}

	private static String hoursAgo(double hours) {
		// Formatted in the default time zone, so a zone set by a test decides the hour shown.
		long ms = System.currentTimeMillis() - (long) (hours * 3600000);
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(ms));
	}

	private static void idle(long ms) {
		// Moves the main looper's clock forward by ms and runs what falls due, so scrolling,
		// layout and touch handling take place.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	@Test
	public void showsOfferedQuotesAndOpensOne() throws Exception {
		loginSeedAgent();
		Rows r = open(app, "5002");
		assertEquals(4, r.count);
		// 中国平安 on covers jqx, csx, szx, dqx, blx: 4275 + 950 + 480 yuan
		assertEquals("中国平安", r.text(0, R.id.iname));
		assertEquals("5705.00", r.text(0, R.id.price1));
		assertEquals("5705.00", r.text(0, R.id.price2));
		assertEquals("我们在4家险商中争取到了优惠", ((TextView) r.row(4)).getText().toString());

		// Row 1 is the second quote of task 5002, aqid 10009, which the details screen receives as
		// an int.
		r.list.performItemClick(r.row(1), 1, 1);
		Intent info = shadowOf(r.activity).getNextStartedActivity();
		assertEquals(PriceInfoActivity.class.getName(), info.getComponent().getClassName());
		assertEquals(10009, info.getIntExtra("aqid", 0));

		// a quote about 25 hours old can still be paid
		assertEquals(R.drawable.btn_yellow, r.background(0));
		r.row(0).findViewById(R.id.button1).performClick();
		Intent pay = shadowOf(r.activity).getNextStartedActivity();
		assertEquals(ToPayActivity.class.getName(), pay.getComponent().getClassName());
		// The pay screen receives the aqid as a string.
		assertEquals("10008", pay.getStringExtra("aqid"));
	}

	@Test
	public void footerIsNoQuoteAndLoadFailureSaysSo() throws Exception {
		loginSeedAgent();
		Rows r = open(app, "5002");
		// a finger tap on the footer (scrolled into view) opens nothing and must not crash
		for (int i = 0; i < 50 && r.list.getLastVisiblePosition() < r.count; i++) {
			// Each pass scrolls 100 pixels and lets layout run, at most 50 times, until the footer
			// at position count is on screen.
			r.list.scrollListBy(100);
			idle(0);
		}
		View footer = r.list.getChildAt(r.list.getChildCount() - 1);
		assertEquals("我们在4家险商中争取到了优惠", ((TextView) footer).getText().toString());
		// Taps the vertical middle of the footer with down and up 200 ms apart, then idles a
		// second so any click handler would have run.
		float y = (footer.getTop() + footer.getBottom()) / 2f;
		r.list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, y, 0));
		idle(200);
		r.list.dispatchTouchEvent(MotionEvent.obtain(0, 200, MotionEvent.ACTION_UP, 100, y, 0));
		idle(1000);
		assertNull(shadowOf(r.activity).getNextStartedActivity());

		// Task 4999 does not exist, so loading fails.
		WaitPriceActivity a = start(app, "4999");
		waitFor(() -> "获取报价信息失败:订单不存在".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(0, ((ListView) a.findViewById(R.id.listView1)).getCount());
		// The loading dialog must be closed after the failure.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void payButtonGreyOnlyAfter48HoursAlsoForNoonQuotes() throws Exception {
		loginSeedAgent();
		TimeZone zone = TimeZone.getDefault();
		try {
			// a zone where the quote made 40 hours ago was made at 12:xx, which "hh" would read as 00:xx
			long made = System.currentTimeMillis() - 40 * 3600000L;
			// made / 3600000 % 24 is the UTC hour of that moment, and the offset brings it to 12.
			// For example, UTC hour 20 gives (12 - 20 + 24) % 24 = 16.
			int offset = (int) ((12 - made / 3600000L % 24 + 24) % 24);
			// Offsets above 12 become negative, so 16 is written as GMT-08:00 and the zone stays
			// between -11 and +12.
			TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", offset > 12 ? offset - 24 : offset)));
			String noon = hoursAgo(40);
			// Characters 11 and 12 of the formatted time are the hour.
			assertEquals("12", noon.substring(11, 13));
			// The quotes are 48.5, 40 and 47.5 hours old; only the first is past the limit.
			BackendServer.setQuoteTime(10008, hoursAgo(48.5));
			BackendServer.setQuoteTime(10009, noon);
			BackendServer.setQuoteTime(10010, hoursAgo(47.5));

			Rows r = open(app, "5002");
			assertEquals(noon, r.text(1, R.id.textView7));
			assertEquals(R.drawable.btn_hui, r.background(0));
			assertEquals(R.drawable.btn_yellow, r.background(1));
			assertEquals(R.drawable.btn_yellow, r.background(2));
			r.row(0).findViewById(R.id.button1).performClick();
			// A grey button starts nothing.
			assertNull(shadowOf(r.activity).getNextStartedActivity());
		} finally {
			// Restored in finally so later tests see the usual zone.
			TimeZone.setDefault(zone);
		}
	}
}
