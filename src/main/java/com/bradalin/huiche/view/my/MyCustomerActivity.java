/*
 * Two-tab screen for an agent's customers. onCreate wires both tab views to onClick, then reuses
 * the two fragments the FragmentManager already holds under the tags "dialogue" and "customer", or
 * adds fresh ones. Every tab change goes through onClick, which marks the chosen tab selected and,
 * in one transaction, shows its fragment and hides the other.
 */
package com.bradalin.huiche.view.my;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.View.OnClickListener;

import com.bradalin.huiche.R;
import com.bradalin.huiche.core.BaseActivity;
import com.bradalin.huiche.fragment.DialogueFragment;
import com.bradalin.huiche.fragment.MyCustomerFragment;
import com.bradalin.huiche.view.ScreenHelper;

/**
 * My customers: the tab 对话 shows DialogueFragment, the tab 客户 MyCustomerFragment. Both
 * fragments stay added; a tab shows its own and hides the other.
 */
public class MyCustomerActivity extends BaseActivity implements OnClickListener {

	private View tabDialogue, tabCustomer;
	private Fragment dialogue, customer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mycustomer_activity);
		ScreenHelper.initActionBar(this, "我的客户");
		tabDialogue = findViewById(R.id.mycustomer_tab_dialogue);
		tabCustomer = findViewById(R.id.mycustomer_tab_customer);
		tabDialogue.setOnClickListener(this);
		tabCustomer.setOnClickListener(this);

		FragmentManager fm = getSupportFragmentManager();
		// After recreation, such as a rotation, the manager has already restored both tagged
		// fragments, so looking them up by tag keeps a second copy from being added on top of
		// them.
		dialogue = fm.findFragmentByTag("dialogue");
		customer = fm.findFragmentByTag("customer");
		// Only dialogue is tested because both fragments are always added in the same transaction,
		// so customer is null exactly when dialogue is.
		if (dialogue == null) {
			dialogue = new DialogueFragment();
			customer = new MyCustomerFragment();
			fm.beginTransaction().add(R.id.mycustomer_content, dialogue, "dialogue")
					.add(R.id.mycustomer_content, customer, "customer").commit();
		}
		// Always starts on the 对话 tab, even after recreation. This also hides the customer
		// fragment, which the add left visible.
		onClick(tabDialogue);
	}

	@Override
	public void onClick(View v) {
		// Any view other than tabDialogue counts as the customer tab.
		boolean isDialogue = v == tabDialogue;
		tabDialogue.setSelected(isDialogue);
		tabCustomer.setSelected(!isDialogue);
		getSupportFragmentManager().beginTransaction().show(isDialogue ? dialogue : customer)
				.hide(isDialogue ? customer : dialogue).commit();
	}
}
