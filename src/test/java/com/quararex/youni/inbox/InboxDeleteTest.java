package com.quararex.youni.inbox;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentValues;
import android.content.Context;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.quararex.qp.modules.sendmoney.MoneyMsgStore;
import com.quararex.stubserver.PayServer;
import com.quararex.youni.R;
import com.quararex.youni.activities.ChatActivity;
import com.quararex.youni.main.YouniActivity;
import com.quararex.youni.modules.contact2.ConversationInfo;
import com.quararex.youni.providers.Threads;
import com.quararex.youni.providers.YouniContracts;
import com.quararex.youni.security.SecurityStorage;
import com.quararex.youni.utils.AccountUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/** The inbox's rows: a thread's unread count, and deleting a conversation (a long press, "delete", the confirmation). */
@RunWith(RobolectricTestRunner.class)
public class InboxDeleteTest {
	private final Context context = RuntimeEnvironment.getApplication();

	private ActivityController<YouniActivity> main;

	/** The inbox's loaders stop with the screen, so none still runs in the next test. */
	@After
	public void leave() {
		main.pause().stop().destroy();
		forgetThreads();
	}

	/** The app keeps threads and addresses by id; the next store gives the same ids to others. */
	private static void forgetThreads() {
		ConversationBinder.clearCache();
		((java.util.Map<?, ?>) org.robolectric.util.ReflectionHelpers.getStaticField(
				com.quararex.youni.modules.contact.RecipientUtils.class, "numbers")).clear();
	}

	private ListView inbox() throws InterruptedException {
		context.getSharedPreferences("ui", 0).edit().putBoolean("is_all_new", false).commit();
		main = Robolectric.buildActivity(YouniActivity.class,
				new Intent(context, YouniActivity.class).putExtra("param_youni_index", 0)).setup();
		shadowOf(Looper.getMainLooper()).idle();
		Fragment inbox = main.get().getSupportFragmentManager().findFragmentByTag(InboxListFragment.class.getName());
		return (ListView) inbox.getView().findViewById(android.R.id.list);
	}

