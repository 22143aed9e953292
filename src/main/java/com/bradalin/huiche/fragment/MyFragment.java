/*
 * Shows the logged-in user's profile page: avatar, name and phone at the top, then rows that open
 * the income, customer, code, profile edit and settings screens, and an exit row that logs out.
 * Views are bound and listeners set once in onCreateView. onResume refreshes the profile and the
 * customer-row badge each time the page comes back. The badge follows the message count shared on
 * the application: it is shown when the count is above zero, and removed when the customer row is
 * clicked, which also sets the count to zero.
 */
package com.bradalin.huiche.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bradalin.huiche.LoginActivity;
import com.bradalin.huiche.R;
import com.bradalin.huiche.application.MyApplication;
import com.bradalin.huiche.core.BaseFragment;
import com.bradalin.huiche.entity.Dialogue;
import com.bradalin.huiche.util.AsyncImageLoader;
import com.bradalin.huiche.util.ImageUtil;
import com.bradalin.huiche.view.my.MyCodeActivity;
import com.bradalin.huiche.view.my.MyCodeUpdateActivity;
import com.bradalin.huiche.view.my.MyCustomerActivity;
import com.bradalin.huiche.view.my.MyInComeActivity;
import com.bradalin.huiche.view.my.SetActivity;

import java.util.ArrayList;

public class MyFragment extends BaseFragment<Dialogue> implements
		View.OnClickListener {

	private TextView myIncome;
	private TextView myCustomer;
	private TextView myCode;
	private TextView myName;
	private ImageView head;
	RelativeLayout myinfo;
	private TextView tv;
	private TextView set;
	private TextView phone;
	TextView exit;
	/**
	 * Shared application, read for login state, the user and msgCount.
	 */
	MyApplication my;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.my_fragment, container, false);

		myinfo = (RelativeLayout) root.findViewById(R.id.myinfo);

		tv = (TextView) root.findViewById(R.id.titleTv);
		myIncome = (TextView) root.findViewById(R.id.myIncome);
		myCustomer = (TextView) root.findViewById(R.id.myCustomer);
		myCode = (TextView) root.findViewById(R.id.myCode);

		head = (ImageView) root.findViewById(R.id.head);
		myName = (TextView) root.findViewById(R.id.myname);
		phone = (TextView) root.findViewById(R.id.phone);
		my = (MyApplication) this.getActivity().getApplication();

		set = (TextView) root.findViewById(R.id.mySet);

		tv.setText("我的");
		myIncome.setOnClickListener(this);
		myCustomer.setOnClickListener(this);
		myCode.setOnClickListener(this);
		myinfo.setOnClickListener(this);
		set.setOnClickListener(this);
		exit = (TextView) root.findViewById(R.id.exit);
		exit.setOnClickListener(this);
		return root;
	}

	@Override
	public void onResume() {
		super.onResume();
		// headurl stays null without a user; it is only used inside the login check below.
		String headurl = null;
		if (my.getLoginUser() != null) {
			headurl = my.getLoginUser().headimgurl;
		}

		// Profile fields are read only when logged in, since getUser is dereferenced below.
		if (my.isLogin()) {

			// Loads the avatar through the shared loader. The callback writes straight into the
			// view it is given, since this page has a single avatar and no recycled rows.
			Drawable cachedImage = AsyncImageLoader.getInstance()
					.loadDrawable(headurl, head, new AsyncImageLoader.ImageCallback() {

						@Override
						public void imageLoaded(Drawable imageDrawable,
								ImageView imageView, String imageUrl) {

							imageView.setImageBitmap(ImageUtil.drawableToBitmap(imageDrawable));

							
							Log.i("加载图片", imageUrl);
						}
					});

			if (cachedImage != null) {
				head.setImageBitmap(ImageUtil.drawableToBitmap(cachedImage));
			}
			phone.setText(my.getLoginUser().phone);
			myName.setText(my.getLoginUser().name);
		}

		// Puts the badge on the left and the arrow on the right. When the count is zero this block
		// does nothing; the customer-row click is what takes the badge away.
		if (my.msgCount > 0) {
			Drawable img_on = getResources().getDrawable(R.drawable.pppt3);
			// setCompoundDrawables draws nothing for a drawable without bounds, so each one is
			// sized to its own minimum first.
			img_on.setBounds(0, 0, img_on.getMinimumWidth(),
					img_on.getMinimumHeight());

			Drawable btn_jiantou = getResources().getDrawable(
					R.drawable.btn_jiantou);
			btn_jiantou.setBounds(0, 0, btn_jiantou.getMinimumWidth(),
					btn_jiantou.getMinimumHeight());

			myCustomer.setCompoundDrawables(img_on, null, btn_jiantou, null);
		}
	}

	@Override
	public ArrayList<Dialogue> loadData() {
		System.out.println("aa");
		return null;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onClick(View v) {
		// Rows are told apart by comparing the clicked view's id with each row's id.
		if (v.getId() == myCode.getId()) {
			Intent intent = new Intent(getActivity(), MyCodeActivity.class);
			startActivity(intent);
		} else if (v.getId() == myCustomer.getId()) {
			Intent intent = new Intent(getActivity(), MyCustomerActivity.class);
			startActivity(intent);

			Drawable img_on = getResources().getDrawable(R.drawable.pppt3);
			img_on.setBounds(0, 0, img_on.getMinimumWidth(),
					img_on.getMinimumHeight());

			Drawable btn_jiantou = getResources().getDrawable(
					R.drawable.btn_jiantou);
			btn_jiantou.setBounds(0, 0, btn_jiantou.getMinimumWidth(),
					btn_jiantou.getMinimumHeight());

			// Keeps only the arrow, removing the badge, and resets the count so that onResume does
			// not add the badge back.
			myCustomer.setCompoundDrawables(null, null, btn_jiantou, null);

			my.msgCount = 0;// 点击设置为 0
		} else if (v.getId() == myIncome.getId()) {
			Intent intent = new Intent(getActivity(), MyInComeActivity.class);
			startActivity(intent);
		} else if (v.getId() == myinfo.getId()) {
			Intent intent = new Intent(getActivity(), MyCodeUpdateActivity.class);
			startActivity(intent);
		} else if (v.getId() == exit.getId()) {
			// Logs out, clears the saved nickname, opens the login screen and finishes this
			// activity.
			my.exit();
			
			SharedPreferences settings = this.getActivity().getSharedPreferences("default_user", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			// Putting null removes the key in SharedPreferences, and commit writes it
			// synchronously before the login screen starts.
			editor.putString("user_default_nick", null);
			editor.commit();
			Intent intent = new Intent(getActivity(), LoginActivity.class);
			startActivity(intent);
			
			this.getActivity().finish();
		} else if (v.getId() == set.getId()) {
			Intent intent = new Intent(getActivity(), SetActivity.class);
			startActivity(intent);
		}
	}
}
