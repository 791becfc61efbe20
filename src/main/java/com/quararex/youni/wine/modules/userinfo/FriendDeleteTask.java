/*
 * Runs after the base delete task finishes and updates the user-info fragment. A nonzero result
 * code shows a failure toast. Code zero switches the friend label and icon back to the
 * request-friend state and clears isFriend. The delete progress dialog is dismissed first in every
 * case.
 */
package com.quararex.youni.wine.modules.userinfo;

import android.content.Context;
import android.widget.Toast;

import com.quararex.youni.R;
import com.quararex.youni.wine.api.ErrorResponse;
import com.quararex.youni.wine.modules.timeline.actions.DeleteRecordTask;

public final class FriendDeleteTask extends DeleteRecordTask {
	WineUserInfoPageFragment fragment;
	Context context2;
	
	@Override
	protected final void onPostExecute(Object result) {
		ErrorResponse rsp = (ErrorResponse)result;
		super.onPostExecute(rsp);
		fragment.deleteProgressDialog.dismiss();
		// A null response only dismisses the dialog, with no toast and no change to the friend
		// state.
		if(rsp!=null&&rsp.resultCode!=0){
			Toast.makeText(context2, R.string.wine_friend_delete_failed, Toast.LENGTH_LONG).show();
		}else if(rsp!=null&&rsp.resultCode==0){
			fragment.friendStatusText.setText(R.string.wine_userinfo_request_friend);
			fragment.friendStatusIcon.setImageResource(R.drawable.wine_icon_request_friend);
			fragment.isFriend = false;
		}
	}

	public FriendDeleteTask(String fsdid, String fname, Context context, WineUserInfoPageFragment fragment) {
		super(fsdid, fname, context);
		this.fragment = fragment;
		// The context is also kept here for the toast in onPostExecute.
		this.context2 = context;
	}
	
}
