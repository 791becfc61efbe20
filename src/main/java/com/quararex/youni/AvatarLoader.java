package com.quararex.youni;

import android.content.Context;

/**
 * The contact photo loader under the name some callers use.
 */
public class AvatarLoader extends ContactPhotoLoader {
	public AvatarLoader(Context context) {
		super(context, R.drawable.default_portrait);
	}

	public AvatarLoader(Context context, int defaultResId) {
		super(context, defaultResId);
	}

	public AvatarLoader(Context context, int defaultResId, int maxSize) {
		super(context, defaultResId, maxSize);
	}
}
