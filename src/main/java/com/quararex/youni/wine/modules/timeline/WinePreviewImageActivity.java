package com.quararex.youni.wine.modules.timeline;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.quararex.youni.wine.activity.WinePreviewImageFragment;

/**
 * Shows a picture of a post being written. With "preview_publish_preview" the picture can be
 * removed, and its "preview_image_path" is then given back as the result.
 */
public class WinePreviewImageActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState == null) {
			WinePreviewImageFragment fragment = new WinePreviewImageFragment();
			fragment.setArguments(getIntent().getExtras());
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
		}
	}
}
