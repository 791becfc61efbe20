/*
 * Handles the result of an add-to-blacklist server call: it closes the fragment's progress dialog
 * and shows a confirmation toast on success. A failure only closes the dialog.
 */
package com.quararex.youni.wine.modules.userinfo;

import com.quararex.youni.R;
import com.quararex.youni.modules.archive.ArchiveHelper;
import com.quararex.youni.wine.modules.userlist.ServerSettings;

final class AddBlacklistCallback implements ServerSettings.BooleanCallback {
	private final WineUserInfoPageFragment fragment;

	AddBlacklistCallback(WineUserInfoPageFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public final void onResult(boolean success) {
		
		if(fragment.progressDialog!=null){
			fragment.progressDialog.dismiss();
			// Cleared so later callers that check progressDialog for null find no open dialog.
			fragment.progressDialog = null;
		}
		
		if(success) {
			ArchiveHelper.showToast(fragment.getActivity(), R.string.wine_add_blacklist_success);
		}
	}
}
