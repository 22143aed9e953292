/*
 * Reflection-based binder that copies JSON values into a subclass's public fields by name,
 * converting them by field type. It keeps the bound object so nested JSON stored as text can be
 * looked up later. Missing or mistyped keys are logged and leave the field as it was.
 */
package com.bradalin.huiche.api;

import android.util.Log;

import java.lang.reflect.Field;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class Response {
	private JSONObject js;
	private HashMap<String, JSONObject> cache = new HashMap<String, JSONObject>(0);

	/**
	 * Stores the parsed object in js before binding. A parse failure is only logged and this is
	 * returned with its fields untouched, so the declared JSONException never leaves this method.
	 */
	public Response fromJson(String json) throws JSONException {
		try{
			js = new JSONObject(json);
		fromJson(js);
		}catch(Exception e){
			Log.e("RS", json);
		}
		return this;
	}

	public Response fromJson(JSONObject js){	
		Field[] fields = getClass().getFields();
		for(Field f: fields){	
			// loc_id is always skipped, so it keeps whatever value it already had.
			if (f.getName().equals("loc_id")) continue;
			
			// fields ending in "json" take the raw value of the key before the first underscore
			if(f.getName().endsWith("json")) {
				try {
					// For example, a field "detail_json" receives js.getString("detail"). A name
					// ending in json with no underscore makes indexOf return -1, so substring
					// throws and the error is logged.
					f.set(this, js.getString(f.getName().substring(0, f.getName().indexOf("_"))));
				} catch (Exception e) {
					Log.d("ERROR", f.getName().substring(f.getName().indexOf("_")) + "   " + e.getLocalizedMessage());
				}				
				continue;
			}				
			
			// setInt works only on a primitive int. For an Integer field it throws, and the boxed
			// set below fills the field instead, though the first error is still logged.
			if(f.getType() == int.class || f.getType() == Integer.class) {
				try {
					f.setInt(this, js.getInt(f.getName()));
				} catch (Exception e1) {
					try {
						f.set(this, js.getInt(f.getName()));
					} catch(IllegalAccessException | IllegalArgumentException | JSONException  e) {}				
					Log.d("ERROR", f.getName() + "   " + e1.getLocalizedMessage());
				}				
				continue;
			} 
						
			if(f.getType() == long.class || f.getType() == Long.class) {
				try {
					f.set(this, js.getLong(f.getName()));
				} catch (Exception e1) {
					Log.d("ERROR", f.getName() + "   " + e1.getLocalizedMessage());
				}				
				continue;
			}

			if(f.getType() == boolean.class || f.getType() == Boolean.class) {
				try {
					// The value is read as text and parsed, so only a case-insensitive "true"
					// gives true. A missing key is ignored without logging.
					f.set(this, Boolean.parseBoolean(js.getString(f.getName())));
				} catch(IllegalAccessException | IllegalArgumentException | JSONException  e) {}				
				continue;
			} 				
						
			
			try {
				// Every other type is set from getString. A field whose type cannot take a String
				// makes set throw, and that is only logged.
				f.set(this, js.getString(f.getName()));
			} catch (Exception e) {
				Log.d("ERROR", f.getName() + "   " + e.getLocalizedMessage());
			}
		}
		
		this.js = js;
		return this;
	}
	
	/**
	 * Returns key name from the JSON stored as text under field. Each field is parsed once and
	 * then cached. With no bound js, it parses the public String field of that name instead. Any
	 * failure, or a missing name, returns the empty string.
	 */
	public String getJsonField(String field, String name){
		JSONObject loc_js = cache.get(field);
		if(loc_js == null) {
			if(js != null) {
				try {
					loc_js = new JSONObject(js.getString(field));
					cache.put(field, loc_js);
				} catch(JSONException e) {
					e.printStackTrace();
				}
			} else {
				try {
					Field f = getClass().getField(field);
					String t = (String)f.get(this);
					loc_js = new JSONObject(t);
					cache.put(field, loc_js);
				} catch (NoSuchFieldException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		
		if(loc_js != null)
			try {
				return loc_js.getString(name); 
			} catch(JSONException e) {
				e.printStackTrace();
			}
		return "";
	}

}
