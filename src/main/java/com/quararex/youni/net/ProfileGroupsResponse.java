/*
 * Parses a profile reply. When resultCode is 0 and result holds a profile array, its entries are
 * regrouped into a fixed three-group layout and kept as JSON text in profileJson. convertProfiles
 * indexes entries by id, then fills group 0 from sys_p_000, group 1 from sys_p_001, 002, 011, 003,
 * 004 and 005, and group 2 from sys_p_006 to 010. Entries with other ids are dropped.
 */
package com.quararex.youni.net;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.quararex.youni.exception.GroupChatException;

public final class ProfileGroupsResponse extends ApiMessage {

	private int resultCode;

	private String profileJson;

	public final int getResultCode() {
		return resultCode;
	}

	public final String getProfileJson() {
		return profileJson;
	}

	// 按系统资料id把资料项分成三组，每项为 [名称, 值]
	private static String convertProfiles(String profiles) {
		String retString = "";
		try {
			HashMap<String, JSONArray> groupsMap = new HashMap<String, JSONArray>();
			JSONArray profilesArray = new JSONArray(profiles);
			for (int i = 0; i < profilesArray.length(); i++) {
				JSONObject aProfile = profilesArray.getJSONObject(i);
				String id = aProfile.optString("id");
				String n = aProfile.optString("n");
				String v = aProfile.optString("v");
				JSONArray arr = new JSONArray();
				arr.put(n).put(v);
				// A later entry with the same id replaces the earlier one, so for duplicates only
				// the last survives.
				groupsMap.put(id, arr);
			}

			JSONArray resultArr = new JSONArray();
			JSONObject group0 = new JSONObject();
			JSONArray pUser = groupsMap.get("sys_p_000");
			if (pUser != null) {
				group0.put("sys_p_000", pUser);
				groupsMap.remove("sys_p_000");
			}
			// Each group is added even when empty, so a successful result always has three
			// elements. Input holding only sys_p_000 with n Name and v Ann gives
			// [{"sys_p_000":["Name","Ann"]},{},{}].
			resultArr.put(group0);

			JSONObject group1 = new JSONObject();
			JSONArray pPerson = groupsMap.get("sys_p_001");
			if (pPerson != null) {
				group1.put("sys_p_001", pPerson);
				groupsMap.remove("sys_p_001");
			}
			
			pPerson = groupsMap.get("sys_p_002");
			if (pPerson != null) {
				group1.put("sys_p_002", pPerson);
				groupsMap.remove("sys_p_002");
			}
			
			pPerson = groupsMap.get("sys_p_011");
			if (pPerson != null) {
				group1.put("sys_p_011", pPerson);
				groupsMap.remove("sys_p_011");
			}
			
			pPerson = groupsMap.get("sys_p_003");
			if (pPerson != null) {
				group1.put("sys_p_003", pPerson);
				groupsMap.remove("sys_p_003");
			}
			
			pPerson = groupsMap.get("sys_p_004");
			if (pPerson != null) {
				group1.put("sys_p_004", pPerson);
				groupsMap.remove("sys_p_004");
			}
			
			pPerson = groupsMap.get("sys_p_005");
			if (pPerson != null) {
				group1.put("sys_p_005", pPerson);
				groupsMap.remove("sys_p_005");
			}
			resultArr.put(group1);

			JSONObject group2 = new JSONObject();
			pPerson = groupsMap.get("sys_p_006");
			if (pPerson != null) {
				group2.put("sys_p_006", pPerson);
				groupsMap.remove("sys_p_006");
			}
			
			pPerson = groupsMap.get("sys_p_007");
			if (pPerson != null) {
				group2.put("sys_p_007", pPerson);
				groupsMap.remove("sys_p_007");
			}
			
			pPerson = groupsMap.get("sys_p_008");
			if (pPerson != null) {
				group2.put("sys_p_008", pPerson);
				groupsMap.remove("sys_p_008");
			}
			
			pPerson = groupsMap.get("sys_p_009");
			if (pPerson != null) {
				group2.put("sys_p_009", pPerson);
				groupsMap.remove("sys_p_009");
			}
			
			pPerson = groupsMap.get("sys_p_010");
			if (pPerson != null) {
				group2.put("sys_p_010", pPerson);
				groupsMap.remove("sys_p_010");
			}
			resultArr.put(group2);

			retString = resultArr.toString();
		} catch (JSONException e) {
			// On a JSON error the trace is printed and the empty string is returned, so
			// profileJson becomes "" rather than null.
			e.printStackTrace();
		}

		return retString;
	}

	@Override
	public final void parseResponse(String response) throws GroupChatException {
		try {
			JSONObject json = new JSONObject(response);

			resultCode = json.getInt("resultCode");
			if (resultCode == 0) {
				JSONObject result = json.optJSONObject("result");

				// profileJson stays null here, unlike the empty string produced when conversion
				// fails.
				if (result == null || !result.has("profile")) {
					return;
				}

				// If profile exists but is not an array, getJSONArray throws and the parse fails
				// with GroupChatException.
				String profilesStr = result.getJSONArray("profile").toString();
				profileJson = convertProfiles(profilesStr);
			}

		} catch (JSONException e) {
			throw new GroupChatException(e);
		}
	}

}
