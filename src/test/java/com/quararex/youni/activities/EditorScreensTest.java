/*
 * Robolectric tests for the text editor and the full-size photo viewer. The first test runs the
 * whole round trip: a photo picked in the chat gets a caption that opens the editor for a result,
 * and the editor's result is then passed back to the chat by hand. The back-key test checks that
 * unchanged text closes at once, while changed text asks first and cancel drops the change. The
 * button helper finds a dialog button by its label, and the viewer test writes a small PNG where
 * the viewer reads it.
 */
package com.quararex.youni.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.quararex.youni.R;
import com.quararex.youni.inbox.PhoneStore;
import com.quararex.youni.modules.contact2.ConversationInfo;
import com.quararex.youni.modules.dialog.YNAlertDialog;
import com.quararex.youni.utils.FileUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

/** The text editor and the big photo viewer that other screens open. */
@RunWith(RobolectricTestRunner.class)
public class EditorScreensTest {

	/**
	 * Builds the editor with the given text and a title, taken through setup (create, start,
	 * resume).
	 */
	private static TextEditActivity editor(String text) {
		return Robolectric.buildActivity(TextEditActivity.class,
				new Intent().putExtra("text", text).putExtra("title", "Note")).setup().get();
	}

	/** A picked photo's caption in the chat is edited in the editor; the confirmed text comes back as the caption. */
	@Test
	public void confirmedTextGoesBack() throws Exception {
		PhoneStore.install();
		ConversationInfo item = new ConversationInfo();
		item.address = "13800002265";
		ActivityController<ChatActivity> controller = Robolectric.buildActivity(ChatActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class).putExtra("item", item)).setup();
		ChatActivity chat = controller.get();
		((EditText) chat.findViewById(R.id.edit_text)).setText("old");
		// A real 4x3 PNG is written so the chat can decode the picked photo; it is deleted at the
		// end.
		File photo = new File(RuntimeEnvironment.getApplication().getExternalCacheDir(), "caption65.png");
		FileOutputStream out = new FileOutputStream(photo);
		Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		// as the gallery hands the picked photo back
		chat.onActivityResult(15, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
		TextView caption = (TextView) chat.findViewById(R.id.text);
		// The caption starts out as the text already typed in the input box.
		assertEquals("old", caption.getText().toString());
		caption.performClick();
		ShadowActivity.IntentForResult edit = shadowOf(chat).getNextStartedActivityForResult();
		// Tapping the caption opens the editor with request code 18, and the result must come back
		// under that request.
		assertEquals(18, edit.requestCode);

		TextEditActivity activity = Robolectric.buildActivity(TextEditActivity.class, edit.intent).setup().get();
		// The editor's title is the edit_sms string, not a title taken from the chat.
		assertEquals(activity.getString(R.string.edit_sms), ((TextView) activity.findViewById(R.id.top_title)).getText().toString());
		((EditText) activity.findViewById(R.id.edit_text)).setText("new words");
		activity.findViewById(R.id.confirm).performClick();
		assertTrue(activity.isFinishing());
		// The editor's result code and intent are passed back to the chat by hand, since the two
		// activities were built separately.
		shadowOf(chat).receiveResult(edit.intent, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
		assertEquals("new words", caption.getText().toString());
		// Closes down the chat and removes the photo so nothing carries over to later tests.
		controller.pause().stop().destroy();
		photo.delete();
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
		// With the text changed, back shows a confirmation dialog instead of finishing.
		activity.onBackPressed();
		assertFalse(activity.isFinishing());
		YNAlertDialog dialog = (YNAlertDialog) ShadowDialog.getLatestDialog();
		// Cancel is found by its label in the dialog's view tree.
		button(dialog.getWindow().getDecorView(), activity.getString(R.string.cancel)).performClick();
		assertTrue(activity.isFinishing());
		// Cancel closes the editor without handing back any text.
		assertFalse(shadowOf(activity).getResultIntent().hasExtra("text"));
	}

	/** The dialog's button showing the text (its getButton gives the positive one whatever is asked). */
	private static View button(View view, String text) {
		// A depth-first search over the tree, in child order; it returns the first Button whose
		// label equals text, or null if there is none.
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
		// The parent folder may not exist yet, so it is created before the file is written.
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();

		BigPhotoActivity activity = Robolectric.buildActivity(BigPhotoActivity.class).setup().get();
		// A non-null drawable shows that the saved picture was loaded into the view.
		assertNotNull(((ImageView) activity.findViewById(R.id.big_photo)).getDrawable());
		// A tap anywhere on the layout closes the viewer.
		activity.findViewById(R.id.big_photo_layout).performClick();
		assertTrue(activity.isFinishing());
		file.delete();
	}
}
