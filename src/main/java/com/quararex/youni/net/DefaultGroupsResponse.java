/*
 * Parses a groups reply into JSON text and a ProfileEntry array. When resultCode is 0 but groups
 * is absent, not an array, or empty, the saved minipage_default_groups preference is used instead,
 * and it defaults to "[]". The chosen array is stored as text in json and converted by
 * buildGroupArray into groups.
 */
package com.quararex.youni.net;

import com.quararex.youni.ActivityStack;
import com.quararex.youni.AppContext;
import com.quararex.youni.exception.GroupChatException;
import com.quararex.youni.modules.minipage.MiniPageManager.ProfileEntry;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class DefaultGroupsResponse extends ApiMessage {

	private static final long serialVersionUID = -8938941967472389332L;

	private int resultCode;

	private String json;
	
	private ProfileEntry[] groups;
	
	public final int getResultCode() {
		return resultCode;
	}

	public final String getJson() {
		return json;
	}
	
	public final ProfileEntry[] getGroups(){
		return groups;
	}
	
	/**
	 * Maps each element's id, n and v to key, value1 and value2, with v defaulting to an empty
	 * string. Every element is expected to be a JSON object.
	 */
	private static ProfileEntry[] buildGroupArray(JSONArray arr){
		ProfileEntry[] pe_array = new ProfileEntry[arr.length()];
		for(int i=0; i<arr.length(); i++){
			ProfileEntry pe = new ProfileEntry();
			JSONObject jo = arr.optJSONObject(i);
			pe.key = jo.optString("id");
			pe.value1 = jo.optString("n");
			pe.value2 = jo.optString("v", "");
			pe_array[i] = pe;
		}
		
		return pe_array;
	}
	@Override
	public final void parseResponse(String response) throws GroupChatException {
		try {
			JSONObject json = new JSONObject(response);

			resultCode = json.getInt("resultCode");
			if (resultCode == 0) {
				JSONArray profilesArray = json.optJSONArray("groups");
				if (profilesArray == null || profilesArray.length() == 0) {
					// 服务端未返回分组时使用本地保存的默认分组
					String record = ActivityStack.getUiPreferences(
							AppContext.getInstance()).getString("minipage_default_groups", "[]");
					// A malformed saved value throws JSONException here, which the outer catch
					// turns into GroupChatException.
					profilesArray = new JSONArray(record);
				}
				
				if(profilesArray != null){
					this.json = profilesArray.toString();
					this.groups = buildGroupArray(profilesArray);
				}

			}

		} catch (JSONException e) {
			throw new GroupChatException(e);
		}
	}
}
