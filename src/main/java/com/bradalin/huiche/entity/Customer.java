/*
 * Holds one customer's fields as public members, each with a plain setter and no getters; it
 * extends Response.
 */
package com.bradalin.huiche.entity;

import com.bradalin.huiche.api.Response;

/**
 * 客户
 */
public class Customer extends Response {
	public int id;
	public String name;
	/**
	 * PinyinComparator orders customers by this field through
	 * MyCustomerFragment.converterToFirstSpell.
	 */
	public String nickname;
	public String openid;
	public int sex;
	public String phone;
	public String address;
	public String headimgurl;
	public String createid;

	public void setId(int id) {
		this.id = id;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public void setOpenid(String openid) {
		this.openid = openid;
	}

	public void setSex(int sex) {
		this.sex = sex;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public void setHeadimgurl(String headimgurl) {
		this.headimgurl = headimgurl;
	}

	public void setCreateid(String createid) {
		this.createid = createid;
	}
}
