/*
 * Tests three parts of the news papers' storage against Robolectric's application context.
 * ChannelListResponse turns a channel list reply into ChannelInfo objects. PaperRepository keeps a
 * paper and its pages on disk under a root folder. DiaryFiles turns a news message's JSON into a
 * Page. The store test runs its steps as a chain: a paper is added, its pages loaded, a page added
 * and read back both as a diary file and through a second repository, and then the page is
 * removed. Each test builds its own objects; only the context is shared.
 */
package com.quararex.youni.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.quararex.youni.exception.GroupChatException;
import com.quararex.youni.news.channel.ChannelListResponse;
import com.quararex.youni.news.link.StoragePaths;
import com.quararex.youni.news.paper.cache.ChannelInfo;
import com.quararex.youni.news.paper.cache.DiaryFiles;
import com.quararex.youni.news.paper.cache.Page;
import com.quararex.youni.news.paper.cache.PaperRepository;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The news papers' channel list reply, their store of pages and the diary files beside it. */
@RunWith(RobolectricTestRunner.class)
public class NewsStoreTest {

	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void channelListReplyGivesChannelsKeyedByTheServersChannelId() throws Exception {
		ChannelListResponse reply = new ChannelListResponse();
		// Both entries carry every key the parser reads. The second one leaves out input, so it
		// shows what a missing input does.
		reply.parseResponse("{\"resultCode\":0,\"channels\":[{\"channelId\":7,\"channelTitle\":\"Sports\","
				+ "\"channelDesc\":\"Daily\",\"resourceUrl\":\"http://res.example/7/icon.zip\",\"updateTime\":5,"
				+ "\"isSubscibe\":1,\"input\":1},{\"channelId\":8,\"channelTitle\":\"Books\",\"channelDesc\":\"\","
				+ "\"resourceUrl\":\"\",\"updateTime\":6,\"isSubscibe\":0}]}");
		ChannelInfo sports = reply.getChannels().get(0);
		// The server's channelId becomes the channel's source type, the key PaperRepository later
		// uses in getPaper and loadPages.
		assertEquals(7, sports.getSourceType());
		assertEquals("Sports", sports.getTitle());
		assertEquals("http://res.example/7/icon.zip", sports.getLink());
		// subscribed channels offer to cancel (pinned 0); a channel with input shows the input row
		assertEquals(0, sports.getPinned());
		// The Sports entry has input 1, so it is locked. Books below has no input and is not
		// locked.
		assertTrue(sports.isLocked());
		ChannelInfo books = reply.getChannels().get(1);
		// Books has isSubscibe 0, so it gets pinned 1, the reverse of Sports.
		assertEquals(1, books.getPinned());
		assertFalse(books.isLocked());

		// a refused reply keeps the list; a broken one is an error
		reply.parseResponse("{\"resultCode\":99}");
		// The code is recorded even though the channel list is left as it was.
		assertEquals(99, reply.getResultCode());
		assertEquals(2, reply.getChannels().size());
		try {
			reply.parseResponse("{\"resultCode\":0,\"channels\":[{\"channelId\":1}]}");
			fail();
		} catch (GroupChatException expected) {
			// The failed parse left the two channels from the first reply in place, so a bad reply
			// does not empty the list.
			assertEquals(2, reply.getChannels().size());
		}
	}

	@Test
	public void aStoredPageIsListedAgainAndItsDiaryReadBack() {
		// The root lives under the app's cache dir, so the diary and date folders are created
		// there.
		String root = new File(context.getCacheDir(), "riches").getPath();
		PaperRepository store = new PaperRepository(context, root);
		ChannelInfo channel = new ChannelInfo();
		channel.setSourceType(7);
		channel.setTitle("Sports");
		store.addPaper(channel);
		// addPaper keeps the very instance it was given, not a copy.
		assertSame(channel, store.getPaper(7));

		// The paper's pages are loaded before one is added. addPage is then expected to report 1.
		store.loadPages(7);
		Page page = new Page();
		page.setPaperId(7);
		page.setPaper(channel);
		page.setDataId(1331000000000L);
		page.setTitle("Match day");
		page.setUrl("http://news.example/7/match.zip");
		assertEquals(1, store.addPage(page));

		// The page's dataId is the key of its diary file under the same root.
		Page diary = DiaryFiles.loadDiary(1331000000000L, root);
		assertEquals("Match day", diary.getTitle());
		assertEquals(7, diary.getPaperId());
		assertEquals("http://news.example/7/match.zip", diary.getUrl());

		// A second repository on the same root still lists the page, so the page was written to
		// disk and not just held in memory.
		ArrayList<Page> pages = new PaperRepository(context, root).loadPages(7);
		assertEquals(1, pages.size());
		assertEquals("Match day", pages.get(0).getTitle());

		assertEquals(1, store.removePage(page));
		// Removing the page deletes its date folder too. A fresh repository then finds nothing for
		// paper 7.
		assertFalse(new File(StoragePaths.getDateDirForPage(root, page)).exists());
		assertEquals(0, new PaperRepository(context, root).loadPages(7).size());
	}

	@Test
	public void aNewsMessageWithAPackageIsACachedPage() throws Exception {
		// Here apt is 0 and a packageUrl is present. Together these make a cached page.
		JSONObject message = new JSONObject().put("pubDate", "Tue, 06 Mar 2012 10:00:00 GMT").put("apt", 0)
				.put("dtype", "0").put("channelId", 7).put("packageUrl", "http://news.example/7/p.zip")
				.put("title", "T").put("description", "D").put("enclosureUrl", "http://news.example/7/p.jpg");
		Page page = DiaryFiles.diaryFromJson(message, 42L);
		assertTrue(page.isCached());
		assertEquals(7, page.getPaperId());
		// The RFC 1123 pubDate is parsed to epoch milliseconds, and that value is asserted here.
		assertEquals(1331028000000L, page.getDate());
		// The enclosureUrl becomes the page's image URL.
		assertEquals("http://news.example/7/p.jpg", page.getImageUrl());

		// a feed (no package) and a page in another state are not cached
		message.remove("packageUrl");
		// Swapping the package for a channelRss feed turns the message into a feed, which is not
		// cached.
		message.put("channelRss", "http://news.example/7/rss");
		assertFalse(DiaryFiles.diaryFromJson(message, 42L).isCached());
		message.put("packageUrl", "http://news.example/7/p.zip").put("apt", 2);
		// With the package back but apt 2, the page's state is 2 and it is still not cached.
		Page other = DiaryFiles.diaryFromJson(message, 42L);
		assertFalse(other.isCached());
		assertEquals(2, other.getState());
	}
}
