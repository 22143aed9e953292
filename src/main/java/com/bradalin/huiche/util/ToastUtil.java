/*
 * Shows a long Android toast at a position chosen by a small code.
 */
package com.bradalin.huiche.util;

import android.content.Context;
import android.view.Gravity;
import android.widget.Toast;

public class ToastUtil {

	public static void toast(Context context, String str, int gravity){
		
		Toast toast = Toast.makeText(context, str, Toast.LENGTH_LONG);
		// Codes 1 and 3 place the toast 150 pixels from the top or bottom edge and 2 centers it;
		// any other code keeps the default position.
		switch (gravity) {
		case 1://top
			toast.setGravity(Gravity.TOP, 0, 150);
			break;
		case 2://center
			toast.setGravity(Gravity.CENTER, 0, 0);
			break;
		case 3://bottom
			toast.setGravity(Gravity.BOTTOM, 0, 150);
			break;
		}
		
	
		toast.show();
	}
	
}
