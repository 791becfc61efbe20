/*
 * Clickable span holding one matched address, created by URLTextView for each match; on click it
 * builds an explicit intent from the clicked view's context and starts it there.
 */
package com.quararex.youni.wine.widget;

import android.content.Intent;
import android.text.style.ClickableSpan;
import android.view.View;

import com.quararex.youni.activities.ShowGuideActivity;

/**
 * Opens the URL in ShowGuideActivity through the "target_url" extra.
 */
public final class UrlClickSpan extends ClickableSpan {
	String url;

	public UrlClickSpan(String url) {
		this.url = url;
	}

	@Override
	public final void onClick(View widget) {
		String url = this.url;
		
		Intent intent = new Intent(widget.getContext(), ShowGuideActivity.class);
		
		intent.putExtra("target_url", url);
		
		widget.getContext().startActivity(intent);
	}
}
