/*
 * Fills a recycled timeline item view from one WineResource: author names and portrait, group-chat
 * recruit panel, text content, images, shopping price, and the pay, love, retweet and comment
 * counters. It also fills the promote badge and distance or locality text. Every section fetches
 * the same cached holder through getHolder, which creates it from the view on first use and stores
 * it in the view's tag. Because views are recycled, each section both shows and hides its views,
 * so no state is left from a previous item. It also tags clickable views with the item, so the
 * clicked view carries the item it was bound to. bindAction hands the holder to a
 * ClickListenerBinder, and bindAnimation binds the comment animation layout separately.
 */
package com.quararex.youni.wine.modules.timeline.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.view.View;
import android.view.ViewStub;
import android.widget.TextView;

import com.quararex.youni.R;
import com.quararex.youni.modules.muc.MucRoomCardActivity;
import com.quararex.youni.utils.AccountUtils;
import com.quararex.youni.utils.SpanFormatter;
import com.quararex.youni.utils.TimeFormatter;
import com.quararex.youni.wine.storage.SdidNameCache;
import com.quararex.youni.wine.model.WineResource;
import com.quararex.youni.wine.model.WineUser;
import com.quararex.youni.wine.modules.lbs.LocationHelper;
import com.quararex.youni.wine.modules.lbs.LocationInfo;
import com.quararex.youni.wine.modules.timeline.SoldTextFormatter;

public final class WineTimelineBinder {

