package com.quararex.youni.modules.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.quararex.youni.R;
import com.quararex.youni.activities.ChatActivity;
import com.quararex.youni.activities.MucRoomsActivity;
import com.quararex.youni.main.YouniActivity;
import com.quararex.youni.modules.contact2.ConversationInfo;
import com.quararex.youni.modules.minipage.MinipageAddMoreActivity;
import com.quararex.youni.modules.minipage.MinipageCustomStringActivity;
import com.quararex.youni.modules.minipage.MinipageEditPage;
import com.quararex.youni.providers.YouniContracts;
import com.quararex.youni.wine.dialog.WineAlertDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** The contacts tab's rows: a contact opens its chat, a long press its sheet (edit, delete), "my groups" the group list; its add button's new card. */
@RunWith(RobolectricTestRunner.class)
public class ContactActionsTest {
	private final Context context = RuntimeEnvironment.getApplication();
	private ActivityController<YouniActivity> screen;

	private YouniActivity openContactsTab(String name, String number) {
		ContentValues contact = new ContentValues();
		contact.put("contact_id", 31);
		contact.put("display_name", name);
		// as the contacts sync writes a contact: with its pinyin and the name's header letters
		contact.put("pinyin_name", name.replace(" ", "").toLowerCase());
		contact.put("header_letter", name.toLowerCase());
		contact.put("phone_number", number);
		context.getContentResolver().insert(YouniContracts.ContactsTable.contactsUri, contact);
		context.getSharedPreferences("ui", 0).edit().putBoolean("is_all_new", false).commit();
		screen = Robolectric.buildActivity(YouniActivity.class,
				new Intent(context, YouniActivity.class).putExtra("param_youni_index", 1)).setup();
		idle();
		return screen.get();
	}

	/** The main screen's background work must not reach later tests. */
	@After
	public void closeMainScreen() {
		if (screen != null) {
			screen.pause().stop().destroy();
		}
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
	}

