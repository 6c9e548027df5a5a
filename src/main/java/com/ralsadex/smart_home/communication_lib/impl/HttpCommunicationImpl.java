/*
 * Posts a username and email as a UTF-8 form to a fixed HTTP endpoint and turns the JSON reply
 * into a FindPWDResult. findPwd builds and sends the request, and only on a 200 status hands the
 * body text to parseJson, which reads the status, info and data keys. Every failure is caught and
 * logged rather than thrown, from null arguments through network errors to bad JSON, so callers
 * see it only as a null result.
 */
package com.ralsadex.smart_home.communication_lib.impl;

import android.util.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * When you want to use http communication, please get an instance of HttpCommunicationImpl.
 * This class is used to perform http communication with the server.
 *
 */
public class HttpCommunicationImpl {
	private final String TAG = "HttpCommunicationImpl";
	
	/**
	 * Created lazily by getInstance. The class keeps no per-request state, so one instance serves
	 * all calls.
	 */
	private static HttpCommunicationImpl httpCommunicationInstance = null;
	
	// URL of the find-password service.
	private final String urlFindPWD = "http://service.example/earcsservice/check.php?action=findPwd";
	
	private HttpCommunicationImpl() {}
	
	/**
	 * Get the instance of the class
	 * @return return the instance of the class {@link HttpCommunicationImpl}
	 */
	public static HttpCommunicationImpl getInstance() {
		// Creates the instance on first use only; later calls return the same object.
		if (httpCommunicationInstance == null)
			httpCommunicationInstance = new HttpCommunicationImpl();
		return httpCommunicationInstance;
	}
	
	/**
	 * Asks the server to recover the password of a user.
	 * 
	 * @param uName    the user's name
	 * @param eMail    the user's email
	 * @return         The return class is {@link FindPWDResult}
	 */
	public FindPWDResult findPwd(String uName, String eMail) {
		// Stays null unless a 200 reply is parsed, so null covers bad arguments, a non-200 status
		// and every caught exception.
		FindPWDResult result = null;
		if (uName == null || eMail == null) {
			return result;
		}
		
		HttpPost httpPost = new HttpPost(urlFindPWD);
		
		HttpParams httpParameters = new BasicHttpParams();  
        // These params limit only the connection phase, to 20000 ms, and are handed to the client
        // built below.
        HttpConnectionParams.setConnectionTimeout(httpParameters, 20000);
        
		List <NameValuePair> params = new ArrayList <NameValuePair> ();  
		params.add(new BasicNameValuePair("username", uName));  
		params.add(new BasicNameValuePair("useremail", eMail)); 
		
		HttpResponse httpResponse = null;
        HttpEntity httpEntity = null;  
        try {  
        	
            // Sends the two fields url-encoded in UTF-8 as the request body, e.g.
            // username=a&useremail=b.
            httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));  
            HttpClient httpClient = new DefaultHttpClient(httpParameters);  
            httpResponse = httpClient.execute(httpPost);  
            
            // Any other status, such as 404 or 500, leaves the body unread and the result null.
            if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {  

                httpEntity = httpResponse.getEntity();  
                
                String resStr = EntityUtils.toString(httpEntity);  
                
                Log.i(TAG, "resStr : " + resStr);
                
                result = parseJson(resStr);
            }  
        } catch (UnsupportedEncodingException e) {  
            e.printStackTrace();  
        } catch (ClientProtocolException e) {  
            e.printStackTrace();  
        } catch (IOException e) {   
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }  
		
		return result;
	}
	
	/**
	 * Expects a JSON object with an int status and string info and data. Returns null for null,
	 * empty or all-whitespace text.
	 */
	private FindPWDResult parseJson(String json) {
		
		FindPWDResult result = null;
		
		if (json == null || json.trim().equals("")) {
			return result;
		}
		
		JSONTokener parser = new JSONTokener(json);
		try {
			// A reply whose top-level value is not an object, for example an array, fails this
			// cast; the exception is caught below and result stays null.
			JSONObject jsonObject = (JSONObject) parser.nextValue();
			// Created before the reads, so if a key is missing or has the wrong type, the returned
			// object keeps defaults for the fields not yet read, e.g. status 0 with info and data
			// null.
			result = new FindPWDResult();
			result.status = jsonObject.getInt("status");
			result.info = jsonObject.getString("info");
			result.data = jsonObject.getString("data");
			// The UTF-8 round trip affects only the logged text; result.info keeps the string as
			// parsed.
			Log.i(TAG, "status : " + result.status + " , info : " + new String(result.info.getBytes("UTF-8")) + " , data : " + result.data);
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (Exception e) {
            e.printStackTrace();
        }
		
		return result;
	}
	
	/**
	 * Plain holder of the three values read from the reply; they are not checked in any way.
	 */
	public static class FindPWDResult {
		public int status ;
		public String info ;
		public String data ;
	}
}
