package com.quararex.youni.wine.modules.userlist;

import static com.quararex.youni.wine.WineTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.quararex.stubserver.ApiServer;
import com.quararex.stubserver.WineServer;
import com.quararex.youni.R;
import com.quararex.youni.jni.AppInfo;
import com.quararex.youni.network.OnlineAccount;
import com.quararex.youni.utils.TimeFormatter;
import com.quararex.youni.utils.ViewTexts;
import com.quararex.youni.wine.WineTestSupport;
import com.quararex.youni.wine.activity.WineFriendManagerActivity;
import com.quararex.youni.wine.activity.WineResourceLoverListActivity;
import com.quararex.youni.wine.activity.WineSomebodysFriendListActivity;
import com.quararex.youni.wine.activity.WineUserListActivity;
import com.quararex.youni.wine.modules.timeline.FeedDetailActivity;
import com.quararex.youni.wine.modules.timeline.WineMainActivity;
import com.quararex.youni.wine.modules.userinfo.WineUserInfoGroupsActivity;
import com.quararex.youni.wine.modules.userinfo.WineUserInfoPageActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The wine user lists: one's friends, someone's friends, a post's likers, and the groups on a user page. */
@RunWith(RobolectricTestRunner.class)
public class WineUserListsTest {
	private WineServer server;

	@Before
	public void setUp() throws Exception {
		server = WineTestSupport.start();
	}

	@After
	public void tearDown() {
		WineTestSupport.stop(server);
	}

	@Test
	public void friendManagerListsMutualFriends() throws Exception {
		server.putUser("1002", "Cellar Jo", "13900000002");
		server.follow("1001", "1002");
		server.follow("1002", "1001");
		server.putUser("1004", "酒友", "13900000004");
		server.follow("1001", "1003");
		server.follow("1003", "1001");
		server.follow("1001", "1004");
		server.follow("1004", "1001");
		WineMainActivity main = openMain();
		main.findViewById(R.id.title_text).performClick();
		main.findViewById(R.id.menu_friend_management).performClick();
		Intent next = shadowOf(main).getNextStartedActivity();
		Activity friends = Robolectric.buildActivity(WineFriendManagerActivity.class, next).setup().get();
		ListView list = awaitList(friends, "Cellar Jo");
		assertTrue(shows(list, "Cellar Jo"));
		assertTrue(shows(list, "user1003"));
		assertTrue(shows(list, "酒友"));
	}

	/** A user's page as a chat row's name opens it. */
	private Activity openPage(String sdid, String name) throws Exception {
		Intent intent = new Intent().putExtra("user_sdid", sdid).putExtra("name", name);
		Activity page = Robolectric.buildActivity(WineUserInfoPageActivity.class, intent).setup().get();
		// the page shows the profile once the groups, asked for after it, have come
		for (int i = 0; i < 50 && !asked("/groupchat/queryPublicRoom"); i++) {
			settle();
		}
		settle();
		return page;
	}

