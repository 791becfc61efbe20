/*
 * Builds and handles the share action sheet for a feed resource. The host fragment is held through
 * a weak reference, so the helper does not keep it alive. showRetweetMenu puts together a menu
 * whose length varies with the resource and the current account, and stores the position of each
 * action in int fields. The sheet's listener compares the tapped position with those fields, so
 * they must describe the sheet currently showing, and one helper should show one sheet at a time.
 * The actions go to RetweetTask, the ShareProgressDialog variants, chat-send intents with attached
 * media or text, Weixin and Weibo sharing through ShareUtils, the help-reward screen behind an
 * optional pattern-lock check, and DownloadAwardDialog.
 */
package com.quararex.youni.wine.modules.timeline.utils;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Toast;

import com.quararex.qp.api3.PasswordNavigator;
import com.quararex.qp.api3.QpPrefs;
import com.quararex.youni.R;
import com.quararex.youni.utils.AccountUtils;
import com.quararex.youni.utils.WeixinHelper;
import com.quararex.youni.utils.ShareUtils;
import com.quararex.youni.wine.activity.WineLongTextDetailFragment;
import com.quararex.youni.wine.dialog.ActionSheet;
import com.quararex.youni.wine.model.WineMedia;
import com.quararex.youni.wine.model.WineResource;
import com.quararex.youni.wine.modules.awards.HelpRewardActivity;
import com.quararex.youni.wine.modules.timeline.DownloadAwardDialog;
import com.quararex.youni.wine.modules.timeline.FeedDetailFragment;
import com.quararex.youni.wine.modules.timeline.ShareProgressDialog;
import com.quararex.youni.wine.modules.timeline.WineBaseFragment;
import com.quararex.youni.wine.modules.timeline.WineTimelineBaseFragment;
import com.quararex.youni.wine.modules.timeline.actions.RetweetTask;
import com.quararex.youni.wine.modules.trade.publish.EditRewardActivity;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public final class TimelineShareHelper {
	/**
	 * showRetweetMenu returns early when the weakly held fragment has already been collected.
	 */
	WeakReference<? extends WineBaseFragment> fragmentRef;

	/**
	 * These are positions in the currently shown sheet, set by showRetweetMenu. The value -1 marks
	 * the retweet and help-award items as absent.
	 */
	private int retweetIndex;
	private int contactIndex;
	private int mucIndex;
	private int weixinIndex;
	private int weiboIndex;
	private int helpAwardIndex;
	private int downloadAwardIndex;

	public TimelineShareHelper(WineBaseFragment fragment) {
		fragmentRef = new WeakReference<WineBaseFragment>(fragment);
	}

	public void showRetweetMenu(final WineResource resource, boolean filter) {
		final WineBaseFragment fragment = fragmentRef.get();
		if (fragment == null) {
			return;
		}

		final Context context = fragment.getActivity().getApplicationContext();
		final Resources resources = fragment.getResources();

		final WeixinHelper devInfo = new WeixinHelper(context);
		// Weixin is offered only when the app is installed and reports a supported API level above
		// a fixed threshold.
		final boolean canShareWeixin = devInfo.isWeixinInstalled()
				&& devInfo.getWeixinSupportApi() > 553779201;
		final boolean onlyRestAward;

		// True when this user has no personal reward yet, a total reward exists, and some of it
		// remains.
		if (resource.rewardUserPrice == 0 && resource.hasTotalReward() && resource.restPrice > 0) {
			onlyRestAward = true;
		} else {
			onlyRestAward = false;
		}

		List<String> items = new ArrayList<String>();

		// The first item is "view share progress" for the creator's own unforwarded post that has
		// a total reward, and "retweet now" for any other unforwarded post. A forwarded post shows
		// "view share progress" only when it carries a reward for this user or onlyRestAward is
		// true.
		if (!resource.isForwarded) {
			retweetIndex = 0;
            if (resource.createrSdid.equals(AccountUtils.getNumAccount()) && resource.hasTotalReward()) {
                items.add(resources.getString(R.string.view_money_share));
            } else {
                items.add(resources.getString(R.string.retweet_now));
            }

		} else if (resource.rewardUserPrice > 0 || onlyRestAward) {
			retweetIndex = 0;
			items.add(resources.getString(R.string.view_money_share));

		} else {
			// With no first item, retweetIndex is -1, so the contact item lands at position 0.
			retweetIndex = -1;
		}
		items.add(resources.getString(R.string.retweet_contact));
		// Each index follows the previous one. Example with a first item and Weixin: contact 1,
		// muc 2, weixin 3, weibo 4, help 5, download 6. Without either: contact 0, muc 1, weibo 2.
		contactIndex = retweetIndex + 1;
		items.add(resources.getString(R.string.retweet_muc));
		mucIndex = contactIndex + 1;

		if (canShareWeixin) {
			items.add(resources.getString(R.string.retweet_weixin));
			weixinIndex = mucIndex + 1;
		} else {
			// Without Weixin, weixinIndex equals mucIndex. Because the listener tests mucIndex
			// first, the Weixin branch can then never be reached.
			weixinIndex = mucIndex;
		}

		items.add(resources.getString(R.string.retweet_weibo));
		weiboIndex = weixinIndex + 1;

		boolean isCreater = resource.createrSdid.equals(AccountUtils
				.getNumAccount());
		helpAwardIndex = -1;
		// The help-award item appears for the creator when validTimeline is 1, or for anyone when
		// it is 0 and filter is false.
		if ((resource.validTimeline == 1 && isCreater)
				|| (resource.validTimeline == 0 && !filter)) {
			items.add(resources.getString(R.string.help_award));
			helpAwardIndex = weiboIndex + 1;
		}
		if (resource.hasDownloadAward()) {
			items.add("查看试用有赏");
			// The download-award item comes right after help-award when that is present, and after
			// Weibo otherwise.
			downloadAwardIndex = helpAwardIndex > 0 ? helpAwardIndex + 1
					: weiboIndex + 1;
		}

		ActionSheet actionsheet = ActionSheet.newInstance(
				items.toArray(new String[0]),
				new ActionSheet.ActionSheetListener() {

					@Override
					public void onClick(ActionSheet actionSheet, int which) {

						// The branches are tested in order, so where two indexes are equal the
						// earlier branch wins.
						if (which == retweetIndex) {
							// if retweet
							if (!resource.isForwarded) {
                                // On the creator's own rewarded post the first item opens the
                                // reward progress dialog instead of retweeting.
                                if (resource.createrSdid.equals(AccountUtils.getNumAccount()) && resource.hasTotalReward()) {
                                    showShareProgress(resource);
                                } else {
                                    FragmentActivity activity = fragmentRef.get().getActivity();
                                    // Neither the creator nor the forwarder may retweet; they get
                                    // a toast instead.
                                    if (!AccountUtils.getNumAccount().equals(resource.createrSdid) && !AccountUtils.getNumAccount().equals(resource.forwarderSdid)) {
                                        // When reward money remains, the retweet starts from the
                                        // progress dialog's action; otherwise RetweetTask runs
                                        // straight away.
                                        if (resource.hasRestReward()) {
                                            showRetweetProgress(resource);
                                        } else {
                                            final RetweetTask retweetTask = new RetweetTask(fragmentRef.get(), null) {
                                                @Override
                                                protected void onRetweetCountChanged(int retweetCount) {
                                                    if (fragmentRef.get() instanceof WineTimelineBaseFragment) {
                                                        ((WineTimelineBaseFragment) fragmentRef.get()).updateEmptyView();
                                                    } else if (fragmentRef.get() instanceof FeedDetailFragment) {
                                                        ((FeedDetailFragment) fragmentRef.get()).notifyRetweetUp(fragmentRef.get().getActivity(), resource);
                                                    }
                                                }
                                            };
                                            retweetTask.execute(resource);
                                        }
                                    } else {
                                        Toast.makeText(activity, R.string.can_not_retweet_your_self, Toast.LENGTH_SHORT).show();
                                    }
                                }
                            } else if (resource.rewardUserPrice > 0 || onlyRestAward) {
								showShareProgress(resource);
							}

						} else if (which == contactIndex
								|| which == mucIndex) {
							boolean selectMuc = which == mucIndex;
							// Any exception while building or starting the share intent is
							// swallowed, and the tap then does nothing.
							try {
								Context cxt = fragmentRef.get().getActivity();
								if (null != cxt) {
									Intent intent = new Intent(
											"com.quararex.youni.newchat.send");
									String sms_content = resource.content;
									intent.putExtra("wine_resource", resource);

									// Type 2 attaches an image, type 3 only sets a video MIME
									// type, and type 1 sends the text with an optional link
									// prefix.
									if (resource.type == 2) {
										intent.setType("image/*");
										if (resource.medias != null) {
											ArrayList<Uri> uris = new ArrayList<Uri>();
											for (int i = 0; i < resource.medias
													.size(); i++) {
												WineMedia media = resource.medias
														.get(i);
												// Each media item tries the full-size cached file
												// first and falls back to the thumbnail. Only the
												// first file found is attached.
												File file = MediaFileUtils
														.getCacheFile(
																cxt,
																media.contentResourceUrl);
												if (!file.exists()) {
													file = MediaFileUtils
															.getCacheFile(
																	cxt,
																	media.contentThumbnailUrl);
												}
												if (file.exists()) {
													uris.add(Uri.fromFile(file));
												}
											}
											if (!uris.isEmpty()) {
												intent.putExtra(
														Intent.EXTRA_STREAM,
														uris.get(0));
											}
										}
									} else if (resource.type == 3) {
										intent.setType("video/*");
									} else if (resource.type == 1) {
										intent.setType("text/*");
										if (resource.contentUrl != null) {
											String title = sms_content;
											// Example: content "abcdefghijklmn" with contentUrl
											// "u" gives "{u} abcdefghij..." followed by the
											// localized attachment text. Content of 10 characters
											// or fewer is used whole.
											if (sms_content.length() > 10) {
												title = sms_content.substring(0,
														10);
											}
											sms_content = "{"
													+ resource.contentUrl + "} "
													+ title + "..."
													+ cxt.getString(R.string.text_attachment_sms_text);
										}
									}

									intent.putExtra(Intent.EXTRA_TEXT,
											sms_content);

									if (selectMuc) { // select_muc_page
										intent.putExtra("select_muc_page", true);
									}
									cxt.startActivity(intent);
								}
							} catch (Exception e) {
							}

						} else if (which == weixinIndex) {
							// The network check is skipped when the application context is null.
							if (context != null
									&& !NetworkUtils.isNetworkAvailable(context)) {
								Toast.makeText(
										context,
										R.string.wine_netWork_not_available,
										Toast.LENGTH_SHORT).show();
							} else {
								FragmentActivity activity = fragmentRef.get()
										.getActivity();
								if (activity != null) {
									// The last argument is 1 on the Weixin path and 2 on the Weibo
									// path.
									ShareUtils.shareWineResource(activity, resource,
											1);
								}
							}
						} else if (which == weiboIndex) {
							if (context != null
									&& !NetworkUtils.isNetworkAvailable(context)) {
								Toast.makeText(
										context,
										R.string.wine_netWork_not_available,
										Toast.LENGTH_SHORT).show();
							} else {
								FragmentActivity activity = fragmentRef.get()
										.getActivity();
								if (activity != null) {
									ShareUtils.shareWineResource(activity, resource,
											2);
								}
							}
						} else if (which == helpAwardIndex) {
							// Posts that carry a download award cannot be boosted, so the user
							// only gets a toast.
							if (resource.hasDownloadAward()) {
								Toast.makeText(context, "不能助推本贴！", Toast.LENGTH_SHORT).show();
							} else {
								Intent intent = new Intent(fragmentRef.get()
										.getActivity(), HelpRewardActivity.class);
								intent.putExtra("wineResource", resource);
								boolean needPatternWhenOpenSetPassword = QpPrefs
										.getBoolean(
												"qp_need_pattern_lock",
												false, fragmentRef.get()
														.getActivity());
								// When the "qp_need_pattern_lock" preference is set, the user goes
								// to password setup instead of the help-reward screen.
								if (needPatternWhenOpenSetPassword) {
									PasswordNavigator
											.openSetPassword(fragmentRef.get()
													.getActivity());
								} else {
									fragmentRef.get().startActivity(intent);
								}
							}

						} else if (which == downloadAwardIndex) {
							DownloadAwardDialog.newInstance(resource).show(
									fragmentRef.get().getFragmentManager(),
									DownloadAwardDialog.class.getName());
						}
					}
				}, null);
		// Known host fragment types keep the sheet they were shown in their actionSheet field.
		actionsheet.show(fragment.getFragmentManager());
		if (fragment instanceof WineTimelineBaseFragment) {
			((WineTimelineBaseFragment) fragment).actionSheet = actionsheet;
		} else if (fragment instanceof FeedDetailFragment) {
			((FeedDetailFragment) fragment).actionSheet = actionsheet;
		} else if (fragment instanceof WineLongTextDetailFragment) {
			((WineLongTextDetailFragment) fragment).actionSheet = actionsheet;
		}

	}

	/**
	 * The creator gets the host dialog, whose action opens EditRewardActivity. Other users get the
	 * shared dialog, whose help button opens the help-reward screen behind the same pattern-lock
	 * check as the menu. Each listener dismisses its dialog after starting the next screen.
	 */
	public void showShareProgress(final WineResource resource) {
	    ShareProgressDialog dialog;
	    
		if (resource.createrSdid.equals(AccountUtils.getNumAccount())) { // resource的创建者
			final ShareProgressDialog dialogHost = ShareProgressDialog
					.newHostInstance(resource.totalPrice, resource.restPrice,
							resource.perForwardPrice, resource.isPriceTypeFixed(),
							resource.validTimeline);

			dialogHost.setActionClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					Intent intent = new Intent(fragmentRef.get().getActivity(),
							EditRewardActivity.class);
					intent.putExtra("wineResource", resource);
					fragmentRef.get().startActivity(intent);
					dialogHost.dismiss();
				}
			});
			dialog = dialogHost;

		} else { // 赏客
			final ShareProgressDialog dialogShare = ShareProgressDialog
					.newSharedInstance(resource.totalPrice,
							resource.restPrice, resource.perForwardPrice,
							resource.rewardUserPrice,
							resource.isPriceTypeFixed(),
							resource.validTimeline);
			dialogShare
					.setHelpAwardClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							Intent intent = new Intent(fragmentRef.get()
									.getActivity(), HelpRewardActivity.class);
							intent.putExtra("wineResource", resource);
							boolean needPatternWhenOpenSetPassword = QpPrefs
									.getBoolean(
											"qp_need_pattern_lock",
											false, fragmentRef.get()
													.getActivity());
							if (needPatternWhenOpenSetPassword) {
								PasswordNavigator
										.openSetPassword(fragmentRef.get()
												.getActivity());
							} else {
								fragmentRef.get().startActivity(intent);
							}
							dialogShare.dismiss();
						}
					});
			dialog = dialogShare;
		}
		dialog.show(fragmentRef.get().getFragmentManager(),
					ShareProgressDialog.class.getName());
	}
	
	/**
	 * The dialog's action runs RetweetTask with the dialog passed in. The retweet-count callback
	 * refreshes the host fragment, and returns early if the fragment has been collected.
	 */
	public void showRetweetProgress(final WineResource resource) {
	    final ShareProgressDialog dialog = ShareProgressDialog
                .newInstance(resource.totalPrice, resource.restPrice,
                        resource.perForwardPrice, resource.isPriceTypeFixed(),
                        resource.validTimeline);
        dialog.setActionClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                final RetweetTask retweetTask = new RetweetTask(fragmentRef.get(), dialog) {
                    @Override
                    protected void onRetweetCountChanged(int retweetCount) {
                        if (fragmentRef.get() == null) {
                            return;
                        }
                        if (fragmentRef.get() instanceof WineTimelineBaseFragment) {
                            ((WineTimelineBaseFragment) fragmentRef.get()).updateEmptyView();
                            ((WineTimelineBaseFragment) fragmentRef.get()).setSelectedFeed(resource, retweetCount);
                        } else if (fragmentRef.get() instanceof FeedDetailFragment) {
                            ((FeedDetailFragment) fragmentRef.get()).notifyRetweetUp(fragmentRef.get().getActivity(), resource);
                            ((FeedDetailFragment) fragmentRef.get()).setSourceType(retweetCount);
                        }
                    }
                };
                retweetTask.execute(resource);
            }
        });
            dialog.show(fragmentRef.get().getFragmentManager(),
                        ShareProgressDialog.class.getName());
	}

	/**
	 * Clicking inside the dialog refreshes the timeline's empty view, but only when the host is a
	 * WineTimelineBaseFragment.
	 */
	public void showDownloadAward(WineResource resource) {
		DownloadAwardDialog dialog = DownloadAwardDialog.newInstance(resource);
		dialog.setClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (fragmentRef.get() != null && fragmentRef.get() instanceof WineTimelineBaseFragment) {
					((WineTimelineBaseFragment) fragmentRef.get()).updateEmptyView();
				}
			}
		});
		dialog.show(fragmentRef.get().getFragmentManager(), DownloadAwardDialog.class.getName());
	}
}
