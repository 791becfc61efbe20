package com.quararex.youni.net;

import com.quararex.youni.http.HttpException;
import com.quararex.youni.http.BaseResponse;

import org.json.JSONObject;

/**
 * 返回结果中只包含一个码的response基类
 * 
 * @see #getResultCode()
 * @see #parseBody(String)
 */
public class SimpleResultResponse extends BaseResponse {
    private int resultCode = -1;
    
    public final int getResultCode() {
        return resultCode;
    }
    
    /**
     * Does nothing on purpose, and subclasses cannot override it.
     */
    @Override
    public final void begin() {
    }
    
    @Override
    public final void parseBody(final String body) throws HttpException {
        final String cleaned = stripControlChars(body);
        try {
            final JSONObject json = new JSONObject(cleaned);
            resultCode = json.getInt("resultCode");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
