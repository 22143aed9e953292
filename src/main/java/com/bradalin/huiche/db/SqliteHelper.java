/*
 * Sets up the app's local SQLite store on top of the platform's SQLiteOpenHelper lifecycle. When
 * the framework first opens this helper's database, onCreate creates the customer, talk,
 * recent-city and city tables and fills the city table with fixed rows. On a version increase,
 * onUpgrade drops all four tables and runs onCreate again. Separately, createDataBase tests
 * whether a database file at the DataHelper path opens read-only; if it does not, it writes a new
 * file there by streaming a bundled asset byte for byte. The file paths come from DataHelper
 * constants, and the asset reads use the Context kept at construction.
 */
package com.bradalin.huiche.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SqliteHelper extends SQLiteOpenHelper {

	/**
	 * Kept only so the copy methods can reach the application's assets through getAssets(); the
	 * superclass receives the same context separately.
	 */
	private final Context myContext;

	/**
	 * The four table names are concatenated straight into the SQL in onCreate and onUpgrade.
	 * Renaming one changes both the CREATE and the DROP. An install that already has the old name
	 * keeps that table, because onUpgrade drops by the current name only.
	 */
	public static final String TALK = "talk";
	public static final String CUSTOMER = "customer";
	public static final String RECENTCITY = "recentcity";
	public static final String CITY = "city";
	/**
	 * Name of the bundled asset that copyDataBase streams whole. It is also the base for the split
	 * parts that copyBigDataBase reads as ASSETS_NAME + "." + suffix.
	 */
	private static String ASSETS_NAME = "meituan_cities.db";

	/**
	 * Together with ASSETS_SUFFIX_END this gives an inclusive range. The loop in copyBigDataBase
	 * opens the parts with suffixes 101, 102 and 103 in that order, because its bound is END + 1 =
	 * 104.
	 */
	private static final int ASSETS_SUFFIX_BEGIN = 101;
	private static final int ASSETS_SUFFIX_END = 103;

	/**
	 * Closed by close() before the superclass connection, but only when it is non-null.
	 */
	private SQLiteDatabase myDataBase = null;

	private void getDatabasePath() {
	}

	/**
	 * The factory argument is not forwarded: the superclass always receives null, so cursors come
	 * from the platform's default factory whatever the caller passes. The name and version go to
	 * SQLiteOpenHelper, which uses them to find the file and to decide between onCreate and
	 * onUpgrade.
	 */
	public SqliteHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, null, version);
		this.myContext = context;
	}

	/**
	 * Convenience form that goes through the four-argument constructor with a null factory, so
	 * both paths set myContext the same way.
	 */
	public SqliteHelper(Context context, String name, int version) {
		this(context, name, null, version);
	}

	/**
	 * 创建数据库 文件
	 */
	public void createDataBase() throws IOException {
		// The copy runs only when checkDataBase reports that the target file could not be opened.
		// A file that opens read-only is left as it is, even if its contents differ from the
		// asset.
		boolean dbExist = checkDataBase();
		if (!dbExist) {
			try {
				// The parent directory must exist before either openOrCreateDatabase or
				// FileOutputStream can create a file inside it. mkdirs also creates any missing
				// intermediate directories.
				File dir = new File(DataHelper.DATABASE_PATH);
				if (!dir.exists()) {
					dir.mkdirs();
				}
				// Reaching this branch with an existing file means the file was there but failed
				// to open as a database in checkDataBase. It is deleted so the copy starts from
				// nothing.
				File dbf = new File(DataHelper.DATABASE_PATH + DataHelper.DB_NAME);
				if (dbf.exists()) {
					dbf.delete();
				}
				// Creates an empty database file at the path and closes it. copyDataBase then
				// truncates it and overwrites it with the asset bytes.
				SQLiteDatabase.openOrCreateDatabase(dbf, null).close();
				// copyDataBase opens the same path with FileOutputStream, which truncates the
				// file. The asset bytes therefore replace the empty database rather than being
				// appended to it.
				copyDataBase();
			} catch (IOException e) {
				// Only an IOException from the copy is caught here, and it is rethrown as an
				// unchecked Error whose message says the database creation failed. Callers that
				// catch IOException or Exception will not see it. A SQLiteException from
				// openOrCreateDatabase is not caught and propagates unchanged.
				throw new Error("数据库创建失败");
			}
		}
	}

	/**
	 * 数据库文件是否存在
	 */
	private boolean checkDataBase() {
		// The test is a real open rather than File.exists(), so a present but unreadable file also
		// counts as absent. Either way, openDatabase throws SQLiteException and checkDB stays
		// null.
		SQLiteDatabase checkDB = null;
		String myPath = DataHelper.DATABASE_PATH + DataHelper.DB_NAME;
		try {
			checkDB = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READONLY);
		} catch (SQLiteException e) {
			// The exception is only printed. The method still returns normally with false, which
			// is the signal createDataBase acts on.
			e.printStackTrace();
		}
		// The handle is closed straight away so that no connection stays open on a file that
		// createDataBase may delete and rewrite next.
		if (checkDB != null) {
			checkDB.close();
		}
		// True only when the read-only open returned a database object.
		return checkDB != null;
	}

	/**
	 * 维护和拷贝数据库
	 */
	private void copyDataBase() throws IOException {
		// Reads the single asset named by ASSETS_NAME and writes it to DataHelper.DATABASE_PATH +
		// DataHelper.DB_NAME. An existing file there is truncated by FileOutputStream first.
		InputStream myInput = myContext.getAssets().open(ASSETS_NAME);
		String outFileName = DataHelper.DATABASE_PATH + DataHelper.DB_NAME;
		OutputStream myOutput = new FileOutputStream(outFileName);
		// Copies in 1024-byte chunks and writes only the count read each time. For a 2500-byte
		// asset, read returns 1024, 1024 and then 452, each written as is, and then -1 ends the
		// loop. The final partial chunk is never padded with stale buffer bytes.
		byte[] buffer = new byte[1024];
		int length;
		while ((length = myInput.read(buffer)) > 0) {
			myOutput.write(buffer, 0, length);
		}
		// Flushing before close makes sure all buffered bytes reach the file before the output
		// stream is released. The input stream is closed last.
		myOutput.flush();
		myOutput.close();
		myInput.close();
	}

	/**
	 * Rebuilds one database file by appending the split asset parts in suffix order. The output
	 * stream is opened once, before the loop, so each part lands right after the previous one.
	 * Reordering the parts or reopening the stream per part would corrupt or truncate the result.
	 */
	private void copyBigDataBase() throws IOException {
		String outFileName = DataHelper.DATABASE_PATH + DataHelper.DB_NAME;
		InputStream myInput = null;
		OutputStream myOutput = new FileOutputStream(outFileName);
		// The bound ASSETS_SUFFIX_END + 1 makes the end suffix inclusive. With 101 and 103 the
		// loop runs for i = 101, 102 and 103, opening names like ASSETS_NAME + ".101".
		for (int i = ASSETS_SUFFIX_BEGIN; i < (ASSETS_SUFFIX_END + 1); i++) {
			myInput = myContext.getAssets().open((ASSETS_NAME + "." + i));
			byte[] buffer = new byte[1024];
			int length;
			// Same chunked copy as copyDataBase: only the length returned by each read is written,
			// and a return of -1 moves on to the next part.
			while ((length = myInput.read(buffer)) > 0) {
				myOutput.write(buffer, 0, length);
			}
			// Flushes after each part and closes that part's input. The single output stream stays
			// open until every part has been appended.
			myOutput.flush();
			myInput.close();
		}
		// Closed once, after the last part, which completes the concatenated file.
		myOutput.close();
	}

	/**
	 * Synchronized like the SQLiteOpenHelper method it overrides. It closes the separately held
	 * myDataBase first, if any, then lets the superclass close the connection it opened through
	 * getReadableDatabase or getWritableDatabase.
	 */
	@Override
	public synchronized void close() {
		if (myDataBase != null) {
			myDataBase.close();
		}
		super.close();
	}

	/**
	 * 创建客户、聊天及城市表
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		// "id integer primary key" makes id an alias of the SQLite rowid, so an insert without an
		// id gets one more than the current largest. The varchar columns get text affinity, and
		// SQLite does not enforce declared lengths.
		db.execSQL("CREATE TABLE IF NOT EXISTS " + CUSTOMER + "(" + "id integer primary key," + "name varchar,"
				+ "nickname varchar," + "openid varchar," + "sex varchar," + "phone varchar,"
				+ "address varchar," + "headimgurl varchar," + "createid varchar" + ")");
		// Chat rows: mid is the only column besides id declared as integer. Every other field,
		// including dtime, is stored as text, so time comparisons on dtime are string comparisons.
		db.execSQL("CREATE TABLE IF NOT EXISTS " + TALK + "(" + "id integer primary key," + "content varchar,"
				+ "dtime varchar," + "headimgurl varchar," + "mid integer," + "msgtype varchar," + "nickname varchar," + "openid varchar,"
				+ "picurl varchar," + "groupid varchar," + "createid varchar" + ")");
		// Unlike customer and talk, this uses AUTOINCREMENT, so SQLite never reuses an id freed by
		// a delete. The date column has integer affinity. The length 40 on name is not enforced.
		db.execSQL("CREATE TABLE IF NOT EXISTS " + RECENTCITY + " (id integer primary key autoincrement, "
				+ "name varchar(40), " + "date INTEGER)");
		// The rows below supply their own ids, so AUTOINCREMENT only matters for later inserts
		// that leave id out. The name column holds the city name and the pinyin column its
		// romanized form.
		db.execSQL("CREATE TABLE IF NOT EXISTS " + CITY + " (id integer primary key autoincrement ,"
				+ "name  varchar(255) ," + "pinyin varchar(255) " + ")");
		// 初始化城市
		db.execSQL("INSERT INTO " + CITY + " VALUES (1, '北京', 'beijing');");
		// Each VALUES list is positional (id, name, pinyin), matching the column order of the
		// CREATE above. Adding, removing or reordering a city column would make every one of these
		// statements fail. A repeated id would raise a constraint error and roll back the whole
		// onCreate.
		db.execSQL("INSERT INTO " + CITY + " VALUES (10, '上海', 'shanghai');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (20, '广州', 'guangzhou');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (30, '深圳', 'shenzhen');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (40, '天津', 'tianjin');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (42, '西安', 'xian');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (44, '福州', 'fuzhou');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (45, '重庆', 'chongqing');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (50, '杭州', 'hangzhou');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (51, '宁波', 'ningbo');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (52, '无锡', 'wuxi');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (55, '南京', 'nanjing');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (56, '合肥', 'hefei');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (57, '武汉', 'wuhan');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (59, '成都', 'chengdu');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (60, '青岛', 'qingdao');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (62, '厦门', 'xiamen');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (65, '大连', 'dalian');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (66, '沈阳', 'shenyang');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (70, '长沙', 'changsha');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (73, '郑州', 'zhengzhou');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (76, '石家庄', 'shijiazhuang');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (80, '苏州', 'suzhou');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (81, '淄博', 'zibo');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (82, '南通', 'nantong');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (83, '南昌', 'nanchang');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (84, '保定', 'baoding');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (88, '蚌埠', 'bengbu');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (89, '常州', 'changzhou');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (90, '大庆', 'daqing');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (91, '东莞', 'dongguan');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (92, '佛山', 'foshan');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (93, '桂林', 'guilin');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (94, '海口', 'haikou');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (95, '葫芦岛', 'huludao');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (96, '济南', 'jinan');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (97, '焦作', 'jiaozuo');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (98, '锦州', 'jinzhou');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (99, '南宁', 'nanning');");
		// Ids before this row are sparse (1, 10, 20, 30, 40, 42, ...). From 101 on they rise by
		// exactly one per row up to 406, so code that relies on gaps or continuity must account
		// for both stretches.
		db.execSQL("INSERT INTO " + CITY + " VALUES (101, '太原', 'taiyuan');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (102, '芜湖', 'wuhu');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (103, '新乡', 'xinxiang');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (104, '烟台', 'yantai');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (105, '哈尔滨', 'haerbin');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (106, '廊坊', 'langfang');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (107, '贵阳', 'guiyang');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (108, '珠海', 'zhuhai');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (109, '齐齐哈尔', 'qiqihaer');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (110, '泉州', 'quanzhou');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (111, '三亚', 'sanya');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (112, '温州', 'wenzhou');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (113, '中山', 'zhongshan');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (114, '昆明', 'kunming');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (115, '九江', 'jiujiang');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (116, '长春', 'changchun');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (117, '汕头', 'shantou');");
		// Rows are ordered by id, not by name or pinyin. Any sorted city list has to come from an
		// ORDER BY in the query, not from insertion order.
		db.execSQL("INSERT INTO " + CITY + " VALUES (118, '香港', 'xianggang');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (119, '徐州', 'xuzhou');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (120, '扬州', 'yangzhou');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (121, '唐山', 'tangshan');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (122, '秦皇岛', 'qinhuangdao');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (123, '邯郸', 'handan');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (124, '邢台', 'xingtai');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (125, '张家口', 'zhangjiakou');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (126, '承德', 'chengde');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (127, '沧州', 'cangzhou');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (128, '衡水', 'hengshui');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (129, '大同', 'datong');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (130, '阳泉', 'yangquan');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (131, '长治', 'changzhi');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (132, '晋城', 'jincheng');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (133, '朔州', 'shuozhou');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (134, '晋中', 'jinzhong');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (135, '运城', 'yuncheng');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (136, '忻州', 'xinzhou');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (137, '临汾', 'linfen');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (138, '吕梁', 'lvliang');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (139, '呼和浩特', 'huhehaote');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (140, '包头', 'baotou');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (141, '乌海', 'wuhai');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (142, '赤峰', 'chifeng');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (143, '通辽', 'tongliao');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (144, '鄂尔多斯', 'eerduosi');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (145, '呼伦贝尔', 'hulunbeier');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (146, '巴彦淖尔', 'bayannaoer');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (147, '乌兰察布', 'wulanchabu');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (148, '兴安', 'xinganmeng');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (149, '锡林郭勒', 'xilinguolemeng');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (150, '阿拉善', 'alashanmeng');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (151, '鞍山', 'anshan');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (152, '抚顺', 'fushun');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (153, '本溪', 'benxi');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (154, '丹东', 'dandong');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (155, '营口', 'yingkou');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (156, '阜新', 'fuxin');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (157, '辽阳', 'liaoyang');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (158, '盘锦', 'panjin');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (159, '铁岭', 'tieling');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (160, '朝阳', 'chaoyang');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (161, '吉林', 'jilin');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (162, '四平', 'siping');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (163, '辽源', 'liaoyuan');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (164, '通化', 'tonghua');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (165, '白山', 'baishan');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (166, '松原', 'songyuan');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (167, '白城', 'baicheng');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (168, '延边', 'yanbian');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (169, '鸡西', 'jixi');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (170, '鹤岗', 'hegang');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (171, '双鸭山', 'shuangyashan');");
		// Where two rows would share a romanization, one of them has letters appended: 'yichunyc'
		// here versus 'yichun' at id 219, and 'suzhousz' at 201 versus 'suzhou' at 80. This keeps
		// those pinyin values distinct even though the column has no UNIQUE constraint.
		db.execSQL("INSERT INTO " + CITY + " VALUES (172, '伊春', 'yichunyc');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (173, '佳木斯', 'jiamusi');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (174, '七台河', 'qitaihe');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (175, '牡丹江', 'mudanjiang');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (176, '黑河', 'heihe');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (177, '绥化', 'suihua');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (178, '大兴安岭', 'daxinganling');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (179, '连云港', 'lianyungang');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (180, '淮安', 'huaian');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (181, '盐城', 'yancheng');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (182, '镇江', 'zhenjiang');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (183, '泰州', 'taizhou');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (184, '宿迁', 'suqian');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (185, '嘉兴', 'jiaxing');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (186, '湖州', 'huzhou');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (187, '绍兴', 'shaoxing');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (188, '金华', 'jinhua');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (189, '衢州', 'quzhou');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (190, '舟山', 'zhoushan');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (191, '台州', 'taizhoutz');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (192, '丽水', 'lishui');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (193, '淮南', 'huainan');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (194, '马鞍山', 'maanshan');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (195, '淮北', 'huaibei');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (196, '铜陵', 'tongling');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (197, '安庆', 'anqing');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (198, '黄山', 'huangshan');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (199, '滁州', 'chuzhou');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (200, '阜阳', 'fuyang');");
		// Another disambiguated pair: 'suzhousz' here against 'suzhou' at id 80. A lookup by the
		// plain pinyin therefore returns only the row at 80.
		db.execSQL("INSERT INTO " + CITY + " VALUES (201, '宿州', 'suzhousz');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (202, '巢湖', 'chaohu');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (203, '六安', 'liuan');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (204, '亳州', 'bozhou');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (205, '池州', 'chizhou');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (206, '宣城', 'xuancheng');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (207, '莆田', 'putian');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (208, '三明', 'sanming');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (209, '漳州', 'zhangzhou');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (210, '南平', 'nanping');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (211, '龙岩', 'longyan');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (212, '宁德', 'ningde');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (213, '景德镇', 'jingdezhen');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (214, '萍乡', 'pingxiang');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (215, '新余', 'xinyu');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (216, '鹰潭', 'yingtan');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (217, '赣州', 'ganzhou');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (218, '吉安', 'jian');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (219, '宜春', 'yichun');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (220, '抚州', 'fuzhoufz');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (221, '上饶', 'shangrao');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (222, '枣庄', 'zaozhuang');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (223, '东营', 'dongying');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (224, '潍坊', 'weifang');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (225, '济宁', 'jining');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (226, '泰安', 'taian');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (227, '威海', 'weihai');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (228, '日照', 'rizhao');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (229, '莱芜', 'laiwu');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (230, '临沂', 'linyi');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (231, '德州', 'dezhou');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (232, '聊城', 'liaocheng');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (233, '滨州', 'binzhou');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (234, '菏泽', 'heze');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (235, '开封', 'kaifeng');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (236, '洛阳', 'luoyang');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (237, '平顶山', 'pingdingshan');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (238, '安阳', 'anyang');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (239, '鹤壁', 'hebi');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (240, '濮阳', 'puyang');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (241, '许昌', 'xuchang');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (242, '漯河', 'luohe');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (243, '三门峡', 'sanmenxia');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (244, '南阳', 'nanyang');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (245, '商丘', 'shangqiu');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (246, '信阳', 'xinyang');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (247, '周口', 'zhoukou');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (248, '驻马店', 'zhumadian');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (249, '济源', 'jiyuan');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (250, '黄石', 'huangshi');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (251, '十堰', 'shiyan');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (252, '宜昌', 'yichang');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (253, '襄阳', 'xiangyang');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (254, '鄂州', 'ezhou');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (255, '荆门', 'jingmen');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (256, '孝感', 'xiaogan');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (257, '荆州', 'jingzhou');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (258, '黄冈', 'huanggang');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (259, '咸宁', 'xianning');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (260, '随州', 'suizhou');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (261, '恩施', 'enshi');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (262, '三峡', 'sanxia');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (263, '株洲', 'zhuzhou');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (264, '湘潭', 'xiangtan');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (265, '衡阳', 'hengyang');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (266, '邵阳', 'shaoyang');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (267, '岳阳', 'yueyang');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (268, '常德', 'changde');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (269, '张家界', 'zhangjiajie');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (270, '益阳', 'yiyang');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (271, '郴州', 'chenzhou');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (272, '永州', 'yongzhou');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (273, '怀化', 'huaihua');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (274, '娄底', 'loudi');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (275, '湘西', 'xiangxi');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (276, '韶关', 'shaoguan');");
		// 'yulinyl' is set apart from 'yulin' at id 296 in the same way. An exact-match pinyin
		// search needs the suffixed value to find this row.
		db.execSQL("INSERT INTO " + CITY + " VALUES (277, '江门', 'jiangmen');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (278, '湛江', 'zhanjiang');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (279, '茂名', 'maoming');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (280, '肇庆', 'zhaoqing');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (281, '惠州', 'huizhou');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (282, '梅州', 'meizhou');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (283, '汕尾', 'shanwei');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (284, '河源', 'heyuan');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (285, '阳江', 'yangjiang');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (286, '清远', 'qingyuan');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (287, '潮州', 'chaozhou');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (288, '揭阳', 'jieyang');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (289, '云浮', 'yunfu');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (290, '柳州', 'liuzhou');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (291, '梧州', 'wuzhou');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (292, '北海', 'beihai');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (293, '防城港', 'fangchenggang');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (294, '钦州', 'qinzhou');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (295, '贵港', 'guigang');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (296, '玉林', 'yulin');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (297, '百色', 'baise');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (298, '贺州', 'hezhou');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (299, '河池', 'hechi');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (300, '来宾', 'laibin');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (301, '崇左', 'chongzuo');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (302, '自贡', 'zigong');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (303, '攀枝花', 'panzhihua');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (304, '泸州', 'luzhou');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (305, '德阳', 'deyang');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (306, '绵阳', 'mianyang');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (307, '广元', 'guangyuan');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (308, '遂宁', 'suining');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (309, '内江', 'neijiang');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (310, '乐山', 'leshan');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (311, '南充', 'nanchong');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (312, '眉山', 'meishan');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (313, '宜宾', 'yibin');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (314, '广安', 'guangan');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (315, '达州', 'dazhou');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (316, '雅安', 'yaan');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (317, '巴中', 'bazhong');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (318, '资阳', 'ziyang');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (319, '阿坝', 'aba');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (320, '甘孜', 'ganzi');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (321, '凉山', 'liangshan');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (322, '六盘水', 'liupanshui');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (323, '遵义', 'zunyi');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (324, '安顺', 'anshun');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (325, '铜仁', 'tongrendiqu');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (326, '黔西南', 'qianxinan');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (327, '毕节', 'bijiediqu');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (328, '黔东南', 'qiandongnan');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (329, '黔南', 'qiannan');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (330, '曲靖', 'qujing');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (331, '玉溪', 'yuxi');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (332, '保山', 'baoshan');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (333, '昭通', 'zhaotong');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (334, '丽江', 'lijiang');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (335, '普洱', 'puer');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (336, '临沧', 'lincang');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (337, '楚雄', 'chuxiong');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (338, '红河', 'honghe');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (339, '文山', 'wenshan');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (340, '西双版纳', 'xishuangbanna');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (341, '大理', 'dali');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (342, '德宏', 'dehong');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (343, '怒江', 'nujiang');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (344, '迪庆', 'diqing');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (345, '拉萨', 'lasa');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (346, '昌都', 'changdu');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (347, '山南', 'shannan');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (348, '日喀则', 'rikaze');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (349, '那曲', 'naqu');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (350, '阿里', 'ali');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (351, '林芝', 'linzhi');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (352, '铜川', 'tongchuan');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (353, '宝鸡', 'baoji');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (354, '咸阳', 'xianyang');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (355, '渭南', 'weinan');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (356, '延安', 'yanan');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (357, '汉中', 'hanzhong');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (358, '榆林', 'yulinyl');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (359, '安康', 'ankang');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (360, '商洛', 'shangluo');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (361, '兰州', 'lanzhou');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (362, '金昌', 'jinchang');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (363, '白银', 'baiyin');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (364, '天水', 'tianshui');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (365, '武威', 'wuwei');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (366, '张掖', 'zhangye');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (367, '平凉', 'pingliang');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (368, '酒泉', 'jiuquan');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (369, '庆阳', 'qingyang');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (370, '定西', 'dingxi');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (371, '陇南', 'longnan');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (372, '临夏', 'linxia');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (373, '甘南', 'gannan');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (374, '西宁', 'xining');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (375, '海东', 'haidong');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (376, '海北', 'haibei');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (377, '黄南', 'huangnan');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (378, '海南州', 'hainanzhou');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (379, '果洛', 'guoluo');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (380, '玉树', 'yushu');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (381, '海西', 'haixi');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (382, '银川', 'yinchuan');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (383, '石嘴山', 'shizuishan');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (384, '吴忠', 'wuzhong');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (385, '固原', 'guyuan');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (386, '中卫', 'zhongwei');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (387, '乌鲁木齐', 'wulumuqi');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (388, '克拉玛依', 'kelamayi');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (389, '吐鲁番', 'tulufan');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (390, '哈密', 'hami');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (391, '昌吉', 'changji');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (392, '博尔塔拉', 'boertala');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (393, '巴州', 'bazhou');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (394, '阿克苏', 'akesu');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (395, '克州', 'kezhou');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (396, '喀什', 'kashi');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (397, '和田', 'hetian');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (398, '伊犁', 'yili');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (399, '塔城', 'tacheng');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (400, '阿勒泰', 'aletai');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (401, '台北', 'taibei');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (402, '澳门', 'aomen');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (403, '昆山', 'kunshan');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (404, '江阴', 'jiangyin');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (405, '义乌', 'yiwu');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (406, '顺德', 'shunde');");
		// The run of consecutive ids ends at 406. After it come 408 to 412, then 416 to 435, then
		// scattered values; 407, 413 to 415 and others are simply not present.
		db.execSQL("INSERT INTO " + CITY + " VALUES (408, '石河子', 'shihezi');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (409, '嘉峪关', 'jiayuguan');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (410, '花都', 'huadu');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (411, '番禺', 'panyu');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (412, '仙桃', 'xiantao');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (416, '富阳', 'fuyangfy');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (417, '峨眉山', 'emeishan');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (418, '琼海', 'qionghai');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (419, '张家港', 'zhangjiagang');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (420, '晋江', 'jinjiang');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (421, '从化', 'conghua');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (422, '常熟', 'changshu');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (423, '延吉', 'yanji');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (424, '海宁', 'haining');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (425, '桐乡', 'tongxiang');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (426, '涿州', 'zhuozhou');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (427, '涪陵', 'fuling');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (428, '万州', 'wanzhou');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (429, '江宁', 'jiangning');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (430, '迁安', 'qianan');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (431, '丹阳', 'danyang');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (432, '太仓', 'taicang');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (433, '吴江', 'wujiang');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (434, '敦煌', 'dunhunag');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (435, '塘沽', 'tanggu');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (439, '靖江', 'jingjiang');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (440, '石狮', 'shishi');");
		db.execSQL("INSERT INTO " + CITY + " VALUES (443, '武夷山', 'wuyishan');");
		// This is the largest id seeded. Because the table uses AUTOINCREMENT, the first later
		// insert without an explicit id receives 446, and a deleted id is never handed out again.
		db.execSQL("INSERT INTO " + CITY + " VALUES (445, '萧山', 'xiaoshan');");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// All four tables are dropped, including customer and talk, so any version increase
		// discards stored customers and chat history along with the cities. The drop order does
		// not matter because no foreign keys link the tables.
		db.execSQL("DROP TABLE IF EXISTS " + RECENTCITY);
		db.execSQL("DROP TABLE IF EXISTS " + CITY);
		db.execSQL("DROP TABLE IF EXISTS " + CUSTOMER);
		db.execSQL("DROP TABLE IF EXISTS " + TALK);
		// Recreates the tables and reseeds the city rows. This runs in the same framework
		// transaction as the drops, so a failure leaves the previous tables and version in place.
		// A version decrease does not reach this method; it goes to the superclass's onDowngrade,
		// which is not overridden here.
		onCreate(db);
		// Logged at error level under the tag "Database" purely as a trace that an upgrade ran. It
		// records no version numbers and does not signal a failure.
		Log.e("Database", "onUpgrade");
	}

}
