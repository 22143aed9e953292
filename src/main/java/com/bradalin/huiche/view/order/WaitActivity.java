/*
 * Waiting screen: it sets the layout and title, and its back button only finishes the activity,
 * returning to whatever started it.
 */
package com.bradalin.huiche.view.order;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;

import com.bradalin.huiche.R;
import com.bradalin.huiche.core.BaseActivity;
import com.bradalin.huiche.view.ScreenHelper;

/** Step 3 等待系统报价: tells the agent the system quote for this order is on its way. */
public class WaitActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wait_activity);
		ScreenHelper.initActionBar(this, "等待系统报价");
		findViewById(R.id.wait_back).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