    /**
     * Binds each section in a fixed order. Items still uploading in the background show greyed
     * icons, and their action buttons are disabled through updateEnabled.
     */
    public static void bindItem(View itemView, final WineResource item) {
        if (item != null && itemView != null) {
            TimelineViewHolder holder = getHolder(itemView);
            Context context = itemView.getContext();

            // The pressed VIP icon is used only on the original author's line when the item is a
            // retweet.
            Drawable vipIcon = context.getResources().getDrawable(R.drawable.icon_wine_v);
            Drawable vipIconPressed = context.getResources().getDrawable(R.drawable.icon_wine_v_s);
            // A missing forwarder, or one equal to the creator, means an original post that shows
            // the creator's portrait and name. Otherwise the forwarder is shown on top, with the
            // creator named on the author line built from the feed_author format string.
            if (item.forwarderSdid == null || item.forwarderSdid.equals(item.createrSdid)) {
                holder.portraitView.loadUrl(item.createrPhotoUrl);
                holder.nameText.setText(SdidNameCache.getName(item.createrSdid, item.getCreaterName()));
                holder.retweetNameText.setVisibility(View.GONE);
                if (WineUser.isVip(item.createrSdid)) {
                    holder.nameText.setCompoundDrawablesWithIntrinsicBounds(null, null, vipIcon, null);
                } else {
                    holder.nameText.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                }
            } else {
                holder.nameText.setText(SdidNameCache.getName(item.forwarderSdid, item.forwarderName));
                holder.retweetNameText.setText(String.format(itemView.getContext().getString(R.string.feed_author),
                        SdidNameCache.getName(item.createrSdid, item.getCreaterName())));
                holder.retweetNameText.setVisibility(View.VISIBLE);
                holder.portraitView.loadUrl(item.forwarderPicUrl);
                if (WineUser.isVip(item.forwarderSdid)) {
                    holder.nameText.setCompoundDrawablesWithIntrinsicBounds(null, null, vipIcon, null);
                } else {
                    holder.nameText.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                }

                if (WineUser.isVip(item.createrSdid)) {
                    holder.retweetNameText.setCompoundDrawablesWithIntrinsicBounds(null, null, vipIconPressed, null);
                } else {
                    holder.retweetNameText.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                }
            }

            // For a stranger's item the add-friend label takes the place of the post time.
            if (item.isDirectionStrange()) {
                holder.addFriendText.setVisibility(View.VISIBLE);
                holder.timeText.setVisibility(View.GONE);
            } else {
                holder.addFriendText.setVisibility(View.GONE);
                holder.timeText.setVisibility(View.VISIBLE);
                holder.timeText.setText(TimeFormatter.formatTime(item.postTime, context));
            }

            // tag views with the item
            holder.addFriendText.setTag(item);
            holder.portraitView.setTag(item);
            holder.nameText.setTag(item);
            holder.retweetNameText.setTag(item);
        }

        // bind recruit view
        TimelineViewHolder holder = getHolder(itemView);
        // The ViewStub is inflated only once; after inflation it is gone from the hierarchy, so
        // the holder keeps the inflated view and later binds reuse it. Items without a group chat
        // hide it only if it was ever inflated.
        if (item.hasGroupChat()) {
            if (holder.recruitView == null) {
                ViewStub stub = (ViewStub) itemView.findViewById(R.id.muc_recruit_view);
                holder.recruitView = stub.inflate();
            }
            holder.recruitView.setVisibility(View.VISIBLE);
            TextView mucIdTextView = (TextView) holder.recruitView.findViewById(R.id.muc_id_tv);
            TextView mucNameTextView = (TextView) holder.recruitView.findViewById(R.id.muc_name_tv);
            mucIdTextView.setText(item.groupChatId);
            mucNameTextView.setText(item.groupChatName);
            // The listener captures this item, so rebinding replaces it and the detail click opens
            // the room card for the current group chat id.
            holder.recruitView.findViewById(R.id.muc_detail_tv).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(v.getContext(), MucRoomCardActivity.class);
                    intent.putExtra("room_jid", item.groupChatId);
                    v.getContext().startActivity(intent);
                }
            });
        } else {
            if (holder.recruitView != null) {
                holder.recruitView.setVisibility(View.GONE);
            }
        }

        // bind content
        holder = getHolder(itemView);
        Context context = itemView.getContext();
        // Items with an action URL go through setInternalLink, and all others through setContent.
        // In both paths, the boolean after the three prices is true when the download-award
        // figures are passed, cast to float, and false when the per-forward prices are passed.
        if (item.hasActionUrl()) {
            if (item.canShowDownloadAward()) {
                holder.contentText.setInternalLink(SpanFormatter.buildSnippet(context, item.content, 0),
                    item.getActionType(), item.getActionUrl(), (float) item.downloadAward.perPrice, (float) item.downloadAward.totalPrice, (float) item.downloadAward.restPrice, true, item.isPriceTypeFixed());
            } else {
                holder.contentText.setInternalLink(SpanFormatter.buildSnippet(context, item.content, 0)
                    , item.getActionType(), item.getActionUrl(), item.perForwardPrice,item.totalPrice, item.restPrice, false, item.isPriceTypeFixed());
            }
            holder.contentText.getMoreButton().setTag(item);
        } else {
            String contentUrl = null;
            // Only type 1 content passes its content URL; other types pass null.
            if (item.type == 1) {
                contentUrl = item.contentUrl;
            }
            if (item.canShowDownloadAward()) {
                holder.contentText.setContent(SpanFormatter.buildSnippet(context, item.content, 0)
                        , contentUrl, (float) item.downloadAward.perPrice, (float) item.downloadAward.totalPrice, (float) item.downloadAward.restPrice, true, item.isPriceTypeFixed());
            } else {
                holder.contentText.setContent(SpanFormatter.buildSnippet(context, item.content, 0)
                    , contentUrl, item.perForwardPrice, item.totalPrice, item.restPrice, false, item.isPriceTypeFixed());

            }
            holder.contentText.getMoreButton().setTag(item);
        }

        // bind multi images
        switch (item.type) {
        case 1:
            holder.imagesView.setVisibility(View.GONE);
            break;
        case 2:
            holder.imagesView.setVisibility(View.VISIBLE);
            holder.imagesView.setImages(item.medias);
            break;
        case 3:
            holder.imagesView.setVisibility(View.VISIBLE);
            holder.imagesView.setMedias(item.medias);
            break;
        }

        // bind shopping
        holder = getHolder(itemView);
        context = itemView.getContext();
        // A non-zero price shows the buy panel. The sold marker is hidden while stock remains, so
        // for example storeCount 0 shows it. A zero price clears the tag as well as hiding the
        // panel.
        if (item.price != 0) {
            holder.buyView.setTag(item);
            holder.buyView.setVisibility(View.VISIBLE);
            holder.priceText.setText(SoldTextFormatter.formatSoldText(context, item.price));
            holder.soldView.setVisibility(item.storeCount > 0 ? View.INVISIBLE : View.VISIBLE);
        } else {
            holder.buyView.setTag(null);
            holder.buyView.setVisibility(View.GONE);
        }

        // bind reward
        holder = getHolder(itemView);
        context = itemView.getContext();
        int rewardTextColor = 0;
        int rewardTextIcon = 0;
        String rewardTextContent = null;
        // Order matters: uploading wins over everything. Otherwise a positive rewards count is
        // shown as the number, for example 3 shows "3", and zero falls back to the rewards label.
        if (item.isBackgroundUploading) {
            rewardTextColor = 0xFFC8C8C8;
            rewardTextIcon = R.drawable.timeline_ic_pay_disable;
            rewardTextContent = context.getString(R.string.wine_rewards);
        } else if (item.rewardsCount > 0) {
            rewardTextColor = 0xFFFF9600;
            rewardTextIcon = R.drawable.timeline_ic_pay_pressed;
            rewardTextContent = String.valueOf(item.rewardsCount);
        } else {
            rewardTextColor = 0xFF929292;
            rewardTextIcon = R.drawable.timeline_ic_pay_normal;
            rewardTextContent = context.getString(R.string.wine_rewards);
        }
        holder.payButton.setTag(item);
        holder.payText.setText(rewardTextContent);
        holder.payText.setTextColor(rewardTextColor);
        holder.payText.setCompoundDrawablesWithIntrinsicBounds(rewardTextIcon, 0, 0, 0);
        updateEnabled(holder.payButton, item);

        // bind love
        holder = getHolder(itemView);
        context = itemView.getContext();
        int loveTextIcon = 0;
        // The like count is always shown. Only the color and icon change: fixed values while
        // uploading or liked, otherwise the selector resources that follow the pressed state.
        String loveTextContent = String.valueOf(item.likeCount);
        if (item.isBackgroundUploading) {
            holder.loveText.setTextColor(0xFFC8C8C8);
            loveTextIcon = R.drawable.timeline_ic_fav_disable;
        } else if (item.isLiked) {
            holder.loveText.setTextColor(0xFFF76754);
            loveTextIcon = R.drawable.timeline_ic_fav_pressed;
        } else {
            holder.loveText.setTextColor(context.getResources().getColorStateList(R.color.wine_selector_timeline_op_text));
            loveTextIcon = R.drawable.selector_wine_ic_fav;
        }
        holder.loveText.setCompoundDrawablesWithIntrinsicBounds(loveTextIcon, 0, 0, 0);
        holder.loveText.setText(loveTextContent);
        updateEnabled(holder.loveButton, item);
        holder.loveButton.setTag(item);

        // bind retweet
        holder = getHolder(itemView);
        context = itemView.getContext();
        int retweetTextColor = 0;
        int retweetTextIcon = 0;
        holder.retweetText.setTag(item);

        // Only the color and icon are settled here, in priority order: uploading, download reward
        // for others, already forwarded, total and remaining reward both present, download award,
        // then the selector default. The text set in this chain is chosen again in the block
        // below, and that later choice is what remains.
        if (item.isBackgroundUploading) {
            retweetTextColor = 0xFFC8C8C8;
            retweetTextIcon = R.drawable.timeline_ic_retweet_disable;
            holder.retweetText.setTextColor(retweetTextColor);
            holder.retweetText.setCompoundDrawablesWithIntrinsicBounds(retweetTextIcon, 0, 0, 0);
        } else if(item.isDownloadRewardForOthers()){
            retweetTextColor = 0xFFC8C8C8;
            retweetTextIcon = R.drawable.timeline_ic_retweet_lock;
            holder.retweetText.setTextColor(retweetTextColor);
            holder.retweetText.setCompoundDrawablesWithIntrinsicBounds(retweetTextIcon, 0, 0, 0);
            holder.retweetText.setText("");
        } else {
            if (item.isForwarded) {
                retweetTextColor = 0xFF3898F2;
                retweetTextIcon = R.drawable.timeline_ic_retweet_pressed;
                holder.retweetText.setTextColor(retweetTextColor);
                holder.retweetText.setCompoundDrawablesWithIntrinsicBounds(retweetTextIcon, 0, 0, 0);
            } else {
                if (item.hasTotalReward() && item.hasRestReward()) {
                    retweetTextColor = 0xFFFF9600;
                    retweetTextIcon = R.drawable.timeline_ic_retweet_yellow;
                    holder.retweetText.setTextColor(retweetTextColor);
                    holder.retweetText.setCompoundDrawablesWithIntrinsicBounds(retweetTextIcon, 0, 0, 0);
                } else {
                    if (item.hasDownloadAward()) {
                        retweetTextColor = 0xFFFF9600;
                        retweetTextIcon = R.drawable.timeline_ic_retweet_yellow;
                        holder.retweetText.setTextColor(retweetTextColor);
                        holder.retweetText.setCompoundDrawablesWithIntrinsicBounds(retweetTextIcon, 0, 0, 0);
                    } else {
                        retweetTextIcon = R.drawable.selector_wine_ic_retweet;
                        holder.retweetText.setTextColor(context.getResources().getColorStateList(R.color.wine_selector_timeline_op_text));
                        holder.retweetText.setCompoundDrawablesWithIntrinsicBounds(retweetTextIcon, 0, 0, 0);
                    }
                }
            }
        }

        // The money tag appears on an unforwarded item that still has reward money left, a zero
        // rewardUserPrice and a creator other than the current account. For example, restPrice 5
        // and rewardUserPrice 0 on another user's post shows the tag. A download award also shows
        // the tag, a download reward for others empties the text, and everything else shows
        // forwardCount.
        if(!item.isForwarded && item.restPrice > 0 && item.rewardUserPrice == 0 &&
                !item.createrSdid.equals(AccountUtils.getNumAccount())) { // share money tag depends on the reward money left
            holder.retweetText.setText(R.string.share_with_money_tag);
        } else  if (item.hasDownloadAward()){
            holder.retweetText.setText(R.string.share_with_money_tag);
        } else if (item.isDownloadRewardForOthers()) {
            holder.retweetText.setText("");
        } else {
            holder.retweetText.setText(String.valueOf(item.forwardCount));
        }
        updateEnabled(holder.retweetButton, item);
        holder.retweetButton.setTag(item);

        // bind comment
        holder = getHolder(itemView);
        context = itemView.getContext();
        int commentTextColor = 0;
        int commentTextIcon = 0;
        // The comment count text is always shown; only its color and icon depend on the upload
        // state.
        String comnentTextContent = String.valueOf(item.commentCount);
        if (item.isBackgroundUploading) {
            commentTextColor = 0xFFC8C8C8;
            commentTextIcon = R.drawable.timeline_ic_comment_disable;
            holder.commentCountText.setTextColor(commentTextColor);
            holder.commentCountText.setCompoundDrawablesWithIntrinsicBounds(commentTextIcon, 0, 0, 0);
        } else {
            commentTextIcon = R.drawable.selector_wine_ic_comment;
            holder.commentCountText.setTextColor(context.getResources().getColorStateList(R.color.wine_selector_timeline_op_text));
            holder.commentCountText.setCompoundDrawablesWithIntrinsicBounds(commentTextIcon, 0, 0, 0);
        }
        holder.commentCountText.setText(comnentTextContent);
        updateEnabled(holder.commentButton, item);
        holder.commentButton.setTag(item);

        holder = getHolder(itemView);
        boolean promoted = item.isPromoted();
        boolean hasGroup = item.hasGroupChat();
        // Promotion takes precedence: a promoted item shows an enabled promote icon even if it
        // also has a group chat. A group chat alone shows a disabled group icon, and neither hides
        // the button.
        if (promoted || hasGroup) {
            holder.promoteButton.setTag(item);
            holder.promoteButton.setVisibility(View.VISIBLE);
            if (promoted) {
                holder.promoteButton.setImageResource(R.drawable.selector_ic_tui);
                holder.promoteButton.setEnabled(true);
            } else if (hasGroup) {
                holder.promoteButton.setEnabled(false);
                holder.promoteButton.setImageResource(R.drawable.wine_ic_group);
            }
        } else {
            holder.promoteButton.setVisibility(View.GONE);
        }

        //Location
        holder = getHolder(itemView);
        // Hidden first, so every path below that sets no text leaves the location hidden. It is
        // shown only when the item has a position whose parsed coordinates are both non-negative.
        holder.locationText.setVisibility(View.GONE);
        if (item.position != null) {
            LocationInfo loc = item.getLocation();
            if (loc != null && loc.latitude >= 0 && loc.longitude >= 0){
                holder.locationText.setVisibility(View.VISIBLE);
                String addr = null;
                // With a known last location of the user, a distance string is computed to the
                // item's coordinates. The Location object only carries the latitude and longitude
                // for formatDistance.
                if (LocationHelper.lastLocation != null) {
                    Location target = new Location("network");
                    target.setLatitude(loc.latitude);
                    target.setLongitude(loc.longitude);
                    addr = LocationHelper.formatDistance(itemView.getContext(), LocationHelper.lastLocation, target);
                    String lastAddress = LocationHelper.lastLocation.getExtras().getString(LocationHelper.keyAddress);
                    String emotLoc = loc.address.locality;
                    // When the user's last locality matches the item's, the distance is preferred,
                    // with the locality as fallback. When they differ, the item's locality is
                    // preferred, with the distance as fallback.
                    if (lastAddress != null && emotLoc != null && lastAddress.equals(emotLoc)) {
                        if (addr != null) {
                            holder.locationText.setText(addr);
                        } else {
                            if (emotLoc != null) {
                                holder.locationText.setText(emotLoc);
                            } else {
                                holder.locationText.setVisibility(View.GONE);
                            }
                        }
                    } else {
                        if (emotLoc != null) {
                            holder.locationText.setText(emotLoc);
                        } else if (addr != null) {
                            holder.locationText.setText(addr);
                        } else {
                            holder.locationText.setVisibility(View.GONE);
                        }
                    }
                } else if (loc.address.locality != null) {
                    holder.locationText.setText(loc.address.locality);
                } else {
                    holder.locationText.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Hands the cached holder to the given binder, which wires the click listeners onto its views.
     */
    public static void bindAction(View itemView, ClickListenerBinder imageLoader) {
        TimelineViewHolder holder = getHolder(itemView);
        imageLoader.bindClickListeners(holder);
    }

    /**
     * Binds the comment animation through the TimelineItemBinder singleton and tags the layout
     * with the item.
     */
    public static void bindAnimation(View itemView, WineResource item) {
        TimelineViewHolder holder = getHolder(itemView);
        holder.animationLayout.bindItem(TimelineItemBinder.getInstance(), item);
        holder.animationLayout.setTag(item);
    }

    /**
     * Creates the holder from the view on first call and caches it in the view's tag, so every
     * later call for the same view returns that same instance. The view's tag must hold nothing
     * else, since it is cast to TimelineViewHolder.
     */
    private static TimelineViewHolder getHolder(View view) {
        TimelineViewHolder holder = (TimelineViewHolder) view.getTag();
        if (holder == null) {
            holder = new TimelineViewHolder(view);
            view.setTag(holder);
        }
        return holder;
    }

    /**
     * Disables the action while the item is uploading in the background and re-enables it
     * otherwise. A recycled view never keeps a disabled state from an earlier item.
     */
    private static void updateEnabled(View v, WineResource item) {
        if (item.isBackgroundUploading) {
            v.setEnabled(false);
        } else {
            v.setEnabled(true);
        }
    }
}
