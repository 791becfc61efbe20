package com.quararex.youni.wine.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.quararex.youni.wine.modules.publish.PublishActivity;
import com.quararex.youni.wine.recorder.Config;

import java.io.File;

/**
 * Takes a picture or records a short video for a post, then hands the result to PublishActivity.
 * "extra_take_media_type" passes on what the post holds already; "is_sale" opens a sale post.
 */
public class WineRecordingActivity extends FragmentActivity {
	private View topMask;
	private View bottomMask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState == null) {
			WineRecordingFragment fragment = new WineRecordingFragment();
			Bundle args = new Bundle();
			args.putInt("extra_take_media_type", getIntent().getIntExtra("extra_take_media_type", -1));
			fragment.setArguments(args);
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
		}
	}

	public final void setMaskViews(View topMask, View bottomMask) {
		this.topMask = topMask;
		this.bottomMask = bottomMask;
	}

	/**
	 * A picture was taken: it is shown for confirmation, without the top mask when the phone was
	 * held in landscape.
	 */
	public final void showPicturePreview(boolean landscapeLeft, boolean landscapeRight) {
		WinePreviewImageFragment preview = new WinePreviewImageFragment();
		Bundle args = new Bundle();
		args.putString("preview_image_path", Config.TEMP_MEDIA_STORAGE_PATH + File.separator + Config.TEMP_JPG_NAME);
		args.putBoolean("preview_hide_top", landscapeLeft || landscapeRight);
		preview.setArguments(args);
		getSupportFragmentManager().beginTransaction().replace(android.R.id.content, preview)
				.addToBackStack(null).commit();
	}

	/** The confirmed picture goes to the post. */
	public final void onImageSaved(String imagePath) {
		Intent intent = newPublishIntent();
		intent.putExtra("extra_is_wine_image", true);
		intent.putExtra("extra_image_path", imagePath);
		startActivity(intent);
		finish();
	}

	/**
	 * The video is done: its first frame and the raw frames and sound, for the preview, go to the
	 * post with the path the encoded video is written to.
	 */
	public final void onRecordingResult(int frameCount, int audioDuration) {
		Intent intent = newPublishIntent();
		intent.putExtra("extra_video_frame_path", Config.TEMP_MEDIA_STORAGE_PATH + File.separator + Config.TEMP_JPG_NAME);
		intent.putExtra("extra_video_path", Config.TEMP_MEDIA_STORAGE_PATH + File.separator + Config.TEMP_MP4_NAME);
		intent.putExtra("preview_yuv_frame_num", frameCount);
		intent.putExtra("preview_pcm_duration", audioDuration);
		startActivity(intent);
		finish();
	}

	private Intent newPublishIntent() {
		Intent intent = new Intent(this, PublishActivity.class);
		intent.putExtra("is_sale", getIntent().getBooleanExtra("is_sale", false));
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		return intent;
	}
}
