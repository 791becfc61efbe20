/*
 * Receives a finished request with its response, or a cancellation notice.
 */
package com.quararex.youni.http;

public interface ResultCallback {
    
    void onResult(BaseRequest req, BaseResponse rsp);
    
    void onCancelled();
    
}
