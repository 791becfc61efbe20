/*
 * Gathers client settings: favourite and dtp contact lists, a blacklist, theme, font size and
 * free-form extras. buildQuery serializes the non-empty ones into a JSON object under "clientCfg".
 * While doing so it writes all but the blacklist to AppContext preferences, using
 * "prepare_upload_" keys for the named settings and each extra's own key, so building the query
 * has side effects. With nothing set, the result is "{}".
 */
package com.quararex.youni.net;

import android.text.TextUtils;

import com.quararex.youni.AppContext;
import com.quararex.youni.wine.modules.userlist.ServerSettings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SettingsSyncRequest extends ApiMessage {
	private List<String> favContacts;
	private List<String> dtpContacts;
	private ArrayList<ServerSettings.Blacker> blackers;
	private String theme;
	private String fontSize;
	/**
	 * Extras are keyed by name, so calling putSetting again with the same key replaces the earlier
	 * value.
	 */
	private HashMap<String, String> extraSettings = new HashMap<String, String>();

	public final List<String> getFavContacts() {
		return favContacts;
	}

	public final void setFavContacts(List<String> favContacts) {
		this.favContacts = favContacts;
	}

	public final List<String> getDtpContacts() {
		return dtpContacts;
	}

	public final void setBlackers(ArrayList<ServerSettings.Blacker> blackers) {
		this.blackers = blackers;
	}

	public final void setDtpContacts(List<String> dtpContacts) {
		this.dtpContacts = dtpContacts;
	}

	public final String getTheme() {
		return theme;
	}

	public final void setTheme(String theme) {
		this.theme = theme;
	}

	public final String getFontSize() {
		return fontSize;
	}

	public final void setFontSize(String fontSize) {
		this.fontSize = fontSize;
	}

	public final void putSetting(String key, String value) {
		this.extraSettings.put(key, value);
	}

	public final boolean hasSetting(String key) {
		return extraSettings.containsKey(key);
	}

	@Override
	public final String buildQuery() {
		JSONObject jsonHttp = new JSONObject();
        JSONObject jsonSetting = new JSONObject();
		try {
		
		    // Null and empty lists are both skipped, so no key is sent for them.
		    if (favContacts != null && !favContacts.isEmpty()) {
		        JSONArray jsonFav = new JSONArray();
		        for (int i = 0; i < favContacts.size(); i++) {
		            jsonFav.put(favContacts.get(i));
		        }
		        jsonSetting.put("favContacts", jsonFav);
		        // The stored preference is the list's text without brackets or spaces. For ["a",
		        // "b c"], toString gives "[a, b c]", removing every space gives "[a,bc]", and the
		        // substring gives "a,bc".
		        String jsonStr = favContacts.toString().replaceAll(" ", "");
                AppContext.putPreference("prepare_upload_fav_contacts", jsonStr.substring(1, jsonStr.length()-1));
		    }
		    if (dtpContacts != null && !dtpContacts.isEmpty()) {
		        JSONArray jsonDtp = new JSONArray();
		        for (int i = 0; i < dtpContacts.size(); i++) {
		            jsonDtp.put(dtpContacts.get(i));
		        }
		        jsonSetting.put("dtpContacts", jsonDtp);
		        String jsonStr = dtpContacts.toString().replaceAll(" ", "");
                AppContext.putPreference("prepare_upload_dtp_contacts", jsonStr.substring(1, jsonStr.length()-1));
		    }
		    if (!TextUtils.isEmpty(theme)) {
		        jsonSetting.put("theme", theme);
		        AppContext.putPreference("prepare_upload_theme", theme.toString());
            }
            if (!TextUtils.isEmpty(fontSize)) {
                jsonSetting.put("fontSize", fontSize);
                AppContext.putPreference("prepare_upload_fontsize", fontSize.toString());
            }
            // A blacker with an sdid goes to wineBlackList as a number and is not also listed by
            // phone; one with neither is skipped. sdid must parse as a long, because
            // NumberFormatException is not caught here.
            if (blackers != null) {
                JSONArray jsonSdids = new JSONArray();
                JSONArray jsonPhones = new JSONArray();
                for (int i = 0; i < blackers.size(); i++) {
                    ServerSettings.Blacker b = blackers.get(i);
                    if (!TextUtils.isEmpty(b.sdid)) {
                        jsonSdids.put(Long.parseLong(b.sdid));
                    } else if (!TextUtils.isEmpty(b.phone)) {
                        jsonPhones.put(b.phone);
                    }
                }
                // Both arrays are sent whenever blackers is non-null, even when they are empty.
                jsonSetting.put("wineBlackList", jsonSdids);
                jsonSetting.put("winePhoneBlackList", jsonPhones);
            }
            // Extras are written last, so an extra named "theme" or "fontSize" overrides the value
            // put above. Each extra is also saved as a preference under its own key.
            for (Map.Entry<String, String> entry : extraSettings.entrySet()) {
                jsonSetting.put(entry.getKey(), entry.getValue());
                AppContext.putPreference(entry.getKey(), entry.getValue());
            }
            // clientCfg is added only when at least one setting was put; otherwise the method
            // returns "{}".
            if (jsonSetting.length() > 0) {
                jsonHttp.put("clientCfg", jsonSetting);
            }
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonHttp.toString();
	}
}
