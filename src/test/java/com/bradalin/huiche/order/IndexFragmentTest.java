/*
 * Exercises the task list in MainActivity's first tab, IndexFragment tagged tab0, a
 * PullToRefreshListView filled from BackendServer's seed tasks. open() logs in, builds the
 * activity and waits until task 5000's row is shown. row() looks only at laid-out child views,
 * which is why the screen is made tall enough for every task. arrows() condenses the three state
 * views of a row into one number for compact asserts.
 */
package com.bradalin.huiche.order;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.bradalin.huiche.AppCase;
import com.bradalin.huiche.R;
import com.bradalin.huiche.fragment.IndexFragment;
import com.bradalin.huiche.view.MainActivity;
import com.bradalin.huiche.view.OrderInfoActivity;
import com.bradalin.huiche.view.friend.TalkActivity;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import standin.BackendServer;

/** A screen tall enough to show every seed task. */
@Config(qualifiers = "w360dp-h1000dp")
public class IndexFragmentTest extends AppCase {

	private MainActivity main;
	private PullToRefreshListView ptr;
	private ListView list;

	private void open() throws Exception {
		loginSeedAgent();
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		IndexFragment f = (IndexFragment) main.getSupportFragmentManager().findFragmentByTag("tab0");
		ptr = f.orderList;
		list = ptr.getRefreshableView();
		// Rows arrive asynchronously; row 5000 appearing is taken as the list having loaded.
		waitFor(() -> row("5000") != null);
	}

	/** The shown row of order itid, or null. */
	private View row(String itid) {
		// Only attached children are scanned, so a row scrolled off screen gives null.
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView id = (TextView) list.getChildAt(i).findViewById(R.id.orderid);
			// Views without orderid, such as the pull header, are skipped by the null check.
			if (id != null && itid.equals(id.getText().toString())) {
				return list.getChildAt(i);
			}
		}
		return null;
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/**
	 * Each of state1..state3 adds a decimal digit, 1 when its background came from
	 * R.drawable.jiantou; backgrounds jiantou, jiantou, other give 1, then 11, then 110.
	 */
	private static int arrows(View row) {
		int n = 0;
		for (int id : new int[] { R.id.state1, R.id.state2, R.id.state3 }) {
			int res = shadowOf(row.findViewById(id).getBackground()).getCreatedFromResId();
			n = n * 10 + (res == R.drawable.jiantou ? 1 : 0);
		}
		return n;
	}

	@Test
	public void listsGroupTasksAndRowOpensOrder() throws Exception {
		open();
		// The adapter count includes header and footer views, so they are subtracted to leave the
		// 4 task rows.
		assertEquals(4, list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount());
		View row = row("5001");
		assertEquals("张伟", text(row, R.id.username));
		assertEquals("修改报价", text(row, R.id.progress));
		// performItemClick needs the adapter position, which counts headers, hence
		// getPositionForView.
		list.performItemClick(row, list.getPositionForView(row), 0);
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(OrderInfoActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("5001", next.getStringExtra("taskid"));
	}

	@Test
	public void arrowsLabelsCallAndChatFollowEachTask() throws Exception {
		open();
		assertEquals("选择险种信息", text(row("5003"), R.id.progress));
		// Tasks light one more state view each as progress grows: 0, 100, 110, 111.
		assertEquals(0, arrows(row("5003")));
		assertEquals(100, arrows(row("5001")));
		assertEquals(110, arrows(row("5002")));
		assertEquals(111, arrows(row("5000")));
		// 5000's customer left no phone: no call button
		assertEquals(View.INVISIBLE, row("5000").findViewById(R.id.btn_call).getVisibility());
		View call = row("5001").findViewById(R.id.btn_call);
		assertEquals(View.VISIBLE, call.getVisibility());
		call.performClick();
		Intent dial = shadowOf(main).getNextStartedActivity();
		// ACTION_CALL dials the customer's number from the row directly.
		assertEquals(Intent.ACTION_CALL, dial.getAction());
		assertEquals("tel:13912345678", dial.getDataString());

		row("5002").findViewById(R.id.btn_talk).performClick();
		Intent talk = shadowOf(main).getNextStartedActivity();
		assertEquals(TalkActivity.class.getName(), talk.getComponent().getClassName());
		// The chat screen gets the customer's id and name as extras.
		assertEquals("oHc1001lina", talk.getStringExtra("targetId"));
		assertEquals("李娜", talk.getStringExtra("targetName"));
	}

	@Test
	public void pullDownReloadsTheList() throws Exception {
		open();
		// Progress changes on the server first, so the label can change only if the pull really
		// reloads.
		BackendServer.setTaskProgress(5003, 2);
		// a finger pulls the top of the list down and lets go
		long t = SystemClock.uptimeMillis();
		// Moves run from y 50 to 1250 in 50-pixel steps, a pull long enough on this screen for the
		// release to start a refresh.
		ptr.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 50, 0));
		for (int y = 60; y <= 1250; y += 50) {
			ptr.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
		}
		ptr.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 1250, 0));
		// Progress 2 must now give 5003 its new label.
		waitFor(() -> "上传行驶证".equals(text(row("5003"), R.id.progress)));
	}
}
