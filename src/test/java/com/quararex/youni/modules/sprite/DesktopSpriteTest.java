package com.quararex.youni.modules.sprite;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.TextView;
import android.view.WindowManagerGlobal;

import com.quararex.youni.R;
import com.quararex.youni.activities.ContactSelectActivity;
import com.quararex.youni.modules.newchat.Recipients;
import com.quararex.youni.modules.sprite.desktop.SpriteAutoStartupBroadcastReceiver;
import com.quararex.youni.modules.sprite.desktop.SpriteService;
import com.quararex.youni.modules.sprite.setting.ChoosePortraitActivity;
import com.quararex.youni.modules.sprite.setting.DesktopYouniGuideActivity;
import com.quararex.youni.modules.sprite.setting.DesktopYouniGuideEndActivity;
import com.quararex.youni.modules.sprite.setting.DesktopYouniSettingActivity;
import com.quararex.youni.modules.sprite.setting.SpriteSettings;
import com.quararex.youni.modules.sprite.widget.SpriteIcon;
import com.quararex.youni.providers.YouniContracts;
import com.quararex.youni.utils.PhoneNumberUtils2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/** The desktop sprite: the guide picks a contact, the sprite service shows it on the desktop, its settings, a contact's portrait, and its start at boot. */
@RunWith(RobolectricTestRunner.class)
public class DesktopSpriteTest {
	private final Context context = RuntimeEnvironment.getApplication();

	/** The phone's address book as the sprite's photo watcher reads it: contacts by id, none with a photo. */
	public static class AddressBook extends ContentProvider {
		static final Map<Long, String> names = new HashMap<Long, String>();

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor c = new MatrixCursor(projection);
			if (uri.getPath().startsWith("/contacts") && args != null && names.containsKey(Long.valueOf(args[0]))) {
				c.addRow(new Object[] { Long.valueOf(args[0]), 0L, names.get(Long.valueOf(args[0])) });
			}
			return c;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Test
	public void guideSetsUpTheContactThatTheServiceShows() {
		// a contact of the phone, listed by the app's contacts
		Robolectric.setupContentProvider(AddressBook.class, ContactsContract.AUTHORITY);
		AddressBook.names.put(41L, "Zheng Yi");
		ContentValues row = new ContentValues();
		row.put("contact_id", 41);
		row.put("display_name", "Zheng Yi");
		row.put("phone_number", "13800009999");
		row.put("sid", PhoneNumberUtils2.normalize("13800009999"));
		context.getContentResolver().insert(YouniContracts.ContactsTable.contactsUri, row);

		DesktopYouniGuideActivity guide = Robolectric.buildActivity(DesktopYouniGuideActivity.class).setup().get();
		guide.findViewById(R.id.btn_setup).performClick();
		ShadowActivity.IntentForResult pick = shadowOf(guide).getNextStartedActivityForResult();
		assertEquals(ContactSelectActivity.class.getName(), pick.intent.getComponent().getClassName());
		assertTrue(pick.intent.getBooleanExtra("is_single", false));

		ArrayList<Recipients> chosen = new ArrayList<Recipients>();
		Recipients contact = new Recipients("Zheng Yi", "13800009999");
		contact.setContactId(41);
		chosen.add(contact);
		shadowOf(guide).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().putParcelableArrayListExtra("recipients", chosen));
		Intent end = shadowOf(guide).getNextStartedActivity();
		assertEquals(DesktopYouniGuideEndActivity.class.getName(), end.getComponent().getClassName());
		assertTrue(guide.isFinishing());

		ActivityController<DesktopYouniGuideEndActivity> finish = Robolectric.buildActivity(DesktopYouniGuideEndActivity.class, end).setup();
		finish.pause();
		// the contact is kept as the sprite's first, and the sprite is shown
		assertEquals("13800009999", SpriteSettings.getSettingsPrefs(context).getString("PHONE_NUMBER0", null));
		Intent start = started(SpriteService.class);

		// the sprite's images are kept on the card
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// the phone lists the sprite service as running while it runs
		ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
		running.service = new ComponentName(context, SpriteService.class);
		shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
		ServiceController<SpriteService> service = Robolectric.buildService(SpriteService.class, start).create();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue("the sprite is on the desktop", shown(SpriteIcon.class));
		service.destroy();
		assertFalse(shown(SpriteIcon.class));
	}

