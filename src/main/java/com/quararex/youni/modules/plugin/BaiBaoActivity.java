/*
 * Shows the plugin list. It loads plugin rows from the app-promotion content provider on a
 * background query, checks each row against the installed packages, sorts the rows and hands them
 * to an adapter bound to the local-plugin fragment. Two broadcast receivers keep the list current:
 * one for package add, remove and replace, and one for the app's plugin-info and download events.
 * Both route their changes through requestRefresh. While the activity is paused, refreshes are
 * recorded in pendingRefresh and replayed in onResume, and a full reload takes precedence over a
 * plain re-sort.
 */
package com.quararex.youni.modules.plugin;

import android.app.Activity;
import android.content.AsyncQueryHandler;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.quararex.youni.AppContext;
import com.quararex.youni.PreferencesHelper;
import com.quararex.youni.R;
import com.quararex.youni.activities.PluginDetailActivity;
import com.quararex.youni.modules.commons.BaseActivity;
import com.quararex.youni.providers.AppPromotionContracts;
import com.quararex.youni.stats.EventLogger;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class BaiBaoActivity extends BaseActivity {

	/**
	 * Set in onCreate and cleared in onDestroy, so it is non-null only while an activity is alive.
	 */
	public static Activity instance = null;
	/**
	 * True between onResume and onPause. It decides whether a refresh runs now or is deferred, and
	 * whether a finished download installs at once or is only flagged.
	 */
	boolean resumed = false;
	/**
	 * Visible plugins from the last completed query. It stays null until the first query returns
	 * and is replaced as a whole on each result.
	 */
	ArrayList<PluginInfo> plugins;
	/**
	 * The subset of plugins whose isLocal() is true, in natural sort order. The
	 * EXPAND_DATA1_CHANGE handler searches it by package name.
	 */
	ArrayList<PluginInfo> expandedPlugins;

	private Context context;
	private QueryHandler queryHandler;
	private LocalPluginFragment localFragment;
	private PluginAdapter pluginAdapter;
	/**
	 * Number of updatable plugins from the last query, passed to the adapter again when
	 * reload(false) re-sorts without querying.
	 */
	private int activeCount;
	// 0: nothing pending, 1: list refresh pending, 2: full reload pending
	private int pendingRefresh = 0;
	/**
	 * Created once here and appended with every category-1 row on each query result.
	 */
	private ArrayList<PluginInfo> pinnedPlugins;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
						| WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

		setContentView(R.layout.activity_plugin);

		setTitleText(getString(R.string.plugin_tab_tools));

		/* plugin local fragment init */
		final FragmentManager fm = getSupportFragmentManager();
		final FragmentTransaction ft = fm.beginTransaction();

		// The fragment is added empty; onQueryComplete binds the adapter to it once the first
		// query returns.
		localFragment = LocalPluginFragment.newInstance();
		FragmentTransaction ft1 = fm.beginTransaction();
		ft1.add(R.id.local_plugin_fragment, localFragment,
				LocalPluginFragment.class.getSimpleName());
		ft1.commit();

		ft.commit();

		instance = this;
		context = this;
		// The query handler and adapter must exist before reload(true), because the query result
		// uses both.
		queryHandler = new QueryHandler(getContentResolver());
		pinnedPlugins = new ArrayList<PluginInfo>();
		pluginAdapter = new PluginAdapter(this);
		pluginAdapter.setExpanded(true);
		reload(true);

		packageReceiver = new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				onPackageChanged(context, intent);
			}
		};
		IntentFilter packageFilter = new IntentFilter();
		packageFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
		packageFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
		packageFilter.addAction(Intent.ACTION_PACKAGE_REPLACED);
		// Package broadcasts carry a package: URI, so without this data scheme the filter would
		// match none of them.
		packageFilter.addDataScheme("package");
		context.registerReceiver(packageReceiver, packageFilter);

		pluginReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				final String action = intent.getAction();

				if ("com.quararex.youni.ACTION_PLUGIN_INFO_CHANGED".equals(action)) {
					// Provider rows changed, so the cached list is stale and a full requery is
					// needed.
					requestRefresh(true);
				} else if ("com.quararex.youni.ACTION.PLUGIN_DOWNLOAD_START"
						.equals(action)) {
					// If the plugin is already cached, only its download state changes and a
					// re-sort is enough; an unknown key forces a requery.
					final String pkg = intent
							.getStringExtra("download_url");
					final PluginInfo info = PluginUtils2.findPluginByPkg(
							plugins, pkg);
					if (info != null) {
						info.downloadState = 1;
						requestRefresh(false);
					} else
						requestRefresh(true);
				} else if ("com.quararex.youni.ACTION.PLUGIN_DOWNLOAD_FINISHED"
						.equals(action)) {
					final Bundle b = intent.getExtras();
					if (b != null) {
						final String pkg = b
								.getString("download_url");
						final PluginInfo info = PluginUtils2
								.findPluginByPkg(plugins, pkg);
						if (info != null) {
							info.downloadState = 2;
							info.downloadCount++;
							requestRefresh(false);
						}

						// When the list is in the background and no detail screen shows this
						// plugin, the finished download is recorded through the settings API
						// rather than installed immediately.
						if (!resumed && !PluginDetailActivity.isShowingPlugin(pkg)) {
							final String name = b.getString("name");
							final int id = b.getInt("id");
							((AppContext) context.getApplicationContext())
									.getSettingsApi().setFlagged(true, pkg, name, id);
						} else {
							PluginUtils.installPluginApk(context, pkg);
						}
					}
				} else if ("com.quararex.youni.ACTION.PLUGIN_DOWNLOAD_FAIL".equals(action)) {
					// The list is re-sorted first; the extras then decide between recording the
					// failure through the settings API and showing a toast with the plugin name.
					requestRefresh(false);
					final Bundle b = intent.getExtras();
					if (b != null) {
						final String name = b.getString("name");
						final String pkg = b
								.getString("download_url");
						if (!resumed && !PluginDetailActivity.isShowingPlugin(pkg)) {
							final int id = b.getInt("id");
							((AppContext) context.getApplicationContext())
									.getSettingsApi().setStatus(true, pkg, name, id);
						} else {
							Toast.makeText(
									context,
									context.getString(
											R.string.plugin_notify_download_fail,
											name), Toast.LENGTH_SHORT).show();
						}
					}
				} else if ("com.quararex.youni.ACTION_PLUGIN_DOWNLOAD_PROGRESS"
						.equals(action)) {
					requestRefresh(false);
				} else if ("com.quararex.youni.ACTION.PLUGIN_DOWNLOAD_PAUSE"
						.equals(action)) {
					requestRefresh(false);
				} else if ("com.quararex.youni.ACTION_PLUGIN_EXPAND_DATA1_CHANGE"
						.equals(action)) {
					String packageName = intent
							.getStringExtra("plugin_pkg_name");
					// Only the first expanded plugin with a matching package name is cleared; an
					// empty name or no match leaves the list untouched.
					PluginInfo itemToRefresh = null;
					final ArrayList<PluginInfo> expandedPlugins = BaiBaoActivity.this.expandedPlugins;
					if (packageName != null && packageName.length() != 0
							&& expandedPlugins != null) {
						final int count = expandedPlugins.size();
						for (int i = 0; i < count; i++) {
							final PluginInfo info = expandedPlugins.get(i);
							if (info != null
									&& info.packageName.equals(packageName)) {
								itemToRefresh = info;
								break;
							}
						}
					}
					if (itemToRefresh != null) {
						itemToRefresh.extraData1 = 0;
						requestRefresh(false);
					}
				}
			}
		};
		IntentFilter pluginFilter = new IntentFilter();
		pluginFilter.addAction("com.quararex.youni.ACTION_PLUGIN_INFO_CHANGED");
		pluginFilter.addAction("com.quararex.youni.ACTION_PLUGIN_DOWNLOAD_PROGRESS");
		pluginFilter.addAction("com.quararex.youni.ACTION.PLUGIN_DOWNLOAD_START");
		pluginFilter.addAction("com.quararex.youni.ACTION.PLUGIN_DOWNLOAD_FINISHED");
		pluginFilter.addAction("com.quararex.youni.ACTION.PLUGIN_DOWNLOAD_FAIL");
		pluginFilter.addAction("com.quararex.youni.ACTION.PLUGIN_DOWNLOAD_PAUSE");
		pluginFilter.addAction("com.quararex.youni.ACTION_PLUGIN_EXPAND_DATA1_CHANGE");
		// download notices come only from the app's own PluginDownloadManager
		if (Build.VERSION.SDK_INT >= 33) {
			// Context.RECEIVER_NOT_EXPORTED exists from API 33, so older releases use the
			// two-argument form.
			registerReceiver(pluginReceiver, pluginFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(pluginReceiver, pluginFilter);
		}

		handleClickIntent(getIntent());
	}

	@Override
	protected void onResume() {
		super.onResume();
		resumed = true;
		// A pending full reload (2) wins over a re-sort (1), because requestRefresh never lowers 2
		// to 1.
		if (pendingRefresh == 2) {
			pendingRefresh = 0;
			reload(true);
		} else if (pendingRefresh == 1) {
			pendingRefresh = 0;
			reload(false);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		resumed = false;
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		handleClickIntent(getIntent());
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		resumed = false;
		instance = null;
		PreferencesHelper.unregisterActivity(this);
		// Both receivers are registered in onCreate, and each must be unregistered exactly once
		// here.
		unregisterReceiver(packageReceiver);
		unregisterReceiver(pluginReceiver);
	}

	/**
	 * With true, it starts the asynchronous token-1 query for position 1, and the result arrives
	 * in onQueryComplete. With false, it synchronously re-sorts the cached list and pushes it with
	 * the stored activeCount.
	 */
	public final void reload(boolean reloadData) {
		if (reloadData) {
			queryHandler.startQuery(1, null,
					AppPromotionContracts.AppPromotionTable.uri, PluginInfo.PROJECTION,
					PluginInfo.buildPositionSelection(1), null, null);
		} else {
			// the first query has not completed yet
			if (plugins == null)
				return;
			sortPlugins(plugins);
			pluginAdapter.setPlugins(plugins, activeCount);
		}
	}

	/**
	 * When resumed, it runs the refresh now and drops any pending one. When paused, it only
	 * records the request. For example, requestRefresh(true) followed by requestRefresh(false)
	 * while paused leaves pendingRefresh at 2, so onResume calls reload(true).
	 */
	final void requestRefresh(boolean reloadData) {
		if (resumed) {
			if (pendingRefresh != 0) {
				pendingRefresh = 0;
			}
			reload(reloadData);
		} else {
			if (reloadData) {
				if (pendingRefresh != 2)
					pendingRefresh = 2;
			} else {
				if (pendingRefresh == 0)
					if (pendingRefresh != 1)
						pendingRefresh = 1;
			}
		}
	}

	/**
	 * AsyncQueryHandler runs the query on a worker thread and calls onQueryComplete on the thread
	 * that created it, which here is the main thread from onCreate.
	 */
	private final class QueryHandler extends AsyncQueryHandler {

		public QueryHandler(ContentResolver cr) {
			super(cr);
		}

		@Override
		protected final void onQueryComplete(int token, Object cookie, Cursor cursor) {
			if (token == 1) {
				final Context context = BaiBaoActivity.this.context;
				// Results go into fresh lists, which replace the fields only after the cursor is
				// fully read.
				final ArrayList<PluginInfo> plugins = new ArrayList<PluginInfo>();
				final ArrayList<PluginInfo> expandedPlugins = new ArrayList<PluginInfo>();
				int busyCount = 0;
				int visiableCount = 0;
				if (cursor != null) {
					try {
						final PackageManager pm = context.getPackageManager();
						while (cursor.moveToNext()) {
							final PluginInfo info = new PluginInfo();
							info.readFromCursor(cursor);
							info.installSource = PluginUtils.getInstallStatus(
									context, pm, info.packageName,
									info.versionCode);
							// A row is kept if it is not installed (status 0) or is marked
							// install-visible; other installed rows are skipped entirely and
							// counted nowhere.
							if (info.installSource == 0
									|| info.isInstallVisible) {
								plugins.add(info);
								if (info.installSource != 1)
									info.performAction(context);
							} else {
								continue;
							}

							if (visiableCount == 0
									&& info.installSource != 0)
								visiableCount = 1;
							if (info.isLocal()) {
								expandedPlugins.add(info);
								info.prepareExpand();
							}
							if (info.canUpdate()) {
								busyCount++;
							}
							if (info.category == 1)
								pinnedPlugins.add(info);
						}
					} finally {
						cursor.close();
					}
				}
				// The field is assigned before sorting, but sortPlugins sorts in place, so the
				// field ends up sorted too.
				BaiBaoActivity.this.plugins = plugins;
				sortPlugins(plugins);
				Collections.sort(expandedPlugins);
				BaiBaoActivity.this.expandedPlugins = expandedPlugins;
				pluginAdapter.setPlugins(plugins, busyCount);
				
				// Stored so that later reload(false) calls pass the same updatable count to the
				// adapter.
				activeCount = busyCount;
				localFragment.bindAdapter(pluginAdapter);
			}
		}

	}

	private BroadcastReceiver packageReceiver;

	/**
	 * It re-checks every cached plugin's install status instead of only the package named in the
	 * intent.
	 */
	public final void onPackageChanged(Context context, Intent intent) {
		final String action = intent.getAction();
		if (Intent.ACTION_PACKAGE_ADDED.equals(action)
				|| Intent.ACTION_PACKAGE_REMOVED.equals(action)
				|| Intent.ACTION_PACKAGE_REPLACED.equals(action)) {
			final ArrayList<PluginInfo> plugins = this.plugins;
			if (plugins == null || plugins.size() == 0)
				return;
			final PackageManager pm = context.getPackageManager();
			final int count = plugins.size();
			// For each plugin that was installed and now reports status 0, it resets the status
			// and deletes its downloaded APK from pluginDir. A recommended plugin is re-acted on
			// and only needs a re-sort. Any other plugin triggers one full reload.
			if (Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
				final ArrayList<PluginInfo> recommended = new ArrayList<PluginInfo>();
				boolean needRefresh = false;
				for (int i = 0; i < count; i++) {
					final PluginInfo info = plugins.get(i);
					if (info.installSource == 0)
						continue;
					final int installStatus = PluginUtils.getInstallStatus(
							context, pm, info.packageName, info.versionCode);
					if (installStatus != 0)
						continue;
					info.installSource = installStatus;
					final File file = new File(PluginDownloadManager.pluginDir,
							PluginDownloadManager.getFileName(info.downloadUrl));
					boolean sdDeleted = true;
					if (file.exists()) {
						sdDeleted = file.delete();
					}
					// Once a full reload is pending, later plugins still get their status reset
					// and file deleted, but the recommended handling is skipped.
					if (!sdDeleted || needRefresh)
						continue;
					if (info.isRecommended) {
						info.performAction(context);
						recommended.add(info);
						continue;
					}
					needRefresh = true;
				}
				if (needRefresh) {
					requestRefresh(true);
				} else if (recommended.size() > 0) {
					requestRefresh(false);
				}
			} else {
				// A plugin that newly reports status 1 is logged as p_installed if it was 0
				// before, or as p_updated otherwise. Any change triggers a re-sort.
				boolean needRefresh = false;
				for (int i = 0; i < count; i++) {
					final PluginInfo info = plugins.get(i);
					final int oldInstallSource = info.installSource;
					if (oldInstallSource == 1)
						continue;
					int installStatus = PluginUtils.getInstallStatus(context,
							pm, info.packageName, info.versionCode);
					if (installStatus != 1)
						continue;
					info.installSource = installStatus;
					if (!needRefresh)
						needRefresh = true;
					if (oldInstallSource == 0) {
						EventLogger.logEvent(context, "p_installed", new StringBuilder(String.valueOf(info.appId)).toString());
					} else {
						EventLogger.logEvent(context, "p_updated", new StringBuilder(String.valueOf(info.appId)).toString());
					}
				}
				if (needRefresh)
					requestRefresh(false);
			}
		}
	}

	private BroadcastReceiver pluginReceiver;

	/**
	 * Updatable plugins come first, then those not at installSource 1, then ascending orderNum.
	 * For example: A is updatable; B has source 1 and order 1; C has source 0 and order 5. Neither
	 * B nor C is updatable, so the result is A, C, B.
	 */
	private void sortPlugins(ArrayList<PluginInfo> list) {
		Collections.sort(list, new Comparator() {
			@Override
			public int compare(Object object, Object object2) {
				PluginInfo info1 = (PluginInfo) object;
				PluginInfo info2 = (PluginInfo) object2;
				if (info1.canUpdate() && !info2.canUpdate()) {
					return -1;
				}
				if (!info1.canUpdate() && info2.canUpdate()) {
					return 1;
				}
				if ((info1.installSource == 1) && (info2.installSource != 1)) {
					return 1;
				}
				if ((info1.installSource != 1) && (info2.installSource == 1)) {
					return -1;
				}
				return info1.orderNum - info2.orderNum;
			}
		});
	}

	private static void handleClickIntent(Intent intent) {
		if (intent != null) {
			String pluginString = intent
					.getStringExtra("click_plugin_key");
			if (pluginString != null && pluginString.length() != 0) {
			}
		}
	}
}
