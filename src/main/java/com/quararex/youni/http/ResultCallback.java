package com.quararex.youni.http;

public interface ResultCallback {
    
    void onResult(BaseRequest req, HttpResponse3 rsp);
    
    void onCancelled();
    
}
