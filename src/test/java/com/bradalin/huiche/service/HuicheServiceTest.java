/*
 * Drives HuicheService, which polls the backend for new customer messages on a timer posted to the
 * main looper. Each poll saves the new talks to the local database, acknowledges them to the
 * server, raises app.msgCount and sends broadcasts. When no screen of the app is in the
 * foreground, it also posts one notification per sender. The tests fake the running-process list
 * through the ActivityManager shadow, queue messages with BackendServer and advance the main
 * looper to fire ticks. The last test also holds the polls' AsyncTasks in a queue to see how ticks
 * behave while a poll is pending and how the interval changes through the service's Messenger.
 */
package com.bradalin.huiche.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.bradalin.huiche.AppCase;
import com.bradalin.huiche.api.TalkApi;
import com.bradalin.huiche.entity.Talk;
import com.bradalin.huiche.view.my.MyCustomerActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import standin.BackendServer;

public class HuicheServiceTest extends AppCase {

	/**
	 * The importance that marks the app's process as showing a screen.
	 */
	private static final int FOREGROUND = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;

	private String openid(String who) {
		// nanoTime makes each sender new, so messages from earlier tests never match.
		return "o_svc_" + who + System.nanoTime();
	}

	@Before
	public void forgetSavedTalks() {
		// mids restart with the server's seed, so talks saved by earlier tests would count as known
		app.helper.getDbHelper().getWritableDatabase().delete("talk", null, null);
	}

	@After
	public void restore() {
		// The tests change the static DELAY and the AsyncTask executor, so both are reset after
		// each test.
		HuicheService.DELAY = 30000;
		ShadowPausedAsyncTask.overrideExecutor(null);
	}

	private void appProcesses(int importance, String... names) {
		List<ActivityManager.RunningAppProcessInfo> list = new ArrayList<>();
		for (String name : names) {
			// A process with the given name, pid 1 and no package list.
			ActivityManager.RunningAppProcessInfo p = new ActivityManager.RunningAppProcessInfo(name, 1, null);
			p.importance = importance;
			list.add(p);
		}
		// The service reads this list to decide whether the app is in the foreground.
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(list);
	}

	private HuicheService startAndTick() {
		HuicheService s = Robolectric.buildService(HuicheService.class).create().startCommand(0, 1).get();
		// Moves the looper forward by one interval so the first tick posted at start fires.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(HuicheService.DELAY));
		return s;
	}

	private List<Intent> broadcasts(String action) {
		// Collects, in order, the broadcasts sent with the given action.
		List<Intent> found = new ArrayList<>();
		for (Intent i : shadowOf(app).getBroadcastIntents()) {
			if (action.equals(i.getAction())) {
				found.add(i);
			}
		}
		return found;
	}

