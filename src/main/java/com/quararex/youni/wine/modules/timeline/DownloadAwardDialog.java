/*
 * Shows a non-cancelable dialog for a timeline post that offers a cash reward for downloading an
 * app, and runs the claim flow behind its download button. The post travels in the fragment
 * arguments, is read back in onActivityCreated, and decides which button layout updateState shows.
 * A download press may first pass a network warning; onDownloadClick then checks ownership,
 * installed state and connectivity before SpreadSession applies the gift. Success marks the post
 * forwarded, saves it and starts the monitoring service, while an already installed app instead
 * runs a background ShareTask that reports a forward.
 */
package com.quararex.youni.wine.modules.timeline;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.quararex.qp.api.ApiListener;
import com.quararex.qp.api.spread.SpreadSession;
import com.quararex.qp.api.spread.params.ShareType;
import com.quararex.qp.api.spread.params.SpreadBuilder;
import com.quararex.qp.api.spread.params.SpreadOrder;
import com.quararex.youni.AppContext;
import com.quararex.youni.R;
import com.quararex.youni.http.RequestDispatcher;
import com.quararex.youni.utils.AccountUtils;
import com.quararex.youni.utils.AppVerifier;
import com.quararex.youni.utils.DebugLog;
import com.quararex.youni.utils.ViewUtils;
import com.quararex.youni.utils.task.BackgroundTask;
import com.quararex.youni.wine.api.ForwardRequest;
import com.quararex.youni.wine.api.ForwardResponse;
import com.quararex.youni.wine.dialog.WineAlertDialog;
import com.quararex.youni.wine.model.WineResource;
import com.quararex.youni.wine.modules.timeline.widget.MoneyShareProgressView;
import com.quararex.youni.wine.service.AppMonitorAndReceivRewardService;
import com.quararex.youni.wine.storage.ResourceDao;

/**
 * Views are looked up from the dialog content in onActivityCreated, so every view field stays null
 * until then and later methods assume that call has run.
 */
public class DownloadAwardDialog extends DialogFragment {


    /**
     * Stores the post under the "feed" key that onActivityCreated reads back; putSerializable
     * requires the post to be Serializable.
     */
    public static DownloadAwardDialog newInstance(WineResource feedItem) {
        DownloadAwardDialog dialog = new DownloadAwardDialog();
        Bundle args = new Bundle();
        args.putSerializable("feed", feedItem);
        dialog.setArguments(args);
        return dialog;
    }

    /**
     * FAIL_TO_OBTAIN and FROZEN both reach updateState's last branch, which shows only the second
     * label.
     */
    enum RewardState {
        DOWNLOAD_FOR_REWARD,
        SUCCESS_OBTAIN_REWARD,
        FAIL_TO_OBTAIN,
        FROZEN
    }

	WineResource feed;

    AppVerifier appChecker;

	private TextView titleDetailView;

	private TextView totalView;

	private TextView remainingView;

	private MoneyShareProgressView progressView;

	private ImageView imageView;

	TextView downloadButton;

	TextView sharingText;

    private TextView label1Button;
    private TextView label2Button;

    /**
     * Called with downloadButton as the view when a post is newly marked forwarded, so the host
     * can react; while null, nothing is notified.
     */
    View.OnClickListener clickListener;
	public final void setClickListener(View.OnClickListener listener) {
		this.clickListener = listener;
	}

    /**
     * Each state makes exactly one of the download button and the two labels visible, and hides
     * the sharing status text. On the viewer's own post the button stays visible but disabled and
     * greyed, and onDownloadClick repeats the owner check.
     */
    private void updateState(RewardState state) {
        if (state == RewardState.DOWNLOAD_FOR_REWARD) {
            downloadButton.setVisibility(View.VISIBLE);
            if (isSelfPost()) {
                downloadButton.setEnabled(false);
                int color = getActivity().getResources().getColor(R.color.wine_timeline_base_color_normal_gray);
                downloadButton.setTextColor(color);
            }
            label1Button.setVisibility(View.GONE);
            label2Button.setVisibility(View.GONE);
        } else if (state == RewardState.SUCCESS_OBTAIN_REWARD) {
            downloadButton.setVisibility(View.GONE);
            label1Button.setVisibility(View.VISIBLE);
            // The label is prefix text, then the credited price, then the currency suffix;
            // onForwardSuccess sets rewardUserPrice to perPrice.
            label1Button.setText(getString(R.string.success_to_award) + feed.downloadAward.rewardUserPrice + getString(R.string.share_money_yuan));
            label2Button.setVisibility(View.GONE);
        } else {
            downloadButton.setVisibility(View.GONE);
            label1Button.setVisibility(View.GONE);
            label2Button.setVisibility(View.VISIBLE);
        }
        sharingText.setVisibility(View.GONE);
    }

