/*
 * Checks the multi-image picker from launch to result. A stub media provider is registered under
 * the "media" authority, and the chat helper is asked to start the picker. The intent it starts is
 * replayed into a real MultiImageSelectActivity. The grid must show the stub's two rows, and
 * clicking the second and confirming must return RESULT_OK with one Uri built from that row's _id.
 * The provider is registered before the picker is built because the grid is counted right after
 * setup.
 */
package com.quararex.youni.modules.multiimage;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.GridView;

import com.quararex.youni.R;
import com.quararex.youni.modules.chat.ChatHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;

import java.util.ArrayList;
import java.util.Arrays;

/** The chat's image picker lists a folder's pictures and hands the chosen ones back. */
@RunWith(RobolectricTestRunner.class)
public class MultiImagePickTest {
	/** The phone's media store, which Robolectric lacks: two pictures of one folder. */
	public static class Media extends ContentProvider {
		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// Any Uri other than the external images table gets null. Projection, selection and
			// sort order are ignored, so every served query gets the same two rows.
			if (!MediaStore.Images.Media.EXTERNAL_CONTENT_URI.equals(uri)) {
				return null;
			}
			MatrixCursor c = new MatrixCursor(new String[] { "_id", "_data", "_display_name", "_size",
					"date_added", "date_modified" });
			// A MatrixCursor returns rows in the order they were added, whatever sort is asked
			// for. So b.jpg with _id 8 sits at position 1, the position the tests click.
			c.addRow(new Object[] { 7, "/sdcard/DCIM/a.jpg", "a.jpg", 10, 100, 200 });
			c.addRow(new Object[] { 8, "/sdcard/DCIM/b.jpg", "b.jpg", 10, 100, 100 });
			return c;
		}

		/**
		 * The type and write methods do nothing; the tests only need query.
		 */
		public String getType(Uri uri) { return null; }
		public Uri insert(Uri uri, ContentValues values) { return null; }
		public int delete(Uri uri, String selection, String[] args) { return 0; }
		public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	@Test
	public void chosenPictureGoesBackToTheChat() {
		// Registering the stub under the "media" authority sends the picker's MediaStore image
		// queries to it.
		ShadowContentResolver.registerProviderInternal("media",
				Robolectric.buildContentProvider(Media.class).create().get());
		// A bare Activity stands in for the chat, so the intent it starts can be read back from
		// its shadow.
		Activity chat = Robolectric.buildActivity(Activity.class).setup().get();
		ChatHelper.openMultiImagePicker(chat, 0);
		ShadowActivity.IntentForResult pick = shadowOf(chat).getNextStartedActivityForResult();
		// Pins the request code the chat helper starts the picker with.
		assertEquals(15, pick.requestCode);

		MultiImageSelectActivity picker = Robolectric.buildActivity(MultiImageSelectActivity.class, pick.intent)
				.setup().get();
		GridView cells = (GridView) picker.findViewById(R.id.cell_grid);
		assertEquals(2, cells.getAdapter().getCount());
		// A null view is passed, so the picker's item-click handling must work from the position
		// and id alone.
		cells.performItemClick(null, 1, 1);
		picker.findViewById(R.id.btn_ok).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		ArrayList<Uri> uris = shadowOf(picker).getResultIntent().getParcelableArrayListExtra("uri_arraylist");
		// The result is the images table Uri with the row's _id appended: "8" for b.jpg.
		assertEquals(Arrays.asList(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "8")), uris);
	}
}
