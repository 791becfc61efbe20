/*
 * Base for the screens: it hides the window title, fills whichever title view the layout has,
 * finishes on back click, and can hand every touch event to one TouchInterceptor set through
 * setTouchInterceptor.
 */
package com.quararex.qp.modules.commons;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.quararex.youni.R;

public class BaseActivity extends FragmentActivity {
	private TouchInterceptor touchInterceptor;

	public interface TouchInterceptor {
		boolean onInterceptTouch(MotionEvent ev);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The no-title feature must be requested before any content is added, so subclasses call
		// setContentView only after this super call.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	}

	public final void setPageTitle(final String title) {
		// Layouts use either the id title or tv_title; the first one found gets the text, and if
		// neither exists nothing happens.
		final TextView titleTV = (TextView) this.findViewById(R.id.title);
		if (titleTV == null) {
			final TextView _titleTV = (TextView) this.findViewById(R.id.tv_title);
			if (null != _titleTV) {
				_titleTV.setText(title);
			}
		} else {
			titleTV.setText(title);
		}
	}

	protected void initTitle(final Activity activity, final String title) {
		setPageTitle(title);
	}

	public void onBackClick(final View v) {
		this.finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (touchInterceptor != null) {
			// the interceptor consumes every event
			touchInterceptor.onInterceptTouch(ev);
			return true;
		} else {
			return super.dispatchTouchEvent(ev);
		}
	}

	public final void setTouchInterceptor(TouchInterceptor interceptor) {
		this.touchInterceptor = interceptor;
	}
}
