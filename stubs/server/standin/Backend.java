package standin;

/*
 * Stand-in for the app's backend server (wx.autohub.example, wx.carservice.example,
 * static.autohub.example, h5.*.example, wxpay.weixin.qq.com, shop.example): its data, kept in
 * memory and loaded from the seed file, and the endpoints the app calls, each answered from that
 * data. Replies have the form {"status":1|0,"msg":"…","data":…}. BackendServer does the HTTP.
 */

import java.io.File;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

class Backend {
	static final String STATIC = "http://static.autohub.example";
	static final String[] STEPS = { "选择险种信息", "上传行驶证", "等待系统报价", "修改报价", "支付",
			"填写投保信息", "上传身份证信息", "核保", "出单" };

	static class Agent {
		int groupid;
		String phone, name, duty, headimg, type;
		JSONObject bank;
		List<Income> income = new ArrayList<Income>();
	}

	static class Customer {
		int id, groupid, sex;
		String openid, nickname, name, phone, address, headimgurl;
	}

	static class Msg {
		int mid, groupid;
		String openid, msgtype, content, picurl;
		long time;
		boolean fromAgent, read;
	}

	static class Task {
		int itid, groupid, type, progress, oid;
		String openid = "", name = "", phone = "", headimgurl = "";
		String imgz = "", imgf = "", idz = "", idf = "", province = "", city = "";
		long created, updated;
		long[] done = new long[10]; // time each step 1..9 was finished, 0 = not yet
		List<String> cover = new ArrayList<String>();
		List<Quote> quotes = new ArrayList<Quote>();
		Map<String, String> delivery;
	}

	static class Quote {
		int aqid, itid, iid;
		String insname, inslogo;
		double dsrebate, djrebate;
		long msprice, mjprice, ccprice, mprice, userprice, dsmoney, djmoney, created;
		boolean offered;
	}

	static class Income {
		int type;
		long cash, after, time;
	}

	static class Order {
		int oid, aqid, itid;
	}

	/** A refusal: answered with status 0 and this message. */
	static class Refuse extends RuntimeException {
		Refuse(String msg) {
			super(msg);
		}
	}

	static class Reply {
		int code = 200;
		String type;
		byte[] body;

		Reply(String type, byte[] body) {
			this.type = type;
			this.body = body;
		}
	}

	JSONArray covers, insurers;
	long vehicleTax;
	JSONObject version;
	Map<Integer, Agent> agents = new LinkedHashMap<Integer, Agent>();
	Map<String, Customer> customers = new LinkedHashMap<String, Customer>();
	List<Msg> msgs = new ArrayList<Msg>();
	Map<Integer, Task> tasks = new LinkedHashMap<Integer, Task>();
	Map<Integer, Quote> quotes = new HashMap<Integer, Quote>();
	Map<Integer, Order> orders = new HashMap<Integer, Order>();
	Map<String, String> codes = new HashMap<String, String>();
	Map<String, byte[]> uploads = new HashMap<String, byte[]>();
	int seq = 10000; // next id of anything made after the seed
	Random random = new Random();

