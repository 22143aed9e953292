/*
 * Response holding one aqid and three money amounts, all kept as strings.
 */
package com.bradalin.huiche.entity;

import com.bradalin.huiche.api.Response;

/**
 * 交强返现金额
 */
public class Acting extends Response {
	public String aqid;
	public String userprice;//用户成本价
	public String dsmoney;//代上浮
	public String djmoney;//代结算
}
