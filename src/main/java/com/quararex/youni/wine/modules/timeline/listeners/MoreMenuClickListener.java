/*
 * Handles a "more" tap in two ways, chosen by the view tag: a WineResource opens the profile of
 * its creator or its forwarder, and a WineComment opens a dialog of actions on the comment's
 * author. The comment menu offers reply and profile, plus blacklisting for authors not flagged by
 * WineUser.isVip, and the dialog's item index maps to those actions in that order. A comment tag
 * requires the host fragment to be a FeedDetailFragment, whose resource supplies the feed being
 * replied to.
 */
package com.quararex.youni.wine.modules.timeline.listeners;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.quararex.youni.R;
import com.quararex.youni.wine.activity.WineEditActivity;
import com.quararex.youni.wine.dialog.WineAlertDialog;
import com.quararex.youni.wine.model.WineComment;
import com.quararex.youni.wine.model.WineResource;
import com.quararex.youni.wine.model.WineUser;
import com.quararex.youni.wine.modules.timeline.FeedDetailFragment;
import com.quararex.youni.wine.modules.timeline.WineBaseFragment;
import com.quararex.youni.wine.modules.timeline.actions.ReportUserTask;
import com.quararex.youni.wine.modules.timeline.utils.BaseWineClickListener;
import com.quararex.youni.wine.modules.userinfo.WineUserInfoPageActivity;
import com.quararex.qp.v2.model.ContentType;

public final class MoreMenuClickListener extends BaseWineClickListener {

	/**
	 * Rebuilt on every comment click, so it holds the items of the most recently shown menu.
	 */
	String[] menuItems;
	/**
	 * Stays false with the one-argument constructor, so resource tags open the forwarder's
	 * profile; the two-argument constructor sets it and the creator's profile opens instead.
	 */
	private boolean useSdid = false;
	
	public MoreMenuClickListener(WineBaseFragment fragment) {
		super(fragment);
	}
	
	// the flag value is not used: this constructor always selects the creator
	public MoreMenuClickListener(WineBaseFragment fragment, boolean sdid) {
		super(fragment);
		useSdid = true;
	}
	
	@Override
	protected void onAction(final View v) {
		final FragmentActivity context = fragmentRef.get().getActivity();
		// A null tag, or a tag of any other type, falls through with no action.
		if (v.getTag() != null) {
			if (v.getTag() instanceof WineResource) {
				final WineResource feed = (WineResource) v.getTag();
				String userSdid;
				String name;
				if (useSdid) {
					userSdid = feed.createrSdid;
					name = feed.getCreaterName();
				} else {
					userSdid = feed.forwarderSdid;
					name = feed.forwarderName;
				}
				Intent intent = new Intent(fragmentRef.get().getActivity(), WineUserInfoPageActivity.class);
				intent.putExtra("user_sdid", userSdid);
				intent.putExtra("name", name);
				fragmentRef.get().getActivity().startActivity(intent);
			} else if (v.getTag() instanceof WineComment) {
				// This cast throws ClassCastException if a comment tag is clicked inside any other
				// fragment type.
				final FeedDetailFragment feedDetailFragment = (FeedDetailFragment) fragmentRef.get();
				final WineComment comment = (WineComment) v.getTag();
				final String sdid = comment.sdid;
				final String displayName = comment.getDisplayName();
				
				// VIP authors get a two-item menu, so index 2, the blacklist action, can never be
				// chosen for them.
				if(WineUser.isVip(sdid)) {
					menuItems = new String[]{
							context.getResources().getString(R.string.wine_feed_detail_reply_comment),
							context.getResources().getString(R.string.wine_feed_detail_user_info_page)};
				}else {
					menuItems = new String[]{
							context.getResources().getString(R.string.wine_feed_detail_reply_comment),
							context.getResources().getString(R.string.wine_feed_detail_user_info_page),
							context.getResources().getString(R.string.wine_feed_detail_add_black_list),};
				}
				WineAlertDialog.Builder builder = new WineAlertDialog.Builder(fragmentRef.get().getActivity());
				builder.setTitle(displayName);
				builder.setItems(menuItems, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,
							int which) {
						// which is the index of the tapped item in menuItems: 0 replies, 1 opens
						// the profile, 2 asks to blacklist.
						if (which == 0){
							Intent intent = new Intent(context, WineEditActivity.class);
							intent.putExtra("action", 1);
							intent.putExtra("feedId", feedDetailFragment.resource.resourceId);
							intent.putExtra("toNode", sdid);
							intent.putExtra("toNodeName", displayName);
							intent.putExtra("postNode", feedDetailFragment.resource.forwarderSdid);
							intent.putExtra("photo", comment.userPicUrl);
							intent.putExtra("commentId", comment.commentId);
							intent.putExtra("type", ContentType.COMMENT.getCode());
							intent.putExtra("feed", feedDetailFragment.resource);
							// Started from the activity rather than the fragment, so the editor's
							// result arrives at the activity's onActivityResult with request code
							// 0.
							context.startActivityForResult(intent, 0);
						}else if (which == 1){
							Intent intent = new Intent(context, WineUserInfoPageActivity.class);
							intent.putExtra("user_sdid", sdid);
							intent.putExtra("name", displayName);
							context.startActivity(intent);
						} else if(which == 2){
							// Blacklisting needs a second confirmation: only the positive button
							// starts ReportUserTask with the comment, and cancel just dismisses
							// the dialog.
							WineAlertDialog.Builder builder2 = new WineAlertDialog.Builder(context);
							builder2.setMessageResId(R.string.wine_add_black_msg)
								.setNegativeButton(R.string.wine_cancel, null)
								.setPositiveButton(R.string.wine_confirm, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										new ReportUserTask(context, comment).start();
							}}).create().show();
						}
					}
				});
				builder.create().show();
			}
		}
	}
}
