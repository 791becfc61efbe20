/*
 * Checks that long-pressing a picker cell starts NewPlayImageActivity and that the viewer's
 * gallery ends up selected on that picture. It reuses the stub media provider from
 * MultiImagePickTest, so position 1 is /sdcard/DCIM/b.jpg. The class-level @Config installs
 * LaidOutSpinner for the Gallery widgets in this test. This makes a selection go through the
 * framework's own AbsSpinner code. The main looper is then idled before the selected item is read.
 */
package com.quararex.youni.modules.playimage;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.Intent;
import android.os.Looper;
import android.widget.AbsSpinner;
import android.widget.Gallery;
import android.widget.GridView;

import com.quararex.youni.R;
import com.quararex.youni.modules.multiimage.MultiImagePickTest;
import com.quararex.youni.modules.multiimage.MultiImageSelectActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAbsSpinner;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/** A long press on a picked folder's picture opens the image viewer on that picture. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ImageViewerTest.LaidOutSpinner.class)
public class ImageViewerTest {
	/** For galleries: Robolectric's spinner reports a selection at once with no view; Android reports it at layout, with the view. */
	@Implements(Gallery.class)
	public static class LaidOutSpinner extends ShadowAbsSpinner {
		@RealObject
		AbsSpinner spinner;

		@Implementation
		@Override
		protected void setSelection(int position) {
			// The @Direct reflector call runs the framework's AbsSpinner.setSelection on the real
			// gallery. Calling spinner.setSelection plainly would be routed back into a shadow
			// instead.
			reflector(Spinner.class, spinner).setSelection(position);
		}

		@ForType(AbsSpinner.class)
		interface Spinner {
			@Direct
			void setSelection(int position);
		}
	}

	@Test
	public void longPressedPictureOpensTheViewerOnIt() {
		ShadowContentResolver.registerProviderInternal("media",
				Robolectric.buildContentProvider(MultiImagePickTest.Media.class).create().get());
		// Built without an intent, unlike the chat-launched picker in MultiImagePickTest.
		MultiImageSelectActivity picker = Robolectric.buildActivity(MultiImageSelectActivity.class).setup().get();
		GridView cells = (GridView) picker.findViewById(R.id.cell_grid);
		// The long-click listener is called directly with a null view at position 1, id 1, which
		// is b.jpg in the stub's row order.
		cells.getOnItemLongClickListener().onItemLongClick(cells, null, 1, 1);
		Intent view = shadowOf(picker).getNextStartedActivityForResult().intent;
		assertEquals(NewPlayImageActivity.class.getName(), view.getComponent().getClassName());

		NewPlayImageActivity viewer = Robolectric.buildActivity(NewPlayImageActivity.class, view).setup().get();
		// Runs the work the viewer posted during setup, so the gallery's selection is in place
		// before it is read.
		shadowOf(Looper.getMainLooper()).idle();
		ImageGallery gallery = (ImageGallery) viewer.findViewById(R.id.image_gallery);
		// The selected GalleryItem's path must equal the long-pressed row's _data value.
		assertEquals("/sdcard/DCIM/b.jpg", ((GalleryItem) gallery.getSelectedItem()).path);
	}
}
