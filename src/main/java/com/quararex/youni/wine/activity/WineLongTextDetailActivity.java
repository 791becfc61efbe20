/*
 * start() packs the text, its URL, the feed and a timeline flag into intent extras, and onCreate
 * copies them into public fields that WineLongTextDetailFragment reads. Back presses are offered
 * to that fragment first.
 */
package com.quararex.youni.wine.activity;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import com.quararex.youni.R;
import com.quararex.youni.wine.model.WineResource;
import com.quararex.youni.wine.modules.timeline.WineBaseActivity;

/**
 * 
 * @description 长文本详情
 */
public class WineLongTextDetailActivity extends WineBaseActivity {
	private static final String TAG = WineLongTextDetailActivity.class
			.getSimpleName();
	public WineResource feed;
	public String content;
	public String textUrl;
	public boolean timelineType;

	public static void start(Context context, String content, String textUrl,
			WineResource feed, boolean timelineType) {
		Intent it = new Intent(context, WineLongTextDetailActivity.class);
		// Keys written here must match those read in onCreate.
		it.putExtra("content", content);
		it.putExtra("text_url", textUrl);
		it.putExtra("feed", feed);
		it.putExtra("PARAM_TIMELINE_TYPE", timelineType);
		context.startActivity(it);
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wine_activity_long_text_detail);
		content = getIntent().getStringExtra("content");
		textUrl = getIntent().getStringExtra("text_url");
		feed = (WineResource) getIntent().getSerializableExtra("feed");
		// False when the extra is missing.
		timelineType = getIntent().getBooleanExtra(
				"PARAM_TIMELINE_TYPE", false);
	}

	public void onBack(View v) {
		onBackPressed();
	}

	@Override
	public void onBackPressed() {
		WineLongTextDetailFragment fragment = (WineLongTextDetailFragment) getSupportFragmentManager()
				.findFragmentById(R.id.view_long_text);
		// canGoBack returns true when the fragment consumed the press by cancelling its action
		// sheet. Only otherwise does the activity go back.
		if (!fragment.canGoBack()) {
			super.onBackPressed();
		}
	}
}
