package com.quararex.youni.wine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.quararex.stubserver.WineServer;
import com.quararex.youni.R;
import com.quararex.youni.network.OnlineAccount;
import com.quararex.youni.providers.WineNotificationContracts.WineNotificationTable;
import com.quararex.youni.modules.PersonInfoManager;
import com.quararex.youni.utils.AccountUtils;
import com.quararex.youni.wine.modules.timeline.FeedDetailActivity;
import com.quararex.youni.wine.modules.timeline.WineMainActivity;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

/** What the wine screen tests share: a set-up user 1001 on the wine server stand-in, and view look-ups. */
public final class WineTestSupport {
	private WineTestSupport() {
	}

	/** Starts the server stand-in, as user 1001 (13900000001) who has set the wine screens up. */
	public static WineServer start() throws Exception {
		WineServer server = WineServer.start();
		Context app = RuntimeEnvironment.getApplication();
		// the account store is encrypted with a native key a test can't load: its cache stands for it
		ReflectionHelpers.setStaticField(AccountUtils.class, "selfPhoneNumber", "13900000001");
		ReflectionHelpers.setStaticField(AccountUtils.class, "numAccount", "1001");
		// a network as a device reports it (Robolectric's has no type name)
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, true);
		ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(wifi);
		setUpScreens();
		return server;
	}

	/** The signed-in user has a nickname and has set the wine screens up. */
	public static void setUpScreens() {
		PersonInfoManager.updateNickName("Wine fan", false);
		RuntimeEnvironment.getApplication().getSharedPreferences("wine_settings", 0).edit().putBoolean("is_setup", true).commit();
	}

	/** Stops the server and forgets the account start put in AccountUtils' cache. */
	public static void stop(WineServer server) {
		server.stop();
		AccountUtils.clearCache();
	}

	/** As ContactClickListener opens it for a set-up user. */
	public static WineMainActivity openMain() {
		Context app = RuntimeEnvironment.getApplication();
		return Robolectric.buildActivity(WineMainActivity.class, new Intent(app, WineMainActivity.class)).setup().get();
	}

	/** User 1001's phone online on the chat server stand-in, through which the wine server pushes 1001's notices. */
	public static OnlineAccount online(WineServer server) throws Exception {
		OnlineAccount online = new OnlineAccount("13900000001", "1001");
		System.setProperty("youni.server", server.url(""));
		server.putUser("1001", "Wine fan", "13900000001");
		server.pushThrough(online.chat);
		return online;
	}

	/** Once a pushed notice is kept, opens the notices section, checks the listed notice shows the words, and taps it. */
	public static WineMainActivity openNotice(String shown) throws Exception {
		OnlineAccount.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(WineNotificationTable.uri, null, null, null, null);
				try {
					return c != null && c.getCount() > 0;
				} finally {
					if (c != null) {
						c.close();
					}
				}
			}
		});
		WineMainActivity main = openMain();
		main.findViewById(R.id.title_text).performClick();
		main.findViewById(R.id.menu_notification).performClick();
		ListView notices = null;
		for (int i = 0; i < 50 && (notices == null || notices.getAdapter().getCount() == 0); i++) {
			settle();
			notices = (ListView) main.findViewById(R.id.wine_notification_list);
		}
		assertTrue(shows(notices, shown));
		notices.performItemClick(notices.getAdapter().getView(0, null, notices), 0, 0);
		return main;
	}

	/** The friends' posts section of the timeline, once its list has loaded. */
	public static ListView openFriendsSection() throws Exception {
		WineMainActivity main = openMain();
		main.findViewById(R.id.title_text).performClick();
		main.findViewById(R.id.menu_social).performClick();
		settle();
		View section = main.getSupportFragmentManager().findFragmentByTag("wine_section_1").getView();
		ListView list = (ListView) section.findViewById(R.id.list);
		for (int i = 0; i < 50 && list.getAdapter().getCount() < 3; i++) {
			settle();
		}
		return list;
	}

	/** Pulls the list down from its top, as a finger does to refresh it, and lets the refresh finish. */
	public static void pullDown(ListView list) throws InterruptedException {
		list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
		for (int y = 150; y <= 800; y += 50) {
			list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 100, y, 0));
			shadowOf(Looper.getMainLooper()).idle();
		}
		list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 100, 800, 0));
		settle();
		settle();
	}

	/** Opens a listed post's detail, as a tap on it does. */
	public static FeedDetailActivity openDetail(ListView list, String text) throws Exception {
		itemShowing(list, text).findViewById(R.id.animation_layout).performClick();
		Intent open = shadowOf((Activity) list.getContext()).getNextStartedActivity();
		FeedDetailActivity detail = Robolectric.buildActivity(FeedDetailActivity.class, open).setup().get();
		settle();
		return detail;
	}

	/** Lets background tasks finish and their results reach the main thread. */
	public static void settle() throws InterruptedException {
		for (int i = 0; i < 20; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Waits until a list under root shows text; returns that list, or the last one found. */
	public static ListView awaitList(Activity activity, String text) throws InterruptedException {
		ListView list = null;
		for (int i = 0; i < 50; i++) {
			list = findList(activity.getWindow().getDecorView());
			if (list != null && shows(list, text)) {
				break;
			}
			settle();
		}
		return list;
	}

	public static ListView findList(View v) {
		if (v instanceof ListView && v.getVisibility() == View.VISIBLE) {
			return (ListView) v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				ListView found = findList(((ViewGroup) v).getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	public static View itemShowing(ListView list, String text) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View item = list.getAdapter().getView(i, null, list);
			if (contains(item, text)) {
				return item;
			}
		}
		throw new AssertionError("no item shows " + text);
	}

	public static boolean shows(ListView list, String text) {
		ListAdapter adapter = list == null ? null : list.getAdapter();
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			if (contains(adapter.getView(i, null, list), text)) {
				return true;
			}
		}
		return false;
	}

	public static boolean contains(View v, String text) {
		if (v == null || v.getVisibility() != View.VISIBLE) {
			return false;
		}
		if (v instanceof TextView && ((TextView) v).getText().toString().contains(text)) {
			return true;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				if (contains(((ViewGroup) v).getChildAt(i), text)) {
					return true;
				}
			}
		}
		return false;
	}

	/** Sends a request to the server as another user's client would. */
	public static void send(WineServer server, String path, JSONObject body) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(server.url(path)).openConnection();
		c.setDoOutput(true);
		OutputStream out = c.getOutputStream();
		out.write(body.toString().getBytes("UTF-8"));
		out.close();
		assertEquals(200, c.getResponseCode());
	}

	/** The last request to path: threads of earlier tests may still call whichever server is up. */
	public static WineServer.Request lastTo(WineServer server, String path) {
		List<WineServer.Request> all = server.requests();
		for (int i = all.size() - 1; i >= 0; i--) {
			if (path.equals(all.get(i).path)) {
				return all.get(i);
			}
		}
		throw new AssertionError("nothing sent to " + path);
	}
}
