/*
 * Shows the logged-in user's group customers as a list sorted by pinyin, with letter headers, a
 * side letter bar, a floating letter overlay and a live search box. When the view is built, two
 * background tasks start together. One reads the customers already saved in the local database and
 * shows them. The other fetches the group's users from the server, saves them, and then starts a
 * new database read so the screen shows the merged result. The fragment's list is the adapter's
 * own list object, sorted in place, so row positions and list indexes agree; allList keeps the
 * unfiltered copy that search filters from.
 */
package com.bradalin.huiche.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;
import android.widget.Toast;

import com.bradalin.huiche.R;
import com.bradalin.huiche.api.Result;
import com.bradalin.huiche.api.TalkApi;
import com.bradalin.huiche.application.MyApplication;
import com.bradalin.huiche.core.BaseFragment;
import com.bradalin.huiche.core.PinyinComparator;
import com.bradalin.huiche.core.SideBar;
import com.bradalin.huiche.db.DataHelper;
import com.bradalin.huiche.entity.Customer;
import com.bradalin.huiche.util.AsyncImageLoader;
import com.bradalin.huiche.util.ImageUtil;
import com.bradalin.huiche.view.friend.TalkActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyCustomerFragment extends BaseFragment implements
		AdapterView.OnItemClickListener {
	private static ArrayList<String> nicks = new ArrayList<String>() {
		{
			add("阿雅");
			add("北风");
			add("张山");
			add("李四");
			add("欧阳锋");
			add("郭靖");
			add("黄蓉");
			add("杨过");
			add("凤姐");
			add("芙蓉姐姐");
			add("移联网");
			add("樱木花道");
			add("风清扬");
			add("张三丰");
			add("梅超风");
		}
	};
	private ContactAdapter adapter;
	public ListView lvContact;
	private TextView mDialogText;
	protected View mFragmentView;
	private WindowManager mWindowManager;
	protected MyApplication my;
	DataHelper db;
	private SideBar indexBar;
	private LayoutInflater inflater;

	private ImageView mLeftIcon;
	private ImageView mRightIcon;
	private TextView mTitleTextView;
	/**
	 * Group id as text, set in onCreate only when a user is logged in; it is the value the server
	 * query asks for.
	 */
	private String groupid;
	private EditText searchEdit;
	/**
	 * Rows shown by the adapter. The adapter holds this same object and sorts it in place, which
	 * is why onItemClick can index it by position.
	 */
	private List<Customer> list = new ArrayList<Customer>();
	/**
	 * Unfiltered copy, refilled only by the database read; the search filter copies matches from
	 * here into list.
	 */
	private List<Customer> allList = new ArrayList<Customer>();// 获取所有数据
	/**
	 * Non-null while a task is running, so findView does not start a second copy. GetCustomerTask
	 * sets its field back to null when it finishes or is cancelled, and GetCustomerTaskDb does so
	 * when it finishes.
	 */
	GetCustomerTask task;
	GetCustomerTaskDb taskDb;

	private void initActionBar() {
		inflater = LayoutInflater.from(getActivity());
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Falls back to the static application instance if the cast gives null.
		my = (MyApplication) getActivity().getApplication();
		if (my == null) {
			my = MyApplication.my;
		}
		// Without a login, groupid stays null.
		if (my.isLogin())
			groupid = "" + my.getLoginUser().groupid;
		db = my.getHelper();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			final Bundle savedInstanceState) {
		mFragmentView = inflater.inflate(R.layout.mycustomerfrag, container,
				false);
		mWindowManager = (WindowManager) getActivity().getSystemService(
				Context.WINDOW_SERVICE);

		// findView needs mWindowManager, set just above, to add the letter overlay.
		findView(inflater);
		initActionBar();

		return mFragmentView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		setUserVisibleHint(true);// 设置显示
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// findView added the letter overlay to the window: it goes with this view.
		mWindowManager.removeView(mDialogText);
	}

	private void findView(LayoutInflater inflater) {
		lvContact = (ListView) mFragmentView.findViewById(R.id.lvContact);
		// 初始化联系人集合
		adapter = new ContactAdapter(getActivity(), list);
		lvContact.setAdapter(adapter);

		indexBar = (SideBar) mFragmentView.findViewById(R.id.sideBar);
		searchEdit = (EditText) mFragmentView.findViewById(R.id.sh);

		indexBar.setListView(lvContact);
		lvContact.setOnItemClickListener(this);

		mDialogText = (TextView) inflater.inflate(R.layout.list_position, null);
		mDialogText.setVisibility(View.INVISIBLE);
		// The overlay is its own window that takes neither focus nor touches, so it does not block
		// the list under it. It starts invisible and is handed to the side bar.
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.TYPE_APPLICATION,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
						| WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
				PixelFormat.TRANSLUCENT);
		mWindowManager.addView(mDialogText, lp);
		indexBar.setTextView(mDialogText);

		// Pressing the keyboard action only shows the typed text in a toast; filtering happens in
		// the TextWatcher as the text changes.
		searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				Toast.makeText(getActivity(), v.getText(), Toast.LENGTH_LONG)
						.show();
				return true;
			}
		});

		initEdittext();

		// Both tasks run on the thread pool, so the local read does not wait for the server fetch.
		if (task == null) {
			task = new GetCustomerTask();
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
					new Void[] { null });
		}
		if (taskDb == null) {
			taskDb = new GetCustomerTaskDb();
			taskDb.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
					new Void[] { null });
		}

	}

	private void initEdittext() {
		searchEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Substring match on nickname, or on name where the nickname is null, as the row
				// shows it. Empty text matches every customer because indexOf("") is 0.
				list.clear();
				for (Customer c : allList) {
					if ((c.nickname == null ? c.name : c.nickname).indexOf(s.toString()) > -1) {
						list.add(c);
					}
				}
				adapter.setList(list);
				adapter.notifyDataSetChanged();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	}

	@Override
	public ArrayList loadData() {
		return new ArrayList();
	}

	/**
	 * Backs the contact list: rows come from mNicks, sorted by PinyinComparator, and each row
	 * shows a header letter, an avatar and a label.
	 */
	static class ContactAdapter extends BaseAdapter implements SectionIndexer {
		private Context mContext;
		private List<Customer> mNicks;

		public ContactAdapter(Context context, List<Customer> customers) {
			mContext = context;
			mNicks = customers;
			// setList sorts again each time rows are loaded or filtered.
			Collections.sort(mNicks, new PinyinComparator());
		}

		@Override
		public int getCount() {
			return mNicks.size();
		}

		@Override
		public Object getItem(int position) {
			return mNicks.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				final ViewGroup parent) {
			final Customer obj = mNicks.get(position);

			// The label falls back to name when nickname is null; the header letter, like the order
			// and the side bar, comes from the nickname.
			String nickName = obj.nickname == null ? obj.name : obj.nickname;

			ViewHolder viewHolder = null;
			if (convertView == null) {
				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.contact_item, null);
				viewHolder = new ViewHolder();
				viewHolder.tvCatalog = (TextView) convertView
						.findViewById(R.id.contactitem_catalog);
				viewHolder.ivAvatar = (ImageView) convertView
						.findViewById(R.id.contactitem_avatar_iv);
				viewHolder.tvNick = (TextView) convertView
						.findViewById(R.id.contactitem_nick);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			// The header letter is the first initial, e.g. "郭靖" gives "GJ" and then "G". A header
			// is shown on the first row and wherever the letter changes from the row above.
			String catalog = converterToFirstSpell(obj.nickname).substring(0, 1);
			if (position == 0) {
				viewHolder.tvCatalog.setVisibility(View.VISIBLE);
				viewHolder.tvCatalog.setText(catalog);
			} else {
				String lastCatalog = converterToFirstSpell(
						mNicks.get(position - 1).nickname).substring(0, 1);
				if (catalog.equals(lastCatalog)) {
					viewHolder.tvCatalog.setVisibility(View.GONE);
				} else {
					viewHolder.tvCatalog.setVisibility(View.VISIBLE);
					viewHolder.tvCatalog.setText(catalog);
				}

			}
			// Reset first, because a recycled row would otherwise keep the previous customer's
			// avatar until the load finishes. The tag lets the load's callback find this view.
			viewHolder.ivAvatar.setImageResource(R.drawable.default_avatar);
			viewHolder.ivAvatar.setTag(obj.headimgurl + position);
			viewHolder.tvNick.setText(nickName);

			Drawable cachedImage = AsyncImageLoader.getInstance().loadDrawable(
					obj.headimgurl, viewHolder.ivAvatar,
					new AsyncImageLoader.ImageCallback() {

						@Override
						public void imageLoaded(Drawable imageDrawable,
								ImageView imageView, String imageUrl) {

							// By the time the image arrives, the row may have been recycled for
							// another customer. Its tag then no longer matches imageUrl plus
							// position, and the image is dropped, just as it is when the drawable
							// is null.
							ImageView imageViewByTag = (ImageView) parent
									.findViewWithTag(imageUrl + position);

							if (imageViewByTag != null && imageDrawable != null)
								imageViewByTag.setImageBitmap(ImageUtil.drawableToBitmap(imageDrawable));

							Log.i("加载图片", imageUrl);

						}

					});

			// A cached drawable comes back at once and is shown now, without waiting for the
			// callback.
			if (cachedImage != null) {

				viewHolder.ivAvatar
						.setImageBitmap(ImageUtil.drawableToBitmap(cachedImage));

			}

			return convertView;
		}

		static class ViewHolder {
			TextView tvCatalog;// 目录
			ImageView ivAvatar;// 头像
			TextView tvNick;// 昵称

		}

		@Override
		public int getPositionForSection(int section) {
			// Linear scan for the first row whose uppercased initial equals section read as a
			// character code. For example, section 71 ('G') finds the first 'G' row, rows whose
			// nickname gives '#' match 35, and the result is -1 when no row has that letter.
			for (int i = 0; i < mNicks.size(); i++) {
				String initial = converterToFirstSpell(mNicks.get(i).nickname)
						.substring(0, 1);
				char firstChar = initial.toUpperCase().charAt(0);

				if (firstChar == section) {
					return i;
				}
			}
			return -1;
		}

		@Override
		public int getSectionForPosition(int position) {
			// Always 0, and getSections gives null, so only getPositionForSection carries data.
			return 0;
		}

		@Override
		public Object[] getSections() {
			return null;
		}

		/**
		 * Keeps the list by reference, not a copy, and sorts it in place, which also reorders the
		 * caller's list.
		 */
		public void setList(List<Customer> customers) {
			mNicks = customers;
			Collections.sort(mNicks, new PinyinComparator());
		}

	}

	/**
	 * 汉字转换为汉语拼音首字母，英文字符不变
	 * 
	 * @param chines
	 *            汉字
	 * @return 拼音
	 */
	public static String converterToFirstSpell(String chines) {
		String pinyinName = "";
		// Characters above 128 become the first letter of their first pinyin reading. Characters
		// with no reading are dropped. Others are copied, e.g. "Tom张" gives "TomZ". A null name, or
		// one that leaves nothing, such as only emoji, gives "#".
		if (chines == null) {
			return "#";
		}
		char[] nameChar = chines.toCharArray();
		HanyuPinyinOutputFormat defaultFormat = new HanyuPinyinOutputFormat();
		// Uppercase and toneless, so each initial kept from a pinyin reading is an uppercase
		// letter.
		defaultFormat.setCaseType(HanyuPinyinCaseType.UPPERCASE);
		defaultFormat.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
		for (int i = 0; i < nameChar.length; i++) {
			if (nameChar[i] > 128) {
				try {
					String[] readings = PinyinHelper.toHanyuPinyinStringArray(
							nameChar[i], defaultFormat);
					if (readings != null && readings.length > 0) {
						pinyinName += readings[0].charAt(0);
					}
				} catch (BadHanyuPinyinOutputFormatCombination e) {
					e.printStackTrace();
				}
			} else {
				pinyinName += nameChar[i];
			}
		}
		return pinyinName.length() > 0 ? pinyinName : "#";
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {

		// pos indexes list directly because list holds the adapter's own sorted rows. targetName
		// below is the nickname even where the row shows name instead.
		Customer obj = list.get(pos);

		Intent intent = new Intent(getActivity(), TalkActivity.class);
		// 对方的用户id
		intent.putExtra("targetId", obj.openid);
		intent.putExtra("targetName", obj.nickname);
		startActivity(intent);
	}

	public class GetCustomerTask extends AsyncTask<Void, Void, Boolean> {
		Result rs;
		List<Customer> tempCustomers = new ArrayList<Customer>();

		GetCustomerTask() {
			Log.i("任务", "开始获取内容!对话列表");
		}

		@Override
		protected Boolean doInBackground(Void... params) {

			try {
				/** 对话 */
				rs = TalkApi.userList(groupid);
			} catch (Exception e) {
				return false;
			}

			if (rs.isSuccess()) {

				JSONObject dataJSON = rs.getDataJSON();

				try {
					// A JSONException stops parsing at that point, but the customers already
					// parsed are still saved and the task still returns true.
					JSONArray array = dataJSON.getJSONArray("users");

					for (int i = 0; i < array.length(); i++) {
						Customer c = new Customer();
						c.fromJson(array.getJSONObject(i));

						tempCustomers.add(c);
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}

				if (tempCustomers.size() > 0) {

					for (Customer d : tempCustomers) {
						// createid ties each saved row to the group id, the key GetCustomerTaskDb
						// searches by.
						d.createid = my.getLoginUser().groupid + "";
						db.saveCustomer(d);
					}
				}

				// Counts as success even if the users array was empty.
				return true;
			} else {
				return false;
			}

		}

		@Override
		protected void onPostExecute(Boolean result) {
			// Cleared first so that a later findView can start a new fetch.
			task = null;
			super.onPostExecute(result);

			if (result) {
				// Reads the database again so the rows just saved replace what is on screen.
				taskDb = new GetCustomerTaskDb();

				taskDb.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
						new Void[] { null });
				// The conversation list beside this one joins these customers: read it again.
				Fragment dialogue = isAdded() ? getFragmentManager().findFragmentByTag("dialogue") : null;
				if (dialogue instanceof DialogueFragment) {
					((DialogueFragment) dialogue).reload();
				}
			}
		}

		@Override
		protected void onCancelled() {
			task = null;
			super.onCancelled();
		}
	}

	public class GetCustomerTaskDb extends AsyncTask<Void, Void, Boolean> {

		List<Customer> tempCustomers = new ArrayList<Customer>();

		@Override
		protected Boolean doInBackground(Void... params) {

			// Runs off the main thread. The Boolean result is never used by onPostExecute.
			tempCustomers = db.searchCustomers(my.getLoginUser().groupid + "");

			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {

			// Both lists are replaced from the database. Any search text already typed is not
			// applied again until it changes.
			list.clear();
			list.addAll(tempCustomers);
			allList.clear();
			allList.addAll(tempCustomers);
			taskDb = null;

			// setList sorts list in place before the redraw.
			adapter.setList(list);
			adapter.notifyDataSetChanged();
		}

		
	}

	
}
