package com.quararex.youni.modules.plugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.quararex.stubserver.SplashServer;
import com.quararex.youni.AppContext;
import com.quararex.youni.R;
import com.quararex.youni.activities.FavoriteActivity;
import com.quararex.youni.login.RegisterManager;
import com.quararex.youni.main.YouniActivity;
import com.quararex.youni.network.OnlineAccount;
import com.quararex.youni.utils.AccountUtils;
import com.quararex.youni.utils.TimeFormatter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The More tab's plugin tools: the tools and the store's plugins are listed, and a tool's row opens it. */
@RunWith(RobolectricTestRunner.class)
public class PluginsTest {

	/**
	 * The plugin screen. Robolectric answers its AsyncQueryHandler inside onCreate, before the
	 * list's fragment has its view (a device answers on the main looper, once it has one): the
	 * fragment is given its view when the screen asks for the query's resolver. A device hands a receiver the
	 * activity that registered it as its context (Robolectric hands it the activity's base context).
	 */
	public static class Screen extends BaiBaoActivity {
		private boolean laidOut;
		private final Map<BroadcastReceiver, BroadcastReceiver> receivers = new HashMap<BroadcastReceiver, BroadcastReceiver>();

		@Override
		public Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
			return registerReceiver(receiver, filter, 0);
		}

