/*
 * Updates a cached feed in place when a like, retweet or reward broadcast arrives, then lets the
 * subclass refresh. onReceive reads the action and data_feed_id, and a BackgroundTask searches the
 * subclass's getFeeds list by resourceId and edits the matching WineResource. onFeedsChanged runs
 * only when a feed matched, so an unknown or empty id changes nothing.
 */
package com.quararex.youni.wine.modules.timeline;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.quararex.youni.modules.PersonInfoManager;
import com.quararex.youni.utils.AccountUtils;
import com.quararex.youni.utils.ViewUtils;
import com.quararex.youni.utils.task.BackgroundTask;
import com.quararex.youni.wine.model.WineResource;
import com.quararex.youni.wine.model.WineUser;

import java.util.List;

public abstract class FeedLikeAndRetweetBroadcastReceiver extends
		BroadcastReceiver {
	@Override
	public void onReceive(final Context context, final Intent intent) {
		final String action = intent.getAction();
		final String feedId = intent.getStringExtra("data_feed_id");
		new BackgroundTask() {
			@Override
			protected Object doInBackground(Object... args) {
				String feedIdLocal = ((String[])args)[0];
				WineResource feed = null;
				if (!TextUtils.isEmpty(feedIdLocal)) {
					List<WineResource> feeds = getFeeds();
					if (feeds != null) {
						for (WineResource f : feeds) {
							if (f.resourceId != null && f.resourceId.equals(feedIdLocal)) {
								feed = f;
								break;
							}
						}
					}
				}
				boolean success = false;
				if (feed != null) {
					success = true;
					// The current account is built as a WineUser so it can be added to or removed
					// from the likers and forwarder lists; contains and remove match it by equals.
					WineUser me = new WineUser(
							AccountUtils.getNumAccount());
					me.nickname = PersonInfoManager.getNickName(true);
					if ("action_like_up".equals(action)) {
						feed.likeCount++;
						feed.isLiked = true;
						feed.likers.add(me);
					} else if ("action_retweet_up".equals(action)) {
						feed.forwardCount++;
						feed.isForwarded = true;
						feed.forwardUsers.add(me);
                        // A positive data_forward_reward records the per-forward price as this
                        // user's reward. The remaining budget is reduced through
                        // ViewUtils.subtractPrice only when it covers that price, so a rest of 0.2
                        // against a per-forward price of 0.3 stays 0.2.
                        if (intent.getFloatExtra("data_forward_reward", 0.0F) > 0.0F) {
                            feed.rewardUserPrice = feed.perForwardPrice;
                            if (feed.restPrice >= feed.perForwardPrice) {
                                feed.restPrice = ViewUtils.subtractPrice(
                                        feed.restPrice,
                                        feed.perForwardPrice);
                            }
                        }
					} else if ("action_retweet_down".equals(action)) {
						feed.forwardCount--;
						feed.isForwarded = false;
						if(feed.forwardUsers != null && feed.forwardUsers.contains(me))
							feed.forwardUsers.remove(me);
					} else if ("action_like_down".equals(action)) {
						feed.likeCount--;
						feed.isLiked = false;
						if(feed.likers != null && feed.likers.contains(me))
							feed.likers.remove(me);
					} else if ("action_modify_forward_reward_total".equals(action)) {
						// Each amount keeps its current value when the intent lacks that extra.
						feed.totalPrice = intent.getFloatExtra("amount", feed.totalPrice);
						feed.restPrice = intent.getFloatExtra("amountLeft", feed.restPrice);
						feed.perForwardPrice = intent.getFloatExtra("forwardRewardPer",feed.perForwardPrice);
					}
				}
				return success;
			}

			@Override
			protected void onPostExecute(Object result) {
				if ((Boolean)result) {
					onFeedsChanged();
				}
			}
		}.execute(new String[] { feedId });
	}
	
	/**
	 * Called in doInBackground; the returned objects are edited directly, not copies made here.
	 */
	protected abstract List<WineResource> getFeeds();
	
	/**
	 * Called in onPostExecute after a matching feed was edited.
	 */
	protected abstract void onFeedsChanged();
}
