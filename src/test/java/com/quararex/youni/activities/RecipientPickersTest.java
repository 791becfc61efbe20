package com.quararex.youni.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.quararex.youni.R;
import com.quararex.youni.modules.muc.RoomItem;
import com.quararex.youni.providers.YouniContracts;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** Picking recipients: the share screen's contact picker, a group's recipient list, a room's new members. */
@RunWith(RobolectricTestRunner.class)
public class RecipientPickersTest {

	private static void add(long id, String name, String pinyin, String number) {
		ContentValues v = new ContentValues();
		v.put("contact_id", id);
		v.put("display_name", name);
		v.put("pinyin_name", pinyin);
		v.put("header_letter", pinyin.substring(0, 1));
		v.put("phone_number", number);
		RuntimeEnvironment.getApplication().getContentResolver().insert(YouniContracts.ContactsTable.contactsUri, v);
	}

	private static void waitFor(ListView list, int count) throws InterruptedException {
		for (int i = 0; i < 2000 && list.getAdapter().getCount() < count; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(count, list.getAdapter().getCount());
	}

	/** Shared text: the plus button opens the picker, which lists the contacts; the picked one becomes the recipient. */
	@Test
	public void sharedTextGetsARecipientFromThePicker() throws Exception {
		add(31, "王五", "wangwu", "13700000031");
		add(32, "赵六", "zhaoliu", "13700000032");
		SendSelectActivity send = Robolectric.buildActivity(SendSelectActivity.class,
				new Intent("com.quararex.youni.send_select").setType("text/plain")
						.putExtra(Intent.EXTRA_TEXT, "see you")).setup().get();
		assertFalse(send.findViewById(R.id.sendBtn).isEnabled());
		send.findViewById(R.id.plusIv).performClick();
		ShadowActivity.IntentForResult pick = shadowOf(send).getNextStartedActivityForResult();
		assertEquals(ContactSelectActivity.class.getName(), pick.intent.getComponent().getClassName());

		ContactSelectActivity picker = Robolectric.buildActivity(ContactSelectActivity.class, pick.intent).setup().get();
		ListView list = (ListView) picker.findViewById(R.id.contactLv);
		waitFor(list, 3); // the search bar and both contacts, with nothing typed
		shadowOf(list).performItemClick(2);
		picker.findViewById(R.id.saveBtn).performClick();
		assertTrue(picker.isFinishing());
		Intent result = shadowOf(picker).getResultIntent();
		assertArrayEquals(new String[] { "13700000032" }, result.getStringArrayExtra("recipients_numbers"));

		shadowOf(send).receiveResult(pick.intent, Activity.RESULT_OK, result);
		assertTrue(send.findViewById(R.id.sendBtn).isEnabled());
	}

	/** Shared text: a name typed in the recipients box lists the matching contact; a tap makes it the recipient. */
	@Test
	public void typedNameListsTheMatchingContact() throws Exception {
		add(38, "郑七", "zhengqi", "13700000038");
		add(39, "钱九", "qianjiu", "13700000039");
		SendSelectActivity send = Robolectric.buildActivity(SendSelectActivity.class,
				new Intent("com.quararex.youni.send_select").setType("text/plain")
						.putExtra(Intent.EXTRA_TEXT, "see you")).setup().get();
		((android.widget.EditText) send.findViewById(R.id.recipients_editor)).append("zhengqi");
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = (ListView) send.findViewById(R.id.recipient_list);
		waitFor(list, 1);
		shadowOf(list).populateItems();
		String name = ((android.widget.TextView) list.getChildAt(0).findViewById(R.id.recipients_name)).getText().toString();
		assertTrue(name, name.startsWith("郑七"));
		shadowOf(list).performItemClick(0);
		assertTrue(send.findViewById(R.id.sendBtn).isEnabled());
	}

	/** Text another app shares goes to the contact picker; the picked contact's chat opens with it. */
	@Test
	public void textSharedByAnotherAppOpensTheChatWithIt() throws Exception {
		add(37, "吴十", "wushi", "13700000037");
		Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "look at this");
		android.content.pm.ResolveInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(share, 0);
		assertEquals(ContactSelectActivity.class.getName(), target.activityInfo.name);

		ContactSelectActivity picker = Robolectric.buildActivity(ContactSelectActivity.class,
				share.setClassName(RuntimeEnvironment.getApplication(), target.activityInfo.name)).setup().get();
		ListView list = (ListView) picker.findViewById(R.id.contactLv);
		waitFor(list, 2);
		shadowOf(list).performItemClick(1);
		picker.findViewById(R.id.saveBtn).performClick();
		Intent chat = shadowOf(picker).getNextStartedActivity();
		assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals("look at this", chat.getStringExtra("preview_text"));
		assertTrue(picker.isFinishing());
	}

