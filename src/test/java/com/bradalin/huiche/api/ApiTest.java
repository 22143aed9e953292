/*
 * Tests the API classes against BackendServer and against fixed JSON strings. It checks that calls
 * no screen makes return the seed data, and that every call maps a server outage to one network
 * failure. It checks how Result parses each reply shape: plain, single entity, array, keyed array
 * and paged. It also checks that Response and Request map JSON and query strings onto public
 * fields, as the nested Plan and Ask show.
 */
package com.bradalin.huiche.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.bradalin.huiche.AppCase;
import com.bradalin.huiche.entity.Customer;
import com.bradalin.huiche.entity.Income;
import com.bradalin.huiche.entity.InsuranceTask;
import com.bradalin.huiche.entity.Priceinfo;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import standin.BackendServer;

/** The calls with no screen of their own, and how Result, Response and Request read and write them. */
public class ApiTest extends AppCase {

	@Test
	public void callsWithNoScreenAnswerFromTheServer() throws Exception {
		Result my = InfoApi.getMy("" + GROUPID);
		assertTrue(my.isSuccess());
		assertEquals("王磊", my.getDataJSON().getString("name"));
		assertEquals(PHONE, my.getDataJSON().getString("phone"));
		assertTrue(LoginApi.authcode(PHONE).isSuccess());
		Result nobody = InfoApi.getMy("99");
		assertFalse(nobody.isSuccess());
		assertEquals("代理人不存在", nobody.getMsg());

		// getInfo returns a JSONObject rather than a Result, and returns null while the server is
		// down.
		assertEquals("1.1.0", InfoApi.getInfo().getString("versionstr"));

		JSONArray chats = TalkApi.chatList("" + GROUPID).getDataJSON().getJSONArray("chatlist");
		assertEquals(3, chats.length());
		assertEquals("oHc1001chenjing", chats.getJSONObject(0).getString("openid"));

		assertEquals("李娜", TalkApi.userInfo("oHc1001lina").getDataJSON().getString("name"));
		// The customer is read back afterwards to confirm that the server kept the fields. sex
		// goes in as the string "2" and comes back as the int 2.
		Result upd = TalkApi.userInfoUpdate("oHc1001zhaoqiang", "2", "赵强", "13700001111", "上海市 浦东新区");
		assertTrue(upd.isSuccess());
		JSONObject c = TalkApi.userInfo("oHc1001zhaoqiang").getDataJSON();
		assertEquals("赵强", c.getString("name"));
		assertEquals("上海市 浦东新区", c.getString("address"));
		assertEquals(2, c.getInt("sex"));

		assertEquals("1", TalkApi.flag("" + GROUPID).getDataJSON().getString("flag"));

		JSONObject pay = PayApi.testOrderId();
		assertEquals("Sign=WXPay", pay.getString("package"));
		// The sign must be exactly 32 uppercase hex characters.
		assertTrue(pay.getString("sign").matches("[0-9A-F]{32}"));
	}

	@Test
	public void serverDownGivesTheNetworkMessage() throws Exception {
		// While the server is down, each Result-returning call reports status -11 with the network
		// message instead of throwing.
		BackendServer.down(8000);
		List<Result> results = Arrays.asList(InfoApi.getMy("" + GROUPID), TalkApi.chatList("" + GROUPID),
				TalkApi.userInfo("oHc1001lina"), TalkApi.userInfoUpdate("oHc1001lina", "2", "李娜", "", ""),
				TalkApi.flag("" + GROUPID));
		for (Result r : results) {
			assertEquals(-11, r.getStatus());
			assertEquals("您的网络不给力哦", r.getMsg());
			assertFalse(r.isSuccess());
		}
		// The two calls that return raw JSON give null instead.
		assertNull(InfoApi.getInfo());
		assertNull(PayApi.testOrderId());
	}

