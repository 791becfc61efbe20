/*
 * Receives the server's default profile field names, tags and groups requested by
 * MiniPageManager.initDefaultData. Each non-empty string is stored in the UI preferences under its
 * own key, and then the Runnable given at construction runs.
 * MiniPageManager.getDefaultProfileFields later reads the stored field names in place of its
 * built-in list.
 */
package com.quararex.youni.modules.minipage;

import android.content.Context;
import android.text.TextUtils;

import com.quararex.youni.ActivityStack;
import com.quararex.youni.http.HttpCallback;
import com.quararex.youni.http.HttpRequest;
import com.quararex.youni.http.HttpResponse;
import com.quararex.youni.net.ProfilesResponse;
import com.quararex.youni.net.TagRequest;

final class DefaultNamesFetchCallback implements HttpCallback<TagRequest, ProfilesResponse> {
	private final Context context;
	private final Runnable callback;

	DefaultNamesFetchCallback(Context context, Runnable callback) {
		this.context = context;
		this.callback = callback;
	}

	@Override
	public void onResponse(HttpRequest<TagRequest> request, HttpResponse<ProfilesResponse> response) {
		int statusCode = response.getStatusCode();
		ProfilesResponse rr = response.getMessage();
		if (rr != null && rr.getResultCode() == 0) {
			String profileDefaultNamesString = rr.getProfiles();
			// Empty values are skipped, so whatever was stored before under that key is kept
			// rather than blanked.
			if (!TextUtils.isEmpty(profileDefaultNamesString)) {
				ActivityStack.getUiPreferences(context).edit().putString("minipage_my_profile_info_default_names_2", profileDefaultNamesString).commit();
			}
			String labels = rr.getTags();
			if (!TextUtils.isEmpty(labels)) {
				ActivityStack.getUiPreferences(context).edit().putString("minipage_default_label", labels).commit();
			}
			String groups = rr.getGroups();
			if (!TextUtils.isEmpty(groups)) {
				ActivityStack.getUiPreferences(context).edit().putString("minipage_default_groups", groups).commit();
			}
			// The follow-up runs only on result code 0; a non-zero code or an error never triggers
			// it.
			if (callback != null) {
				callback.run();
			}
		}
	}

	@Override
	public void onError(Exception e, String s) {
		e.printStackTrace();
	}
}
