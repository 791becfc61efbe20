package com.quararex.youni.wine.modules.timeline;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import com.quararex.youni.R;
import com.quararex.youni.wine.player.WineView;
import com.quararex.youni.wine.recorder.Config;

import java.io.File;

/**
 * Plays the video just recorded for a post from its raw frames and sound. With
 * "preview_publish_preview" it offers to remove the video, which ends with RESULT_OK.
 */
public class WinePreviewVideoActivity extends Activity implements View.OnClickListener {
	private WineView wineView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FrameLayout layout = new FrameLayout(this);
		wineView = new WineView(this);
		layout.addView(wineView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		if (getIntent().getBooleanExtra("preview_publish_preview", false)) {
			Button deleteButton = new Button(this);
			deleteButton.setText(R.string.tab_detele);
			deleteButton.setOnClickListener(this);
			layout.addView(deleteButton, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.RIGHT));
		}
		setContentView(layout);
		wineView.setVideoSource(Config.TEMP_MEDIA_STORAGE_PATH + File.separator + Config.TEMP_YUV_NAME,
				Config.TEMP_MEDIA_STORAGE_PATH + File.separator + Config.TEMP_PCM_NAME,
				Config.TARGET_VIDEO_RESOLUTION, Config.TARGET_VIDEO_RESOLUTION);
	}

	@Override
	protected void onResume() {
		super.onResume();
		wineView.onResume();
		wineView.start();
	}

	@Override
	protected void onPause() {
		super.onPause();
		wineView.stop();
		wineView.onPause();
	}

	@Override
	public void onClick(View v) {
		setResult(RESULT_OK);
		finish();
	}
}