	@Test
	public void resultReadsEachReplyShape() throws Exception {
		// A status given as the string "1" still counts as success.
		Result raw = new Result("{\"status\":\"1\",\"msg\":\"成功\",\"data\":{\"oid\":9000}}");
		assertTrue(raw.isSuccess());
		assertEquals(9000, raw.getDataJSON().getInt("oid"));
		// Empty, null and non-JSON bodies all map to -101 with the same message.
		for (String noReply : new String[] { "", null, "<html>502 Bad Gateway</html>" }) {
			Result none = new Result(noReply);
			assertEquals(-101, none.getStatus());
			assertEquals("访问接口错误!没有获取到返回值!!", none.getMsg());
		}

		// Passing Customer.class fills a Customer from data, and "sex":"1" is converted to the int
		// 1.
		Result one = new Result("{\"status\":1,\"msg\":\"ok\",\"data\":{\"id\":3,\"nickname\":\"强子\",\"sex\":\"1\"}}", Customer.class);
		Customer c = (Customer) one.getResponse();
		assertEquals(3, c.id);
		assertEquals("强子", c.nickname);
		assertEquals(1, c.sex);
		// A failed status with empty data yields no entity.
		assertNull(new Result("{\"status\":0,\"msg\":\"客户不存在\",\"data\":\"\"}", Customer.class).getResponse());
		assertEquals(-101, new Result(null, Customer.class).getStatus());

		// Result.Type.ARRAY reads data as a list of entities, and itid 5003 arrives in the String
		// field as "5003".
		Result array = new Result("{\"status\":1,\"msg\":\"ok\",\"data\":[{\"itid\":5001,\"progress\":\"4\",\"type\":1},"
				+ "{\"itid\":5003,\"progress\":\"1\",\"type\":2}]}", InsuranceTask.class, Result.Type.ARRAY);
		assertEquals(2, array.getArray().size());
		InsuranceTask second = (InsuranceTask) array.getArray().get(1);
		assertEquals("5003", second.itid);
		assertEquals(2, second.type);
		// A failed array reply gives an empty list, not null.
		assertTrue(new Result("{\"status\":0,\"msg\":\"no\",\"data\":\"\"}", InsuranceTask.class, Result.Type.ARRAY).getArray().isEmpty());

		// The "base" key picks the array out of the data object, and userprice "380000" is parsed
		// into a number.
		Result keyed = new Result("{\"status\":1,\"msg\":\"ok\",\"data\":{\"base\":[{\"aqid\":10008,\"userprice\":\"380000\",\"insname\":\"中国平安\"}]}}",
				Priceinfo.class, "base", Result.Type.ARRAY);
		Priceinfo p = (Priceinfo) keyed.getArray().get(0);
		assertEquals(10008, p.aqid);
		assertEquals(380000, p.userprice);
		assertEquals("中国平安", p.insname);

		// Passing only a key reads the list under it and the paging fields beside it: 13 items
		// over 2 pages, with a next cursor of 2.
		Result paged = new Result("{\"status\":1,\"msg\":\"ok\",\"data\":{\"incomelist\":[{\"type\":1,\"income\":92000,\"cash\":8600},"
				+ "{\"type\":2,\"income\":83400,\"cash\":-30000}],\"total_number\":13,\"now_page\":1,\"total_pages\":2,"
				+ "\"previous_cursor\":0,\"next_cursor\":2}}", Income.class, "incomelist");
		assertEquals(13, paged.getTotal_number());
		assertEquals(2, paged.getTotal_pages());
		assertEquals(2, paged.getNext_cursor());
		Income i = (Income) paged.getArray().get(1);
		assertEquals(Integer.valueOf(83400), i.income);
		// Negative values are kept as they are.
		assertEquals(-30000, i.cash);
		assertEquals(-101, new Result(null, Income.class, "incomelist").getStatus());
	}

	/** A reply entity and a request as the api classes' reflection sees them. */
	public static class Plan extends Response {
		/**
		 * Receives the "cover" object as raw JSON text, since the reply has no key named
		 * cover_json.
		 */
		public String cover_json;
		/**
		 * A long field takes the 13-digit number without truncation.
		 */
		public long stamp;
		/**
		 * Parsed from the string "true".
		 */
		public boolean paid;
		public String name;
	}

	public static class Ask extends Request {
		public String groupid = "1001";
		public String name = "";
		/**
		 * Left out of the request string, like the empty name, as the assertion below shows.
		 */
		public Integer page = null;
		public int size = 10;
	}

	@Test
	public void responseAndRequestMapPublicFields() throws Exception {
		Plan plan = new Plan();
		plan.fromJson("{\"cover\":{\"code\":\"jqx\",\"name\":\"交强险\"},\"stamp\":1700000000123,\"paid\":\"true\",\"name\":\"李娜\"}");
		assertEquals("交强险", new JSONObject(plan.cover_json).getString("name"));
		assertEquals(1700000000123L, plan.stamp);
		assertTrue(plan.paid);
		assertEquals("李娜", plan.name);
		assertEquals("jqx", plan.getJsonField("cover", "code"));
		// A missing inner key gives "" rather than null.
		assertEquals("", plan.getJsonField("cover", "price"));

		Plan bare = new Plan();
		bare.cover_json = "{\"code\":\"csx\"}";
		// getJsonField also accepts the field's full name when the field already holds JSON text.
		assertEquals("csx", bare.getJsonField("cover_json", "code"));

		String q = new Ask().toRequestString();
		// Pairs come after a leading "&" in no fixed order, so they are compared as a set.
		assertTrue(q.startsWith("&"));
		assertEquals(new HashSet<String>(Arrays.asList("groupid=1001", "size=10")),
				new HashSet<String>(Arrays.asList(q.substring(1).split("&"))));
	}
}
