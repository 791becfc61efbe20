package com.quararex.youni.net;

import com.quararex.youni.exception.GroupChatException;
import com.quararex.youni.wine.modules.userlist.ServerSettings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ClientConfigResponse extends ApiMessage {
	private int resultCode;
	private List<String> favContacts;	// 常用联系人
	private String theme;
	private String fontSize;
	private HashMap<String, String> extraConfig = new HashMap<String, String>();
	private ArrayList<ServerSettings.Blacker> blackers = new ArrayList<ServerSettings.Blacker>();
	
	public HashMap<String, String> getExtraConfig() {
		return extraConfig;
	}
	
	public ArrayList<ServerSettings.Blacker> getBlackers() {
	    return blackers;
	}

	public List<String> getFavContacts() {
		return favContacts;
	}
	private List<String> dtpContacts;				// 免打扰联系人
	
	public List<String> getDtpContacts() {
		return dtpContacts;
	}

	public String getTheme() {
		return theme;
	}
	
	public String getFontSize() {
		return fontSize;
	}

	/**
	 * Unlike most responses here, a JSON error is rethrown as GroupChatException.
	 */
	public void parseResponse(String responseString) throws GroupChatException {
		try {
			// JSON 清除转义字符
			responseString = stripControlChars(responseString);
			JSONObject jsonData = new JSONObject(responseString);
			resultCode = jsonData.getInt("resultCode");
			if (resultCode == 0) {
				// 取到结果
				JSONObject jsonCfgs = jsonData.getJSONObject("cfgs");
				JSONObject jsonClient = jsonCfgs.getJSONObject("clientCfg");
				// 常用联系人
				if(jsonClient.has("favContacts")) {
					JSONArray jsonFavContacts = jsonClient
							.getJSONArray("favContacts");
					int listSize = jsonFavContacts.length();
					// The list is created only when the array is non-empty, so an empty array
					// leaves favContacts null.
					if (listSize > 0) {
						favContacts = new ArrayList<String>();
					}
					for (int i = 0; i < listSize; i++) {
						favContacts.add(jsonFavContacts.getString(i));
					}
				}
				//免打扰联系人
				if(jsonClient.has("dtpContacts")) {
					JSONArray jsonContacts = jsonClient
							.getJSONArray("dtpContacts");
					int listSize = jsonContacts.length();
					if (listSize > 0) {
						// Same rule as favContacts: an empty array leaves dtpContacts null.
						dtpContacts = new ArrayList<String>();
					}
					for (int i = 0; i < listSize; i++) {
						dtpContacts.add(jsonContacts.getString(i));
					}
				}
				// 主题
				if(jsonClient.has("theme")) {
					theme = jsonClient.getString("theme");
				}
				// 字体大小
				if(jsonClient.has("fontSize")) {
					fontSize = jsonClient.getString("fontSize");
				}
				// 黑名单
				if (jsonClient.has("wineBlackList")) {
				    final JSONArray cidBlacklist = jsonClient.getJSONArray("wineBlackList");
				    final int len = cidBlacklist.length();
				    for (int i = 0; i < len; ++i) {
				        // Entries that are not numbers read as 0 and are skipped, so a cid of 0
				        // can never be blacklisted.
				        final long blackedCid = cidBlacklist.optLong(i, 0);
				        if (blackedCid != 0) {
				            blackers.add(new ServerSettings.Blacker(null, String.valueOf(blackedCid)));
				        }
				    }
				}
                // 黑名单
                if (jsonClient.has("winePhoneBlackList")) {
                    final JSONArray phoneBlacklist = jsonClient.getJSONArray("winePhoneBlackList");
                    final int len = phoneBlacklist.length();
                    for (int i = 0; i < len; ++i) {
                        // optString with a null fallback skips only missing entries; empty strings
                        // are still added.
                        final String blackedPhone = phoneBlacklist.optString(i, null);
                        if (blackedPhone != null) {
                            blackers.add(new ServerSettings.Blacker(blackedPhone, null));
                        }
                    }
                }

                // Every client config key, including the ones parsed above, is also copied as a
                // string; a value that getString cannot convert aborts the whole parse.
                for (final Iterator<String> iter = jsonClient.keys(); iter.hasNext();) {
                    final String key = iter.next();
                    extraConfig.put(key, jsonClient.getString(key));
                }
			}
		} catch (JSONException e) {
			e.printStackTrace();
			throw new GroupChatException(e);
		}
	}
}
