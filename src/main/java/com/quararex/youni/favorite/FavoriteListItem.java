package com.quararex.youni.favorite;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quararex.youni.R;

/**
 * One row of the favorites list: a saved message whose body shows two lines until the row is
 * tapped, then in full with the reply, forward and delete buttons.
 */
public class FavoriteListItem extends LinearLayout {

	private TextView bodyView;

	public FavoriteListItem(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		bodyView = (TextView) findViewById(R.id.body);
	}

	public final void showShortBody() {
		bodyView.setMaxLines(2);
		bodyView.setEllipsize(TextUtils.TruncateAt.END);
	}

	public final void showFullBody() {
		bodyView.setMaxLines(Integer.MAX_VALUE);
		bodyView.setEllipsize(null);
	}
}
