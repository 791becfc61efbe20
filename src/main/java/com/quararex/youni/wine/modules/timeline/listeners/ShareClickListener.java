/*
 * Decides what a tap on the forward button shows: a toast when forwarding is disabled, a
 * reward-progress prompt for someone else's unforwarded feed with reward left, a download-reward
 * prompt, or otherwise the forward menu. The checks run in that order and the first match wins. A
 * single TimelineShareHelper, built with the fragment in the constructor, shows each of these.
 */
package com.quararex.youni.wine.modules.timeline.listeners;

import android.view.View;
import android.widget.Toast;

import com.quararex.youni.R;
import com.quararex.youni.utils.AccountUtils;
import com.quararex.youni.utils.DebugLog;
import com.quararex.youni.wine.model.WineResource;
import com.quararex.youni.wine.modules.lbs.LbsTimelineFragment;
import com.quararex.youni.wine.modules.timeline.FeedDetailFragment;
import com.quararex.youni.wine.modules.timeline.WineBaseFragment;
import com.quararex.youni.wine.modules.timeline.utils.BaseWineClickListener;
import com.quararex.youni.wine.modules.timeline.utils.TimelineShareHelper;

/**
 * 点击转推按钮触发事件的处理
 */
public final class ShareClickListener extends BaseWineClickListener {

	private TimelineShareHelper sharer;
	/**
	 * Starts false and is reassigned only when the host is an LBS timeline or a detail fragment;
	 * any other host keeps it false.
	 */
	private boolean lbsMode;

	public ShareClickListener(WineBaseFragment fragment) {
		super(fragment);
		sharer = new TimelineShareHelper(fragment);
	}
	
	@Override
	protected void onAction(final View v) {
		final WineResource feed = (WineResource) v.getTag();
		String message = "onClickEvent " + feed;
		DebugLog.log();
		
		if (fragmentRef.get() instanceof LbsTimelineFragment)
			lbsMode = true;
		// In the detail screen the mode comes from its timelineType being 1, replacing any value
		// set above.
		if (fragmentRef.get() instanceof FeedDetailFragment)
			lbsMode = ((FeedDetailFragment)fragmentRef.get()).timelineType == 1;

		if(feed.isForwardDisabled()){
			//禁止转推，Toast提示
			Toast.makeText(fragmentRef.get().getActivity(), R.string.cannot_share_privacy, Toast.LENGTH_SHORT).show();
		} else if (!feed.isForwarded 
				   && !feed.createrSdid.equals(AccountUtils.getNumAccount())
				   && feed.hasRestReward()) {
			//没转发过且没领取且为别人的微物，弹出提示框
			sharer.showRetweetProgress(feed);
		} else if(feed.isDownloadRewardForOthers()) {
			//他人下载后奖励中，弹出下载提示
			sharer.showDownloadAward(feed);
		} else {
			sharer.showRetweetMenu(feed, lbsMode);
		} 
	}
}
