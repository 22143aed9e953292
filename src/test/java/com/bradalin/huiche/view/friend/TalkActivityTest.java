/*
 * Covers the one-to-one chat screen: receiving a customer's message through HuicheService, sending
 * as the agent, opening image messages, and reusing rows in TalkAdapter. The service polls the
 * server, saves messages into the local "talk" table and broadcasts. The chat reads that table
 * when it comes to the front, so a covered chat catches up on return. Every test gets a fresh
 * openid, so no two tests share a customer, and the talk table is wiped before each test.
 */
package com.bradalin.huiche.view.friend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bradalin.huiche.AppCase;
import com.bradalin.huiche.R;
import com.bradalin.huiche.adapter.TalkAdapter;
import com.bradalin.huiche.api.TalkApi;
import com.bradalin.huiche.entity.Talk;
import com.bradalin.huiche.service.HuicheService;
import com.bradalin.huiche.util.AsyncImageLoader;
import com.bradalin.huiche.view.ImgShowActivity;

import java.time.Duration;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import standin.BackendServer;

public class TalkActivityTest extends AppCase {

	private static final String PIC = "http://static.autohub.example/img/car-photo.png";

	@Before
	public void forgetSavedTalks() {
		// mids restart with the server's seed, so talks saved by earlier tests would count as known
		app.helper.getDbHelper().getWritableDatabase().delete("talk", null, null);
	}

	private static String openid() {
		// nanoTime gives a new value on each call, so each test's customer is one the server has
		// not met.
		return "o_talk_" + System.nanoTime();
	}

	private ActivityController<TalkActivity> open(String openid, String name) {
		Intent i = new Intent(app, TalkActivity.class).putExtra("targetId", openid).putExtra("targetName", name);
		// The target's openid and display name go in as extras, and setup() takes the chat to the
		// resumed state.
		return Robolectric.buildActivity(TalkActivity.class, i).setup();
	}

	private static ListView list(TalkActivity a) {
		return (ListView) a.findViewById(R.id.talk_list);
	}

	/** The row the list shows for message position, once laid out. */
	private static View row(TalkActivity a, int position) {
		ListView list = list(a);
		// Idling the main looper runs pending layout, so the list has created its child views.
		shadowOf(Looper.getMainLooper()).idle();
		// Only visible rows have child views, so the position is offset by the first visible one;
		// on a fresh list position 0 is child 0.
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	private static String text(View row) {
		return ((TextView) row.findViewById(R.id.talkcontent)).getText().toString();
	}

	@Test
	public void customerMessageReachesTheChatAlsoWhileCovered() throws Exception {
		loginSeedAgent();
		String a = openid();
		ActivityController<TalkActivity> chat = open(a, "小王");
		final TalkActivity t = chat.get();
		assertEquals("小王", ((TextView) t.findViewById(R.id.tv_title)).getText().toString());
		assertEquals(0, list(t).getCount());

		// another screen (a picture) covers the chat while the customer writes
		chat.pause().stop();
		// The counter is read before the server holds any message, so the later wait can tell when
		// the new ones were counted.
		int before = app.msgCount;
		BackendServer.customerSays(GROUPID, a, "小王", "你好");
		// A second customer's message must not show up here, since the chat lists only its
		// target's talks.
		BackendServer.customerSays(GROUPID, openid(), "小李", "别的客户");
		// startCommand begins the polling, and idleFor moves the main looper on by
		// HuicheService.DELAY so the delayed poll fires.
		Robolectric.buildService(HuicheService.class).create().startCommand(0, 1);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(HuicheService.DELAY));
		waitFor(() -> app.msgCount > before); // the service's last broadcast: all were sent
		// Restarting the covered chat makes it read the saved talks again.
		chat.restart().resume();
		waitFor(() -> list(t).getCount() == 1);
		// settle() after the first row arrives confirms that no second row turns up late.
		settle();
		assertEquals(1, list(t).getCount());
		View row = row(t, 0);
		assertEquals("你好", text(row));
		// the customer's side: head left of the text
		assertTrue(row.findViewById(R.id.head).getX() < ((View) row.findViewById(R.id.talkcontent).getParent()).getX());
	}

