/*
 * Sends HTTP requests in several ways and returns each reply body as a string. GET and form or
 * JSON POST go through Apache HttpClient 4, a plain form POST goes through HttpURLConnection, and
 * multipart POST goes through Commons HttpClient 3. Parameter strings in "k=v&k=v" form are split
 * into QParameter pairs by QHttpUtil.getQueryParameters for the form and multipart methods, while
 * sendPost splits and encodes them itself in encode. httpFormPost and the JSON httpPost create the
 * httpClient field on first use and then share it; the other methods build a fresh client per
 * call. Failure handling differs: some methods rethrow, sendPost returns "", others return null.
 */
package com.bradalin.huiche.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.multipart.FilePart;
import org.apache.commons.httpclient.methods.multipart.MultipartRequestEntity;
import org.apache.commons.httpclient.methods.multipart.Part;
import org.apache.commons.httpclient.methods.multipart.StringPart;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * HTTP Client.
 */
public class QHttpClient {

	/**
	 * Shared client, created on first use by httpFormPost and httpPost(JSONObject) and reused by
	 * later calls to either; httpGet builds its own client instead.
	 */
	HttpClient httpClient ;
	
	/**
	 * Milliseconds; httpGet uses it for both the connect timeout and the socket read timeout, so
	 * each wait can last up to a minute.
	 */
	private static final int CONNECTION_TIMEOUT = 60000;
	
	public QHttpClient() {

	}
	
