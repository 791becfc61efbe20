/*
 * Routes a tap on a feed's comment control: an existing thread opens the detail screen, otherwise
 * the editor opens to write a new comment. The animate flag, fixed at construction, both allows
 * the detail route and decides whether the custom open transition plays. A feed whose creator sdid
 * passes NameLookup.isValidSdid is refused with a toast before either route.
 */
package com.quararex.youni.wine.modules.timeline.listeners;

import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import com.quararex.youni.R;
import com.quararex.youni.wine.activity.WineEditActivity;
import com.quararex.youni.wine.model.WineResource;
import com.quararex.youni.wine.modules.lbs.LbsTimelineFragment;
import com.quararex.youni.wine.modules.timeline.FeedDetailActivity;
import com.quararex.youni.wine.modules.timeline.WineBaseFragment;
import com.quararex.youni.wine.modules.timeline.utils.BaseWineClickListener;
import com.quararex.youni.wine.storage.NameLookup;
import com.quararex.youni.wine.storage.SdidNameCache;
import com.quararex.qp.v2.model.ContentType;

import java.util.ArrayList;

public final class CommentClickListener extends BaseWineClickListener {

	private boolean animate;
	
	public CommentClickListener(WineBaseFragment fragment, boolean animate) {
		super(fragment);
		this.animate = animate;
	}
	
	@Override
	protected void onAction(final View v) {
		WineResource feed = (WineResource) v.getTag();
		if(NameLookup.isValidSdid(feed.createrSdid))
			Toast.makeText(fragmentRef.get().getActivity(), R.string.resource_conot_comment, Toast.LENGTH_SHORT).show();
		else if (feed.commentCount != 0 && animate) {
			Intent intent = new Intent(fragmentRef.get().getActivity(), FeedDetailActivity.class);
			// FeedDetailActivity takes a list plus an index, so the single feed is wrapped in a
			// one-element list at index 0.
			ArrayList<WineResource> feedList = new ArrayList<WineResource>();
			feedList.add(feed);
			intent.putExtra("PARAM_FEEDS", feedList);
			intent.putExtra("PARAM_INDEX", 0);
			// The timeline type extra is set to 1 only when the host is LbsTimelineFragment;
			// otherwise it is left out.
			if(fragmentRef.get() instanceof LbsTimelineFragment)
				intent.putExtra("PARAM_TIMELINE_TYPE", 1);
			fragmentRef.get().startActivity(intent);
			fragmentRef.get().getActivity().overridePendingTransition(R.anim.wine_activity_open_enter, R.anim.wine_activity_open_exit);
		} else {
			Intent intent = new Intent(fragmentRef.get().getActivity(), WineEditActivity.class);
			intent.putExtra("action", 1);
			intent.putExtra("feedId", feed.resourceId);
			intent.putExtra("photo", feed.createrPhotoUrl);
			intent.putExtra("toNodeName", SdidNameCache.getName(feed.createrSdid, feed.getCreaterName()));
			intent.putExtra("postNode", feed.forwarderSdid);
			intent.putExtra("feed", feed);
			intent.putExtra("type", ContentType.POST.getCode());
			// Started through the fragment with request code 0, so the editor's result comes back
			// to the fragment's onActivityResult.
			fragmentRef.get().startActivityForResult(intent, 0);
			if(animate)
				fragmentRef.get().getActivity().overridePendingTransition(R.anim.wine_activity_open_enter, R.anim.wine_activity_open_exit);
		}
	}
}