	Backend(JSONObject seed) throws Exception {
		long now = System.currentTimeMillis();
		covers = seed.getJSONArray("covers");
		insurers = seed.getJSONArray("insurers");
		vehicleTax = seed.getLong("vehicletax");
		version = seed.getJSONObject("version");
		JSONArray a = seed.getJSONArray("agents");
		for (int i = 0; i < a.length(); i++) {
			JSONObject o = a.getJSONObject(i);
			Agent g = new Agent();
			g.groupid = o.getInt("groupid");
			g.phone = o.getString("phone");
			g.name = o.getString("name");
			g.duty = o.getString("duty");
			g.headimg = o.getString("headimg");
			g.type = o.getString("type");
			g.bank = o.optJSONObject("bank");
			JSONArray in = o.getJSONArray("income");
			long balance = 0;
			for (int j = 0; j < in.length(); j++) {
				JSONObject r = in.getJSONObject(j);
				balance += r.getLong("cash");
				g.income.add(income(r.getInt("type"), r.getLong("cash"), balance, now - r.getLong("minutesago") * 60000));
			}
			JSONArray cs = o.getJSONArray("customers");
			for (int j = 0; j < cs.length(); j++) {
				JSONObject r = cs.getJSONObject(j);
				Customer c = new Customer();
				c.id = r.getInt("id");
				c.groupid = g.groupid;
				c.openid = r.getString("openid");
				c.nickname = r.getString("nickname");
				c.name = r.getString("name");
				c.sex = r.getInt("sex");
				c.phone = r.getString("phone");
				c.address = r.getString("address");
				c.headimgurl = r.getString("headimgurl");
				customers.put(c.openid, c);
			}
			agents.put(g.groupid, g);
		}
		JSONArray ms = seed.getJSONArray("messages");
		for (int i = 0; i < ms.length(); i++) {
			JSONObject o = ms.getJSONObject(i);
			Msg m = new Msg();
			m.mid = o.getInt("mid");
			m.groupid = o.getInt("groupid");
			m.openid = o.getString("openid");
			m.msgtype = o.getString("msgtype");
			m.content = o.getString("content");
			m.picurl = o.optString("picurl");
			m.time = now - o.getLong("minutesago") * 60000;
			m.fromAgent = o.optBoolean("fromagent");
			m.read = true;
			msgs.add(m);
		}
		JSONArray ts = seed.getJSONArray("tasks");
		for (int i = 0; i < ts.length(); i++) {
			JSONObject o = ts.getJSONObject(i);
			Task t = new Task();
			t.itid = o.getInt("itid");
			t.groupid = o.getInt("groupid");
			Customer c = customers.get(o.getString("openid"));
			t.type = 1;
			t.openid = c.openid;
			t.name = c.name.isEmpty() ? c.nickname : c.name;
			t.phone = c.phone;
			t.headimgurl = c.headimgurl;
			t.imgz = o.optString("imgz");
			t.imgf = o.optString("imgf");
			t.created = now - o.getLong("minutesago") * 60000;
			t.progress = o.getInt("progress");
			// the finished steps were done ten minutes apart
			for (int s = 1; s < t.progress; s++)
				t.done[s] = t.created + (s - 1) * 600000L;
			t.updated = t.progress > 1 ? t.done[t.progress - 1] : t.created;
			JSONArray cv = o.getJSONArray("cover");
			for (int j = 0; j < cv.length(); j++)
				t.cover.add(cv.getString(j));
			if (t.progress >= 4)
				makeQuotes(t, t.done[3]);
			if (t.progress >= 5)
				for (Quote q : t.quotes)
					q.offered = true;
			if (o.has("oid")) {
				Order r = new Order();
				r.oid = t.oid = o.getInt("oid");
				r.aqid = t.quotes.get(0).aqid;
				r.itid = t.itid;
				orders.put(r.oid, r);
			}
			tasks.put(t.itid, t);
		}
	}

	/** Answers one request: path, its form (or query) fields p, a JSON body, an uploaded "pic" part. */
	synchronized Reply handle(String path, Map<String, String> p, JSONObject body, byte[] pic, String picName) throws Exception {
		try {
			switch (path) {
			case "/api/sms/authcode.json": return ok(authcode(p));
			case "/api/user/login.json": return login(p);
			case "/api/image/upload.json": return ok(upload(pic, picName));
			case "/api/group/info.json": return ok(agentJson(agent(p)));
			case "/api/group/update.json": return ok(updateAgent(p));
			case "/api/task/create2.json": return ok(createTask(p));
			case "/api/task/glist.json": return ok(taskList(p));
			case "/api/task/progress.json": return ok(progress(task(p.get("itid"))));
			case "/api/insurance/save.json": return ok(saveInsurance(p));
			case "/api/carinfo/save.json": return ok(saveCarInfo(p));
			case "/api/price/get.json": return ok(priceGet(task(p.get("itid"))));
			case "/api/price/update.json": return ok(priceUpdate(body));
			case "/api/price/contrast.json": return ok(priceContrast(task(p.get("itid"))));
			case "/api/price/info.json": return ok(priceinfo(quote(p.get("aqid"))));
			case "/api/order/create.json": return ok(createOrder(p));
			case "/api/delivery/create.json": return ok(saveDelivery(p));
			case "/weixin/payment/paymchapp.json": return ok(payFields(order(body.optString("oid"))));
			case "/pub_v2/app/app_pay.php": return json(payFields(null));
			case "/api/user/list.json": return ok(customerList(p));
			case "/api/user/info.json": return ok(customerJson(customer(p.get("openid"))));
			case "/api/user/update.json": return ok(updateCustomer(p));
			case "/api/chat/get.json": return ok(unread(p));
			case "/api/chat/is.json": return ok(markRead(p));
			case "/api/chat/list.json": return ok(chatList(p));
			case "/api/chat/send.json": return ok(send(p));
			case "/api/chat/flag.json": return ok(new JSONObject().put("groupid", agent(p).groupid).put("flag", "1"));
			case "/api/income/list.json": return ok(incomeList(p));
			case "/api/income/bank.json": return ok(bank(agent(p)));
			case "/api/income/drawal.json": return ok(drawal(p));
			case "/api/version/get.json": return ok(checkVersion(p));
			case "/app/info.json": return json(version);
			case "/index1.jsp": return echo(p);
			case "/app/insure/select.html": return file("src/main/assets/app/insure/select.html", "text/html; charset=UTF-8");
			case "/app/my/order.html": return html(deliveryPage(p));
			case "/stub/code.json": return ok(codes.containsKey(p.get("phone")) ? codes.get(p.get("phone")) : "");
			case "/stub/customer.json": return ok(customerSays(p));
			case "/stub/version.json": return ok(setVersion(p));
			case "/stub/task.json": return ok(stubTask(p));
			case "/stub/quote.json": return ok(stubQuote(p));
			}
			if (path.startsWith("/img/"))
				return new Reply("image/png", Pictures.picture(path));
			if (path.startsWith("/qr/"))
				return new Reply("image/png", Pictures.qr(cardUrl(Integer.parseInt(path.replaceAll("\\D", "")))));
			if (path.startsWith("/upload/") && uploads.containsKey(path.substring(8)))
				return new Reply(path.endsWith(".png") ? "image/png" : "image/jpeg", uploads.get(path.substring(8)));
			return notFound();
		} catch (Refuse e) {
			return json(new JSONObject().put("status", 0).put("msg", e.getMessage()).put("data", ""));
		}
	}

