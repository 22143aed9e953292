/*
 * Checks LoadImage and AsyncImageLoader with pictures served by BackendServer and written into the
 * app's cache directory. LoadImage fetches into a cache file named after the last part of the URL,
 * drops replies under 1500 bytes, fetches broken cached files again and decodes at a reduced size.
 * Its download method reports a new, unchanged or missing file. AsyncImageLoader is a shared
 * instance whose lock holds loads back. The tests check that two loads of one uncached picture
 * both get it, that only the seven newest held loads run after unlock, and that the memory cache
 * sizes entries by bitmap bytes. Native graphics mode gives real bitmaps.
 */
package com.bradalin.huiche.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.util.LruCache;
import android.widget.ImageView;

import com.bradalin.huiche.AppCase;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/** Pictures from the stand-in (every one at least 1500 bytes) into the cache, decoded at reduced size. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageLoadTest extends AppCase {
	static final String IMG = "http://static.autohub.example/img/";

	/**
	 * Assumes the drawable wraps a bitmap.
	 */
	private static Bitmap bitmapOf(Drawable d) {
		return ((BitmapDrawable) d).getBitmap();
	}

	/** A PNG of w × h with some noise, so it is well over 1500 bytes. */
	private static void png(File f, int w, int h) throws Exception {
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		b.eraseColor(Color.BLUE);
		// 4000 pixels in a scattered pattern of colours keep PNG compression from shrinking the
		// file below 1500 bytes.
		for (int i = 0; i < 4000; i++)
			b.setPixel((i * 37) % w, (i * 91) % h, Color.rgb(i % 256, (i * 3) % 256, (i * 7) % 256));
		try (FileOutputStream out = new FileOutputStream(f)) {
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	/** How many of this process's open files are f (Linux). */
	private static long openFiles(File f) throws Exception {
		Path p = f.getCanonicalFile().toPath();
		// Each entry under /proc/self/fd links to an open file; entries that vanish or cannot be
		// read count as no match.
		try (Stream<Path> fds = Files.list(Paths.get("/proc/self/fd"))) {
			return fds.filter(fd -> {
				try {
					return Files.readSymbolicLink(fd).equals(p);
				} catch (Exception e) {
					return false;
				}
			}).count();
		}
	}

	@Test
	public void downloadsKeepOnlyFilesOf1500BytesAndScaleDown() throws Exception {
		File cache = app.getCacheDir();
		Drawable head = LoadImage.loadImageFromNetwork(app, IMG + "agent1001.png", false);
		// The served head picture decodes 200 pixels wide.
		assertEquals(200, bitmapOf(head).getWidth());
		assertTrue(new File(cache, "agent1001.png").length() >= 1500);

		// a reply under 1500 bytes is no picture: dropped
		assertNull(LoadImage.loadImageFromNetwork(app, "http://shop.example/index1.jsp?a=1", false));
		assertFalse(new File(cache, "index1.jsp?a=1").exists());
		// Nothing is left pending in downFileCache after the drop.
		assertTrue(LoadImage.downFileCache.isEmpty());

		// a broken cached file is fetched again; a good one is used as it is, halved while both sides stay >= 400
		Files.write(new File(cache, "logo-picc.png").toPath(), new byte[100]);
		// The 100-byte file is under 1500 bytes, so the picture is fetched again and decodes 200
		// pixels high.
		assertEquals(200, bitmapOf(LoadImage.loadImageFromNetwork(app, IMG + "logo-picc.png", false)).getHeight());
		png(new File(cache, "car-photo.png"), 1600, 1200);
		Bitmap car = bitmapOf(LoadImage.loadImageFromNetwork(app, IMG + "car-photo.png", false));
		// 1600 × 1200 is halved once to 800 × 600; halving again would give 400 × 300, which is
		// below 400.
		assertEquals(800, car.getWidth());
		assertEquals(600, car.getHeight());
		File tall = new File(cache, "tall.png");
		png(tall, 799, 3000);
		// A width of 799 cannot be halved without falling under 400, so the tall picture keeps its
		// full size.
		assertEquals(3000, bitmapOf(LoadImage.decodeFile(tall)).getHeight());
		// decodeFile must have closed the file it read.
		assertEquals(0, openFiles(tall));

		File dir = new File(cache, "dl");
		dir.mkdirs();
		LoadImage loader = new LoadImage(dir.getPath());
		// 1 means a new file was fetched.
		assertEquals(1, loader.download(IMG, "licence-front.png", 0));
		File got = new File(dir, "licence-front.png");
		assertTrue(got.length() >= 1500);
		got.setLastModified(1000000000L);
		// When the local length is the same, 0 is returned and the file is not rewritten, so its
		// modification time stays.
		assertEquals(0, loader.download(IMG, "licence-front.png", got.length()));
		assertEquals(1000000000L, got.lastModified());
		// -1 for a picture the server does not have.
		assertEquals(-1, loader.download("http://static.autohub.example/none/", "licence-front.png", 0));
	}

	/** A screen loads one picture twice at once on a cold cache (e.g. 我的二维码 on create and on resume): both get it. */
	@Test
	public void twoLoadsOfOnePictureAtOnceBothGetIt() throws Exception {
		AsyncImageLoader loader = AsyncImageLoader.getInstance();
		String url = IMG + "twice.png";
		// Twenty rounds, because the two loads race only some of the time.
		for (int round = 0; round < 20; round++) {
			// Clearing the memory entry and deleting the cached file make each round start with
			// nothing cached.
			loader.clear(url);
			new File(app.getCacheDir(), "twice.png").delete();
			final List<Drawable> got = new ArrayList<Drawable>();
			loader.lock(); // both start together on unlock
			// Neither load finds the picture at once, so both return null and wait for the
			// callback.
			for (int i = 0; i < 2; i++)
				assertNull(loader.loadDrawable(url, null, (d, view, u) -> got.add(d)));
			loader.unlock();
			waitFor(() -> got.size() == 2);
			for (Drawable d : got)
				assertEquals(200, bitmapOf(d).getWidth());
		}
	}

	@Test
	public void loaderCachesAndRunsOnlyTheSevenNewestAfterUnlock() throws Exception {
		AsyncImageLoader loader = AsyncImageLoader.getInstance();
		final List<String> loaded = new ArrayList<String>();
		AsyncImageLoader.ImageCallback callback = new AsyncImageLoader.ImageCallback() {
			@Override
			public void imageLoaded(Drawable d, ImageView view, String url) {
				loaded.add(url);
			}
		};
		String run = "lock" + System.nanoTime() + "-";
		loader.lock();
		for (int i = 0; i < 10; i++)
			assertNull(loader.loadDrawable(IMG + run + i + ".png", null, callback));
		// settle shows that nothing runs while the loader is locked.
		settle();
		assertTrue(loaded.isEmpty());
		loader.unlock();
		waitFor(() -> loaded.size() >= 7);
		settle();
		assertEquals(7, loaded.size());
		// The first three queued loads, 0 to 2, were dropped.
		for (int i = 3; i < 10; i++)
			assertTrue(loaded.contains(IMG + run + i + ".png"));

		Drawable cached = loader.loadDrawable(IMG + run + "9.png", null, callback);
		assertNotNull(cached);
		// A second load of a cached picture returns the same Drawable.
		assertSame(cached, loader.loadDrawable(IMG + run + "9.png", null, callback));
		// the memory cache counts each picture's bitmap in KB, not one a picture
		Field f = AsyncImageLoader.class.getDeclaredField("mMemoryCache");
		f.setAccessible(true);
		LruCache<?, ?> memory = (LruCache<?, ?>) f.get(loader);
		// The size before loading picture 0, which was dropped earlier and so is not cached.
		int before = memory.size();
		assertNull(loader.loadDrawable(IMG + run + "0.png", null, callback));
		waitFor(() -> loaded.contains(IMG + run + "0.png"));
		Bitmap b = bitmapOf(loader.loadDrawable(IMG + run + "0.png", null, callback));
		// The growth equals the bitmap's bytes in KB: row bytes times height, divided by 1024 in
		// integer arithmetic.
		assertEquals(b.getRowBytes() * b.getHeight() / 1024, memory.size() - before);
	}
}
