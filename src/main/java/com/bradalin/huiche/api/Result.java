/*
 * Turns a server reply whose JSON holds status, msg and data into one object that callers test
 * with isSuccess and then read through getters. Each constructor reads data its own way: as raw
 * text, as one Response built from a Class passed in, or as a list of Response objects with
 * optional paging counters. Parse errors are caught and printed inside the constructors, so a
 * caller always gets an object back, and any field the parse never reached keeps its default
 * (status 0, null text, null list). Status 1 means success, and -101 marks an absent or unreadable
 * reply.
 */
package com.bradalin.huiche.api;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Result {

    /**
     * Status 1 is success. This class sets -101 for an absent or unreadable reply, and the API
     * classes replace it with -11 after a failed request.
     */
    private int status;

    private String msg;

    /**
     * Filled only by the list constructors; it stays null for the raw-text and single-object ones,
     * so getArray can return null.
     */
    private List<Response> list;

    private boolean isArray;

    /**
     * Raw text of the data member, set only by the String and JSONObject constructors.
     */
    private String data;

    /**
     * In the list constructors this ends up pointing at the last item built, not at a single
     * result.
     */
    private Response response;

    private int total_pages;

    private int now_page;

    private int total_number;

    private int next_cursor;

    private int previous_cursor;

    public Result(int status, String msg) {
        super();
        this.status = status;
        this.msg = msg;
    }

    /**
     * Keeps data as raw text for callers to read through getData or getDataJSON. A null, empty or
     * non-JSON reply gives status -101 with the "no return value" message.
     */
    public Result(String rs) {
        try {
            if (rs == null || rs.equals("")) {
                this.status = -101;
                this.msg = "访问接口错误!没有获取到返回值!!";
            } else {
                JSONObject js = null;
                try {
                    js = new JSONObject(rs);
                } catch (Exception e) {
                    Log.w("warn", rs);
                    this.status = -101;
                    this.msg = "访问接口错误!没有获取到返回值!!";
                    return;
                }

                // Fields are read in this order, so a reply without status still has msg set
                // before the JSONException ends parsing. A status that parseInt cannot read throws
                // NumberFormatException, which is not caught here.
                this.msg = js.getString("msg");
                this.status = Integer.parseInt(js.getString("status"));
                System.out.println("status:" + status + "msg:" + msg
                        + js.getString("data"));
                this.data = js.getString("data");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // 调用单个OBJ资源方法
    @SuppressWarnings("rawtypes")
    public Result(String rs, Class clas) {
        isArray = false;
        try {
            if (rs != null) {
                JSONObject js = new JSONObject(rs);
                status = js.getInt("status");
                msg = js.getString("msg");
                String dataStr = js.getString("data");
                // Only a successful reply builds the object; for any other status, response stays
                // null and only status and msg are set.
                if (status == 1) {
                    try {
                        // clas needs an accessible no-argument constructor, or the exception is
                        // printed and response stays null. Errors inside fromJson are swallowed,
                        // so a half-filled object is still kept.
                        response = (Response) clas.newInstance();
                        try {
                            response.fromJson(dataStr);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } catch (InstantiationException e) {

                        e.printStackTrace();
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                status = -101;
                msg = "您的网络不给力喔!";
            }
        } catch (JSONException e) {

            e.printStackTrace();
        }
    }

    @SuppressWarnings("rawtypes")
    public Result(String rs, Class clas, String arrayName, int type) {
        isArray = true;
        list = new ArrayList<>();
        // Only type 1 is handled; any other value leaves an empty list, status 0 and a null msg.
        if (type == 1) {
            try {
                JSONObject js = new JSONObject(rs);
                status = js.getInt("status");
                msg = js.getString("msg");
                System.out.println(js.getString("data"));
                String dataStr = js.getString("data");
                // data must be the text of a JSON array, and each element must be an object whose
                // arrayName member gives the text for fromJson. For example, data [{"car":{...}}]
                // with arrayName "car" builds one item from the inner object's text.
                JSONArray array = new JSONArray(dataStr);
                for (int i = 0; i < array.length(); i++) {
                    response = (Response) clas.newInstance();
                    JSONObject item = (JSONObject) array.get(i);
                    if (item != null) {
                        response.fromJson(item.getString(arrayName));
                        list.add(response);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {

                e.printStackTrace();
            }
        }

    }

    @SuppressWarnings("rawtypes")
    public Result(String rs, Class clas, String arrayName) {
        isArray = true;
        list = new ArrayList<>();
        try {
            if (rs != null) {
                JSONObject js = new JSONObject(rs);
                status = js.getInt("status");
                msg = js.getString("msg");
                System.out.println(js.getString("data"));
                String dataStr = js.getString("data");
                if (status == 1) {
                    // Here data is an object that holds the item array under arrayName, next to
                    // the paging counters.
                    JSONObject jsobj = new JSONObject(dataStr);
                    JSONArray array = jsobj.getJSONArray(arrayName);
                    // All counters are read in one try, so the first missing one leaves it and
                    // every later one at 0. For example, without now_page only total_number is
                    // set.
                    try {
                        total_number = jsobj.getInt("total_number");
                        now_page = jsobj.getInt("now_page");
                        total_pages = jsobj.getInt("total_pages");
                        previous_cursor = jsobj.getInt("previous_cursor");
                        next_cursor = jsobj.getInt("next_cursor");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    for (int i = 0; i < array.length(); i++) {
                        try {
                            // A failed instantiation skips only that element, but a JSONException
                            // from get or fromJson ends the whole loop through the outer catch and
                            // keeps the items added so far.
                            response = (Response) clas.newInstance();
                            JSONObject item = (JSONObject) array.get(i);
                            if (item != null) {
                                response.fromJson(item);
                                list.add(response);
                            }
                        } catch (InstantiationException e) {
                            e.printStackTrace();
                        } catch (IllegalAccessException e) {

                            e.printStackTrace();
                        }
                    }
                }
            } else {
                status = -101;
                msg = "访问接口错误!没有获取到返回值!!";
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Wraps an already parsed reply in the same way as the String constructor and keeps data as
     * raw text.
     */
    public Result(JSONObject js) {
        try {
            msg = js.getString("msg");
            status = Integer.parseInt(js.getString("status"));
            data = js.getString("data");

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    @SuppressWarnings("rawtypes")
    public Result(String rs, Class clas, Type type) {
        // Only ARRAY parses anything. With OBJ or null, every field keeps its default and
        // isSuccess is false.
        if (type == Type.ARRAY) {
            isArray = true;
            list = new ArrayList<>();
            if (rs != null) {
                try {
                    JSONObject js = new JSONObject(rs);
                    status = js.getInt("status");
                    msg = js.getString("msg");
                    System.out.println(js.getString("data"));
                    if (status == 1) {
                        // data itself must be a JSON array of objects, each passed whole to
                        // fromJson. Any exception stops the loop and keeps the items added so far.
                        JSONArray array = js.getJSONArray("data");
                        for (int i = 0; i < array.length(); i++) {
                            Response item = (Response) clas.newInstance();
                            item.fromJson(array.getJSONObject(i));
                            list.add(item);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else if (type == Type.OBJ) {

        }
    }
    @SuppressWarnings("rawtypes")
    public Result(String rs, Class clas,String key, Type type) {
        if (type == Type.ARRAY) {
            isArray = true;
            list = new ArrayList<>();
            if (rs != null) {
                try {
                    JSONObject js = new JSONObject(rs);
                    status = js.getInt("status");
                    msg = js.getString("msg");
                    System.out.println(js.getString("data"));
                    if (status == 1) {
                        // Same as the previous constructor, except the array sits under key inside
                        // a data object, for example data {"base":[...]} with key "base".
                        JSONArray array = js.getJSONObject("data").getJSONArray(key);
                        for (int i = 0; i < array.length(); i++) {
                            Response item = (Response) clas.newInstance();
                            item.fromJson(array.getJSONObject(i));
                            list.add(item);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else if (type == Type.OBJ) {

        }
    }

    public enum Type {
        ARRAY(1), OBJ(2);
        int code;
        private Type(int code) {
            this.code = code;
        };

    };


    /**
     * True only for status 1, so -101, -11 and the default 0 all count as failure.
     */
    public boolean isSuccess() {
        if (status ==1 ) {
            return true;
        } else {
            return false;
        }
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public boolean isArray() {
        return isArray;
    }

    public int getTotal_pages() {
        return total_pages;
    }

    public int getNow_page() {
        return now_page;
    }

    public int getTotal_number() {
        return total_number;
    }

    public int getNext_cursor() {
        return next_cursor;
    }

    public int getPrevious_cursor() {
        return previous_cursor;
    }


    public List getArray() {
        return list;
    }

    public Response getResponse() {
        return response;
    }

    public int getStatus() {
        return status;
    }

    /**
     * Parses data again on every call. Returns null and logs when data is not the text of a JSON
     * object.
     */
    public JSONObject getDataJSON() {
        JSONObject json = null;
        try {
            json = new JSONObject(getData());
        } catch (JSONException e) {
            Log.e("error", "转JSON出错");
            e.printStackTrace();
        }
        return json;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
