/*
 * Profile of the logged-in user; because it is Serializable, it can travel inside an Intent or
 * Bundle.
 */
package com.bradalin.huiche.entity;

import java.io.Serializable;

/**
 * 用户实体
 * 
 */
public class User implements Serializable {

	public String uid;
	public String twodimensional;// 二维码
	public String name;
	public String type;
	public String nickname;
	public String phone;
	public String duty;
	public String headimgurl;
	public String logintime;

	public Integer groupid;
}
