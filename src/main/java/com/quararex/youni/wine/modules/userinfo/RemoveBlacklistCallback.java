/*
 * Handles the result of a remove-from-blacklist server call: it closes the fragment's progress
 * dialog and shows a confirmation toast on success. A failure only closes the dialog.
 */
package com.quararex.youni.wine.modules.userinfo;

import com.quararex.youni.R;
import com.quararex.youni.modules.archive.ArchiveHelper;
import com.quararex.youni.wine.modules.userlist.ServerSettings;

final class RemoveBlacklistCallback implements ServerSettings.BooleanCallback {
	private final WineUserInfoPageFragment fragment;

	RemoveBlacklistCallback(WineUserInfoPageFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public final void onResult(boolean success) {
		if(fragment.progressDialog!=null){
			fragment.progressDialog.dismiss();
			// Cleared so later callers that check progressDialog for null find no open dialog.
			fragment.progressDialog = null;
		}
		
		if (success) {
			ArchiveHelper.showToast(fragment.getActivity(), R.string.wine_remove_blacklist_success);
		}
	}
}