		@Override
		public Intent registerReceiver(final BroadcastReceiver receiver, IntentFilter filter, int flags) {
			BroadcastReceiver own = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					receiver.onReceive(Screen.this, intent);
				}
			};
			receivers.put(receiver, own);
			return super.registerReceiver(own, filter, flags);
		}

		@Override
		public void unregisterReceiver(BroadcastReceiver receiver) {
			super.unregisterReceiver(receivers.remove(receiver));
		}

		@Override
		public void setContentView(int layout) {
			super.setContentView(layout);
			laidOut = true;
		}

		@Override
		public ContentResolver getContentResolver() {
			LocalPluginFragment list = (LocalPluginFragment) getSupportFragmentManager()
					.findFragmentByTag(LocalPluginFragment.class.getSimpleName());
			if (laidOut && list == null && getSupportFragmentManager().executePendingTransactions()) {
				list = (LocalPluginFragment) getSupportFragmentManager()
						.findFragmentByTag(LocalPluginFragment.class.getSimpleName());
				list.onCreateView(LayoutInflater.from(this), null, null);
			}
			return super.getContentResolver();
		}
	}

	@Test
	public void theMoreTabsToolsAreListedAndOpen() {
		AccountUtils.saveAccount(RuntimeEnvironment.getApplication(), "13900005678", "pt", "1001", "1");
		RuntimeEnvironment.getApplication().getSharedPreferences("ui", 0).edit().putBoolean("is_all_new", false).commit();
		ActivityController<YouniActivity> main = Robolectric.buildActivity(YouniActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), YouniActivity.class).putExtra("param_youni_index", 3))
				.setup();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		main.get().findViewById(R.id.more_plugin_tools).performClick();
		Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(BaiBaoActivity.class.getName(), open.getComponent().getClassName());
		main.pause().stop().destroy();

		ActivityController<Screen> tools = Robolectric.buildActivity(Screen.class, open).setup();
		ListView list = (ListView) tools.get().findViewById(R.id.plugin_listView);
		shadowOf(list).populateItems();
		assertEquals(PluginItem.items.size(), list.getAdapter().getCount());
		assertEquals(tools.get().getString(R.string.plugin_favorites),
				((TextView) list.getChildAt(0).findViewById(R.id.nameTv)).getText().toString());
		list.performItemClick(list.getChildAt(0), 0, 0);
		Intent tool = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(FavoriteActivity.class.getName(), tool.getComponent().getClassName());
		assertEquals(tools.get().getString(R.string.btn_back_plugin), tool.getStringExtra("btn_back_name"));
		tools.pause().stop().destroy();
		AccountUtils.clearAccount(RuntimeEnvironment.getApplication(), false);
	}

	/**
	 * Plugins put on the store are listed under the plugin tools once the app's start has synced them; one
	 * downloaded opens its installer, and one taken off leaves the list at the next day's sync.
	 */
	@Test
	public void storesPluginsAreListedInstalledAndTakenOff() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		final SplashServer store = new SplashServer();
		System.setProperty("youni.server", store.getUrl());
		RegisterManager earlier = RegisterManager.getInstance();
		try {
			// a phone: its device id, and a card with room
			shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("860000000000001");
			ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
			ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 1000, 1000);
			File kept = new File(PluginDownloadManager.pluginDir, "com.example.notes.apk");
			kept.delete();
			new File(kept.getPath() + "_tmpp").delete();
			byte[] apk = "notes package".getBytes("UTF-8");
			store.putPlugin(7001, "com.example.notes", "Pocket Notes", "Notes kept in your pocket", 0, 100, apk);
			store.putPlugin(7002, "com.example.torch", "Torch", "A light for the dark", 0, 100, "torch".getBytes("UTF-8"));
			// a signed-in user's start: the main screen routes nowhere else
			AccountUtils.saveAccount(app, "13900005678", "pt", "1001", "1");
			AppContext.putPreference("first_open", "false");
			app.getSharedPreferences("ui", 0).edit().putBoolean("is_all_new", false).putInt("wizard_version", 7).commit();
			// the start's route reads this app's wizard version, not an earlier test's app's
			ReflectionHelpers.setStaticField(RegisterManager.class, "instance", ReflectionHelpers.callConstructor(RegisterManager.class));

			ActivityController<Screen> tools = openTools(store, 1);
			final ListView list = (ListView) tools.get().findViewById(R.id.plugin_listView);
			OnlineAccount.waitFor(() -> names(list).contains("Pocket Notes") && names(list).contains("Torch"));
			shadowOf(list).populateItems();
			for (int i = 0; i < list.getChildCount(); i++) {
				if ("Pocket Notes".equals(((TextView) list.getChildAt(i).findViewById(R.id.nameTv)).getText().toString())) {
					list.getChildAt(i).findViewById(R.id.dowload).performClick();
				}
			}
			OnlineAccount.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
			Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, install.getAction());
			assertEquals("application/vnd.android.package-archive", install.getType());
			assertEquals(Uri.fromFile(kept), install.getData());
			assertArrayEquals(apk, Files.readAllBytes(kept.toPath()));
			tools.pause().stop().destroy();

			// a day later the app starts again
			store.takeOff(7002);
			PreferenceManager.getDefaultSharedPreferences(app).edit()
					.putString("get_apk_plugin_date2", TimeFormatter.formatDate(System.currentTimeMillis() - 86400000L)).commit();
			tools = openTools(store, 2);
			final ListView after = (ListView) tools.get().findViewById(R.id.plugin_listView);
			OnlineAccount.waitFor(() -> names(after).contains("Pocket Notes") && !names(after).contains("Torch"));
			tools.pause().stop().destroy();
		} finally {
			ReflectionHelpers.setStaticField(RegisterManager.class, "instance", earlier);
			store.stop();
			System.clearProperty("youni.server");
			AccountUtils.clearAccount(app, false);
		}
	}

	/** Starts the app at its More tab, waits until the start's plugin sync has asked the store, and opens the plugin tools. */
	private static ActivityController<Screen> openTools(SplashServer store, int syncs) throws Exception {
		ActivityController<YouniActivity> main = Robolectric.buildActivity(YouniActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), YouniActivity.class).putExtra("param_youni_index", 3))
				.setup();
		OnlineAccount.waitFor(() -> store.pluginLists.size() >= syncs);
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		main.get().findViewById(R.id.more_plugin_tools).performClick();
		Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		main.pause().stop().destroy();
		return Robolectric.buildActivity(Screen.class, open).setup();
	}

	/** The names the plugin list shows. */
	private static List<String> names(ListView list) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			names.add(((TextView) row.findViewById(R.id.nameTv)).getText().toString());
		}
		return names;
	}

	/** A tablet without telephony has no device id: the start's sync still asks the store, and its plugins are listed. */
	@Test
	public void storesPluginsAreListedOnATabletWithoutTelephony() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		SplashServer store = new SplashServer();
		System.setProperty("youni.server", store.getUrl());
		RegisterManager earlier = RegisterManager.getInstance();
		try {
			store.putPlugin(7003, "com.example.notes", "Pocket Notes", "Notes kept in your pocket", 0, 100, "notes".getBytes("UTF-8"));
			AccountUtils.saveAccount(app, "13900005678", "pt", "1001", "1");
			AppContext.putPreference("first_open", "false");
			app.getSharedPreferences("ui", 0).edit().putBoolean("is_all_new", false).putInt("wizard_version", 7).commit();
			ReflectionHelpers.setStaticField(RegisterManager.class, "instance", ReflectionHelpers.callConstructor(RegisterManager.class));

			ActivityController<Screen> tools = openTools(store, 1);
			ListView list = (ListView) tools.get().findViewById(R.id.plugin_listView);
			OnlineAccount.waitFor(() -> names(list).contains("Pocket Notes"));
			tools.pause().stop().destroy();
		} finally {
			ReflectionHelpers.setStaticField(RegisterManager.class, "instance", earlier);
			store.stop();
			System.clearProperty("youni.server");
			AccountUtils.clearAccount(app, false);
		}
	}
}