	@Test
	public void agentSendsAndHistoryKeepsIt() throws Exception {
		loginSeedAgent();
		String a = openid();
		final TalkActivity t = open(a, "小王").get();
		EditText input = (EditText) t.findViewById(R.id.talk_input);
		// the server does not know this customer yet: refused, the text stays
		input.setText("您好");
		t.findViewById(R.id.talk_send).performClick();
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		// The refusal toast carries the server's reason; the typed text is kept and no row is
		// added.
		assertEquals("发送失败:客户不存在", ShadowToast.getTextOfLatestToast());
		assertEquals("您好", input.getText().toString());
		assertEquals(0, list(t).getCount());

		BackendServer.customerSays(GROUPID, a, "小王", "在吗");
		input.setText("");
		// An empty input is not sent: no row appears, and the server's last message is still the
		// customer's.
		t.findViewById(R.id.talk_send).performClick();
		settle();
		assertEquals(0, list(t).getCount());
		assertEquals("在吗", lastOnServer(a).getString("content"));

		input.setText("您好，请稍等");
		t.findViewById(R.id.talk_send).performClick();
		// A successful send adds a row and clears the input.
		waitFor(() -> list(t).getCount() == 1);
		assertEquals("", input.getText().toString());
		JSONObject held = lastOnServer(a);
		assertEquals("您好，请稍等", held.getString("content"));
		// The server stores the message under the agent's group id.
		assertEquals("" + GROUPID, held.getString("groupid"));
		View row = row(t, 0);
		assertEquals("您好，请稍等", text(row));
		// the agent's side: head right of the text
		assertTrue(row.findViewById(R.id.head).getX() > ((View) row.findViewById(R.id.talkcontent).getParent()).getX());

		t.finish();
		// A new activity lists the message at once, which shows the send was also saved to the
		// local table.
		TalkActivity again = open(a, "小王").get();
		assertEquals(1, list(again).getCount());
		assertEquals("您好，请稍等", text(row(again, 0)));
	}

	/** The last message of the chat with openid as the stand-in holds it (TalkApi.chatList). */
	private static JSONObject lastOnServer(String openid) throws Exception {
		// Each chat-list entry holds only that chat's last message; the loop returns the first
		// entry with this openid, or null if the customer has no chat.
		JSONArray chats = TalkApi.chatList("" + GROUPID).getDataJSON().getJSONArray("chatlist");
		for (int i = 0; i < chats.length(); i++) {
			if (openid.equals(chats.getJSONObject(i).getString("openid"))) {
				return chats.getJSONObject(i);
			}
		}
		return null;
	}

	@Test
	public void imageMessageOpensTheViewerWhichClosesOnTap() throws Exception {
		loginSeedAgent();
		String a = openid();
		Talk pic = new Talk();
		pic.setOpenid(a);
		pic.setMsgtype("image");
		pic.setContent("");
		pic.setPicurl(PIC);
		pic.setDtime("2024-05-01 12:30:00");
		pic.setCreateid("" + GROUPID);
		// The image talk goes straight into the local table, so opening the chat lists it without
		// a server call.
		app.helper.saveTalk(pic);

		AsyncImageLoader.getInstance().clear(PIC); // not shown before: the chat and the viewer load it at once
		TalkActivity t = open(a, "小王").get();
		View image = row(t, 0).findViewById(R.id.msgImage);
		assertEquals(View.VISIBLE, image.getVisibility());
		image.performClick();
		// Tapping the picture starts the viewer, passing the URL as the picName extra.
		Intent next = shadowOf(t).getNextStartedActivity();
		assertEquals(ImgShowActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(PIC, next.getStringExtra("picName"));

		ImgShowActivity show = Robolectric.buildActivity(ImgShowActivity.class, next).setup().get();
		final ImageView shown = (ImageView) show.findViewById(R.id.imgshow_image);
		// The viewer loads the picture asynchronously; a non-zero intrinsic width shows that real
		// image data arrived.
		waitFor(() -> shown.getDrawable() != null);
		assertTrue(shown.getDrawable().getIntrinsicWidth() > 0);
		// The chat row's image comes from the same URL, so it too ends up holding a
		// BitmapDrawable.
		waitFor(() -> ((ImageView) row(t, 0).findViewById(R.id.msgImage)).getDrawable() instanceof BitmapDrawable);
		assertFalse(show.isFinishing());
		shown.performClick();
		assertTrue(show.isFinishing());
	}

	@Test
	public void rowReusedForAnotherSenderDropsTheOldHead() throws Exception {
		loginSeedAgent();
		String seen = "http://static.autohub.example/img/oHc1001lina.png";
		// loadDrawable returns non-null once the picture is cached, so after this wait the adapter
		// can set the first head at once.
		waitFor(() -> AsyncImageLoader.getInstance().loadDrawable(seen, null, (d, v, u) -> {}) != null);
		Talk first = new Talk(), other = new Talk();
		first.headimgurl = seen;
		other.headimgurl = "http://static.autohub.example/img/o_other.png";
		TalkAdapter talks = new TalkAdapter(app, Arrays.asList(first, other));
		ListView parent = new ListView(app);
		View row = talks.getView(0, null, parent);
		ImageView head = (ImageView) row.findViewById(R.id.head);
		// Row 0 gets the cached head immediately.
		assertTrue(head.getDrawable() instanceof BitmapDrawable);
		// The same row view is reused for a sender whose head is not cached, so the old bitmap
		// must be cleared rather than left showing.
		talks.getView(1, row, parent);
		assertFalse(head.getDrawable() instanceof BitmapDrawable);
	}
}
