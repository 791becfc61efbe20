package com.quararex.youni.modules.koufei;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quararex.youni.R;
import com.quararex.youni.modules.message.KoufeiMessage;
import com.quararex.youni.utils.FileUtils2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

/** The fee message list, its detail page (read marking) and ignoring a message. */
@RunWith(RobolectricTestRunner.class)
public class FeeMessagesTest {

	private static String mo(String phone, String content, long date, boolean read) {
		KoufeiMessage m = new KoufeiMessage();
		m.setMo("{\"phone\":\"" + phone + "\",\"content\":\"" + content + "\",\"date\":" + date
				+ ",\"now\":" + (date + 1500) + ",\"read\":" + read + "}");
		return m.getMo();
	}

	@Test
	public void listShowsStoreAndDetailMarksRead() {
		File dir = new File(KoufeiStore.dir);
		dir.mkdirs();
		for (File f : dir.listFiles()) {
			f.delete();
		}
		ActivityController<KFMsgListActivity> controller = Robolectric.buildActivity(KFMsgListActivity.class).setup();
		KFMsgListActivity list = controller.get();
		assertEquals(View.VISIBLE, list.findViewById(R.id.empty_hint).getVisibility());

		FileUtils2.writeFile(mo("10655001", "You were charged 2 yuan", 1000L, false), "1000", KoufeiStore.dir);
		FileUtils2.writeFile(mo("10086", "Monthly plan", 2000L, true), "2000", KoufeiStore.dir);
		FileUtils2.writeFile("not a fee message", "3000", KoufeiStore.dir);
		// The list is read again from the store when the screen comes back.
		controller.pause().resume();
		ViewGroup rows = (ViewGroup) list.findViewById(R.id.kf_msg_container);
		// Newest file first; a file that holds no fee message still makes an (empty) row.
		assertEquals(3, rows.getChildCount());
		assertEquals(View.GONE, list.findViewById(R.id.empty_hint).getVisibility());
		assertEquals("10086", ((TextView) rows.getChildAt(1).findViewById(R.id.number)).getText().toString());
		assertEquals("You were charged 2 yuan", ((TextView) rows.getChildAt(2).findViewById(R.id.msg)).getText().toString());

		rows.getChildAt(2).performClick();
		Intent open = Shadows.shadowOf(list).getNextStartedActivity();
		assertEquals(KFMsgDetailActivity.class.getName(), open.getComponent().getClassName());

		KFMsgDetailActivity page = Robolectric.buildActivity(KFMsgDetailActivity.class, open).setup().get();
		assertEquals("10655001", ((TextView) page.findViewById(R.id.title)).getText().toString());
		// A 1065 sender opens with the details folded.
		assertEquals(View.GONE, page.findViewById(R.id.group1).getVisibility());
		page.findViewById(R.id.kf_click_action).performClick();
		assertEquals(View.VISIBLE, page.findViewById(R.id.group1).getVisibility());
		// Opening it stored the message again as read, under its date.
		KoufeiMessage stored = new KoufeiMessage();
		stored.setMo(FileUtils2.readText("1000", KoufeiStore.dir));
		assertTrue(stored.isRead());
	}
}
