/*
 * Checks the income screen against the seeded agent's entries. It covers the balance header, each
 * row's signed, coloured amount with the balance after it, the withdraw button passing that
 * balance on, and paging by pulling up, including recovery after a failed pull. Every test logs in
 * the seeded agent first. open() then builds the activity and waits until its first load has
 * ended. row() builds a row through the list's adapter, so texts and colours can be read without
 * laying out or scrolling the list.
 */
package com.bradalin.huiche.view.my;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.bradalin.huiche.AppCase;
import com.bradalin.huiche.R;
import com.bradalin.huiche.view.balance.WithdrawCashActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import standin.BackendServer;

public class MyInComeActivityTest extends AppCase {

	private MyInComeActivity open() throws Exception {
		final MyInComeActivity a = Robolectric.buildActivity(MyInComeActivity.class).setup().get();
		waitFor(() -> !a.progressDialog.isShowing());
		return a;
	}

	/** The income adapter's row at position (0 = balance header), built as the list builds it. */
	private static View row(MyInComeActivity a, int position) {
		ListView list = a.incomeList.getRefreshableView();
		ListAdapter adapter = list.getAdapter();
		// Adding the list's own header count maps the position onto the adapter's rows. A null
		// convert view makes each call build a fresh row, so rows read earlier are never reused.
		return adapter.getView(position + list.getHeaderViewsCount(), null, list);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void showsBalanceAndRowsAndWithdrawOpensWithBalance() throws Exception {
		loginSeedAgent();
		MyInComeActivity a = open();
		View header = row(a, 0);
		assertEquals("920.00", text(header, R.id.income));

		View newest = row(a, 1);
		assertEquals("佣金返还", text(newest, R.id.type));
		assertEquals("+86.00", text(newest, R.id.cash));
		assertEquals(Color.parseColor("#6fb649"), ((TextView) newest.findViewById(R.id.cash)).getCurrentTextColor());
		// Each row shows the balance after its entry, so the newest row's balance equals the
		// header's 920.00.
		assertEquals("余额:920.00", text(newest, R.id.income));
		View withdrawal = row(a, 4);
		assertEquals("余额提现", text(withdrawal, R.id.type));
		assertEquals("-300.00", text(withdrawal, R.id.cash));
		assertEquals(Color.parseColor("#ff603f"), ((TextView) withdrawal.findViewById(R.id.cash)).getCurrentTextColor());
		// After the 300.00 withdrawal the balance is 458.00, so the entry before it left 758.00.
		assertEquals("余额:458.00", text(withdrawal, R.id.income));
		assertEquals("提现失败", text(row(a, 10), R.id.type));

		header.findViewById(R.id.withdraw).performClick();
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(WithdrawCashActivity.class.getName(), next.getComponent().getClassName());
		// The default of -1 makes a missing extra fail here rather than pass as zero.
		assertEquals(920.0, next.getDoubleExtra("income", -1), 0.001);
	}

	@Test
	public void pullingUpLoadsTheNextPageAlsoAfterAFailedPull() throws Exception {
		loginSeedAgent();
		final MyInComeActivity a = open();
		final ListAdapter adapter = a.incomeList.getRefreshableView().getAdapter();
		final int first = adapter.getCount();
		// the pull writes its time with DateUtils: load the date formats before the server goes down
		DateUtils.formatDateTime(app, 0, DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
		BackendServer.down(8000);
		pullUp(a.incomeList);
		assertTrue(a.incomeList.isRefreshing());
		waitFor(() -> !a.incomeList.isRefreshing());
		assertEquals("您的网络不给力哦", ShadowToast.getTextOfLatestToast());
		// A failed pull must leave the rows as they were, neither dropped nor doubled.
		assertEquals(first, adapter.getCount());

		BackendServer.codeFor(PHONE); // a stand-in call returns once the server is back
		pullUp(a.incomeList);
		assertTrue(a.incomeList.isRefreshing());
		// Rows 1 to 13 hold the entries, so they come in two pages: 10 entries and then 3. The
		// wait also needs the refresh to have ended, so the last pull starts from an idle list.
		waitFor(() -> adapter.getCount() == first + 3 && !a.incomeList.isRefreshing());
		View oldest = row(a, 13);
		assertEquals("+350.00", text(oldest, R.id.cash));
		// Seeded balances are summed from 0, so the oldest entry's balance equals its own amount,
		// 350.00.
		assertEquals("余额:350.00", text(oldest, R.id.income));

		// no page after the last: nothing is added
		pullUp(a.incomeList);
		assertTrue(a.incomeList.isRefreshing());
		waitFor(() -> !a.incomeList.isRefreshing());
		assertEquals(first + 3, adapter.getCount());
	}
}