    /**
     * 以HttpGet方法进行提交
     */
    public String httpGet(String strUrl, String strGetSendContent)
            throws Exception {

        if (strGetSendContent != null && !strGetSendContent.equals("")) {
            if (strUrl.indexOf("?") > -1) {
                strUrl += strGetSendContent;
            } else {
                strUrl += ("?" + strGetSendContent);
            }
        }

        HttpGet httpGet = new HttpGet(strUrl);
        HttpParams params = new BasicHttpParams();

        //参数连接超时设置
        HttpConnectionParams.setConnectionTimeout(params, CONNECTION_TIMEOUT);
        //参数读取数据超时设置
        HttpConnectionParams.setSoTimeout(params, CONNECTION_TIMEOUT);

        // A new client for every call, built with the timeout params; the finally block shuts its
        // connection manager down, so nothing is kept between calls.
        HttpClient httpClient = new DefaultHttpClient(params);
        
        try {
            HttpResponse response = httpClient.execute(httpGet);
            if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                System.err.println("HttpGet Method failed: "
                        + response.getStatusLine().toString());
                httpGet.abort();
            }
            // The body is decoded as UTF-8 unless the response declares its own charset.
            return EntityUtils.toString(response.getEntity(), "UTF-8");
        } catch (ConnectException ce) {
            // Caught before IOException, its superclass, so a refused connection is rethrown
            // without the stack trace printed below.
            throw ce;
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            httpClient.getConnectionManager().shutdown();
        }
    }
    
    /**
     * Joins the map into "k1=v1&k2=v2" in the order of the map's key iterator, without encoding,
     * and hands it to sendPost, whose encode step encodes the values. For example, {a=1, b=x y}
     * iterated as a then b gives "a=1&b=x y" and the body "a=1&b=x+y". A null value is appended as
     * the text "null", and a null map sends "", which encode writes as "=".
     */
    public String httpPost(String urlStr, Map<String, String>map) throws Exception{
    	
    	String str = null;
		if (map != null) {
			Iterator<String> iterator = map.keySet().iterator();
			StringBuffer buf = new StringBuffer(128);
			while ((iterator != null) && iterator.hasNext()) {
				String key = iterator.next();
				buf.append(key).append("=").append(map.get(key));
				if (iterator.hasNext()) {
					buf.append("&");
				}
			}
			str = sendPost(urlStr, buf.toString());
		} else {
			str = sendPost(urlStr, "");
		}
		
		return str;
    }
    
    /**
     * paramStr must already be in "k=v&k=v" form with plain values, because encode URL-encodes
     * each value itself.
     */
    public String httpPost(String urlStr, String paramStr) throws Exception{
    	return sendPost(urlStr, paramStr);
    }

	/**
	 * Posts the pairs parsed from urlConentParmaStr as a UTF-8 url-encoded form through the shared
	 * httpClient and returns the body whatever the status code. IOExceptions are printed and
	 * rethrown. There is no finally block, so the shared client stays open for later calls.
	 */
	public String httpFormPost(String strUrl, String urlConentParmaStr)
			throws Exception {
		try {
			if(httpClient == null){
				httpClient = new DefaultHttpClient();
			}
			
			// Charset and timeout params go on both the shared client and this request; repeating
			// them on each call overwrites the same keys.
			httpClient.getParams().setParameter(CoreProtocolPNames.HTTP_CONTENT_CHARSET, HTTP.UTF_8);
			httpClient.getParams().setParameter(HTTP.CONTENT_ENCODING, HTTP.UTF_8);
			httpClient.getParams().setParameter(HTTP.CHARSET_PARAM, HTTP.UTF_8);
			httpClient.getParams().setParameter(HTTP.US_ASCII, HTTP.UTF_8);
			httpClient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 30000);
	         
			HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 30000);

			HttpPost httppost = new HttpPost(strUrl);
			httppost.getParams().setParameter(CoreProtocolPNames.HTTP_CONTENT_CHARSET, HTTP.UTF_8);
			httppost.getParams().setParameter(HTTP.CONTENT_ENCODING, HTTP.UTF_8);
			httppost.getParams().setParameter(HTTP.CHARSET_PARAM, HTTP.UTF_8);
			httppost.getParams().setParameter(HTTP.US_ASCII, HTTP.UTF_8);
			httppost.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 120000);
			 
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			List<QParameter> listparams = QHttpUtil
					.getQueryParameters(urlConentParmaStr);

			// Each QParameter becomes one form pair; UrlEncodedFormEntity then percent-encodes
			// names and values in UTF-8.
			for (QParameter qparam : listparams) {
				params.add(new BasicNameValuePair(qparam.mName, qparam.mValue));
			}

			httppost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			
			httppost.setHeader("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
			
			HttpResponse httpresponse = httpClient.execute(httppost);
			HttpEntity entity = httpresponse.getEntity();

			// No charset argument is given, so the body is decoded with the charset the response
			// declares, or the library default when it declares none.
			String rs = EntityUtils.toString(entity);
			// Releases what is left of the entity so the shared client's connection can serve the
			// next call.
			if (entity != null) {
				entity.consumeContent();
			}

			return rs;

		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		}
	}

    /**
     * A refused connection (server down) is thrown; any other failure, an HTTP error status
     * included, is printed and gives "", never a partial reply, which Result reads as no reply.
     * Response lines are joined with no line breaks.
     */
    public static String sendPost(String url, String param) throws ConnectException {

    	String result = "";
        BufferedReader in = null;
        PrintWriter out = null;
        
        try {
           
            URL connURL = new URL(url);
          
            // openConnection does not connect yet; the connection is made when getOutputStream is
            // called below.
            HttpURLConnection httpConn = (HttpURLConnection) connURL.openConnection();
            
            httpConn.setRequestProperty("Accept", "*/*");
            httpConn.setRequestProperty("Connection", "Keep-Alive");
            httpConn.setRequestProperty("User-Agent", "Mozilla/4.0 (compatible; MSIE 8.0; Windows NT 6.1)");

			httpConn.setRequestProperty("Content-Type","application/x-www-form-urlencoded;charset=UTF-8");
           
            httpConn.setReadTimeout(40000);
            httpConn.setConnectTimeout(40000);
            httpConn.setDoInput(true);
            // With doOutput set, writing a body through getOutputStream turns the request into a
            // POST.
            httpConn.setDoOutput(true);
          
            out = new PrintWriter(httpConn.getOutputStream());
           
            // The written body is param after encode, so values reach the server URL-encoded in
            // UTF-8.
            out.write(encode(param));
           
            out.flush();
          
            in = new BufferedReader(new InputStreamReader(httpConn.getInputStream(), "UTF-8"));
            String line;
            while ((line = in.readLine()) != null) {
            	
                result += line;
            }
        } catch (ConnectException e) {
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
            result = "";
        }
        
        //使用finally块来关闭输出流、输入流
        finally {
            // Close failures are only printed; they do not change the returned result.
            try {
                if (out != null) {
                    out.close();
                }
                if (in != null) {
                    in.close();
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
       
        return result;
    }
    /**
     * 对URL串进行编码
     */
	private static String encode(String param) {
		
		// Splits on "&" and then on the first "=" only (limit 2), so a value may itself contain
		// "=". Only values are URL-encoded, with a space becoming "+"; names are copied as they
		// are, and a piece with no "=" gets an empty value: "a=x y&b" becomes "a=x+y&b=". An empty
		// param yields one empty piece and so "=".
		StringBuffer buf = new StringBuffer();
		String[] ps = param.split("&");
		
		for (String p : ps) {
			// Adds the separator before every piece except the first; each piece writes at least
			// "=", so the buffer is empty only before the first one.
			if (buf.length() > 0) {
				buf.append("&");
			}
			String[] temp = p.split("=", 2);
			if (temp.length == 2) {
				
				try {
					buf.append((temp[0])).append("=").append(URLEncoder.encode(temp[1], "UTF-8"));
				} catch (UnsupportedEncodingException e) {
					// Every Java platform must support UTF-8, so this branch is not reached in
					// practice.
					e.printStackTrace();
				}
			} else {
				buf.append((temp[0])).append("=").append("");
            }
		}
		return buf.toString();
	}
    
    /**
     * Sends multipart/form-data through a fresh Commons HttpClient 3 client: one string part per
     * pair parsed from strPostSendContent, then one file part per path, in the given order. Every
     * failure, including the ones rethrown below, ends in the outer catch, so the method returns
     * the body or null and does not actually throw.
     */
    public String httpPostWithFile(String strUrl, String strPostSendContent, String[] filePaths)
            throws Exception {
        org.apache.commons.httpclient.HttpClient client = new org.apache.commons.httpclient.HttpClient();
        String rs  = null;
        try {	         
            PostMethod postMethod = new PostMethod(strUrl);
            
            postMethod.getParams().setParameter("Content-Type", "multipart/form-data");
            postMethod.getParams().setParameter(CoreProtocolPNames.HTTP_CONTENT_CHARSET, "utf-8");
            client.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 120000);

            List<QParameter> listparams = QHttpUtil
					.getQueryParameters(strPostSendContent);
           
            // Sized for every string part plus every file, so the index i fills it exactly. A null
            // filePaths throws here and also ends in null.
            Part[] part = new Part[listparams.size() + filePaths.length];
            
            int i = 0;
            for (QParameter qparam : listparams) {
            	  part[i++] = new StringPart(qparam.mName, qparam.mValue);
			}
            //add the picture file
            for (String filePath : filePaths) {
            	
            	// Every file goes under the same part name "pic". A path that is not a readable
            	// normal file fails when its FilePart is built.
            	part[i++] = new FilePart("pic", new File(filePath));
            	
			}
          
            MultipartRequestEntity mrp = new MultipartRequestEntity(part, postMethod.getParams());
            postMethod.setRequestEntity(mrp);
            
            client.getParams().setContentCharset("utf-8");

            try {
                client.executeMethod(postMethod);
                rs = postMethod.getResponseBodyAsString();
                return rs;
            } catch (ConnectException ce) {
                throw ce;
            } catch (HttpException e) {
                e.printStackTrace();
                throw e;
            } catch (IOException e) {
                e.printStackTrace();
                throw e;
            } finally {
                // Runs on success and on every rethrow, releasing the connection before the outer
                // catch sees the exception.
                postMethod.releaseConnection();
            }
        } catch (Exception e) {
            // rs is set only after the body is read, so a failure at any earlier step returns
            // null.
            e.printStackTrace();
        } catch (Throwable e) {
            // errors are swallowed as well
        }
        return rs;
    }
    
    
    /**
     * Builds the same multipart request as httpPostWithFile with string parts only, and has the
     * same outcome: the body on success, or null after any failure, which is printed.
     */
    public String httpPostWithHttpC(String strUrl, String strPostSendContent)
    {
    	org.apache.commons.httpclient.HttpClient client = new org.apache.commons.httpclient.HttpClient();
        String rs  = null;
        try {
	
            PostMethod postMethod = new PostMethod(strUrl);
            postMethod.getParams().setParameter(CoreProtocolPNames.HTTP_CONTENT_CHARSET, "utf-8");
            client.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 120000);

            List<QParameter> listparams = QHttpUtil
					.getQueryParameters(strPostSendContent);
            // One part per pair, so an empty parameter list sends a multipart body with no parts.
            Part[] part = new Part[listparams.size()];
            int i = 0;
            for (QParameter qparam : listparams) {
            	  part[i++] = new StringPart(qparam.mName, qparam.mValue);
			}

            MultipartRequestEntity mrp = new MultipartRequestEntity(part, postMethod.getParams());
            postMethod.setRequestEntity(mrp);
            
            client.getParams().setContentCharset("utf-8");

            try {
                client.executeMethod(postMethod);
                rs = postMethod.getResponseBodyAsString();
                return rs;
            } catch (ConnectException ce) {
                throw ce;
            } catch (HttpException e) {
                e.printStackTrace();
                throw e;
            } catch (IOException e) {
                e.printStackTrace();
                throw e;
            } finally {
                postMethod.releaseConnection();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Throwable e) {
            // errors are swallowed as well
        }
        return rs;
    }
   
    
    /**
     * Posts the JSON text of objRequest as a UTF-8 body through the shared httpClient, which is
     * created on first use as in httpFormPost. IOExceptions are printed and give null. A null
     * objRequest throws a NullPointerException, which is not caught here.
     */
    public String httpPost(String urlString, JSONObject objRequest){
    	
    	HttpPost postRequest = null;
    	
    	 String rs = null;
    	  try {

			if(httpClient == null){
				httpClient = new DefaultHttpClient();
			}
			httpClient.getParams().setParameter(CoreProtocolPNames.HTTP_CONTENT_CHARSET, HTTP.UTF_8);
			httpClient.getParams().setParameter(HTTP.CONTENT_ENCODING, HTTP.UTF_8);
			httpClient.getParams().setParameter(HTTP.CHARSET_PARAM, HTTP.UTF_8);
			httpClient.getParams().setParameter(HTTP.US_ASCII, HTTP.UTF_8);

			postRequest = new HttpPost(urlString);
			postRequest.getParams().setParameter(CoreProtocolPNames.HTTP_CONTENT_CHARSET, HTTP.UTF_8);
			postRequest.getParams().setParameter(HTTP.CONTENT_ENCODING, HTTP.UTF_8);
			postRequest.getParams().setParameter(HTTP.CHARSET_PARAM, HTTP.UTF_8);
			postRequest.getParams().setParameter(HTTP.US_ASCII, HTTP.UTF_8);
			postRequest.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 120000);

			httpClient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 120000);
            
            StringEntity myEntity = new StringEntity(objRequest.toString(),  
            		HTTP.UTF_8);
            postRequest.setEntity(myEntity);
            
			postRequest.setHeader("Content-Type", "application/json;charset=UTF-8");
			
			HttpResponse httpresponse = httpClient.execute(postRequest);
			HttpEntity entity = httpresponse.getEntity();

			// As in httpFormPost, the body is decoded with the charset the response declares, and
			// the rest of the entity is released for the shared client.
			rs = EntityUtils.toString(entity);
			if (entity != null) {
				entity.consumeContent();
			}

		} catch (IOException e) {
			e.printStackTrace();
		} 


        return rs;
    	
    }
}
