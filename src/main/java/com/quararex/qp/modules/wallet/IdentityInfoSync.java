/*
 * Fetches the user's identity verification info and merges it into the cached account profile.
 * syncIdentityInfo sends one async request with no parameters. On an OK status it initialises
 * QpSdk from the stored context if no instance exists, then starts from the cached profile or a
 * new one. A verified or verifying idCardStatus marks the profile verified and copies the ID
 * details into it; any other status marks it unverified. The profile is saved back unless reading
 * the result or idCardStatus throws.
 */
package com.quararex.qp.modules.wallet;

import android.content.Context;

import com.quararex.qp.QpSdk;
import com.quararex.qp.api2.QpHttpClient;
import com.quararex.qp.api2.QpRequest;
import com.quararex.qp.api3.ApiEndpoints;
import com.quararex.qp.api3.ResultCodes;
import com.quararex.qp.modules.user.UserProfile;
import com.quararex.qp.modules.identity.IdentityConstants.IdentityStatus;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 身份信息;实名认证同步
 */
public final class IdentityInfoSync {

    private Context context;

    public IdentityInfoSync(Context context) {
        this.context = context;
    }

    /**
     * 同步接口
     */
    public final void syncIdentityInfo(){
        QpHttpClient httpClient = new QpHttpClient(context);
        httpClient.requestAsync(ApiEndpoints.getVerifyInfoPath, null, null, new QpRequest.JsonResponseCallback() {
            @Override
            public final void doResponse(JSONObject response) {
                // optInt yields 0 when status is absent, so a reply without a status does nothing,
                // and failures give no feedback.
                int status = response.optInt("status");
                if(status == ResultCodes.codeHttpOk) {
                    try {
                        JSONObject jsonResult = response.getJSONObject("result");
                        QpSdk sdk = QpSdk.getInstance();
                        if(sdk == null) {
                            QpSdk.init(context);
                            sdk = QpSdk.getInstance();
                        }
                        UserProfile userProfile = sdk.getCache().getAccountInfo();
                        if(userProfile == null) {
                            userProfile = new UserProfile();
                        }
                        if(jsonResult != null) {
                            String identityStatus = jsonResult.getString("idCardStatus");
                            if(identityStatus != null && (IdentityStatus.IDENTITY_INFO_VERIFIED.name()
                                    .equals(identityStatus) ||
                                    IdentityStatus.IDENTITY_INFO_VERIFIING.name()
                                            .equals(identityStatus))) {

                                userProfile.setVerified(true);
                                // Readers of the profile have to look for the ID number, real name
                                // and certificate type in signature, email and nickname
                                // respectively.
                                userProfile.setSignature(jsonResult.optString("idCardNo"));//身份证号
                                userProfile.setEmail(jsonResult.optString("trueName"));//真实姓名
                                userProfile.setNickname(jsonResult.optString("certType"));//证件类型
                            }else{
                                userProfile.setVerified(false);
                            }
                        }
                        sdk.getCache().saveAccountInfo(userProfile);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

}