	// ---- login and the agent ----

	Object authcode(Map<String, String> p) {
		String phone = need(p, "phone");
		String code = String.format("%06d", random.nextInt(1000000));
		codes.put(phone, code);
		System.out.println("[standin] SMS to " + phone + ": 您的验证码是 " + code);
		return "";
	}

	Reply login(Map<String, String> p) throws Exception {
		String phone = need(p, "phone");
		if (!codes.containsKey(phone) || !codes.get(phone).equals(p.get("authcode")))
			throw new Refuse("验证码错误");
		codes.remove(phone);
		Agent g = null;
		for (Agent a : agents.values())
			if (a.phone.equals(phone))
				g = a;
		String msg = "登录成功";
		if (g == null) {
			g = new Agent();
			g.groupid = seq++;
			g.phone = phone;
			g.name = "";
			g.duty = "";
			g.headimg = STATIC + "/img/head" + g.groupid + ".png";
			g.type = "2";
			agents.put(g.groupid, g);
			msg = "新用户已注册并登录";
			System.out.println("[standin] new agent " + g.groupid + " for " + phone);
		}
		return json(new JSONObject().put("status", 1).put("msg", msg).put("data", agentJson(g)));
	}

	JSONObject agentJson(Agent g) throws Exception {
		return new JSONObject().put("groupid", g.groupid).put("phone", g.phone).put("headimg", g.headimg)
				.put("name", g.name).put("duty", g.duty).put("type", g.type)
				.put("twodimensional", STATIC + "/qr/" + g.groupid + ".png");
	}

	static String cardUrl(int groupid) {
		return "http://h5.cardshare.example/app/share/card.html?groupid=" + groupid;
	}

	Object updateAgent(Map<String, String> p) throws Exception {
		Agent g = agent(p);
		if (has(p, "name"))
			g.name = p.get("name");
		if (has(p, "duty"))
			g.duty = p.get("duty");
		if (has(p, "headimg"))
			g.headimg = p.get("headimg");
		return agentJson(g);
	}

	Object upload(byte[] pic, String picName) {
		if (pic == null || pic.length == 0)
			throw new Refuse("没有收到图片");
		String name = (seq++) + (picName != null && picName.toLowerCase().endsWith(".jpg") ? ".jpg" : ".png");
		uploads.put(name, pic);
		return STATIC + "/upload/" + name;
	}

	// ---- tasks: the nine steps of an insurance order ----

	Object createTask(Map<String, String> p) throws Exception {
		Task t = new Task();
		t.itid = seq++;
		t.groupid = agent(p).groupid;
		t.type = 2;
		t.progress = 1;
		t.created = t.updated = System.currentTimeMillis();
		tasks.put(t.itid, t);
		return new JSONObject().put("itid", t.itid);
	}

