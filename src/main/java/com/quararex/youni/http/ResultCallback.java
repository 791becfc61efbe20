package com.quararex.youni.http;

public interface ResultCallback {
    
    void onResult(HttpRequest2 req, HttpResponse3 rsp);
    
    void onCancelled();
    
}
