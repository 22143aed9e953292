/*
 * Calls the task, price and insurance endpoints and returns each reply as a Result. Unlike the
 * chat calls, several methods post a ready form string or a JSONObject instead of a field map. Two
 * replies are built into lists at once: glist into InsuranceTask items and priceContrast into
 * Priceinfo items under "base". The other replies keep data as raw text. Failures become status
 * -11, but priceUpdate never sets the network message, and priceContrast sets it for any exception
 * from its request.
 */
package com.bradalin.huiche.api;

import com.bradalin.huiche.entity.Acting;
import com.bradalin.huiche.entity.InsuranceTask;
import com.bradalin.huiche.entity.Priceinfo;
import com.bradalin.huiche.util.QHttpClient;

import java.net.ConnectException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeoutException;

import org.json.JSONArray;
import org.json.JSONObject;

public class TaskApi {
   //获取保险资料列表
   public static Result glist(String groupId) {
        QHttpClient http = new QHttpClient();
        Result rs;
        try {
            // The body is a ready form string with groupId appended as it is, not a map.
            String t = http.httpPost("https://wx.carservice.example/api/task/glist.json", "groupid=" + groupId);
            // Type.ARRAY reads data as a JSON array, so getArray holds InsuranceTask items only
            // when status is 1.
            rs = new Result(t, InsuranceTask.class, Result.Type.ARRAY);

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

    //保险资料生成
    public static Result create(String groupId) {
        QHttpClient http = new QHttpClient();
        Result rs;
        try {
            String t = http.httpPost("https://wx.carservice.example/api/task/create2.json", "groupid=" + groupId);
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
    //保险进度查询
    public static Result progress(String itid) {
        QHttpClient http = new QHttpClient();
        Result rs;
        try {
            String t = http.httpPost("https://wx.carservice.example/api/task/progress.json", "itid=" + itid);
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
    //估价对比
    public static Result priceContrast(String itid) {
        Result rs;
        try {
            // Uses the static sendPost instead of a client instance, and a single catch turns
            // every exception into the network message with status -11.
            String t = QHttpClient.sendPost("https://wx.carservice.example/api/price/contrast.json", "itid=" + itid);
            // Items come from data.base, an array of objects that each become a Priceinfo.
            rs = new Result(t, Priceinfo.class, "base", Result.Type.ARRAY);

        } catch (Exception e) {
            rs = new Result("");
            rs.setStatus(-11);
            rs.setMsg("您的网络不给力哦");
        }

        return rs;
    }
    //估价信息获取
    public static Result priceInfo(String aqid) {
        QHttpClient http = new QHttpClient();
        Result rs;
        try {
            String t = http.httpPost("https://wx.carservice.example/api/price/info.json", "aqid=" + aqid);
            rs = new Result(t);
        }catch (TimeoutException | ConnectException e) {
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
     //获取估价信息
    public static Result priceGet(String itid) {
        QHttpClient http = new QHttpClient();
        Result rs;
        try {
            String t = http.httpPost("https://wx.carservice.example/api/price/get.json", "itid=" + itid);
            rs = new Result(t);
       }catch (TimeoutException | ConnectException e) {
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
    //估价信息更新
    public static Result priceUpdate(String itid, String groupId, List<Acting> activity) {
        QHttpClient http = new QHttpClient();
        Result rs;
        try {
            // The request is one JSON object holding itid, groupid, the acting array and a
            // request-head member.
            JSONObject para = new JSONObject();
            para.put("itid", itid);
            para.put("groupid", groupId);
            JSONArray ja = new JSONArray();
            // Each Acting adds its four fields as one array element, in list order. An empty list
            // sends an empty array, and a null list throws, which ends in status -11.
            for (Acting item : activity) {
                JSONObject jobj = new JSONObject();
                jobj.put("aqid", item.aqid);
                jobj.put("djmoney", item.djmoney);
                jobj.put("dsmoney", item.dsmoney);
                jobj.put("userprice", item.userprice);
                ja.put(jobj);
            }
            // request-head is stored as a string that contains JSON text, not as a nested object.
            para.put("request-head", "{\"platform\":\"android\",\"version\":\"1.0.0\",\"store\":\"\"}");
            para.put("acting", ja);

            String t = http.httpPost("https://wx.carservice.example/api/price/update.json", para);
            rs = new Result(t);
        } catch (Exception e) {
            rs = new Result("");
            rs.setStatus(-11);
            e.printStackTrace();
        }

        return rs;
    }

    //保存提交保险推荐
    public static Result saveInsurance(String groupId, String itid, String insurance_json) {
        QHttpClient http = new QHttpClient();
        Result rs;
        try {
            Map<String, String> param = new HashMap<>();
            param.put("itid", itid);
            // usertype is always sent as "2".
            param.put("usertype", "2");
            param.put("groupid", groupId);
            // insurance_json is already a String. A null value throws here, so the call returns
            // status -11.
            param.put("insurance_json", insurance_json.toString());
            String t = http.httpPost("https://wx.carservice.example/api/insurance/save.json", param);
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