	Object taskList(Map<String, String> p) throws Exception {
		int groupid = agent(p).groupid;
		List<Task> list = new ArrayList<Task>(tasks.values());
		JSONArray a = new JSONArray();
		for (int i = list.size() - 1; i >= 0; i--)
			if (list.get(i).groupid == groupid)
				a.put(taskJson(list.get(i)));
		return a;
	}

	JSONObject taskJson(Task t) throws Exception {
		return new JSONObject().put("itid", t.itid).put("openid", t.openid).put("type", t.type)
				.put("progress", "" + t.progress).put("status", 1).put("createtime", time(t.created))
				.put("updatetime", time(t.updated)).put("name", t.name).put("phone", t.phone)
				.put("headimgurl", t.headimgurl);
	}

	Object progress(Task t) throws Exception {
		JSONObject o = new JSONObject().put("itid", t.itid).put("progress", t.progress).put("oid", t.oid == 0 ? "" : "" + t.oid);
		for (int s = 1; s <= 9; s++)
			o.put("p" + s, STEPS[s - 1]).put("p" + s + "t", t.done[s] == 0 ? "" : time(t.done[s]));
		return o;
	}

	/** Moves the task on to step `to` if it is behind it; the steps before it count as done now. */
	void advance(Task t, int to) {
		if (t.progress < to)
			moveTo(t, to);
	}

	void moveTo(Task t, int progress) {
		t.updated = System.currentTimeMillis();
		for (int s = 1; s <= 9; s++)
			if (s >= Math.abs(progress))
				t.done[s] = 0;
			else if (t.done[s] == 0)
				t.done[s] = t.updated;
		t.progress = progress;
	}

	Object saveInsurance(Map<String, String> p) throws Exception {
		Task t = task(p.get("itid"));
		JSONArray chosen;
		try {
			chosen = new JSONArray(need(p, "insurance_json"));
		} catch (Exception e) {
			throw new Refuse("险种格式不对");
		}
		// the page (select.html) sends the chosen covers as [{"code":"jqx","name":"交强险"}, …]
		List<String> cover = new ArrayList<String>();
		for (int i = 0; i < chosen.length(); i++) {
			JSONObject c = chosen.optJSONObject(i);
			if (c != null && known(c.optString("code")))
				cover.add(c.optString("code"));
		}
		if (cover.isEmpty())
			throw new Refuse("请选择险种");
		t.cover = cover;
		advance(t, 2);
		return "";
	}

	boolean known(String code) throws Exception {
		for (int i = 0; i < covers.length(); i++)
			if (covers.getJSONObject(i).getString("code").equals(code))
				return true;
		return false;
	}

	Object saveCarInfo(Map<String, String> p) throws Exception {
		Task t = task(p.get("itid"));
		String type = need(p, "type");
		if (!has(p, "imgz") || !has(p, "imgf"))
			throw new Refuse("请上传证件的正反面照片");
		if (type.equals("1")) {
			if (t.cover.isEmpty())
				throw new Refuse("请先选择险种");
			t.imgz = p.get("imgz");
			t.imgf = p.get("imgf");
			if (has(p, "phone"))
				t.phone = p.get("phone");
			if (has(p, "province"))
				t.province = p.get("province");
			if (has(p, "city"))
				t.city = p.get("city");
			// the system quotes at once, so the agent may edit the quotes right away
			if (t.progress < 4) {
				advance(t, 3);
				makeQuotes(t, System.currentTimeMillis());
				advance(t, 4);
			}
		} else if (type.equals("2")) {
			t.idz = p.get("imgz");
			t.idf = p.get("imgf");
			if (t.progress == 7)
				moveTo(t, 8);
		} else {
			throw new Refuse("证件类型不对");
		}
		t.updated = System.currentTimeMillis();
		return "";
	}

