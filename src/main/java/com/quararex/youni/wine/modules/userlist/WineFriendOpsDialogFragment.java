package com.quararex.youni.wine.modules.userlist;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.quararex.youni.R;
import com.quararex.youni.utils.AccountUtils;
import com.quararex.youni.wine.dialog.WineAlertDialog;
import com.quararex.youni.wine.model.WineUser;

/**
 * What can be done with a friend of the list: put on the blacklist, or delete.
 */
public class WineFriendOpsDialogFragment extends DialogFragment implements DialogInterface.OnClickListener {

	public static WineFriendOpsDialogFragment newInstance(WineUser user, WineFriendBiDirFragment listFragment) {
		WineFriendOpsDialogFragment fragment = new WineFriendOpsDialogFragment();
		Bundle args = new Bundle();
		args.putSerializable("user", user);
		fragment.setArguments(args);
		fragment.setTargetFragment(listFragment, 0);
		return fragment;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new WineAlertDialog.Builder(getActivity()).setItems(new String[] {
				getString(R.string.wine_add_to_black_list), getString(R.string.wine_userinfo_delete_friend) },
				this).create();
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		WineUser user = (WineUser) getArguments().getSerializable("user");
		WineFriendBiDirFragment listFragment = (WineFriendBiDirFragment) getTargetFragment();
		if (listFragment == null) {
			return;
		}
		if (which == 0) {
			listFragment.addToBlacklist(user);
		} else {
			// The task takes the own account first and then the friend to remove.
			listFragment.deleteFriend(AccountUtils.getNumAccount(), user.sdid, getActivity());
		}
	}
}
