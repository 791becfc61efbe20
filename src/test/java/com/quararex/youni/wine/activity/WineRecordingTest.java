package com.quararex.youni.wine.activity;

import static com.quararex.youni.wine.WineTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;

import com.quararex.stubserver.WineServer;
import com.quararex.youni.R;
import com.quararex.youni.wine.WineTestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The camera screen that takes a picture or a video for a post. */
@RunWith(RobolectricTestRunner.class)
public class WineRecordingTest {
	private WineServer server;

	@Before
	public void setUp() throws Exception {
		server = WineTestSupport.start();
	}

	@After
	public void tearDown() {
		WineTestSupport.stop(server);
	}

	@Test
	public void cameraOpensFromTheTimeline() throws Exception {
		Activity main = openMain();
		main.findViewById(R.id.btn_op_album).performClick();
		settle();
		main.findViewById(0).performClick();
		settle();
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(WineRecordingActivity.class.getName(), next.getComponent().getClassName());
		Activity camera = Robolectric.buildActivity(WineRecordingActivity.class, next).setup().get();
		// it opens on video; the picture button turns it to pictures
		assertEquals(View.VISIBLE, camera.findViewById(R.id.wine_record_finish_btn).getVisibility());
		camera.findViewById(R.id.wine_record_picture_btn).performClick();
		assertEquals(camera.getString(R.string.wine_toast_to_image_capturing), ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, camera.findViewById(R.id.wine_record_finish_btn).getVisibility());
		assertEquals(View.VISIBLE, camera.findViewById(R.id.wine_record_gallery_btn).getVisibility());
		camera.findViewById(R.id.wine_record_cancel_btn).performClick();
		assertTrue(camera.isFinishing());
	}

	@Test
	public void pictureModeClearsTheTopMask() throws Exception {
		// a new post, holding no media yet
		Activity camera = Robolectric.buildActivity(WineRecordingActivity.class, new Intent()).setup().get();
		camera.findViewById(R.id.wine_record_picture_btn).performClick();
		View mask = camera.findViewById(R.id.wine_record_top_mask);
		assertEquals(Color.TRANSPARENT, ((ColorDrawable) mask.getBackground()).getColor());
	}

	/** As PublishActivity opens it for a post that holds pictures (1) or a video (2) already. */
	private static Activity openFor(int mediaType) {
		Intent intent = new Intent().putExtra("extra_take_media_type", mediaType);
		return Robolectric.buildActivity(WineRecordingActivity.class, intent).setup().get();
	}

	@Test
	public void postKeepsToOneKindOfMedia() throws Exception {
		Activity pictures = openFor(1);
		pictures.findViewById(R.id.wine_record_video_btn).performClick();
		assertEquals(pictures.getString(R.string.wine_toast_take_image_only), ShadowToast.getTextOfLatestToast());
		Activity video = openFor(2);
		video.findViewById(R.id.wine_record_picture_btn).performClick();
		assertEquals(video.getString(R.string.wine_toast_take_video_only), ShadowToast.getTextOfLatestToast());
		video.findViewById(R.id.wine_record_gallery_btn).performClick();
		assertEquals(video.getString(R.string.wine_toast_take_video_only), ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, video.findViewById(R.id.wine_record_finish_btn).getVisibility());
	}
}
