/*
 * Hosts the three bottom tabs as fragments tagged "tab0" to "tab2" in one container, which showTab
 * shows and hides. onCreate starts HuicheService when getSysService returns null, and starts
 * CheckVistionTask with the installed versionCode. That task reports an update through handler,
 * and showUpdate builds the dialog from the map it sends.
 */
package com.bradalin.huiche.view;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.View.OnClickListener;

import com.bradalin.huiche.R;
import com.bradalin.huiche.core.BaseActivity;
import com.bradalin.huiche.fragment.Fragment2;
import com.bradalin.huiche.fragment.IndexFragment;
import com.bradalin.huiche.fragment.MyFragment;
import com.bradalin.huiche.service.HuicheService;
import com.bradalin.huiche.task.CheckVistionTask;

import java.util.HashMap;

/**
 * The screen after login: the tabs 首页, 投保 and 我的 at the bottom, each a fragment with its own
 * title bar. currentIndex names the tab shown; onResume shows it.
 */
public class MainActivity extends BaseActivity implements OnClickListener {

	/**
	 * Starts at 0, so the first onResume adds and shows 首页; because it is public, a value set
	 * before onResume picks the tab shown then.
	 */
	public int currentIndex;
	/**
	 * The position in this array is the tab index that showTab uses, and it fixes which fragment
	 * class each tab gets.
	 */
	private final int[] tabIds = { R.id.main_tab0, R.id.main_tab1, R.id.main_tab2 };

	/** what 3 carries the update offer CheckVistionTask found. */
	Handler handler = new Handler() {
		// Runs on the main thread, where the Handler was created with the activity; msg.obj must
		// be the HashMap<String, String> that showUpdate reads versionstr, info, url and
		// compulsion from.
		@SuppressWarnings("unchecked")
		public void handleMessage(Message msg) {
			if (msg.what == 3) {
				showUpdate((HashMap<String, String>) msg.obj);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_activity);
		getSupportActionBar().hide();
		for (int id : tabIds) {
			findViewById(id).setOnClickListener(this);
		}
		// HuicheService's instance stays set once it has been created, so a second MainActivity
		// does not start a second polling chain.
		if (HuicheService.getSysService(this) == null) {
			startService(new Intent(this, HuicheService.class));
		}
		try {
			int versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
			// THREAD_POOL_EXECUTOR runs the check alongside other tasks instead of queuing it
			// behind them; if the package lookup fails, no check runs.
			new CheckVistionTask(handler, versionCode).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		showTab(currentIndex);
	}

	@Override
	public void onClick(View v) {
		for (int i = 0; i < tabIds.length; i++) {
			if (v.getId() == tabIds[i]) {
				showTab(i);
			}
		}
	}

	/** Shows tab index, adding its fragment the first time, and hides the others. */
	private void showTab(int index) {
		currentIndex = index;
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		for (int i = 0; i < tabIds.length; i++) {
			// Looking fragments up by tag finds the ones the fragment manager restored after the
			// activity was recreated, so they are reused instead of added twice. Example: the
			// first showTab(2) hides tab0, skips the absent tab1 and adds a MyFragment as "tab2".
			Fragment f = fm.findFragmentByTag("tab" + i);
			if (i != index) {
				if (f != null) {
					ft.hide(f);
				}
			} else if (f == null) {
				ft.add(R.id.main_content, i == 0 ? new IndexFragment() : i == 1 ? new Fragment2() : new MyFragment(), "tab" + i);
			} else {
				ft.show(f);
			}
			findViewById(tabIds[i]).setSelected(i == index);
		}
		ft.commit();
		// commit only schedules the transaction; running it now lets the next showTab, such as one
		// from a quick second tap, find the fragment just added instead of adding another under
		// the same tag.
		fm.executePendingTransactions();
	}

	/** A compulsory update ("1") can't be dismissed: its only button opens the download. */
	private void showUpdate(final HashMap<String, String> map) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
				.setTitle(map.get("versionstr")).setMessage(map.get("info"))
				.setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(map.get("url"))));
					}
				});
		if ("1".equals(map.get("compulsion"))) {
			builder.setCancelable(false);
		} else {
			builder.setNegativeButton("以后再说", null);
		}
		builder.show();
	}
}
