package com.bradalin.huiche.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.bradalin.huiche.application.MyApplication;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads image files into local storage and decodes cached images at reduced size.
 */
public class LoadImage {

	private static final int EXIST = 0; // 已经存在
	private static final int SUCCES = 1; // 成功
	private static final int ERRO = -1; // 下载失败

	/**
	 * This instance's last download result.
	 */
	private int result = 0; // 参数

	private String localPath; // 本地地址,文件存放地址
	/**
	 * Maps cache file name to download start time in ms. An entry means another thread is still
	 * writing that file.
	 */
	static ConcurrentHashMap<String, Long> downFileCache = new ConcurrentHashMap<String, Long>(10);

	/**
	 * 创建图片下载处理对象
	 * 
	 * @param localPath
	 *            文件的本地存放地址
	 */
	public LoadImage(String localPath) {
		this.localPath = localPath;
	}

	/**
	 * 对外使用
	 * 
	 * @return 下载结果码，取值为上面的静态常量
	 * @throws IOException
	 * @param urlPathPrefix
	 *            文件在网络上的地址前缀
	 * @param filename
	 *            文件名称
	 * @param size
	 *            期望的文件大小
	 */
	public int download(String urlPathPrefix, String filename, long size) throws IOException {
		int state = EXIST;
		// Only the text after the last "/" is kept, e.g. "a/b/c.png" becomes localPath/c.png.
		String filePath = this.localPath + File.separator
				+ filename.substring(filename.lastIndexOf("/") + 1);

		// A file of exactly the expected size counts as EXIST, and no request is made.
		if (isFileExist(filePath) && isSizeSame(filePath, size)) {// 判断文件是否存在
			state = EXIST;
			result = EXIST;
		} else {
			InputStream is = getHttpInputStream(urlPathPrefix + filename);// 获得网络文件
			// 建立新文件
			File file = createFile(filePath);
			if (is != null)// 下载网络文件到本地
				downLoadImage(file, is);
			// When the response was not 200, nothing is written and the state is ERRO.
			state = is != null ? result : ERRO;
		}
		return state;
	}

