package com.quararex.youni.guide.controllers;

import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.a.a.j;
import com.a.a.n;
import com.quararex.youni.R;

/**
 * Drives the guide page. The checkbox gates the button, a click shows the loading state, and
 * fadeOut runs the two-stage exit animation.
 */
final class GuidePageController implements View.OnClickListener, ViewTreeObserver.OnGlobalLayoutListener, CompoundButton.OnCheckedChangeListener {
    View contentView;
    View fadeView;
    TextView button;
    View.OnClickListener clickListener;
    OffsetListener offsetListener;
    GuideStepListener stepListener;
    private float startOffset;

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked)
            button.setEnabled(true);
        else
            button.setEnabled(false);
    }

    @Override
    public final void onClick(View v) {
        button.setBackgroundResource(R.drawable.new_guide_btn_normal);
        button.setText("\u52a0\u8f7d\u4e2d...");
        // Disables the clicked view so a second click cannot reach clickListener.
        v.setEnabled(false);
        if (clickListener != null)
            clickListener.onClick(v);
    }

    public final void fadeOut() {
        // Stage one fades fadeView over 300ms. When it ends, stage two moves contentView from its
        // current y to 0 while fading it out, both over 800ms.
        final j fadeOutFade = j.a(fadeView, "alpha", new float[] { 1.0F, 0.0F }).b(300);
        fadeOutFade.a(new com.a.a.a_2.a_3() {
			@Override
			public final void a() {
			}

			@Override
			public final void a(com.a.a.a_2 property) {
			}

			@Override
			public final void b(com.a.a.a_2 animation) {
				final j contentAnimator = j.a(contentView, "y", new float[] { com.a.c.a_2.a(contentView), 0 }).b(800);
				contentAnimator.a(new DecelerateInterpolator());
				j fadeAnimator = j.a(contentView, "alpha", new float[] { 1, 0 }).b(800);
				fadeAnimator.a(new DecelerateInterpolator());
				contentAnimator.a(new n.b_2() {
					@Override
					public final void a(n property) {
						// Every animated y value is forwarded so the background dimming follows
						// the content.
						float offset = ((Float) property.g()).floatValue();
						if (offsetListener != null) {
							offsetListener.onOffsetChanged(offset);
						}
					}
				});
				contentAnimator.a(new com.a.a.a_2.a_3() {
					@Override
					public final void a() {
					}

					@Override
					public final void a(com.a.a.a_2 property) {
						if (stepListener != null) {
							stepListener.onStepStarted();
						}
					}

					@Override
					public final void b(com.a.a.a_2 property) {
						if (stepListener != null) {
							stepListener.onStepEnded();
						}
					}
				});
				com.a.a.c animatorSet = new com.a.a.c();
				animatorSet.a(contentAnimator, fadeAnimator);
				animatorSet.a();
			}
		});
        fadeOutFade.a();
    }

    @Override
    public final void onGlobalLayout() {
        // A startOffset of 0 means "not yet recorded", so the first non-zero y is captured once.
        // If y is 0, this runs again on each layout.
        if (startOffset == 0) {
            startOffset = com.a.c.a_2.a(contentView);
            if (offsetListener != null)
                offsetListener.onOffsetChanged(startOffset);
        }
    }

    interface GuideStepListener {
        public void onStepStarted();
        public void onStepEnded();
    }

    public interface OffsetListener {
        public void onOffsetChanged(float offset);
    }

}
