/*
 * Holds one row of the dialogue list as public string fields with plain setters and no getters;
 * its openid, nickname, content, dtime, headimgurl, msgtype and picurl match the same-named fields
 * of Talk.
 */
package com.bradalin.huiche.entity;

import com.bradalin.huiche.api.Response;

/**
 * 对话列表中的一项：客户和最新一条消息
 */
public class Dialogue extends Response {
	public String openid;
	public String nickname;
	public String content;
	public String dtime;
	public String headimgurl;
	public String msgtype;
	public String picurl;

	public void setOpenid(String openid) {
		this.openid = openid;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public void setDtime(String dtime) {
		this.dtime = dtime;
	}

	public void setHeadimgurl(String headimgurl) {
		this.headimgurl = headimgurl;
	}

	public void setMsgtype(String msgtype) {
		this.msgtype = msgtype;
	}

	public void setPicurl(String picurl) {
		this.picurl = picurl;
	}
}
