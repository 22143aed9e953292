/*
 * Calls the chat endpoints of one server. Each static method puts its arguments into a map of form
 * fields, posts it through a new QHttpClient and wraps the reply text with Result's raw-text
 * constructor. No method throws to its caller. A timeout or refused connection gives status -11
 * with the network message, and any other exception also gives -11 but keeps the no-reply message
 * that an empty Result carries. Callers read status and the raw data themselves.
 */
package com.bradalin.huiche.api;

import com.bradalin.huiche.util.QHttpClient;

import java.net.ConnectException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeoutException;

public class TalkApi {
    // 会话用户列表
    public static Result userList(String groupId) {
        // A new client is made on every call, so the methods share no connection state.
        QHttpClient http = new QHttpClient();
        Result rs;
        try {
            Map<String, String> map = new HashMap<>();
            map.put("groupid",groupId);
            String t = http.httpPost("https://wx.carservice.example/api/user/list.json", map);
            // data stays raw text here; no Response type is applied.
            rs = new Result(t);
        } catch (TimeoutException | ConnectException e) {
            // Result("") first sets status -101 and its no-reply message. setStatus then replaces
            // -101 with -11, so callers see -11 and the network message.
            rs = new Result("");
            rs.setStatus(-11);
            rs.setMsg("您的网络不给力哦");
        } catch (Exception e) {
            // Only the status is replaced here, so the caller sees status -11 with the no-reply
            // text from Result("").
            rs = new Result("");
            rs.setStatus(-11);
            e.printStackTrace();
        }

        return rs;
    }
    // 拉取聊天记录
    public static Result chatList(String groupId) {
        QHttpClient http = new QHttpClient();
        Result rs;
        try {
            Map<String, String> map = new HashMap<>();
            map.put("groupid",groupId);
            String t = http.httpPost("https://wx.carservice.example/api/chat/list.json", map);
            rs = new Result(t);
        } catch (TimeoutException | ConnectException e) {
            rs = new Result("");
            rs.setStatus(-11);
            rs.setMsg("您的网络不给力哦");
        } catch (Exception e) {
            rs = new Result("");
            rs.setStatus(-11);
            e.printStackTrace();
        }

        return rs;
    }
    // 用户信息
    public static Result userInfo(String openId) {
        QHttpClient http = new QHttpClient();
        Result rs;
        try {
            Map<String, String> map = new HashMap<>();
            // Keyed by openid, not groupid.
            map.put("openid",openId);
            String t = http.httpPost("https://wx.carservice.example/api/user/info.json", map);
            rs = new Result(t);
        } catch (TimeoutException | ConnectException e) {
            rs = new Result("");
            rs.setStatus(-11);
            rs.setMsg("您的网络不给力哦");
        } catch (Exception e) {
            rs = new Result("");
            rs.setStatus(-11);
            e.printStackTrace();
        }

        return rs;
    }
    // 会话用户信息修改
    public static Result userInfoUpdate(String openId,String sex,String name,String phone,String address) {
        QHttpClient http = new QHttpClient();
        Result rs;
        try {
            // All five fields are sent as given. A null argument is still put into the HashMap,
            // which accepts null values.
            Map<String, String> map = new HashMap<>();
            map.put("openid",openId);
            map.put("sex",sex);
            map.put("name",name);
            map.put("phone",phone);
            map.put("address",address);
            String t = http.httpPost("https://wx.carservice.example/api/user/update.json", map);
            rs = new Result(t);
        } catch (TimeoutException | ConnectException e) {
            rs = new Result("");
            rs.setStatus(-11);
            rs.setMsg("您的网络不给力哦");
        } catch (Exception e) {
            rs = new Result("");
            rs.setStatus(-11);
            e.printStackTrace();
        }

        return rs;
    }

    // 轮询获取消息
    public static Result getNewsMsg(String groupId) {
        QHttpClient http = new QHttpClient();
        Result rs;
        try {
            Map<String, String> map = new HashMap<>();
            map.put("groupid",groupId);
            // Sends the same groupid body as chatList, but to a separate endpoint, and makes a
            // fresh request on every call.
            String t = http.httpPost("https://wx.carservice.example/api/chat/get.json", map);
            rs = new Result(t);
        } catch (TimeoutException | ConnectException e) {
            rs = new Result("");
            rs.setStatus(-11);
            rs.setMsg("您的网络不给力哦");
        } catch (Exception e) {
            rs = new Result("");
            rs.setStatus(-11);
            e.printStackTrace();
        }

        return rs;
    }
    // 消息是否已经阅读
    public static Result getNewsMsgNg(String groupId,String maxId) {
        QHttpClient http = new QHttpClient();
        Result rs;
        try {
            Map<String, String> map = new HashMap<>();
            map.put("groupid",groupId);
            // maxId is sent under the field name mid.
            map.put("mid",maxId);
            String t = http.httpPost("https://wx.carservice.example/api/chat/is.json", map);
            rs = new Result(t);
        } catch (TimeoutException | ConnectException e) {
            rs = new Result("");
            rs.setStatus(-11);
            rs.setMsg("您的网络不给力哦");
        } catch (Exception e) {
            rs = new Result("");
            rs.setStatus(-11);
            e.printStackTrace();
        }

        return rs;
    }
    // 消息发送
    public static Result send(String groupId,String openId,String msgType,String content,String photoUrl) {
        QHttpClient http = new QHttpClient();
        Result rs;
        try {
            Map<String, String> map = new HashMap<>();
            map.put("groupid",groupId);
            map.put("openid",openId);
            map.put("msgtype",msgType);
            map.put("content",content);
            // photoUrl is sent under picurl, next to the text content and its msgtype.
            map.put("picurl",photoUrl);
            String t = http.httpPost("https://wx.carservice.example/api/chat/send.json", map);
            rs = new Result(t);
        } catch (TimeoutException | ConnectException e) {
            rs = new Result("");
            rs.setStatus(-11);
            rs.setMsg("您的网络不给力哦");
        } catch (Exception e) {
            rs = new Result("");
            rs.setStatus(-11);
            e.printStackTrace();
        }

        return rs;
    }
    // 客服标示
    public static Result flag(String groupId) {
        QHttpClient http = new QHttpClient();
        Result rs;
        try {
            Map<String, String> map = new HashMap<>();
            map.put("groupid",groupId);
            // Only the group id is sent; the reply is returned as raw data.
            String t = http.httpPost("https://wx.carservice.example/api/chat/flag.json", map);
            rs = new Result(t);
        } catch (TimeoutException | ConnectException e) {
            rs = new Result("");
            rs.setStatus(-11);
            rs.setMsg("您的网络不给力哦");
        } catch (Exception e) {
            rs = new Result("");
            rs.setStatus(-11);
            e.printStackTrace();
        }

        return rs;
    }
}
