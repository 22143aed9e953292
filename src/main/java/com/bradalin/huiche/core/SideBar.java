/*
 * Draws A to Z in equal rows and, while touched, shows the letter under the finger in the dialog
 * TextView and scrolls the ListView to it. setListView and setTextView must both be called before
 * the first touch, and the list's adapter must implement SectionIndexer.
 */
package com.bradalin.huiche.core;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

/**
 * 联系人列表旁的 A-Z 索引条
 */
public class SideBar extends View {
	private static final char[] LETTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();
	private ListView list;
	private TextView mDialogText;
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public SideBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setListView(ListView list) {
		this.list = list;
	}

	public void setTextView(TextView mDialogText) {
		this.mDialogText = mDialogText;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Example: a height of 520 and y = 130 give 130 * 26 / 520 = 6, the letter G; the clamp
		// keeps a drag past either end at A or Z.
		int i = (int) (event.getY() * LETTERS.length / getHeight());
		i = Math.max(0, Math.min(LETTERS.length - 1, i));
		if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
			mDialogText.setVisibility(View.INVISIBLE);
			return true;
		}
		mDialogText.setVisibility(View.VISIBLE);
		mDialogText.setText(String.valueOf(LETTERS[i]));
		// The section passed is the letter's char code, 65 for A, not its row; a result of -1
		// leaves the list where it is.
		int position = ((SectionIndexer) list.getAdapter()).getPositionForSection(LETTERS[i]);
		if (position != -1) {
			list.setSelection(position);
		}
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// A height of 520 gives rows h = 20, text 16 high, and A's baseline at 16.
		float h = (float) getHeight() / LETTERS.length;
		paint.setColor(Color.DKGRAY);
		paint.setTextSize(h * 0.8f);
		paint.setTextAlign(Paint.Align.CENTER);
		for (int i = 0; i < LETTERS.length; i++) {
			canvas.drawText(String.valueOf(LETTERS[i]), getWidth() / 2f, h * (i + 1) - h * 0.2f, paint);
		}
	}
}
