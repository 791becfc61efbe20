/*
 * Shows a dialog when a recommendation cannot be shared. It explains the error and offers two
 * buttons: the positive one has no listener, and the negative one opens the feed creator's
 * user-info page. The feed and the recommender name travel through fragment arguments, and
 * onCreate reads them back into fields before the dialog is built or clicked.
 */
package com.quararex.youni.wine.modules.timeline;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.quararex.youni.R;
import com.quararex.youni.wine.dialog.WineAlertDialog;
import com.quararex.youni.wine.model.WineResource;
import com.quararex.youni.wine.modules.userinfo.WineUserInfoPageActivity;

public class CanNotShareRecommendDialog extends DialogFragment implements
		DialogInterface.OnClickListener {

	WineResource feed;

	String recommenderName;

	/**
	 * Puts both values in the argument Bundle rather than in fields, because the framework
	 * re-creates a DialogFragment with its arguments but not its fields.
	 */
	public static CanNotShareRecommendDialog newInstance(WineResource feed,
			String recommenderName) {
		CanNotShareRecommendDialog dialog = new CanNotShareRecommendDialog();
		Bundle args = new Bundle();
		args.putSerializable("feed", feed);
		args.putString("name", recommenderName);
		dialog.setArguments(args);
		return dialog;
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Restores the fields from the arguments; this runs before onCreateDialog and before any
		// click, so onClick can read feed and recommenderName.
		feed = (WineResource) getArguments().getSerializable("feed");
		recommenderName = getArguments().getString("name");

	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		WineAlertDialog.Builder builder = new WineAlertDialog.Builder(getActivity());
		builder.setTitleResId(R.string.wine_speaker_dialog_title);
		builder.setMessageResId(R.string.wine_retweet_error_hint);
		// No listener is given here, so only the negative button leads anywhere.
		builder.setPositiveButton(R.string.cancel_later, null);
		builder.setNegativeButton(R.string.exchange_card, this);
		WineAlertDialog dialog = builder.create();
		return dialog;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// 点击交换名片
		Intent intent = new Intent(getActivity(),
				WineUserInfoPageActivity.class);
		// Passes the feed creator's id and the recommender name as extras to the user-info page;
		// feed is used without a check, so a missing feed argument fails here.
		intent.putExtra("user_sdid", feed.createrSdid);
		intent.putExtra("wine_recommender_name", recommenderName);
		startActivity(intent);

	}

}
