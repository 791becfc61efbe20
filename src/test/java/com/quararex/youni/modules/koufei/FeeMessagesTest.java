package com.quararex.youni.modules.koufei;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quararex.youni.R;
import com.quararex.youni.modules.message.KoufeiMessage;
import com.quararex.youni.utils.FileUtils2;
import com.quararex.youni.utils.ViewTexts;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

/** The fee message list, its detail page (read marking, calling the carrier, the apps list) and ignoring a message. */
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
		// the first and last rows' words read on their backgrounds
		assertTrue(ViewTexts.contrast((TextView) rows.getChildAt(0).findViewById(R.id.msg), rows.getChildAt(0)) >= 3);
		assertTrue(ViewTexts.contrast((TextView) rows.getChildAt(2).findViewById(R.id.msg), rows.getChildAt(2)) >= 3);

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

	@Test
	public void detailPageCallsTheCarrierShowsTheAppsAndIgnores() {
		TelephonyManager phone = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(phone).setSubscriberId("460012345678901");
		shadowOf(phone).setSimSerialNumber("89860100000000000001");
		new File(KoufeiStore.dir).mkdirs();
		FileUtils2.writeFile(mo("10655002", "Ringtone club 5 yuan", 5000L, true), "5000", KoufeiStore.dir);
		KFMsgDetailActivity page = Robolectric.buildActivity(KFMsgDetailActivity.class,
				new Intent().putExtra("mo", mo("10655002", "Ringtone club 5 yuan", 5000L, true))).setup().get();

		// a China Unicom SIM calls its service number
		page.findViewById(R.id.call).performClick();
		Intent call = shadowOf(page).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:10010", call.getDataString());

		page.findViewById(R.id.see_app).performClick();
		Intent apps = shadowOf(page).getNextStartedActivity();
		assertEquals(KFAppListActivity.class.getName(), apps.getComponent().getClassName());
		Robolectric.buildActivity(KFAppListActivity.class, apps).setup();

		// ignoring asks first, then drops the stored message
		page.findViewById(R.id.ignore).performClick();
		Dialog ask = ShadowDialog.getLatestDialog();
		ViewTexts.find(ask.getWindow().getDecorView(), page.getString(R.string.kf_ignore)).performClick();
		assertFalse(new File(KoufeiStore.dir, "5000").exists());
		assertTrue(page.isFinishing());
	}
}
