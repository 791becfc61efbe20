/*
 * Shows a paged grid of plugin cells: first the fixed built-in items, then the database plugins
 * for which isLocal() is true, then one "more" cell that opens the full list. onCreate works out
 * the grid size from the display, lays out the built-in items, registers two broadcast receivers
 * and starts an asynchronous query. When the query finishes, the plugin cells are appended after
 * the built-in ones. Every cell view is tagged with its model object. bindCellView draws a cell
 * from that tag, and the receivers, click handlers and context menu find cells again through
 * findViewWithTag. Grid rebuilds and lookups share lock, and the pending URL and package fields
 * are read and cleared once, after each query completes.
 */
package com.quararex.youni.activities;

import android.app.Activity;
import android.content.AsyncQueryHandler;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quararex.youni.ActivityStack;
import com.quararex.youni.AppContext;
import com.quararex.youni.R;
import com.quararex.youni.modules.DragableSpace;
import com.quararex.youni.modules.plugin.BitmapLoader;
import com.quararex.youni.modules.plugin.CellLayout;
import com.quararex.youni.modules.plugin.PluginBase;
import com.quararex.youni.modules.plugin.PluginDownloadManager;
import com.quararex.youni.modules.plugin.PluginInfo;
import com.quararex.youni.modules.plugin.PluginItem;
import com.quararex.youni.modules.plugin.PluginUtils;
import com.quararex.youni.modules.topbackground.TopBackgroundManager;
import com.quararex.youni.providers.AppPromotionContracts;
import com.quararex.youni.stats.EventLogger;
import com.quararex.youni.utils.ViewUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

