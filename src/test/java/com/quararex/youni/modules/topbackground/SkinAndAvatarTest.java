package com.quararex.youni.modules.topbackground;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.ImageView;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import com.quararex.youni.AppContext;
import com.quararex.youni.PreferencesHelper;
import com.quararex.youni.R;
import com.quararex.youni.activities.TopBackgroundListActivity;
import com.quararex.youni.modules.minipage.MenuActivity;
import com.quararex.youni.modules.minipage.MinipageEditPage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/**
 * The skin screen: a built-in top background picked there is kept and drawn at the top of the
 * screens; a contact's portrait taken with the camera and cropped square on the personal page.
 */
@RunWith(RobolectricTestRunner.class)
public class SkinAndAvatarTest {
	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void pickedBackgroundIsKeptAndDrawn() {
		Activity skins = Robolectric.buildActivity(TopBackgroundListActivity.class).setup().get();
		// the built-in backgrounds are the list's header
		ListView list = (ListView) skins.findViewById(R.id.top_background_list);
		View header = ((HeaderViewListAdapter) list.getAdapter()).getView(0, null, list);
		header.findViewById(R.id.default_green).performClick();
		assertEquals("resource_default_green", shadowOf(skins).getResultIntent().getStringExtra("top_background"));
		assertEquals("resource_default_green",
				PreferencesHelper.getPreferencesNamed(context, "ui").getString("top_background", null));
		assertEquals("resource_default_green", AppContext.getPreference("server_theme", null));

		Bitmap top = TopBackgroundManager.getTopBackground(context, 100);
		// the header of every screen is drawn from the green picture
		assertTrue(shadowOf(top).getDescription().startsWith("Bitmap for resource:com.quararex.youni:drawable/top_background_green"));
	}

	@Test
	public void portraitIsTakenThenCroppedSquare() {
		MinipageEditPage edit = Robolectric.buildActivity(MinipageEditPage.class,
				new Intent(context, MinipageEditPage.class).putExtra("name", "Feng Er").putExtra("mobile", "13800001111"))
				.setup().get();
		edit.findViewById(R.id.photo).performClick();
		ShadowActivity.IntentForResult menu = shadowOf(edit).getNextStartedActivityForResult();
		assertEquals(MenuActivity.class.getName(), menu.intent.getComponent().getClassName());

		// the menu's second row: the gallery
		shadowOf(edit).receiveResult(menu.intent, Activity.RESULT_OK, new Intent().putExtra("menu_id", 1));
		Intent gallery = shadowOf(edit).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
		assertEquals("image/*", gallery.getType());

		// the first: the camera, whose picture goes to the cropper
		shadowOf(edit).receiveResult(menu.intent, Activity.RESULT_OK, new Intent().putExtra("menu_id", 0));
		ShadowActivity.IntentForResult camera = shadowOf(edit).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		Uri picture = Uri.parse("file:///sdcard/DCIM/camera.jpg");
		shadowOf(edit).receiveResult(camera.intent, Activity.RESULT_OK, new Intent().setData(picture));
		ShadowActivity.IntentForResult crop = shadowOf(edit).getNextStartedActivityForResult();
		assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
		assertEquals(picture, crop.intent.getData());
		assertEquals(1, crop.intent.getIntExtra("aspectX", 0));
		assertEquals(crop.intent.getIntExtra("outputX", 0), crop.intent.getIntExtra("outputY", -1));

		Bitmap cropped = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
		shadowOf(edit).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra("data", cropped));
		assertTrue(((ImageView) edit.findViewById(R.id.photo)).getDrawable() instanceof BitmapDrawable);
		// a changed portrait is not left unsaved without asking
		edit.findViewById(R.id.back).performClick();
		assertFalse(edit.isFinishing());
	}
}
