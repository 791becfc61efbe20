package com.quararex.youni.news.paper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.quararex.stubserver.ApiServer;
import com.quararex.stubserver.ChatServer;
import com.quararex.youni.AppContext;
import com.quararex.youni.R;
import com.quararex.youni.activities.ShowGuideActivity;
import com.quararex.youni.modules.dialog.YNAlertDialog;
import com.quararex.youni.network.OnlineAccount;
import com.quararex.youni.providers.Threads;
import com.quararex.youni.utils.AccountUtils;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowToast;

/** A paper's article, as the news push hands it to NewsReceiver, listed by the paper's screen. */
@RunWith(RobolectricTestRunner.class)
public class NewsListTest {
	private static final String PHONE = "13900000001";
	/** The reader's account, online for the tests that are pushed articles. */
	private OnlineAccount online;

	@Before
	public void newPaperStore() {
		// the paper store keeps the storage folder of the test that made it
		ReflectionHelpers.setStaticField(PaperManager.class, "instance", null);
		// papers are kept on the SD card
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	@After
	public void forgetAccount() {
		if (online != null) {
			online.close();
		}
		// the signed-in account and the app's settings stay cached for later tests otherwise
		AccountUtils.clearCache();
		ReflectionHelpers.setStaticField(AppContext.class, "preferences", null);
	}

	@Test
	public void pushedArticleIsListedUnderItsPaper() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		online = new OnlineAccount(PHONE, "100001");
		online.api.addChannel(7, "Sports", "Daily", "", 0);
		// the news desk pushes the article to the reader, who is online
		online.chat.push(PHONE, "news", fields("id", "n1", "channelId", "7", "channelName", "Sports", "title", "Match day",
				"description", "Two goals", "pubDate", "Tue, 06 Mar 2012 10:00:00 GMT", "packageUrl", "http://news.example/7/p.zip"));
		received("Match day");

		// as MessageNotifier opens it: thread, channel, thread, layout
		Intent open = new Intent(app, NewsPaperMsgsActivity.class).putExtra("paper", new String[] { "42", "7", "42", "2" });
		Activity paper = Robolectric.buildActivity(NewsPaperMsgsActivity.class, open).setup().get();
		settle();
		assertEquals("Sports", ((TextView) paper.findViewById(R.id.news_paper_msgs_list_title)).getText().toString());
		ListView list = (ListView) paper.findViewById(R.id.newsitem_list);
		assertEquals(1, list.getAdapter().getCount());
		View item = list.getAdapter().getView(0, null, list);
		assertTrue(shows(item, "Match day") && shows(item, "Two goals") && shows(item, "2012-03-06"));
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
		TextView order = (TextView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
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

	@Test
	public void cancellingAChannelTheServerDoesNotKnowFails() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		ApiServer api = new ApiServer(new ChatServer("im.test"));
		System.setProperty("youni.server", api.getUrl());
		AccountUtils.saveAccount(app, "13900000001", "pt1@youni", "100001", "p1");
		Intent open = new Intent(app, NewsPaperMsgsActivity.class).putExtra("paper", new String[] { "45", "10", "45", "Gone" });
		Activity paper = Robolectric.buildActivity(NewsPaperMsgsActivity.class, open).setup().get();
		settle();
		paper.findViewById(R.id.btn_setting).performClick();
		TextView order = (TextView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.newspaper_menu_item_order);
		// a channel missing from the server's list is taken as subscribed; cancelling it is refused
		assertEquals(app.getString(R.string.news_subscribe_cancel), order.getText().toString());
		order.performClick();
		((YNAlertDialog) ShadowDialog.getLatestDialog()).getButton(YNAlertDialog.BUTTON_POSITIVE).performClick();
		settle();
		assertEquals(app.getString(R.string.news_unsubscribe_fail), ShadowToast.getTextOfLatestToast());
		paper.findViewById(R.id.btn_setting).performClick();
		assertEquals(app.getString(R.string.news_subscribe_cancel), order.getText().toString());
		api.stop();
	}

	@Test
	public void articleOpensItsPagesAndThePagesImages() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		online = new OnlineAccount(PHONE, "100001");
		ApiServer api = online.api;
		api.addChannel(9, "Travel", "Daily", "", 0);
		// the article's package: its feed of pages, each page with its picture
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		ZipOutputStream out = new ZipOutputStream(zip);
		StringBuilder rss = new StringBuilder("<rss><channel><title>Travel</title>");
		for (int i = 1; i <= 2; i++) {
			rss.append("<item><title>Page ").append(i).append("</title><link>http://news.example/9/p").append(i)
					.append(".html</link><enclosure url=\"http://news.example/9/i").append(i).append(".jpg\" description=\"Photo ")
					.append(i).append("\"/></item>");
			put(out, "p" + i + ".html", ("<html><body><img onclick='news.OnImageClick()' src='i" + i + ".jpg'></body></html>").getBytes("UTF-8"));
			BufferedImage image = new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB);
			ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
			ImageIO.write(image, "jpg", jpeg);
			put(out, "i" + i + ".jpg", jpeg.toByteArray());
		}
		put(out, "rss.rss", rss.append("</channel></rss>").toString().getBytes("UTF-8"));
		out.close();
		api.putFile("/9/p.zip", zip.toByteArray());

