/*
 * Posts two Chinese-valued form fields through QHttpClient.httpPost and prints the reply.
 */
package com.bradalin.huiche.util;

public class Test {
	public static void main(String[] args) throws Exception {
		QHttpClient client = new QHttpClient();
		String reply = client.httpPost("http://shop.example/index1.jsp", "a=客户&b=中国人");
		System.out.println(reply);
	}
}
