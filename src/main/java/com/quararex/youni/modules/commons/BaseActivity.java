/*
 * Base activity that lets subclasses set a title and finishes itself when back is clicked.
 */
package com.quararex.youni.modules.commons;

import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import com.quararex.youni.R;

public class BaseActivity extends FragmentActivity {
	
	public final void setTitleText(String title) {
		TextView textView = (TextView) this.findViewById(R.id.title);
		// Layouts without a title view are left unchanged.
		if (null != textView)
			textView.setText(title);
	}
	
	public void onBackClick(View view) {
		this.finish();
	}
}
