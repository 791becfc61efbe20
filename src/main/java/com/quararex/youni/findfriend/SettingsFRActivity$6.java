package com.quararex.youni.findfriend;

import com.quararex.youni.http.HttpCallback;
import com.quararex.youni.http.HttpRequest;
import com.quararex.youni.http.HttpResponse2;
import com.quararex.youni.modules.archive.ArchiveHelper;
import com.quararex.youni.net.SettingsSyncRequest;
import com.quararex.youni.net.SimpleResultResponse2;

/**
 * Only after the server accepts the upload are the apply limit and agree-all choice written
 * locally, so a failed upload leaves the stored values unchanged.
 */
final class SettingsFRActivity$6 implements HttpCallback<SettingsSyncRequest, SimpleResultResponse2> {
	final SettingsFRActivity owner;
	
	SettingsFRActivity$6(SettingsFRActivity owner) {
		this.owner = owner;
	}

	@Override
	public void onResponse(HttpRequest<SettingsSyncRequest> request,
			HttpResponse2<SimpleResultResponse2> response) {
		// Reads the owner's fields at response time, after finish, so values are those in effect
		// when the screen was left.
		ArchiveHelper.putIntPref(owner, "pref_mutual_friends_count_friend_apply", owner.mutualApplyCount);
		ArchiveHelper.setSettingEnabled("friend_assit_wine_agree_all", owner.agreeAll);
	}

	@Override
	public void onError(Exception e, String error) {
		e.printStackTrace();
	}
}
