/*
 * Sends requests through QHttpClient to BackendServer's echo page and its payment and upload
 * endpoints, and checks how query strings and bodies arrive. It also parses query strings with
 * QHttpUtil, runs the project's Test.main, and fixes the bounds of TimeUtil.converTime's relative
 * times.
 */
package com.bradalin.huiche.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bradalin.huiche.AppCase;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

/** QHttpClient's ways of sending, against the stand-in (shop.example/index1.jsp echoes the fields it gets). */
public class HttpTest extends AppCase {
	/**
	 * Answers each request with the fields it received, so a reply equal to the input means
	 * nothing was lost or re-encoded.
	 */
	static final String ECHO = "http://shop.example/index1.jsp";

	@Test
	public void getAndFormPostsArriveIntact() throws Exception {
		QHttpClient http = new QHttpClient();
		assertEquals("a=1", http.httpGet(ECHO, "a=1"));
		// The extra parameters are appended to a URL that already has a query; an empty string
		// leaves the URL as it is.
		assertEquals("x=1&y=2", http.httpGet(ECHO + "?x=1", "&y=2"));
		assertEquals("x=1", http.httpGet(ECHO + "?x=1", ""));

		assertEquals("a=客户&b=中国人", http.httpPost(ECHO, "a=客户&b=中国人"));
		assertEquals("a=客户&b=中国人", http.httpFormPost(ECHO, "a=客户&b=中国人"));
		// An = inside a value, as in base64 padding, must come through unchanged.
		assertEquals("a=YWI=&b=1", http.httpPost(ECHO, "a=YWI=&b=1"));

		List<QParameter> two = QHttpUtil.getQueryParameters("a=1&b=2");
		assertEquals(2, two.size());
		assertEquals("b", two.get(1).mName);
		assertEquals("2", two.get(1).mValue);
		assertTrue(QHttpUtil.getQueryParameters("").isEmpty());
	}

	@Test
	public void jsonAndMultipartPosts() throws Exception {
		QHttpClient http = new QHttpClient();
		JSONObject pay = new JSONObject(http.httpPost("http://wx.autohub.example/weixin/payment/paymchapp.json",
				new JSONObject().put("oid", 9000)));
		// The returned prepay id ends with the order id that was sent.
		assertTrue(pay.getJSONObject("data").getString("prepayid").endsWith("9000"));

		File pic = new File(app.getCacheDir(), "licence.png");
		byte[] bytes = new byte[3000];
		// 3000 bytes of a repeating pattern, i * 7 cut to a byte, so any changed or lost byte
		// shows.
		for (int i = 0; i < bytes.length; i++)
			bytes[i] = (byte) (i * 7);
		Files.write(pic.toPath(), bytes);
		JSONObject up = new JSONObject(http.httpPostWithFile("http://wx.autohub.example/api/image/upload.json", "",
				new String[] { pic.getPath() }));
		assertEquals(1, up.getInt("status"));
		String url = up.getString("data");
		assertTrue(url, url.endsWith(".png"));
		// The returned URL is fetched and must give back the same bytes.
		try (InputStream in = new URL(url).openStream()) {
			ByteArrayOutputStream back = new ByteArrayOutputStream();
			for (int b; (b = in.read()) != -1;)
				back.write(b);
			assertArrayEquals(bytes, back.toByteArray());
		}
	}

	@Test
	public void testMainPrintsTheEchoedForm() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true, "UTF-8"));
		try {
			com.bradalin.huiche.util.Test.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		// \R splits on any line break, so the check holds whatever line ending is printed.
		assertTrue(Arrays.asList(buf.toString("UTF-8").split("\\R")).contains("a=客户&b=中国人"));
	}

	private static String ago(long seconds) {
		// Retries when the clock's second changes during the call, so the time passed in is
		// exactly the given number of seconds before now.
		while (true) {
			long before = System.currentTimeMillis() / 1000;
			String s = TimeUtil.converTime(before - seconds);
			if (System.currentTimeMillis() / 1000 == before)
				return s;
		}
	}

	@Test
	public void converTimeBounds() {
		// Future times and up to 60 s read as just now. 61 s is 61 / 60 = 1 minute, 3600 s is 60
		// minutes, 3601 s is 1 hour, 86400 s is 24 hours and 86401 s is 1 day.
		assertEquals("刚刚", ago(-100));
		assertEquals("刚刚", ago(60));
		assertEquals("1分钟前", ago(61));
		assertEquals("60分钟前", ago(3600));
		assertEquals("1小时前", ago(3601));
		assertEquals("24小时前", ago(86400));
		assertEquals("1天前", ago(86401));
		assertEquals("3天前", ago(3 * 86400 + 5));
	}
}
