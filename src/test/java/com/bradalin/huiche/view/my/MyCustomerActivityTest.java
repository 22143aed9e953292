/*
 * Tests the customer screen's two tabs: conversations in DialogueFragment, built from saved talks
 * and paged ten at a time, and contacts in MyCustomerFragment. Contacts are grouped under pinyin
 * initials, with a side bar, a search box and avatars. Both tabs read the local database, which
 * the service and the contacts' sync fill from the server. Each test therefore clears the customer
 * and talk tables first and waits for loading before reading a list. Private fields, the running
 * tasks and the letter overlay, are reached with ReflectionHelpers.
 */
package com.bradalin.huiche.view.my;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.bradalin.huiche.AppCase;
import com.bradalin.huiche.R;
import com.bradalin.huiche.core.SideBar;
import com.bradalin.huiche.entity.Customer;
import com.bradalin.huiche.entity.Talk;
import com.bradalin.huiche.fragment.DialogueFragment;
import com.bradalin.huiche.fragment.MyCustomerFragment;
import com.bradalin.huiche.service.HuicheService;
import com.bradalin.huiche.util.AsyncImageLoader;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import standin.BackendServer;

public class MyCustomerActivityTest extends AppCase {

	/** The database outlives tests in one sandbox: start from no customers and no talks. */
	private void clearDb() {
		SQLiteDatabase db = app.getHelper().getDbHelper().getWritableDatabase();
		db.delete("customer", null, null);
		db.delete("talk", null, null);
	}

	private MyCustomerFragment contacts(MyCustomerActivity a) {
		return (MyCustomerFragment) a.getSupportFragmentManager().findFragmentByTag("customer");
	}

	/** Each row as shown: "[header]nick". */
	private static List<String> rows(ListView list) {
		// Rows are built through the adapter rather than read from laid-out children, so rows off
		// screen are included; a visible catalog view marks the first row of a letter group.
		List<String> out = new ArrayList<String>();
		ListAdapter ad = list.getAdapter();
		for (int i = 0; i < ad.getCount(); i++) {
			View row = ad.getView(i, null, list);
			TextView cat = (TextView) row.findViewById(R.id.contactitem_catalog);
			out.add((cat.getVisibility() == View.VISIBLE ? "[" + cat.getText() + "]" : "")
					+ ((TextView) row.findViewById(R.id.contactitem_nick)).getText());
		}
		return out;
	}

	@Test
	public void showsSortedCustomersAndConversations() throws Exception {
		loginSeedAgent();
		clearDb();
		BackendServer.customerSays(GROUPID, "oMyZhaoliu", "赵六", "明天能出单吗");
		// The service is created but not started; its UpdateMsgTask is run by hand on the thread
		// pool to fetch the new message into the talk table.
		HuicheService service = Robolectric.buildService(HuicheService.class).create().get();
		service.new UpdateMsgTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		waitFor(() -> app.getHelper().getTalk("" + GROUPID, "oMyZhaoliu").size() == 1);

		// first visit: the conversation list shows the saved talk once its customer is synced
		MyCustomerActivity a = Robolectric.buildActivity(MyCustomerActivity.class).setup().get();
		DialogueFragment d = dialogue(a);
		assertTrue(d.isVisible());
		ListView talks = d.listView.getRefreshableView();
		waitFor(() -> conversations(talks) == 1);
		// Adapter positions include the list's header rows, so the first conversation sits at
		// getHeaderViewsCount().
		View row = talks.getAdapter().getView(talks.getHeaderViewsCount(), null, talks);
		assertEquals("赵六", ((TextView) row.findViewById(R.id.name)).getText().toString());
		assertEquals("明天能出单吗", ((TextView) row.findViewById(R.id.lastsay)).getText().toString());

		a.findViewById(R.id.mycustomer_tab_customer).performClick();
		// executePendingTransactions makes the tab switch take effect before visibility is
		// checked.
		a.getSupportFragmentManager().executePendingTransactions();
		assertTrue(contacts(a).isVisible());
		ListView list = contacts(a).lvContact;
		// The four server customers plus the one who wrote give five rows.
		waitFor(() -> list.getAdapter().getCount() == 5);
		// Rows sort by initial letter, and only the first row of a group shows its letter; the
		// last row shares Z with the one before, so it has no header.
		assertEquals("[[A]安静的猫, [N]娜娜, [Q]强子, [Z]赵六, 张伟]", rows(list).toString());
	}

