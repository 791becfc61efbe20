/*
 * Handles the profile reply requested by MiniPageManager.fetchMiniPage, acting only on result code
 * 0 with non-empty JSON. With flag false, the JSON is parsed into field groups and every field is
 * merged as a contact extra of phone. With flag true, the JSON goes through
 * MiniPageManager.updateProfileCity and is stored as minipage_my_profile_info, which later
 * updateProfileCity calls read back. In both cases the contact timestamp is updated and then the
 * callback runs.
 */
package com.quararex.youni.modules.minipage;

import android.content.Context;
import android.text.TextUtils;

import com.quararex.youni.ActivityStack;
import com.quararex.youni.http.HttpCallback;
import com.quararex.youni.http.HttpRequest;
import com.quararex.youni.http.HttpResponse;
import com.quararex.youni.net.PhoneStatusRequest;
import com.quararex.youni.net.ProfileGroupsResponse;

import java.util.ArrayList;

final class ProfileFetchCallback implements HttpCallback<PhoneStatusRequest, ProfileGroupsResponse> {
	private final Context context;
	private final Runnable callback;
	private final String phone;
	/**
	 * Set from fetchMiniPage's onlyGender argument; true stores the reply as the user's own
	 * profile instead of merging it into a contact.
	 */
	private final boolean flag;

	ProfileFetchCallback(String phone, boolean flag, Context context, Runnable callback) {
		this.phone = phone;
		this.flag = flag;
		this.context = context;
		this.callback = callback;
	}

	@Override
	public void onResponse(HttpRequest<PhoneStatusRequest> request, HttpResponse<ProfileGroupsResponse> response) {
		int statusCode = response.getStatusCode();
		ProfileGroupsResponse rr = response.getMessage();
		if (rr != null && rr.getResultCode() == 0) {
			String jsonString = rr.getProfileJson();
			if (!TextUtils.isEmpty(jsonString)) {
				TagEntry scontact = new TagEntry(phone, null);
				if (!flag) {
					ArrayList<MiniPageManager.ProfileEntry[]> groups = MiniPageManager.parseProfileFieldGroups(jsonString);
					ArrayList<ProfileRecord> profiles = new ArrayList<ProfileRecord>();
					for (int i = 0; i < groups.size(); i++) {
						MiniPageManager.ProfileEntry[] profiles2 = groups.get(i);
						for (int j = 0; j < profiles2.length; j++) {
							MiniPageManager.ProfileEntry pef = profiles2[j];
							ProfileRecord profile = new ProfileRecord();
							profile.name = pef.key;
							profile.title = pef.value1;
							// value2 becomes the summary, while value3 is not carried over.
							profile.summary = pef.value2;
							profiles.add(profile);
						}
					}
					MiniPageContactHelper.mergeContactExtras(scontact, profiles);
				} else {
					// updateProfileCity reads the previously stored profile, so it must run before
					// the put below replaces it.
					jsonString = MiniPageManager.updateProfileCity(context, jsonString);
					ActivityStack.getUiPreferences(context).edit().putString("minipage_my_profile_info", jsonString).commit();
				}
				// Runs on both branches, so the contact timestamp is updated even when the reply
				// is stored only as the user's own profile.
				MiniPageContactHelper.updateScontactTimestamp(scontact);
				if (callback != null) {
					callback.run();
				}
			}
		}
	}

	@Override
	public void onError(Exception e, String s) {
		e.printStackTrace();
	}
}
