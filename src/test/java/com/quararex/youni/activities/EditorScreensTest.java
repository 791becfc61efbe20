package com.quararex.youni.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.quararex.youni.R;
import com.quararex.youni.modules.dialog.YNAlertDialog;
import com.quararex.youni.utils.FileUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

/** The text editor and the big photo viewer that other screens open. */
@RunWith(RobolectricTestRunner.class)
public class EditorScreensTest {

	private static TextEditActivity editor(String text) {
		return Robolectric.buildActivity(TextEditActivity.class,
				new Intent().putExtra("text", text).putExtra("title", "Note")).setup().get();
	}

	@Test
	public void confirmedTextGoesBack() {
		TextEditActivity activity = editor("old");
		((EditText) activity.findViewById(R.id.edit_text)).setText("new words");
		activity.findViewById(R.id.confirm).performClick();
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		Intent result = shadowOf(activity).getResultIntent();
		assertEquals("new words", result.getStringExtra("text"));
		assertTrue(result.getBooleanExtra("text_changed", false));
	}

	@Test
	public void backWithAChangeAsksAndCancelDropsIt() {
		TextEditActivity activity = editor("old");
		// unchanged text leaves at once, reporting no change
		activity.findViewById(R.id.back).performClick();
		assertTrue(activity.isFinishing());
		assertFalse(shadowOf(activity).getResultIntent().hasExtra("text_changed"));

		activity = editor("old");
		((EditText) activity.findViewById(R.id.edit_text)).setText("changed");
		activity.onBackPressed();
		assertFalse(activity.isFinishing());
		YNAlertDialog dialog = (YNAlertDialog) ShadowDialog.getLatestDialog();
		button(dialog.getWindow().getDecorView(), activity.getString(R.string.cancel)).performClick();
		assertTrue(activity.isFinishing());
		assertFalse(shadowOf(activity).getResultIntent().hasExtra("text"));
	}

	/** The dialog's button showing the text (its getButton gives the positive one whatever is asked). */
	private static View button(View view, String text) {
		if (view instanceof Button && text.equals(((Button) view).getText().toString())) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = button(((ViewGroup) view).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	@Test
	public void bigPhotoShowsTheSavedPictureAndATapCloses() throws Exception {
		File file = new File(FileUtils.getBigPhotoPath());
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();

		BigPhotoActivity activity = Robolectric.buildActivity(BigPhotoActivity.class).setup().get();
		assertNotNull(((ImageView) activity.findViewById(R.id.big_photo)).getDrawable());
		activity.findViewById(R.id.big_photo_layout).performClick();
		assertTrue(activity.isFinishing());
		file.delete();
	}
}