	/** One quote per insurer: the chosen covers at its rate, plus the compulsory cover and the vehicle tax. */
	void makeQuotes(Task t, long time) throws Exception {
		for (Quote q : t.quotes)
			quotes.remove(q.aqid);
		t.quotes = new ArrayList<Quote>();
		long base = 0, compulsory = 0;
		for (int i = 0; i < covers.length(); i++) {
			JSONObject c = covers.getJSONObject(i);
			if (!t.cover.contains(c.getString("code")))
				continue;
			if (c.optBoolean("compulsory"))
				compulsory += c.getLong("price");
			else
				base += c.getLong("price");
		}
		for (int i = 0; i < insurers.length(); i++) {
			JSONObject in = insurers.getJSONObject(i);
			Quote q = new Quote();
			q.aqid = seq++;
			q.itid = t.itid;
			q.iid = in.getInt("iid");
			q.insname = in.getString("insname");
			q.inslogo = in.getString("inslogo");
			q.dsrebate = in.getDouble("dsrebate");
			q.djrebate = in.getDouble("djrebate");
			q.msprice = Math.round(base * in.getDouble("rate") / 100);
			q.mjprice = compulsory;
			q.ccprice = compulsory > 0 ? vehicleTax : 0;
			q.mprice = q.userprice = q.msprice + q.mjprice + q.ccprice;
			q.created = time;
			t.quotes.add(q);
			quotes.put(q.aqid, q);
		}
	}

	Object priceGet(Task t) throws Exception {
		if (t.quotes.isEmpty())
			throw new Refuse("还没有报价");
		String head = t.headimgurl.isEmpty() ? agents.get(t.groupid).headimg : t.headimgurl;
		JSONObject base = new JSONObject().put("headurl", head).put("imgz", t.imgz).put("name", t.name).put("itid", t.itid);
		JSONArray rebate = new JSONArray(), set = new JSONArray();
		for (Quote q : t.quotes) {
			rebate.put(new JSONObject().put("insname", q.insname).put("dsrebate", q.dsrebate).put("djrebate", q.djrebate));
			set.put(new JSONObject().put("aqid", q.aqid).put("iid", q.iid).put("insname", q.insname)
					.put("inslogo", q.inslogo).put("dsrebate", q.dsrebate).put("djrebate", q.djrebate)
					.put("ccprice", q.ccprice).put("mprice", q.mprice).put("msprice", q.msprice).put("mjprice", q.mjprice));
		}
		return new JSONObject().put("base", base).put("rebate", rebate).put("set", set);
	}

	/** The agent's prices for the plans offered to the customer: only these are offered from now on. */
	Object priceUpdate(JSONObject body) throws Exception {
		if (body == null)
			throw new Refuse("缺少参数");
		Task t = task(body.optString("itid"));
		JSONArray acting = body.optJSONArray("acting");
		if (acting == null || acting.length() == 0)
			throw new Refuse("没有选择报价");
		List<Quote> chosen = new ArrayList<Quote>();
		for (int i = 0; i < acting.length(); i++) {
			Quote q = quote(acting.getJSONObject(i).optString("aqid"));
			if (q.itid != t.itid)
				throw new Refuse("报价不属于这个订单");
			chosen.add(q);
		}
		for (Quote q : t.quotes)
			q.offered = false;
		for (int i = 0; i < acting.length(); i++) {
			JSONObject a = acting.getJSONObject(i);
			Quote q = chosen.get(i);
			q.userprice = Long.parseLong(a.optString("userprice"));
			q.dsmoney = Long.parseLong(a.optString("dsmoney"));
			q.djmoney = Long.parseLong(a.optString("djmoney"));
			q.offered = true;
		}
		advance(t, 5);
		return "";
	}

	Object priceContrast(Task t) throws Exception {
		JSONArray a = new JSONArray();
		for (Quote q : t.quotes)
			if (q.offered)
				a.put(priceinfo(q));
		return new JSONObject().put("base", a);
	}

	JSONObject priceinfo(Quote q) throws Exception {
		return new JSONObject().put("aqid", q.aqid).put("iid", q.iid).put("inslogo", q.inslogo)
				.put("insname", q.insname).put("mprice", q.mprice).put("userprice", q.userprice)
				.put("createtime", time(q.created));
	}

	Object createOrder(Map<String, String> p) throws Exception {
		Quote q = quote(p.get("aqid"));
		Order o = new Order();
		o.oid = seq++;
		o.aqid = q.aqid;
		o.itid = q.itid;
		orders.put(o.oid, o);
		tasks.get(q.itid).oid = o.oid;
		return new JSONObject().put("oid", o.oid);
	}

