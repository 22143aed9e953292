/*
 * Splits a query string into QParameter name and value pairs, with no URL decoding.
 */
package com.bradalin.huiche.util;

import java.util.ArrayList;
import java.util.List;

public class QHttpUtil {

	/**
	 * "a=1&b=2" 拆成参数列表，空串得到空列表
	 */
	public static List<QParameter> getQueryParameters(String queryString) {
		List<QParameter> list = new ArrayList<QParameter>();
		if (queryString == null || queryString.equals("")) {
			return list;
		}
		for (String p : queryString.split("&")) {
			if (p.equals("")) {
				continue;
			}
			// Splits at the first '=' only: "x=1=2" gives x and "1=2", "flag" gives flag with an
			// empty value, and "a=1&&b" skips the empty piece.
			int i = p.indexOf("=");
			if (i < 0) {
				list.add(new QParameter(p, ""));
			} else {
				list.add(new QParameter(p.substring(0, i), p.substring(i + 1)));
			}
		}
		return list;
	}
}
