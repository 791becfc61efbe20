package com.quararex.youni.modules.contacts;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.quararex.youni.R;
import com.quararex.youni.activities.ContactSelectActivity;
import com.quararex.youni.activities.PickDateAndTimeActivity;
import com.quararex.youni.activities.SendSelectActivity;
import com.quararex.youni.activities.UserInfoWallActivity;
import com.quararex.youni.findfriend.ProfileItem;
import com.quararex.youni.main.YouniActivity;
import com.quararex.youni.modules.favcontact.FavoriteContactsActivity;
import com.quararex.youni.modules.minipage.MinipageEditPage;
import com.quararex.youni.providers.YouniContracts;
import com.quararex.youni.services.ContactsService;
import com.quararex.youni.services.YouniService;
import com.quararex.youni.utils.AccountUtils;
import com.quararex.youni.utils.Loaders;
import com.quararex.youni.utils.ViewTexts;
import com.sd.android.mms.data.ContactNameResolver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The contacts tab: the app's contacts listed and searched, a contact's photo opening the contact's wall, the favourites picked, and checked on the favourites screen. */
@RunWith(RobolectricTestRunner.class)
public class ContactsTabTest {
	private final Context context = RuntimeEnvironment.getApplication();

	private YouniActivity openMainScreen(int tab) {
		context.getSharedPreferences("ui", 0).edit().putBoolean("is_all_new", false).commit();
		YouniActivity main = Robolectric.buildActivity(YouniActivity.class,
				new Intent(context, YouniActivity.class).putExtra("param_youni_index", tab)).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return main;
	}

	@Before
	public void dropEarlierLoads() throws Exception {
		Loaders.dropEarlier();
	}

	@After
	public void signOut() {
		AccountUtils.clearAccount(context, false);
		// the MMS library's contact cache is one for the JVM: no answer of this test's book outlives it
		ContactNameResolver.getInstance().refresh();
	}

	@Test
	public void browsingListsTheContactsUnderTheirCategoriesWithTheHeaderRows() {
		addContact(3, "王五", "wangwu", "13800135005");
		addContact(4, "赵六", "zhaoliu", "13900136006");
		YouniActivity main = openMainScreen(1);
		assertEquals("[YouNi contacts, My groups, YouNi wine cellar, File transfer, All contacts(2), 王五, 赵六]",
				rows((ListView) main.findViewById(R.id.contact_listview)).toString());
	}

	@Test
	public void searchNarrowsTheListAndCancelBringsTheHeaderRowsBack() throws Exception {
		addContact(3, "王五", "wangwu", "13800135005");
		addContact(4, "赵六", "zhaoliu", "13900136006");
		YouniActivity main = openMainScreen(1);
		ListView list = (ListView) main.findViewById(R.id.contact_listview);
		EditText search = (EditText) main.findViewById(R.id.search_input_et);
		search.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		search.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
		search.setText("zl");
		assertEquals("[赵六zhaoliu]", rowsOnceSearched(list, "[赵六zhaoliu]"));
		search.setText("qqq");
		assertEquals("[]", rowsOnceSearched(list, "[]"));
		main.findViewById(R.id.search_cancel_btn).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("[YouNi contacts, My groups, YouNi wine cellar, File transfer, All contacts(2), 王五, 赵六]",
				rows(list).toString());
	}

	/** The list's rows once the search thread has answered (or what they are after 10 s). */
	private static String rowsOnceSearched(ListView list, String expected) throws InterruptedException {
		String shown = "";
		for (int i = 0; i < 1000 && !shown.equals(expected); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
			shown = rows(list).toString();
		}
		return shown;
	}

