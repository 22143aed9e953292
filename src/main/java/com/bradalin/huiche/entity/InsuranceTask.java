/*
 * Response describing one task with its owner, type, progress, status, timestamps and contact
 * fields. The string constants name the keys of those fields, and two tasks count as equal when
 * they share an itid.
 */
package com.bradalin.huiche.entity;

import com.bradalin.huiche.api.Response;

public class InsuranceTask extends Response {
	public static final String ID = "_id";

	private static final long serialVersionUID = -5915810743308220868L;

	public static final String OPENID = "openid";
	public static final String TYPE = "type";
	public static final String PROGRESS = "progress";
	public static final String STATUS = "status";
	public static final String CREATETIME = "createtime";
	public static final String UPDATETIME = "updatetime";
	public static final String NAME = "name";
	public static final String PHONE = "phone";
	public static final String ITID = "itid";

	public String itid;
	public String openid;
	public int type;
	public String progress;
	public int status;
	public String createtime;
	public String updatetime;
	public String name;
	public String phone;
	public String headimgurl;

	@Override
	public boolean equals(Object o) {
		boolean equal = false;
		if (o != null) {
			if (o instanceof InsuranceTask) {

				InsuranceTask other = (InsuranceTask) o;
				equal = other.itid == null ? this.itid == null
						: other.itid.equals(this.itid);
			} else {
				equal = super.equals(o);
			}
		}
		return equal;
	}

}
