/*
 * Drives the More tab to the plugin screen and from its first row to the favorites tool. The test
 * first stores an account and clears the ui "is_all_new" flag. It then builds YouniActivity on tab
 * index 3, advances the main looper 500 ms and clicks the plugin-tools entry. The started intent
 * is replayed into Screen, which forces the plugin list fragment's view into being before its
 * query is answered. The list must hold one row per PluginItem.items entry, and row 0 must start
 * FavoriteActivity with a back-button label extra. The account is cleared at the end.
 */
package com.quararex.youni.modules.plugin;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.Intent;
import android.os.Looper;
import android.view.LayoutInflater;
import android.widget.ListView;
import android.widget.TextView;

import com.quararex.youni.R;
import com.quararex.youni.activities.FavoriteActivity;
import com.quararex.youni.main.YouniActivity;
import com.quararex.youni.utils.AccountUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/** The More tab's plugin tools: the tools are listed, and a tool's row opens it. */
@RunWith(RobolectricTestRunner.class)
public class PluginsTest {

	/**
	 * The plugin screen. Robolectric answers its AsyncQueryHandler inside onCreate, before the
	 * list's fragment has its view (a device answers on the main looper, once it has one): the
	 * fragment is given its view when the screen asks for the query's resolver.
	 */
	public static class Screen extends BaiBaoActivity {
		/**
		 * Stays false until the layout is set, so getContentResolver calls made earlier in
		 * onCreate pass straight through.
		 */
		private boolean laidOut;

		@Override
		public void setContentView(int layout) {
			super.setContentView(layout);
			laidOut = true;
		}

		@Override
		public ContentResolver getContentResolver() {
			LocalPluginFragment list = (LocalPluginFragment) getSupportFragmentManager()
					.findFragmentByTag(LocalPluginFragment.class.getSimpleName());
			// Once the fragment is found by tag, list is non-null and the resolver is returned
			// untouched. The lookup is repeated only when executePendingTransactions reports it
			// ran a pending transaction.
			if (laidOut && list == null && getSupportFragmentManager().executePendingTransactions()) {
				list = (LocalPluginFragment) getSupportFragmentManager()
						.findFragmentByTag(LocalPluginFragment.class.getSimpleName());
				// Calling onCreateView by hand builds the list's views so the query answer has
				// somewhere to land; the returned view is not attached anywhere.
				list.onCreateView(LayoutInflater.from(this), null, null);
			}
			return super.getContentResolver();
		}
	}

	@Test
	public void theMoreTabsToolsAreListedAndOpen() {
		// The stored account is removed again by clearAccount at the end of the test.
		AccountUtils.saveAccount(RuntimeEnvironment.getApplication(), "13900005678", "pt", "1001", "1");
		RuntimeEnvironment.getApplication().getSharedPreferences("ui", 0).edit().putBoolean("is_all_new", false).commit();
		ActivityController<YouniActivity> main = Robolectric.buildActivity(YouniActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), YouniActivity.class).putExtra("param_youni_index", 3))
				.setup();
		// 500 ms of main-looper time lets delayed work posted during setup run before the entry is
		// clicked.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		main.get().findViewById(R.id.more_plugin_tools).performClick();
		Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(BaiBaoActivity.class.getName(), open.getComponent().getClassName());
		// The main screen is torn down before the plugin screen is built.
		main.pause().stop().destroy();

		ActivityController<Screen> tools = Robolectric.buildActivity(Screen.class, open).setup();
		ListView list = (ListView) tools.get().findViewById(R.id.plugin_listView);
		// populateItems makes the ListView create its child rows, so getChildAt(0) returns the
		// first row rather than null.
		shadowOf(list).populateItems();
		assertEquals(PluginItem.items.size(), list.getAdapter().getCount());
		assertEquals(tools.get().getString(R.string.plugin_favorites),
				((TextView) list.getChildAt(0).findViewById(R.id.nameTv)).getText().toString());
		// Row 0 is the favorites tool, and its launch is read from the application's shadow.
		list.performItemClick(list.getChildAt(0), 0, 0);
		Intent tool = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(FavoriteActivity.class.getName(), tool.getComponent().getClassName());
		assertEquals(tools.get().getString(R.string.btn_back_plugin), tool.getStringExtra("btn_back_name"));
		tools.pause().stop().destroy();
		AccountUtils.clearAccount(RuntimeEnvironment.getApplication(), false);
	}
}
