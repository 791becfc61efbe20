package com.jalbedor.adsdk;

import android.content.Context;

import com.jalbedor.adsdk.banner.BannerInformationCache;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpProtocolParams;

/**
 * 请求广告的模板方法
 */
public abstract class RequestAd<T> {
	/**
	 * 注入数据
	 */
	InputStream is;
	
	/**
	 * 发送请求到服务器。 
	 * @throws RequestException 
	 */
	public T sendRequest(final AdRequest request, Context context) throws RequestException {
		// Injected test data in is replaces all network and cache use.
		if(is == null){
			Log.d("Parse Real");
			String bannerInformation = BannerInformationCache.getBannerInformation(context);
			LogUtils.i(LogUtils.ADTAG, "start to send Request");
			// A cached banner is reused unless missing or the cache says a new request is due at
			// the current time.
			if(bannerInformation == null || BannerInformationCache.checkShouldRequestBanner(context, System.currentTimeMillis())){
				String urlString = request.getRequestURL();
				LogUtils.i(LogUtils.ADTAG, "Ad RequestPerform HTTP Url: " + urlString);

				DefaultHttpClient httpClient = new DefaultHttpClient();
				HttpConnectionParams.setSoTimeout(httpClient.getParams(), 10000);// 读取超时
				HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 10000);// 连接超时

				// User agent carries agent, app key and location ID joined by "||".
				HttpProtocolParams.setUserAgent(httpClient.getParams(), request.getUserAgent()+"||"+request.getAppKey()+"||"+request.getLocationID());		
				HttpPost httppost = new HttpPost(urlString);	
				try {
					List<NameValuePair> params = new ArrayList<NameValuePair>();
					params.add(new BasicNameValuePair("requestJson", request.getRequestBody()));
					httppost.setEntity(new UrlEncodedFormEntity(params));
					HttpResponse httpResponse = httpClient.execute(httppost);
					int status = httpResponse.getStatusLine().getStatusCode();
					// Any status other than 200 becomes a RequestException.
					if (status != HttpStatus.SC_OK){
						throw new RequestException("Server Error. Response code:" + status);
					}

					BufferedInputStream reader = new BufferedInputStream(httpResponse.getEntity().getContent());
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					byte[] temp = new byte[1024];			
					int n = -1;
					// Reads until read returns 0 or -1, collecting the whole body in 1024-byte
					// chunks.
					while((n = reader.read(temp)) > 0){
						baos.write(temp, 0, n);
					}
					reader.close();
					byte[] result = baos.toByteArray();
					String content =  new String(result, "utf-8");
					baos.close();
					
					T t = parse(content, request.isVideoRequest(), context);
					// Only a response that parsed to an ad is cached with its time, so an empty
					// reply never replaces a good cache entry.
					if(t != null){
						BannerInformationCache.saveBannerInformation(content, context);
						BannerInformationCache.saveBannerInformationTimeStamp(System.currentTimeMillis(), context);
					}
					return t;
				} catch (RequestException e) {
					throw e;
				} catch (ClientProtocolException e) {
					throw new RequestException("Error in HTTP request", e);
				} catch (IOException e) {
					throw new RequestException("Error in HTTP request", e);
				} catch (Throwable e) {
					throw new RequestException("Error in HTTP request", e);
				} finally {
					httpClient.getConnectionManager().shutdown();
				}
			}
			LogUtils.i(LogUtils.ADTAG, "got cache,not send Request");
			// Cached content is parsed for the request's type, as a fresh response is.
			return parse(bannerInformation, request.isVideoRequest(), context);
		}else{
			LogUtils.i(LogUtils.ADTAG, "Parse Injected");
			return parseTestString();
		}
	}
	/**
	 * 解析请求后返回的响应体。
	 * @param content
	 * @param isVideoRequest
	 * @param context
	 * @return Ad 如果没有广告，那么返回null
	 */
	abstract T parse(String content, boolean isVideoRequest, Context context) throws RequestException;
	
	/**
	 * 解析注入的测试数据
	 * @return
	 * @throws RequestException
	 */
	abstract T parseTestString() throws RequestException;
}
