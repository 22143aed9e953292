/*
 * Holds static helpers the screens share. initActionBar swaps an activity's action bar for
 * actionbar_layout with a back icon and a title. showImage puts a picture from AsyncImageLoader
 * into an ImageView, and pathOf turns a picked image Uri into a file path.
 */
package com.bradalin.huiche.view;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.bradalin.huiche.R;
import com.bradalin.huiche.core.BaseActivity;
import com.bradalin.huiche.util.AsyncImageLoader;
import com.bradalin.huiche.util.AsyncImageLoader.ImageCallback;

/**
 * What the screens share: the custom action bar with the back icon and a title, showing a
 * picture from a URL, and the file behind a picked picture.
 */
public class ScreenHelper {

	public static void initActionBar(final BaseActivity activity, String title) {
		ActionBar actionBar = activity.getSupportActionBar();
		// Inflating against a throwaway LinearLayout without attaching gives the view the layout
		// params of its root element.
		View actionBarButtons = LayoutInflater.from(activity).inflate(R.layout.actionbar_layout,
				new LinearLayout(activity), false);
		actionBar.setCustomView(actionBarButtons);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setDisplayShowHomeEnabled(false);
		// The icon and title are found through the activity only after setCustomView has put the
		// custom view into its window.
		ImageView leftIcon = (ImageView) activity.findViewById(R.id.iv_left_icon);
		leftIcon.setImageResource(R.drawable.btn_back);
		leftIcon.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.finish();
			}
		});
		TextView titleView = (TextView) activity.findViewById(R.id.tv_title);
		titleView.setText(title);
		leftIcon.setVisibility(View.VISIBLE);
		titleView.setVisibility(View.VISIBLE);
	}

	/**
	 * Shows the cached picture at once, otherwise when the loader has fetched it.
	 */
	public static void showImage(String url, ImageView view) {
		// The callback receives the same view back and sets the downloaded drawable on it.
		Drawable cached = AsyncImageLoader.getInstance().loadDrawable(url, view, new ImageCallback() {
			@Override
			public void imageLoaded(Drawable imageDrawable, ImageView imageView, String imageUrl) {
				imageView.setImageDrawable(imageDrawable);
			}
		});
		if (cached != null) {
			view.setImageDrawable(cached);
		}
	}

	/** The file behind a picked picture: a file Uri's path, or the gallery's DATA column. */
	public static String pathOf(Activity activity, Uri uri) {
		if ("file".equals(uri.getScheme())) {
			return uri.getPath();
		}
		Cursor cursor = activity.getContentResolver().query(uri, new String[] { MediaStore.Images.Media.DATA }, null, null, null);
		// An empty result gives null; the cursor is closed either way.
		String path = cursor.moveToFirst() ? cursor.getString(0) : null;
		cursor.close();
		return path;
	}
}
