/*
 * Starts BackendServer, builds LoginActivity on an emulated zh-CN 360x640dp xhdpi screen, draws
 * its window into a bitmap using native graphics, and saves the bitmap as a PNG. It uses the
 * Robolectric runner like the tests but does not extend AppCase, so no reset happens before it.
 */
package com.bradalin.huiche;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import standin.BackendServer;

/**
 * The app's start under Robolectric, its host here: starts the stand-in server, launches the
 * launcher activity as the phone would and writes what it shows to target/screens/login.png.
 * Run by the README's start command (not part of the test run).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "zh-rCN-w360dp-h640dp-xhdpi")
public class StartApp {

	@Test
	public void start() throws Exception {
		// Called before the activity is built so that the activity's first requests find the
		// server.
		BackendServer.start();
		Activity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// Idled so layout and posted work finish before the decor view's size is read, since a
		// zero size would make createBitmap throw.
		shadowOf(Looper.getMainLooper()).idle();
		View view = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		File file = new File("target/screens/login.png");
		// mkdirs creates target/screens when it is absent.
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		// PNG is lossless, so the quality argument of 100 has no effect on the output.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Screen written to " + file.getAbsolutePath());
	}
}
