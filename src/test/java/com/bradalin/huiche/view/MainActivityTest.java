/*
 * Drives MainActivity under Robolectric after logging in the seeded agent, checking tab switching,
 * the single service start and the update prompt. Tabs are found by their fragment tags, and
 * switching hides the old tab rather than removing it, so every tab shown so far can still be
 * looked up. Each test builds fresh activities, but some state lasts across them: the service's
 * static instance and ShadowDialog's latest dialog. That state is reset by hand before the step
 * that reads it.
 */
package com.bradalin.huiche.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.widget.ListView;

import com.bradalin.huiche.AppCase;
import com.bradalin.huiche.R;
import com.bradalin.huiche.fragment.Fragment2;
import com.bradalin.huiche.fragment.IndexFragment;
import com.bradalin.huiche.fragment.MyFragment;
import com.bradalin.huiche.service.HuicheService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import standin.BackendServer;

public class MainActivityTest extends AppCase {

	/**
	 * Fragments carry the tag "tab" plus their index, so tab(a, 1) finds the second tab's
	 * fragment, or null if none has that tag.
	 */
	private static Fragment tab(MainActivity a, int i) {
		return a.getSupportFragmentManager().findFragmentByTag("tab" + i);
	}

	@Test
	public void opensOnOrderListAndTabsSwitch() throws Exception {
		loginSeedAgent();
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity a = c.get();
		assertTrue(tab(a, 0) instanceof IndexFragment);
		assertTrue(tab(a, 0).isVisible());
		ListView orders = ((IndexFragment) tab(a, 0)).orderList.getRefreshableView();
		// The pull-to-refresh list counts its header and footer rows in the adapter, so they are
		// subtracted; the load is asynchronous, so the test waits for 4 orders.
		waitFor(() -> orders.getAdapter().getCount() - orders.getHeaderViewsCount() - orders.getFooterViewsCount() == 4);

		// After the click the order list is hidden, not removed, which is why tab(a, 0) still
		// resolves below.
		a.findViewById(R.id.main_tab1).performClick();
		assertTrue(tab(a, 1) instanceof Fragment2);
		assertTrue(tab(a, 1).isVisible());
		assertTrue(tab(a, 0).isHidden());
		a.findViewById(R.id.main_tab2).performClick();
		assertTrue(tab(a, 2) instanceof MyFragment);
		assertTrue(tab(a, 2).isVisible() && tab(a, 1).isHidden());
		assertEquals(2, a.currentIndex);
		assertTrue(a.findViewById(R.id.main_tab2).isSelected());

		// Fragment2 sets currentIndex 0 after a saved cover: coming back shows the order list.
		a.currentIndex = 0;
		// Resuming applies currentIndex again, so setting it to 0 while tab 2 is shown brings the
		// order list back.
		c.pause().resume();
		assertTrue(tab(a, 0).isVisible() && tab(a, 2).isHidden());
	}

	@Test
	public void startsTheServiceOnce() throws Exception {
		loginSeedAgent();
		// a fresh process: no service made yet (the instance outlives tests in one sandbox)
		ReflectionHelpers.setStaticField(HuicheService.class, "instance", null);
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		// setup() runs the activity through onResume, so the start request is already recorded.
		Intent started = shadowOf(a).getNextStartedService();
		assertEquals(HuicheService.class.getName(), started.getComponent().getClassName());

		// Creating the service sets its static instance, so the second activity starts no service.
		Robolectric.buildService(HuicheService.class).create();
		MainActivity b = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertNull(shadowOf(b).getNextStartedService());
	}

	@Test
	public void newerVersionOffersUpdate() throws Exception {
		loginSeedAgent();
		BackendServer.setVersion(5, "1");
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The version check answers asynchronously, so the dialog appears only later.
		waitFor(() -> ShadowDialog.getLatestDialog() != null);
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		// With this server setting the dialog cannot be cancelled and its negative button is
		// hidden (8 is View.GONE).
		assertFalse(shadowOf(d).isCancelable());
		assertEquals("1.1.0", shadowOf(d).getTitle().toString());
		assertEquals(8, d.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
		// Confirming opens the APK link with ACTION_VIEW; settle() lets the click's work run
		// before the started activity is read.
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
		Intent view = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://static.autohub.example/app/huiche-1.1.0.apk", view.getDataString());

		// ShadowDialog keeps the latest dialog across activities, so it is reset before each case;
		// otherwise the earlier dialog would still be found.
		ShadowDialog.reset();
		BackendServer.setVersion(3, "0");
		Robolectric.buildActivity(MainActivity.class).setup();
		waitFor(() -> ShadowDialog.getLatestDialog() != null);
		// With this setting the same prompt can be dismissed.
		assertTrue(shadowOf(ShadowDialog.getLatestDialog()).isCancelable());

		ShadowDialog.reset();
		BackendServer.setVersion(1, "1");
		Robolectric.buildActivity(MainActivity.class).setup();
		// No dialog is expected, so there is nothing to wait for; settle() lets the version check
		// finish before its absence is asserted.
		settle();
		assertNull(ShadowDialog.getLatestDialog());
	}
}
