/*
 * Parses a combined reply with optional profiles, tags, groups and circles, each read only when
 * resultCode is 0. buildProfilesJson regroups profile entries into a three-group layout that keeps
 * names and blanks every value. Tags, groups and circles are kept as JSON text, and groups are
 * also turned into ProfileEntry items with only key and value1 set.
 */
package com.quararex.youni.net;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.quararex.youni.exception.GroupChatException;
import com.quararex.youni.modules.minipage.MiniPageManager.ProfileEntry;

public final class ProfilesResponse extends ApiMessage {
	private static final long serialVersionUID = -8938941967472389332L;

	private String rawJson;

	private String groups;
	private String profiles;
	private String tags;
	private String circles;

	private int resultCode;
	private ProfileEntry[] groupItems;

	public final int getResultCode() {
		return resultCode;
	}

	public final String getProfiles() {
		return profiles;
	}

	public final String getTags() {
		return tags;
	}

	public final String getGroups() {
		return groups;
	}

	// 按系统资料id把资料项分成三组，每项为 [名称, ""]
	static private String buildProfilesJson(JSONArray profilesArray) {
		String retString = "";
		// A profiles value that is not an array reaches here as null from optJSONArray and yields
		// an empty string.
		if (profilesArray == null) {
			retString = "";
		} else {
			try {
				HashMap<String, JSONArray> groupsMap = new HashMap<String, JSONArray>();
				for (int i = 0; i < profilesArray.length(); i++) {
					JSONObject aProfile = profilesArray.getJSONObject(i);
					String id = aProfile.optString("id");
					String n = aProfile.optString("n");
					JSONArray arr = new JSONArray();
					// The value is always blanked, so only the name survives. The entry id
					// sys_p_001, n Age, v 30 becomes "sys_p_001":["Age",""].
					arr.put(n).put("");
					// A repeated id overwrites the earlier entry.
					groupsMap.put(id, arr);
				}

				JSONArray resultArr = new JSONArray();
				JSONObject group0 = new JSONObject();
				JSONArray pUser = groupsMap.get("sys_p_000");
				if (pUser != null) {
					group0.put("sys_p_000", pUser);
					groupsMap.remove("sys_p_000");
				}
				// Group 0 holds sys_p_000, group 1 holds sys_p_001 to 005, and group 2 holds
				// sys_p_006 to 010. Every group is added even when empty, and other ids are
				// dropped.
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
				// On a JSON error the trace is printed and the initial empty string is returned.
				e.printStackTrace();
			}
		}

		return retString;
	}

	@Override
	public final void parseResponse(String response) throws GroupChatException {
		try {
			JSONObject json = new JSONObject(response);

			resultCode = json.getInt("resultCode");
			// rawJson is set only after resultCode is read, so a body without resultCode never
			// reaches this assignment.
			rawJson = response;
			if (resultCode == 0) {
				if (json.has("profiles")) {
					JSONArray profilesArray = json.optJSONArray("profiles");
					profiles = buildProfilesJson(profilesArray);
				}
				
				if (json.has("tags")) {
					// Tags and circles are copied as text without further parsing.
					tags = json.optJSONArray("tags").toString();
				}
				
				if (json.has("groups")) {
					groups = json.optJSONArray("groups").toString();
					JSONArray groups_array = json.optJSONArray("groups");
					// groupItems and the local gps name one array, so filling gps fills
					// groupItems. The length comes from the groups array read just above.
					ProfileEntry[] gps = groupItems = new ProfileEntry[groups_array
							.length()];
					for (int i = 0; i < gps.length; i++) {
						ProfileEntry p = new ProfileEntry();

						JSONObject jo = groups_array.optJSONObject(i);
						// An element without id or n gets an empty string from optString.
						p.key = jo.optString("id");
						p.value1 = jo.optString("n");
						gps[i] = p;
					}
				}
				
				if (json.has("circles")) {
					circles = json.optJSONArray("circles").toString();
				}
			}
		} catch (JSONException e) {
			throw new GroupChatException(e);
		}
	}
}