    private boolean isSelfPost() {
        // Compares the post author id with the current account; a null createrSdid throws here.
        return feed.createrSdid.equals(AccountUtils.getNumAccount());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The post is only restored here, so it is null before this point; onResume's delayed
        // runnable reads it later.
        feed = (WineResource) getArguments().getSerializable("feed");
        String message = "obtainArguments " + feed;
        DebugLog.log();
        // getDialog() returns the dialog from onCreateDialog, so these ids must exist in its
        // layout or the casts and later calls fail.
        titleDetailView = (TextView) getDialog().findViewById(R.id.dialog_title_detail_tv);
        totalView = (TextView) getDialog().findViewById(R.id.dialog_total_tv);
        remainingView = (TextView) getDialog().findViewById(R.id.dialog_remaining_tv);
        progressView = (MoneyShareProgressView) getDialog().findViewById(R.id.dialog_progress_mspv);
        imageView = (ImageView) getDialog().findViewById(R.id.dialog_image_iv);
        downloadButton = (TextView) getDialog().findViewById(R.id.dialog_action_download_btn);
        label1Button = (TextView) getDialog().findViewById(R.id.dialog_action_lable_1_btn);
        label2Button = (TextView) getDialog().findViewById(R.id.dialog_action_lable_2_btn);
        sharingText = (TextView) getDialog().findViewById(R.id.text_sharing);

        downloadButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                String type = ViewUtils.getNetworkType(getActivity());
                // The warning appears only when a type is reported and "wifi" does not end with
                // it; a null type goes straight to the claim.
                if (type != null && !"wifi".endsWith(type)) {
                    showNetworkWarning();
                } else {
                    onDownloadClick();
                }
            }
        });

        titleDetailView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAwardInfo();
            }
        });

        downloadButton.setText(getString(R.string.download_to_award) + feed.downloadAward.perPrice + getString(R.string.share_money_yuan));

        appChecker = new AppVerifier(getActivity());

        totalView.setText(String.format("¥ %s", String.valueOf(feed.downloadAward.totalPrice)));
        remainingView.setText(String.format("¥ %s", String.valueOf(feed.downloadAward.restPrice)));

        // Order matters: still claimable, a download already tracked by the service, or the
        // viewer's own post all keep the download layout; otherwise a recorded reward shows the
        // success label, and anything else the failure label.
        if (feed.isDownloadRewardAvailable() || AppMonitorAndReceivRewardService.isFeedDownloadInProgress(feed) ||  isSelfPost()) {
            updateState(RewardState.DOWNLOAD_FOR_REWARD);
        } else if (feed.downloadAward.hasRewardUserPrice()) {
            updateState(RewardState.SUCCESS_OBTAIN_REWARD);
        } else {
            updateState(RewardState.FAIL_TO_OBTAIN);
        }
    }
	private void showNetworkWarning() {
		final WineAlertDialog.Builder warBuilder = new WineAlertDialog.Builder(getActivity());
		getResources();
		warBuilder.setTitle("提示");
		warBuilder.setMessageResId(R.string.wine_download_2g_network_hint);
		// Confirming continues to the same claim path as a wifi click; cancelling closes only the
		// warning and leaves this dialog open.
		warBuilder.setPositiveButtonText("确定",new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				onDownloadClick();
			}
		}).setNegativeButtonText("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		Dialog warDia = warBuilder.create();
		warDia.show();
	}

	/**
	 * Checks run in order and each returns early: owner, app already installed, no network. Only
	 * when all pass does the status text replace the button and the gift request go out.
	 */
	private void onDownloadClick() {
		if ( feed.createrSdid.equals(AccountUtils.getNumAccount())) {
			showMessage("发帖人不能参加试用有赏");
			return;
		}

        if (appChecker.isInstalled(feed.downloadAward.pkgName)) {
			WineAlertDialog.Builder builder = new WineAlertDialog.Builder(getActivity());
			getResources();
			builder.setTitle("提示");
			builder.setMessage("你已经安装此应用,不能参加试用有赏");
			builder.setPositiveButtonText("确定", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					// An installed app cannot earn the download reward, so an unforwarded post is
					// shared instead and ShareTask dismisses this dialog when it finishes.
					if (!feed.isForwarded) {
						startShareTask();
					} else {
						dismiss();
					}
				}
			});
			builder.create().show();
			return;
		}

        String downloadUrl = feed.downloadAward.androidUrl;
        if (!ViewUtils.isNetworkAvailable(getActivity())) {
            Toast.makeText(getActivity(), R.string.wine_no_netWork, Toast.LENGTH_SHORT).show();
            return;
        }

        showStatus("处理中,请稍后");
        // The order bills perPrice for this post's app to its author, tagged as a download share,
        // with the buyer's phone.
        SpreadOrder spreadOrder = new SpreadBuilder().setPrice(feed.downloadAward.perPrice)
                .setAppId(feed.downloadAward.appId)
                .setAuthorSdid(feed.createrSdid)
                .setPostId(feed.resourceId)
                .setShareType(ShareType.DOWNLOAD)
                .setBuyerPhone(AccountUtils.getSelfPhoneNumber()).build();
        final SpreadSession session = new SpreadSession();
        session.applyGift(spreadOrder, new ApiListener() {
            @Override
            public void onSuccess() {
                DebugLog.log();
                // The button comes back visible but disabled, so no second request can start from
                // this dialog.
                resetDownloadButton(false);
                // A count of 0 makes onForwardSuccess add one to the stored forward count instead
                // of replacing it.
                onForwardSuccess(0);
                startNewTaskService();
                showDownloadAwardHint();
            }

            @Override
            public void onFailure() {
                String message = "doFrozeFunds onFailure" + session.mApiRespErrorCode;
                DebugLog.log();
                resetDownloadButton(false);

                // 1032 resets the monitoring task; any other code shows the server's message
                if (!"1019".equals(session.mApiRespErrorCode.getCode()) && "1032".equals(session.mApiRespErrorCode.getCode())) {
                    // This path closes without a message; the message path dismisses only after
                    // the user confirms the alert.
                    resetTaskService();
                    dismiss();
                } else {
                    showMessage(session.mApiRespErrorCode.getMessage());
                }
            }
        });
	}

	private void startShareTask() {
        shareTask = new ShareTask();
        shareTask.execute(new WineResource[]{feed});
	}

    @Override
	public void onResume() {
		super.onResume();
		// The 200 ms delay lets the dialog lay out first, and the getActivity() check skips the
		// animation if the fragment was detached meanwhile.
		progressView.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (getActivity() != null) {
					float target = (float) (feed.downloadAward.restPrice / feed.downloadAward.totalPrice);
					progressView.animateProgress(target);
				}
			}
		}, 200);
	}
    ShareTask shareTask;
	@Override
	public void onDestroy() {
        // Stops a share started by startShareTask, if one exists.
        if (shareTask != null) {
            shareTask.cancel();
            BackgroundTask.TaskStatus runningStatus = BackgroundTask.TaskStatus.RUNNING;
        }
		DebugLog.log();
		super.onDestroy();
	}

	/**
	 * Used while the claim request or share runs and to report the share result; hiding the button
	 * keeps it from being pressed meanwhile.
	 */
	private void showStatus(String msg) {
		sharingText.setText(msg);
		sharingText.setVisibility(View.VISIBLE);
		downloadButton.setVisibility(View.GONE);
	}

	private void resetDownloadButton(boolean enabled) {
		sharingText.setVisibility(View.GONE);
		downloadButton.setVisibility(View.VISIBLE);
		downloadButton.setEnabled(false);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = new Dialog(getActivity());
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.layout_wine_download_award_dialog);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		//区域外无法点击
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		return dialog;
	}

    /**
     * Sets the user's reward to perPrice on every call, but updates the count, saves the post,
     * adds the user as liker and notifies clickListener only on the first forward. Example:
     * passing 0 with a stored count of 7 gives 8; a server count of 12 replaces it with 12.
     */
    private void onForwardSuccess(int forwardCount) {
        feed.downloadAward.rewardUserPrice = feed.downloadAward.perPrice;
		if (!feed.isForwarded) {
			if (forwardCount > 0) {
				feed.forwardCount = forwardCount;
			} else {
				feed.forwardCount = feed.forwardCount + 1;
			}
			feed.isForwarded = true;
			ResourceDao.saveResource(AppContext.getInstance(), feed);
			ResourceDao.addSelfLiker(getActivity(), feed);
            if (clickListener != null) {
                clickListener.onClick(downloadButton);
            }
		}
	}

    /**
     * The service gets the post and a command string; the new-task command follows a successful
     * gift, the reset command follows error 1032.
     */
    private void startNewTaskService() {
        Intent service = new Intent(getActivity(), AppMonitorAndReceivRewardService.class);
        service.putExtra("feed", feed);
        service.putExtra("command", "command_new_task");
        getActivity().startService(service);
    }

    private void resetTaskService() {
        Intent service = new Intent(getActivity(), AppMonitorAndReceivRewardService.class);
        service.putExtra("feed", feed);
        service.putExtra("command", "command_task_reset");
        getActivity().startService(service);
    }

	/**
	 * Posts the forward off the main thread with the post's remaining reward, then shows the
	 * result in the status text and closes the dialog either way.
	 */
	final class ShareTask extends BackgroundTask {

		private WineResource feedItem;

		@Override
		protected final Object doInBackground(Object... params) {
			// Expects the one-element WineResource array passed by startShareTask; any other
			// params fail the cast.
			feedItem = ((WineResource[]) params)[0];
			String resourceId = feedItem.resourceId;

			ForwardRequest request = new ForwardRequest();
			request.setResourceId(resourceId);
			request.setRestForwardRewardPrice(feedItem.restPrice);

			// Blocks this worker thread until a response returns; onPostExecute treats a null
			// result as failure.
			ForwardResponse response = (ForwardResponse) RequestDispatcher.sendSync(request, getActivity());
			return response;
		}

		@Override
		protected final void onPostExecute(Object result) {
			ForwardResponse response = (ForwardResponse) result;
			String message = "onPostExecute " + response;
			DebugLog.log();
			// Result code 0 means success; the server's forward count is passed on so it replaces
			// the local one.
			if (response != null && response.getResultCode() == 0) {
				onForwardSuccess(response.getForwardCount());
				showStatus("分享成功");
				dismiss();
			} else {
				showStatus("分享失败");
				dismiss();
			}

		}

		@Override
		protected final void onPreExecute() {
			showStatus("分享中...");
		}

	}

	/**
	 * Skips the alert when detached; confirming closes both the alert and this dialog.
	 */
	final void showMessage(String message) {
		if (getActivity() != null) {
			final WineAlertDialog.Builder builder = new WineAlertDialog.Builder(getActivity());
			getResources();
			builder.setTitle("提示");
			builder.setMessage(message);
			builder.setPositiveButtonText("确定", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					dismiss();
				}
			});
			builder.create().show();
		}
	}

    /**
     * Shown after a successful claim; both confirm and cancel close this dialog as well.
     */
    private void showDownloadAwardHint() {
        final WineAlertDialog.Builder builder = new WineAlertDialog.Builder(getActivity());
        getResources();
        builder.setTitle("提示");
        builder.setMessageResId(R.string.wine_download_award_hint);
        builder.setPositiveButtonText("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                dismiss();
            }
        });
        Dialog dialog = builder.create();
        dialog.setOnCancelListener(new Dialog.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
                dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Opened from the title detail; unlike the other alerts, confirming closes only the alert and
     * leaves the award dialog open.
     */
    private void showAwardInfo() {
        final WineAlertDialog.Builder builder = new WineAlertDialog.Builder(getActivity());
        getResources();
        String str = "说明";
        builder.setTitle(str);
        builder.setMessageResId(R.string.wine_download_award_info);
        builder.setPositiveButtonText("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }
}
