package com.quararex.youni.modules.search;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.quararex.youni.R;
import com.quararex.youni.activities.ContactSelectActivity;
import com.quararex.youni.main.YouniActivity;
import com.quararex.youni.providers.YouniContracts;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The search boxes: the contact picker's finds a contact by pinyin initials and by T9 digits (the native engine); a tap on the contacts tab's box hides the tab bar. */
@RunWith(RobolectricTestRunner.class)
public class ContactSearchTest {

	@Test
	public void pickerSearchFindsContactsByPinyinInitialsAndKeypadDigits() throws Exception {
		add(1, "张三", "zhangsan", "13800138000");
		add(2, "李四", "lisi", "13900139000");
		// as RecipientsView.openContactPicker starts it
		ContactSelectActivity picker = Robolectric.buildActivity(ContactSelectActivity.class,
				new Intent().putExtra("recipients_numbers", new String[0])).setup().get();
		ListView list = (ListView) picker.findViewById(R.id.contactLv);
		EditText search = (EditText) list.findViewById(R.id.search_input_box);

		search.setText("ls");
		assertFound(list, "李四lisi");

		search.setText("97"); // z(9) s(7): 张三's initials on the keypad
		assertFound(list, "张三zhangsan");
	}

	/** A tap on the contacts tab's search box hides the tab bar while the search goes on; back brings it again. */
	@Test
	public void searchingHidesTheTabBar() {
		RuntimeEnvironment.getApplication().getSharedPreferences("ui", 0).edit().putBoolean("is_all_new", false).commit();
		ActivityController<YouniActivity> main = Robolectric.buildActivity(YouniActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), YouniActivity.class).putExtra("param_youni_index", 1)).setup();
		View search = main.get().findViewById(R.id.search_input_et);
		search.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 1, 1, 0));
		search.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_UP, 1, 1, 0));
		shadowOf(Looper.getMainLooper()).idle();
		View tabs = main.get().findViewById(R.id.root_tab);
		assertEquals(View.GONE, tabs.getVisibility());
		main.get().onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, tabs.getVisibility());
		main.pause().stop().destroy();
	}

	private static void add(long id, String name, String pinyin, String number) {
		ContentValues v = new ContentValues();
		v.put("contact_id", id);
		v.put("display_name", name);
		v.put("pinyin_name", pinyin);
		v.put("header_letter", pinyin);
		v.put("phone_number", number);
		RuntimeEnvironment.getApplication().getContentResolver().insert(YouniContracts.ContactsTable.contactsUri, v);
	}

	/** Waits for the search thread's answer: the search bar and one contact, shown with its pinyin. */
	private static void assertFound(ListView list, String name) throws InterruptedException {
		for (int i = 0; i < 1000 && !(list.getAdapter().getCount() == 2 && name.equals(name(list))); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(2, list.getAdapter().getCount());
		assertEquals(name, name(list));
	}

	private static String name(ListView list) {
		return ((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.recipients_name)).getText().toString();
	}
}
