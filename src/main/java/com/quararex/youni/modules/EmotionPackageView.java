package com.quararex.youni.modules;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quararex.youni.R;
import com.quararex.youni.emotion.EmotionCoverLoader;
import com.quararex.youni.emotion.EmotionPackage;

/**
 * One cell of the emotion package grid: the package's cover and name, and its download state
 * (0 none, 1 downloading, 2 paused) as the package manager reads it back on a tap.
 */
public class EmotionPackageView extends LinearLayout {
	private final ImageView coverView;
	private final TextView nameView;
	private final TextView stateView;
	private String packageId;
	private int state;

	public EmotionPackageView(Context context) {
		this(context, null);
	}

	public EmotionPackageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		setGravity(Gravity.CENTER_HORIZONTAL);
		coverView = new ImageView(context);
		nameView = new TextView(context);
		nameView.setSingleLine(true);
		stateView = new TextView(context);
		stateView.setVisibility(View.GONE);
		addView(coverView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		addView(nameView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		addView(stateView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
	}

	/** Shows the package; its cover is cached as "<id>_t" and fetched from its thumbnail url. */
	public void bind(EmotionPackage ep, EmotionCoverLoader loader) {
		packageId = ep.id;
		nameView.setText(ep.name);
		loader.showCover(coverView, ep.id + "_t", ep.thumbnail);
	}

	public void setState(int state) {
		this.state = state;
		if (state == 1) {
			stateView.setText(R.string.emotion_downloading);
			stateView.setVisibility(View.VISIBLE);
		} else if (state == 2) {
			stateView.setText(R.string.emotion_paused);
			stateView.setVisibility(View.VISIBLE);
		} else {
			stateView.setVisibility(View.GONE);
		}
	}

	public int getState() {
		return state;
	}

	public String getPackageId() {
		return packageId;
	}
}
