/*
 * Converts images: drawableToBitmap hands the drawable to HuicheService.drawableToBitmap, and
 * saveMyBitmap decodes one file and writes it again as PNG.
 */
package com.bradalin.huiche.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;

import com.bradalin.huiche.service.HuicheService;

import java.io.FileOutputStream;
import java.io.IOException;

public class ImageUtil {

	public static Bitmap drawableToBitmap(Drawable drawable) {
		return HuicheService.drawableToBitmap(drawable);
	}

	/**
	 * 把 source 路径的图片以 PNG 格式写到 target
	 */
	public static void saveMyBitmap(String target, String source) throws IOException {
		Bitmap bitmap = BitmapFactory.decodeFile(source);
		FileOutputStream out = new FileOutputStream(target);
		try {
			// PNG is lossless, so the quality of 100 is ignored; the finally closes target even
			// when compressing throws.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.flush();
		} finally {
			out.close();
		}
	}
}
