/*
 * Reuses UploadCarActivity's whole flow for the ID card, changing only its type, title, labels and
 * the hidden rows.
 */
package com.bradalin.huiche.view;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.bradalin.huiche.R;

/**
 * Step 7 上传身份证信息: UploadCarActivity for the ID card's two sides, saved as type "2" with no
 * phone or city.
 */
public class IdentityActivity extends UploadCarActivity {

	public IdentityActivity() {
		// Set in the constructor, which runs before onCreate, so super.onCreate already uses this
		// title and save uses this type.
		type = "2";
		title = "上传身份证信息";
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		((TextView) findViewById(R.id.upload_front_label)).setText("身份证正面");
		((TextView) findViewById(R.id.upload_back_label)).setText("身份证反面");
		// Hidden only after super.onCreate has set the layout.
		findViewById(R.id.upload_car_rows).setVisibility(View.GONE);
	}
}
