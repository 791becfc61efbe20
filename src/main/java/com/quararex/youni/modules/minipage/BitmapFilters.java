package com.quararex.youni.modules.minipage;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.quararex.youni.R;
import com.quararex.youni.utils.BitmapUtils;

/**
 * The person's photo on the face of the profile card: the small photo (img_smallphoto) as it is
 * and the round photo (img_cyclephoto) cut to a circle; the default portrait when there is none.
 */
public final class BitmapFilters {

	private final ImageView smallPhoto;
	private final ImageView cyclePhoto;

	public BitmapFilters(Context context, ViewGroup card, Bitmap photo) {
		smallPhoto = (ImageView) card.findViewById(R.id.img_smallphoto);
		cyclePhoto = (ImageView) card.findViewById(R.id.img_cyclephoto);
		setBitmap(photo);
	}

	public final void setBitmap(Bitmap photo) {
		if (photo == null) {
			smallPhoto.setImageResource(R.drawable.profile_default_portrait);
			cyclePhoto.setImageResource(R.drawable.profile_default_portrait);
		} else {
			smallPhoto.setImageBitmap(photo);
			cyclePhoto.setImageBitmap(BitmapUtils.toRoundedBitmap(photo, false));
		}
	}
}
