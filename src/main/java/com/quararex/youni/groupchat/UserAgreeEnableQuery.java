package com.quararex.youni.groupchat;

import com.quararex.youni.http.HttpRequest2;
import com.quararex.youni.net.ApiRequests;

public class UserAgreeEnableQuery extends HttpRequest2 {
    public UserAgreeEnableQuery() {
        setUrl("http://groupchat.example/groupchat/userAgreeEnable");
        setMethod("GET");
    }

    @Override
    public final String getPath() {
        return ApiRequests.getPhoneParams() + "&resource=android&version=1";
    }
}
