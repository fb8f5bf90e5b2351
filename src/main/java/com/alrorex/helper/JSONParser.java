/*
 * Fetches a URL and parses the response body into a JSONObject. For POST, a non-null params list
 * is extended with device, app and version fields and encoded into the query string, not the
 * request body. Any failure while connecting, reading or parsing yields null. The connection lives
 * in a field shared across calls and is disconnected at the end of each request.
 */
package com.alrorex.helper;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONParser {
	
	
	static final HostnameVerifier DO_NOT_VERIFY = new HostnameVerifier() {
		@Override
		public boolean verify(String hostname, SSLSession session) {
			return true;
		}
	};

	/**
	 * Holds the connection of the latest request until closePreviousConnection disconnects it.
	 */
	private HttpURLConnection http=null;
	
	public JSONObject makeHttpRequest(String url, String method,List<NameValuePair> params) {
		
 
        String json = "";
        InputStream is = null;
		try{
 
            if("POST".equals(method)){
            	if(params!=null){
            		// These entries are added to the caller's own list, so reusing that list
            		// repeats them.
            		params.add(new BasicNameValuePair("device",Config.DEVICE_ID));
        	    	params.add(new BasicNameValuePair("app",Config.APP));
        	    	params.add(new BasicNameValuePair("version",Config.VERSION_CODE+""));
        	    	if(Config.PRINT_LOG) params.add(new BasicNameValuePair("debugtest","YES"));
        	    	// For example, an existing "a=1" entry becomes
        	    	// url?a=1&device=…&app=…&version=….
        	    	url=url+"?"+ URLEncodedUtils.format(params,"utf-8");

            	}

                Util.shared().printLog("JSONParser: ",url);

                URL u=new URL(url);
                if(u.getProtocol().toLowerCase().equals("https")){
					http=(HttpsURLConnection) u.openConnection();
				}else{
					http=(HttpURLConnection) u.openConnection();
				}
				// If this throws, for example on an HTTP error status, is becomes null and the
				// read below fails.
				is=http.getInputStream();
				
            }
        }
		catch(Exception e){
        	e.printStackTrace();
        	is = null;
        }
		
		try
        {
		    // The body is decoded as UTF-8. readLine strips line endings, so a newline is
		    // appended back.
		    BufferedReader reader = new BufferedReader(new InputStreamReader(is, "utf-8"), 8);
		    StringBuilder sb = new StringBuilder();
		    String line = null;
		    while ((line = reader.readLine()) != null)
		    {
		        sb.append(line + "\n");
		    }
		    is.close();
		    json = sb.toString();
        }
		catch(Exception e){
			Util.shared().printLog("Buffer Error@JSONParser", "Error converting result "+e.toString());
		}
		
		JSONObject jObj = null;
        try {
        	// An empty or non-JSON body throws JSONException here, and jObj stays null.
        	jObj = new JSONObject(json);
		} catch (JSONException e) {}
        
        this.closePreviousConnection();
		return jObj;
	}

	public void closePreviousConnection(){
		try {
			// Before any request http is null; the resulting exception is swallowed.
			http.disconnect();
		}catch(Exception e){

		}
	}
}
