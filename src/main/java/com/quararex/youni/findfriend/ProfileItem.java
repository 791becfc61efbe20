package com.quararex.youni.findfriend;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quararex.youni.R;

/**
 * One row of a profile or settings list: a type label with an optional subtitle under it, the
 * value (an EditText with id info), the birthday's remind toggle (hidden until a wall shows it) and
 * a widget image at the end.
 */
public class ProfileItem extends LinearLayout {
	private final TextView typeView;
	private final TextView subtitleView;
	private final EditText infoView;
	private final ImageView widget;

	public ProfileItem(Context context) {
		this(context, null);
	}

	public ProfileItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);

		LinearLayout labels = new LinearLayout(context);
		labels.setOrientation(VERTICAL);
		typeView = new TextView(context);
		if (attrs != null) {
			// the label comes from android:text in a layout
			android.content.res.TypedArray a = context.obtainStyledAttributes(attrs, new int[] { android.R.attr.text });
			typeView.setText(a.getText(0));
			a.recycle();
		}
		subtitleView = new TextView(context);
		subtitleView.setVisibility(View.GONE);
		labels.addView(typeView);
		labels.addView(subtitleView);
		addView(labels, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

		infoView = new EditText(context);
		infoView.setId(R.id.info);
		infoView.setFocusable(false);
		infoView.setBackgroundColor(0);
		addView(infoView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));

		ImageView remind = new ImageView(context);
		remind.setId(R.id.remind);
		remind.setImageResource(R.drawable.icon_sort_alarm);
		remind.setVisibility(View.GONE);
		addView(remind, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

		widget = new ImageView(context);
		addView(widget, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
	}

	public final void setType(String type) {
		typeView.setText(type);
	}

	public final void setTypeColor(int color) {
		typeView.setTextColor(color);
	}

	public final void setInfo(String info) {
		infoView.setText(info);
	}

	public final void setSubtitle(String subtitle) {
		subtitleView.setText(subtitle);
	}

	public final void showSubtitle() {
		subtitleView.setVisibility(View.VISIBLE);
	}

	public final ImageView getWidget() {
		return widget;
	}
}
