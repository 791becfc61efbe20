/*
 * A Robolectric test of how VolumeView picks its level image. A Canvas subclass records every
 * bitmap passed to drawBitmap with Rect and RectF bounds. The expected images are fetched from
 * ResourceManager.bitmapCache by name and compared by identity.
 */
package com.quararex.asr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import com.quararex.asr.recoginition.resource.ResourceManager;
import com.quararex.asr.recoginition.utils.VolumeView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VolumeViewTest {

	/**
	 * Sets the volume, then draws once. Only the drawBitmap overload with source Rect and
	 * destination RectF is recorded; other drawing calls are not counted.
	 */
	private static List<Bitmap> draw(VolumeView view, float volume) {
		final List<Bitmap> drawn = new ArrayList<Bitmap>();
		Canvas canvas = new Canvas(Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawBitmap(Bitmap bitmap, Rect src, RectF dst, Paint paint) {
				drawn.add(bitmap);
			}
		};
		view.setVolume(volume);
		view.draw(canvas);
		return drawn;
	}

	/** The recorder's volume: the background, then the level image of the volume. */
	@Test
	public void drawsTheLevelOfTheVolume() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		VolumeView view = new VolumeView(activity, null);
		// Gives the view a 400 by 400 size before drawing.
		view.layout(0, 0, 400, 400);

		// At volume 0 only one bitmap is drawn, "recorder_animation_00".
		List<Bitmap> silent = draw(view, 0);
		assertEquals(1, silent.size());
		assertSame(ResourceManager.bitmapCache.get("recorder_animation_00"), silent.get(0));

		// At volume 5 three bitmaps are drawn, and the third is level image 02.
		List<Bitmap> low = draw(view, 5);
		assertEquals(3, low.size());
		assertSame(ResourceManager.bitmapCache.get("recorder_animation_02"), low.get(2));

		// Volume 150 gives image 11 and volume 42 gives image 09, each as the third bitmap.
		List<Bitmap> loud = draw(view, 150);
		assertSame(ResourceManager.bitmapCache.get("recorder_animation_11"), loud.get(2));
		List<Bitmap> mid = draw(view, 42);
		assertSame(ResourceManager.bitmapCache.get("recorder_animation_09"), mid.get(2));
	}
}