	private boolean asked(String path) {
		for (WineServer.Request r : server.requests()) {
			if (r.path.equals(path)) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void friendsPageListsTheFriendsWeShare() throws Exception {
		server.putUser("1002", "Cellar Jo", "13900000002");
		server.putUser("1003", "Sommelier Max", "13900000003");
		server.putUser("1005", "Stranger Lu", "13900000005");
		server.follow("1001", "1002");
		server.follow("1002", "1001");
		server.follow("1002", "1003");
		server.follow("1001", "1003");
		server.follow("1002", "1005");
		Activity page = openPage("1002", "Cellar Jo");
		page.findViewById(R.id.friend_manager).performClick();
		Intent next = shadowOf(page).getNextStartedActivity();
		assertEquals(WineSomebodysFriendListActivity.class.getName(), next.getComponent().getClassName());
		Activity friends = Robolectric.buildActivity(WineSomebodysFriendListActivity.class, next).setup().get();
		ListView list = awaitList(friends, "Sommelier Max");
		assertTrue(shows(list, "Sommelier Max"));
		// a friend of theirs who is none of ours is not shown
		assertTrue(!shows(list, "Stranger Lu"));
		assertEquals("1002", new JSONObject(lastTo(server, "/uic/v2/friendships/mutual.json").text()).getString("uid"));
	}

	@Test
	public void friendsGroupsOpenFromTheirPage() throws Exception {
		server.putUser("1002", "Cellar Jo", "13900000002");
		server.follow("1001", "1002");
		server.follow("1002", "1001");
		server.putRoom("1002", "Tasting club", 12);
		server.putRoom("1003", "Not theirs", 3);
		Activity page = openPage("1002", "Cellar Jo");
		page.findViewById(R.id.group_manager).performClick();
		Intent next = shadowOf(page).getNextStartedActivity();
		Activity groups = Robolectric.buildActivity(WineUserInfoGroupsActivity.class, next).setup().get();
		ListView rooms = (ListView) groups.findViewById(R.id.roomLv);
		assertEquals(1, rooms.getAdapter().getCount());
		assertTrue(shows(rooms, "Tasting club"));
	}

	@Test
	public void postsLikersListFromItsDetail() throws Exception {
		server.putUser("1002", "Cellar Jo", "13900000002");
		server.follow("1001", "1002");
		send(server, "/feed/postText", new JSONObject().put("sdid", "1001").put("content", "My own bottle"));
		send(server, "/feed/comment", new JSONObject().put("sdid", "1002").put("resourceId", server.postIds().get(0))
				.put("type", 1));
		FeedDetailActivity detail = openDetail(openFriendsSection(), "My own bottle");
		detail.findViewById(R.id.wine_feed_like).performClick();
		Intent next = shadowOf(detail).getNextStartedActivity();
		Activity lovers = Robolectric.buildActivity(WineResourceLoverListActivity.class, next).setup().get();
		assertTrue(shows(awaitList(lovers, "Cellar Jo"), "Cellar Jo"));
	}

	/** Another user's follow is pushed to the online phone; its notice shows when it was made and opens the list of whom the account follows. */
	@Test
	public void followNoticeOpensTheListOfWhomWeFollow() throws Exception {
		OnlineAccount online = online(server);
		try {
			server.putUser("1002", "Cellar Jo", "13900000002");
			server.follow("1001", "1002");
			long before = System.currentTimeMillis();
			send(server, "/uic/friendships/create.json", new JSONObject().put("sdid", "1002").put("uid", "1001"));
			long after = System.currentTimeMillis();
			WineMainActivity main = openNotice("follows you now");
			ListView notices = (ListView) main.findViewById(R.id.wine_notification_list);
			String time = ((TextView) notices.getAdapter().getView(0, null, notices).findViewById(R.id.wine_notification_item_time))
					.getText().toString();
			assertTrue(time, time.equals(TimeFormatter.formatTime(before, main)) || time.equals(TimeFormatter.formatTime(after, main)));
			Intent next = shadowOf(main).getNextStartedActivity();
			Activity users = Robolectric.buildActivity(WineUserListActivity.class, next).setup().get();
			assertTrue(shows(awaitList(users, "Cellar Jo"), "Cellar Jo"));
			assertEquals("1001", new JSONObject(lastTo(server, "/uic/friendships/friends.json").text()).getString("uid"));
		} finally {
			online.close();
		}
	}

	/** A user blocked from their page is on the friend manager's blacklist: the block goes up with the account's settings, which the blacklist is read from. */
	@Test
	public void userBlockedFromTheirPageIsOnTheBlacklist() throws Exception {
		ApiServer accounts = new ApiServer(null, AppInfo.getAppLabel(RuntimeEnvironment.getApplication()));
		server.settingsOn(accounts);
		try {
			server.putUser("1002", "Cellar Jo", "13900000002");
			Activity page = openPage("1002", "Cellar Jo");
			page.findViewById(R.id.btn_more_menu).performClick();
			settle();
			ViewTexts.find(page.getWindow().getDecorView(), page.getString(R.string.wine_userinfo_add_blacklist)).performClick();
			settle();
			ShadowDialog.getLatestDialog().findViewById(R.id.left_btn_text).performClick();
			for (int i = 0; i < 50 && accounts.getClientSetting("wineBlackList") == null; i++) {
				settle();
			}
			WineMainActivity main = openMain();
			main.findViewById(R.id.title_text).performClick();
			main.findViewById(R.id.menu_friend_management).performClick();
			Activity friends = Robolectric.buildActivity(WineFriendManagerActivity.class, shadowOf(main).getNextStartedActivity())
					.setup().get();
			friends.findViewById(R.id.btn_next).performClick();
			settle();
			// the blacklist opens over the friends' list
			View blacklist = ((FragmentActivity) friends).getSupportFragmentManager().findFragmentById(R.id.fragment).getView();
			for (int i = 0; i < 50 && !shows(findList(blacklist), "Cellar Jo"); i++) {
				settle();
			}
			assertTrue(shows(findList(blacklist), "Cellar Jo"));
		} finally {
			accounts.stop();
		}
	}
}
