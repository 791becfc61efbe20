/*
 * Row view for the reward ranking that shows a sender's price, name, avatar and rank icon. Child
 * views are found once in onFinishInflate, so the item must come from layout inflation before bind
 * or bindSimple is called.
 */
package com.quararex.qp.modules.reward.v2.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quararex.qp.modules.reward.data.RewardMsgData;
import com.quararex.youni.R;
import com.quararex.youni.wine.imageloader.BasicLazyLoadImageView;
import com.quararex.youni.wine.storage.SdidNameCache;

public class TopCountItem extends RelativeLayout {
	
	private BasicLazyLoadImageView avatarView;
	@SuppressWarnings("unused")
	private TextView rewardText;
	public TextView priceView;
	public TextView nameView;
	private ImageView indexIcon;
	
	private RewardMsgData item;

	public TopCountItem(Context context) {
		super(context);
	}

	public TopCountItem(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * The two-argument constructor is the one layout inflation calls.
	 */
	public TopCountItem(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		avatarView = (BasicLazyLoadImageView) findViewById(R.id.rw_from_avatar);
		nameView = (TextView) findViewById(R.id.top_from_name);
		rewardText = (TextView) findViewById(R.id.reward_text);
		priceView = (TextView) findViewById(R.id.rewards_price_desc);
		indexIcon = (ImageView) findViewById(R.id.top_count_item_index);
	}

	public final void bind(RewardMsgData item, Drawable indexImage) {
		this.item = item;
		// The price is printed in its String.valueOf form.
		priceView.setText(new StringBuilder(String.valueOf(item.sender.price)).toString());
		// The sender name plus a trailing space is passed as the fallback for SdidNameCache; a
		// null name gives an empty fallback.
		String name = SdidNameCache.getName(item.sender.sdid, item.sender.name == null ? "" : item.sender.name + " ");
		nameView.setText(name);
		// With an empty picUrl the avatar view is not touched and keeps whatever image it had.
		if (!TextUtils.isEmpty(item.sender.picUrl)) {
			avatarView.loadUrl(item.sender.picUrl);
		}
		// Set even when null, which clears the icon on rows past the third.
		indexIcon.setImageDrawable(indexImage);
	}
	
	/**
	 * Used for rows whose sender has an extra text; only the price view is filled.
	 */
	public final void bindSimple(RewardMsgData item) {
		this.item = item;
		priceView.setText(item.sender.extra);
	}
	
}
