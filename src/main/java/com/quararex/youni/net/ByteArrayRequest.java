package com.quararex.youni.net;

/**
 * The payload is held by reference, not copied.
 */
public class ByteArrayRequest extends ApiMessage {
    
    private byte[] payload;
    
    public final void setPayload(byte[] payload) {
        this.payload = payload;
    }
    
    public final byte[] getPayload() {
        return payload;
    }

}
