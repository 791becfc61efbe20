/*
 * Forwards a feed resource to the server, then updates the local copy, the share dialog and the
 * reward display from the response. onPreExecute uses the share dialog's sharing state when that
 * dialog is resumed, and otherwise shows a non-cancelable loading dialog. doInBackground builds
 * the ForwardRequest and attaches the last known position only for location-based views.
 * onPostExecute applies the result and, after a successful forward, calls the subclass's
 * onRetweetCountChanged with the lacking mutual friend count (0 on the loading dialog path).
 */
package com.quararex.youni.wine.modules.timeline.actions;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.Toast;

import com.quararex.youni.AppContext;
import com.quararex.youni.R;
import com.quararex.youni.http.RequestDispatcher;
import com.quararex.youni.activities.ContactSelectActivity;
import com.quararex.youni.utils.ShareUtils;
import com.quararex.youni.utils.ViewUtils;
import com.quararex.youni.utils.task.BackgroundTask;
import com.quararex.youni.wine.api.ForwardRequest;
import com.quararex.youni.wine.api.ForwardResponse;
import com.quararex.youni.wine.dialog.LoadingDialog;
import com.quararex.youni.wine.dialog.WineAlertDialog;
import com.quararex.youni.wine.model.WineResource;
import com.quararex.youni.wine.modules.lbs.LbsTimelineFragment;
import com.quararex.youni.wine.modules.lbs.LocationHelper;
import com.quararex.youni.wine.modules.lbs.LocationInfo;
import com.quararex.youni.wine.modules.timeline.CanNotShareRecommendDialog;
import com.quararex.youni.wine.modules.timeline.FeedDetailFragment;
import com.quararex.youni.wine.modules.timeline.ShareProgressDialog;
import com.quararex.youni.wine.modules.timeline.WineBaseFragment;
import com.quararex.youni.wine.modules.timeline.WineTimelineFragment;
import com.quararex.youni.wine.storage.ResourceDao;
import com.quararex.youni.wine.storage.SdidNameCache;

public abstract class RetweetTask extends BackgroundTask {

	/**
	 * Non-null only when onPreExecute found the share dialog not resumed; onPostExecute uses this
	 * to tell which UI path was taken.
	 */
	LoadingDialog progressDialog;
	/**
	 * Assigned from params[0] in doInBackground, then read and changed in onPostExecute.
	 */
	WineResource feedItem;
	WineBaseFragment fragment;
	ShareProgressDialog shareDialog;

	protected abstract void onRetweetCountChanged(int retweetCount);

	public RetweetTask(WineBaseFragment wineBaseFragment,
			ShareProgressDialog shareProgressDialog) {
		fragment = wineBaseFragment;
		shareDialog = shareProgressDialog;
	}

	@Override
	protected final void onPreExecute() {
		super.onPreExecute();
		// A resumed share dialog shows the progress itself, so no loading dialog is created and
		// progressDialog stays null.
		if (shareDialog != null && shareDialog.isResumed()) {
			shareDialog.showSharingState();
		} else {
			progressDialog = LoadingDialog.show(fragment.getActivity(), null, fragment.getText(R.string.waiting));
			progressDialog.setCancelable(false);
			progressDialog.setCanceledOnTouchOutside(false);
		}
	}

	@Override
	protected final Object doInBackground(Object... params) {
		WineResource wineresource = (WineResource) params[0];
		feedItem = wineresource;
		String resourceId = feedItem.resourceId;
		ForwardRequest forwardrequest = new ForwardRequest();
		// The position is only sent when forwarding from a location-based view
		boolean flag = false;
		// flag becomes true for LbsTimelineFragment, and for a FeedDetailFragment whose
		// timelineType is 1. WineTimelineFragment and every other fragment send no position.
		if (fragment != null) {
			if (fragment instanceof LbsTimelineFragment) {
				flag = true;
			} else if (!(fragment instanceof WineTimelineFragment)) {
				if (fragment instanceof FeedDetailFragment) {
					FeedDetailFragment feeddetailfragment = (FeedDetailFragment) fragment;
					if (feeddetailfragment.timelineType == 1) {
						flag = true;
					}
				}
			}
		}
		Location location = LocationHelper.lastLocation;
		if (location != null && flag) {
			// The position comes from a static last location. Longitude is passed before latitude,
			// and the third value is fixed at 0.
			LocationInfo locationinfo = new LocationInfo(location.getLongitude(), location.getLatitude(), 0.0D);
			forwardrequest.setPosition(locationinfo);
		}
		forwardrequest.setResourceId(resourceId);
		// The item's restPrice is sent with the request as the remaining forward reward.
		forwardrequest.setRestForwardRewardPrice(feedItem.restPrice);
		return (ForwardResponse) RequestDispatcher.sendSync(forwardrequest,	fragment.getActivity());
	}

