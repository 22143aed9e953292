/*
 * Checks that picking a send interval on the settings screen sets HuicheService.DELAY through the
 * bound service, shows a toast, and is the one checked when the screen opens again.
 */
package com.bradalin.huiche.view.my;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.bradalin.huiche.AppCase;
import com.bradalin.huiche.R;
import com.bradalin.huiche.service.HuicheService;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class SetActivityTest extends AppCase {

	@After
	public void defaultDelay() {
		// DELAY is static, so an interval picked here would carry into later tests unless it is
		// put back to the 30-second default.
		HuicheService.DELAY = 30000;
	}

	@Test
	public void pickedIntervalReachesTheService() throws Exception {
		loginSeedAgent();
		HuicheService service = Robolectric.buildService(HuicheService.class).create().get();
		// Hands this service's binder to bindService, so the activity talks to the instance built
		// above and not to another one.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, HuicheService.class), service.onBind(null));
		SetActivity a = Robolectric.buildActivity(SetActivity.class).setup().get();
		RadioGroup group = (RadioGroup) a.findViewById(R.id.set_delay);
		assertEquals(R.id.set_delay_30s, group.getCheckedRadioButtonId());
		settle();

		((RadioButton) a.findViewById(R.id.set_delay_5m)).performClick();
		settle();
		// Five minutes is 300000 ms, and one minute below is 60000 ms.
		assertEquals(300000, HuicheService.DELAY);
		assertEquals("现在时间间隔!", ShadowToast.getTextOfLatestToast());
		((RadioButton) a.findViewById(R.id.set_delay_1m)).performClick();
		settle();
		assertEquals(60000, HuicheService.DELAY);

		// opened again, the screen shows the interval in force
		a = Robolectric.buildActivity(SetActivity.class).setup().get();
		assertEquals(R.id.set_delay_1m, ((RadioGroup) a.findViewById(R.id.set_delay)).getCheckedRadioButtonId());
	}
}
