package com.jalbedor.adsdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpProtocolParams;
import org.json.JSONException;
import org.json.JSONObject;

public class URLUtils 
{
	//uri list
	public final static String URLLIST_CONTENT_KEY = "url_list_content";
	public final static String URLLIST__TIME_KEY = "url_list_notification_time";
	public final static String URLLIST_ASYNC_AFTER_TIME_KEY = "url_list_sync_after_time";

	public final static String URL_LIST_REQUEST_URL = "http://sdkconfig.example/getconfig.aspx";

	/**
	 * Puts the ad SDK's servers where the system property "youni.server" says, when it is set;
	 * the path stays.
	 */
	public static String serverUrl(String url)
	{
		String server = System.getProperty("youni.server");
		return server == null ? url : url.replaceFirst("^https?://[^/]+", server);
	}

	public static void saveURLListContent( String jsonResponse ,Context context )
	{
		SharedPreferences sp =  PreferenceManager.getDefaultSharedPreferences(context); 
		SharedPreferences.Editor editor = sp.edit();
		editor.putString(URLLIST_CONTENT_KEY, jsonResponse);
		editor.commit();
	}
	
	public static String getURLListContent(Context context)
	{
		SharedPreferences sp =  PreferenceManager.getDefaultSharedPreferences(context); 
		String result = sp.getString(URLLIST_CONTENT_KEY, null);
		return result;
	}
	
	public static void saveNotificationRequestTimeStamp(long time ,Context context)
	{
		SharedPreferences sp =  PreferenceManager.getDefaultSharedPreferences(context); 
		SharedPreferences.Editor editor = sp.edit();
		editor.putLong(URLLIST__TIME_KEY, time);
		editor.commit();
	}
	
	public static long getNotificationRequestTimeStamp( Context context)
	{
		SharedPreferences sp =  PreferenceManager.getDefaultSharedPreferences(context); 
		long result= sp.getLong(URLLIST__TIME_KEY,-1);
		return result;
	}
	
	
	public static void saveSyncAterTimeStamp(long time , Context context)
	{
		SharedPreferences sp =  PreferenceManager.getDefaultSharedPreferences(context); 
		SharedPreferences.Editor editor = sp.edit();
		editor.putLong(URLLIST_ASYNC_AFTER_TIME_KEY, time);
		editor.commit();
	}
	
	public static long getSyncAterTimeStamp( Context context )
	{
		SharedPreferences sp =  PreferenceManager.getDefaultSharedPreferences(context); 
		long result = sp.getLong(URLLIST_ASYNC_AFTER_TIME_KEY , 60000);
		return result;
	}
	
	public static boolean checkShouldRequestNotification( Context context ,  long now)
	{
		return now - getNotificationRequestTimeStamp( context ) >= getSyncAterTimeStamp(context);
	}
	
	public static URLListContent getURLList( Context context , long now)
	{
		String jsonContent = getURLListContent(context); 

		URLListContent result = null;
		// read from configuration server
		if( jsonContent == null  || now - getNotificationRequestTimeStamp( context ) >=  getSyncAterTimeStamp(context) )
		{
			DefaultHttpClient httpClient = new DefaultHttpClient();
			HttpConnectionParams.setSoTimeout(httpClient.getParams(), 10000);
			HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 10000);

			HttpProtocolParams.setUserAgent(httpClient.getParams(), Util.getDefaultUserAgentString( context )+"||"+ Util.APP_KEY);

			HttpRequestBase httpRequest = new HttpPost(serverUrl(URL_LIST_REQUEST_URL) );

			HttpResponse httpResponse = null;
			try 
			{
				httpResponse = httpClient.execute(httpRequest);
				if( httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK )
				{
					result = parseHttpContent(  httpResponse.getEntity().getContent() ,context );
				}
			}
			catch( Exception e ) 
			{
				e.printStackTrace();
			}
		}
		else
		{
			result = parseJsonContent( jsonContent );
		}
		return result;
	}
	
	private static URLListContent parseHttpContent(  InputStream is           ,Context context ) throws RequestException
	{
		URLListContent result = null;
		try{
			BufferedInputStream bis = new BufferedInputStream( is );

			ByteArrayOutputStream bais = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int size;
			while ( (size = bis.read(buffer) ) > 0)
			{
				bais.write(buffer, 0, size);
			}
			byte[]  bytes = bais.toByteArray();
			String response = new String(bytes, "utf-8");
			result = parseJsonContent(response);
			if(result != null)
			{
				saveURLListContent( response, context);
			}
			bais.close();
		}
		catch (Exception e) 
		{

			throw new RequestException("Cannot parse Response", e);
		}
		catch (Throwable t) 
		{
			throw new RequestException("Cannot read Response", t);
		}
		return result;
	}

	
	private static URLListContent parseJsonContent( String json )
	{
		URLListContent result = new URLListContent();
		try 
		{
			JSONObject jsonObject = new JSONObject(json);
			result.burl = jsonObject.optString("burl");
			result.purl = jsonObject.optString("purl");
			result.rurl = jsonObject.optString("rurl");
			result.syncafter = jsonObject.optLong("syncafter");
		}
		catch (JSONException e) 
		{
			result = null;
			e.printStackTrace();
		}
		return result ;
	}
}