		online.chat.push(PHONE, "news", fields("id", "n9", "channelId", "9", "channelName", "Travel", "title", "Coast walk",
				"description", "Two photos", "pubDate", "Wed, 07 Mar 2012 10:00:00 GMT", "packageUrl", "http://news.example/9/p.zip"));
		received("Coast walk");

		Intent open = new Intent(app, NewsPaperMsgsActivity.class).putExtra("paper", new String[] { "44", "9", "44", "2" });
		Activity paper = Robolectric.buildActivity(NewsPaperMsgsActivity.class, open).setup().get();
		settle();
		ListView list = (ListView) paper.findViewById(R.id.newsitem_list);
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		Intent details = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		Activity pages = Robolectric.buildActivity(NewsPagerDetailsActivity.class, details).setup().get();
		TextView pageNumber = (TextView) pages.findViewById(R.id.news_details_page_nums_show);
		for (int i = 0; i < 10 && !"1/2".equals(pageNumber.getText().toString()); i++) {
			settle();
		}
		assertEquals("1/2", pageNumber.getText().toString());
		WebView page = webView(pages.findViewById(R.id.news_details_viewpager));
		assertTrue(shadowOf(page).getLastLoadedUrl().endsWith("/p1.html"));

		// the page's script opens its pictures
		Object script = shadowOf(page).getJavascriptInterface("news");
		script.getClass().getMethod("OnImageClick").invoke(script);
		settle();
		Intent images = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		Activity gallery = Robolectric.buildActivity(NewsPaperImagesActivity.class, images).setup().get();
		assertEquals("Photo 1", ((TextView) gallery.findViewById(R.id.news_paper_image_active_text)).getText().toString());
		assertEquals("1/2", ((TextView) gallery.findViewById(R.id.news_paper_image_active_page_number_text)).getText().toString());
	}

	@Test
	public void linkArticlesOpenTheirLinks() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		online = new OnlineAccount(PHONE, "100001");
		online.api.addChannel(11, "Live", "Hourly", "", 0);
		// plain articles (qidian's pushes) carry a link in place of a package: a web page, then a number to call
		String[] links = { "http://news.example/11/live.html", "dial://10086" };
		for (int i = 0; i < links.length; i++) {
			online.chat.push(PHONE, "qidian", fields("id", "l" + i, "channelId", "11", "channelName", "Live", "title", "Link " + i,
					"description", "", "pubDate", "Thu, 08 Mar 2012 1" + i + ":00:00 GMT", "type", "plain", "wapUrl", links[i]));
			received("Link " + i);
		}

		Intent open = new Intent(app, NewsPaperMsgsActivity.class).putExtra("paper", new String[] { "46", "11", "46", "2" });
		ActivityController<NewsPaperMsgsActivity> screen = Robolectric.buildActivity(NewsPaperMsgsActivity.class, open).setup();
		Activity paper = screen.get();
		settle();
		ListView list = (ListView) paper.findViewById(R.id.newsitem_list);
		assertEquals(2, list.getAdapter().getCount());
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		Intent web = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(ShowGuideActivity.class.getName(), web.getComponent().getClassName());
		assertEquals(links[0], web.getStringExtra("target_url"));
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		Intent call = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, call.getAction());
		assertEquals("tel:10086", call.getDataString());
		screen.pause().stop().destroy();
	}

	/** A qidian article's page opens with the reading site's guid of this account, which the server keeps. */
	@Test
	public void qidianArticleOpensItsPageWithTheAccountsGuid() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		online = new OnlineAccount(PHONE, "100001");
		online.api.addChannel(12, "Books", "Daily", "", 0);
		online.api.putGuid(PHONE, "qd-5501");
		online.chat.push(PHONE, "qidian", fields("id", "q1", "channelId", "12", "channelName", "Books", "title", "Chapter one",
				"description", "", "pubDate", "Thu, 08 Mar 2012 10:00:00 GMT", "type", "plain", "wapUrl", "http://book.example/12/read.html"));
		received("Chapter one");

		Intent open = new Intent(app, NewsPaperMsgsActivity.class).putExtra("paper", new String[] { "47", "12", "47", "2" });
		ActivityController<NewsPaperMsgsActivity> screen = Robolectric.buildActivity(NewsPaperMsgsActivity.class, open).setup();
		settle();
		ListView list = (ListView) screen.get().findViewById(R.id.newsitem_list);
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		Activity page = Robolectric.buildActivity(ShowGuideActivity.class,
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
		final WebView web = webView(page.getWindow().getDecorView());
		OnlineAccount.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(web).getLastLoadedUrl() != null;
			}
		});
		assertEquals("http://book.example/12/read.html?guid=qd-5501", shadowOf(web).getLastLoadedUrl());
		screen.pause().stop().destroy();
	}

	/** A push's fields, from name and value pairs. */
	private static Map<String, String> fields(String... pairs) {
		Map<String, String> fields = new LinkedHashMap<String, String>();
		for (int i = 0; i < pairs.length; i += 2) {
			fields.put(pairs[i], pairs[i + 1]);
		}
		return fields;
	}

	/** Waits until the pushed article is kept in the news thread, then lets NewsReceiver take it. */
	private static void received(final String title) throws Exception {
		OnlineAccount.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(Threads.YmsColumns.CONTENT_URI,
						new String[] { "body" }, "body LIKE ?", new String[] { title + "%" }, null);
				try {
					return c != null && c.moveToFirst();
				} finally {
					if (c != null) {
						c.close();
					}
				}
			}
		});
		settle();
	}

	/** The first page's web view. */
	private static WebView webView(View v) {
		if (v instanceof WebView) {
			return (WebView) v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			WebView found = webView(((ViewGroup) v).getChildAt(i));
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private static void put(ZipOutputStream zip, String name, byte[] content) throws Exception {
		zip.putNextEntry(new ZipEntry(name));
		zip.write(content);
		zip.closeEntry();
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

	/** A reply link that names no number replies to the paper itself, and the reply is listed under the paper. */
	@Test
	public void replyLinkWithoutANumberIsListedUnderThePaper() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		online = new OnlineAccount(PHONE, "100001");
		online.api.addChannel(13, "Quiz", "Daily", "", 0);
		online.chat.push(PHONE, "qidian", fields("id", "r1", "channelId", "13", "channelName", "Quiz", "title", "Answer A",
				"description", "", "pubDate", "Thu, 08 Mar 2012 10:00:00 GMT", "type", "plain", "wapUrl", "rply://\"content\":\"A\""));
		received("Answer A");

		Intent open = new Intent(app, NewsPaperMsgsActivity.class).putExtra("paper", new String[] { "48", "13", "48", "2" });
		ActivityController<NewsPaperMsgsActivity> screen = Robolectric.buildActivity(NewsPaperMsgsActivity.class, open).setup();
		settle();
		ListView list = (ListView) screen.get().findViewById(R.id.newsitem_list);
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		settle();
		assertEquals(2, list.getAdapter().getCount());
		screen.pause().stop().destroy();
	}
}