	/**
	 * 下载文件
	 * 
	 * @param file
	 *            要写入的文件
	 * @param is
	 *            网络中的文件流
	 */
	private void downLoadImage(File file, InputStream is) {

		FileOutputStream fs = null; // 文件流
		try {
			fs = new FileOutputStream(file);
			byte[] buffer = new byte[1024 * 4];
			int len; // 写入文件中的字节个数
			while ((len = is.read(buffer)) != -1) {
				fs.write(buffer, 0, len);
			}
			fs.flush();
			result = SUCCES;
		} catch (Exception e) {
			result = ERRO;
			e.printStackTrace();
		} finally {
			try {
				if (fs != null)
					fs.close();
				if (is != null)
					is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 获取网络中文件
	 * 
	 * @param urlPath
	 * @return 响应成功时的文件流，否则为null
	 * @throws IOException
	 */
	private InputStream getHttpInputStream(String urlPath) throws IOException {
		InputStream is = null;
		URL url = new URL(urlPath); // 实例化 URL
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();// 建立连接
		// Only HTTP 200 yields a stream; any other code returns null.
		if (conn.getResponseCode() == HttpURLConnection.HTTP_OK)
			is = conn.getInputStream(); // 获得图片流
		else
			conn.disconnect();
		return is;
	}

	/**
	 * 判断是否存在文件
	 * 
	 * @param fileName
	 */
	private boolean isFileExist(String fileName) {
		File myfile = new File(fileName);
		return myfile.exists();
	}

	/**
	 * 创建文件,存在则先删除再创建（可删）
	 * 
	 * @param fileName
	 * @return 创建好的文件
	 */
	private File createFile(String fileName) throws IOException {
		File file = new File(fileName);
		// createNewFile returns false when the file exists. Delete and create again so writing
		// starts from an empty file.
		if (!file.createNewFile()) {
			file.delete();
			file.createNewFile();
		}
		return file;
	}

	/**
	 * 判断图片大小是否一样
	 * 
	 * @param filePath
	 *            文件的本地地址
	 * @param size
	 *            期望的文件大小
	 * @return 大小是否一样
	 */
	private boolean isSizeSame(String filePath, long size) {
		boolean isSame = false;
		File file = new File(filePath);
		if (file.length() == size)
			isSame = true;
		return isSame;
	}

	/**
	 * 加载网络文件和保存在本地缓存
	 * 
	 * @param context
	 * @param imageUrl
	 * @param isNow
	 *            为true时先删除本地缓存文件
	 * @return 加载到的图片，失败为null
	 */
	public static Drawable loadImageFromNetwork(Context context, String imageUrl, Boolean isNow) {
		Drawable drawable = null;
		if (imageUrl == null) {
			return null;
		} else {
			String fileName = "";
			if (imageUrl != null && imageUrl.length() != 0) {
				// Uses the last path segment. If that is shorter than 3 chars, the text after
				// "mmopen" is used with slashes removed, e.g. ".../mmopen/abc/0" gives "abc0".
				fileName = imageUrl.substring(imageUrl.lastIndexOf("/") + 1);
				if (fileName.length() < 3) {
					fileName = imageUrl.substring(imageUrl.lastIndexOf("mmopen/") + 6).replaceAll("/", "");
				}
			}

			String imagePath = context.getCacheDir() + "/" + fileName;

			Log.i("test", "imagePath = " + imagePath);

			File file = new File(context.getCacheDir(), fileName);
			// Files under 1500 bytes are treated as broken. isNow forces a fresh download. Only a call
			// that can put the marker deletes, so a file that another call is downloading stays.
			if ((file.length() < 1500 || isNow) && downFileCache.putIfAbsent(fileName, System.currentTimeMillis()) == null) {
				file.delete();
				downFileCache.remove(fileName);
			}

			file = new File(context.getCacheDir(), fileName);

			Log.i("test", "file.toString()=" + file.toString());

			// 下载超过15秒仍未完成，视为失败并重新下载
			Long started = downFileCache.get(fileName);
			if (started != null) {
				// A marker older than 15 s is dropped together with its partial file, so this call
				// downloads again.
				if (started + 15000 < System.currentTimeMillis()) {
					downFileCache.remove(fileName);
					file.delete();

					file = new File(context.getCacheDir(), fileName);
				}
			}

			// An existing file may still be growing under another thread, or another thread has put
			// the marker and not yet created the file. Poll every 50 ms until the marker clears;
			// there is no timeout, and an interrupt ends the wait with no picture.
			if (file.exists() || downFileCache.containsKey(fileName)) {

				// 等待其他线程下载完成
				while (downFileCache.containsKey(fileName)) {
					try {
						Thread.sleep(50);
					} catch (InterruptedException e) {
						e.printStackTrace();
						Thread.currentThread().interrupt();
						return null;
					}
				}
				drawable = decodeFile(file);
				Log.i("test", "file.exists()文件存在，本地获取");

			} else {
				try {

					if (MyApplication.my.isConn()) {
						// The marker is set before the file is created, so other threads wait
						// instead of decoding a partial file. Only one call puts it: a call that
						// finds it put meanwhile waits for that download.
						if (downFileCache.putIfAbsent(fileName, System.currentTimeMillis()) != null)
							return loadImageFromNetwork(context, imageUrl, false);
				
						FileOutputStream fos = new FileOutputStream(file);
						InputStream is = new URL(imageUrl).openStream();
						int data = is.read();
						while (data != -1) {
							fos.write(data);
							data = is.read();
						}
						is.close();
						fos.close();
						
						// Same 1500-byte threshold as above. The marker is cleared on this path as
						// well.
						if (file.length() < 1500) {
							file.delete();
							Log.i("imgload", "错误的文件，大小为：" + file.length() + " 文件地址：" + imageUrl);
							downFileCache.remove(fileName);
							return null;
						}

						downFileCache.remove(fileName);
						drawable = decodeFile(file);
						Log.i("test", "file.exists()不文件存在，网上下载:" + drawable.toString());
						
						
					} else {
						Log.i("test", "无网络 无法下载 ！");
					}
				} catch (IOException e) {
					e.printStackTrace();

					file.delete();
					downFileCache.remove(fileName);
					Log.d("test", e.getMessage());
				}catch (Exception e) {
					e.printStackTrace();
					file.delete();
					downFileCache.remove(fileName);
				}
			}
			if (drawable == null)
				Log.d("test", "null drawable");
			else
				Log.d("test", "not null drawable");
			return drawable;
		}
	}

	/*
	 * 等比例缩小 手机存储空间空间
	 */
	public static Drawable decodeFile(File f) {
		BitmapDrawable drawable = null;
		try {
			BitmapFactory.Options o = new BitmapFactory.Options();
			// The first pass reads only width and height, with no pixel memory.
			o.inJustDecodeBounds = true;
			FileInputStream in = new FileInputStream(f);
			BitmapFactory.decodeStream(in, null, o);
			in.close();

			final int REQUIRED_SIZE = 400;

			int width_tmp = o.outWidth, height_tmp = o.outHeight;
			int scale = 1;
			while (true) {
				// Halves while both sides stay at least 400 after halving. E.g. 2000×1500:
				// 1000×750 passes, 500×375 fails, so scale 2 decodes to 1000×750.
				if (width_tmp / scale / 2 < REQUIRED_SIZE || height_tmp / scale / 2 < REQUIRED_SIZE) {
					break;
				}
				scale *= 2;
			}

			BitmapFactory.Options o2 = new BitmapFactory.Options();
			o2.inSampleSize = scale;
			o2.inJustDecodeBounds = false;
			in = new FileInputStream(f);
			Bitmap bitmap = BitmapFactory.decodeStream(in, null, o2);
			in.close();
			drawable = new BitmapDrawable(bitmap);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return drawable;
	}
	/**
	 *  Drawable转成png格式的byte
	 * @param drawable
	 *            要转换的图片，为null时返回null
	 */
	public static synchronized byte[] drawableToByte(Drawable drawable){

		byte[] bt = null; 
		if(drawable != null){
			Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(),
					drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565);
		    Canvas canvas   =   new   Canvas(bitmap);
		    drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
		    drawable.draw(canvas);
			
			// Only the starting buffer capacity, 4 bytes per pixel; the stream grows as needed.
			int bytes = bitmap.getWidth() * bitmap.getHeight() * 4;
			
			ByteArrayOutputStream baos = new ByteArrayOutputStream(bytes);
			// PNG is lossless, so the quality value 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
			bt = baos.toByteArray();
		}
		
		return bt;
	}
}
