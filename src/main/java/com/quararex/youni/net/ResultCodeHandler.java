/*
 * Reads only the integer resultCode from a JSON response body, and rethrows any parse error as an
 * HttpException.
 */
package com.quararex.youni.net;

import com.quararex.youni.http.HttpException;
import com.quararex.youni.http.BaseResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class ResultCodeHandler extends BaseResponse {
    /**
     * Stays -1 until a body has been parsed successfully.
     */
    private int resultCode = -1;

    public final int getResultCode() {
        return resultCode;
    }

    @Override
	public final void begin() {
	}

    @Override
    public final void parseBody(String body) throws HttpException {
        try {
            String json = stripControlChars(body);
            JSONObject o = new JSONObject(json);
            // A missing key lands in the catch, which leaves resultCode at -1 before the exception
            // is thrown.
            resultCode = o.getInt("resultCode");
        } catch (JSONException e) {
            e.printStackTrace();
            throw new HttpException(e);
        }
    }
}
