package com.quararex.youni.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.graphics.Matrix;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.quararex.youni.R;
import com.quararex.youni.modules.backpicture.WallpaperStore;
import com.quararex.youni.utils.PhoneNumberUtils2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Calendar;

/** The emotion player, the wallpaper crop, the voice recorder and the date/time picker of a timed send. */
@RunWith(RobolectricTestRunner.class)
public class MediaScreensTest {
	private final Application app = RuntimeEnvironment.getApplication();

	private File picture(String name) throws Exception {
		File file = new File(app.getExternalCacheDir(), name);
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return file;
	}

	/** An emotion opened from a chat is shown, and the player closes once it has played. */
	@Test
	public void emotionPlaysAndThePlayerCloses() throws Exception {
		File file = picture("smile.png");
		EmotionPlayerActivity player = Robolectric.buildActivity(EmotionPlayerActivity.class,
				new Intent(app, EmotionPlayerActivity.class).putExtra("msgId", "m1").putExtra("filename", file.getPath())
						.putExtra("repeatMode", 1)).setup().get();
		assertNotNull(((ImageView) player.findViewById(R.id.gifView)).getDrawable());
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(player.isFinishing());
	}

	/** A picture cropped for a chat becomes that chat's wallpaper. */
	@Test
	public void croppedPictureBecomesTheChatsWallpaper() throws Exception {
		Uri uri = Uri.fromFile(picture("beach.png"));
		// as PictureIntents.startCrop builds it
		Intent crop = new Intent(app, PictureCropActivity.class).putExtra("number", "13700000051")
				.putExtra("path", uri).putExtra("source", "chat").setData(uri);
		PictureCropActivity activity = Robolectric.buildActivity(PictureCropActivity.class, crop).setup().get();
		assertNotNull(((ImageView) activity.findViewById(R.id.image_view)).getDrawable());
		activity.findViewById(R.id.back_picture_detail_apply).performClick();
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		String saved = WallpaperStore.loadUsage().get(PhoneNumberUtils2.normalize("13700000051"));
		assertTrue(new File(saved).isFile());
	}

	/** A picture that can't be read any more: the crop says the wallpaper could not be set, and closes. */
	@Test
	public void unreadablePictureIsNotMadeTheChatsWallpaper() throws Exception {
		File file = picture("gone.png");
		Uri uri = Uri.fromFile(file);
		file.delete();
		// as PictureIntents.startCrop builds it
		Intent crop = new Intent(app, PictureCropActivity.class).putExtra("number", "13700000052")
				.putExtra("path", uri).putExtra("source", "chat").setData(uri);
		PictureCropActivity activity = Robolectric.buildActivity(PictureCropActivity.class, crop).setup().get();
		assertTrue(activity.isFinishing());
		assertEquals(activity.getString(R.string.back_picture_set_fail), ShadowToast.getTextOfLatestToast());
	}

	/** A voice note: recording starts after the start sound; sending hands back its length. */
	@Test
	public void recordedVoiceNoteGoesBackWithItsLength() {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10, 0));
		// as ChatHelper.startRecordAudio builds it for a tap (not a long press)
		RecordAudioActivity activity = Robolectric.buildActivity(RecordAudioActivity.class,
				new Intent(app, RecordAudioActivity.class).putExtra("muc_mode", false).putExtra("long_press", false))
				.setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertFalse(activity.isFinishing());
		activity.findViewById(R.id.btn_send_audio).performClick();
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertTrue(shadowOf(activity).getResultIntent().getIntExtra("record_audio_duration", 0) >= 2);
	}

	private static long tomorrowAt(int hour, int minute) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, 1);
		c.set(Calendar.HOUR_OF_DAY, hour);
		c.set(Calendar.MINUTE, minute);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTimeInMillis();
	}

	/** The timed send's picker hands back the chosen time. */
	@Test
	public void pickedSendTimeGoesBack() {
		long time = tomorrowAt(10, 30);
		PickDateAndTimeActivity picker = Robolectric.buildActivity(PickDateAndTimeActivity.class,
				new Intent(app, PickDateAndTimeActivity.class).putExtra("set_at_time_data", time)).setup().get();
		assertEquals(picker.getString(R.string.format_pick_time, 10, 30),
				((android.widget.Button) picker.findViewById(R.id.btn_pick_time)).getText().toString());
		picker.findViewById(R.id.pick_ok).performClick();
		assertTrue(picker.isFinishing());
		assertEquals(time, shadowOf(picker).getResultIntent().getLongExtra("set_at_time_data", -1));
	}

	/** A time already past is refused with a toast, and the picker stays. */
	@Test
	public void pastSendTimeIsRefused() {
		PickDateAndTimeActivity picker = Robolectric.buildActivity(PickDateAndTimeActivity.class,
				new Intent(app, PickDateAndTimeActivity.class).putExtra("set_at_time_data", tomorrowAt(10, 30) - 3 * 86400000L))
				.setup().get();
		picker.findViewById(R.id.pick_ok).performClick();
		assertFalse(picker.isFinishing());
		assertNull(shadowOf(picker).getResultIntent());
		assertEquals(picker.getString(R.string.error_pick_early), ShadowToast.getTextOfLatestToast());
	}

	/** Two fingers side by side on the crop's picture, the second to the right of the first, spread apart: the picture grows. */
	@Test
	public void pictureSpreadWithTheSecondFingerToTheRightGrows() throws Exception {
		Uri uri = Uri.fromFile(picture("lake.png"));
		Intent crop = new Intent(app, PictureCropActivity.class).putExtra("number", "13700000053")
				.putExtra("path", uri).putExtra("source", "chat").setData(uri);
		PictureCropActivity activity = Robolectric.buildActivity(PictureCropActivity.class, crop).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		ImageView image = (ImageView) activity.findViewById(R.id.image_view);
		float before = scaleOf(image);
		image.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 200, 0));
		// the second finger, 40 px to the right at the same height, moves out 20 px at a time
		for (int x = 140; x <= 180; x += 20) {
			image.dispatchTouchEvent(twoFingers(x == 140 ? MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT)
					: MotionEvent.ACTION_MOVE, x));
		}
		assertTrue(scaleOf(image) > before * 1.2f);
	}

	private static MotionEvent twoFingers(int action, float secondX) {
		MotionEvent.PointerProperties[] ids = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
		ids[1].id = 1;
		MotionEvent.PointerCoords first = new MotionEvent.PointerCoords();
		first.x = 100;
		first.y = 200;
		MotionEvent.PointerCoords second = new MotionEvent.PointerCoords();
		second.x = secondX;
		second.y = 200;
		return MotionEvent.obtain(0, 0, action, 2, ids, new MotionEvent.PointerCoords[] { first, second }, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	private static float scaleOf(ImageView image) {
		float[] values = new float[9];
		image.getImageMatrix().getValues(values);
		return values[Matrix.MSCALE_X];
	}
}