	private static DialogueFragment dialogue(MyCustomerActivity a) {
		return (DialogueFragment) a.getSupportFragmentManager().findFragmentByTag("dialogue");
	}

	private static int conversations(ListView talks) {
		// Counts conversation rows only, leaving out the pull-to-refresh header and footer.
		return talks.getAdapter().getCount() - talks.getHeaderViewsCount() - talks.getFooterViewsCount();
	}

	@Test
	public void conversationsComeTenAPageAndAPullPastTheLastEnds() throws Exception {
		loginSeedAgent();
		clearDb();
		// Eleven customers numbered 10 to 20, each with one talk at minute i, so number 20 is
		// newest and number 10 is oldest.
		for (int i = 10; i <= 20; i++) {
			Customer c = new Customer();
			c.openid = "o_page" + i;
			c.nickname = "客户" + i;
			c.createid = "" + GROUPID;
			app.helper.saveCustomer(c);
			Talk t = new Talk();
			t.setOpenid(c.openid);
			t.setMsgtype("text");
			t.setContent("第" + i + "条");
			t.setDtime("2026-12-01 10:" + i + ":00");
			t.setCreateid("" + GROUPID);
			app.helper.saveTalk(t);
		}
		MyCustomerActivity a = Robolectric.buildActivity(MyCustomerActivity.class).setup().get();
		DialogueFragment d = dialogue(a);
		ListView talks = d.listView.getRefreshableView();
		// the customers' sync reads the list again when it ends: pull after that
		waitFor(() -> ReflectionHelpers.getField(contacts(a), "task") == null
				&& ReflectionHelpers.getField(d, "getListTaskDb") == null);
		// The first page holds 10 of the 11 conversations.
		assertEquals(10, conversations(talks));
		// Pulling up loads the remaining conversation, the oldest, at index 10 after the headers.
		pullUp(d.listView);
		waitFor(() -> conversations(talks) == 11 && !d.listView.isRefreshing());
		View oldest = talks.getAdapter().getView(talks.getHeaderViewsCount() + 10, null, talks);
		assertEquals("客户10", ((TextView) oldest.findViewById(R.id.name)).getText().toString());
		// no page after the last: the list stays and stops loading
		pullUp(d.listView);
		// Even with nothing left the pull starts a refresh, which then ends by itself with the
		// count still 11.
		assertTrue(d.listView.isRefreshing());
		waitFor(() -> !d.listView.isRefreshing());
		assertEquals(11, conversations(talks));
	}

