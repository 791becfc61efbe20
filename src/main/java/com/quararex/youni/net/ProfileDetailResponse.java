/*
 * Parses a profile detail reply. When resultCode is 0 the result object is kept as resultJson and
 * re-read to fill four optional parts: profile entries, profile_c card entries, circle groups and
 * a tag string. Each array that is present is also kept as JSON text. A missing result object
 * fails the whole parse, but JSON errors in the nested block are only printed, so parts filled
 * before the error remain set.
 */
package com.quararex.youni.net;

import android.text.TextUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.quararex.youni.exception.GroupChatException;
import com.quararex.youni.modules.minipage.MiniPageManager.ProfileEntry;
import com.quararex.youni.modules.minipage.TagEntry;
import com.quararex.youni.modules.minipage.TagGroup;

public final class ProfileDetailResponse extends ApiMessage {

	private static final long serialVersionUID = -8938941967472389332L;

	private int resultCode;

	private String resultJson;

	private String profileJson;
	private String profileCJson;
	private String circleJson;
	private String tag;

	private ProfileEntry[] profiles;
	private ProfileEntry[] profileCards;
	private ArrayList<TagGroup> circles;

	public final int getResultCode() {
		return resultCode;
	}

	public final String getResultJson() {
		return resultJson;
	}
	
	public final ProfileEntry[] getProfiles(){
		return profiles;
	}
	
	public final ProfileEntry[] getProfileCards(){
		return profileCards;
	}

	public final ArrayList<TagGroup> getCircles(){
		return circles;
	}

	public final String getTag(){
		return tag;
	}
	
	/**
	 * Builds one ProfileEntry per element from id and n. v goes to value3 for cards and to value2
	 * otherwise, so the two kinds differ by which field is set. Null input gives null.
	 */
	private static ProfileEntry[] buildMemberArray(JSONArray profilesArray, boolean isCard) {
		ProfileEntry[] pe_array;
		if (profilesArray != null) {
			ProfileEntry[] profiles = pe_array = new ProfileEntry[profilesArray.length()];
			for (int i = 0; i < profiles.length; i++) {
				JSONObject o = profilesArray.optJSONObject(i);
				ProfileEntry p = new ProfileEntry();
				p.key = o.optString("id");
				p.value1 = o.optString("n");
				if(isCard){
					p.value3 = o.optString("v");
				}else{
					p.value2 = o.optString("v");
				}
				
				profiles[i] = p;
			}
		} else {
			pe_array = null;
		}
		return pe_array;
	}

	/**
	 * Turns each circle object into a TagGroup. id becomes title and n becomes label, and v is
	 * split on the U+222B character into TagEntry items.
	 */
	private static ArrayList<TagGroup> buildCircleList(JSONArray circlesArray){
		ArrayList<TagGroup> retArr = new ArrayList<TagGroup>();
		for(int i = 0; i< circlesArray.length(); i++){
			JSONObject circleJo = circlesArray.optJSONObject(i);
			
			TagGroup group = new TagGroup();
			TagEntry tag = null;
			group.title = circleJo.optString("id", "");
			group.label = circleJo.optString("n", "");
			String tagStr = circleJo.optString("v", "");
			String[] tagsV = tagStr.split("\u222b");
			group.entries = new ArrayList<TagEntry>();
			
			for(int j = 0; j< tagsV.length; j++){
				// Empty pieces are skipped. v = "a∫∫b" gives two entries, a and b, and an empty v
				// gives a group with no entries.
				if(!TextUtils.isEmpty(tagsV[j])){
					tag = new TagEntry(tagsV[j], null);
					group.entries.add(tag);
				}
			}
			retArr.add(group);
		}
		
		return retArr;
	}
	
	@Override
	public final void parseResponse(String response) throws GroupChatException {
		try {
			JSONObject json = new JSONObject(response);

			resultCode = json.getInt("resultCode");
			if (resultCode == 0) {
				JSONObject result = json.getJSONObject("result");
				resultJson = result.toString();

				try {

					// JSON errors from here on are caught and printed, so resultCode and
					// resultJson stay set while later parts may stay null.
					JSONObject resultJo2 = new JSONObject(resultJson);
					
					// 充联系人对象
					
					JSONArray profilesArray = resultJo2.optJSONArray("profile");

					if(profilesArray != null){
						profileJson = profilesArray.toString();
						profiles = buildMemberArray(profilesArray, false);
					}

					// 充名片对象
					JSONArray profileCArray = resultJo2.optJSONArray("profile_c");
					if(profileCArray != null){
						profileCJson = profileCArray.toString();
						profileCards = buildMemberArray(profileCArray, true);
					}
					
					// 充圈对象
					JSONArray circlesArray = resultJo2.optJSONArray("circle");
					if(circlesArray != null){
						circleJson = circlesArray.toString();
						circles = buildCircleList(circlesArray);
					}

					// Tag
					String tagString = resultJo2.optString("tag", null);
					if (tagString != null) {
						tag = tagString;
					}
				} catch (JSONException je) {
					je.printStackTrace();
				}
			}

		} catch (JSONException e) {
			throw new GroupChatException(e);
		}
	}
}
