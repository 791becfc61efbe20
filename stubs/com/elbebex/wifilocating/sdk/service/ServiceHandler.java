/*
 * Stand-in for the WiFi SDK's com.elbebex.wifilocating.sdk.service.ServiceHandler, which the app
 * does not carry: WifiService's worker. 1 (the screen came on over a mobile network): load the SDK
 * configuration and scan; 4 (the scan came in) and 5 (a failed query, once more): ask the server
 * which scanned hotspots it has keys for. It also builds the SDK's requests to its server.
 */
package com.elbebex.wifilocating.sdk.service;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.b.a.a.ac;
import com.elbebex.wifilocating.a.UserSettings;
import com.elbebex.wifilocating.sdk.ap.ApNetwork;
import com.elbebex.wifilocating.sdk.api.jsonkey.CommonJsonkey;
import com.elbebex.wifilocating.sdk.api.jsonkey.GetSDKConfigJsonKey;
import com.elbebex.wifilocating.sdk.api.jsonkey.OneKeyQueryJsonKey;
import com.elbebex.wifilocating.sdk.api.jsonkey.QueryApJsonKey;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ServiceHandler extends Handler {
	static final String SERVER = "http://wifiapi.example";

	private final WifiService service;

	ServiceHandler(WifiService service, Looper looper) {
		super(looper);
		this.service = service;
	}

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case 1:
			loadConfig(service, service.statusCallback);
			WifiService.markPendingScan(service);
			service.wifiScanner.startScan();
			break;
		case 4:
		case 5:
			query(service, new ArrayList<ApNetwork>(service.candidates), service.connectionCallback);
			break;
		}
	}

	private static JSONObject common(Context context) throws Exception {
		return new JSONObject().put(CommonJsonkey.pid, context.getPackageName())
				.put(CommonJsonkey.lang, Locale.getDefault().getLanguage())
				.put(CommonJsonkey.ts, String.valueOf(System.currentTimeMillis()));
	}

	public static void loadConfig(Context context, ac handler) {
		try {
			handler.post(SERVER + "/sdk/config", common(context).put(GetSDKConfigJsonKey.cate, "free_wifi_sdk")
					.toString());
		} catch (Exception e) {
			handler.onFailure(e);
		}
	}

	/** The one-key query: which of the networks the server has keys for. */
	public static void query(Context context, List<ApNetwork> networks, ac handler) {
		try {
			JSONArray sb = new JSONArray();
			for (ApNetwork network : networks) {
				if (network.bssid != null) {
					sb.put(new JSONObject().put(QueryApJsonKey.bssid, network.bssid).put(QueryApJsonKey.ssid,
							network.ssid));
				}
			}
			handler.post(SERVER + "/sdk/query", common(context).put(OneKeyQueryJsonKey.sb, sb).toString());
		} catch (Exception e) {
			handler.onFailure(e);
		}
	}

	/** The key of one network, asked with the key the last one-key query handed out. */
	public static void queryAp(Context context, ApNetwork network, ac handler) {
		try {
			handler.post(SERVER + "/sdk/ap", common(context).put(QueryApJsonKey.bssid, network.bssid)
					.put(QueryApJsonKey.ssid, network.ssid).put("ak", UserSettings.getInstance(context).getAk())
					.toString());
		} catch (Exception e) {
			handler.onFailure(e);
		}
	}
}
