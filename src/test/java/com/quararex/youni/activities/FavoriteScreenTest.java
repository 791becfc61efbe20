package com.quararex.youni.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.quararex.youni.R;
import com.quararex.youni.modules.contact2.ConversationInfo;
import com.quararex.youni.providers.MessageTableUpgrader.MessageTable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The favorites screen: saved messages listed; a tapped one shows its buttons, which reply in a
 * chat, forward through the contact picker and delete it.
 */
@RunWith(RobolectricTestRunner.class)
public class FavoriteScreenTest {

	@Test
	public void savedMessageIsListedRepliedForwardedAndDeleted() throws Exception {
		FavoriteActivity probe = Robolectric.buildActivity(FavoriteActivity.class).get();
		ContentValues values = new ContentValues();
		values.put("message_id", 7L);
		values.put("message_body", "see you at noon");
		values.put("message_receiver", "13800000000");
		values.put("message_box", 1);
		values.put("message_date", 1000L);
		values.put("message_black", 0);
		probe.getContentResolver().insert(MessageTable.uri, values);

		FavoriteActivity activity = Robolectric.buildActivity(FavoriteActivity.class).setup().get();
		ListView list = (ListView) activity.findViewById(R.id.favorite_list);
		for (int i = 0; i < 1000 && list.getAdapter().getCount() == 0; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(1, list.getAdapter().getCount());
		layout(list);
		shadowOf(list).performItemClick(0);
		layout(list);
		View row = list.getChildAt(0);
		assertEquals(View.VISIBLE, row.findViewById(R.id.favorite_item_btns).getVisibility());

		row.findViewById(R.id.reply_btn).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent reply = shadowOf(activity).getNextStartedActivity();
		assertEquals(ChatActivity.class.getName(), reply.getComponent().getClassName());
		assertEquals("13800000000", ((ConversationInfo) reply.getSerializableExtra("item")).address);

		row.findViewById(R.id.favorite_forward).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent forward = shadowOf(activity).getNextStartedActivity();
		assertEquals(ContactSelectActivity.class.getName(), forward.getComponent().getClassName());
		assertEquals("see you at noon", forward.getStringExtra("sms_body"));

		row.findViewById(R.id.favorite_delete).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Cursor left = activity.getContentResolver().query(MessageTable.uri, null, "message_black=0", null, null);
		assertEquals(0, left.getCount());
		left.close();
	}

	/** A message saved with the number in its international form is answered in the chat of that number. */
	@Test
	public void replyToASavedMessageWithACountryCodeOpensThatNumbersChat() throws Exception {
		FavoriteActivity probe = Robolectric.buildActivity(FavoriteActivity.class).get();
		ContentValues values = new ContentValues();
		values.put("message_id", 8L);
		values.put("message_body", "call me back");
		values.put("message_receiver", "+8613800000000");
		values.put("message_box", 1);
		values.put("message_date", 1000L);
		values.put("message_black", 0);
		probe.getContentResolver().insert(MessageTable.uri, values);

		FavoriteActivity activity = Robolectric.buildActivity(FavoriteActivity.class).setup().get();
		ListView list = (ListView) activity.findViewById(R.id.favorite_list);
		for (int i = 0; i < 1000 && list.getAdapter().getCount() == 0; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		layout(list);
		shadowOf(list).performItemClick(0);
		layout(list);
		list.getChildAt(0).findViewById(R.id.reply_btn).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent reply = shadowOf(activity).getNextStartedActivity();
		assertEquals(ChatActivity.class.getName(), reply.getComponent().getClassName());
		assertEquals("13800000000", ((ConversationInfo) reply.getSerializableExtra("item")).address);
	}

	private static void layout(ListView list) {
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
	}
}
