/*
 * Serializes a subclass's public fields: each non-null, non-empty value becomes "&name=value", so
 * fields a="1" and b=null give "&a=1", with a leading "&". Values are not encoded, and the field
 * order is whatever getFields returns.
 */
package com.bradalin.huiche.api;

import java.lang.reflect.Field;

public class Request{
	public String toRequestString(){
		Field[] fields = getClass().getFields();
		StringBuffer buf = new StringBuffer();
		
		for(Field f: fields){
			String value = null;
			try {
				Object fieldValue = f.get(this);
				if(fieldValue != null)
					value = fieldValue.toString();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
			
			if(value != null && !value.equals(""))
				buf.append("&").append(f.getName()).append("=").append(value);
		}
		
		return buf.toString();
	}
}