	@Override
	protected final void onPostExecute(Object result) {
		// flag starts true, meaning the share dialog is still showing. It turns false once the
		// loading dialog is dismissed or once the award view takes over the share dialog. If it is
		// still true at the end, the share dialog is dismissed.
		boolean flag = true;
		ForwardResponse forwardresponse = (ForwardResponse) result;
		super.onPostExecute(forwardresponse);
		if (progressDialog != null) {
			progressDialog.dismiss();
			flag = false;
		}
		int messageid = 0;
		
		// -1 marks a null response, so it matches none of the specific error codes and falls to
		// retweet_failed.
		int i = forwardresponse != null ? forwardresponse.getResultCode() : -1;
		if (forwardresponse != null && forwardresponse.getResultCode() == 0) {
			//处理成功
			int lackMutualFriendCount = 0;
			feedItem.forwardCount = forwardresponse.getForwardCount();
			feedItem.isForwarded = true;
			
			// Reward handling runs only on the share dialog path, that is, when no loading dialog
			// was used.
			if (flag && fragment != null) {
				lackMutualFriendCount = forwardresponse.getLackMutualFriendCount();
				if (lackMutualFriendCount > 0) {
	                int minFriendNum = forwardresponse.getLackMutualFriendCount();
	                int needFriendNum = forwardresponse.getMinMutualFriendCount();
					Context activity = fragment.getActivity();
					// The first argument is the minimum minus the lacking count. Example: a
					// minimum of 5 with 2 lacking formats the message with 3 and 5.
					String description = activity.getString(R.string.person_not_enough2, needFriendNum - minFriendNum, needFriendNum);
					new WineAlertDialog.Builder(activity)
						.setTitle("提示")
						.setMessage(description)
						.setPositiveButtonText("马上邀请", new android.content.DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								Intent intent = new Intent(fragment.getActivity(), ContactSelectActivity.class);
								intent.putExtra("from_reward_feed", true);
								// The contact picker's result returns to the fragment's
								// onActivityResult under request code 20001.
								fragment.startActivityForResult(intent, 20001);
							}
						})
						.setNegativeButtonText("取消", (DialogInterface.OnClickListener) null).create().show();
				} else {
					// The share dialog is told whether the receipt result code was 0, together
					// with the reward amount.
					shareDialog.onSharedAward(forwardresponse.getReceiptResultCode() == 0, forwardresponse.getRewards());
					WineResource wineresource = feedItem;
					// Fixed-price items credit the server's reward; other items credit
					// perForwardPrice. restPrice drops by that amount only when it covers it.
					// Example: restPrice 1.0 with a reward of 0.3 becomes 0.7, but restPrice 0.2
					// with a reward of 0.3 stays 0.2.
					if (wineresource.isPriceTypeFixed()) {
						wineresource.rewardUserPrice = forwardresponse.getRewards();
						if (wineresource.restPrice >= forwardresponse.getRewards())
							wineresource.restPrice = ViewUtils.subtract(wineresource.restPrice, forwardresponse.getRewards());
					} else {
						wineresource.rewardUserPrice = wineresource.perForwardPrice;
						if (wineresource.restPrice >= wineresource.perForwardPrice)
							wineresource.restPrice = ViewUtils.subtract(wineresource.restPrice, wineresource.perForwardPrice);
					}
					ResourceDao.saveResource(fragment.getActivity(), wineresource);
					// The share-again button is offered only when the item has an external
					// community and reward money is left (any amount for fixed price, at least one
					// perForwardPrice otherwise). At least one of the two external share targets
					// must also be supported.
					if (feedItem.hasExtCommunity() && feedItem.restPrice > 0.0F && (feedItem.isPriceTypeFixed() || feedItem.restPrice >= feedItem.perForwardPrice) && (shareDialog.weiboSupported || shareDialog.weixinSupported)) {
						shareDialog.playShareAnimation(feedItem);
						shareDialog.setAwardAgainClickListener(new android.view.View.OnClickListener() {
							@Override
							public void onClick(View view) {
								ConnectivityManager connectivitymanager = (ConnectivityManager) fragment.getActivity().getApplicationContext().getSystemService("connectivity");

								if (connectivitymanager != null) {
									NetworkInfo networkinfo = connectivitymanager.getActiveNetworkInfo();
									// With no active or available network, a toast is shown and
									// sharing is skipped.
									if ((networkinfo == null) || (!networkinfo.isAvailable())) {
                                        Toast.makeText(fragment.getActivity(), R.string.wine_no_netWork, Toast.LENGTH_SHORT).show();
										return;
									}

                                    // When weixinSupported is set, channel 1 is passed to
                                    // ShareUtils; otherwise channel 4 is used.
                                    if (shareDialog.weixinSupported)
                                            ShareUtils.shareWineResource(fragment.getActivity(), feedItem, 1);
									else
                                            ShareUtils.shareWineResource(fragment.getActivity(), feedItem, 4);
								}
							}
						});
					}
					// The share dialog now shows the award, so it must not be dismissed at the
					// end.
					flag = false;
				}
			}

			// Runs on every successful forward, whichever path was taken: it saves feedItem again
			// with the new forward count and adds the current user as a liker.
			ResourceDao.saveResource(AppContext.getInstance(), feedItem);
			ResourceDao.addSelfLiker(fragment.getActivity(), feedItem);
			onRetweetCountChanged(lackMutualFriendCount);
			AppContext.putPreference("needs_update", "1");
			messageid = R.string.retweet_success;
		} else if (i == -20000002) {
			messageid = R.string.wine_retweet_error_resource_not_found;
		} else if (i == -20000001) {
			messageid = R.string.wine_retweet_error_duplicate;
		} else if (i == -20000003) {
			messageid = R.string.wine_retweet_error_can_not_share;
		} else {
			messageid = R.string.retweet_failed;
		}
		
		// -20000003 opens a recommendation dialog instead of a toast. A successful forward with a
		// non-null shareDialog shows no toast, while failures, and successes with no share dialog,
		// always get one.
		if (i == -20000003) {
			String createrName = SdidNameCache.getName(feedItem.createrSdid, feedItem.getCreaterName());
			CanNotShareRecommendDialog canshare = CanNotShareRecommendDialog.newInstance(feedItem, createrName);
			canshare.show(fragment.getFragmentManager(), CanNotShareRecommendDialog.class.getSimpleName());
		} else if (i != 0 || shareDialog == null) {
			Toast.makeText(fragment.getActivity(), messageid, Toast.LENGTH_SHORT).show();
		}
		if (flag) {
			shareDialog.dismiss();
		}
	}
}
