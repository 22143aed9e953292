/*
 * Settings screen for the polling interval. onCreate checks the radio button whose tag equals
 * HuicheService.DELAY, attaches the change listener only after that, and binds to HuicheService.
 * The binder is wrapped in a Messenger, and each later choice sends its tag's milliseconds as
 * MSG_SET_DELAY. The binding is released in onDestroy.
 */
package com.bradalin.huiche.view.my;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;

import com.bradalin.huiche.R;
import com.bradalin.huiche.core.BaseActivity;
import com.bradalin.huiche.service.HuicheService;
import com.bradalin.huiche.view.ScreenHelper;

/**
 * Settings: the message polling interval. Each choice's tag holds its milliseconds, which go to
 * HuicheService's Messenger as MSG_SET_DELAY.
 */
public class SetActivity extends BaseActivity implements OnCheckedChangeListener, ServiceConnection {

	/**
	 * Set in onServiceConnected and cleared in onServiceDisconnected; null until the bind
	 * completes.
	 */
	private Messenger messenger;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.set_activity);
		ScreenHelper.initActionBar(this, "设置");
		RadioGroup group = (RadioGroup) findViewById(R.id.set_delay);
		for (int i = 0; i < group.getChildCount(); i++) {
			RadioButton button = (RadioButton) group.getChildAt(i);
			// Each button's tag must be a decimal string, or parseLong throws. If no tag matches
			// the current delay, no button starts checked.
			if (Long.parseLong((String) button.getTag()) == HuicheService.DELAY) {
				group.check(button.getId());
			}
		}
		// Attached after the initial check so that preselecting the current delay sends no message
		// to the service.
		group.setOnCheckedChangeListener(this);
		bindService(new Intent(this, HuicheService.class), this, Context.BIND_AUTO_CREATE);
	}

	@Override
	protected void onDestroy() {
		unbindService(this);
		super.onDestroy();
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		messenger = new Messenger(service);
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		messenger = null;
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// The checked button's tag becomes arg1. For example, a tag of "30000" sends arg1 = 30000,
		// with arg2 left at 0.
		int millis = Integer.parseInt((String) findViewById(checkedId).getTag());
		try {
			messenger.send(Message.obtain(null, HuicheService.MSG_SET_DELAY, millis, 0));
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}
}
