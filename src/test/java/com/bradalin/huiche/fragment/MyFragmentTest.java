/*
 * Drives the 我的 tab of MainActivity (main_tab2) to check three things: the logged-in agent's
 * profile, a login that survives a new MyApplication until the exit button clears it, and the
 * new-message badge on the customers entry. restart() builds a second MyApplication over the
 * shared app's storage, so each test ends by pointing the static MyApplication.my back at the
 * shared app.
 */
package com.bradalin.huiche.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import com.bradalin.huiche.AppCase;
import com.bradalin.huiche.LoginActivity;
import com.bradalin.huiche.R;
import com.bradalin.huiche.application.MyApplication;
import com.bradalin.huiche.view.MainActivity;
import com.bradalin.huiche.view.my.MyCustomerActivity;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

public class MyFragmentTest extends AppCase {

	/**
	 * Runs after every test, failed ones too, so an instance made by restart() is never seen by a
	 * later test.
	 */
	@After
	public void backToTheTestApp() {
		MyApplication.my = app;
	}

	/** MainActivity on its 我的 tab. */
	private ActivityController<MainActivity> openMy() {
		// setup() takes the activity through create, start and resume before the tab click, so the
		// tab's views exist when looked up.
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		c.get().findViewById(R.id.main_tab2).performClick();
		return c;
	}

	/** The application as a restarted process makes it: a new one over the same storage. */
	private MyApplication restart() {
		// Application.attach is hidden, so it is reached by reflection with the shared app's base
		// context; attach must come before onCreate, and sharing the context means the new
		// instance reads the same preferences.
		MyApplication fresh = new MyApplication();
		ReflectionHelpers.callInstanceMethod(Application.class, fresh, "attach",
				ClassParameter.from(Context.class, app.getBaseContext()));
		fresh.onCreate();
		return fresh;
	}

	@Test
	public void showsTheAgent() throws Exception {
		loginSeedAgent();
		MainActivity a = openMy().get();
		assertEquals("王磊", ((TextView) a.findViewById(R.id.myname)).getText().toString());
		assertEquals(PHONE, ((TextView) a.findViewById(R.id.phone)).getText().toString());
		ImageView head = (ImageView) a.findViewById(R.id.head);
		// The head image is set asynchronously, so the test waits for a bitmap instead of
		// asserting at once.
		waitFor(() -> head.getDrawable() instanceof BitmapDrawable);
		// Index 0 is the left compound drawable, the badge; with no messages received it is
		// absent.
		assertNull(((TextView) a.findViewById(R.id.myCustomer)).getCompoundDrawables()[0]);
	}

	@Test
	public void loginOutlivesRestartUntilLogOut() throws Exception {
		loginSeedAgent();
		// The new instance never saw loginSeedAgent, so isLogin and the user's name and group can
		// come only from stored data.
		MyApplication fresh = restart();
		assertTrue(fresh.isLogin());
		assertEquals("王磊", fresh.getLoginUser().name);
		assertEquals(Integer.valueOf(GROUPID), fresh.getLoginUser().groupid);
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// While logged in, LoginActivity forwards straight to MainActivity.
		assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());

		MainActivity a = openMy().get();
		a.findViewById(R.id.exit).performClick();
		assertFalse(app.isLogin());
		// Logging out must remove the stored user record as well as clear the flag; the restart()
		// check below confirms it.
		assertFalse(app.getSharedPreferences("default_user", 0).contains("user_default_nick"));
		assertEquals(LoginActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		assertTrue(a.isFinishing());
		assertFalse(restart().isLogin());
		login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// After logout LoginActivity stays and starts nothing.
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	@Test
	public void newMessagesBadgeUntilCustomersOpened() throws Exception {
		loginSeedAgent();
		// Counts must add up: broadcasts of 2 and 3 give 5, not the last value 3.
		for (int n : new int[] { 2, 3 }) {
			app.sendBroadcast(new Intent("com.bradalin.huiche.MSG").setPackage(app.getPackageName()).putExtra("msgCount", n));
		}
		settle();
		assertEquals(5, app.msgCount);
		ActivityController<MainActivity> c = openMy();
		TextView customers = (TextView) c.get().findViewById(R.id.myCustomer);
		assertNotNull(customers.getCompoundDrawables()[0]);
		// Index 2, the right drawable, is present whether or not there is a badge.
		assertNotNull(customers.getCompoundDrawables()[2]);

		customers.performClick();
		assertEquals(MyCustomerActivity.class.getName(), shadowOf(c.get()).getNextStartedActivity().getComponent().getClassName());
		// Opening the customers screen resets the shared count to 0.
		assertEquals(0, app.msgCount);
		// Pausing and resuming makes the entry redraw, after which the badge at index 0 is gone
		// while index 2 stays.
		c.pause().resume();
		assertNull(customers.getCompoundDrawables()[0]);
		assertNotNull(customers.getCompoundDrawables()[2]);
	}
}
