/*
 * Maps an order status code to its step label from the app's string resources, and tests strings
 * for null or empty.
 */
package com.bradalin.huiche.util;

import android.content.Context;

import com.bradalin.huiche.R;

public class StringUtil {

	public static String getProgress(int orderStatus, Context context){
		String str = null;
		// Only codes 1 to 9 have a label (step1 to step9); any other code returns null.
		switch (orderStatus) {
		case 1:
			str = context.getResources().getString(R.string.step1);
			break;
		case 2:
			str = context.getResources().getString(R.string.step2);
			break;
		case 3:
			str = context.getResources().getString(R.string.step3);
			break;
		case 4:
			str = context.getResources().getString(R.string.step4);
			break;
		case 5:
			str = context.getResources().getString(R.string.step5);
			break;
		case 6:
			str = context.getResources().getString(R.string.step6);
			break;
		case 7:
			str = context.getResources().getString(R.string.step7);
			break;
		case 8:
			str = context.getResources().getString(R.string.step8);
			break;
		case 9:
			str = context.getResources().getString(R.string.step9);
			break;
		}
		return str;
		
	}
	
	public static boolean isEmpty(String str){
		// A string of only spaces does not count as empty here.
		return (str == null || str.equals(""));
	}
}