	@Before
	public void phone() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_SMS);
		PhoneStore.install();
		// An earlier test in this sandbox may have left the platform's query worker on a quit looper.
		org.robolectric.util.ReflectionHelpers.setStaticField(android.content.AsyncQueryHandler.class, "sLooper", null);
		forgetThreads();
	}

	private void friendWrote(Uri store, String number, String name, long date) {
		ContentValues friend = new ContentValues();
		friend.put("phone_number", number);
		friend.put("display_name", name);
		friend.put("sid", number);
		context.getContentResolver().insert(YouniContracts.ContactsTable.contactsUri, friend);
		ContentValues sms = new ContentValues();
		sms.put("address", number);
		sms.put("body", "hello");
		sms.put("date", date);
		sms.put("type", 1);
		if (store == Threads.YmsColumns.CONTENT_URI) {
			sms.put("protocol", "youni");
		}
		context.getContentResolver().insert(store, sms);
	}

	/** The row of the address's conversation once the list shows it (earlier tests' rows may stay), else -1. */
	public static int rowOf(ListView list, String address, boolean wanted) throws InterruptedException {
		for (int i = 0; i < 500; i++) {
			int row = -1;
			for (int k = 0; list.getAdapter() != null && k < list.getAdapter().getCount() - list.getFooterViewsCount(); k++) {
				Object item = list.getAdapter().getItem(k);
				if (item instanceof ConversationInfo && address.equals(((ConversationInfo) item).address)) {
					row = k;
				}
			}
			if ((row != -1) == wanted) {
				return row;
			}
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		throw new AssertionError(address + (wanted ? " not listed" : " still listed"));
	}

	/** Long-presses the row, picks "delete" and answers the confirmation with the given button. */
	private static void delete(ListView list, int row, int button) {
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(row), row, list.getAdapter().getItemId(row));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private int count(Uri uri, String address) {
		Cursor c = context.getContentResolver().query(uri, new String[] { "_id" }, "address = ?", new String[] { address }, null);
		try {
			return c.getCount();
		} finally {
			c.close();
		}
	}

	/** The badge on a row counts the thread's unread messages; a read thread has none. */
	@Test
	public void rowShowsItsThreadsUnreadCount() throws Exception {
		friendWrote(Uri.parse("content://sms/inbox"), "13700005555", "Wang Fang", 3000L);
		friendWrote(Uri.parse("content://sms/inbox"), "13700005555", "Wang Fang", 3500L);
		friendWrote(Uri.parse("content://sms/inbox"), "13700006666", "Zhao Lin", 2000L);
		ContentValues read = new ContentValues();
		read.put("read", 1);
		context.getContentResolver().update(Uri.parse("content://sms/inbox"), read, "address = ?", new String[] { "13700006666" });
		ListView list = inbox();
		TextView unread = (TextView) list.getChildAt(rowOf(list, "13700005555", true)).findViewById(R.id.text_unread_count);
		TextView none = (TextView) list.getChildAt(rowOf(list, "13700006666", true)).findViewById(R.id.text_unread_count);
		for (int i = 0; i < 250 && unread.getVisibility() != View.VISIBLE; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals("2", unread.getText().toString());
		assertEquals(View.GONE, none.getVisibility());
	}

	/**
	 * A money message whose code the server can't expand: its row shows the money card, with the
	 * icon of cash, saying the load failed; a tap on that card loads it again, in the inbox as in its chat.
	 */
	@Test
	public void moneyRowWhoseCodeTheServerCantExpandSaysSoAndReloadsOnATap() throws Exception {
		PayServer pay = new PayServer();
		pay.addUser("13800138000", "0123456789abcdef", "100001");
		System.setProperty("youni.server", pay.getUrl().replace("/qpgw-web", ""));
		SecurityStorage.putPref(context, "server_des", "0123456789abcdef");
		AccountUtils.saveAccount(context, "13800138000", "pt1@youni", "100001", "p1");
		// a sent row: an incoming row's text colour is a hidden string of MessageListItem
		context.getSharedPreferences("ui", 0).edit().putInt("color_name", 1).commit();
		try {
			// sent through the app: its chat shows an app message's money card
			friendWrote(Threads.YmsColumns.CONTENT_URI, "13700009999", "Sun Li", 3000L);
			ContentValues money = new ContentValues();
			money.put("body", MoneyMsgStore.buildCashMessage(context, "ab12cd34ef5", "8.88"));
			money.put("type", 2);
			context.getContentResolver().update(Threads.YmsColumns.CONTENT_URI, money, "address = ?", new String[] { "13700009999" });
			ListView list = inbox();
			int row = rowOf(list, "13700009999", true);
			View card = list.getChildAt(row).findViewById(R.id.cash_view);
			String failed = context.getString(R.string.qp_money_msg_load_fail);
			awaitMessage(card, failed);
			assertEquals(View.VISIBLE, card.getVisibility());
			assertEquals(View.VISIBLE, list.getChildAt(row).findViewById(R.id.cash_icon).getVisibility());
			card.performClick();
			assertEquals(context.getString(R.string.qp_money_msg_loading), ReflectionHelpers.getField(card, "message"));
			awaitMessage(card, failed);

			list.performItemClick(list.getChildAt(row), row, list.getAdapter().getItemId(row));
			ActivityController<ChatActivity> chat = Robolectric.buildActivity(ChatActivity.class,
					shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
			ListView messages = chat.get().getMessageList();
			for (int i = 0; i < 500 && (messages.getChildCount() == 0 || messages.getChildAt(0).findViewById(R.id.cash_view) == null); i++) {
				Thread.sleep(20);
				shadowOf(Looper.getMainLooper()).idle();
			}
			View chatCard = messages.getChildAt(0).findViewById(R.id.cash_view);
			awaitMessage(chatCard, failed);
			chatCard.performClick();
			assertEquals(context.getString(R.string.qp_money_msg_loading), ReflectionHelpers.getField(chatCard, "message"));
			awaitMessage(chatCard, failed);
			chat.pause().stop().destroy();
		} finally {
			context.getSharedPreferences("ui", 0).edit().remove("color_name").commit();
			AccountUtils.clearCache();
			pay.stop();
			System.clearProperty("youni.server");
		}
	}

	/** Waits until the money card says the text. */
	private static void awaitMessage(View card, String text) throws InterruptedException {
		for (int i = 0; i < 500 && !text.equals(ReflectionHelpers.getField(card, "message")); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(text, ReflectionHelpers.getField(card, "message"));
	}

	@Test
	public void longPressDeletesThePhonesThread() throws Exception {
		friendWrote(Uri.parse("content://sms/inbox"), "13700007777", "Han Mei", 3000L);
		ListView list = inbox();
		delete(list, rowOf(list, "13700007777", true), AlertDialog.BUTTON_POSITIVE);
		assertEquals(0, count(Uri.parse("content://sms/"), "13700007777"));
		assertEquals(-1, rowOf(list, "13700007777", false));
	}

	@Test
	public void appsOwnThreadGoesWithItsMessagesUnlessCancelled() throws Exception {
		friendWrote(Threads.YmsColumns.CONTENT_URI, "13700008888", "Li Lei", 2000L);
		ListView list = inbox();
		delete(list, rowOf(list, "13700008888", true), AlertDialog.BUTTON_NEGATIVE);
		assertEquals(1, count(Threads.YmsColumns.CONTENT_URI, "13700008888"));
		delete(list, rowOf(list, "13700008888", true), AlertDialog.BUTTON_POSITIVE);
		assertEquals(0, count(Threads.YmsColumns.CONTENT_URI, "13700008888"));
		assertEquals(-1, rowOf(list, "13700008888", false));
	}
}
