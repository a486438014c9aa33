/*
 * Resolves a device name to its info record over HTTP and pulls seven fields out of the returned
 * XML. setVideoInfo fetches the raw reply into the shared netInfo field. getVideoInfo then parses
 * that field and returns the shared eVideoInfo array, so the two must be called in that order.
 * HttpGet tries a primary lookup URL and, under the rules below, a second host. getDeviceList and
 * makeItem walk the XML and fill the array by tag name.
 */
package com.torbenix.p2p;

import android.util.Log;
import android.util.Xml;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.xmlpull.v1.XmlPullParser;

public class getEVideoConn {
	/**
	 * Raw reply from the last setVideoInfo call, or null if that lookup failed.
	 */
	static String netInfo;
	/**
	 * Slots: status 0, ip 1, webport 2, dataport 3, deviceSN 4, p2psupport 5, p2pid 6. It is
	 * replaced with a fresh array for each DeviceInfo element parsed.
	 */
	private static String[] eVideoInfo;
	
	public static String HttpGet(String id)
	{

		String result = null;
		String[]  url=new String[2];
		
		// The name is split at the first dot only, so "abc.dvripc.cn" gives pre "abc" and last
		// "dvripc.cn".
		int nID = id.indexOf(".");
		String pre;
		String last;
		boolean needAgain = false;
		if(nID != -1)
		{
			pre = id.substring(0, nID);
			last = id.substring(nID+1);
			if(last.equals("dvripc.cn"))
			{
				url[0] = "http://dvsinfo.dvripc.cn/getdevinfo.aspx?name=" +pre;
				url[1] = "http://dvsinfo.dvripc.net/getdevinfo.aspx?name="+pre;
				
			}else if(last.equals("dvripc.net")){
				url[0] = "http://dvsinfo.dvripc.net/getdevinfo.aspx?name=" +pre;
				url[1] = "http://dvsinfo.dvripc.cn/getdevinfo.aspx?name="+pre;
				
			}else{
				url[0] = "http://dvsinfo."+last+"/getdevinfo.aspx?name=" +pre;
				url[1] = "";
				
			}
		}else{
			// Without a dot, the .cn host is tried first and the .net host second. needAgain is
			// set only on this path.
			pre = id;
			url[0] = "http://dvsinfo.dvripc.cn/getdevinfo.aspx?name=" + id;
			url[1] = "http://dvsinfo.dvripc.net/getdevinfo.aspx?name="+ id;
			needAgain = true;
		}
		
		Log.e("", "域名头:" + pre);
		Log.e("", "url1" + url[0]);
		Log.e("", "url2" + url[1]);
		
		HttpGet httpRequest01 = new HttpGet(url[0]);
		HttpGet httpRequest02 = new HttpGet(url[1]);
		int whichDNS = 0; //是测试的第几台DNS服务器
		HttpResponse httpResponse;
		try {
			HttpParams httpParams = new BasicHttpParams(); 
	        //连接超时 
	        HttpConnectionParams.setConnectionTimeout(httpParams, 20000); 
	        //读取超时 
	        HttpConnectionParams.setSoTimeout(httpParams,20000); 
	        HttpClient httpClient = new DefaultHttpClient(httpParams);
	        
			// Returns null when the name has a dot but the first request throws, even if url[1] is
			// set. Only the no-dot path retries after an exception.
			httpResponse = httpClient.execute(httpRequest01);
			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) 
			{
				//连接成功
				result = EntityUtils.toString(httpResponse.getEntity());
				Log.e("", "http response succ:" +result);
			} else {
				// 第一台DNS服务器连接失败,尝试第二台DNS服务器
				whichDNS = 1;
				// A non-200 status falls back whenever a second URL exists, whatever needAgain
				// says.
				if (url[1].length() == 0) {
					return null;
				}
				httpResponse = httpClient.execute(httpRequest02);
				if (httpResponse.getStatusLine().getStatusCode()==HttpStatus.SC_OK) {
					result = EntityUtils.toString(httpResponse.getEntity());
					Log.e("", "http response succ:" +result);
				}else{
					return null;
				}
			}
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			//连接第一台DNS服务器失败,尝试第二台
			
			if (whichDNS == 0 && needAgain) {
				try {
					HttpParams httpParams = new BasicHttpParams(); 
			        //连接超时 
			        HttpConnectionParams.setConnectionTimeout(httpParams, 20000); 
			        //读取超时 
			        HttpConnectionParams.setSoTimeout(httpParams, 20000); 
			          
			        HttpClient httpClient = new DefaultHttpClient(httpParams);	
					httpResponse = httpClient.execute(httpRequest02);
					if (httpResponse.getStatusLine().getStatusCode()==HttpStatus.SC_OK) {
						result = EntityUtils.toString(httpResponse.getEntity());
						Log.e("", "http response succ:" +result);
					}else{
						return null;
					}
				} catch (Exception e2) {
					return null;
				}
			}else{
				return null;
			}
		} catch (ClientProtocolException e) {
			if (whichDNS == 0&&needAgain) {
				try {
					HttpParams httpParams = new BasicHttpParams(); 
			        //连接超时 
			        HttpConnectionParams.setConnectionTimeout(httpParams, 20000); 
			        //读取超时 
			        HttpConnectionParams.setSoTimeout(httpParams, 20000); 
			          
			        HttpClient httpClient = new DefaultHttpClient(httpParams);
					httpResponse = httpClient.execute(httpRequest02);
					if (httpResponse.getStatusLine().getStatusCode()==HttpStatus.SC_OK) {
						result = EntityUtils.toString(httpResponse.getEntity());
						Log.e("", "http response succ:" +result);
					}else{
						return null;
					}
				} catch (Exception e2) {
					return null;
				}
			}else{
				return null;
			}
		} catch (IOException e) {
			if (whichDNS == 0 && needAgain) {
				try {
					HttpParams httpParams = new BasicHttpParams(); 
			        //连接超时 
			        HttpConnectionParams.setConnectionTimeout(httpParams, 20000); 
			        //读取超时 
			        HttpConnectionParams.setSoTimeout(httpParams, 20000); 
			          
			        HttpClient httpClient = new DefaultHttpClient(httpParams);
					
					httpResponse = httpClient.execute(httpRequest02);
					if (httpResponse.getStatusLine().getStatusCode()==HttpStatus.SC_OK) {
						result = EntityUtils.toString(httpResponse.getEntity());
						Log.e("", "http response succ:" +result);
					}else{
						return null;
					}
				} catch (Exception e2) {
					return null;
				}
			}else{
				return null;
			}
		}
		// result is non-null here, because every failure path has already returned null. Only
		// carriage returns are removed, so "a\r\nb" becomes "a\nb".
		result = result.replace("\r", "");
		return result;
	}
	
	/**
	 * Any parse error, including a null xml, is swallowed, and eVideoInfo is left as it was. When
	 * several DeviceInfo elements occur, the last one processed wins.
	 */
	public static void getDeviceList(String xml){
		  try {
			 XmlPullParser parser = Xml.newPullParser();
			 parser.setInput(new StringReader(xml));
			 int eventType = parser.getEventType();  
			 while (eventType != XmlPullParser.END_DOCUMENT){  
				 switch (eventType) {  
				 case XmlPullParser.START_DOCUMENT:
				 
					 	break;
				 
				 
				 case XmlPullParser.START_TAG:  
					if (parser.getName().equals("DeviceInfo")) {
						makeItem(parser);		
					}
					break;
				 case XmlPullParser.END_TAG:
					
					break;
				 }
				 eventType = parser.next(); 
			 }
			
		} catch (Exception e) {
		}
	}
	private static void makeItem(XmlPullParser parser) {
		try {
			// Steps past the DeviceInfo start tag so the loop begins at its first child or text.
			parser.next();
			
			eVideoInfo = new String[7];
		// reads child elements until the closing DeviceInfo tag
		while (true){
			String enterId = "";
	
				switch(parser.getEventType()){
				case XmlPullParser.START_TAG:
					String start_tag = parser.getName();

					// Moves onto the element's text. If the element is empty, getText reads from
					// the end tag instead.
					parser.next();
					
					if (start_tag.equals("status")) {
						enterId = parser.getText();
						eVideoInfo[0] = enterId;
					}else if (start_tag.equals("ip")) {
						enterId = parser.getText();
						eVideoInfo[1] = enterId;
					}else if (start_tag.equals("webport")) {
						enterId = parser.getText();
						eVideoInfo[2] = enterId;
					}else if (start_tag.equals("dataport")) {
						enterId = parser.getText();
						eVideoInfo[3] = enterId;
					}else if (start_tag.equals("deviceSN")) {
						enterId = parser.getText();
						eVideoInfo[4] = enterId;
					}else if (start_tag.equals("p2psupport")) {
						enterId = parser.getText();
						eVideoInfo[5] = enterId;
					}else if (start_tag.equals("p2pid")) {
						enterId = parser.getText();
						eVideoInfo[6] = enterId;
					}
					
					// Logs an empty string for tags that are not in the list.
					Log.e("", "" + enterId);
					break;
				case XmlPullParser.END_TAG:
					// Only the closing DeviceInfo tag ends the item. Other end tags are skipped.
					if (parser.getName().equals("DeviceInfo")) {
						return;
					}
					break;
				}
				// After a child's start tag this next() passes over its text, so the child's end
				// tag is reached on a later turn. Slots for children that never appear stay null.
				parser.next();
			}
		} catch (Exception e) {
			
		}
}
	
	public static boolean setVideoInfo(String url){
		// Cleared first so that a failed lookup never leaves an older reply in place.
		netInfo = null;
		netInfo = HttpGet(url);
		
		if (netInfo != null) {
			return true;
		}
		
		return false;
	}
	
	public static String[] getVideoInfo(){
		// Reparses netInfo on every call. If the last lookup failed, the returned array comes from
		// an earlier parse, or is null.
		getDeviceList(netInfo);
		return eVideoInfo;
	}
	
	/**
	 * Keeps empty pieces and a trailing one. For example, "a,,b" split on "," gives ["a","","b"],
	 * and "a," gives ["a",""]. Returns null if either argument is null.
	 */
	public static String[] split(String str, String splitsign)
    {
        int index;
        if (str == null || splitsign == null)
            return null;
        ArrayList al = new ArrayList();
        while ((index = str.indexOf(splitsign)) != -1)
        {
            al.add(str.substring(0, index));
            str = str.substring(index + splitsign.length());
        }
        al.add(str);
        return (String[]) al.toArray(new String[0]);
    }
}
