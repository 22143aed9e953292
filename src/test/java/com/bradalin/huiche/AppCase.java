/*
 * Base class for the Robolectric tests. Before each test, BackendServer.reset() restores the
 * server's seed data and the application is fetched. Subclasses log in with loginSeedAgent, drive
 * views with touch and pullUp, and wait for background work with waitFor or settle. Both of those
 * idle the main looper in a loop, because AsyncTask results are delivered only when that looper
 * runs.
 */
package com.bradalin.huiche;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.bradalin.huiche.application.MyApplication;
import com.bradalin.huiche.entity.User;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.BackendServer;

/**
 * What the app's tests share: the stand-in server set back to its seed before each test, the
 * application, the seed agent's login, and waiting for the app's AsyncTasks.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppCase {
	/** The seed agent (stubs/server/seed.json). */
	public static final int GROUPID = 1001;
	/**
	 * Paired with GROUPID; tests compare login results and API replies against these values.
	 */
	public static final String PHONE = "13800138000";

	protected MyApplication app;

	@Before
	public void resetServer() {
		// Runs before app is read, so no test sees server data written by an earlier test. Local
		// database rows are not reset here.
		BackendServer.reset();
		app = (MyApplication) RuntimeEnvironment.getApplication();
	}

	/** The seed agent as LoginActivity keeps it after logging in. */
	protected User loginSeedAgent() {
		User user = new User();
		user.groupid = GROUPID;
		user.phone = PHONE;
		user.name = "王磊";
		user.duty = "车险顾问";
		user.type = "2";
		user.headimgurl = "http://static.autohub.example/img/agent1001.png";
		user.twodimensional = "http://static.autohub.example/qr/1001.png";
		// Puts the user straight on the application, skipping the SMS code round trip that
		// LoginActivityTest covers.
		app.setUser(user);
		return user;
	}

	/** Runs the main looper (AsyncTask results, posted work) until cond holds; fails after 20 s. */
	protected static void waitFor(Callable<Boolean> cond) throws Exception {
		// 400 rounds with a 50 ms sleep make the 20 seconds. The sleep lets background threads
		// progress between idles.
		for (int i = 0; i < 400; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			// Checked after each idle so the condition sees results just posted to the main
			// thread.
			if (cond.call()) {
				return;
			}
			Thread.sleep(50);
		}
		fail("condition not reached");
	}

	/** A finger's touch event at x, y in v. */
	protected static void touch(View v, int action, float x, float y) {
		long t = SystemClock.uptimeMillis();
		// The last argument is the meta state; 0 means no modifier keys.
		MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
		v.dispatchTouchEvent(e);
		// Recycled after dispatch because obtain draws from a shared pool.
		e.recycle();
	}

	/** The user scrolls to the end of the list and pulls it up, then lets go. */
	protected static void pullUp(PullToRefreshListView ptr) {
		ListView list = ptr.getRefreshableView();
		// Selecting the second-to-last row scrolls the list to its end, where a pull-up can start.
		// The idle lets the scroll take effect before touching.
		list.setSelection(list.getCount() - 2);
		shadowOf(Looper.getMainLooper()).idle();
		// Starts 10 px above the bottom edge. Thirty moves of 15 px drag the finger up 450 px, and
		// UP is sent at that same point, y - 450.
		float x = ptr.getWidth() / 2f, y = ptr.getHeight() - 10;
		touch(ptr, MotionEvent.ACTION_DOWN, x, y);
		for (int i = 1; i <= 30; i++) {
			touch(ptr, MotionEvent.ACTION_MOVE, x, y - i * 15);
		}
		touch(ptr, MotionEvent.ACTION_UP, x, y - 450);
	}

	/** Lets the main looper and background tasks run for a while with no condition to watch. */
	protected static void settle() throws Exception {
		// Ten rounds of 50 ms come to about half a second.
		for (int i = 0; i < 10; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
	}
}
