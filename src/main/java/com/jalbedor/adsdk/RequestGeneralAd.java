package com.jalbedor.adsdk;

import android.content.Context;
import android.text.TextUtils;

import com.jalbedor.adsdk.banner.BannerInformationCache;
import com.jalbedor.adsdk.data.ClickType;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RequestGeneralAd extends RequestAd<AdResponse>
{

	private String locationID;
	
	public RequestGeneralAd(String locationID)
	{
		this.locationID = locationID;
	}
	
	public RequestGeneralAd( InputStream is )
	{
		this.is = is;
		Log.d("Parse is null" + (this.is == null));
	}
	

	@Override
	AdResponse parse( String currentResponse, boolean fromescape, Context context ) throws RequestException
	{
		AdResponse result = null;
		JSONObject jsonReponse=null;
		try 
		{
			jsonReponse = new JSONObject(currentResponse)	;
		}
		catch(JSONException e1) 
		{
			e1.printStackTrace();
		}
			LogUtils.i("AD_LOG_TAG", "ad response json " + currentResponse) ;
		if(jsonReponse != null)
		{
			
			String responseAction = jsonReponse.optString("ResponseAction");
			if( responseAction != null && responseAction.equals("ra"))
			{
				LogUtils.i("AD_LOG_TAG", "ad start parse with third party") ;
				result = parseBannnerURLWithThirdParty(jsonReponse , context );
				//parse 3rd party
			}
			else 
			{
				LogUtils.i("AD_LOG_TAG", "ad start parse no third party") ;
				result =  parseBannerURL( jsonReponse , context );
			}
		}
		// save cache.
		if(result!=null &&  result.getSyncAfter() >0 )
		{
			LogUtils.i("AD_LOG_TAG", "save cache,syncAfter " + result.getSyncAfter()) ;
			BannerInformationCache.saveSyncAterTimeStamp(result.getSyncAfter(),  context); 
		}
		return result;
	}
	
	private AdResponse parseBannerURL( JSONObject jsonResponse ,Context context ) throws RequestException
	{
		AdResponse result = new AdResponse();
		try 
		{
			JSONObject adressJson = jsonResponse.optJSONObject("Detail");
			result.setIsShow(adressJson.optInt("IsShow"));
			result.setIsSmartShow(adressJson.optInt("IsSmartShow"));
			result.setUrl(adressJson.optString("Url"));
			result.setProverb(adressJson.optString("Proverb"));
			result.setSyncAfter(adressJson.optInt("SyncAfter"));
			result.setType(5);
			
			if( adressJson.optString("NavigateType").equals("InApp") )
			{
				result.setClickType(ClickType.INAPP);;
			}
			else
			{
				result.setClickType(ClickType.BROWSER);
			}
			
			result.setClickUrl("http://www.baidu.com");
			
			result.setCloseButtonLocation(adressJson.optString("CloseLocation"));
			result.setBannerHeight(adressJson.optInt("height"));
			result.setBannerWidth(adressJson.optInt("Width"));
			// web view activity settings
			JSONObject webActivityJSON = jsonResponse.optJSONObject("activity");
			if(webActivityJSON!=null){
				result.setWebViewActivityCloseButtonLocation(webActivityJSON.optString("CloseButtonLocation"));
				result.setWebViewActivityHasHead(webActivityJSON.optInt("IsHaveHead"));
			}
			
			
			
		}
		catch (Exception e) {
			throw new RequestException("Cannot parse Response", e);
		}
		catch (Throwable t) {
			throw new RequestException("Cannot read Response",t);
		}
		return result;
	}

	private AdResponse parseBannnerURLWithThirdParty( JSONObject jsonResponse ,Context context  ) throws RequestException
	{
		
        try 
        {
        	JSONObject jsonObject = jsonResponse.optJSONObject("Detail");
        	String backUrl = jsonObject.optString("backurl");
        	String method = jsonObject.optString("method");
        	
        	JSONArray array = jsonObject.optJSONArray("prms");
        	List<NameValuePair> nameValuePairs = new LinkedList<NameValuePair>();
        	
        	for (int i = 0 ; i < array.length() ; i++ )
			{
        		JSONObject jsonitem = array.getJSONObject(i);
			    String pname = jsonitem.optString("pname");
				String pvalue = jsonitem.optString("pvalue");
    			NameValuePair namevalue = new BasicNameValuePair(pname , pvalue);
    			nameValuePairs.add(namevalue);
			}
        	String uri = jsonObject.optString("url");  
        	HttpRequestBase httpRequest = null;

			if( method != null && method.equals("get"))
			{
				String query = "";
				if(nameValuePairs.size() > 0 )
				{
					query = "?" +URLEncodedUtils.format(nameValuePairs, "utf-8");
				}
				httpRequest = new HttpGet(uri+query);
				
			}
			else	if( method != null && method.equals("post") )
			{
				httpRequest = new HttpPost(uri);
				((HttpPost) httpRequest).setEntity(new UrlEncodedFormEntity(nameValuePairs));
			}
			DefaultHttpClient httpClient = new DefaultHttpClient();
			HttpConnectionParams.setSoTimeout(httpClient.getParams(), 10000);
			HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 10000);
			
			HttpResponse httpResponse = httpClient.execute(httpRequest);
			// read out reponse 
            BufferedInputStream bis = new BufferedInputStream( httpResponse.getEntity().getContent() );
            
            ByteArrayOutputStream bais = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int size;
            while ( (size = bis.read(buffer) ) > 0)
            {
            	bais.write(buffer, 0, size);
            }
            byte[]  result = bais.toByteArray();
            String thridPartyURL = new String(result, "utf-8");
            
            bais.close();
			// read out 3rd party
			
            	LogUtils.i("AD_LOG_TAG", "third party response" + thridPartyURL ) ;
            if(! TextUtils.isEmpty(thridPartyURL))
            {
                httpRequest = new HttpPost(backUrl);
            	List<NameValuePair> parameters = new ArrayList<NameValuePair>();  
            	parameters.add(new BasicNameValuePair("ra", thridPartyURL));
            	((HttpPost)httpRequest).setEntity(new UrlEncodedFormEntity(  
                    parameters, HTTP.UTF_8));  
            	
            	HttpProtocolParams.setUserAgent(httpClient.getParams(), Util.getDefaultUserAgentString( context ) +"||" + Util.APP_KEY + "||" + this.locationID);
            	
    			httpResponse = httpClient.execute(httpRequest);
                bis = new BufferedInputStream( httpResponse.getEntity().getContent() );
                bais = new ByteArrayOutputStream();
                buffer = new byte[1024];
                while ( ( size = bis.read(buffer) ) > 0)
                {
                	bais.write(buffer, 0, size);
                }
                
                result = bais.toByteArray();
                String thridPartyResponseJSONString = new String(result, "utf-8");
                LogUtils.i("AD_LOG_TAG", "third party response uploaded result" + thridPartyResponseJSONString ) ;
                bais.close();
                JSONObject thridPartyResponseJSON = new JSONObject( thridPartyResponseJSONString );
                
                return parseBannerURL(thridPartyResponseJSON , context);
            }
		}
        catch (Exception e) 
        {
        	
			throw new RequestException("Cannot parse Response", e);
		}
		catch (Throwable t) 
        {
			throw new RequestException("Cannot read Response", t);
		}
		return null;
	}
	

	@Override
	AdResponse parseTestString() throws RequestException
	{
		return null;
	}
}
