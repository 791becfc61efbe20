package com.quararex.youni.emotion;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.quararex.stubserver.EmotionServer;
import com.quararex.youni.R;
import com.quararex.youni.activities.ChatActivity;
import com.quararex.youni.activities.EmotionPackageDetailActivity;
import com.quararex.youni.activities.EmotionPackageManagerActivity;
import com.quararex.youni.activities.RecipientsActivity;
import com.quararex.youni.http.HttpUtils;
import com.quararex.youni.inbox.InboxListFragment;
import com.quararex.youni.inbox.PhoneStore;
import com.quararex.youni.modules.contact2.ConversationInfo;
import com.quararex.youni.providers.Threads;
import com.quararex.youni.services.YouniService;
import com.quararex.youni.utils.AccountUtils;
import com.quararex.youni.utils.ViewTexts;
import com.quararex.youni.wine.WineTestSupport;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The emotion shop: the installed packages and the server's, downloaded into the chat's emotion panel. */
@RunWith(RobolectricTestRunner.class)
public class EmotionShopTest {
	/** The emotion folder (installed, downloaded, cached list) the app keeps on the storage. */
	public static final File EMOTIONS = new File(EmotionCache.downloadDir).getParentFile();

	private EmotionServer server;
	private ServiceController<YouniService> service;

	@After
	public void forgetPackages() {
		if (service != null) {
			service.destroy();
			server.stop();
			AccountUtils.clearAccount(RuntimeEnvironment.getApplication(), false);
			System.clearProperty("youni.server");
		}
		delete(EMOTIONS);
	}

	public static void delete(File file) {
		File[] children = file.listFiles();
		for (int i = 0; children != null && i < children.length; i++) {
			delete(children[i]);
		}
		file.delete();
	}

	@Test
	public void installedPackageOpensItsDetailPage() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		File pack = new File(EMOTIONS, ".downloaded/cats");
		pack.mkdirs();
		FileWriter w = new FileWriter(new File(pack, "config.ini"));
		w.write("name=Cats\nuid=p42\ncount=3\nupdateTime=1000\nsmallThumbnailDir=small\nicon=icon.png\n");
		w.close();

		EmotionPackageManagerActivity shop = Robolectric.buildActivity(EmotionPackageManagerActivity.class,
				new Intent(context, EmotionPackageManagerActivity.class)).setup().get();
		GridView grid = (GridView) shop.findViewById(R.id.emotion_grid);
		for (int i = 0; i < 1000 && grid.getAdapter().getCount() == 0; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		View cell = grid.getAdapter().getView(0, null, grid);
		grid.performItemClick(cell, 0, grid.getAdapter().getItemId(0));
		shop.findViewById(R.id.emotion_detail).performClick();
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(EmotionPackageDetailActivity.class.getName(), next.getComponent().getClassName());

		EmotionPackageDetailActivity detail = Robolectric.buildActivity(EmotionPackageDetailActivity.class, next)
				.setup().get();
		assertEquals("Cats", ((TextView) detail.findViewById(R.id.emotion_name)).getText().toString());
	}

	/** An 8 by n PNG. */
	public static byte[] picture(int n) {
		ByteArrayOutputStream picture = new ByteArrayOutputStream();
		Bitmap.createBitmap(8, n, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, picture);
		return picture.toByteArray();
	}

