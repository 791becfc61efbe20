/*
 * Parses a like reply into public fields. resultCode is always read and likeCount only when
 * resultCode is 0. Errors are printed and swallowed, leaving resultCode at -1 or likeCount at 0.
 */
package com.quararex.youni.wine.api;

import org.json.JSONException;
import org.json.JSONObject;

import com.quararex.youni.http.HttpException;
import com.quararex.youni.http.BaseResponse;

public class LikeResponse extends BaseResponse {
    
    private static final long serialVersionUID = 1L;

    /**
     * 错误码
     */
    public int resultCode = -1;
    
    /**
     * 资源被加红心的总数
     */
    public int likeCount;
    
    public LikeResponse() {
        super();
    }

    @Override
    public final void begin() {
    }

    @Override
    public final void parseBody(final String entity) 
    throws HttpException {
        try {
            final String cutEntity = stripControlChars(entity);
            JSONObject json = new JSONObject(cutEntity);
            resultCode = json.getInt("resultCode");
            if (resultCode == 0) {
                // A missing "likeCount" throws after resultCode is already 0. The reply then reads
                // as success with a likeCount of 0.
                likeCount = json.getInt("likeCount");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
