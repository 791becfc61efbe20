/*
 * Builds the operations menu for a feed resource passed under the "feed" argument. It offers
 * reward modification, reward cancellation and delete or takedown, depending on the resource's
 * reward prices and who created it. Delete choices go through showDeleteDialog, which shows either
 * a notice that the feed can't be deleted or a confirmation that hands the deletion to a
 * FeedDetailFragment. Cancelling a reward runs a SpreadSession query behind a loading dialog,
 * writes the returned amounts back onto the resource and announces the change through a local
 * broadcast. Callers must set a WineBaseFragment as the target fragment before showing the menu.
 */
package com.quararex.youni.wine.modules.timeline.utils;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import com.quararex.qp.api.ApiListener;
import com.quararex.qp.api.spread.SpreadSession;
import com.quararex.youni.AppContext;
import com.quararex.youni.R;
import com.quararex.youni.utils.AccountUtils;
import com.quararex.youni.wine.dialog.LoadingDialog;
import com.quararex.youni.wine.dialog.WineAlertDialog;
import com.quararex.youni.wine.model.WineResource;
import com.quararex.youni.wine.modules.timeline.FeedDetailFragment;
import com.quararex.youni.wine.modules.timeline.WineBaseFragment;
import com.quararex.youni.wine.modules.timeline.WineTimelineBaseFragment;
import com.quararex.youni.wine.modules.trade.publish.EditRewardActivity;

import java.util.ArrayList;

public final class WineMoreDialog extends DialogFragment {
    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        WineAlertDialog.Builder builder = new WineAlertDialog.Builder(getActivity());
        Resources res = getResources();
        // The arguments must hold a WineResource under "feed", because every branch below reads
        // its prices and creator without a null check.
        final WineResource resource = (WineResource) getArguments().getSerializable("feed");
        builder.setTitle(res.getString(R.string.wine_feed_op));

        ArrayList<String> items = new ArrayList<String>();
        
        // Three layouts follow. With a per-forward price and reward left (for example
        // perForwardPrice 0.5 and restPrice 10), the menu is modify, cancel, delete. With a
        // per-forward price but restPrice 0, it is modify, delete. Otherwise it is delete alone.
        boolean hasForwardReward = (resource.perForwardPrice > 0 && resource.restPrice > 0) ? true : false;
        boolean canModifyReward = (resource.perForwardPrice > 0) ? true : false;
        
