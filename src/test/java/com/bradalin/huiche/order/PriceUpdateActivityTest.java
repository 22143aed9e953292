/*
 * Drives PriceUpdateActivity for seed task 5001, where the logged-in seed agent sets a price for
 * each insurer quote and offers the checked ones. open() starts the screen and waits for its four
 * quote rows, keeping their container in rows. field() reads that container by row index and view
 * id, and save() taps the save button. The first test follows one good save from the edited price
 * through the request body to the offered list. The second checks each reason a save is refused.
 */
package com.bradalin.huiche.order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import com.bradalin.huiche.AppCase;
import com.bradalin.huiche.R;
import com.bradalin.huiche.view.order.PriceUpdateActivity;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import standin.BackendServer;

/** The agent edits the quotes of task 5001 (step 4) and offers the checked ones. */
public class PriceUpdateActivityTest extends AppCase {

	/**
	 * Opaque red in ARGB: the text colour the screen gives a price that is outside its row's range
	 * or cannot be parsed.
	 */
	private static final int RED = 0xFFFF0000;

	/**
	 * Set by open() and read by field(), so open() must run first in each test.
	 */
	private LinearLayout rows;

	private PriceUpdateActivity open() throws Exception {
		loginSeedAgent();
		Intent i = new Intent(app, PriceUpdateActivity.class).putExtra("itid", "5001");
		PriceUpdateActivity a = Robolectric.buildActivity(PriceUpdateActivity.class, i).setup().get();
		rows = (LinearLayout) a.findViewById(R.id.listprice);
		// The rows are filled only after the quotes load in the background, so reading them sooner
		// would find an empty list.
		waitFor(() -> rows.getChildCount() == 4);
		return a;
	}

	private TextView field(int row, int id) {
		return (TextView) rows.getChildAt(row).findViewById(id);
	}

	private void save(PriceUpdateActivity a) {
		a.findViewById(R.id.btn_saveupdate).performClick();
	}

	@Test
	public void savesCheckedPricesInFenAndOffersThem() throws Exception {
		PriceUpdateActivity a = open();
		TableLayout rebates = (TableLayout) a.findViewById(R.id.tableLayout);
		// One header row above the four insurer rows.
		assertEquals(1 + 4, rebates.getChildCount());
		assertEquals("中国平安", ((TextView) rebates.getChildAt(1).findViewById(R.id.iname)).getText().toString());
		// 中国平安 on covers jqx, csx, szx, bjmp: store price 5325.00, lower bound 5325 - 38 - 584.25
		assertEquals("中国平安", field(0, R.id.insname).getText().toString());
		assertEquals("5325.00", field(0, R.id.intfaceprice).getText().toString());
		// The editable price starts at the lower bound: 5325.00 - 38 - 584.25 = 4702.75.
		assertEquals("4702.75", field(0, R.id.carprice).getText().toString());
		assertEquals("4702.75-5325.00 元", field(0, R.id.qujianfanwei).getText().toString());

		((EditText) field(0, R.id.carprice)).setText("5000.15");
		// The agent's share is the entered price minus the lower bound: 5000.15 - 4702.75 =
		// 297.40.
		assertEquals("297.40", field(0, R.id.myprice).getText().toString());
		((CheckBox) field(0, R.id.checkBox123)).setChecked(true);

		// BackendServer prints each request it gets, so standard output goes to a UTF-8 buffer
		// during the save and is restored in finally, even if the wait fails.
		PrintStream out = System.out;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		System.setOut(new PrintStream(log, true, "UTF-8"));
		try {
			save(a);
			waitFor(() -> "修改成功!".equals(ShadowToast.getTextOfLatestToast()));
		} finally {
			System.setOut(out);
		}
		assertTrue(a.isFinishing());
		// A good save moves the task from step 4 to step 5.
		assertEquals(5, BackendServer.taskProgress(5001));
		// the request the stand-in logged: both amounts in fen, not cut short by a binary fraction
		String sent = log.toString("UTF-8");
		// 297.40 yuan is 29740 fen, and 5000.15 yuan is 500015 fen.
		assertTrue(sent, sent.contains("\"dsmoney\":\"29740\""));
		assertTrue(sent, sent.contains("\"userprice\":\"500015\""));
		// only the checked quote is offered now, at the agent's price
		WaitPriceActivityTest.Rows offered = WaitPriceActivityTest.open(app, "5001");
		assertEquals(1, offered.count);
		assertEquals("5000.15", offered.text(0, R.id.price1));
		assertEquals("5325.00", offered.text(0, R.id.price2));
	}

	@Test
	public void refusesNothingCheckedAndPricesOutOfRange() throws Exception {
		PriceUpdateActivity a = open();
		save(a);
		assertEquals("没有选择要保存的保险公司报价计划", ShadowToast.getTextOfLatestToast());

		EditText car0 = (EditText) field(0, R.id.carprice), car1 = (EditText) field(1, R.id.carprice);
		((CheckBox) field(0, R.id.checkBox123)).setChecked(true);
		// Just over the upper bound, one fen under the lower bound, and no number at all; each
		// must turn red and block the save.
		for (String bad : new String[] { "5325.01", "4702.74", "." }) {
			car0.setText(bad);
			assertEquals(bad, RED, car0.getCurrentTextColor());
			save(a);
			assertEquals(bad, "数据有误,不能提交,请修改红色字体部分的错误.", ShadowToast.getTextOfLatestToast());
		}
		// The upper bound itself is allowed.
		car0.setText("5325.00");
		assertFalse(RED == car0.getCurrentTextColor());

		// a good price in another row does not clear the first row's error
		car0.setText("6000");
		// Row 1 gets its own store price, which lies inside its range.
		car1.setText(field(1, R.id.intfaceprice).getText());
		assertFalse(RED == car1.getCurrentTextColor());
		save(a);
		assertEquals("数据有误,不能提交,请修改红色字体部分的错误.", ShadowToast.getTextOfLatestToast());
		// settle lets pending work run, so the unchanged progress shows that nothing was sent.
		settle();
		assertFalse(a.isFinishing());
		assertEquals(4, BackendServer.taskProgress(5001));

		// a red row left unchecked does not hold back the checked one
		((CheckBox) field(0, R.id.checkBox123)).setChecked(false);
		((CheckBox) field(1, R.id.checkBox123)).setChecked(true);
		save(a);
		waitFor(() -> "修改成功!".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(5, BackendServer.taskProgress(5001));
	}
}
