package com.quararex.youni.services;

import com.quararex.youni.AppContext;
import com.quararex.youni.http.HttpCallback;
import com.quararex.youni.http.HttpRequest;
import com.quararex.youni.http.HttpResponse;
import com.quararex.youni.net.ArrayResultResponse;
import com.quararex.youni.net.AppTipsRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the first tip whose app is "weibo" in "stats_msg".
 */
final class YouniService$2 implements HttpCallback<AppTipsRequest, ArrayResultResponse> {
    final YouniService service;

    YouniService$2(YouniService service) {
        this.service = service;
    }

    @Override
    public final void onError(Exception e, String message) {
        e.printStackTrace();
    }

    @Override
    public final void onResponse(HttpRequest<AppTipsRequest> httpRequest, HttpResponse<ArrayResultResponse> response) {
        response.getStatusCode();
        ArrayResultResponse message = response.getMessage();
        if (message != null) {
            // The result code is read but not checked, so any non-null message is scanned.
            message.getResultCode();
            try {
                JSONArray tips = message.getResult();
                for (int i = 0; i < tips.length(); i++) {
                    JSONObject tip = tips.getJSONObject(i);
                    // Only the first match is stored, because the method returns on it. A tip
                    // without "app" throws JSONException, which ends the scan.
                    if (tip.getString("app").equals("weibo")) {
                        AppContext.putPreference("stats_msg", tip.toString());
                        return;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
