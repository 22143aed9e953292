/*
 * Hands out one shared loader. For a URL it returns a cached picture at once, or queues a load on
 * a five-thread pool through LoadImage, caches the result and passes it to the caller's
 * ImageCallback. lock() and unlock() hold new loads back and then release them.
 */
package com.bradalin.huiche.util;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.support.v4.util.LruCache;
import android.util.Log;
import android.widget.ImageView;

import com.bradalin.huiche.application.MyApplication;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 简单版异步加载图片
 */
public class AsyncImageLoader {

	/**
	 * Value in KB, e.g. a 96 MB heap gives 98304 / 12 = 8192. The LruCache's sizeOf counts each
	 * picture's bitmap in KB, so this caps the pictures' memory.
	 */
	final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
	final int cacheSize = maxMemory / 12;
	ExecutorService pool = Executors.newScheduledThreadPool(5);
	boolean isLock = false;
	private LruCache<String, Drawable> mMemoryCache = new LruCache<String, Drawable>(cacheSize) {
		@Override
		protected int sizeOf(String key, Drawable value) {
			Bitmap bitmap = ((BitmapDrawable) value).getBitmap();
			// Every cached value must be a BitmapDrawable or this cast throws. A missing bitmap
			// counts as 1 KB, while a bitmap smaller than 1 KB counts as 0.
			return bitmap == null ? 1 : bitmap.getRowBytes() * bitmap.getHeight() / 1024;
		}
	};
	ConcurrentLinkedQueue<Runnable> waitingTasks = new ConcurrentLinkedQueue<Runnable>();

	private AsyncImageLoader() {

	}

	/**
	 * 图片加载完成的回调
	 */
	public interface ImageCallback {
		public void imageLoaded(Drawable imageDrawable, ImageView imageView, String imageUrl);
	}

	/***
	 * 从缓存取图片，没有则异步加载并通过回调返回
	 * 
	 * @return 缓存中的图片，需异步加载时为null
	 */
	public Drawable loadDrawable(final String imageUrl, final ImageView imageView,
			final ImageCallback imageCallback) {
		Drawable result = null;
		// For these URLs, no load is started, so the callback never fires.
		if (imageUrl == null || imageUrl.endsWith("/null") || imageUrl.equals("http://wx.shop.example/api")
				|| imageUrl.indexOf("php.ini") > 0) {
			return null;
		}
		Log.d("load img ", imageUrl);
		if (mMemoryCache.get(imageUrl) != null) {
			result = mMemoryCache.get(imageUrl);
			// A cached picture with no usable size is evicted and loaded again instead of
			// returned.
			if (null == result || result.getIntrinsicHeight() <= 0 || result.getIntrinsicWidth() <= 0) {
				mMemoryCache.remove(imageUrl);
			} else {
				return result;
			}
		}
		// Bound to the calling thread's Looper, so loadDrawable must run on a thread that has one,
		// and the callback runs there.
		final Handler handler = new Handler() {
			public void handleMessage(Message message) {
				if(message.obj != null)
				imageCallback.imageLoaded((Drawable) message.obj, imageView, imageUrl);
			}
		};
		Runnable loadTask = new Runnable() {
			@Override
			public void run() {

				Drawable drawable = null;
				try {
					drawable = LoadImage.loadImageFromNetwork(MyApplication.my, imageUrl, false);
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				// The first attempt may reuse the cached file. On failure or zero height,
				// isNow=true deletes that file and downloads again, unless another load is still
				// downloading it.
				if (null == drawable || drawable.getIntrinsicHeight()==0) {
					drawable = LoadImage.loadImageFromNetwork(MyApplication.my, imageUrl, true);
				}

				if (drawable != null)
					mMemoryCache.put(imageUrl, drawable);
				else
					mMemoryCache.remove(imageUrl);
				Message message = handler.obtainMessage(0, drawable);
				handler.sendMessage(message);
			}
		};
		// While locked, tasks wait in waitingTasks instead of running.
		if (isLock) {
			waitingTasks.add(loadTask);
		} else
			pool.execute(loadTask);
		return null;
	}

	public void lock() {
		Log.d("LOAD", "lock");
		isLock = true;
	}

	public void unlock() {
		Log.d("LOAD", "unlock");
		isLock = false;
		// Keeps only the seven newest waiting loads. poll removes from the head, so with ten
		// queued the three oldest are dropped and their callbacks never run.
		while (waitingTasks.size() > 7)
			waitingTasks.poll();
		while (!waitingTasks.isEmpty()) {
			Runnable r = waitingTasks.poll();
			if (r != null)
				pool.execute(r);
		}
	}

	private static AsyncImageLoader instance;

	public static AsyncImageLoader getInstance() {
		if (instance == null) {
			instance = new AsyncImageLoader();
		}
		return instance;
	}

	public void clear(String key) {
		Log.i("ASYNC IMG LOAD", "有多少实例? :=" + waitingTasks.size());
		// Only the memory entry goes. The file LoadImage cached on disk stays and is reused by the
		// next load if it holds at least 1500 bytes.
		mMemoryCache.remove(key);

	}

}