	/** A shared file that is missing, or lies in the app's own data, is refused: the screen closes. */
	@Test
	public void sharedFileInsideTheAppOrMissingIsRefused() throws Exception {
		java.io.File own = new java.io.File(RuntimeEnvironment.getApplication().getApplicationInfo().dataDir, "secret.txt");
		own.getParentFile().mkdirs();
		own.createNewFile();
		java.io.File missing = new java.io.File(RuntimeEnvironment.getApplication().getExternalCacheDir(), "gone.txt");
		for (java.io.File file : new java.io.File[] { own, missing }) {
			Intent share = new Intent("com.quararex.youni.send_select").setType("text/plain")
					.putExtra(Intent.EXTRA_TEXT, "x").putExtra(Intent.EXTRA_STREAM, android.net.Uri.fromFile(file));
			assertTrue(Robolectric.buildActivity(SendSelectActivity.class, share).create().get().isFinishing());
		}
	}

	/** A group message's recipients: listed, and "reply all" hands them back. */
	@Test
	public void recipientsListRepliesToAll() {
		String[] numbers = { "13700000033", "13700000034" };
		RecipientsListActivity activity = Robolectric.buildActivity(RecipientsListActivity.class,
				new Intent().putExtra("recipients_array", numbers).putExtra("can_reply", true)).setup().get();
		ListView list = (ListView) activity.findViewById(R.id.recipient_list);
		assertEquals(2, list.getAdapter().getCount());
		assertFalse(activity.findViewById(R.id.ok).isShown());

		activity.findViewById(R.id.reply_all).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertArrayEquals(numbers, shadowOf(activity).getResultIntent().getStringArrayExtra("recipients_array"));
	}

	/** Adding room members: the room's own members are not offered; a tap selects a contact. */
	@Test
	public void newMembersLeaveOutTheRoomsOwn() throws Exception {
		add(35, "孙八", "sunba", "13700000035");
		add(36, "周九", "zhoujiu", "13700000036");
		RoomItem room = new RoomItem();
		room.roomJid = "room35";
		room.setOccupants("13700000035");
		room.maxUsers = 10;
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SelectMucContactsActivity.class)
				.putExtra("room", (android.os.Parcelable) room).putExtra("flag", SelectMucContactsActivity.ACTIVITY_FLAG_MUC_ADD_MEMBER);
		SelectMucContactsActivity activity = Robolectric.buildActivity(SelectMucContactsActivity.class, intent).setup().get();
		ListView list = (ListView) activity.findViewById(R.id.contactLv);
		waitFor(list, 1);
		shadowOf(list).performItemClick(0);
		assertArrayEquals(new String[] { "13700000036" }, activity.getSelection().getNumbers());
		assertTrue(activity.findViewById(R.id.saveBtn).isEnabled());
	}

	/** A song another app shares, whose file the media store doesn't give, still opens the picker, and the text goes to the chat picked. */
	@Test
	public void sharedSongWithoutAFileStillOpensThePicker() throws Exception {
		add(40, "冯十一", "fengshiyi", "13700000040");
		Intent share = new Intent(Intent.ACTION_SEND).setType("audio/mpeg").putExtra(Intent.EXTRA_TEXT, "listen")
				.putExtra(Intent.EXTRA_STREAM, android.net.Uri.parse("content://media/external/audio/media/40"))
				.setClass(RuntimeEnvironment.getApplication(), ContactSelectActivity.class);
		ContactSelectActivity picker = Robolectric.buildActivity(ContactSelectActivity.class, share).setup().get();
		ListView list = (ListView) picker.findViewById(R.id.contactLv);
		waitFor(list, 2);
		shadowOf(list).performItemClick(1);
		picker.findViewById(R.id.saveBtn).performClick();
		Intent chat = shadowOf(picker).getNextStartedActivity();
		assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals("listen", chat.getStringExtra("preview_text"));
	}
}
