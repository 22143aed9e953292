/*
 * Shows a picture full screen: the window drops the status bar and the action bar is hidden. The
 * picName extra goes to ScreenHelper.showImage as the picture's URL, and tapping the picture
 * finishes the activity.
 */
package com.bradalin.huiche.view;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.ImageView;

import com.bradalin.huiche.R;
import com.bradalin.huiche.core.BaseActivity;

/**
 * Shows the picture at the "picName" extra full screen; a tap closes it.
 */
public class ImgShowActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.imgshow_activity);
		getSupportActionBar().hide();
		ImageView image = (ImageView) findViewById(R.id.imgshow_image);
		// The picture appears at once if the loader has it cached, otherwise when its download
		// completes.
		ScreenHelper.showImage(getIntent().getStringExtra("picName"), image);
		image.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
