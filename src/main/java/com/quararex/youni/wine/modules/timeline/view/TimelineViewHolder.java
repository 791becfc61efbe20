/*
 * Looks up the child views of one timeline item once and keeps them in public fields so binding
 * code can reach them without repeated id lookups. The constructor resolves every field except the
 * recruit view and the selection flag. It also builds the two comment sub-holders from children of
 * the animation layout. The binder creates one holder per item view and caches it in that view's
 * tag. The recruit view is filled in later by the binder, when it inflates its stub.
 */
package com.quararex.youni.wine.modules.timeline.view;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.quararex.youni.R;
import com.quararex.youni.wine.imageloader.BasicLazyLoadImageView;
import com.quararex.youni.wine.modules.timeline.widget.AppendTextViewGroup;
import com.quararex.youni.wine.widget.AnimationLayout;
import com.quararex.youni.wine.widget.imageview.MultiImageView;

public final class TimelineViewHolder {
    public BasicLazyLoadImageView portraitView;
    public TextView nameText;
    public TextView timeText;
    public TextView retweetNameText;
    public TextView addFriendText;
    public AppendTextViewGroup contentText;
    public MultiImageView imagesView;
    // location text view
    public TextView locationText;

    // shopping
    public View buyView;
    public TextView priceText;
    public View soldView;

    // actions
    public View payButton;
    public View loveButton;
    public View retweetButton;
    public View commentButton;
    public TextView payText;
    public TextView loveText;
    public TextView retweetText;
    public TextView commentCountText;
    public ImageView promoteButton;

    public AnimationLayout animationLayout;
    /**
     * Always two slots; the constructor fills both from the two animation children, so index 0 and
     * 1 are the only valid positions.
     */
    public CommentViewHolder[] commentViews = new CommentViewHolder[2];

    public boolean selected;
    /**
     * Stays null until the binder first inflates the recruit stub for an item with a group chat;
     * from then on it holds the inflated view for reuse.
     */
    public View recruitView; // muc room recruit view

    /**
     * Holds the image and text views of one comment row inside the animation layout.
     */
    public static final class CommentViewHolder {
        public View root;
        public BasicLazyLoadImageView commentImage;
        public TextView commentText;
        public CommentViewHolder(View view) {
            this.root = view;
            // The root is tagged with its own holder, so code that only has the row view can
            // recover the holder from it.
            root.setTag(this);
            this.commentImage = (BasicLazyLoadImageView) view.findViewById(R.id.image_comment);
            this.commentText = (TextView) view.findViewById(R.id.text_comment);
        }
    }

    /**
     * Requires a layout that holds every id below; the comment rows are looked up inside the
     * animation layout, so that layout must be present and contain both animation children.
     */
    public TimelineViewHolder(View view) {
        this.portraitView = (BasicLazyLoadImageView) view.findViewById(R.id.image_portrait);
        this.nameText = (TextView) view.findViewById(R.id.text_name);
        this.timeText = (TextView) view.findViewById(R.id.text_time);
        this.retweetNameText = (TextView) view.findViewById(R.id.text_name_retweet);
        this.addFriendText = (TextView) view.findViewById(R.id.text_add_friend);
        this.contentText = (AppendTextViewGroup) view.findViewById(R.id.content_text);
        this.imagesView = (MultiImageView) view.findViewById(R.id.images_content);
        this.locationText = (TextView)view.findViewById(R.id.location_text);

        this.buyView = view.findViewById(R.id.buy_view);
        this.priceText = (TextView) view.findViewById(R.id.shopping_price);
        this.soldView = view.findViewById(R.id.sold_view);

        this.payButton = view.findViewById(R.id.btn_pay);
        this.loveButton = view.findViewById(R.id.btn_love);
        this.retweetButton = view.findViewById(R.id.btn_retweet);
        this.commentButton = view.findViewById(R.id.btn_comment);
        this.payText = (TextView) view.findViewById(R.id.text_pay);
        this.loveText = (TextView) view.findViewById(R.id.text_love);
        this.retweetText = (TextView) view.findViewById(R.id.text_retweet);
        this.commentCountText = (TextView) view.findViewById(R.id.text_comment_count);
        this.animationLayout = (AnimationLayout) view.findViewById(R.id.animation_layout);

        this.commentViews[0] = new CommentViewHolder(this.animationLayout.findViewById(R.id.animation_view_0));
        this.commentViews[1] = new CommentViewHolder(this.animationLayout.findViewById(R.id.animation_view_1));
        this.promoteButton = (ImageView) view.findViewById(R.id.btn_promote);
    }
}
