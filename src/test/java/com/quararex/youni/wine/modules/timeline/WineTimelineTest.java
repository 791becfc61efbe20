package com.quararex.youni.wine.modules.timeline;

import static com.quararex.youni.wine.WineTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.quararex.stubserver.WineServer;
import com.quararex.youni.R;
import com.quararex.youni.network.OnlineAccount;
import com.quararex.youni.services.YouniService;
import com.quararex.youni.wine.WineTestSupport;
import com.quararex.youni.wine.activity.WineEditActivity;
import com.quararex.youni.wine.activity.WineNotificationDetailActivity;
import com.quararex.youni.wine.modules.publish.PublishActivity;
import com.quararex.youni.wine.modules.trade.TradeConfirmActivity;
import com.quararex.youni.wine.modules.userinfo.WineUserInfoPageActivity;

import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The wine timeline as the contacts list opens it, and a post published from it. */
@RunWith(RobolectricTestRunner.class)
public class WineTimelineTest {
	private WineServer server;
	private Context app;

	@Before
	public void setUp() throws Exception {
		server = WineTestSupport.start();
		app = RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() {
		WineTestSupport.stop(server);
	}

	@Test
	public void textPublishedFromTheTimelineReachesTheServer() throws Exception {
		Activity main = openMain();
		main.findViewById(R.id.btn_op_text).performClick();
		Intent next = shadowOf(main).getNextStartedActivity();
		Activity publish = Robolectric.buildActivity(PublishActivity.class, next).setup().get();
		((EditText) publish.findViewById(R.id.edit_text)).setText("A dry red");
		publish.findViewById(R.id.btn_publish).performClick();
		assertTrue(publish.isFinishing());
		settle();
		// the post waits in the store until the service that PublishManager starts sends it
		Intent sync = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		Robolectric.buildService(YouniService.class, sync).create().startCommand(0, 1);
		settle();
		assertEquals(1, server.postIds().size());
		WineServer.Request sent = lastTo(server, "/feed/postText");
		assertEquals("/feed/postText", sent.path);
		JSONObject body = new JSONObject(sent.text());
		assertEquals("1001", body.getString("sdid"));
		assertEquals("A dry red", body.getString("content"));
	}

	@Test
	public void pictureFromTheAlbumIsUploadedWithItsPost() throws Exception {
		java.io.File picture = new java.io.File(app.getFilesDir(), "wine_glass.png");
		java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(40, 30, java.awt.image.BufferedImage.TYPE_INT_RGB);
		javax.imageio.ImageIO.write(image, "png", picture);
		Activity main = openMain();
		main.findViewById(R.id.btn_op_album).performClick();
		settle();
		// the sheet: record, pick pictures
		main.findViewById(1).performClick();
		settle();
		Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(com.quararex.youni.modules.multiimage.MultiImageSelectActivity.class.getName(), pick.getComponent().getClassName());
		// as the picker answers with the pictures chosen
		java.util.ArrayList<android.net.Uri> chosen = new java.util.ArrayList<android.net.Uri>();
		chosen.add(android.net.Uri.fromFile(picture));
		shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().putParcelableArrayListExtra("uri_arraylist", chosen));
		Activity publish = Robolectric.buildActivity(PublishActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		((EditText) publish.findViewById(R.id.edit_text)).setText("My glass");
		publish.findViewById(R.id.btn_publish).performClick();
		settle();
		Robolectric.buildService(YouniService.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService())
				.create().startCommand(0, 1);
		for (int i = 0; i < 50 && server.postIds().isEmpty(); i++) {
			settle();
		}
		JSONObject sent = new JSONObject(lastTo(server, "/feed/postImage").text());
		assertEquals("My glass", sent.getString("content"));
		String url = sent.getJSONArray("images").getJSONObject(0).getString("url");
		// the picture the server keeps is the one chosen
		java.awt.image.BufferedImage kept = javax.imageio.ImageIO.read(new URL(url));
		assertTrue(kept.getWidth() > 0);
	}

	@Test
	public void cancelledWaitForAnUnwrittenVideoStopsWaiting() throws Exception {
		java.io.File frame = new java.io.File(app.getFilesDir(), "wine_frame.png");
		javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(40, 40, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", frame);
		java.io.File video = new java.io.File(app.getFilesDir(), "wine_clip.mp4");
		video.delete();
		// as the camera hands a recorded video to the post, before its file is written
		Intent recorded = new Intent(app, PublishActivity.class).putExtra("extra_video_frame_path", frame.getPath())
				.putExtra("extra_video_path", video.getPath());
		Activity publish = Robolectric.buildActivity(PublishActivity.class, recorded).setup().get();
		settle();
		publish.findViewById(R.id.btn_publish).performClick();
		settle();
		// the user gives up waiting
		ShadowDialog.getLatestDialog().onBackPressed();
		settle();
		// the file is written after all: the wait has ended, so the post is not sent behind the user's back
		java.nio.file.Files.write(video.toPath(), "late".getBytes("UTF-8"));
		settle();
		assertFalse(publish.isFinishing());
		// publishing again finds the file and sends the post
		publish.findViewById(R.id.btn_publish).performClick();
		assertTrue(publish.isFinishing());
		settle();
	}

	@Test
	public void friendsPostsShowInTheirSection() throws Exception {
		post("1002", "Old vintage", 0);
		// a post whose shares earn random amounts
		send(server, "/feed/postText", new JSONObject().put("sdid", "1002").put("content", "Share our tasting")
				.put("forwardRewardOutput", new JSONObject().put("totalPrice", 5).put("restPrice", 5)
						.put("perForwardPrice", 0.5).put("priceType", 2).put("validTimeline", 1)));
		server.follow("1001", "1002");
		ListView list = openFriendsSection();
		Activity main = (Activity) list.getContext();
		assertEquals(main.getString(TimelineMenu.getTitleRes(1)), ((TextView) main.findViewById(R.id.title_text)).getText().toString());
		assertTrue(shows(list, "Old vintage"));
		// a post with no price shows no shop line
		assertFalse(contains(itemShowing(list, "Old vintage"), "¥"));
		// the rewarded one tells the average share and the whole reward, set apart from the post's words
		String promo = app.getString(R.string.wine_share_with_money_random, "0.5", "5.0");
		assertTrue(promo, promo.contains("0.5") && promo.contains("5.0") && promo.matches("(?s).*[^\\p{L}\\p{N}]")
				&& contains(itemShowing(list, "Share our tasting"), promo + "Share our tasting"));
	}

	@Test
	public void wineForSaleOpensTheTradeConfirmation() throws Exception {
		post("1002", "Old vintage", 12.5);
		post("1001", "My own bottle", 8);
		server.follow("1001", "1002");
		ListView list = openFriendsSection();
		// one's own wine is not for one to buy
		itemShowing(list, "My own bottle").findViewById(R.id.buy_view).performClick();
		assertEquals(list.getContext().getString(R.string.can_not_buy_your_self), ShadowToast.getTextOfLatestToast());
		Activity main = (Activity) list.getContext();
		assertEquals(null, shadowOf(main).getNextStartedActivity());

		itemShowing(list, "Old vintage").findViewById(R.id.buy_view).performClick();
		Intent confirm = shadowOf(main).getNextStartedActivity();
		Activity trade = Robolectric.buildActivity(TradeConfirmActivity.class, confirm).setup().get();
		assertEquals("¥ 12.50", ((TextView) trade.findViewById(R.id.text_money)).getText().toString());
		assertEquals("user1002", ((TextView) trade.findViewById(R.id.text_name)).getText().toString());
		assertEquals("Old vintage", ((TextView) trade.findViewById(R.id.text_description)).getText().toString());
	}

	@Test
	public void likeOnAFriendsPostReachesTheServerAndCounts() throws Exception {
		post("1002", "Old vintage", 0);
		server.follow("1001", "1002");
		ListView list = openFriendsSection();
		View item = itemShowing(list, "Old vintage");
		item.findViewById(R.id.btn_love).performClick();
		settle();
		WineServer.Request sent = lastTo(server, "/feed/comment");
		assertEquals("/feed/comment", sent.path);
		JSONObject like = new JSONObject(sent.text());
		assertEquals(1, like.getInt("type"));
		assertEquals(server.postIds().get(0), like.getString("resourceId"));
		assertEquals(1002, like.getLong("timelineSdid"));
		assertEquals("1", ((TextView) itemShowing(list, "Old vintage").findViewById(R.id.text_love)).getText().toString());
	}

	@Test
	public void commentOnAFriendsPostIsSentFromTheEditor() throws Exception {
		post("1002", "Old vintage", 0);
		server.follow("1001", "1002");
		ListView list = openFriendsSection();
		// a post with no comments opens the editor straight away
		itemShowing(list, "Old vintage").findViewById(R.id.btn_comment).performClick();
		Intent reply = shadowOf((Activity) list.getContext()).getNextStartedActivity();
		Activity edit = Robolectric.buildActivity(WineEditActivity.class, reply).setup().get();
		((EditText) edit.findViewById(R.id.edit_text)).setText("Which year?");
		edit.findViewById(R.id.publish).performClick();
		settle();
		WineServer.Request sent = lastTo(server, "/feed/comment");
		assertEquals("/feed/comment", sent.path);
		JSONObject comment = new JSONObject(sent.text());
		assertEquals("Which year?", comment.getString("content"));
		assertEquals(0, comment.getInt("type"));
		assertEquals(server.postIds().get(0), comment.getString("resourceId"));
		assertTrue(edit.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
	}

	@Test
	public void avatarOpensTheAuthorsPageWithTheirPosts() throws Exception {
		server.putUser("1002", "Cellar Jo", "13900000002");
		post("1002", "Old vintage", 0);
		server.follow("1001", "1002");
		ListView list = openFriendsSection();
		itemShowing(list, "Old vintage").findViewById(R.id.image_portrait).performClick();
		Intent page = shadowOf((Activity) list.getContext()).getNextStartedActivity();
		Activity user = Robolectric.buildActivity(WineUserInfoPageActivity.class, page).setup().get();
		ListView posts = null;
		for (int i = 0; i < 50; i++) {
			posts = findList(user.getWindow().getDecorView());
			if (posts != null && shows(posts, "Old vintage")) {
				break;
			}
			settle();
		}
		assertTrue(shows(posts, "Old vintage"));
		assertTrue(shows(posts, "Cellar Jo"));
		boolean asked = false;
		for (WineServer.Request r : server.requests()) {
			asked |= r.path.equals("/feed/list_user_post") && new JSONObject(r.text()).getString("toSdid").equals("1002");
		}
		assertTrue(asked);
	}

	/** Another user's comment on the account's post is pushed to the online phone, listed in the notices, and opens the post with it. */
	@Test
	public void commentOnTheAccountsPostShowsInTheNotices() throws Exception {
		OnlineAccount online = online(server);
		try {
			server.putUser("1002", "Cellar Jo", "13900000002");
			post("1001", "My own bottle", 0);
			String id = server.postIds().get(0);
			send(server, "/feed/comment", new JSONObject().put("sdid", "1002").put("resourceId", id).put("type", 0)
					.put("content", "Lovely label"));
			WineMainActivity main = openNotice(app.getString(R.string.wine_notification_action_comment));
			Intent detail = shadowOf(main).getNextStartedActivity();
			Activity notice = Robolectric.buildActivity(WineNotificationDetailActivity.class, detail).setup().get();
			ListView detailList = null;
			for (int i = 0; i < 50; i++) {
				// the post's list comes once it is loaded
				detailList = findList(notice.getWindow().getDecorView());
				if (detailList != null && shows(detailList, "Lovely label")) {
					break;
				}
				settle();
			}
			assertTrue(shows(detailList, "My own bottle"));
			assertTrue(shows(detailList, "Lovely label"));
		} finally {
			online.close();
		}
	}

	@Test
	public void postsDetailRetweetsItToTheServer() throws Exception {
		post("1002", "Old vintage", 0);
		server.follow("1001", "1002");
		ListView list = openFriendsSection();
		itemShowing(list, "Old vintage").findViewById(R.id.animation_layout).performClick();
		Intent open = shadowOf((Activity) list.getContext()).getNextStartedActivity();
		FeedDetailActivity detail = Robolectric.buildActivity(FeedDetailActivity.class, open).setup().get();
		settle();
		assertEquals("user1002", ((TextView) detail.findViewById(R.id.text_category)).getText().toString());
		View feed = detail.pagerAdapter.getCurrentFragment().getView();
		feed.findViewById(R.id.btn_retweet).performClick();
		settle();
		// the action sheet's first row: retweet now
		detail.findViewById(0).performClick();
		settle();
		WineServer.Request sent = lastTo(server, "/feed/forward");
		assertEquals("/feed/forward", sent.path);
		assertEquals(server.postIds().get(0), new JSONObject(sent.text()).getString("resourceId"));
		assertEquals(detail.getString(R.string.retweet_success), ShadowToast.getTextOfLatestToast());
		assertEquals("1", ((TextView) feed.findViewById(R.id.text_retweet)).getText().toString());
	}

	@Test
	public void retweetIsRefusedForOnesOwnOrAGonePost() throws Exception {
		post("1001", "My own bottle", 0);
		post("1002", "Old vintage", 0);
		server.follow("1001", "1002");
		ListView list = openFriendsSection();
		FeedDetailActivity own = openDetail(list, "My own bottle");
		own.pagerAdapter.getCurrentFragment().getView().findViewById(R.id.btn_retweet).performClick();
		settle();
		own.findViewById(0).performClick();
		settle();
		assertEquals(own.getString(R.string.can_not_retweet_your_self), ShadowToast.getTextOfLatestToast());

		FeedDetailActivity gone = openDetail(list, "Old vintage");
		send(server, "/feed/remove", new JSONObject().put("sdid", "1002").put("resourceId", server.postIds().get(1)));
		gone.pagerAdapter.getCurrentFragment().getView().findViewById(R.id.btn_retweet).performClick();
		settle();
		gone.findViewById(0).performClick();
		settle();
		assertEquals(gone.getString(R.string.wine_retweet_error_resource_not_found), ShadowToast.getTextOfLatestToast());
		for (WineServer.Request r : server.requests()) {
			assertFalse(r.path.equals("/feed/forward") && r.text().contains(server.postIds().get(0)));
		}
	}

	/** Deleting one's comment on a post leaves the comment count on another post's open page as it was. */
	@Test
	public void deletedCommentLeavesAnotherPostsCountAlone() throws Exception {
		post("1002", "Old vintage", 0);
		post("1002", "New harvest", 0);
		send(server, "/feed/comment", new JSONObject().put("sdid", "1002").put("resourceId", server.postIds().get(0))
				.put("type", 0).put("content", "Lovely label"));
		send(server, "/feed/comment", new JSONObject().put("sdid", "1001").put("resourceId", server.postIds().get(1))
				.put("type", 0).put("content", "Which year?"));
		server.follow("1001", "1002");
		ListView list = openFriendsSection();
		FeedDetailActivity old = openDetail(list, "Old vintage");
		FeedDetailActivity harvest = openDetail(list, "New harvest");
		ListView comments = (ListView) harvest.pagerAdapter.getCurrentFragment().getView().findViewById(R.id.list);
		int row = 0;
		while (!contains(comments.getAdapter().getView(row, null, comments), "Which year?")) {
			row++;
		}
		comments.getOnItemLongClickListener().onItemLongClick(comments, null, row, 0);
		settle();
		// the comment's menu: copy, delete, cancel
		ListView menu = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_listview);
		menu.performItemClick(null, menu.getHeaderViewsCount() + 1, 1);
		settle();
		assertEquals(harvest.getString(R.string.delete_success), ShadowToast.getTextOfLatestToast());
		assertFalse(shows(comments, "Which year?"));
		View oldPage = old.pagerAdapter.getCurrentFragment().getView();
		assertEquals("1", ((TextView) oldPage.findViewById(R.id.text_comment_count)).getText().toString());
	}

	@Test
	public void longTextIsUploadedApartAndReadInFull() throws Exception {
		StringBuilder text = new StringBuilder();
		while (text.length() < 1500) {
			text.append("A long tasting note. ");
		}
		text.append("The end.");
		Activity main = openMain();
		main.findViewById(R.id.btn_op_text).performClick();
		Activity publish = Robolectric.buildActivity(PublishActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		((EditText) publish.findViewById(R.id.edit_text)).setText(text);
		publish.findViewById(R.id.btn_publish).performClick();
		settle();
		Robolectric.buildService(YouniService.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService())
				.create().startCommand(0, 1);
		for (int i = 0; i < 50 && server.postIds().isEmpty(); i++) {
			settle();
		}
		// the post carries the first 1000 characters and where the whole text is
		JSONObject sent = new JSONObject(lastTo(server, "/feed/postText").text());
		assertEquals(1000, sent.getString("content").length());
		assertTrue(sent.getString("longTextUrl").length() > 0);

		ListView list = openFriendsSection();
		View more = ((com.quararex.youni.wine.modules.timeline.widget.AppendTextViewGroup) itemShowing(list, "A long tasting note")
				.findViewById(R.id.content_text)).getMoreButton();
		assertEquals(View.VISIBLE, more.getVisibility());
		more.performClick();
		Intent open = shadowOf((Activity) list.getContext()).getNextStartedActivity();
		Activity full = Robolectric.buildActivity(com.quararex.youni.wine.activity.WineLongTextDetailActivity.class, open).setup().get();
		TextView shown = (TextView) full.findViewById(R.id.textTv);
		for (int i = 0; i < 50 && !shown.getText().toString().endsWith("The end."); i++) {
			settle();
		}
		assertEquals(text.toString(), shown.getText().toString());
	}

	@Test
	public void videoPostDownloadsItsVideoWhenTapped() throws Exception {
		byte[] video = "not really an mp4".getBytes("UTF-8");
		HttpURLConnection up = (HttpURLConnection) new URL(server.url("/upload/segment.json?totalPkgNum=1&pkgSeq=1&fileName=v.mp4"))
				.openConnection();
		up.setDoOutput(true);
		up.getOutputStream().write(video);
		String url = new JSONObject(new java.util.Scanner(up.getInputStream(), "UTF-8").useDelimiter("\\A").next()).getString("url");
		send(server, "/feed/postVideo", new JSONObject().put("sdid", "1002").put("content", "Pouring").put("url", url)
				.put("thumburl", "").put("parameter", "{\"width\":480,\"height\":480}"));
		server.follow("1001", "1002");
		ListView list = openFriendsSection();
		ViewGroup cells = (ViewGroup) itemShowing(list, "Pouring").findViewById(R.id.images_content);
		cells.getChildAt(0).performClick();
		String path = url.substring(url.indexOf("/media/"));
		boolean fetched = false;
		for (int i = 0; i < 50 && !fetched; i++) {
			settle();
			for (WineServer.Request r : server.requests()) {
				fetched |= r.path.equals(path);
			}
		}
		assertTrue(fetched);
		Activity main = (Activity) list.getContext();
		assertTrue(main.findViewById(R.id.video_player).isShown());
		// the player plays from the cached copy
		java.io.File cached = com.quararex.youni.wine.modules.timeline.utils.MediaFileUtils.getVideoCacheFile(main, url);
		for (int i = 0; i < 20 && !cached.exists(); i++) {
			settle();
		}
		assertEquals(new String(video, "UTF-8"), new String(java.nio.file.Files.readAllBytes(cached.toPath()), "UTF-8"));
	}

	@Test
	public void picturePostNotYetDownloadedIsStillSharedToAContact() throws Exception {
		// a picture the phone has not kept
		String picture = server.url("/media/not_kept.jpg");
		com.quararex.youni.wine.modules.timeline.utils.MediaFileUtils.getCacheFile(app, picture).delete();
		send(server, "/feed/postImage", new JSONObject().put("sdid", "1002").put("content", "Our new label")
				.put("images", new org.json.JSONArray().put(new JSONObject().put("url", picture).put("thumburl", picture))));
		server.follow("1001", "1002");
		ListView list = openFriendsSection();
		itemShowing(list, "Our new label").findViewById(R.id.btn_retweet).performClick();
		settle();
		Activity main = (Activity) list.getContext();
		// the sheet: retweet now, to a contact, ...
		main.findViewById(1).performClick();
		settle();
		Intent share = shadowOf(main).getNextStartedActivity();
		assertEquals("com.quararex.youni.newchat.send", share.getAction());
		assertEquals("Our new label", share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void tradeSectionListsFriendsWinesForSale() throws Exception {
		post("1002", "Old vintage", 12.5);
		server.follow("1001", "1002");
		Activity main = openMain();
		main.findViewById(R.id.title_text).performClick();
		main.findViewById(R.id.menu_rank).performClick();
		ListView goods = null;
		for (int i = 0; i < 50; i++) {
			Fragment trade = ((WineMainActivity) main).getSupportFragmentManager().findFragmentByTag("wine_section_5");
			goods = trade == null || trade.getView() == null ? null : findList(trade.getView());
			if (goods != null && shows(goods, "Old vintage")) {
				break;
			}
			settle();
		}
		assertTrue(shows(goods, "Old vintage"));
	}

	@Test
	public void tradeSectionsMenuOpensMySales() throws Exception {
		post("1001", "My own bottle", 8);
		post("1001", "Not for sale", 0);
		WineMainActivity main = openMain();
		main.findViewById(R.id.title_text).performClick();
		main.findViewById(R.id.menu_rank).performClick();
		settle();
		main.findViewById(R.id.btn_more_menu).performClick();
		settle();
		// the sheet: my purchases, my sales
		main.findViewById(1).performClick();
		settle();
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(com.quararex.qp.modules.transaction.TransMySalesFragment.class.getName(), next.getStringExtra("tag"));
		Activity trade = Robolectric.buildActivity(com.quararex.youni.wine.modules.trade.TradeTimelineActivity.class, next).setup().get();
		// the list refreshes half a second after it opens
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(600));
		ListView sales = awaitList(trade, "My own bottle");
		assertTrue(shows(sales, "My own bottle"));
		assertFalse(shows(sales, "Not for sale"));
		assertEquals("1001", new JSONObject(lastTo(server, "/feed/list_user_commodity").text()).getString("toSdid"));
	}

	private void post(String sdid, String text, double price) throws Exception {
		JSONObject body = new JSONObject().put("sdid", sdid).put("content", text);
		if (price > 0) {
			body.put("price", price).put("storeCount", 3);
		}
		send(server, "/feed/postText", body);
	}

}
