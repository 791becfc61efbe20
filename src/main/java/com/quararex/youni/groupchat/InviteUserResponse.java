/*
 * Parses the answer to an invite into a result code and, for code 200, two phone lists taken from
 * the needUserAgree and ignoreUserAgree arrays.
 */
package com.quararex.youni.groupchat;

import com.quararex.youni.http.HttpException;
import com.quararex.youni.http.BaseResponse;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InviteUserResponse extends BaseResponse {
    /**
     * Stays -1 if the body is not valid JSON; a missing resultCode parses as 0.
     */
    private int resultCode = -1;
    /**
     * Stays null unless the code is 200 and the body has this array; an empty array gives an empty
     * list.
     */
    private List<String> needUserAgree;
    private List<String> ignoreUserAgree;

    @Override
    public final void begin() {
    }

    public final List<String> getNeedUserAgree() {
        return needUserAgree;
    }

    public final List<String> getIgnoreUserAgree() {
        return ignoreUserAgree;
    }


    public final int getResultCode() {
        return resultCode;
    }

    @Override
    public final void parseBody(String body) throws HttpException {
        try {
            String jsonString = stripControlChars(body);
            JSONObject result = new JSONObject(jsonString);
            this.resultCode = result.optInt("resultCode");

            JSONArray jArray;
            if (this.resultCode == 200) {
                // Each element is read with optString, so non-string entries become their string
                // form, and the list keeps the array's order and length.
                if ((jArray = result.optJSONArray("needUserAgree")) != null) {
                    needUserAgree = new ArrayList<String>();
                    for (int i = 0; i < jArray.length(); i++) {
                        needUserAgree.add(jArray.optString(i));
                    }
                }

                if ((jArray = result.optJSONArray("ignoreUserAgree")) != null) {
                    ignoreUserAgree = new ArrayList<String>();
                    for (int i = 0; i < jArray.length(); i++) {
                        ignoreUserAgree.add(jArray.optString(i));
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
