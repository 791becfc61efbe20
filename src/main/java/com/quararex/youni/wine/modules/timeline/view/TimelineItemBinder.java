/*
 * Serves as the AnimationLayout page adapter for timeline rows. It fills a rotating page with a
 * comment, like or share summary taken from a resource's dynamic items. It also answers whether a
 * row's resource changed and what social data the resource holds. It keeps no per-row state, so
 * one lazily created shared instance serves all callers.
 */
package com.quararex.youni.wine.modules.timeline.view;

import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ImageView;

import com.quararex.youni.R;
import com.quararex.youni.wine.model.WineCommentNotice;
import com.quararex.youni.wine.model.WineResource;
import com.quararex.youni.wine.modules.publish.WineCommentPublisher;
import com.quararex.youni.wine.modules.timeline.WineTimelineBaseFragment;
import com.quararex.youni.wine.modules.timeline.utils.TimelineSpanBuilder;
import com.quararex.youni.wine.widget.AnimationLayout;

public final class TimelineItemBinder
implements AnimationLayout.PageAdapter {
    private static TimelineItemBinder instance;

    private TimelineItemBinder() {
    }

    /**
     * Synchronized so that concurrent first calls cannot create two instances.
     */
    public static synchronized TimelineItemBinder getInstance() {
        return instance != null ? instance : (instance = new TimelineItemBinder());
    }

    /**
     * The view's tag must be a CommentViewHolder. A null view, or a resource whose dynamic items
     * are null or empty, leaves the page untouched.
     */
    @Override
    public final void bindView(View view, int n, WineResource wineResource) {
        if (view != null) {
            TimelineViewHolder.CommentViewHolder commentViewHolder = (TimelineViewHolder.CommentViewHolder)view.getTag();
            ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(WineTimelineBaseFragment.dividerColor);
            SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
            if (wineResource.dynamicItems != null && wineResource.dynamicItems.size() > 0) {
                // the page index wraps around the available items
                WineCommentNotice wineCommentNotice = wineResource.dynamicItems.get(n % wineResource.dynamicItems.size());
                // Type 0 shows the comment's image, loaded from its parameter, and the built
                // comment text. Type 1 shows a like icon with the like summary, and type 2 a
                // retweet icon with the share summary. Any other type sets empty text. With three
                // items, page 7 shows item 7 % 3 = 1.
                switch (wineCommentNotice.type) {
                    default: {
                        break;
                    }
                    case 0: {
                        // Only the comment type tags the image with its comment, while the other
                        // types clear that tag to null.
                        commentViewHolder.commentImage.setTag(wineCommentNotice.comment);
                        commentViewHolder.commentImage.setBackgroundColor(1056964608);
                        commentViewHolder.commentImage.loadUrl(wineCommentNotice.comment.parameter);
                        commentViewHolder.commentImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        spannableStringBuilder = WineCommentPublisher.buildCommentText(view.getContext(), wineCommentNotice.comment, wineResource.createrSdid, wineResource.getCreaterName());
                        break;
                    }
                    case 1: {
                        commentViewHolder.commentImage.setTag(null);
                        commentViewHolder.commentImage.showResource(R.drawable.timeline_ic_fav_normal, null);
                        commentViewHolder.commentImage.setBackgroundColor(0);
                        commentViewHolder.commentImage.setScaleType(ImageView.ScaleType.CENTER);
                        spannableStringBuilder = TimelineSpanBuilder.appendLikeSummary(wineResource, spannableStringBuilder, foregroundColorSpan, view.getContext());
                        break;
                    }
                    case 2: {
                        commentViewHolder.commentImage.setTag(null);
                        commentViewHolder.commentImage.showResource(R.drawable.timeline_ic_retweet_normal, null);
                        commentViewHolder.commentImage.setBackgroundColor(0);
                        commentViewHolder.commentImage.setScaleType(ImageView.ScaleType.CENTER);
                        spannableStringBuilder = TimelineSpanBuilder.appendShareSummary(wineResource, spannableStringBuilder, foregroundColorSpan, view.getContext());
                    }
                }
                commentViewHolder.commentText.setText(spannableStringBuilder);
                commentViewHolder.commentText.setTag(wineResource);
            }
        }
    }

    @Override
    public final boolean isItemChanged(WineResource wineResource, WineResource otherResource) {
        return wineResource == null || otherResource == null || otherResource.resourceId == null || wineResource.resourceId == null || !wineResource.resourceId.equals(otherResource.resourceId);
    }

    @Override
    public final boolean hasSocialItems(WineResource wineResource) {
        // True when any of comments, likers or forward users is non-empty, and all three lists
        // must be non-null.
        return wineResource.comments.size() != 0 || wineResource.likers.size() != 0 || wineResource.forwardUsers.size() != 0;
    }

    @Override
    public final boolean hasMixedSocialItems(WineResource wineResource) {
        // False for a single comment alone, for only likers, for only forward users, or for
        // nothing at all, and true otherwise. Two comments alone give true, one comment with one
        // liker gives true, and zero comments with three likers and no forwards give false.
        return wineResource.comments.size() == 1 && wineResource.likers.size() == 0 && wineResource.forwardUsers.size() == 0 || wineResource.comments.size() == 0 && wineResource.forwardUsers.size() == 0 || wineResource.comments.size() == 0 && wineResource.likers.size() == 0 ? false : true;
    }
}
