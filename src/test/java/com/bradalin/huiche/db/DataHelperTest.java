/*
 * Tests DataHelper, the app's local SQLite store, through the application's shared helper. The
 * tests cover city search by name or pinyin, the recent-city list, saving customers and talks
 * without duplicates, and the chat list that pairs each customer with their latest talk, page by
 * page. They also check that SqliteHelper.createDataBase copies the bundled database only when no
 * file exists. The database is not cleared between tests, so each test instance writes under its
 * own createid, g.
 */
package com.bradalin.huiche.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.bradalin.huiche.AppCase;
import com.bradalin.huiche.entity.Customer;
import com.bradalin.huiche.entity.Dialogue;
import com.bradalin.huiche.entity.Talk;
import com.bradalin.huiche.util.City;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** The local database: cities, recent cities, customers, talks and the chat list (rows of earlier tests may be there). */
public class DataHelperTest extends AppCase {
	/** A group of its own, so rows kept by other tests don't count. */
	private final String g = "g" + System.nanoTime();

	private DataHelper db() {
		return app.getHelper();
	}

	@Test
	public void citiesByNameOrPinyinAndRecentCities() throws Exception {
		List<City> zhou = db().getResultCityList("州");
		// More than 20 cities contain 州, and they come back ordered by the first letter of their
		// pinyin.
		assertTrue(zhou.size() > 20);
		char last = 'a';
		for (City c : zhou) {
			assertTrue(c.getName(), c.getName().contains("州"));
			assertTrue(c.getPinyi(), c.getPinyi().charAt(0) >= last);
			last = c.getPinyi().charAt(0);
		}
		// A pinyin prefix also matches, and "beij" yields only 北京.
		List<City> bj = db().getResultCityList("beij");
		assertEquals(1, bj.size());
		assertEquals("北京", bj.get(0).getName());

		for (String name : new String[] { "北京", "上海", "广州", "深圳" }) {
			db().insertCity(name);
			// The 3 ms sleep gives each insert a later time, so the order is strict.
			Thread.sleep(3);
		}
		// Newest first, and only three are listed, so 北京 drops out.
		assertEquals(Arrays.asList("深圳", "广州", "上海"), db().hisCityInit());
		// Re-inserting a listed city moves it to the front instead of adding a duplicate.
		db().insertCity("上海");
		assertEquals(Arrays.asList("上海", "深圳", "广州"), db().hisCityInit());
	}

	private Customer customer(int id, String openid, String nickname) {
		Customer c = new Customer();
		c.id = id;
		c.openid = openid;
		c.nickname = nickname;
		c.name = "";
		c.createid = g;
		return c;
	}

	private Talk talk(int mid, String openid, String content, String dtime) {
		Talk t = new Talk();
		t.mid = mid;
		t.openid = openid;
		t.content = content;
		t.dtime = dtime;
		t.msgtype = "text";
		t.createid = g;
		return t;
	}

	@Test
	public void customersAndTalksAreSavedOncePerKey() {
		// the server's customer id is not the local row's id
		Customer c = customer(10000, g + "wang", "小王");
		db().saveCustomer(c);
		c.name = "王强";
		c.phone = "13700001111";
		// Saving the same customer again leaves one row that holds the latest fields.
		db().saveCustomer(c);
		List<Customer> saved = db().searchCustomers(g);
		assertEquals(1, saved.size());
		assertEquals("王强", saved.get(0).name);
		assertEquals("13700001111", saved.get(0).phone);

		// The first save of a new talk returns a positive value.
		assertTrue(db().saveTalk(talk(9001, g + "wang", "你好", "2024-05-01 10:00:00")) > 0);
		// A talk whose mid 9001 is already stored is not stored again.
		db().saveTalk(talk(9001, g + "wang", "你好", "2024-05-01 10:00:00"));
		db().saveTalk(talk(9002, g + "wang", "在吗", "2024-05-01 10:01:00"));
		db().saveTalk(talk(0, g + "wang", "sent", "2024-05-01 10:02:00"));
		// Talks with mid 0 are not deduplicated, so both are kept. That makes 4 talks for this
		// openid: 9001 once, 9002, and two with mid 0. 9003 belongs to another openid.
		db().saveTalk(talk(0, g + "wang", "sent", "2024-05-01 10:02:00"));
		db().saveTalk(talk(9003, g + "li", "别人的", "2024-05-01 10:03:00"));
		List<Talk> talks = db().getTalk(g, g + "wang");
		assertEquals(4, talks.size());
		// Talks come back oldest first.
		assertEquals("你好", talks.get(0).content);
		assertEquals(9002, talks.get(1).mid);
	}

	@Test
	public void chatListHasEachCustomersLatestTalk() {
		db().saveCustomer(customer(1, g + "wang", "小王"));
		db().saveCustomer(customer(2, g + "li", "小李"));
		db().saveTalk(talk(1, g + "wang", "first", "2024-05-01 10:00:00"));
		db().saveTalk(talk(2, g + "li", "hi", "2024-05-01 10:30:00"));
		db().saveTalk(talk(3, g + "wang", "second", "2024-05-01 11:00:00"));
		// The arguments are createid, page size and page number: a page of 10 holds both chats,
		// and page 2 with size 1 holds the second.
		List<Dialogue> chats = db().getChatList(g, 10, 1);
		assertEquals(2, chats.size());
		// Ordered by latest talk, so 小王's 11:00 talk comes before 小李's 10:30 one.
		assertEquals("小王", chats.get(0).nickname);
		assertEquals("second", chats.get(0).content);
		assertEquals("hi", chats.get(1).content);
		List<Dialogue> page2 = db().getChatList(g, 1, 2);
		assertEquals(1, page2.size());
		assertEquals(g + "li", page2.get(0).openid);
	}

	@Test
	public void createDataBaseLaysDownTheAssetOnce() throws Exception {
		String path = DataHelper.DATABASE_PATH + DataHelper.DB_NAME;
		// Deleting the file and its SQLite side files makes createDataBase take the copy path.
		for (String end : new String[] { "", "-journal", "-wal", "-shm" })
			new File(path + end).delete();
		SqliteHelper helper = new SqliteHelper(app, path, null, DataHelper.DB_VERSION);
		helper.createDataBase();
		SQLiteDatabase copy = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READWRITE);
		Cursor n = copy.rawQuery("select count(*) from city where name = '北京'", null);
		n.moveToFirst();
		assertEquals(1, n.getInt(0));
		n.close();
		copy.execSQL("insert into recentcity (name, date) values ('kept', 1)");
		copy.close();

		// With the file already present, the second call leaves it alone, so the row inserted in
		// between survives.
		helper.createDataBase();
		copy = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY);
		n = copy.rawQuery("select count(*) from recentcity where name = 'kept'", null);
		n.moveToFirst();
		assertEquals(1, n.getInt(0));
		n.close();
		copy.close();
	}
}