	private static void touch(SideBar bar, int action, char c) {
		// The bar's height is split into 26 equal slots for A to Z, and the touch lands mid-slot;
		// for 'Q' (16) on a 520-pixel bar y = 20 * 16 + 10 = 330.
		float h = bar.getHeight() / 26f;
		bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 5, h * (c - 'A') + h / 2, 0));
	}

	@Test
	public void sideBarMovesListToLetter() throws Exception {
		loginSeedAgent();
		clearDb();
		MyCustomerActivity a = Robolectric.buildActivity(MyCustomerActivity.class).setup().get();
		a.findViewById(R.id.mycustomer_tab_customer).performClick();
		MyCustomerFragment f = contacts(a);
		// With local data cleared, the contacts' sync brings back the four server customers.
		waitFor(() -> f.lvContact.getAdapter().getCount() == 4);
		SideBar bar = (SideBar) f.getView().findViewById(R.id.sideBar);
		// mDialogText is the overlay that shows the touched letter; it stays hidden until the bar
		// is touched.
		TextView letter = ReflectionHelpers.getField(f, "mDialogText");
		assertEquals(View.INVISIBLE, letter.getVisibility());
		touch(bar, MotionEvent.ACTION_DOWN, 'Q');
		assertEquals(View.VISIBLE, letter.getVisibility());
		assertEquals("Q", letter.getText().toString());
		assertEquals(2, f.lvContact.getSelectedItemPosition()); // 强子
		touch(bar, MotionEvent.ACTION_MOVE, 'B'); // no customer under B: the list stays
		assertEquals("B", letter.getText().toString());
		assertEquals(2, f.lvContact.getSelectedItemPosition());
		touch(bar, MotionEvent.ACTION_MOVE, 'N');
		assertEquals(1, f.lvContact.getSelectedItemPosition()); // 娜娜
		// Lifting the finger hides the overlay again.
		touch(bar, MotionEvent.ACTION_UP, 'N');
		assertEquals(View.INVISIBLE, letter.getVisibility());
	}

	@Test
	public void nicknamesWithNoPinyinOrNoneListSearchAndIndex() throws Exception {
		loginSeedAgent();
		clearDb();
		// One customer has no nickname, and one has only an emoji, which has no pinyin letter.
		for (String nick : new String[] { null, "\uD83D\uDE00" }) {
			Customer c = new Customer();
			// Concatenating a null nick gives "o_oddnull", so the two openids still differ.
			c.openid = "o_odd" + nick;
			c.nickname = nick;
			c.name = nick == null ? "李四" : "表情";
			c.createid = "" + GROUPID;
			app.helper.saveCustomer(c);
		}
		MyCustomerActivity a = Robolectric.buildActivity(MyCustomerActivity.class).setup().get();
		a.findViewById(R.id.mycustomer_tab_customer).performClick();
		MyCustomerFragment f = contacts(a);
		waitFor(() -> f.lvContact.getAdapter().getCount() == 6);
		// The emoji nickname sorts under # ahead of the letters; the customer with no nickname is
		// shown by name and falls in the same # group, right after it.
		assertEquals("[[#]\uD83D\uDE00, 李四, [A]安静的猫, [N]娜娜, [Q]强子, [Z]张伟]", rows(f.lvContact).toString());
		SideBar bar = (SideBar) f.getView().findViewById(R.id.sideBar);
		touch(bar, MotionEvent.ACTION_DOWN, 'N');
		// N now lands on index 3, because the two # rows come first.
		assertEquals(3, f.lvContact.getSelectedItemPosition());
		EditText search = (EditText) f.getView().findViewById(R.id.sh);
		// Search matches the shown name, so the customer with no nickname is found and, alone in
		// the list, shows the # header.
		search.setText("李");
		assertEquals("[[#]李四]", rows(f.lvContact).toString());
		search.setText("");
		// Clearing the search brings back all six rows.
		assertEquals(6, f.lvContact.getAdapter().getCount());
	}

	@Test
	public void avatarsShowOnceLoadedAndLetterOverlayGoesWithTheScreen() throws Exception {
		loginSeedAgent();
		clearDb();
		for (String id : new String[] { "zhangwei", "lina", "zhaoqiang", "chenjing" }) {
			// Each avatar is dropped from the image cache, so it must load again.
			AsyncImageLoader.getInstance().clear("http://static.autohub.example/img/oHc1001" + id + ".png");
		}
		ActivityController<MyCustomerActivity> screen = Robolectric.buildActivity(MyCustomerActivity.class).setup();
		screen.get().findViewById(R.id.mycustomer_tab_customer).performClick();
		MyCustomerFragment f = contacts(screen.get());
		// Waiting for more than two laid-out children makes the avatar loop check real row views.
		waitFor(() -> f.lvContact.getAdapter().getCount() == 4 && f.lvContact.getChildCount() > 2);
		for (int i = 0; i < f.lvContact.getChildCount(); i++) {
			ImageView avatar = (ImageView) f.lvContact.getChildAt(i).findViewById(R.id.contactitem_avatar_iv);
			waitFor(() -> avatar.getDrawable() instanceof BitmapDrawable);
		}
		TextView letter = ReflectionHelpers.getField(f, "mDialogText");
		// The letter overlay is attached to the window while the screen lives; after destroy it
		// must detach, and the wait allows for that to happen after destroy returns.
		assertTrue(letter.isAttachedToWindow());
		screen.pause().stop().destroy();
		waitFor(() -> !letter.isAttachedToWindow());
	}
}