public class PluginActivity extends Activity implements View.OnClickListener,
		DragableSpace.OnPageChangeListener {
	/**
	 * Set in onCreate and cleared in onDestroy, so it is null whenever no instance is between
	 * those two calls.
	 */
	public static PluginActivity instance = null;
	
	/**
	 * Both receivers are registered in onCreate and unregistered in onDestroy, so they only
	 * deliver while the activity exists.
	 */
	private BroadcastReceiver pluginReceiver;
	private BroadcastReceiver packageReceiver;
	/**
	 * Each child is a CellLayout screen, and a cell's screen index equals its page number. Cells
	 * are found by their tag object, not by id.
	 */
	DragableSpace workspace;
	/**
	 * Holds one dot per page, and only once there is more than one page. A dot's index matches its
	 * screen index in workspace.
	 */
	private ViewGroup dots;
	
	/**
	 * Sorted subset of the query rows for which isLocal() is true. Each query replaces the whole
	 * list rather than editing it. Lookups by URL or package name scan only this list, so a plugin
	 * outside it never gets a matching cell.
	 */
	ArrayList<PluginInfo> visiblePlugins = null;
	/**
	 * Every row from the last query that returned at least one row. It is passed whole to
	 * PluginListActivity and cleared in onDestroy.
	 */
	private ArrayList<PluginInfo> allPlugins;
	/**
	 * Number of plugins whose canUpdate() is true. updateNewBadge reads it to decide on the badge
	 * of the "more" cell.
	 */
	private int newPluginCount;
	/**
	 * Created once and reused across reloads so that findViewWithTag(moreItem) keeps finding the
	 * "more" cell. bindCellView treats any tag that is neither a PluginItem nor a PluginInfo as
	 * this cell.
	 */
	private PluginBase moreItem;
	
	/**
	 * Runs only queries with token 1. onQueryComplete ignores other tokens, and onDestroy cancels
	 * token 1.
	 */
	private PluginQueryHandler queryHandler;
	
	/**
	 * cellsPerPage is columns times rows. It is the divisor that layoutCells uses to split a flat
	 * item index into a page and a slot.
	 */
	private int cellColumns, cellRows, cellsPerPage;
	private int cellWidth, cellHeight;
	private int contentTop, contentBottom;
	private int paddingLeft, paddingRight, paddingTop, paddingBottom;
	private int statusBarHeight;
	private int minXGap, minYGap;
	
	/**
	 * lock serialises changes to the workspace children with the lookups that walk them.
	 * pendingLock guards the three pending fields below.
	 */
	private Object lock = new Object();
	private Object pendingLock = new Object();
	/**
	 * Each pending value is consumed once, after the next query completes: its cell is found,
	 * scrolled to and clicked, and the field is set back to null.
	 */
	private String pendingDownloadUrl;
	private String pendingRetryUrl;
	private String pendingPackageName;
	
	/**
	 * True only between onResume and onPause. The download receiver uses it to choose between
	 * acting at once and recording the event through the settings API.
	 */
	boolean resumed = false;
	
	private int orientation;
	
	/**
	 * Static so the page survives the activity being recreated. It is saved by reloadPlugins and
	 * onDestroy and restored, clamped, by layoutCells.
	 */
	private static int currentScreen = 0;
	/**
	 * The value -1 means the preference has not been read yet. After the first read it caches the
	 * last click time of the "more" cell.
	 */
	private static long lastAddClickTime = -1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		ActivityStack.registerActivity(this);
		setContentView(R.layout.plugin);
		orientation = this.getResources().getConfiguration().orientation;
		
		// get layout dimensions
		Resources res = this.getResources();
		// getDimension returns pixels as a float, and the cast truncates them to whole pixels.
		cellWidth = (int) res.getDimension(R.dimen.plugin_cell_width);
		cellHeight = (int) res.getDimension(R.dimen.plugin_cell_height);
		contentTop = (int) res.getDimension(R.dimen.plugin_top);
		contentBottom = (int) res.getDimension(R.dimen.plugin_bottom);
		paddingLeft = (int) res.getDimension(R.dimen.plugin_padding_left);
		paddingRight = (int) res.getDimension(R.dimen.plugin_padding_right);
		paddingTop = (int) res.getDimension(R.dimen.plugin_padding_top);
		paddingBottom = (int) res.getDimension(R.dimen.plugin_padding_bottom);
		minXGap = (int)res.getDimension(R.dimen.plugin_x_min_gap);
		minYGap = (int)res.getDimension(R.dimen.plugin_y_min_gap);
		statusBarHeight = (int) res.getDimension(R.dimen.plugin_status_bar_height);
	
		// calculate cell number
		Display display = getWindowManager().getDefaultDisplay();
		int freeX = display.getWidth() - paddingLeft - paddingRight;
		// Vertical space left after the status bar, the top and bottom content areas and the
		// vertical paddings.
		int freeY = display.getHeight() - statusBarHeight - contentTop
				- contentBottom - paddingTop - paddingBottom;
		// If the leftover space spread between cells is smaller than the minimum gap, the count
		// drops by one, and only once. Example: freeX 460 and cellWidth 100 give 4 columns with 60
		// left over, so the gap is 60/3 = 20. With minXGap 24 that is too small, so 3 columns are
		// kept. The columns > 1 test keeps the division away from zero.
		int columns = freeX / cellWidth;
		if ((columns > 1) && ((freeX - columns*cellWidth)/(columns-1)) < minXGap) {
			columns = columns - 1;
		}
		int rows = freeY / cellHeight;
		// Same one-step reduction for rows, using the vertical gap.
		if ((rows > 1) && ((freeY - rows*cellHeight)/(rows-1)) < minYGap) {
			rows = rows - 1;
		}
		this.cellColumns = columns;
		this.cellRows = rows;
		this.cellsPerPage = columns * rows;
		
		ViewUtils.applyBackground(this, findViewById(R.id.content_view), R.drawable.plugin_bg_png);
			
		// layout cells
		workspace = (DragableSpace) findViewById(R.id.workspace);
		dots = (ViewGroup) findViewById(R.id.dots);
		// The built-in items are laid out right away, starting at index 0, so the grid has content
		// before the query returns. Plugin cells are later placed after them.
		layoutCells(PluginItem.items, 0);
		
		// The workspace supplies a CellLayout.TouchInfo as menu info, and getPluginFromMenuInfo
		// relies on that.
		registerForContextMenu(workspace);
		
		// register package install/uninstall
		packageReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				final String action = intent.getAction();
				if (Intent.ACTION_PACKAGE_ADDED.equals(action)
						|| Intent.ACTION_PACKAGE_REMOVED.equals(action)
						|| Intent.ACTION_PACKAGE_REPLACED.equals(action)) {
					// Reads the field into a local once, so a query completing during the loop
					// cannot swap the list being iterated.
					final ArrayList<PluginInfo> visiblePlugins = PluginActivity.this.visiblePlugins;
					if (visiblePlugins == null || visiblePlugins.size() == 0) {
						return;
					}
					
					final PackageManager packageManager = getPackageManager();
					final int count = visiblePlugins.size();
					// On removal, only plugins with a nonzero installSource are checked again.
					// Those whose status becomes 0 get their downloaded apk file deleted, if it
					// exists.
					if (Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
						boolean needReloadPlugins = false;
						final ArrayList<PluginInfo> updatedPlugins = new ArrayList<PluginInfo>();
						for (int i = 0; i < count; i++) {
							PluginInfo pluginInfo = visiblePlugins.get(i);
							if (pluginInfo.installSource == 0) {
								continue;
							}
							
							int installSource = PluginUtils.getInstallStatus(
									PluginActivity.this, packageManager, pluginInfo.packageName,
									pluginInfo.versionCode);
							if (installSource == 0) {
								// change install source
								pluginInfo.installSource = installSource;
								// delete install package if any
								File installFile = new File(PluginDownloadManager.pluginDir, 
										PluginDownloadManager.getFileName(pluginInfo.downloadUrl));
								boolean deleted = true;
								if (installFile.exists()) {
									deleted = installFile.delete();
								}
								// If the file could not be deleted, the cell is left as it is.
								// Once a reload is pending, later plugins are only updated in
								// their fields, because the reload rebuilds every cell anyway.
								// Recommended plugins are refreshed through performAction and
								// redrawn in place. Any other plugin forces a full reload.
								if (deleted && !needReloadPlugins) {
									if (pluginInfo.isRecommended) {
										pluginInfo.performAction(PluginActivity.this);
										updatedPlugins.add(pluginInfo);
									} else {
										needReloadPlugins = true;
									}
								}
							}
						}
						
						if (needReloadPlugins) {
							reloadPlugins();
							return;
						}
						if (updatedPlugins.size() > 0) {
							for (int i = 0; i < updatedPlugins.size(); i++) {
								PluginInfo pluginInfo = updatedPlugins.get(i);
								View view = workspace.findViewWithTag(pluginInfo);
								bindCellView(view);
							}
						}
						
					} else {
						// On add or replace, only plugins whose installSource is not already 1 are
						// checked again. A plugin that now reports 1 is redrawn in place, with no
						// reload.
						for (int i = 0; i < count; i++) {
							PluginInfo pluginInfo = visiblePlugins.get(i);
							if (pluginInfo.installSource == 1) {
								continue;
							}
						
							int installSource = PluginUtils.getInstallStatus(
									PluginActivity.this, packageManager, pluginInfo.packageName,
									pluginInfo.versionCode);
							if (installSource == 1) {
								// change install source
								pluginInfo.installSource = installSource;
								View view = workspace.findViewWithTag(pluginInfo);
								bindCellView(view);
							} 
						}
					}
				}
			}
		};
		IntentFilter packageFilter = new IntentFilter();
		packageFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
		packageFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
		packageFilter.addAction(Intent.ACTION_PACKAGE_REPLACED);
		// Package broadcasts carry a "package:" data URI. Without this scheme the filter would
		// match none of them.
		packageFilter.addDataScheme("package");
		registerReceiver(packageReceiver, packageFilter);
		
		// register receiver
		pluginReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				if ("com.quararex.youni.ACTION_PLUGIN_INFO_CHANGED".equals(action)) {
					// reload all plugins
					reloadPlugins();
					
				} else if ("com.quararex.youni.ACTION.PLUGIN_DOWNLOAD_START".equals(action)) {
					// update pending status
					if (!handleDownloadIntent(intent)) {
						// reload all plugins
						reloadPlugins();
					}
					
				} else if ("com.quararex.youni.ACTION.PLUGIN_DOWNLOAD_FINISHED".equals(action)) {
					// Once the cell is updated, the apk is installed at once if this screen is
					// resumed or the detail screen is showing that plugin. Otherwise the URL, name
					// and id are handed to the settings API for later.
					handleDownloadIntent(intent);
					Bundle bundle = intent.getExtras();
					if (bundle != null) {
						String downloadUrl = bundle.getString("download_url");
						if (resumed || PluginDetailActivity.isShowingPlugin(downloadUrl)) {
							PluginUtils.installPluginApk(PluginActivity.this, downloadUrl);
						} else {
							String title = bundle.getString("name");
							int appId = bundle.getInt("id");
							AppContext app = (AppContext)getApplication();
							app.getSettingsApi().setFlagged(true, downloadUrl, title, appId);
						}
					}
					
				} else if ("com.quararex.youni.ACTION.PLUGIN_DOWNLOAD_FAIL".equals(action)) {
					// A failure shows a toast in the same two visible cases. Otherwise it is
					// passed to the settings API with setStatus.
					handleDownloadIntent(intent);
					Bundle bundle = intent.getExtras();
					if (bundle != null) {
						String title = bundle.getString("name");
						String downloadUrl = bundle.getString("download_url");
						if (resumed || PluginDetailActivity.isShowingPlugin(downloadUrl)) {
							Toast.makeText(context, context.getString(R.string.plugin_notify_download_fail, title), 
									Toast.LENGTH_SHORT).show();
						} else {
							
							int appId = bundle.getInt("id");
							AppContext app = (AppContext)getApplication();
							app.getSettingsApi().setStatus(true, downloadUrl, title, appId);
						}
					}
				} else if ("com.quararex.youni.ACTION_PLUGIN_DOWNLOAD_PROGRESS".equals(action)) {
					// update download progress
					handleDownloadIntent(intent);
					
				} else if ("com.quararex.youni.ACTION.PLUGIN_DOWNLOAD_PAUSE".equals(action)) {
					// show pause view
					handleDownloadIntent(intent);
					
				} else if ("com.quararex.youni.ACTION_PLUGIN_EXPAND_DATA1_CHANGE".equals(action)) {
					// update effect
					handleDownloadIntent(intent);
				}
			}
		};
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.quararex.youni.ACTION_PLUGIN_INFO_CHANGED");
		filter.addAction("com.quararex.youni.ACTION_PLUGIN_DOWNLOAD_PROGRESS");
		filter.addAction("com.quararex.youni.ACTION.PLUGIN_DOWNLOAD_START");
		filter.addAction("com.quararex.youni.ACTION.PLUGIN_DOWNLOAD_FINISHED");
		filter.addAction("com.quararex.youni.ACTION.PLUGIN_DOWNLOAD_FAIL");
		filter.addAction("com.quararex.youni.ACTION.PLUGIN_DOWNLOAD_PAUSE");
		filter.addAction("com.quararex.youni.ACTION_PLUGIN_EXPAND_DATA1_CHANGE");
		// download notices come only from the app's own PluginDownloadManager
		if (Build.VERSION.SDK_INT >= 33) {
			// The flag argument exists from API 33. Earlier versions use the two-argument
			// registerReceiver.
			registerReceiver(pluginReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(pluginReceiver, filter);
		}
		
		// load from database
		queryHandler = new PluginQueryHandler(getContentResolver());
		// The first load. Its result arrives in PluginQueryHandler.onQueryComplete, which appends
		// the plugin cells.
		queryHandler.startQuery(1, null, AppPromotionContracts.AppPromotionTable.uri,
				PluginInfo.PROJECTION, null, null, null);
		
		findViewById(R.id.tab_title);
		
		TopBackgroundManager.prepare();
	}
	
	/**
	 * Saves the current page, clears all screens and dots, and lays out the built-in items again
	 * so the grid is not empty while the new query runs. Plugin cells are appended when that query
	 * completes.
	 */
	final void reloadPlugins() {
		synchronized (lock) {
			currentScreen = workspace.getCurrentScreen();
			workspace.removeAllViews();
			dots.removeAllViews();
			layoutCells(PluginItem.items, 0);
		}
		queryHandler.startQuery(1, null, AppPromotionContracts.AppPromotionTable.uri,
				PluginInfo.PROJECTION, null, null, null);
	}
	
	/**
	 * handle plugin related to this download intent
	 * @return false if no plugin view matches the intent
	 */
	private boolean handleDownloadIntent(Intent intent) {
		// Looks the cell up by package name first and falls back to the download URL when the name
		// is missing or matches no cell. The start action sets downloadState to 1. The finish
		// action sets it to 2 and adds one to downloadCount. The other actions only redraw, and
		// bindCellView reads the current progress as it draws. The method returns false only when
		// the activity is not finishing and no cell matched.
		if (!isFinishing()) {
			View view = null;
			String pkgName = intent.getStringExtra("plugin_pkg_name");
			if (pkgName != null && pkgName.length() > 0) {
				view = findViewByPackageName(pkgName);
				if (view == null) {
					String downloadUrl = intent.getStringExtra("download_url");
					if (downloadUrl != null && downloadUrl.length() > 0) {
						view = findViewByDownloadUrl(downloadUrl);
					}
				}
			} else {
				String downloadUrl = intent.getStringExtra("download_url");
				if (downloadUrl != null && downloadUrl.length() > 0) {
					view = findViewByDownloadUrl(downloadUrl);
				}
			}
			if (view == null) {
				return false;
			}
			Object tag = view.getTag();
			if (tag instanceof PluginInfo) {
				PluginInfo pluginInfo = (PluginInfo) tag;
				String action = intent.getAction();
				if ("com.quararex.youni.ACTION.PLUGIN_DOWNLOAD_START".equals(action)) {
					pluginInfo.downloadState = 1;
				} else if ("com.quararex.youni.ACTION.PLUGIN_DOWNLOAD_FINISHED".equals(action)) {
					pluginInfo.downloadState = 2;
					pluginInfo.downloadCount++;
				} else if ("com.quararex.youni.ACTION_PLUGIN_EXPAND_DATA1_CHANGE".equals(action)) {
					// clear expand_data1 flag
					pluginInfo.extraData1 = 0;
				}
				bindCellView(view);
			}
			return true;
		} 
		
		return true;
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}

	/**
	 * Runs performAction on every plugin and counts those that can update. The loop stops at the
	 * first plugin that is still in visiblePlugins but no longer isLocal(), and a full reload
	 * follows.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		
		ArrayList<PluginInfo> allPlugins = this.allPlugins;
		if (allPlugins == null || allPlugins.size() == 0) return;
		
		boolean needReloadingPlugins = false;
		int count = allPlugins.size();
		int newPluginCount = 0;
		int i;
		for (i = 0; i < count; i++) {
			PluginInfo pluginInfo = allPlugins.get(i);
			pluginInfo.performAction(this);
			
			if (pluginInfo.canUpdate()) {
				newPluginCount++;
			}
			if (visiblePlugins.contains(pluginInfo) && !pluginInfo.isLocal()) {
				needReloadingPlugins = true;
				break;
			}
		}
		// The count and the badge are stored only when the loop ran to the end. After a break, the
		// reload's query recomputes the count.
		if (i == count) {
			this.newPluginCount = newPluginCount;
			updateNewBadge(null);
		}
			
		if (needReloadingPlugins) {
			reloadPlugins();
		}
		
	}
	
	/**
	 * A null argument means the badge inside the "more" cell, found through its tag. The badge
	 * shows only when newPluginCount is above zero and the last click on that cell is more than
	 * seven days old. A cell never clicked reads 0 from the preference, so its badge shows.
	 */
	private void updateNewBadge(ImageView view) {
		if (view == null) {
			// update the new badge of add-button
			View addBtn = workspace.findViewWithTag(moreItem);
			if (addBtn == null) return;
			view = (ImageView)addBtn.findViewById(R.id.newIv);
			if (view == null) return;
		}
		if (newPluginCount > 0) {
			if (lastAddClickTime == -1) {
				SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
				lastAddClickTime = preferences.getLong("plugin_add_click_last_time", 0);
			}
			// 7*24*60*60*1000 is 604,800,000 milliseconds, which still fits in an int, so the
			// product does not overflow.
			if (System.currentTimeMillis() - lastAddClickTime > 7*24*60*60*1000) {
				view.setVisibility(View.VISIBLE);
			} else {
				view.setVisibility(View.GONE);
			}
		} else {
			view.setVisibility(View.GONE);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		resumed = true;
	
	}

	@Override
	protected void onPause() {
		super.onPause();
		
		resumed = false;
	}

	@Override
	protected void onStop() {
		super.onStop();
		
	}

	@Override
	protected void onDestroy() {
		// Receivers are unregistered and token-1 work is cancelled before the views are dropped,
		// so no callback or query result arrives after workspace is set to null. removeMessages(1)
		// works because AsyncQueryHandler uses the token as the message code.
		super.onDestroy();
		ActivityStack.unregisterActivity(this);
		
		resumed = false;
		
		instance = null;
		
		unregisterReceiver(packageReceiver);
		unregisterReceiver(pluginReceiver);
		unregisterForContextMenu(workspace);
		queryHandler.cancelOperation(1);
		queryHandler.removeMessages(1);
		// Saved in the static field so the next onCreate opens on the same page.
		currentScreen = workspace.getCurrentScreen();
		workspace.removeAllViews();
		workspace = null;
	
		if (allPlugins != null) {
			allPlugins.clear();
			allPlugins = null;
		}
	}
	
	@Override
	public final void onPageChanged(int page) {
		int count = dots.getChildCount();
		for (int i = 0; i < count; i++) {
			if (page == i) {
				dots.getChildAt(i).setSelected(true);
			} else {
				dots.getChildAt(i).setSelected(false);
			}
		}
	}
	
	@Override
	public void onClick(View view) {
		// The listener sits on the inner icon layout, so the model object is read from the tag of
		// its parent cell.
		Object tag = ((ViewGroup) view.getParent()).getTag();
		if (tag == null) return;
		if (tag instanceof PluginItem) {
			PluginItem item = (PluginItem) tag;
			
			Intent intent = new Intent(this, item.activityClass);
			intent.putExtra("btn_back_name", getString(R.string.btn_back_plugin));
			this.startActivity(intent);

			EventLogger.logEvent(getApplicationContext(), "p_local_click", item.type + "" );
			
			// Clears the "new" flag and redraws only that cell, so its badge disappears.
			if (item.isMsgStatsNew(this)) {
				item.clearMsgStatsNew(this);
				// update badge only
				View v = workspace.findViewWithTag(item);
				if (v != null) {
					bindCellView(v);
				}
			}
		} else if (tag instanceof PluginInfo) {
			handlePluginClick((PluginInfo)tag);
		
		} else {
			// Any other tag is the "more" cell. It opens the list screen and passes the full
			// plugin list as a serializable extra.
			Intent intent = new Intent(this, PluginListActivity.class);
			Bundle bundle = new Bundle();
			bundle.putSerializable("apk_plugin_list", allPlugins);
			intent.putExtra("btn_back_name", getString(R.string.btn_back_plugin));
			intent.putExtras(bundle);
			startActivity(intent);
			
			EventLogger.logEvent(getApplicationContext(), "p_click_add",null);
			
			ImageView newIv = (ImageView)((ViewGroup) view.getParent()).findViewById(R.id.newIv);
			// The click time is recorded only while the badge is showing. Later badge checks then
			// keep it hidden for seven days.
			if (newIv.getVisibility() == View.VISIBLE) {
				SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
				preferences.edit().putLong("plugin_add_click_last_time", System.currentTimeMillis()).commit();
				lastAddClickTime = System.currentTimeMillis();
			}
		}
	}
	
	/**
	 * A plugin whose installSource is neither 0 nor 2 is launched. Otherwise downloadState decides
	 * the action. At 0, source 0 opens the detail screen and source 2 launches the plugin. At 2,
	 * the downloaded apk is installed. Any other state pauses an active download or resumes a
	 * stopped one. After that, an extraData1 of 1 is cleared in the database.
	 */
	private void handlePluginClick(PluginInfo item) {
		EventLogger.logEvent(getApplicationContext(), "p_apk_click", item.appId + "" );
		
		String downloadUrl = item.downloadUrl;
		int installSource = item.installSource;
		
		if (installSource != 0 && installSource != 2) {
			// installed plugin
			boolean launched = PluginUtils.launchPlugin(this, item.packageName, item.category2);
			if (launched) {
				EventLogger.logEvent(getApplicationContext(), "p_i_into", item.appId + "");
			}
		
		} else {
			if (item.downloadState == 0) {
				if (installSource == 0) {
					// start detail activity
					Intent intent = new Intent(this, PluginDetailActivity.class);
					intent.putExtra("apk_plugin", item);
					intent.putExtra("btn_back_name", getString(R.string.btn_back_plugin));
					startActivity(intent);
				} else if (installSource == 2) {
					boolean launched = PluginUtils.launchPlugin(this, item.packageName, item.category2);
					if (launched) {
						EventLogger.logEvent(getApplicationContext(), "p_u_into", item.appId + "");
					}
				}
				
			} else if (item.downloadState == 2) {
				// invoke installation
				PluginUtils.installPluginApk(this, downloadUrl);
				
			} else {
				PluginDownloadManager pdm = PluginDownloadManager.getInstance();
				// download is in progress
				if (pdm.isDownloading(downloadUrl)) {
					// pause download
					pdm.cancelDownload(downloadUrl);
					
				} else {
					// resume download
					pdm.startDownload(this, item);
				}
			}
		}

		// change expand_data1 in db
		if (item.extraData1 == 1) {
			ContentValues values = new ContentValues();
			values.put("e_d1", 0);
			ContentResolver resolver = getContentResolver();
			// The selection is built from the numeric id. The in-memory flag and the cell change
			// only if at least one row was actually updated.
			int modified = resolver.update(AppPromotionContracts.AppPromotionTable.uri, values, "_id = " + item.id, null);
			if (modified > 0) {
				item.extraData1 = 0;
				View view = workspace.findViewWithTag(item);
				if (view != null) {
					bindCellView(view);
				}
			}
		}
	}
	
	/**
	 * Places items at flat indices start through start+count-1, across pages. Example: start 5,
	 * count 8 and cellsPerPage 12 give (5+8-1)/12+1 = 2 pages. With start 0 and count 0, -1/12
	 * truncates to 0, so one page is still made. Screens and dots are only ever added here.
	 * reloadPlugins clears them first.
	 */
	private void layoutCells(final ArrayList<? extends PluginBase> items, final int start) {
		int count = items.size();
		int pages = (start + count - 1) / cellsPerPage + 1;

		synchronized (lock) {
			// clear page listener
			workspace.setOnPageChangeListener(null);
			
			// set new number of screens
			int oldPages = workspace.getChildCount();
			if (oldPages < pages) {
				for (int i = oldPages; i < pages; i++) {
					final CellLayout screen = (CellLayout) getLayoutInflater()
							.inflate(R.layout.plugin_screen, null);
					screen.setupGrid(cellColumns, cellRows, cellWidth, cellHeight);
					workspace.addView(screen);
				}
			}
			// Clamps the saved page to the last page that exists. Example: a saved page 3 with 2
			// pages shows page 1.
			if (currentScreen > pages - 1) {
				workspace.setCurrentScreen(pages - 1);
			} else {
				workspace.setCurrentScreen(currentScreen);
			}
			
			// layout cells
			for (int i = 0; i < count; i++) {
				// calculate position on workspace
				int k = (i + start) / cellsPerPage;
				int j = (i + start) % cellsPerPage;
				int x = j % cellColumns;
				int y = j / cellColumns;

				// bind view
				PluginBase item = items.get(i);
				// inflate cell layout
				final View cell = getLayoutInflater().inflate(
						R.layout.plugin_cell, null);
				// Lookups call findViewWithTag with this same object, so a cell can only be found
				// again through the very model instance set here.
				cell.setTag(item);
				View iconView = cell.findViewById(R.id.iconLayout);
				iconView.setOnClickListener(this);
				iconView.setLongClickable(true);
				// bind cell
				bindCellView(cell);
				
				// layout view
				CellLayout screen = (CellLayout) workspace.getChildAt(k);
				CellLayout.LayoutParams lp = (CellLayout.LayoutParams) cell
						.getLayoutParams();
				// A cell inflated with a null parent normally has no layout params, so new ones
				// are made. Otherwise the existing params are reset to a single cell at x, y.
				if (lp == null) {
					lp = new CellLayout.LayoutParams(x, y, 1, 1);
				} else {
					lp.cellX = x;
					lp.cellY = y;
					lp.cellHSpan = 1;
					lp.cellVSpan = 1;
				}
				// An index of -1 appends the cell to the end of the screen's children.
				screen.addView(cell, -1, lp);
			}

			// layout dots
			if (pages > 1) {
				int oldDots = dots.getChildCount();
				if (oldDots < pages) {
					for (int i = oldDots; i < pages; i++) {
						getLayoutInflater()
								.inflate(R.layout.plugin_dot, dots);
					}
				}
				dots.setVisibility(View.VISIBLE);
				// Selects the dot of the screen chosen above, so the dots match the page before
				// the listener is attached again.
				dots.getChildAt(workspace.getCurrentScreen()).setSelected(true);
			} else {
				dots.setVisibility(View.GONE);
			}

			workspace.setOnPageChangeListener(this);
			workspace.requestLayout();
			dots.requestLayout();
		}
	}

	
	/**
	 * Redraws a cell according to its tag type: a built-in item, a database plugin, or the "more"
	 * cell. A null cell is ignored, so callers can pass a lookup result straight in.
	 */
	private void bindCellView(View cell) {
		if (cell == null) return;
		
		Object tag = cell.getTag();
		
		ImageView iconView = (ImageView) cell.findViewById(R.id.iconIv);
		TextView nameView = (TextView) cell.findViewById(R.id.nameTv);
		RelativeLayout downloadLayout = (RelativeLayout) cell.findViewById(R.id.downloadLayout);
		ImageView newView = (ImageView) cell.findViewById(R.id.newIv);
		ImageView statusView = (ImageView) cell.findViewById(R.id.statusIv);

		if (tag instanceof PluginItem) {
			
			PluginItem item = (PluginItem) tag;
			// icon
			iconView.setImageResource(item.iconRes);
			// name
			nameView.setText(item.titleRes);
			// download
			downloadLayout.setVisibility(View.GONE);
			// new
			if (item.isMsgStatsNew(this)) {
				newView.setVisibility(View.VISIBLE);
			} else {
				newView.setVisibility(View.GONE);
			}
			
			statusView.setVisibility(View.GONE);
			
		} else if (tag instanceof PluginInfo) {
			
			final PluginInfo pluginInfo = (PluginInfo) tag;
			// name and download
			nameView.setText(pluginInfo.title);
			// Plugins whose source is neither 0 nor 2 hide the download area. For the rest, state
			// 2 shows the finished text. State 1 shows progress and either the downloading or the
			// paused text, depending on whether the manager is still downloading.
			if (pluginInfo.installSource != 0 && pluginInfo.installSource != 2) {
				downloadLayout.setVisibility(View.GONE);
				
			} else {
				TextView textView = (TextView) cell.findViewById(R.id.nameTv);
				RelativeLayout container = (RelativeLayout) cell.findViewById(R.id.downloadLayout);
				ProgressBar progressBar = (ProgressBar) container.findViewById(R.id.downloadPb);
				
				String downloadUrl = pluginInfo.downloadUrl;
				int state = pluginInfo.downloadState;
				if (state == 2) {
					container.setVisibility(View.GONE);
					progressBar.setProgress(100);
					textView.setText(R.string.plugin_download_finished);
					
				} else if (state == 1) {
					int progress = PluginDownloadManager.getProgress(this, downloadUrl, pluginInfo.fileSize); 
					// A negative progress resets the plugin to state 0 and hides the bar. That
					// changes the model as well as the view.
					if (progress < 0) {
						container.setVisibility(View.GONE);
						pluginInfo.downloadState = 0;
						
					} else {
						container.setVisibility(View.VISIBLE);
						progressBar.setProgress(progress);
						if (PluginDownloadManager.getInstance().isDownloading(downloadUrl)) {
							textView.setText(R.string.plugin_downloading);
						} else {
							textView.setText(R.string.plugin_download_pause);
						}
					
					}
				} else if (state == 0) {
					container.setVisibility(View.GONE);
				}
			}
			// new badge
			newView.setVisibility(View.GONE);
			// status
			if (pluginInfo.installSource == 0) {
				if (pluginInfo.downloadState != 0) {
					statusView.setVisibility(View.GONE);
					
				} else {
					if (pluginInfo.isRecommended && pluginInfo.extraData1 == 1) {
						newView.setVisibility(View.VISIBLE);
						statusView.setVisibility(View.GONE);
					
					} else {
						statusView.setImageResource(R.drawable.plugin_status_undownload);
						statusView.setVisibility(View.VISIBLE);
					}
				}
			
			} else {
				statusView.setVisibility(View.GONE);
			}
			
			// load icon
			String iconUrl = pluginInfo.iconUrl;
			if (iconUrl != null && !"".equals(iconUrl)) {
				// A bitmap returned right away is shown directly. Otherwise the default icon is
				// shown, and the callback later sets the loaded bitmap through runOnUiThread, so
				// the view is changed on the UI thread.
				Bitmap bitmap = BitmapLoader.loadBitmap(this, iconUrl, false, new BitmapLoader.BitmapCallback() {
					@Override
					public void onBitmapLoaded(String url, final Bitmap bitmap) {
						try {
							if (bitmap != null && iconView != null) {
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										iconView.setImageBitmap(bitmap);
									}
								});
							}
						} catch (Exception e) {}
					}
				}, false);
				if (bitmap != null) {
					iconView.setImageBitmap(bitmap);
				} else {
					iconView.setImageResource(R.drawable.plugin_default);
				}
			} else {
				iconView.setImageResource(R.drawable.plugin_default);
			}
			
		} else {
			// The "more" cell: add-button background, no icon, no download or status views, and a
			// badge decided by updateNewBadge.
			final View iconLayout = cell.findViewById(R.id.iconLayout);
			iconLayout.setBackgroundResource(R.drawable.plugin_add_btn);
			nameView.setText(getString(R.string.plugin_more));
			iconView.setVisibility(View.GONE);
			downloadLayout.setVisibility(View.GONE);
			statusView.setVisibility(View.GONE);
			updateNewBadge(newView);
		}
	}
	
	/**
	 * Returns the cell of the first visible plugin whose URL equals the argument. It returns null
	 * when the list is empty or no plugin matches. Every entry must have a non-null downloadUrl.
	 */
	private View findViewByDownloadUrl(String downloadUrl) {
		ArrayList<PluginInfo> visiblePlugins = this.visiblePlugins;
		if (visiblePlugins == null || visiblePlugins.size() == 0) return null;

		int count = visiblePlugins.size();
		PluginInfo pluginInfo;
		View view = null;
		synchronized (lock) {
			for (int i = 0; i < count; i++) {
				pluginInfo = visiblePlugins.get(i);
				if (pluginInfo.downloadUrl.equals(downloadUrl)) {
					view = workspace.findViewWithTag(pluginInfo);
					break;
				}
			}
		}
		
		return view;
	}
	
	/**
	 * Same search as above, but keyed on packageName.
	 */
	private View findViewByPackageName(String pkgName) {
		ArrayList<PluginInfo> visiblePlugins = this.visiblePlugins;
		if (visiblePlugins == null || visiblePlugins.size() == 0) return null;
		
		int count = visiblePlugins.size();
		PluginInfo pluginInfo;
		View view = null;
		synchronized (lock) {
			for (int i = 0; i < count; i++) {
				pluginInfo = visiblePlugins.get(i);
				if (pluginInfo.packageName.equals(pkgName)) {
					view = workspace.findViewWithTag(pluginInfo);
					break;
				}
			}
		}
		
		return view;
	}
	
	/**
	 * Switches to the screen that holds the view by matching the view's parent against each
	 * screen. For plugin cells it then runs the same handling as a click, so a pending download or
	 * retry goes ahead as if the user had tapped the cell.
	 */
	private void scrollToView(View view) {
		if (view != null) {
			ViewGroup cellLayout = (ViewGroup) view.getParent();
			int screenCount;
			synchronized(lock) {
				screenCount = workspace.getChildCount();
				for (int j = 0; j < screenCount; j++) {
					if (workspace.getChildAt(j) == cellLayout) {
						workspace.setCurrentScreen(j);
						break;
					}
				}
			}
			// click cell to trigger downloading
			Object tag = view.getTag();
			if (tag instanceof PluginInfo) {
				handlePluginClick((PluginInfo) tag);
			}
		}
	}
	
	/**
	 * Returns null when there is no menu info, no touched view, or a touched view that is not a
	 * plugin cell. Built-in and "more" cells therefore get no menu.
	 */
	private static PluginInfo getPluginFromMenuInfo(ContextMenu.ContextMenuInfo menuInfo) {
		PluginInfo pluginInfo = null;
		if (menuInfo == null) return pluginInfo;
		
		CellLayout.TouchInfo info = (CellLayout.TouchInfo) menuInfo;
		if (info.view == null) {
			return pluginInfo;
		}
		
		Object tag = info.view.getTag();
		if (tag instanceof PluginInfo) {
			pluginInfo = (PluginInfo) tag;
		}
		return pluginInfo;
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		if (v == workspace) {
			PluginInfo pluginInfo = getPluginFromMenuInfo(menuInfo);
			if (pluginInfo == null) return;
			
			menu.setHeaderTitle(pluginInfo.title);
			
			// Menu ids are 1 for uninstall, 2 for cancel download and 3 for delete file. For
			// sources 0 and 2, a download in state 1 or 2 offers only its own item. Otherwise any
			// nonzero source offers uninstall.
			if (pluginInfo.installSource == 0 || pluginInfo.installSource == 2) {
				if (pluginInfo.downloadState == 1) {
					menu.add(0, 2, 0, R.string.menu_cancel_download);
					return;
					
				} else if (pluginInfo.downloadState == 2) {
					menu.add(0, 3, 0, R.string.menu_delete_file);
					return;
				}
			}
			
			if (pluginInfo.installSource != 0) {
				menu.add(0, 1, 0, R.string.menu_uninstall);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		ContextMenu.ContextMenuInfo menuInfo = item.getMenuInfo();
		PluginInfo pluginInfo = getPluginFromMenuInfo(menuInfo);
		// Each case checks the state again before acting, since it may have changed between
		// opening the menu and choosing an item. Recommended plugins are redrawn in place, and any
		// others trigger a full reload.
		if (pluginInfo == null) return super.onContextItemSelected(item);
		
		boolean handled = false;
		switch (item.getItemId()) {
		case 1:
			if (pluginInfo.installSource != 0) {
				PluginUtils.uninstallPlugin(this, pluginInfo.packageName);
				EventLogger.logEvent(getApplicationContext(), "p_click_uninstall", pluginInfo.appId + "");
			}
			handled = true;
			break;
		case 2:
			if (pluginInfo.downloadState == 1) {
				PluginDownloadManager.deleteFailedPlugin(this, pluginInfo);
				if (pluginInfo.isRecommended) {
					View v = ((CellLayout.TouchInfo)menuInfo).view;
					bindCellView(v);
				} else {
					reloadPlugins();
				}
			}
			handled = true;
			break;
		case 3:
			if (pluginInfo.downloadState == 2) {
				// Deletes the downloaded apk. The cell changes only if the file existed and the
				// delete succeeded.
				File file = new File(PluginDownloadManager.pluginDir, PluginDownloadManager.getFileName(
						pluginInfo.downloadUrl));
				if (file.exists()) {
					boolean deleted = file.delete();
					if (deleted) {
						if (pluginInfo.isRecommended) {
							pluginInfo.performAction(this);
							View v = ((CellLayout.TouchInfo)menuInfo).view;
							bindCellView(v);
						} else {
							reloadPlugins();
						}
					}
				}
			}
			handled = true;
			break;
		}
		
		if (handled) {
			return true;
		} 
		
		return super.onContextItemSelected(item);
	}
	
	/**
	 * AsyncQueryHandler delivers onQueryComplete on the thread that created the handler, here the
	 * UI thread, so the views can be rebuilt directly.
	 */
	private final class PluginQueryHandler extends AsyncQueryHandler {

		public PluginQueryHandler(ContentResolver cr) {
			super(cr);
		}

		@Override
		protected void onQueryComplete(int token, Object cookie,
				Cursor cursor) {
			if (token == 1) {
				// New lists are built and assigned at the end, so readers holding the old
				// visiblePlugins never see it changed while they use it.
				final ArrayList<PluginInfo> allPlugins = new ArrayList<PluginInfo>();
				final ArrayList<PluginInfo> plugins = new ArrayList<PluginInfo>();
				int newPluginCount = 0;
				
				try {
					if (cursor != null) {
						final PackageManager pm = PluginActivity.this.getPackageManager();
						PluginInfo plugin;
						while (cursor.moveToNext()) {
							plugin = new PluginInfo();
							plugin.readFromCursor(cursor);
							
							// The install status is worked out again for each row. performAction
							// runs for every plugin whose status is not 1, before isLocal() and
							// canUpdate() are read.
							int installSource = PluginUtils.getInstallStatus(PluginActivity.this,
									pm, plugin.packageName, plugin.versionCode);
							plugin.installSource = installSource;
							allPlugins.add(plugin);
							
							if (installSource != 1) {
								plugin.performAction(PluginActivity.this);
							}
							if (plugin.isLocal()) {
								plugins.add(plugin);
							}
							
							if (plugin.canUpdate()) {
								newPluginCount++;
							}
						}
					}
				} finally {
					// The cursor is closed even if reading a row throws.
					if (cursor != null)
						cursor.close();
				}
				
				Collections.sort(plugins);
				PluginActivity.this.visiblePlugins = plugins;
				PluginActivity.this.newPluginCount = newPluginCount;
				
				// When the query returns no rows, allPlugins and the grid stay as they were, and
				// no "more" cell is added. Plugin cells start after the built-in items. With 3
				// built-in items, the first plugin takes index 3.
				if (allPlugins.size() > 0) {
					// assign all plugins
					PluginActivity.this.allPlugins = allPlugins;
					// layout cells
					final ArrayList<PluginBase> items = new ArrayList<PluginBase>();
					items.addAll(plugins);
					if (PluginActivity.this.moreItem == null) {
						PluginActivity.this.moreItem = new PluginBase();
					}
					items.add(PluginActivity.this.moreItem);
					layoutCells(items, PluginItem.items.size());
				}
				
				// check pending download plugin
				synchronized (pendingLock) {
					if (PluginActivity.this.pendingDownloadUrl != null) {
						String pendingDownloadUrl = PluginActivity.this.pendingDownloadUrl;
						PluginActivity.this.pendingDownloadUrl = null;
						
						View view = findViewByDownloadUrl(pendingDownloadUrl);
						if (view != null) {
							scrollToView(view);
						}
					}
					
					if (PluginActivity.this.pendingRetryUrl != null) {
						String pendingRetryUrl = PluginActivity.this.pendingRetryUrl;
						PluginActivity.this.pendingRetryUrl = null;
						View view = findViewByDownloadUrl(pendingRetryUrl);
						if (view != null) {
							scrollToView(view);
						}
					}
					
					if (PluginActivity.this.pendingPackageName != null) {
						String pendingPackageName = PluginActivity.this.pendingPackageName;
						PluginActivity.this.pendingPackageName = null;
						View view = findViewByPackageName(pendingPackageName);
						if (view != null) {
							scrollToView(view);
						}
					}
				}
			}
		}
	}
}
