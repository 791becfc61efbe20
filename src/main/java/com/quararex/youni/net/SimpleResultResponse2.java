/*
 * Reads only resultCode from a JSON reply, rethrowing malformed JSON or a missing code as
 * GroupChatException.
 */
package com.quararex.youni.net;

import com.quararex.youni.exception.GroupChatException;

import org.json.JSONException;
import org.json.JSONObject;

public final class SimpleResultResponse2 extends ApiMessage {
    private int resultCode;

    public final int getResultCode() {
        return resultCode;
    }

    @Override
    public final void parseResponse(String jsonData) throws GroupChatException {
        try {
            // The text is parsed as given, with no stripControlChars step before it.
            final JSONObject o = new JSONObject(jsonData);
            resultCode = o.getInt("resultCode");
        } catch (JSONException e) {
            throw new GroupChatException(e);
        }
    }

}
