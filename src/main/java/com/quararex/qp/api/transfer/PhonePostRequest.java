package com.quararex.qp.api.transfer;

import com.quararex.qp.api.http.HttpRequest;
import com.quararex.qp.api.http.HttpResult;
import com.quararex.qp.api.http.JsonResult;

import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;

/**
 * Sends params as a URL-encoded form body, with the phone number carried in the query string.
 */
public final class PhonePostRequest extends HttpRequest {
    private HashMap params;
    private String path;
    private String phone;

	@Override
	public HttpResult createErrorResult(int errorCode) {
		return new JsonResult(errorCode);
	}
	
	
     public PhonePostRequest(HashMap params, String path, String method, String phone) {
       this.params = params;
       this.path = path;
       this.phone = phone;
       this.method = method;
   }
	
	@Override
    public String getUrl(){
        // The phone is appended as is, so callers must URL-encode it first.
        return path+"?phone="+phone;
    }
    
    @Override
    public HttpEntity getBody() throws Exception {
         List<NameValuePair> nameValuePairs = toNameValuePairs(params);
         // UrlEncodedFormEntity without a charset encodes the form as ISO-8859-1.
         return new UrlEncodedFormEntity(nameValuePairs);
    }
}