	/** The fields of a WeChat Pay request; payment is never confirmed here. */
	JSONObject payFields(Order o) throws Exception {
		// The prepayid is made here from the clock and the order id, with a fixed appid and
		// partnerid. WeChat Pay, by contrast, gives a prepayid only for an order placed with it.
		String prepayid = "wx" + System.currentTimeMillis() + (o == null ? "" : "" + o.oid);
		JSONObject f = new JSONObject().put("appid", "wxstandin0000001").put("partnerid", "1900000001")
				.put("prepayid", prepayid).put("package", "Sign=WXPay")
				.put("noncestr", Long.toHexString(random.nextLong())).put("timestamp", "" + System.currentTimeMillis() / 1000);
		String text = "appid=" + f.get("appid") + "&noncestr=" + f.get("noncestr") + "&package=" + f.get("package")
				+ "&partnerid=" + f.get("partnerid") + "&prepayid=" + prepayid + "&timestamp=" + f.get("timestamp") + "&key=standin";
		StringBuilder sign = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8")))
			sign.append(String.format("%02X", b));
		return f.put("sign", sign.toString());
	}

	Object saveDelivery(Map<String, String> p) {
		Task t = task(p.get("itid"));
		need(p, "name");
		need(p, "phone");
		need(p, "address");
		t.delivery = new LinkedHashMap<String, String>(p);
		// only a paid order (step 6) moves on; the stand-in never confirms a payment itself
		if (t.progress == 6)
			moveTo(t, 7);
		return "";
	}

	// ---- customers and chat ----

	Object customerList(Map<String, String> p) throws Exception {
		int groupid = agent(p).groupid;
		JSONArray a = new JSONArray();
		for (Customer c : customers.values())
			if (c.groupid == groupid)
				a.put(customerJson(c));
		return new JSONObject().put("users", a);
	}

	JSONObject customerJson(Customer c) throws Exception {
		return new JSONObject().put("id", c.id).put("name", c.name).put("nickname", c.nickname)
				.put("openid", c.openid).put("sex", c.sex).put("phone", c.phone).put("address", c.address)
				.put("headimgurl", c.headimgurl);
	}

	Object updateCustomer(Map<String, String> p) throws Exception {
		Customer c = customer(p.get("openid"));
		if (has(p, "sex"))
			c.sex = Integer.parseInt(p.get("sex"));
		if (p.containsKey("name"))
			c.name = p.get("name");
		if (p.containsKey("phone"))
			c.phone = p.get("phone");
		if (p.containsKey("address"))
			c.address = p.get("address");
		return customerJson(c);
	}

	JSONObject msgJson(Msg m) throws Exception {
		Customer c = customers.get(m.openid);
		return new JSONObject().put("mid", m.mid).put("openid", m.openid).put("nickname", c.nickname)
				.put("headimgurl", c.headimgurl).put("content", m.content).put("msgtype", m.msgtype)
				.put("picurl", m.picurl).put("dtime", time(m.time)).put("groupid", m.fromAgent ? "" + m.groupid : "");
	}

	Object unread(Map<String, String> p) throws Exception {
		int groupid = agent(p).groupid;
		JSONArray a = new JSONArray();
		for (Msg m : msgs)
			if (m.groupid == groupid && !m.fromAgent && !m.read)
				a.put(msgJson(m));
		return new JSONObject().put("count", a.length()).put("chatlist", a);
	}

	Object markRead(Map<String, String> p) {
		int groupid = agent(p).groupid;
		int mid = Integer.parseInt(need(p, "mid"));
		for (Msg m : msgs)
			if (m.groupid == groupid && m.mid <= mid)
				m.read = true;
		return "";
	}

	/** The last message of each conversation, the newest first. */
	Object chatList(Map<String, String> p) throws Exception {
		int groupid = agent(p).groupid;
		Map<String, Msg> last = new LinkedHashMap<String, Msg>();
		for (int i = msgs.size() - 1; i >= 0; i--)
			if (msgs.get(i).groupid == groupid && !last.containsKey(msgs.get(i).openid))
				last.put(msgs.get(i).openid, msgs.get(i));
		JSONArray a = new JSONArray();
		for (Msg m : last.values())
			a.put(msgJson(m));
		return new JSONObject().put("chatlist", a);
	}

	Object send(Map<String, String> p) throws Exception {
		Agent g = agent(p);
		Customer c = customer(p.get("openid"));
		Msg m = new Msg();
		m.mid = seq++;
		m.groupid = g.groupid;
		m.openid = c.openid;
		m.msgtype = has(p, "msgtype") ? p.get("msgtype") : "text";
		m.content = p.containsKey("content") ? p.get("content") : "";
		m.picurl = p.containsKey("picurl") ? p.get("picurl") : "";
		m.time = System.currentTimeMillis();
		m.fromAgent = m.read = true;
		msgs.add(m);
		System.out.println("[standin] agent " + g.groupid + " to " + c.nickname + ": " + m.content + m.picurl);
		return new JSONObject().put("mid", m.mid);
	}

