/*
 * Turns a Bitmap into PNG bytes; compressing comes before recycle because a recycled bitmap can no
 * longer be compressed.
 */
package com.bradalin.huiche.util;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

public class Util {

	/**
	 * Bitmap 转 PNG 字节，needRecycle 为 true 时回收 bmp
	 */
	public static byte[] bmpToByteArray(Bitmap bmp, boolean needRecycle) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		if (needRecycle) {
			bmp.recycle();
		}
		return out.toByteArray();
	}
}
