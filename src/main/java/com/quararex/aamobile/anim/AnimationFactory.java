package com.quararex.aamobile.anim;

import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;

/**
 * The entry animations of a banner, by number 0 to 7.
 */
public final class AnimationFactory {

	public final Animation create(int type, double density) {
		float d = (float) (50 * density);
		Animation animation;
		switch (type) {
		case 0:
			animation = new TranslateAnimation(-d * 8, 0, 0, 0);
			break;
		case 1:
			animation = new TranslateAnimation(d * 8, 0, 0, 0);
			break;
		case 2:
			animation = new TranslateAnimation(0, 0, -d, 0);
			break;
		case 3:
			animation = new TranslateAnimation(0, 0, d, 0);
			break;
		case 4:
			animation = new ScaleAnimation(0f, 1f, 0f, 1f, Animation.RELATIVE_TO_SELF, 0.5f,
					Animation.RELATIVE_TO_SELF, 0.5f);
			break;
		case 5:
			animation = new ScaleAnimation(1f, 1f, 0f, 1f);
			break;
		case 6:
			animation = new RotateAnimation(-90f, 0f, Animation.RELATIVE_TO_SELF, 0.5f,
					Animation.RELATIVE_TO_SELF, 0.5f);
			break;
		default:
			animation = new AlphaAnimation(0f, 1f);
			break;
		}
		animation.setDuration(600);
		return animation;
	}
}