	/** A package archive: its config, two emotions (pictures 001 and 002) in its small folder, and a thumbnail. */
	public static byte[] archive(String name, String uid) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(bytes);
		zip.putNextEntry(new ZipEntry("config.ini"));
		zip.write(("name=" + name + "\nuid=" + uid + "\ncount=2\nupdateTime=2000\nsmallThumbnailDir=small\nsmallDir=small\n"
				+ "icon=001.png\nthumbnail=thumb.png\nintroduction=" + name + " for every mood\n").getBytes("utf-8"));
		zip.putNextEntry(new ZipEntry("small/"));
		for (int n = 1; n <= 2; n++) {
			zip.putNextEntry(new ZipEntry("small/00" + n + ".png"));
			zip.write(picture(8 + n));
		}
		zip.putNextEntry(new ZipEntry("thumb.png"));
		zip.write(picture(20));
		zip.close();
		return bytes.toByteArray();
	}

	/** Signed in on a phone with storage and a network, the app's service running against the shop's server, which offers the package. */
	private String serverOffers(String name, String uid) throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		PhoneStore.install();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 1000, 1000);
		AccountUtils.saveAccount(context, "13900005678", "pt", "1001", "1");
		// a network as a device reports it (Robolectric's has no type name)
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, true);
		ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(wifi);
		server = new EmotionServer();
		String id = server.put(archive(name, uid));
		System.setProperty("youni.server", server.getUrl());
		service = Robolectric.buildService(YouniService.class).create();
		return id;
	}

	private static ActivityController<ChatActivity> openChat() {
		ConversationInfo item = new ConversationInfo();
		item.address = "13800003333";
		ActivityController<ChatActivity> chat = Robolectric.buildActivity(ChatActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class).putExtra("item", item)).setup();
		shadowOf(Looper.getMainLooper()).idle();
		return chat;
	}

	/** The shop, as the chat's emotion panel's "add" opens it, once its grid lists the packages. */
	private static ActivityController<EmotionPackageManagerActivity> openShop(android.app.Activity chat) throws Exception {
		chat.findViewById(R.id.add_emotions).performClick();
		Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		ActivityController<EmotionPackageManagerActivity> shop = Robolectric.buildActivity(
				EmotionPackageManagerActivity.class, open).setup();
		GridView grid = (GridView) shop.get().findViewById(R.id.emotion_grid);
		for (int i = 0; i < 1000 && grid.getAdapter().getCount() == 0; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return shop;
	}

	@Test
	public void shopListsTheServersPackagesAndOneDownloadedShowsInTheChatsEmotionPanel() throws Exception {
		String id = serverOffers("Dogs", "p77");
		ActivityController<ChatActivity> chat = openChat();
		ViewGroup tabs = (ViewGroup) chat.get().findViewById(R.id.emotion_tabs);
		int tabCount = tabs.getChildCount();
		// the shop asks the server for its packages
		ActivityController<EmotionPackageManagerActivity> shop = openShop(chat.get());
		GridView grid = (GridView) shop.get().findViewById(R.id.emotion_grid);
		View cell = grid.getAdapter().getView(0, null, grid);
		assertTrue(ViewTexts.find(cell, "Dogs") != null);
		grid.performItemClick(cell, 0, grid.getAdapter().getItemId(0));
		shop.get().findViewById(R.id.emotion_download).performClick();
		// downloaded and installed, the shop closes
		for (int i = 0; i < 1000 && !shop.get().isFinishing(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(shop.get().isFinishing());
		shop.pause().stop().destroy();

		chat.pause().resume();
		assertEquals(tabCount + 1, tabs.getChildCount());
		chat.pause().stop().destroy();
		EmotionPackage installed = new EmotionPackage(new File(EMOTIONS, ".downloaded/" + id).getPath());
		installed.id = id;
		EmotionCache.deleteEmotion(installed);
	}

	/**
	 * A download cut off keeps what it got, and its cell reads as paused; cancelling it from the
	 * cell's long-press menu drops that, and the cell offers the download again.
	 */
	@Test
	public void cancelledDownloadKeepsNothingAndItsCellOffersTheDownloadAgain() throws Exception {
		String id = serverOffers("Birds", "p78");
		ActivityController<ChatActivity> chat = openChat();
		ActivityController<EmotionPackageManagerActivity> shop = openShop(chat.get());
		GridView grid = (GridView) shop.get().findViewById(R.id.emotion_grid);
		grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, grid.getAdapter().getItemId(0));
		// the network goes as the download starts
		server.stop();
		shop.get().findViewById(R.id.emotion_download).performClick();
		File held = new File(EmotionCache.downloadDir, "Birds_" + id + ".etmp.p");
		String failed = shop.get().getString(R.string.emotion_download_failed_toast);
		for (int i = 0; i < 1000 && !failed.equals(ShadowToast.getTextOfLatestToast()); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(held.exists());
		shop.pause().stop().destroy();

		shop = openShop(chat.get());
		grid = (GridView) shop.get().findViewById(R.id.emotion_grid);
		View cell = grid.getAdapter().getView(0, null, grid);
		assertTrue(ViewTexts.find(cell, shop.get().getString(R.string.emotion_paused)) != null);
		grid.getOnItemLongClickListener().onItemLongClick(grid, cell, 0, grid.getAdapter().getItemId(0));
		ListView menu = WineTestSupport.findList(ShadowDialog.getLatestDialog().getWindow().getDecorView());
		menu.performItemClick(menu.getAdapter().getView(0, null, menu), 0, 0);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(held.exists());
		assertFalse(new File(EmotionCache.downloadDir, "Birds_" + id + ".etmp").exists());
		grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, grid.getAdapter().getItemId(0));
		assertEquals(View.VISIBLE, shop.get().findViewById(R.id.emotion_download).getVisibility());
		shop.pause().stop().destroy();
		chat.pause().stop().destroy();
	}

	/** A package not yet downloaded opens its detail page from the shop, which shows the server's introduction and thumbnail. */
	@Test
	public void serverPackagesDetailShowsItsIntroductionAndThumbnail() throws Exception {
		String id = serverOffers("Owls", "p79");
		ActivityController<ChatActivity> chat = openChat();
		ActivityController<EmotionPackageManagerActivity> shop = openShop(chat.get());
		GridView grid = (GridView) shop.get().findViewById(R.id.emotion_grid);
		grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, grid.getAdapter().getItemId(0));
		shop.get().findViewById(R.id.emotion_detail).performClick();
		ActivityController<EmotionPackageDetailActivity> detail = Robolectric.buildActivity(
				EmotionPackageDetailActivity.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
		TextView introduction = (TextView) detail.get().findViewById(R.id.emotion_introduction);
		View thumb = detail.get().findViewById(R.id.emotion_thumb);
		for (int i = 0; i < 1000 && thumb.getVisibility() != View.VISIBLE; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(View.VISIBLE, introduction.getVisibility());
		assertEquals("Owls for every mood", introduction.getText().toString());
		// the server's item count, as the package isn't downloaded yet
		assertEquals(detail.get().getString(R.string.emotion_detail_count, 2),
				((TextView) detail.get().findViewById(R.id.emotion_count)).getText().toString());
		assertEquals(View.VISIBLE, thumb.getVisibility());
		assertTrue(java.util.Arrays.equals(picture(20), read(new File(EmotionCache.tempDir, id + "_t"))));
		detail.pause().stop().destroy();
		shop.pause().stop().destroy();
		chat.pause().stop().destroy();
	}

	private static byte[] read(File file) throws Exception {
		return java.nio.file.Files.readAllBytes(file.toPath());
	}

	/**
	 * A sticker of an installed package, picked in the new-message screen's emotion panel for a number typed there,
	 * goes out with the server's short link; forwarded from there to another number it goes out again. Each link
	 * gives the receiver the sticker's picture.
	 */
	@Test
	public void stickerSentFromTheNewMessageScreenAndForwardedLinksItsPicture() throws Exception {
		String id = serverOffers("Cats", "10000042");
		ActivityController<ChatActivity> chat = openChat();
		download(chat);
		chat.pause().stop().destroy();
		// with the inbox switched off, a new message opens the new-message screen
		ReflectionHelpers.setStaticField(InboxListFragment.class, "inboxEnabled", false);
		// the second message colour: the first one's is a hidden string of MessageListItem
		RuntimeEnvironment.getApplication().getSharedPreferences("ui", 0).edit().putInt("color_name", 1).commit();
		try {
			String sent = sendFromNewMessageScreen(new Intent(RuntimeEnvironment.getApplication(), RecipientsActivity.class),
					"13800004444");
			assertArrayEquals(picture(10), stickerOf(sent));
			Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(Threads.YmsColumns.CONTENT_URI,
					new String[] { "_id" }, "address = ?", new String[] { "13800004444" }, null);
			c.moveToFirst();
			long message = c.getLong(0);
			c.close();
			String forwarded = sendFromNewMessageScreen(new Intent(RuntimeEnvironment.getApplication(),
					RecipientsActivity.class).putExtra("_id", message), "13800005555");
			assertArrayEquals(picture(10), stickerOf(forwarded));
		} finally {
			ReflectionHelpers.setStaticField(InboxListFragment.class, "inboxEnabled", true);
			RuntimeEnvironment.getApplication().getSharedPreferences("ui", 0).edit().remove("color_name").commit();
			EmotionPackage installed = new EmotionPackage(new File(EMOTIONS, ".downloaded/" + id).getPath());
			installed.id = id;
			EmotionCache.deleteEmotion(installed);
		}
	}

	/** Downloads the shop's first package, from the shop as the screen's emotion panel opens it; then the screen is back. */
	public static void download(ActivityController<? extends android.app.Activity> screen) throws Exception {
		ActivityController<EmotionPackageManagerActivity> shop = openShop(screen.get());
		screen.pause();
		GridView grid = (GridView) shop.get().findViewById(R.id.emotion_grid);
		grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, grid.getAdapter().getItemId(0));
		shop.get().findViewById(R.id.emotion_download).performClick();
		for (int i = 0; i < 1000 && !shop.get().isFinishing(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(shop.get().isFinishing());
		shop.pause().stop().destroy();
		screen.resume();
	}

	/** Picks sticker 002 in the package's tab (after the smiles') of the screen's emotion panel. */
	public static void pickSticker(android.app.Activity screen, String id) {
		RadioGroup tabs = (RadioGroup) screen.findViewById(R.id.emotion_tabs);
		GridView stickers = null;
		for (int tab = 1; stickers == null || !id.equals(((EmotionPackageInfo) stickers.getAdapter().getItem(0)).emotionId); tab++) {
			((RadioButton) tabs.getChildAt(tab)).setChecked(true);
			ViewGroup pages = (ViewGroup) screen.findViewById(R.id.emotion_tabcontent);
			android.widget.AdapterView<?> page = (android.widget.AdapterView<?>) pages.getChildAt(pages.getChildCount() - 1)
					.findViewById(R.id.emotion_gallery);
			stickers = (GridView) page.getAdapter().getView(0, null, page);
		}
		int second = 0;
		while (!"002".equals(((EmotionPackageInfo) stickers.getAdapter().getItem(second)).emotionName)) {
			second++;
		}
		stickers.performItemClick(null, second, second);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * A sticker of a package downloaded from the shop, picked in a chat's emotion panel, waits in the input; the
	 * preview's send button sends it with the server's short link, which gives the receiver the sticker's picture.
	 */
	@Test
	public void stickerPickedInTheChatIsSentAndItsLinkGivesThePicture() throws Exception {
		String id = serverOffers("Cats", "10000043");
		RuntimeEnvironment.getApplication().getSharedPreferences("ui", 0).edit().putInt("color_name", 1).commit();
		ActivityController<ChatActivity> chat = openChat();
		try {
			download(chat);
			pickSticker(chat.get(), id);
			assertEquals(View.VISIBLE, chat.get().findViewById(R.id.attachment_preview).getVisibility());
			chat.get().findViewById(R.id.attachment_preview_send).performClick();
			assertArrayEquals(picture(10), stickerOf(sentSticker("13800003333")));
		} finally {
			chat.pause().stop().destroy();
			RuntimeEnvironment.getApplication().getSharedPreferences("ui", 0).edit().remove("color_name").commit();
			EmotionPackage installed = new EmotionPackage(new File(EMOTIONS, ".downloaded/" + id).getPath());
			installed.id = id;
			EmotionCache.deleteEmotion(installed);
		}
	}

	/**
	 * Opens the new-message screen, types the number, picks the package's sticker 002 unless the screen holds a
	 * forwarded one, and sends; returns the body stored once it holds the sticker's link.
	 */
	private static String sendFromNewMessageScreen(Intent intent, String number) throws Exception {
		ActivityController<RecipientsActivity> screen = Robolectric.buildActivity(RecipientsActivity.class, intent).setup();
		shadowOf(Looper.getMainLooper()).idle();
		// typed: the number goes in at the cursor
		((android.widget.EditText) screen.get().findViewById(R.id.recipients_editor)).getText().insert(0, number);
		if (!intent.hasExtra("_id")) {
			pickSticker(screen.get(), "10000042");
		}
		screen.get().findViewById(R.id.attachment_preview_send).performClick();
		Intent chat = shadowOf(screen.get()).getNextStartedActivity();
		ActivityController<ChatActivity> controller = Robolectric.buildActivity(ChatActivity.class, chat).setup();
		String body = sentSticker(number);
		controller.pause().stop().destroy();
		screen.pause().stop().destroy();
		return body;
	}

	/** The body stored for the number once it holds the sticker's link, which then leaves the outbox as an SMS to the number. */
	private static String sentSticker(String number) throws Exception {
		String body = null;
		for (int i = 0; i < 1000 && body == null; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
			Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(Threads.YmsColumns.CONTENT_URI,
					new String[] { "body" }, "address = ? AND body LIKE ?", new String[] { number, "& http://emoji.example/s/%" }, null);
			body = c.moveToFirst() ? c.getString(0) : null;
			c.close();
		}
		// then it leaves the outbox as an SMS to the number
		org.robolectric.shadows.ShadowSmsManager sms = shadowOf(android.telephony.SmsManager.getDefault());
		for (int i = 0; i < 1000 && (sms.getLastSentTextMessageParams() == null
				|| !number.equals(sms.getLastSentTextMessageParams().getDestinationAddress())); i++) {
			Thread.sleep(20);
		}
		assertEquals(body, sms.getLastSentTextMessageParams().getText());
		return body;
	}

	/** What the receiver gets from the body's sticker link. */
	private static byte[] stickerOf(String body) throws Exception {
		assertTrue(body, body != null && body.startsWith("& http://"));
		return stickerAt(body.substring(2, body.indexOf(" &", 2)));
	}

	/** What the receiver gets from a sticker's short link: its answer names the picture's link. */
	public static byte[] stickerAt(String link) throws Exception {
		JSONObject answer = new JSONObject(new String(get(link), "utf-8"));
		assertEquals(0, answer.getInt("code"));
		return get(answer.getString("emotionUrl"));
	}

	private static byte[] get(String link) throws Exception {
		InputStream in = new URL(HttpUtils.serverUrl(link)).openStream();
		try {
			return read(in);
		} finally {
			in.close();
		}
	}

	private static byte[] read(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0;) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}
}
