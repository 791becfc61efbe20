/*
 * Builds one set of click listeners per fragment and attaches them to timeline row views, so every
 * row wired by this binder shares the same listener objects. The handler for the comment button
 * depends on the fragment's type. A holder is wired only the first time it passes through
 * bindClickListeners.
 */
package com.quararex.youni.wine.modules.timeline.view;

import android.view.View;

import com.quararex.youni.wine.modules.timeline.FeedDetailFragment;
import com.quararex.youni.wine.modules.timeline.WineBaseFragment;
import com.quararex.youni.wine.modules.timeline.WineTimelineBaseFragment;
import com.quararex.youni.wine.modules.timeline.listeners.AddFriendClickListener;
import com.quararex.youni.wine.modules.timeline.listeners.BuyClickListener;
import com.quararex.youni.wine.modules.timeline.listeners.CommentClickListener;
import com.quararex.youni.wine.modules.timeline.listeners.FeedDetailClickListener;
import com.quararex.youni.wine.modules.timeline.listeners.LikeClickListener;
import com.quararex.youni.wine.modules.timeline.listeners.MoreMenuClickListener;
import com.quararex.youni.wine.modules.timeline.listeners.RewardClickListener;
import com.quararex.youni.wine.modules.timeline.listeners.ShareClickListener;
import com.quararex.youni.wine.modules.timeline.listeners.ShareLinkClickListener;

/**
 * Field names and listener classes differ, for example avatarClickListener holds a
 * MoreMenuClickListener. The constructor and bindClickListeners show which handler reaches which
 * view.
 */
public final class ClickListenerBinder {
    private View.OnClickListener avatarClickListener;
    private View.OnClickListener nameClickListener;
    private View.OnClickListener mediaClickListener;
    private View.OnClickListener actionClickListener;
    private View.OnClickListener detailClickListener;
    private View.OnClickListener replyClickListener;
    private View.OnClickListener likeClickListener;
    private LikeClickListener forwardClickListener;
    private ShareLinkClickListener moreClickListener;
    private View.OnClickListener textClickListener;

    public ClickListenerBinder(WineBaseFragment wineBaseFragment) {
        this.avatarClickListener = new MoreMenuClickListener(wineBaseFragment);
        this.nameClickListener = new MoreMenuClickListener(wineBaseFragment, true);
        this.mediaClickListener = new BuyClickListener(wineBaseFragment);
        this.actionClickListener = new FeedDetailClickListener(wineBaseFragment);
        // FeedDetailFragment is tested first, so a fragment matching both types gets the false
        // variant. A fragment of neither type leaves detailClickListener null, and that null is
        // what the comment button then receives.
        if (wineBaseFragment instanceof FeedDetailFragment) {
            this.detailClickListener = new CommentClickListener(wineBaseFragment, false);
        } else if (wineBaseFragment instanceof WineTimelineBaseFragment) {
            this.detailClickListener = new CommentClickListener(wineBaseFragment, true);
        }
        this.replyClickListener = new RewardClickListener(wineBaseFragment);
        this.likeClickListener = new ShareClickListener(wineBaseFragment);
        this.forwardClickListener = new LikeClickListener(wineBaseFragment);
        // These last two listeners are built without the fragment, unlike the others.
        this.moreClickListener = new ShareLinkClickListener();
        this.textClickListener = new AddFriendClickListener();
    }

    /**
     * The holder's selected flag marks it as already wired. Because the listeners belong to the
     * binder rather than to a row, a reused holder keeps working unchanged. A holder already wired
     * by one binder keeps those listeners even if another binder passes it here.
     */
    public final void bindClickListeners(TimelineViewHolder timelineViewHolder) {
        if (!timelineViewHolder.selected) {
            timelineViewHolder.selected = true;
            // The portrait and the name text share one listener. The retweet name gets the second
            // MoreMenuClickListener, built with true.
            timelineViewHolder.portraitView.setOnClickListener(this.avatarClickListener);
            timelineViewHolder.nameText.setOnClickListener(this.avatarClickListener);
            timelineViewHolder.retweetNameText.setOnClickListener(this.nameClickListener);
            timelineViewHolder.payButton.setOnClickListener(this.replyClickListener);
            timelineViewHolder.loveButton.setOnClickListener(this.forwardClickListener);
            timelineViewHolder.retweetButton.setOnClickListener(this.likeClickListener);
            timelineViewHolder.commentButton.setOnClickListener(this.detailClickListener);
            timelineViewHolder.buyView.setOnClickListener(this.mediaClickListener);
            timelineViewHolder.animationLayout.setOnClickListener(this.actionClickListener);
            timelineViewHolder.promoteButton.setOnClickListener(this.moreClickListener);
            timelineViewHolder.addFriendText.setOnClickListener(this.textClickListener);
        }
    }
}
