/*
 * Linear layout that inflates the profile_header layout into itself when created, so placing it in
 * XML or building it in code yields the whole header. Both shorter constructors delegate to the
 * three-argument one.
 */
package com.quararex.youni.modules.minipage;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.quararex.youni.R;

/**
 * 个性化便签的头部界面
 */
public class ProfileHeader extends LinearLayout {

	public ProfileHeader(final Context context) {
		this(context, null);
	}

	public ProfileHeader(final Context context, final AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ProfileHeader(final Context context, final AttributeSet attrs,
			final int defStyle) {
		super(context, attrs);
		final LayoutInflater inflater = LayoutInflater.from(context);
		inflater.inflate(R.layout.profile_header, this);
	}
}
