package com.quararex.youni.net;

import com.quararex.youni.exception.GroupChatException;

public final class RawBytesRequest extends ApiMessage {

    private byte[] payload;

    public final byte[] getPayload() {
        return payload;
    }
    
    public final void setPayload(byte[] payload) {
        this.payload = payload;
    }
    
    /**
     * Only delegates, so parsing is the base class's.
     */
    @Override
    public void parseResponse(final String responseString) throws GroupChatException {
        super.parseResponse(responseString);
    }
}
