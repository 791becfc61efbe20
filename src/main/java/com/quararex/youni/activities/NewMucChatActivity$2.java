package com.quararex.youni.activities;

import android.graphics.Matrix;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

/**
 * Reverse of the zoom in openImageWithAnimation: it shrinks the image back into its source view
 * while the chat root grows back from 96%. Fields tagN hold index N of the saved 16-value tag.
 */
final class NewMucChatActivity$2 implements Runnable
{
	final NewMucChatActivity activity;
	private final DecelerateInterpolator interpolator;
	private final float tag6;
	private final float tag14;
	private final float tag7;
	private final float tag15;
	private final float tag4;
	private final float tag12;
	private final float tag5;
	private final float tag13;
	private final float tag0;
	private final float tag8;
	private final float tag1;
	private final float tag9;
	private final float tag2;
	private final float tag10;
	private final float tag3;
	private final float tag11;
	private final float fitX;
	private final float fitY;
	private final float fitScaleX;
	private final float fitScaleY;
	private final Matrix matrix;
	private final View blackView;
	private final View rootView;
	
	NewMucChatActivity$2(NewMucChatActivity activity1, DecelerateInterpolator interpolator1, float f, float f1, float f2, float f3, float f4, float f5, float f6, float f7, 
					float f8, float f9, float f10, float f11, float f12, float f13, float f14, float f15, float f16, float f17, float f18,float f19 , Matrix matrix1, View view, View view1)
	{
		super();
		activity = activity1;
		interpolator = interpolator1;
		tag6 = f;
		tag14= f1;
		tag7= f2;
		tag15= f3;
		tag4= f4;
		tag12= f5;
		tag5= f6;
		tag13= f7;
		tag0= f8;
		tag8= f9;
		tag1= f10;
		tag9= f11;
		tag2= f12;
		tag10= f13;
		tag3= f14;
		tag11= f15;
		fitX= f16;
		fitY= f17;
		fitScaleX= f18;
		fitScaleY= f19;
		matrix = matrix1;
		blackView= view;
		rootView= view1;
		
	}

	@Override
	public final void run() {
		// The caller resets animationStartTime to -1, so the first run starts the 200 ms clock.
		if (activity.animationStartTime == -1) {
			activity.animationStartTime = System.currentTimeMillis();
		}
		float f = (System.currentTimeMillis() - activity.animationStartTime) / 200f;
		if (f > 1) {
			f = 1;
		}
		float i = interpolator.getInterpolation(f);
		
		// Each value interpolates from the full-screen end state toward the saved start state, for
		// example the image scale from tag6 to tag14.
		float ax = tag6 + (tag14 - tag6) * i;
		float ay = tag7 + (tag15 - tag7) * i;
		float bx = tag4 + (tag12 - tag4) * i;
		float by = tag5 + (tag13 - tag5) * i;
		float cx = tag0 + (tag8 - tag0) * i;
		float cy = tag1+ (tag9 - tag1) * i;
		float cax = tag2 + (tag10 - tag2) * i;
		float cay = tag3 + (tag11 - tag3) * i;
		// The black backdrop fades out as the image returns.
		float black = (1 - i) * 1f;
		
		// The fit values are the 96% shrink computed by the caller. The root interpolates from
		// them back to position 0 and scale 1.
		float r1 = fitX + (0 - fitX) * i;
		float r2 = fitY + (0 - fitY) * i;
		float r3 = fitScaleX + (1 - fitScaleX ) * i;
		float r4 = fitScaleY + (1 - fitScaleY) * i;
		
		activity.imageDetailView.setX(cx);
		activity.imageDetailView.setY(cy);
		activity.imageDetailView.setScaleX(cax);
		activity.imageDetailView.setScaleY(cay);
		matrix.reset();
		matrix.postScale(ax, ay, 0, 0);
		matrix.postTranslate(bx, by);
		activity.imageDetailView.setImageMatrix(matrix);
		blackView.setAlpha(black);
		rootView.setX(r1);
		rootView.setY(r2);
		rootView.setScaleX(r3);
		rootView.setScaleY(r4);
		// On the last frame the overlay is hidden. The root has already reached scale 1 and
		// position 0.
		if (f < 1) {
			activity.imageDetailView.post(this);
		} else {
			activity.imageDetailView.setVisibility(View.GONE);
			blackView.setVisibility(View.INVISIBLE);
		}
	}

}