	/** What the list's rows say: a category's or the empty list's text, a header row's or a contact's name. */
	private static List<String> rows(ListView list) {
		List<String> rows = new ArrayList<String>();
		for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			View single = row.findViewById(R.id.single_line_area);
			View text = row instanceof TextView ? row : single == null ? null
					: row.findViewById(single.getVisibility() == View.VISIBLE ? R.id.content : R.id.recipients_name);
			if (text != null) {
				rows.add(((TextView) text).getText().toString());
			}
		}
		return rows;
	}

	@Test
	public void aTabOpenedBeforeTheFirstSyncListsTheContactsOnceSynced() throws Exception {
		AddressBook book = AddressBook.install();
		book.add("Zhao Qian", "13800008001");
		book.add("Sun Li", "13800008002");
		YouniActivity main = openMainScreen(0);
		main.findViewById(R.id.tab_contact).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = (ListView) main.findViewById(R.id.contact_listview);
		assertTrue(rows(list).toString(), rows(list).contains("No contacts yet"));
		// the main screen's start binds the contacts service, which Android then creates
		Intent bound = null;
		for (int i = 0; i < 500 && bound == null; i++) {
			Thread.sleep(20);
			Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
			bound = next != null && next.getComponent().getClassName().equals(ContactsService.class.getName()) ? next : null;
		}
		assertNotNull("the contacts service is bound", bound);
		ServiceController<ContactsService> service = Robolectric.buildService(ContactsService.class, bound).create().bind();
		try {
			// its first sync puts the book into the app's contacts, and the open tab lists them
			List<String> rows = rows(list);
			for (int i = 0; i < 500 && !(rows.contains("Zhao Qian") && rows.contains("Sun Li")); i++) {
				Thread.sleep(20);
				shadowOf(Looper.getMainLooper()).idle();
				rows = rows(list);
			}
			assertTrue(rows.toString(), rows.contains("Zhao Qian") && rows.contains("Sun Li") && !rows.contains("No contacts yet"));
		} finally {
			// the service's first sync runs on its thread: let it end
			Thread sync = ReflectionHelpers.getField(service.get(), "syncThread");
			service.destroy();
			if (sync != null) {
				sync.join(5000);
			}
		}
	}

	/** Opens Li Lei's wall from the contacts tab, as a user taps his photo, and waits for his profile and number's row. */
	private UserInfoWallActivity openLiLeisWall() throws Exception {
		// as in a new process, the contact cache holds no answer an earlier test's phone gave for the number
		ContactNameResolver.getInstance().refresh();
		AccountUtils.saveAccount(context, "13900005678", "pt", "1001", "1");
		addContact(AddressBook.install().add("Li Lei", "13800001234"), "Li Lei", "lilei", "13800001234");

		YouniActivity main = openMainScreen(1);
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
		UserInfoWallActivity page = Robolectric.buildActivity(UserInfoWallActivity.class, wall).setup().get();
		// the profile arrives from the wall's own thread; its rows and the number's row show
		View emptyHint = page.findViewById(R.id.profile_empty_hint);
		for (int i = 0; i < 500 && emptyHint.getVisibility() == View.VISIBLE; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(View.GONE, emptyHint.getVisibility());
		TextView number = (TextView) page.findViewById(R.id.mobile_container).findViewById(R.id.item_mobile);
		assertEquals("13800001234", number.getText().toString());
		return page;
	}

	@Test
	public void aContactsPhotoOpensTheContactsWall() throws Exception {
		UserInfoWallActivity page = openLiLeisWall();
		assertEquals("Li Lei", ((TextView) page.findViewById(R.id.name)).getText().toString());
		// the number's row and the More menu say what their buttons do
		View numberRow = page.findViewById(R.id.mobile_container);
		assertEquals("Call", ((TextView) numberRow.findViewById(R.id.item_call)).getText().toString());
		assertEquals("Chat", ((TextView) numberRow.findViewById(R.id.item_chat)).getText().toString());
		page.findViewById(R.id.btn_more_menu).performClick();
		View menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		assertEquals("Edit contact", ((TextView) menu.findViewById(R.id.menu_item_edit_contact)).getText().toString());
		assertEquals("Send card", ((TextView) menu.findViewById(R.id.menu_item_send_card)).getText().toString());
	}

	/** A birthday kept on the contact's edit page (its Birthday row, the date picker, OK) shows on his wall opened again, with its reminder. */
	@Test
	public void aBirthdayKeptOnTheEditPageShowsOnTheWall() throws Exception {
		UserInfoWallActivity page = openLiLeisWall();
		page.findViewById(R.id.btn_more_menu).performClick();
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.menu_item_edit_contact).performClick();
		MinipageEditPage edit = Robolectric.buildActivity(MinipageEditPage.class,
				shadowOf(page).getNextStartedActivityForResult().intent).setup().get();
		View birthday = waitForText(edit, "\u751f\u65e5");
		while (!(birthday instanceof ProfileItem)) {
			birthday = (View) birthday.getParent();
		}
		birthday.performClick();
		Intent pick = shadowOf(edit).getNextStartedActivityForResult().intent;
		Activity picker = Robolectric.buildActivity(PickDateAndTimeActivity.class, pick).setup().get();
		picker.findViewById(R.id.pick_ok).performClick();
		Intent picked = shadowOf(picker).getResultIntent();
		shadowOf(edit).receiveResult(pick, Activity.RESULT_OK, picked);
		edit.findViewById(R.id.ok).performClick();
		for (int i = 0; i < 1000 && !edit.isFinishing(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// his wall, opened again
		Activity again = Robolectric.buildActivity(UserInfoWallActivity.class, page.getIntent()).setup().get();
		// the day picked: the picker starts ten minutes ahead, so in a day's last minutes it is the next day
		View shown = waitForText(again, new java.text.SimpleDateFormat("yyyy-MM-dd").format(
				new java.util.Date(picked.getLongExtra("set_at_time_data", 0))));
		assertNotNull("the birthday is shown", shown);
		assertEquals(View.VISIBLE, ((View) shown.getParent()).findViewById(R.id.remind).getVisibility());
	}

	/** The view showing the text once it shows (ten seconds at most), or null. */
	private static View waitForText(Activity screen, String text) throws InterruptedException {
		for (int i = 0; i < 1000 && ViewTexts.find(screen.getWindow().getDecorView(), text) == null; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return ViewTexts.find(screen.getWindow().getDecorView(), text);
	}

	@Test
	@Config(qualifiers = "ldpi")
	public void aContactsWallOpensOnA120DpiScreen() throws Exception {
		// 120 dpi screens get the wall's small layout, whose card doesn't fling
		UserInfoWallActivity page = openLiLeisWall();
		assertEquals(120, page.getResources().getDisplayMetrics().densityDpi);
	}

	@Test
	public void pickedFavouritesAreStored() throws Exception {
		ContentValues contact = new ContentValues();
		contact.put("contact_id", 8);
		contact.put("display_name", "Han Meimei");
		contact.put("phone_number", "13800005555");
		context.getContentResolver().insert(YouniContracts.ContactsTable.contactsUri, contact);
		YouniActivity main = openMainScreen(1);

		// the grid's cell after the favourites, with its word, opens the picker
		GridView grid = (GridView) main.findViewById(R.id.header_close);
		shadowOf(grid).populateItems();
		assertEquals(main.getString(R.string.contacts_fav_add), ((TextView) grid.getChildAt(0).findViewById(R.id.name)).getText().toString());
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(ContactSelectActivity.class.getName(), pick.getComponent().getClassName());
		assertTrue(pick.getBooleanExtra("is_fav", false));

		ContactsListFragment tab = (ContactsListFragment) main.getSupportFragmentManager()
				.findFragmentByTag(ContactsListFragment.class.getName());
		tab.onActivityResult(1, Activity.RESULT_OK, new Intent().putExtra("recipients_numbers", new String[] { "13800005555" }));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		Intent update = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		while (update != null && !"action_update_favorite_contacts".equals(update.getAction())) {
			update = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		}
		// offline: Robolectric's default network has no type name
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		Robolectric.buildService(YouniService.class, update).create().startCommand(0, 1);
		for (int i = 0; i < 1000 && count("times_contacted > 0") == 0; i++) {
			Thread.sleep(20);
		}
		assertEquals(1, count("times_contacted > 0"));
	}

	@Test
	public void theFavouritesScreenKeepsTheCheckedContactsInOrder() {
		for (String[] c : new String[][] { { "51", "Zhou Yi", "13800005151" }, { "52", "Wu Er", "13800005252" } }) {
			ContentValues contact = new ContentValues();
			contact.put("contact_id", Integer.parseInt(c[0]));
			contact.put("display_name", c[1]);
			contact.put("phone_number", c[2]);
			contact.put("pinyin_name", c[1].toLowerCase());
			// both are favourites
			contact.put("times_contacted", 1);
			context.getContentResolver().insert(YouniContracts.ContactsTable.contactsUri, contact);
		}
		// the send screen's favourites: the two, then the add cell, its picture and word shown, all in one row of the
		// pager's view, which opens the favourites screen with the current favourites
		SendSelectActivity send = Robolectric.buildActivity(SendSelectActivity.class, new Intent(
				"com.quararex.youni.send_select").setType("text/plain").putExtra(Intent.EXTRA_TEXT, "see you")).setup().get();
		ViewPager pager = (ViewPager) send.findViewById(R.id.fav_pager);
		for (int i = 0; i < 500 && pager.getChildCount() == 0; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
		}
		shadowOf(Looper.getMainLooper()).idle();
		GridView grid = (GridView) pager.getChildAt(0).findViewById(R.id.gridview);
		assertEquals(3, grid.getChildCount());
		assertEquals(View.GONE, grid.getChildAt(1).findViewById(R.id.add_more).getVisibility());
		// a favourite's name reads on its cell
		assertTrue(ViewTexts.contrast((TextView) grid.getChildAt(0).findViewById(R.id.name), grid.getChildAt(0)) >= 3);
		View add = grid.getChildAt(2);
		assertNotNull(((ImageView) add.findViewById(R.id.add_more)).getDrawable());
		assertEquals(send.getString(R.string.contacts_fav_add), ((TextView) add.findViewById(R.id.name)).getText().toString());
		android.graphics.Rect shown = new android.graphics.Rect();
		assertTrue(add.getGlobalVisibleRect(shown) && shown.height() == add.getHeight());
		grid.performItemClick(add, 2, 0);
		Activity screen = Robolectric.buildActivity(FavoriteContactsActivity.class, shadowOf(send).getNextStartedActivity()).setup().get();
		ListView list = (ListView) screen.findViewById(android.R.id.list);
		shadowOf(list).populateItems();
		assertEquals(2, list.getAdapter().getCount());
		// "wu er" sorts first: tapping it unchecks it
		list.performItemClick(list.getChildAt(0), 0, 0);
		// the send screen's own services aside
		shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
		screen.findViewById(R.id.ok).performClick();
		Intent save = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals("action_update_favorite_contacts", save.getAction());
		assertArrayEquals(new String[] { "13800005151" }, save.getStringArrayExtra("phone_array"));
	}

	@Test
	public void withSevenFavouritesTheSendScreensAddCellIsShownOnTheThirdRowAndOpensTheFavourites() throws Exception {
		String[] numbers = new String[7];
		for (int i = 0; i < 7; i++) {
			numbers[i] = "1380000610" + i;
			ContentValues contact = new ContentValues();
			contact.put("contact_id", 61 + i);
			contact.put("display_name", "Friend " + (char) ('A' + i));
			contact.put("pinyin_name", "friend " + (char) ('a' + i));
			contact.put("phone_number", numbers[i]);
			contact.put("times_contacted", 1);
			context.getContentResolver().insert(YouniContracts.ContactsTable.contactsUri, contact);
		}
		// a news page's text shared: the send screen, its favourites three to a row, the Add cell after the seventh
		SendSelectActivity send = Robolectric.buildActivity(SendSelectActivity.class, new Intent(
				"com.quararex.youni.send_select").setType("text/plain").putExtra(Intent.EXTRA_TEXT, "today's news")).setup().get();
		ViewPager pager = (ViewPager) send.findViewById(R.id.fav_pager);
		long end = System.currentTimeMillis() + 20000;
		while ((pager.getChildCount() == 0 || ((GridView) pager.getChildAt(0).findViewById(R.id.gridview)).getChildCount() < 8)
				&& System.currentTimeMillis() < end) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		GridView grid = (GridView) pager.getChildAt(0).findViewById(R.id.gridview);
		assertEquals(8, grid.getChildCount());
		View add = grid.getChildAt(7);
		assertEquals("Friend G", ((TextView) grid.getChildAt(6).findViewById(R.id.name)).getText().toString());
		assertEquals(send.getString(R.string.contacts_fav_add), ((TextView) add.findViewById(R.id.name)).getText().toString());
		assertTrue(add.getTop() > grid.getChildAt(3).getTop() && add.getTop() == grid.getChildAt(6).getTop());
		android.graphics.Rect shown = new android.graphics.Rect();
		assertTrue(add.getGlobalVisibleRect(shown) && shown.height() == add.getHeight());
		// a finger's tap on it, through the screen: the favourites screen opens with the seven
		long t = android.os.SystemClock.uptimeMillis();
		send.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, shown.centerX(), shown.centerY(), 0));
		send.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, shown.centerX(), shown.centerY(), 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		Intent favourites = shadowOf(send).getNextStartedActivity();
		assertEquals(FavoriteContactsActivity.class.getName(), favourites.getComponent().getClassName());
		assertArrayEquals(numbers, favourites.getStringArrayExtra("phone_array"));
		Activity screen = Robolectric.buildActivity(FavoriteContactsActivity.class, favourites).setup().get();
		assertEquals(7, ((ListView) screen.findViewById(android.R.id.list)).getAdapter().getCount());
	}

	private void addContact(long id, String name, String pinyin, String number) {
		ContentValues contact = new ContentValues();
		contact.put("contact_id", id);
		contact.put("display_name", name);
		contact.put("pinyin_name", pinyin);
		contact.put("header_letter", pinyin.substring(0, 1).toUpperCase());
		contact.put("phone_number", number);
		context.getContentResolver().insert(YouniContracts.ContactsTable.contactsUri, contact);
	}

	private int count(String selection) {
		Cursor c = context.getContentResolver().query(YouniContracts.ContactsTable.contactsUri, null,
				selection, null, null);
		int n = c.getCount();
		c.close();
		return n;
	}
}
