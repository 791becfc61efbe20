/*
 * Builds the GET that asks for the user-agree setting. getPath returns the phone query parameters
 * from ApiRequests with a fixed resource and version appended.
 */
package com.quararex.youni.groupchat;

import com.quararex.youni.http.BaseRequest;
import com.quararex.youni.net.ApiRequests;

public class UserAgreeEnableQuery extends BaseRequest {
    public UserAgreeEnableQuery() {
        setUrl("http://groupchat.example/groupchat/userAgreeEnable");
        setMethod("GET");
    }

    @Override
    public final String getPath() {
        return ApiRequests.getPhoneParams() + "&resource=android&version=1";
    }
}
