/*
 * Base for API clients: it owns an HttpGateway, builds the parameters shared by requests, and
 * keeps the last ApiError that ApiResponseHandler records on failure.
 */
package com.quararex.qp.api;

import com.quararex.qp.SendMoneyHelper;
import com.quararex.qp.api.http.HttpGateway;
import com.quararex.qp.util.RandomUtils;
import com.quararex.qp.v2.identity.DateUtil;
import com.quararex.youni.security.SecurityManager;
import com.quararex.youni.utils.CipherUtils;

import java.util.HashMap;

public class ApiClient {
    public ApiError mApiRespErrorCode;
    protected HttpGateway apiGateway = new HttpGateway();

    protected HashMap wrapBaseParams() {
        HashMap params;
        params = new HashMap();
        String style = SecurityManager.getStoredDes();
        try {
            String selfMobileNumber = SendMoneyHelper.getSelfMobileNumber();
            // If reading the number or encrypting fails, the exception is printed and the map has
            // no token entry; requestId is still added.
            params.put("token", CipherUtils.encrypt(selfMobileNumber + "_" + RandomUtils.randomString(6), style));
        }catch (Exception e) {
            e.printStackTrace();
        }
        String randomStr = RandomUtils.randomString(6);
        String tomorrowTimeMill = DateUtil.tomorrowTimestamp() ;
        params.put("requestId", tomorrowTimeMill + randomStr);
        return params;
    }
}