	private static Intent started(Class<?> service) {
		Intent i;
		while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null
				&& !service.getName().equals(i.getComponent().getClassName())) {
		}
		return i;
	}

	private static boolean shown(Class<?> window) {
		for (View v : WindowManagerGlobal.getInstance().getWindowViews()) {
			if (window.isInstance(v) && v.isAttachedToWindow()) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void bootStartsTheSpriteUnlessItWasHidden() {
		SpriteAutoStartupBroadcastReceiver boot = new SpriteAutoStartupBroadcastReceiver();
		SpriteSettings.setSpriteShowing(context, true);
		boot.onReceive(context, new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertEquals(SpriteService.class.getName(), started(SpriteService.class).getComponent().getClassName());

		SpriteSettings.setSpriteShowing(context, false);
		boot.onReceive(context, new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertNull(started(SpriteService.class));
		assertFalse(SpriteSettings.getSettingsPrefs(context).getBoolean("IS_SHOWING", true));
	}

	@Test
	public void settingsShowTheSpritesContactsAndTheSwitchHidesIt() throws Exception {
		File photo = new File(context.getFilesDir(), "sprite_contact.png");
		FileOutputStream out = new FileOutputStream(photo);
		Bitmap.createBitmap(120, 120, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		SpriteSettings.saveContact(context, 0, "13800009999", "Zheng Yi", 41, photo.getAbsolutePath());
		SpriteSettings.setSpriteShowing(context, true);

		// a long press on the sprite opens its settings
		ActivityController<DesktopYouniSettingActivity> settings = Robolectric.buildActivity(DesktopYouniSettingActivity.class).setup();
		TextView first = (TextView) settings.get().findViewById(R.id.text_name_0);
		for (int i = 0; i < 2000 && first.getText().length() == 0; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals("Zheng Yi", first.getText().toString());

		// an empty place picks another contact, leaving out the one shown
		settings.get().findViewById(R.id.person_1).performClick();
		Intent pick = shadowOf(settings.get()).getNextStartedActivityForResult().intent;
		assertEquals(ContactSelectActivity.class.getName(), pick.getComponent().getClassName());
		assertArrayEquals(new String[] { "13800009999" }, pick.getStringArrayExtra("recipients_numbers"));

		// switched off: kept hidden, also after a restart of the phone
		settings.get().findViewById(R.id.switch_show_desktop_youni).performClick();
		assertFalse(SpriteSettings.isSpriteShowing(context));
	}

	@Test
	public void aContactWithoutAPhotoGetsThePortraitPickedForIt() {
		Robolectric.setupContentProvider(AddressBook.class, ContactsContract.AUTHORITY);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ActivityController<DesktopYouniSettingActivity> settings = Robolectric.buildActivity(DesktopYouniSettingActivity.class).setup();
		settings.get().findViewById(R.id.person_2).performClick();
		Intent pick = shadowOf(settings.get()).getNextStartedActivityForResult().intent;
		ArrayList<Recipients> chosen = new ArrayList<Recipients>();
		Recipients contact = new Recipients("Wei Er", "13800002323");
		contact.setContactId(42);
		chosen.add(contact);
		shadowOf(settings.get()).receiveResult(pick, Activity.RESULT_OK, new Intent().putParcelableArrayListExtra("recipients", chosen));

		// the address book has no photo of the contact: the portrait screen opens for it
		Intent open = shadowOf(settings.get()).getNextStartedActivityForResult().intent;
		assertEquals(ChoosePortraitActivity.class.getName(), open.getComponent().getClassName());
		ActivityController<ChoosePortraitActivity> portrait = Robolectric.buildActivity(ChoosePortraitActivity.class, open).setup();
		portrait.get().findViewById(R.id.image_portrait).performClick();
		Intent gallery = shadowOf(portrait.get()).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
		shadowOf(portrait.get()).receiveResult(gallery, Activity.RESULT_OK,
				new Intent().putExtra("data", Bitmap.createBitmap(120, 120, Bitmap.Config.ARGB_8888)));
		portrait.get().findViewById(R.id.btn_sure).performClick();
		assertTrue(portrait.get().isFinishing());
		Intent result = shadowOf(portrait.get()).getResultIntent();
		assertTrue(result.getBooleanExtra("is_bitmap", false));

		// the picked portrait goes to the sprite's third place
		shadowOf(settings.get()).receiveResult(open, Activity.RESULT_OK, result);
		assertEquals("Wei Er", ((TextView) settings.get().findViewById(R.id.text_name_2)).getText().toString());
		assertEquals("13800002323", SpriteSettings.getSettingsPrefs(context).getString("PHONE_NUMBER2", null));
		portrait.pause().stop().destroy();
		settings.pause().stop().destroy();
	}
}