        if (hasForwardReward) {
            // The last item shows the takedown label only when the resource has a non-zero price
            // and the current account created it; otherwise it shows delete. DeleteFeedDialog
            // repeats the same test for its titles and buttons.
            String item = resource.price != 0f && resource.createrSdid.equals(
                    AccountUtils.getNumAccount()) ? res.getString(R.string.wine_undercarriage) : res
                    .getString(R.string.wine_feed_delete);
            builder.setItems(new String[] {
                    res.getString(R.string.wine_feed_forward_reward_modify),
                    res.getString(R.string.wine_feed_forward_reward_cancel), item
                    }, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // which is the index into the array above, so 0 is modify, 1 is cancel
                            // and 2 is the delete or takedown entry.
                            if (which == 2) {// delete
                                requestDeleteFeed(resource, (WineBaseFragment) getTargetFragment());
                            }
                            if (which == 0) {// 跳转到修改悬赏页面
                                Intent itent = new Intent(getActivity(), EditRewardActivity.class);
                                itent.putExtra("wineResource", resource);
                                startActivity(itent);
                            }
                            if (which == 1) {
                                confirmDeleteReward(getActivity(), resource);
                            }
                        }
                    });
        } else if (canModifyReward) {
            String item = resource.price != 0f && resource.createrSdid.equals(
                    AccountUtils.getNumAccount()) ? res.getString(R.string.wine_undercarriage) : res
                    .getString(R.string.wine_feed_delete);
            builder.setItems(new String[] {
                    res.getString(R.string.wine_feed_forward_reward_modify), item
            }, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // In this two-item layout the delete or takedown entry moves to index 1.
                    if (which == 1) {// delete
                        requestDeleteFeed(resource, (WineBaseFragment) getTargetFragment());
                    }
                    if (which == 0) {//修改悬赏
                        Intent itent = new Intent(getActivity(), EditRewardActivity.class);
                        itent.putExtra("wineResource", resource);
                        startActivity(itent);
                    }
                }
            });
        } else {
            String item = resource.price != 0f && resource.createrSdid.equals(
                    AccountUtils.getNumAccount()) ? res.getString(R.string.wine_undercarriage) : res
                    .getString(R.string.wine_feed_delete);
            builder.setItems(new String[] {
                    item
            }, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The single entry sits at index 0.
                    if (which == 0) {// delete
                        requestDeleteFeed(resource, (WineBaseFragment) getTargetFragment());
                    }
                }
            });
        }
        return builder.create();
    }

    /**
     * The fragment must be non-null, since showDeleteDialog reads its fragment manager.
     */
    static void requestDeleteFeed(WineResource resource, WineBaseFragment fragement) {
        showDeleteDialog(resource, fragement);
    }

    /**
     * Each dialog is shown on the given fragment's manager with that fragment as target, tagged by
     * its class's simple name.
     */
    public static void showDeleteDialog(WineResource resource, WineBaseFragment fragment) {
        // a promoted feed with reward left cannot be deleted
        if (resource.isPromoted() && resource.restPrice>0) {
            DeleteFailDialog dialog = DeleteFailDialog.newInstance();
            dialog.setTargetFragment(fragment, 0);
            dialog.show(fragment.getFragmentManager(), DeleteFailDialog.class.getSimpleName());
        } else {
            DeleteFeedDialog dialog = DeleteFeedDialog.newInstance(resource);
            dialog.setTargetFragment(fragment, 0);
            dialog.show(fragment.getFragmentManager(), DeleteFeedDialog.class.getSimpleName());
        }
    }

    /**
     * Shows only a title, a message and a dismiss button with no listener, so it needs no
     * arguments.
     */
    private final static class DeleteFailDialog extends DialogFragment {

        public static DeleteFailDialog newInstance() {
            DeleteFailDialog dialog = new DeleteFailDialog();
            return dialog;
        }

        @Override
        public final Dialog onCreateDialog(Bundle savedInstanceState) {
            final WineAlertDialog.Builder builder = new WineAlertDialog.Builder(getActivity());
            builder.setTitleResId(R.string.wine_speaker_dialog_title);
            builder.setMessageResId(R.string.boost_delete_fail);
            builder.setPositiveButton(R.string.I_know, null);
            WineAlertDialog dialog = builder.create();
            return dialog;
        }

    }

    /**
     * Shows a non-cancelable confirmation bound to the given context. Confirming queries the
     * server about the resource's good and keeps a loading dialog up until a callback arrives.
     */
    public static void confirmDeleteReward(final Context context, final WineResource resource) {
        WineAlertDialog dlg = new WineAlertDialog.Builder(context).setTitleResId(R.string.wine_publish_tip_title)
                .setMessageResId(R.string.wine_delete_forward_reward)
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        final SpreadSession session = new SpreadSession();
                        // The session is keyed by the feed's resourceId.
                        session.goodId = resource.resourceId;

                        final LoadingDialog progressDialog = LoadingDialog.show(context, null,
                                context.getText(R.string.waiting));
                        // Blocking both cancel and outside touches stops the user from acting
                        // while the request is in flight, so only the callbacks below close this
                        // dialog.
                        progressDialog.setCancelable(false);
                        progressDialog.setCanceledOnTouchOutside(false);

                        session.queryGood(new ApiListener() {

                            @Override
                            public void onSuccess() {
                                Toast.makeText(context, R.string.delete_reward_sucess, Toast.LENGTH_LONG).show();
                                // The server returns amounts as strings. Parsing them replaces the
                                // resource's totalPrice and restPrice, so a later menu built from
                                // the same object loses the cancel entry once restPrice is 0.
                                resource.totalPrice = Float.parseFloat(session.totalAmount);
                                resource.restPrice = Float.parseFloat(session.unFrozenAmount);
                                progressDialog.dismiss();
                                // notify that the forward reward total changed
                                Intent broadcast = new Intent("action_modify_forward_reward_total");
                                // Listeners identify the changed feed by the data_feed_id extra.
                                broadcast.putExtra("data_feed_id", resource.resourceId);
                                LocalBroadcastManager.getInstance(AppContext.getInstance()).sendBroadcast(broadcast);
                            }

                            @Override
                            public void onFailure() {
                                progressDialog.dismiss();
                                // Without an error code, a failure only closes the loading dialog
                                // and shows nothing.
                                if (session.mApiRespErrorCode != null) {
                                    Toast.makeText(context, session.mApiRespErrorCode.getMessage(), Toast.LENGTH_LONG).show();
                                }
                            }

                        });
                    }
                }).setNegativeButton(R.string.cancel, null).create();

        dlg.setCancelable(false);
        dlg.show();

    }

    /**
     * Confirms deletion of the feed passed under "feed". The wording depends on whether reward
     * money is left and on the same price-and-creator test the menu uses.
     */
    private static final class DeleteFeedDialog extends DialogFragment {
        public static DeleteFeedDialog newInstance(WineResource resource) {
            DeleteFeedDialog dialog = new DeleteFeedDialog();
            Bundle arguments = new Bundle();
            arguments.putSerializable("feed", resource);
            dialog.setArguments(arguments);
            return dialog;
        }

        @Override
        public final Dialog onCreateDialog(Bundle savedInstanceState) {
            final WineAlertDialog.Builder builder = new WineAlertDialog.Builder(getActivity());
            final WineResource resource = (WineResource) getArguments().getSerializable("feed");

            // With reward left, the question moves to the title and the message warns about the
            // reward; otherwise the question itself is the message.
            if (resource.restPrice > 0) {//同时删除
                builder.setTitleResId(resource.price != 0f && resource.createrSdid.equals(
                        AccountUtils.getNumAccount()) ? R.string.wine_if_undercarriage : R.string.wine_if_delete_feed);
                builder.setMessageResId(R.string.wine_feed_delete_reward_warning);
            } else {
                builder.setMessageResId(resource.price != 0f && resource.createrSdid.equals(
                        AccountUtils.getNumAccount()) ? R.string.wine_if_undercarriage : R.string.wine_if_delete_feed);
            }

            int buttonOperation = resource.price != 0f && resource.createrSdid.equals(
                    AccountUtils.getNumAccount()) ? R.string.wine_undercarriage : R.string.wine_feed_delete;
            builder.setPositiveButton(buttonOperation, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Deletion is forwarded only when the target is a FeedDetailFragment that is
                    // not a WineTimelineBaseFragment; for any other target the button just closes
                    // the dialog.
                    WineBaseFragment wineBaseFragment = (WineBaseFragment) getTargetFragment();
                    if (!(wineBaseFragment instanceof WineTimelineBaseFragment)) {
                        if (wineBaseFragment instanceof FeedDetailFragment) {
                            ((FeedDetailFragment) wineBaseFragment).deleteFeed(resource);
                        }
                    }

                }
            });
            builder.setNegativeButton(R.string.retweet_cancel, null);
            WineAlertDialog dialog = builder.create();
            return dialog;
        }
    }
}