	// ---- income ----

	static Income income(int type, long cash, long after, long time) {
		Income r = new Income();
		r.type = type;
		r.cash = cash;
		r.after = after;
		r.time = time;
		return r;
	}

	static long balance(Agent g) {
		return g.income.isEmpty() ? 0 : g.income.get(g.income.size() - 1).after;
	}

	Object incomeList(Map<String, String> p) throws Exception {
		Agent g = agent(p);
		int page = Integer.parseInt(need(p, "page")), size = Integer.parseInt(need(p, "pagesize"));
		JSONArray a = new JSONArray();
		// the newest first
		for (int i = g.income.size() - 1 - (page - 1) * size, n = 0; i >= 0 && n < size; i--, n++) {
			Income r = g.income.get(i);
			String[] names = { "佣金返还", "余额提现", "退款", "提现失败" };
			String typename = names[r.type == 1 ? 0 : r.type == 2 ? 1 : r.type == 11 ? 2 : 3];
			a.put(new JSONObject().put("type", r.type).put("typename", typename).put("income", r.after)
					.put("cash", r.cash).put("createtime", time(r.time)));
		}
		return new JSONObject().put("income", balance(g)).put("incomelist", a);
	}

	Object bank(Agent g) throws Exception {
		return new JSONObject().put("flag", g.bank == null ? "" : "1").put("bankinfo", g.bank == null ? new JSONObject() : g.bank);
	}

	Object drawal(Map<String, String> p) throws Exception {
		Agent g = agent(p);
		long fen;
		try {
			fen = new BigDecimal(need(p, "cash").trim()).movePointRight(2).longValue();
		} catch (NumberFormatException e) {
			throw new Refuse("提现金额不正确");
		}
		if (fen <= 0)
			throw new Refuse("提现金额不正确");
		if (fen > balance(g))
			throw new Refuse("提现金额超过余额");
		g.income.add(income(2, -fen, balance(g) - fen, System.currentTimeMillis()));
		g.bank = new JSONObject();
		for (String k : new String[] { "bankno", "name", "cardno", "bank", "bankbranch" })
			g.bank.put(k, p.containsKey(k) ? p.get(k) : "");
		return "";
	}

	// ---- app version ----

	Object checkVersion(Map<String, String> p) throws Exception {
		int sent;
		try {
			sent = Integer.parseInt(p.get("version"));
		} catch (NumberFormatException e) {
			sent = 0;
		}
		if (version.getInt("version") <= sent)
			return new JSONObject().put("type", "0");
		JSONObject info = new JSONObject();
		for (String k : new String[] { "version", "versionstr", "compulsion", "url", "info" })
			info.put(k, version.get(k).toString());
		return new JSONObject().put("type", "1").put("updateinfo", info);
	}

	// ---- pages ----

	Reply echo(Map<String, String> p) throws Exception {
		StringBuilder b = new StringBuilder();
		for (Map.Entry<String, String> e : p.entrySet())
			b.append(b.length() == 0 ? "" : "&").append(e.getKey()).append('=').append(e.getValue());
		return new Reply("text/plain; charset=UTF-8", b.toString().getBytes("UTF-8"));
	}

	Reply file(String path, String type) throws Exception {
		File f = new File(path);
		return f.isFile() ? new Reply(type, Files.readAllBytes(f.toPath())) : notFound();
	}

	/** The delivery form (h5.insure.example/app/my/order.html?itid=&oid=) DeliveryActivity shows. */
	String deliveryPage(Map<String, String> p) {
		String itid = String.valueOf(p.get("itid")).replaceAll("\\D", ""), oid = String.valueOf(p.get("oid")).replaceAll("\\D", "");
		return "<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
				+ "<meta name=\"viewport\" content=\"width=device-width,initial-scale=1\"><title>填写投保信息</title>"
				+ "<style>body{font-family:sans-serif;margin:16px}label{display:block;margin:12px 0 4px}"
				+ "input{width:100%;padding:8px;box-sizing:border-box}"
				+ "button{margin-top:20px;width:100%;padding:12px;background:#f90;color:#fff;border:0}</style></head><body>"
				+ "<form id=\"f\" onsubmit=\"return save()\">"
				+ "<input type=\"hidden\" name=\"itid\" value=\"" + itid + "\"><input type=\"hidden\" name=\"oid\" value=\"" + oid + "\">"
				+ "<label>投保人姓名</label><input name=\"name\" required>"
				+ "<label>手机号码</label><input name=\"phone\" type=\"tel\" required>"
				+ "<label>保单收件地址</label><input name=\"address\" required>"
				+ "<button type=\"submit\">提交</button></form>"
				+ "<script>function save(){var f=document.getElementById('f'),d={};"
				+ "for(var i=0;i<f.elements.length;i++){var e=f.elements[i];if(e.name)d[e.name]=e.value;}"
				+ "window.androidapp.saveDelivery(JSON.stringify(d));return false;}</script></body></html>";
	}