	private NotificationManager notifications() {
		return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@Test
	public void pollSavesAcknowledgesAndBroadcastsNewMessages() throws Exception {
		loginSeedAgent();
		appProcesses(FOREGROUND, "com.bradalin.huiche");
		String a = openid("a");
		int mid = BackendServer.customerSays(GROUPID, a, "小王", "你好");
		BackendServer.customerSays(GROUPID, a, "小王", "在吗");
		final int before = app.msgCount;
		startAndTick();
		// The poll finishes in the background, so the count is awaited; two messages raise it by
		// two.
		waitFor(() -> app.msgCount == before + 2);

		List<Talk> saved = app.helper.getTalk("" + GROUPID, a);
		assertEquals(2, saved.size());
		assertEquals("你好", saved.get(0).content);
		// The server's message id is saved with the talk.
		assertEquals(mid, saved.get(0).mid);
		assertEquals("在吗", saved.get(1).content);
		List<Intent> msg2 = broadcasts("com.bradalin.huiche.MSG2");
		assertEquals(2, msg2.size());
		Talk first = new Talk();
		// Each MSG2 broadcast carries one talk as JSON.
		first.fromJson(msg2.get(0).getStringExtra("msg"));
		assertEquals(a, first.openid);
		assertEquals("你好", first.content);
		// The MSG broadcast carries the total for this poll.
		assertEquals(2, broadcasts("com.bradalin.huiche.MSG").get(0).getIntExtra("msgCount", 0));
		// The server now reports nothing new, so the poll acknowledged what it received.
		assertEquals(0, TalkApi.getNewsMsg("" + GROUPID).getDataJSON().getInt("count"));
		// the app is in the foreground: no notification
		assertEquals(0, shadowOf(notifications()).size());
	}

	@Test
	public void notifiesOncePerSenderWhenTheAppIsInTheBackground() throws Exception {
		loginSeedAgent();
		// the service's own process runs, but no screen of the app is shown
		appProcesses(ActivityManager.RunningAppProcessInfo.IMPORTANCE_SERVICE, "com.bradalin.huiche");
		String a = openid("a"), b = openid("b");
		BackendServer.customerSays(GROUPID, a, "小王", "你好");
		BackendServer.customerSays(GROUPID, b, "小李", "报价呢");
		BackendServer.customerSays(GROUPID, a, "小王", "在吗");
		final int before = app.msgCount;
		startAndTick();
		waitFor(() -> app.msgCount == before + 3);

		// Three messages from two senders give two notifications, keyed by the hashCode of the
		// sender's openid; each shows the sender's latest text.
		assertEquals(2, shadowOf(notifications()).size());
		Notification na = shadowOf(notifications()).getNotification(a.hashCode());
		assertEquals("小王", na.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("在吗", na.extras.getString(Notification.EXTRA_TEXT));
		Notification nb = shadowOf(notifications()).getNotification(b.hashCode());
		assertEquals("小李", nb.extras.getString(Notification.EXTRA_TITLE));
		// Tapping a notification opens MyCustomerActivity.
		assertEquals(MyCustomerActivity.class.getName(),
				shadowOf(nb.contentIntent).getSavedIntent().getComponent().getClassName());
	}

	/** Runs the polls the service started (on another thread, as the pool would) and their results. */
	private static void runPolls(ConcurrentLinkedQueue<Runnable> polls) throws Exception {
		Thread t = new Thread(() -> {
			// Runs until the queue is empty, including any polls queued in the meantime.
			for (Runnable r; (r = polls.poll()) != null;) {
				r.run();
			}
		});
		t.start();
		t.join();
		// Idling the main looper afterwards delivers the polls' results.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void ticksWhilePollPendsAreSkippedAndDelayCanBeSet() throws Exception {
		loginSeedAgent();
		appProcesses(FOREGROUND, "com.bradalin.huiche");
		ConcurrentLinkedQueue<Runnable> polls = new ConcurrentLinkedQueue<>();
		// Polls are queued instead of run, so they stay pending until runPolls.
		ShadowPausedAsyncTask.overrideExecutor(polls::add);
		HuicheService s = startAndTick();
		// The first tick started one poll.
		assertEquals(1, polls.size());
		for (int i = 0; i < 7; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(30000));
			assertEquals("tick while the poll pends", 1, polls.size());
		}
		// the eighth tick gives the pending poll up and starts another
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(30000));
		assertEquals(2, polls.size());
		final String a = openid("a");
		BackendServer.customerSays(GROUPID, a, "小王", "你好");
		// Both the abandoned poll and its replacement run, and the talk is still saved only once.
		runPolls(polls);
		assertEquals(1, app.helper.getTalk("" + GROUPID, a).size());

		// arg1 carries the new interval in milliseconds.
		new Messenger(s.onBind(new Intent(app, HuicheService.class)))
				.send(Message.obtain(null, HuicheService.MSG_SET_DELAY, 1000, 0));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1000, HuicheService.DELAY);
		assertEquals("现在时间间隔!", ShadowToast.getTextOfLatestToast());
		// the tick already posted keeps 30 s; the ones after it come every second
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(29999));
		// After 29999 ms, the tick posted earlier has not fired yet.
		assertEquals(0, polls.size());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
		assertEquals(1, polls.size());
		runPolls(polls);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		// Later ticks follow at the 1000 ms interval.
		assertEquals(1, polls.size());
		runPolls(polls);
		// a stopped service polls no more, and MainActivity may start it again
		s.onDestroy();
		// Several intervals pass with no new poll after onDestroy.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
		assertEquals(0, polls.size());
		// The stopped service is no longer reported as running.
		assertNull(HuicheService.getSysService(app));
	}
}
