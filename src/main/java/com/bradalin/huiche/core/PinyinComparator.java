/*
 * Compares customers by MyCustomerFragment.converterToFirstSpell of each nickname, upper-cased on
 * both sides so letter case never decides the order.
 */
package com.bradalin.huiche.core;

import com.bradalin.huiche.entity.Customer;
import com.bradalin.huiche.fragment.MyCustomerFragment;

import java.util.Comparator;

/**
 * 按昵称拼音首字母排序
 */
public class PinyinComparator implements Comparator<Customer> {

	@Override
	public int compare(Customer lhs, Customer rhs) {
		return MyCustomerFragment.converterToFirstSpell(lhs.nickname).toUpperCase()
				.compareTo(MyCustomerFragment.converterToFirstSpell(rhs.nickname).toUpperCase());
	}
}
