/*
 * Opens the detail screen for a tapped feed, passing it as a one-element list at index 0 and
 * setting the timeline type to 1 when the host fragment is the LBS timeline. A feed that is still
 * uploading in the background is ignored.
 */
package com.quararex.youni.wine.modules.timeline.listeners;

import android.content.Intent;
import android.view.View;

import com.quararex.youni.R;
import com.quararex.youni.wine.model.WineResource;
import com.quararex.youni.wine.modules.lbs.LbsTimelineFragment;
import com.quararex.youni.wine.modules.timeline.FeedDetailActivity;
import com.quararex.youni.wine.modules.timeline.WineBaseFragment;
import com.quararex.youni.wine.modules.timeline.utils.BaseWineClickListener;

import java.util.ArrayList;

public final class FeedDetailClickListener extends BaseWineClickListener {
	
	public FeedDetailClickListener(WineBaseFragment fragment) {
		super(fragment);
	}

	@Override
	protected void onAction(final View v) {
		WineResource feed = (WineResource) v.getTag();
		if (feed.isBackgroundUploading)
			return; //正在上传中的微物不能查看详情
		Intent intent = new Intent(fragmentRef.get().getActivity(), FeedDetailActivity.class);
		ArrayList<WineResource> feedList = new ArrayList<WineResource>();
		feedList.add(feed);
		intent.putExtra("PARAM_FEEDS", feedList);
		intent.putExtra("PARAM_INDEX", 0);
		if(fragmentRef.get() instanceof LbsTimelineFragment)
			intent.putExtra("PARAM_TIMELINE_TYPE", 1);
		// overridePendingTransition must follow startActivity so that it replaces the default
		// transition for this launch.
		fragmentRef.get().startActivity(intent);
		fragmentRef.get().getActivity().overridePendingTransition(R.anim.wine_activity_open_enter, R.anim.wine_activity_open_exit);
	}
}
