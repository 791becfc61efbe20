package com.quararex.youni.wine.modules.publish;

import android.content.Context;
import android.text.TextUtils;

import com.quararex.youni.http.HttpUtils;
import com.quararex.youni.AppContext;
import com.quararex.youni.attachment.AttachmentPaths;
import com.quararex.youni.jni.AppInfo;
import com.quararex.youni.security.SecurityManager;
import com.quararex.youni.utils.AccountUtils;
import com.quararex.youni.utils.CryptoUtils;
import com.quararex.youni.utils.FileUtils2;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * A static helper with no fields; its one method does the whole write, upload and parse sequence.
 */
public final class WineTextUploader {
    
    /**
     * Returns null when the text is null, the file write fails, the array is empty, no entry
     * matches, or a caught exception interrupts the request or parsing.
     */
    public static String uploadTextAndGetUrl(Context context, String text) {
        String url = null;
        String textFileKey = null;
        if (text != null) {
            // The file name is the bit pattern of a random double in hex plus ".txt", for
            // example "3fe8000000000000.txt" for 0.75; it is not guaranteed to be unique.
            textFileKey = String.valueOf(Long.toHexString(Double.doubleToLongBits(Math.random())) + ".txt");
            if (!FileUtils2.writeText(text, textFileKey, AttachmentPaths.textDir)) {
                // Clearing the key here is what makes the check below return before any network
                // work.
                textFileKey = null;
            }
        }
        
        // Null text or a failed write returns null with no request made.
        if (textFileKey == null) 
            return url;
        
        HttpParams httpParameters = new BasicHttpParams();
        // Connect and read timeouts are each 30 seconds.
        HttpConnectionParams.setConnectionTimeout(httpParameters, 30000);
        HttpConnectionParams.setSoTimeout(httpParameters, 30000);
        HttpClient httpClient = new DefaultHttpClient(httpParameters);
        HttpContext localContext = new BasicHttpContext();
        HttpPost request = new HttpPost(HttpUtils.serverUrl("https://img.upload.example/isms/add"));
        String s = "";
        String phone = AccountUtils.getSelfPhoneNumber();
        // Without a phone number the "s" signature field is sent empty.
        if (phone != null && !TextUtils.isEmpty(phone)) {
            s = CryptoUtils.encodeHex(CryptoUtils.signWithLabel(AppInfo.getAppLabel(AppContext.getInstance()), phone.getBytes()));
        }
        
        MultipartEntity entity = new MultipartEntity();
        try {
            // With no stored token the "token" part is left out entirely rather than sent empty.
            String token = SecurityManager.getStoredToken();
            if (token != null) {
                entity.addPart("token", new StringBody(token));
            }
            entity.addPart("s", new StringBody(s));
            entity.addPart("r", new StringBody(""));
            // The file is reopened from the same directory and key used by the write above, so
            // both must stay in step.
            entity.addPart("sms", new FileBody(new File(AttachmentPaths.textDir, textFileKey)));
            entity.addPart("type", new StringBody("wine"));
            request.setEntity(entity);
            HttpResponse response = null;
            try {
                // The status code is read but never checked, so an error body is still parsed as
                // JSON.
                response = httpClient.execute(request, localContext);

                StatusLine statusLine = response.getStatusLine();
                int statuscode = statusLine.getStatusCode();

                String result = EntityUtils.toString(response.getEntity());
                
                try {
                    
                    JSONArray jsonArray = new JSONArray(result);
                    if (jsonArray.length() == 0) { 
                        return url;
                    }
                    int count = jsonArray.length();
                    for (int i = 0; i < count; i++) {
                        // An entry without an "s" key makes getString throw JSONException, which
                        // ends the loop with url still null unless an earlier entry matched.
                        String candidate = jsonArray.getJSONObject(i).getString("s");
                        if (candidate.startsWith("http://")) {
                            url = candidate;
                            break;
                        }
                    }
                    
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
                
            } catch (ClientProtocolException e) {
                e.printStackTrace();
                
            } catch (IOException e) {
                e.printStackTrace();
            }
            
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } finally {
            // This runs on every exit from the try, including the early return on an empty array,
            // so connections are released each time.
            httpClient.getConnectionManager().shutdown();
        }
        
        return url;
    }
    
}
