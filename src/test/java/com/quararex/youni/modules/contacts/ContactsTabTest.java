package com.quararex.youni.modules.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.quararex.youni.AppStartTest;
import com.quararex.youni.R;
import com.quararex.youni.activities.UserInfoWallActivity;
import com.quararex.youni.main.YouniActivity;
import com.quararex.youni.network.ShadowAppInfo;
import com.quararex.youni.providers.YouniContracts;
import com.quararex.youni.utils.AccountUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The contacts tab: the app's contacts listed, and a contact's photo opening the contact's wall. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { AppStartTest.NoPinyinLibrary.class, AppStartTest.NoPinyinLibrary2.class, ShadowAppInfo.class },
		instrumentedPackages = "com.quararex.youni.jni")
public class ContactsTabTest {
	private final Context context = RuntimeEnvironment.getApplication();

	@After
	public void signOut() {
		AccountUtils.clearAccount(context, false);
	}

	@Test
	public void aContactsPhotoOpensTheContactsWall() {
		AccountUtils.saveAccount(context, "13900005678", "pt", "1001", "1");
		ContentValues contact = new ContentValues();
		contact.put("contact_id", 7);
		contact.put("display_name", "Li Lei");
		contact.put("phone_number", "13800001234");
		contact.put("header_letter", "L");
		context.getContentResolver().insert(YouniContracts.ContactsTable.contactsUri, contact);

		context.getSharedPreferences("ui", 0).edit().putBoolean("is_all_new", false).commit();
		YouniActivity main = Robolectric.buildActivity(YouniActivity.class,
				new Intent(context, YouniActivity.class).putExtra("param_youni_index", 1)).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = (ListView) main.findViewById(R.id.contact_listview);
		shadowOf(list).populateItems();
		View row = null;
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView name = (TextView) list.getChildAt(i).findViewById(R.id.recipients_name);
			if (name != null && "Li Lei".equals(name.getText().toString())) {
				row = list.getChildAt(i);
			}
		}
		assertNotNull("the contact is listed", row);
		row.findViewById(R.id.recipients_photo).performClick();
		Intent wall = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(UserInfoWallActivity.class.getName(), wall.getComponent().getClassName());
		assertEquals("13800001234", wall.getStringExtra("mobile"));
		Robolectric.buildActivity(UserInfoWallActivity.class, wall).setup();
	}
}
