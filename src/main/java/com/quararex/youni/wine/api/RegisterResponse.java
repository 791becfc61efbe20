/*
 * Parses a registration reply into a single private resultCode and rethrows any JSON problem as
 * HttpException. toString prints the code, and no getter exposes it.
 */
package com.quararex.youni.wine.api;

import org.json.JSONException;
import org.json.JSONObject;

import com.quararex.youni.http.HttpException;
import com.quararex.youni.http.BaseResponse;

/**
 * 注册接口返回
 */
public class RegisterResponse extends BaseResponse {

    private static final long serialVersionUID = 1L;

    // ///////////////////
    // response fields //
    // ///////////////////
    private int resultCode = -1;

    public RegisterResponse() {
    }

    @Override
    public final void begin() {
    }

    @Override
    public final void parseBody(final String entity) 
    throws HttpException {
        // Stripping happens outside the try, so anything it throws is not wrapped in
        // HttpException.
        String cutEntity = stripControlChars(entity);
        try {
            JSONObject json = new JSONObject(cutEntity);
            resultCode = json.getInt("resultCode");
        } catch (JSONException e) {
            e.printStackTrace();
            throw new HttpException(e);
        }
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        // The label reads "RegRespMessage", not the class name. For example, a parsed 0 prints
        // "RegRespMessage [resultCode=0]".
        builder.append("RegRespMessage [resultCode=").append(resultCode)
                .append("]");
        return builder.toString();
    }
}
