/*
 * Toggles the current user's like on a feed optimistically: the feed's count, flag and liker list
 * are changed and saved through ResourceDao before the server request is sent, and the host
 * fragment is then told to refresh. Liking sends a FeedCommentRequest of type 1; unliking sends a
 * CancelLikeRequest. A feed whose creator sdid passes NameLookup.isValidSdid is refused with a
 * toast and left unchanged.
 */
package com.quararex.youni.wine.modules.timeline.listeners;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.quararex.youni.R;
import com.quararex.youni.http.RequestDispatcher;
import com.quararex.youni.modules.PersonInfoManager;
import com.quararex.youni.utils.AccountUtils;
import com.quararex.youni.wine.api.CancelLikeRequest;
import com.quararex.youni.wine.api.FeedCommentRequest;
import com.quararex.youni.wine.model.WineResource;
import com.quararex.youni.wine.model.WineUser;
import com.quararex.youni.wine.modules.timeline.FeedDetailFragment;
import com.quararex.youni.wine.modules.timeline.WineBaseFragment;
import com.quararex.youni.wine.modules.timeline.WineTimelineBaseFragment;
import com.quararex.youni.wine.modules.timeline.utils.BaseWineClickListener;
import com.quararex.youni.wine.storage.NameLookup;
import com.quararex.youni.wine.storage.ResourceDao;

public final class LikeClickListener extends BaseWineClickListener {

	public LikeClickListener(WineBaseFragment fragment) {
		super(fragment);
	}
	
	@Override
	protected void onAction(final View v) {
		final WineResource feed = (WineResource) v.getTag();
		if(NameLookup.isValidSdid(feed.createrSdid)) {
			Toast.makeText(fragmentRef.get().getActivity(), R.string.resource_conot_liked, Toast.LENGTH_SHORT).show();
			return;
		}
		// isLiked picks the direction, so repeated taps alternate; for example a likeCount of 5
		// goes to 6, then back to 5.
		if (!feed.isLiked) {
			feed.likeCount++;
			feed.isLiked = true;
			FragmentActivity context = fragmentRef.get().getActivity();
			WineUser user = new WineUser(AccountUtils.getNumAccount());
			user.nickname = PersonInfoManager.getNickName(true);
			feed.likers.add(user);
			// The local change is saved before the request and apart from it; the request is sent
			// with no callback, so its outcome is not checked here.
			ResourceDao.saveResource(context, feed);
			
			String resId = feed.resourceId;
			// A feed that was not forwarded has no forwarder sdid; the timeline sdid then stays 0.
			long userid = TextUtils.isEmpty(feed.forwarderSdid) ? 0 : Long.parseLong(feed.forwarderSdid);
			Context context2 = fragmentRef.get().getActivity();
        	FeedCommentRequest like = new FeedCommentRequest();
        	// A null or empty resource id leaves the request's resource id unset, but the like
        	// request is still sent.
        	if (!TextUtils.isEmpty(resId)) {
               	like.setResourceId(resId);
            }
        	like.setType(1);
        	like.setTimelineSdid(userid);
        	RequestDispatcher.send(like, null, context2.getApplicationContext(), true, false);
		} else {
			feed.likeCount--;
			feed.isLiked = false;
			FragmentActivity context = fragmentRef.get().getActivity();
			WineUser user = new WineUser(AccountUtils.getNumAccount());
			user.nickname = PersonInfoManager.getNickName(true);
			feed.likers.remove(user);
			ResourceDao.saveResource(context, feed);
			
			String resId = feed.resourceId;
			Context context2 = fragmentRef.get().getActivity();
	        // With a null resourceId the cancel request is skipped, although the local unlike has
	        // already been saved.
	        if (resId != null) {
	        	CancelLikeRequest cancelLike = new CancelLikeRequest(resId);
	        	RequestDispatcher.send(cancelLike, null, context2.getApplicationContext(), true, false);
	        }
		}
		
		// Only two host kinds are refreshed: timeline fragments redraw their adapter and the
		// detail fragment updates its like display; any other host gets no refresh call.
		WineBaseFragment timeline = getFragment();
		if (timeline instanceof WineTimelineBaseFragment) {
			((WineTimelineBaseFragment) timeline).notifyAdapterChanged();
		} else if (timeline instanceof FeedDetailFragment) {
			((FeedDetailFragment) timeline).notifyLikeChanged();
		}
	}
}
