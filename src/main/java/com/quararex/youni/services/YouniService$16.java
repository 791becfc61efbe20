package com.quararex.youni.services;

import android.content.SharedPreferences;
import android.text.TextUtils;
import android.text.format.Time;

import com.quararex.youni.AppContext;
import com.quararex.youni.http.HttpCallback;
import com.quararex.youni.http.HttpRequest;
import com.quararex.youni.http.HttpResponse;
import com.quararex.youni.net.ClientInfoRequest;
import com.quararex.youni.net.TimestampResponse;
import com.quararex.youni.stats.EventLogger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles the server tips reply and stores a tip only when it applies to this client.
 */
final class YouniService$16 implements HttpCallback<ClientInfoRequest, TimestampResponse> {
    final YouniService service;
    private final SharedPreferences sp;
    private final ClientInfoRequest req;

    YouniService$16(YouniService service, SharedPreferences sharedPreferences, ClientInfoRequest clientInfoRequest) {
        this.service = service;
        this.sp = sharedPreferences;
        this.req = clientInfoRequest;
    }

    @Override
    public final void onError(Exception e, String message) {
        e.printStackTrace();
    }

    @Override
    public final void onResponse(HttpRequest<ClientInfoRequest> httpRequest, HttpResponse<TimestampResponse> response) {
        response.getStatusCode();
        TimestampResponse message = response.getMessage();
        if (message != null && message.getResultCode() == 0) {
            try {
                JSONObject tips = message.getResult();
                long timestamp = message.getTimestamp();
                // The timestamp is saved for any reply with result code 0, even when the tips
                // object is empty or filtered out.
                this.sp.edit().putLong("last_server_tips_timestamp", timestamp).commit();
                if (tips.length() != 0) {
                    // A missing minVersion, maxVersion or resource throws JSONException, which is
                    // caught here, so nothing is stored.
                    int minVersion = tips.getInt("minVersion");
                    int maxVersion = tips.getInt("maxVersion");
                    int versionCode = this.req.getVersionCode();
                    // The version range is inclusive at both ends, e.g. min 10, max 12 accepts 10,
                    // 11 and 12.
                    if (minVersion <= versionCode && maxVersion >= versionCode) {
                        String resource = tips.getString("resource");
                        // An empty resource counts as applying to android.
                        if (TextUtils.isEmpty(resource) || resource.equals("android")) {
                            AppContext.putPreference("server_tips", tips.toString());
                            AppContext.putPreference("has_new_server_tips", "true");
                            String adId = tips.optString("adId");
                            Time time = new Time();
                            time.setToNow();
                            String lastRead = time.format("%Y-%m-%d %H:%M");
                            // The event is logged as "time|adId", and adId is empty when absent.
                            EventLogger.logEvent(service, "server_tips_event", "get_server_tips", lastRead + "|" + adId);
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
