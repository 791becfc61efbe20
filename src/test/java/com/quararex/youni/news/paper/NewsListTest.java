package com.quararex.youni.news.paper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.quararex.stubserver.p4.ApiServer;
import com.quararex.stubserver.p4.ChatServer;
import com.quararex.youni.R;
import com.quararex.youni.modules.dialog.YNAlertDialog;
import com.quararex.youni.utils.AccountUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** A paper's article, as the news push hands it to NewsReceiver, listed by the paper's screen. */
@RunWith(RobolectricTestRunner.class)
public class NewsListTest {

	@Test
	public void receivedArticleIsListedUnderItsPaper() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		ApiServer api = new ApiServer(new ChatServer("im.test"));
		System.setProperty("youni.server", api.getUrl());
		api.addChannel(7, "Sports", "Daily", "", 0);
		AccountUtils.saveAccount(app, "13900000001", "pt1@youni", "100001", "p1");

		JSONObject data = new JSONObject().put("id", "n1").put("code", "0").put("channelId", "7")
				.put("channelName", "Sports").put("title", "Match day").put("description", "Two goals")
				.put("pubDate", "Tue, 06 Mar 2012 10:00:00 GMT").put("packageUrl", "http://news.example/7/p.zip")
				.put("apt", 0).put("dtype", 0);
		app.sendBroadcast(new Intent("com.quararex.youni.newspaper.RECEIVER").setPackage(app.getPackageName())
				.putExtra("news_paper_message_id", 16777215L).putExtra("news_paper_message_data", data.toString()));
		settle();

		// as MessageNotifier opens it: thread, channel, thread, layout
		Intent open = new Intent(app, NewsPaperMsgsActivity.class).putExtra("paper", new String[] { "42", "7", "42", "2" });
		Activity paper = Robolectric.buildActivity(NewsPaperMsgsActivity.class, open).setup().get();
		settle();
		assertEquals("Sports", ((TextView) paper.findViewById(R.id.news_paper_msgs_list_title)).getText().toString());
		ListView list = (ListView) paper.findViewById(R.id.newsitem_list);
		assertEquals(1, list.getAdapter().getCount());
		View item = list.getAdapter().getView(0, null, list);
		assertTrue(shows(item, "Match day") && shows(item, "Two goals") && shows(item, "2012-03-06"));
		api.stop();
	}

	@Test
	public void paperMenuSubscribesAndUnsubscribesOnTheServer() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		ApiServer api = new ApiServer(new ChatServer("im.test"));
		System.setProperty("youni.server", api.getUrl());
		api.addChannel(8, "Books", "Weekly", "", 0);
		AccountUtils.saveAccount(app, "13900000001", "pt1@youni", "100001", "p1");

		Intent open = new Intent(app, NewsPaperMsgsActivity.class).putExtra("paper", new String[] { "43", "8", "43", "Books" });
		Activity paper = Robolectric.buildActivity(NewsPaperMsgsActivity.class, open).setup().get();
		// the paper store fills the new channel in from the server's list: not subscribed
		settle();
		paper.findViewById(R.id.btn_setting).performClick();
		TextView order = (TextView) ShadowApplication.getInstance().getLatestPopupWindow().getContentView()
				.findViewById(R.id.newspaper_menu_item_order);
		assertEquals(app.getString(R.string.news_subscribe_ok), order.getText().toString());
		order.performClick();
		settle();
		assertTrue(api.isSubscribed("13900000001", 8));
		assertEquals(app.getString(R.string.news_subscribe_success), ShadowToast.getTextOfLatestToast());

		// subscribed now: the same entry asks before it cancels
		paper.findViewById(R.id.btn_setting).performClick();
		assertEquals(app.getString(R.string.news_subscribe_cancel), order.getText().toString());
		order.performClick();
		((YNAlertDialog) ShadowDialog.getLatestDialog()).getButton(YNAlertDialog.BUTTON_POSITIVE).performClick();
		settle();
		assertFalse(api.isSubscribed("13900000001", 8));
		assertEquals(app.getString(R.string.news_unsubscribe_success), ShadowToast.getTextOfLatestToast());
		api.stop();
	}

	private static void settle() throws InterruptedException {
		for (int i = 0; i < 20; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private static boolean shows(View v, String text) {
		if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) {
			return true;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				if (shows(((ViewGroup) v).getChildAt(i), text)) {
					return true;
				}
			}
		}
		return false;
	}
}
