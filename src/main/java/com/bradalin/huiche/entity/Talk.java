/*
 * Represents one chat message as public fields with getters and setters. TalkActivity fills one
 * from each MSG2 broadcast through the fromJson it inherits from Response. TalkActivity also
 * builds one for each message it sends and stores it with the helper's saveTalk. toJson writes the
 * fields back out as JSON text.
 */
package com.bradalin.huiche.entity;

import com.bradalin.huiche.api.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 一条聊天消息
 */
public class Talk extends Response {
	/**
	 * TalkActivity leaves this at 0 for a message it sends and fills mid from the send result
	 * instead.
	 */
	public long id;
	public String content;
	public String dtime;
	public String headimgurl;
	public int mid;
	public String msgtype;
	public String nickname;
	public String openid;
	public String picurl;
	public String groupid;
	public String createid;

	/** fromJson 能读回的 JSON 文本 */
	public String toJson() {
		JSONObject js = new JSONObject();
		try {
			// Each key is spelled as its field, so renaming a field needs its key renamed for the
			// text to read back; org.json drops a key whose value is null, so unset strings are
			// left out.
			js.put("id", id);
			js.put("content", content);
			js.put("dtime", dtime);
			js.put("headimgurl", headimgurl);
			js.put("mid", mid);
			js.put("msgtype", msgtype);
			js.put("nickname", nickname);
			js.put("openid", openid);
			js.put("picurl", picurl);
			js.put("groupid", groupid);
			js.put("createid", createid);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return js.toString();
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getDtime() {
		return dtime;
	}

	public void setDtime(String dtime) {
		this.dtime = dtime;
	}

	public String getHeadimgurl() {
		return headimgurl;
	}

	public void setHeadimgurl(String headimgurl) {
		this.headimgurl = headimgurl;
	}

	public int getMid() {
		return mid;
	}

	public void setMid(int mid) {
		this.mid = mid;
	}

	public String getMsgtype() {
		return msgtype;
	}

	public void setMsgtype(String msgtype) {
		this.msgtype = msgtype;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public String getOpenid() {
		return openid;
	}

	public void setOpenid(String openid) {
		this.openid = openid;
	}

	public String getPicurl() {
		return picurl;
	}

	public void setPicurl(String picurl) {
		this.picurl = picurl;
	}

	public String getGroupid() {
		return groupid;
	}

	public void setGroupid(String groupid) {
		this.groupid = groupid;
	}

	public String getCreateid() {
		return createid;
	}

	public void setCreateid(String createid) {
		this.createid = createid;
	}
}