	/** Long-presses the contact's row and picks the sheet's row of the given text. */
	private static void pick(YouniActivity main, String name, String action) {
		ListView list = (ListView) main.findViewById(R.id.contact_listview);
		int position = row(list, name);
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(position - list.getFirstVisiblePosition()), position, 0);
		idle();
		View row = find(main.getWindow().getDecorView(), action);
		assertNotNull(action, row);
		row.performClick();
		idle();
	}

	@Test
	public void aRowOpensTheChatWithTheContactsNumber() {
		YouniActivity main = openContactsTab("Sun Qi", "13800008888");
		ListView list = (ListView) main.findViewById(R.id.contact_listview);
		int position = row(list, "Sun Qi");
		list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, 0);
		Intent chat = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
		ConversationInfo item = (ConversationInfo) chat.getSerializableExtra("item");
		assertEquals("13800008888", item.address);
		assertEquals("Sun Qi", item.displayName);
	}

	@Test
	public void myGroupsRowOpensTheGroupList() {
		YouniActivity main = openContactsTab("Li Si", "13800003434");
		ListView list = (ListView) main.findViewById(R.id.contact_listview);
		shadowOf(list).populateItems();
		View groups = find(list, main.getString(R.string.contacts_list_my_group));
		while (groups.getParent() != list) {
			groups = (View) groups.getParent();
		}
		int position = list.getPositionForView(groups);
		list.performItemClick(groups, position, 0);
		Intent rooms = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(MucRoomsActivity.class.getName(), rooms.getComponent().getClassName());
	}

	@Test
	public void editOpensThePersonalPageOfTheContact() {
		YouniActivity main = openContactsTab("Wang Wu", "13800007777");
		pick(main, "Wang Wu", main.getString(R.string.menu_edit_contact));
		Intent edit = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(MinipageEditPage.class.getName(), edit.getComponent().getClassName());
		assertEquals("Wang Wu", edit.getStringExtra("name"));
		assertEquals("13800007777", edit.getStringExtra("mobile"));
		Robolectric.buildActivity(MinipageEditPage.class, edit).setup();
	}

	@Test
	public void deleteAfterConfirmingRemovesTheContact() {
		YouniActivity main = openContactsTab("Zhao Liu", "13800006666");
		pick(main, "Zhao Liu", main.getString(R.string.menu_delete_contact));
		WineAlertDialog confirm = (WineAlertDialog) ShadowDialog.getLatestDialog();
		confirm.findViewById(R.id.left_btn_text).performClick();
		Cursor c = context.getContentResolver().query(YouniContracts.ContactsTable.contactsUri, null,
				"phone_number=?", new String[] { "13800006666" }, null);
		assertEquals(0, c.getCount());
		c.close();
	}

	@Test
	public void aNewCardIsSavedToTheAddressBook() throws Exception {
		AddressBook book = AddressBook.install();
		YouniActivity main = openContactsTab("Qian Er", "13800002929");
		main.findViewById(R.id.btn_add).performClick();
		idle();
		find(main.getWindow().getDecorView(), main.getString(R.string.contacts_list_menu_add_contact)).performClick();
		idle();
		Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(MinipageEditPage.class.getName(), open.getComponent().getClassName());
		ActivityController<MinipageEditPage> card = Robolectric.buildActivity(MinipageEditPage.class, open).create();
		MinipageEditPage edit = card.get();
		// the card starts with one empty mobile row; the number is typed on the text screen it opens.
		// The page's worker thread adds that row itself: shown only after it, as when the worker wins
		// the race with the first layout (if it loses, the view tree refuses the worker's change)
		android.view.ViewGroup phones = (android.view.ViewGroup) edit.findViewById(R.id.phone_container);
		for (int i = 0; i < 1000 && phones.getChildCount() == 0; i++) {
			Thread.sleep(20);
			idle();
		}
		card.start().postCreate(null).resume().visible();
		phones.getChildAt(0).performClick();
		Intent typing = shadowOf(edit).getNextStartedActivityForResult().intent;
		assertEquals(MinipageCustomStringActivity.class.getName(), typing.getComponent().getClassName());
		shadowOf(edit).receiveResult(typing, Activity.RESULT_OK, new Intent().putExtra("new_group_name", "13800004545"));
		// a second number of the work type, picked on the type screen
		edit.findViewById(R.id.phone_add_more).performClick();
		Intent types = shadowOf(edit).getNextStartedActivityForResult().intent;
		assertEquals(MinipageAddMoreActivity.class.getName(), types.getComponent().getClassName());
		Activity typeScreen = Robolectric.buildActivity(MinipageAddMoreActivity.class, types).setup().get();
		View work = find(typeScreen.getWindow().getDecorView(), edit.getString(R.string.phoneTypeWork));
		((View) work.getParent()).performClick();
		shadowOf(edit).receiveResult(types, Activity.RESULT_OK, shadowOf(typeScreen).getResultIntent());
		typing = shadowOf(edit).getNextStartedActivityForResult().intent;
		shadowOf(edit).receiveResult(typing, Activity.RESULT_OK, new Intent().putExtra("new_group_name", "01088886666"));
		((EditText) edit.findViewById(R.id.name)).setText("Chen Qi");
		edit.findViewById(R.id.ok).performClick();
		for (int i = 0; i < 1000 && !edit.isFinishing(); i++) {
			Thread.sleep(20);
			idle();
		}
		assertTrue("saved and closed", edit.isFinishing());
		assertEquals(edit.getString(R.string.minipage_save_contact_success_toast_text), ShadowToast.getTextOfLatestToast());
		Cursor c = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI, new String[] { "display_name" },
				"mimetype='vnd.android.cursor.item/phone_v2' AND data1=?", new String[] { "13800004545" }, null);
		assertTrue(c.moveToFirst());
		assertEquals("Chen Qi", c.getString(0));
		c.close();
		c = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI, new String[] { "data2" },
				"display_name='Chen Qi' AND data1=?", new String[] { "01088886666" }, null);
		assertTrue(c.moveToFirst());
		assertEquals(ContactsContract.CommonDataKinds.Phone.TYPE_WORK, c.getInt(0));
		c.close();
		card.pause().stop().destroy();
	}

	private static int row(ListView list, String name) {
		shadowOf(list).populateItems();
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView t = (TextView) list.getChildAt(i).findViewById(R.id.recipients_name);
			if (t != null && name.equals(t.getText().toString())) {
				return list.getFirstVisiblePosition() + i;
			}
		}
		throw new AssertionError(name + " not listed");
	}

	static View find(View view, String text) {
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
			return view;
		}
		if (view instanceof android.view.ViewGroup) {
			android.view.ViewGroup g = (android.view.ViewGroup) view;
			for (int i = 0; i < g.getChildCount(); i++) {
				View found = find(g.getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
