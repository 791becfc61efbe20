/*
 * Parses a backup server reply into an error code and message, then hands the whole JSON object to
 * an optional JsonParser for the rest of the payload. The code stays -1 and the message null until
 * parseResponse succeeds.
 */
package com.quararex.youni.modules.backup;

import com.quararex.youni.exception.GroupChatException;
import com.quararex.youni.net.ApiMessage;

import org.json.JSONException;
import org.json.JSONObject;

public final class BackupResponse extends ApiMessage {
    private static final long serialVersionUID = 1L;
    private int errorCode = -1;
    private String errorMsg = null;
    private JsonParser listener = null;

    public BackupResponse() {
    }

    public BackupResponse(JsonParser parser) {
        this.listener = parser;
    }

    public final JsonParser getListener() {
        return this.listener;
    }

    @Override
    public final void parseResponse(String source) throws GroupChatException {
        try {
            source = stripControlChars(source);
            final JSONObject object = new JSONObject(source);
            // getInt and getString throw when a key is missing or mistyped, so both fields are
            // required; any such JSONException is rethrown wrapped in GroupChatException.
            this.errorCode = object.getInt("errorCode");
            this.errorMsg = object.getString("errorMsg");
            if (this.listener != null) {
                this.listener.parse(object);
            }
        } catch (final JSONException e) {
            throw new GroupChatException(e);
        }
    }

    public final int getErrorCode() {
        return this.errorCode;
    }

    public final String getErrorMsg() {
        return this.errorMsg;
    }
}
