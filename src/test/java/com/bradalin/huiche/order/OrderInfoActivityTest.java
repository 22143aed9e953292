/*
 * Checks OrderInfoActivity's progress list, R.id.jindu, for the task named by taskid. Rows before
 * the current step show a completion time; the current row shows its label in red and opens that
 * step's screen when clicked; later rows are hidden. open() logs in, starts the activity through a
 * controller kept in screen, and waits until step 1's time text fills or an error toast appears.
 * BackendServer.setTaskProgress sets the step before opening, so one task can be walked through
 * every step.
 */
package com.bradalin.huiche.order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bradalin.huiche.AppCase;
import com.bradalin.huiche.R;
import com.bradalin.huiche.view.IdentityActivity;
import com.bradalin.huiche.view.OrderInfoActivity;
import com.bradalin.huiche.view.SelectInsurcancActivity;
import com.bradalin.huiche.view.UploadCarActivity;
import com.bradalin.huiche.view.WaitPriceActivity;
import com.bradalin.huiche.view.order.DeliveryActivity;
import com.bradalin.huiche.view.order.PriceUpdateActivity;
import com.bradalin.huiche.view.order.WaitActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import standin.BackendServer;

public class OrderInfoActivityTest extends AppCase {

	private ActivityController<OrderInfoActivity> screen;

	private OrderInfoActivity open(String taskid) throws Exception {
		loginSeedAgent();
		Intent intent = new Intent(app, OrderInfoActivity.class).putExtra("taskid", taskid);
		screen = Robolectric.buildActivity(OrderInfoActivity.class, intent).setup();
		final OrderInfoActivity a = screen.get();
		// Either outcome ends the wait, so an unknown task, whose time text stays empty, still
		// returns.
		waitFor(() -> time(a, 1).getText().length() > 0 || ShadowToast.getLatestToast() != null);
		return a;
	}

	private static View step(OrderInfoActivity a, int s) {
		// Steps count from 1, children from 0.
		return ((LinearLayout) a.findViewById(R.id.jindu)).getChildAt(s - 1);
	}

	private static TextView time(OrderInfoActivity a, int s) {
		return (TextView) step(a, s).findViewById(R.id.textView2);
	}

	@Test
	public void showsDoneStepsAndOpensTheCurrentOne() throws Exception {
		OrderInfoActivity a = open("5001");
		for (int s = 1; s <= 3; s++) {
			// Done steps show a time as yyyy-MM-dd HH:mm:ss and take no clicks.
			assertTrue(time(a, s).getText().toString().matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
			assertFalse(step(a, s).hasOnClickListeners());
		}
		assertEquals("修改报价", time(a, 4).getText().toString());
		// At progress 4, step 4 shows its label instead of a time, coloured #cc0000.
		assertEquals(Color.parseColor("#cc0000"), time(a, 4).getCurrentTextColor());
		for (int s = 5; s <= 9; s++) {
			assertEquals(View.GONE, time(a, s).getVisibility());
		}
		step(a, 4).performClick();
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(PriceUpdateActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("5001", next.getStringExtra("itid"));

		// the quote is offered there (step 5 now); back here the new current step shows
		BackendServer.setTaskProgress(5001, 5);
		// Pausing and resuming returns to the screen without leaving it; the new progress is
		// expected to show afterwards.
		screen.pause().resume();
		waitFor(() -> "支付".equals(time(a, 5).getText().toString()));
		assertEquals(View.VISIBLE, time(a, 5).getVisibility());
	}

	@Test
	public void eachCurrentStepOpensItsScreen() throws Exception {
		// Index s-1 gives the screen that progress s opens; progress 8 opens nothing (null).
		Class<?>[] screens = { SelectInsurcancActivity.class, UploadCarActivity.class, WaitActivity.class,
				PriceUpdateActivity.class, WaitPriceActivity.class, DeliveryActivity.class, IdentityActivity.class, null };
		for (int s = 1; s <= 8; s++) {
			BackendServer.setTaskProgress(5003, s);
			OrderInfoActivity a = open("5003");
			step(a, s).performClick();
			Intent next = shadowOf(a).getNextStartedActivity();
			if (screens[s - 1] == null) {
				assertNull(next);
				continue;
			}
			assertEquals(screens[s - 1].getName(), next.getComponent().getClassName());
			assertEquals("5003", next.getStringExtra("itid"));
			// the wait screen replaces the progress; the quotes are step 2 of the quote screens
			assertEquals(s == 3, a.isFinishing());
			if (s == 3 || s == 5) {
				// Step 3 passes step 1 and step 5 passes step 2 to the screen it opens.
				assertEquals(s == 3 ? 1 : 2, next.getIntExtra("step", 0));
			}
		}
	}

	@Test
	public void failedUnderwritingAndUnknownOrder() throws Exception {
		// Negative progress -8: rows 1..7 show the failure text, row 8 its label in red, and row 9
		// stays hidden.
		BackendServer.setTaskProgress(5000, -8);
		OrderInfoActivity a = open("5000");
		for (int s = 1; s <= 7; s++) {
			assertEquals("核保失败!", time(a, s).getText().toString());
		}
		assertEquals("核保", time(a, 8).getText().toString());
		assertEquals(Color.parseColor("#cc0000"), time(a, 8).getCurrentTextColor());
		assertEquals(View.GONE, time(a, 9).getVisibility());

		open("4999");
		// Task 4999 is unknown to the server, so loading fails with this toast.
		assertEquals("获取数据失败", ShadowToast.getTextOfLatestToast());
	}
}