	// ---- test and try hooks (/stub/...) ----

	/** A customer of agent groupid (registered on first use) writes a text message. */
	Object customerSays(Map<String, String> p) throws Exception {
		Agent g = agent(p);
		String openid = need(p, "openid");
		Customer c = customers.get(openid);
		if (c == null) {
			c = new Customer();
			c.id = seq++;
			c.groupid = g.groupid;
			c.openid = openid;
			c.nickname = has(p, "nickname") ? p.get("nickname") : openid;
			c.name = c.phone = c.address = "";
			c.sex = 1;
			c.headimgurl = STATIC + "/img/" + openid + ".png";
			customers.put(openid, c);
		}
		Msg m = new Msg();
		m.mid = seq++;
		m.groupid = c.groupid;
		m.openid = openid;
		m.msgtype = "text";
		m.content = need(p, "content");
		m.picurl = "";
		m.time = System.currentTimeMillis();
		msgs.add(m);
		return msgJson(m);
	}

	Object setVersion(Map<String, String> p) throws Exception {
		for (String k : new String[] { "versionstr", "compulsion", "url", "info" })
			if (has(p, k))
				version.put(k, p.get(k));
		version.put("version", Integer.parseInt(need(p, "version")));
		return version;
	}

	/** Reads a task; with progress, sets it first (e.g. 6 once paid, -8 for failed underwriting). */
	Object stubTask(Map<String, String> p) throws Exception {
		Task t = task(p.get("itid"));
		if (has(p, "progress"))
			moveTo(t, Integer.parseInt(p.get("progress")));
		return taskJson(t);
	}

	Object stubQuote(Map<String, String> p) throws Exception {
		Quote q = quote(p.get("aqid"));
		q.created = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(need(p, "createtime")).getTime();
		return priceinfo(q);
	}

	// ---- helpers ----

	static boolean has(Map<String, String> p, String k) {
		return p.get(k) != null && !p.get(k).isEmpty();
	}

	static String need(Map<String, String> p, String k) {
		if (!has(p, k))
			throw new Refuse("缺少参数 " + k);
		return p.get(k);
	}

	Agent agent(Map<String, String> p) {
		Agent g = agents.get(id(p.get("groupid")));
		if (g == null)
			throw new Refuse("代理人不存在");
		return g;
	}

	Task task(String itid) {
		Task t = tasks.get(id(itid));
		if (t == null)
			throw new Refuse("订单不存在");
		return t;
	}

	Quote quote(String aqid) {
		Quote q = quotes.get(id(aqid));
		if (q == null)
			throw new Refuse("报价不存在");
		return q;
	}

	Order order(String oid) {
		Order o = orders.get(id(oid));
		if (o == null)
			throw new Refuse("订单不存在");
		return o;
	}

	Customer customer(String openid) {
		Customer c = customers.get(openid);
		if (c == null)
			throw new Refuse("客户不存在");
		return c;
	}

	static int id(String s) {
		try {
			return Integer.parseInt(s.trim());
		} catch (RuntimeException e) {
			return -1;
		}
	}

	static String time(long ms) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(ms));
	}

	static Reply ok(Object data) throws Exception {
		return json(new JSONObject().put("status", 1).put("msg", "成功").put("data", data));
	}

	static Reply json(JSONObject o) {
		return new Reply("application/json; charset=UTF-8", o.toString().getBytes(StandardCharsets.UTF_8));
	}

	static Reply html(String page) {
		return new Reply("text/html; charset=UTF-8", page.getBytes(StandardCharsets.UTF_8));
	}

	static Reply notFound() {
		Reply r = new Reply("text/plain; charset=UTF-8", "not found".getBytes(StandardCharsets.UTF_8));
		r.code = 404;
		return r;
	}
}
