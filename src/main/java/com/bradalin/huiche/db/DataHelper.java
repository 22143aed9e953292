/*
 * Wraps one writable SQLite database kept in the huiche/ab folder of external storage. The
 * database is opened in the constructor and used by every method for as long as the object lives.
 * City methods read a city table and keep recently picked cities in recentcity. Customer and talk
 * methods store chat partners and their messages, each tagged with the createid of the group that
 * owns them. saveCustomer and saveTalk look for an existing row first, so a repeated call updates
 * or skips instead of adding a duplicate, and getChatList joins talk with customer to build one
 * paged line per partner.
 */
package com.bradalin.huiche.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.util.Log;

import com.bradalin.huiche.entity.Customer;
import com.bradalin.huiche.entity.Dialogue;
import com.bradalin.huiche.entity.Talk;
import com.bradalin.huiche.util.City;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class DataHelper {
	public static String DB_NAME = "huiche.db";// 定义一个数据库名
	/**
	 * Passed to SqliteHelper as the schema version of the database file.
	 */
	public static int DB_VERSION = 34;
	private SQLiteDatabase db;
	private SqliteHelper dbHelper;
	/**
	 * Built from the external storage root when the class loads; the constructor creates this
	 * folder before the database file is opened in it.
	 */
	public static final String DATABASE_PATH = Environment
			.getExternalStorageDirectory().toString() + "/huiche/ab/";

	public DataHelper(Context context) {
		// mkdirs also creates any missing parent folders, because SqliteHelper needs the folder to
		// exist before it can create the file inside it.
		File baseDir = new File(DATABASE_PATH);
		if (!baseDir.exists()) {
			baseDir.mkdirs();
		}
		dbHelper = new SqliteHelper(context, DATABASE_PATH + DB_NAME, null,
				DB_VERSION);
		// Opened once here; every query and write below goes through this one handle.
		db = dbHelper.getWritableDatabase();
		Log.e("DATABASE_PATH:", DATABASE_PATH + "");
	}

	/**
	 * Reads name from column 1 and pinyin from column 2 of each city row, in table order. The loop
	 * stops at the first row whose name is null, so no rows after it are returned, and an empty
	 * table gives an empty list.
	 */
	public List<City> getCityList() {
		Cursor cursor = db.query("city", null, "", new String[] {}, null,
				null, null);
		cursor.moveToFirst();

		List<City> citylist = new ArrayList<City>();
		while (!cursor.isAfterLast() && (cursor.getString(1) != null)) {
			City city = new City();
			city.setName(cursor.getString(1));
			city.setPinyi(cursor.getString(2));
			citylist.add(city);
			cursor.moveToNext();
		}
		cursor.close();
		return citylist;

	}

	public List<City> getResultCityList(String keyword) {
		List<City> citys = new ArrayList<City>();

		// The keyword is matched anywhere in name or pinyin, e.g. "an" becomes "%an%"; any % or _
		// inside the keyword also acts as a LIKE wildcard.
		String pattern = "%" + keyword + "%";
		Cursor cursor = db.rawQuery(
				"select * from city where name like ? or pinyin like ?",
				new String[] { pattern, pattern });
		Log.e("info", "length = " + cursor.getCount());

		while (cursor.moveToNext()) {
			City city = new City(cursor.getString(1), cursor.getString(2));
			citys.add(city);
		}
		cursor.close();
		// The matches come back ordered by the comparator below, not in table order.
		Collections.sort(citys, comparator);
		return citys;
	}

	/**
	 * Orders cities by the first letter of their pinyin and then by the whole pinyin, e.g.
	 * "baoding" and "beijing" tie on "b", and then "baoding" sorts first.
	 */
	Comparator comparator = new Comparator<City>() {
		public int compare(City lhs, City rhs) {

			String a = lhs.getPinyi().substring(0, 1);
			String b = rhs.getPinyi().substring(0, 1);
			int flag = a.compareTo(b);
			if (flag == 0) {
				return lhs.getPinyi().compareTo(rhs.getPinyi());
			} else {
				return flag;
			}

		}
	};

	/**
	 * 历史城市记录
	 */
	public List<String> hisCityInit() {
		List<String> arr = new ArrayList<String>();
		// Newest three rows by date; only column 1, the name, is collected, so at most three names
		// come back.
		Cursor cursor = db.rawQuery(
				"select * from recentcity order by date desc limit 0, 3", null);

		while (cursor.moveToNext()) {
			arr.add(cursor.getString(1));
		}
		cursor.close();
		return arr;
	}

	public void insertCity(String name) {
		// Any earlier row with this name is deleted before the insert, so each city is stored once
		// and its date becomes the current millisecond time, which moves it to the front of
		// hisCityInit.
		Cursor cursor = db.rawQuery(
				"select * from recentcity where name = ?",
				new String[] { String.valueOf(name) });
		int count = cursor.getCount();
		if (count > 0) {
			db.delete("recentcity", "name = ?", new String[] { name });
		}
		// The timestamp is written into the SQL text, while the name is passed as a bound
		// argument.
		db.execSQL("insert into recentcity  (name, date) values(?, "
				+ System.currentTimeMillis() + ")",
				new Object[] { String.valueOf(name) });
		cursor.close();
	}

	public SqliteHelper getDbHelper() {
		return dbHelper;
	}

	/**
	 * True when at least one customer row has this openid, since moveToFirst fails on an empty
	 * result.
	 */
	public boolean haveCustomer(String openid) {
		Boolean state = false;
		Cursor cursor = db.query("customer", null, "openid=?",
				new String[] { openid }, null, null, null);
		state = cursor.moveToFirst();
		Log.e("HaveUserInfo", state.toString());
		cursor.close();
		return state;
	}

	/**
	 * Returns the count of updated rows when the openid already exists; otherwise it returns the
	 * row id from insert, which is -1 if the insert fails.
	 */
	public Long saveCustomer(Customer user) {
		Long result = 0l;
		try {
			if (haveCustomer(user.openid)) {

				return updateCustomer(user);
			}
		} catch (Exception e) {
			// unknown whether the customer is saved already: insert no second row
			return result;
		}

		ContentValues cv = new ContentValues();
		cv.put("name", user.name);
		cv.put("address", user.address);
		cv.put("headimgurl", user.headimgurl);
		cv.put("nickname", user.nickname);
		cv.put("openid", user.openid);
		cv.put("phone", user.phone);
		cv.put("sex", user.sex);
		// createid is written only on insert, because updateCustomer leaves it as it was first
		// stored.
		cv.put("createid", user.createid);
		result = db.insert("customer", "id", cv);
		Log.e("SaveUserInfo", result + "");
		return result;
	}

	/**
	 * Rewrites every field except createid on all rows with this openid, and returns how many rows
	 * changed, which is 0 when none match.
	 */
	public long updateCustomer(Customer user) {
		ContentValues cv = new ContentValues();
		cv.put("name", user.name);
		cv.put("address", user.address);
		cv.put("headimgurl", user.headimgurl);
		cv.put("nickname", user.nickname);
		cv.put("openid", user.openid);
		cv.put("phone", user.phone);
		cv.put("sex", user.sex);
		return db.update("customer", cv, "openid=?", new String[] { user.openid });

	}

	/**
	 * 搜索 客户列表
	 */
	public List<Customer> searchCustomers(String groupid) {

		List<Customer> customerList = new ArrayList<Customer>();
		// Only customers whose createid equals the given group id are read, newest id first; the
		// loop stops at the first row with a null name.
		Cursor cursor = db.query("customer", null, "createid = ?",
				new String[] { groupid }, null, null, "id DESC");
		cursor.moveToFirst();

		while (!cursor.isAfterLast() && (cursor.getString(1) != null)) {
			Customer customer = new Customer();

			// Column indexes assume the table order id, name, nickname, openid, sex, phone,
			// address, headimgurl, createid.
			customer.setId(cursor.getInt(0));
			customer.setName(cursor.getString(1));
			customer.setNickname(cursor.getString(2));
			customer.setOpenid(cursor.getString(3));
			customer.setSex(cursor.getInt(4));
			customer.setPhone(cursor.getString(5));
			customer.setAddress(cursor.getString(6));
			customer.setHeadimgurl(cursor.getString(7));
			customer.setCreateid(cursor.getString(8));

			customerList.add(customer);
			cursor.moveToNext();
		}
		cursor.close();
		return customerList;
	}

	/**
	 * 保存对话信息
	 */
	public Long saveTalk(Talk talk) {
		Long result = 0l;
		// When a talk with the same createid and mid already exists, nothing is written and 1 is
		// returned; otherwise the result is the insert's row id, or -1 on failure.
		if (haveTalk(talk)) {

			return 1l;
		}

		ContentValues cv = new ContentValues();
		cv.put("content", talk.getContent());
		cv.put("dtime", talk.getDtime());
		cv.put("headimgurl", talk.getHeadimgurl());
		cv.put("mid", talk.getMid());
		cv.put("msgtype", talk.getMsgtype());
		cv.put("nickname", talk.getNickname());
		cv.put("openid", talk.getOpenid());
		cv.put("picurl", talk.getPicurl());
		cv.put("groupid", talk.getGroupid());
		cv.put("createid", talk.getCreateid());
		result = db.insert("talk", "id", cv);
		return result;
	}

	/**
	 * 查询是否有对话信息
	 * 
	 * @param talk
	 * @return
	 */
	private boolean haveTalk(Talk talk) {
		Boolean state = false;
		// A mid of 0 never counts as stored, so every talk with mid 0 is inserted as a new row.
		if (talk.mid == 0) {
			return false;
		}
		Cursor cursor = db.query("talk", null, "createid = ? and mid=?",
				new String[] { talk.createid, talk.mid + "" }, null, null,
				" id DESC");
		state = cursor.moveToFirst();
		Log.e("HaveUserInfo", state.toString());
		cursor.close();
		return state;
	}

	/**
	 * 获取对话信息.查看聊天内容
	 */
	public List<Talk> getTalk(String groupid, String openId) {

		List<Talk> talkList = new ArrayList<Talk>();
		// Reads the messages between the group and one partner, oldest first by id; a null in
		// column 1 ends the read early.
		Cursor cursor = db.query("talk", null,
				"createid = ? and openid=?  ", new String[] { groupid, openId },
				null, null, "id ASC");
		cursor.moveToFirst();

		while (!cursor.isAfterLast() && (cursor.getString(1) != null)) {
			Talk talk = new Talk();
			// Indexes follow the table order id, content, dtime, headimgurl, mid, msgtype,
			// nickname, openid, picurl, groupid, createid.
			talk.setId(cursor.getInt(0));
			talk.setContent(cursor.getString(1));
			talk.setDtime(cursor.getString(2));
			talk.setHeadimgurl(cursor.getString(3));
			talk.setMid(cursor.getInt(4));

			talk.setMsgtype(cursor.getString(5));
			talk.setNickname(cursor.getString(6));
			talk.setOpenid(cursor.getString(7));
			talk.setPicurl(cursor.getString(8));
			talk.setGroupid(cursor.getString(9));
			talk.setCreateid(cursor.getString(10));
			talkList.add(talk);
			cursor.moveToNext();
		}
		cursor.close();
		return talkList;
	}

	/**
	 * 查看 对话信息.对话列表.
	 * 
	 * @param groupid
	 * @param pageSize
	 * @param page
	 * @return
	 */
	public List<Dialogue> getChatList(String groupid, int pageSize, int page) {

		List<Dialogue> dialogueList = new ArrayList<Dialogue>();
		// Groups the group's messages by partner. In SQLite, bare columns beside a single max()
		// are taken from the row holding that max, so content, msgtype and picurl come from the
		// latest message. The inner join leaves out partners with no customer row. The LIMIT
		// offset is (page - 1) * pageSize, with page counting from 1, e.g. page 3 at 10 per page
		// gives LIMIT 20,10.
		Cursor cursor = db
				.rawQuery(
						"SELECT a.openid,  b.nickname, a.content, max(a.dtime), b.headimgurl, a.msgtype, a.picurl FROM talk "
								+ " a,customer b WHERE a.openid = b.openid and    a.createid = ? "
								+ " GROUP BY a.openid ORDER BY a.dtime DESC LIMIT "
								+ (page - 1) * pageSize + "," + pageSize,
						new String[] { groupid });

		cursor.moveToFirst();

		// Here a null in column 0, the openid, is what ends the read.
		while (!cursor.isAfterLast() && (cursor.getString(0) != null)) {
			Dialogue dialogue = new Dialogue();

			dialogue.setOpenid(cursor.getString(0));
			dialogue.setNickname(cursor.getString(1));
			dialogue.setContent(cursor.getString(2));
			dialogue.setDtime(cursor.getString(3));
			dialogue.setHeadimgurl(cursor.getString(4));
			dialogue.setMsgtype(cursor.getString(5));
			dialogue.setPicurl(cursor.getString(6));

			dialogueList.add(dialogue);
			cursor.moveToNext();
		}
		cursor.close();
		return dialogueList;
	}

}
