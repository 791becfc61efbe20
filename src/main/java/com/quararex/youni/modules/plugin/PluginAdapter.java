/*
 * Drives the plugin list screen as both its ListView adapter and its item-click handler. The
 * constructor seeds displayItems with the built-in PluginItem entries of category 1 or 2.
 * setPlugins then merges in PluginInfo entries and stores the count that gates the "add" cell's
 * badge, so it must run after the constructor has created both lists. getView binds each row by
 * its runtime type: a built-in PluginItem, a PluginInfo with download, install or update controls
 * driven by its downloadState and installSource, or anything else as the "add" cell. onItemClick
 * dispatches on the same three kinds. The static lastAddClickTime is shared by every adapter
 * instance.
 */
package com.quararex.youni.modules.plugin;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quararex.youni.AppContext;
import com.quararex.youni.R;
import com.quararex.youni.activities.PluginListActivity;
import com.quararex.youni.providers.AppPromotionContracts;
import com.quararex.youni.stats.EventLogger;

import java.io.File;
import java.util.ArrayList;

public final class PluginAdapter extends BaseAdapter implements
		AdapterView.OnItemClickListener {
	/**
	 * Holds -1 until the first "add" cell is bound, which loads the stored click time from
	 * preferences once per process; onItemClick keeps it in step with what it saves.
	 */
	private static long lastAddClickTime = -1L;
	/**
	 * The list last passed to setPlugins, kept by reference and sent whole to PluginListActivity
	 * when the "add" cell is tapped.
	 */
	private ArrayList<PluginInfo> pluginList;
	/**
	 * Number passed to setPlugins; only a value above zero lets the "add" cell show its badge.
	 */
	private int newCount;
	Context context;
	private LayoutInflater inflater;
	/**
	 * Entries from setPlugins outside categories 1 and 2; getCount reads it only when expanded is
	 * false.
	 */
	private ArrayList<PluginInfo> otherPlugins = null;
	/**
	 * Rows shown while expanded, starting with the built-in PluginItems; setPlugins adds to it and
	 * never clears it.
	 */
	private ArrayList<PluginBase> displayItems = null;
	private final int fixedCount = 2;
	/**
	 * Chooses whether getCount and getItem work on displayItems or on otherPlugins.
	 */
	private boolean expanded = true;

	/**
	 * Builds the initial lists straight away, so getCount works before setPlugins is ever called.
	 */
	public PluginAdapter(Context ctx) {
		context = ctx;
		inflater = LayoutInflater.from(context);
		rebuildItems();
	}

	public final void setExpanded(boolean isExpanded) {
		expanded = true;
	}

	/**
	 * Creates otherPlugins empty and, when expanded, fills displayItems in the order of
	 * PluginItem.items, keeping only categories 1 and 2.
	 */
	private void rebuildItems() {
		otherPlugins = new ArrayList();

		if (expanded) {
			displayItems = new ArrayList();

			for (PluginItem item : PluginItem.items) {
				if ((item.category == 1) || (item.category == 2)) {
					displayItems.add(item);
				}
			}

		}
	}

	/**
	 * Rebuilds otherPlugins as a copy of plugins minus categories 1 and 2. It adds each category 1
	 * or 2 entry, and any entry titled with the plugin_popular_joke string, to displayItems when
	 * contains does not already find it, so repeated calls do not add duplicates.
	 */
	public final void setPlugins(ArrayList<PluginInfo> plugins, int newCount) {
		pluginList = plugins;

		otherPlugins.clear();
		otherPlugins.addAll(plugins);

		for (PluginInfo info : plugins) {
			if ((info.category == 1) || (info.category == 2)) {
				otherPlugins.remove(info);

				// The entry titled with left_view_item_findfriend goes in at index 2, so
				// displayItems must already hold at least two items; every other entry is appended
				// at the end.
				if (!displayItems.contains(info))
					if (info.title
							.equals(context
									.getResources()
									.getString(
											R.string.left_view_item_findfriend)))
						displayItems.add(2, info);
					else
						displayItems.add(info);
			} else if (info.title
					.equals(context.getResources().getString(
							R.string.plugin_popular_joke))) {
				if (!displayItems.contains(info))
					displayItems.add(info);
			}
		}
		this.newCount = newCount;
		notifyDataSetChanged();
	}

	/**
	 * While expanded this equals displayItems.size(), and getView uses it to spot the last row.
	 */
	public final int getCount() {
		return expanded ? displayItems.size() : otherPlugins == null ? 0
				: otherPlugins.size();
	}

	/**
	 * Returns null outside displayItems or when not expanded; getView binds a null item as the
	 * "add" cell.
	 */
	public final Object getItem(int position) {
		if ((expanded) && (position < displayItems.size())) {
			return displayItems.get(position);
		}
		return null;
	}

	public final long getItemId(int position) {
		return position;
	}

	/**
	 * Rebinds every view in the holder on each call, because a recycled row may have been bound to
	 * another kind of item.
	 */
	public final View getView(int position, View convertView, final ViewGroup parent) {
		PluginViewHolder viewHolder;
		// A view reused without a holder tag is treated like a new one and inflated again.
		if ((convertView == null) || (convertView.getTag() == null)) {
			convertView = inflater.inflate(R.layout.plugin_cell3, null);
			viewHolder = new PluginViewHolder(convertView);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (PluginViewHolder) convertView.getTag();
		}
		View iconLayout = viewHolder.iconLayout;
		ImageView iconIv = viewHolder.iconIv;
		TextView nameTv = viewHolder.nameTv;
		RelativeLayout downloadLayout = viewHolder.downloadLayout;
		ProgressBar downloadPb = viewHolder.downloadPb;
		ImageView newIv = viewHolder.newIv;
		ImageView statusIv = viewHolder.statusIv;
		// Clears progress left on a recycled row; only a PluginInfo in download state 1 or 2 sets
		// it again.
		downloadPb.setProgress(0);
		TextView descTv = viewHolder.descTv;
		TextView btnDownloadTv = viewHolder.downloadTv;
		View dividerLine = viewHolder.divideLine;
		dividerLine.setVisibility(View.VISIBLE);
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) dividerLine.getLayoutParams();
		// The last row's divider spans the full width, and every other divider is indented by
		// settings_item_left_margin.
		if (position == getCount() - 1) {
			params.leftMargin = 0;
			params.rightMargin = 0;
		} else {
			Resources r = AppContext.getInstance().getResources();
			params.leftMargin = r
					.getDimensionPixelSize(R.dimen.settings_item_left_margin);
			params.rightMargin = 0;
		}

		Object item = getItem(position);
		if ((item instanceof PluginItem)) {
			PluginItem pluginItem = (PluginItem) item;

			iconLayout.setBackgroundResource(R.drawable.plugin_cell_icon_bg_normal);

			iconIv.setImageResource(pluginItem.iconRes);
			iconIv.setVisibility(View.VISIBLE);
			// The tag is the PluginItem, not a URL, so a pending icon callback for an earlier URL
			// will not find this recycled view.
			iconIv.setTag(pluginItem);

			nameTv.setText(pluginItem.titleRes);

			downloadLayout.setVisibility(View.GONE);

			btnDownloadTv.setVisibility(View.GONE);

			// The badge follows the per-item flag that onItemClick clears when the item is opened.
			if (pluginItem.isMsgStatsNew(context))
				newIv.setVisibility(View.VISIBLE);
			else {
				newIv.setVisibility(View.GONE);
			}
			statusIv.setVisibility(View.GONE);
			if (descTv != null) {
				descTv.setVisibility(View.VISIBLE);
				descTv.setText(pluginItem.descRes);
			}
		} else if ((item instanceof PluginInfo)) {
			// Fills in the downloadable plugin row: title, short summary, action button, progress,
			// status icon and icon, in that order.
			final PluginInfo info = (PluginInfo) item;

			iconLayout.setBackgroundResource(R.drawable.plugin_cell_icon_bg);

			nameTv.setText(info.title);

			btnDownloadTv.setVisibility(View.VISIBLE);

			if (descTv != null) {
				descTv.setVisibility(View.VISIBLE);
				descTv.setText(info.getShortSummary());
			}
			// Install sources 0 and 2 get the download-state handling below; any other source
			// hides the progress area and leaves the button to bindActionButton.
			if ((info.installSource == 0) || (info.installSource == 2)) {
				downloadLayout = viewHolder.downloadLayout;
				downloadPb = viewHolder.downloadPb;

				btnDownloadTv = viewHolder.downloadTv;
				btnDownloadTv.setVisibility(View.VISIBLE);

				final String downloadUrl = info.downloadUrl;
				int downloadState = info.downloadState;

				// In state 2 the row shows the download-finished text, but only after confirming
				// that the downloaded file still exists.
				if (downloadState == 2) {
					downloadLayout.setVisibility(View.GONE);
					downloadPb.setProgress(100);
					btnDownloadTv
							.setText(context.getString(R.string.plugin_install));
					// The file is looked up in PluginDownloadManager.pluginDir under the name
					// derived from the download URL.
					String filename = PluginDownloadManager
							.getFileName(downloadUrl);
					File pluginFile = new File(
							PluginDownloadManager.pluginDir, filename);

					boolean downloadReset = false;
					// A missing file resets the state only while external storage is mounted, so
					// an unmounted card does not wipe the stored state.
					if ((!pluginFile.exists())
							&& ("mounted".equals(Environment
									.getExternalStorageState()))) {
						// the downloaded file is gone: reset the stored download state
						ContentValues values = new ContentValues();
						values.put("d_s", Integer.valueOf(0));
						// Writes 0 to the "d_s" column of the provider row whose "d_u" equals this
						// URL; only when a row changed are the in-memory state and the button
						// reset.
						if (context.getContentResolver().update(
								AppPromotionContracts.AppPromotionTable.uri,
								values, "d_u = ?",
								new String[] { downloadUrl }) > 0) {
							info.downloadState = 0;
							bindActionButton(info.installSource,
									btnDownloadTv, info);
							downloadReset = true;
						}
					} else if (pluginFile.exists()) {
						info.downloadState = 2;
					}
					// If nothing was reset, the button shows the finished text and installs the
					// APK from this URL when tapped, logging the plugin's appId.
					if (!downloadReset) {
						btnDownloadTv.setVisibility(View.VISIBLE);
						btnDownloadTv.setText(R.string.plugin_download_finished);
						btnDownloadTv.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								PluginUtils.installPluginApk(context,
										downloadUrl);
								EventLogger
										.logEvent(context
												.getApplicationContext(),
												"p_detail_click_install",
												new StringBuilder(
														String.valueOf(info.appId))
														.toString());
							}
						});
					}

				} else if (downloadState == 1) {
					int downloadProgress = PluginDownloadManager.getProgress(
							context, downloadUrl, info.fileSize);
					// A negative progress value drops the row back to idle, hiding the progress
					// bar and rebinding the button for this pass.
					if (downloadProgress < 0) {
						info.downloadState = 0;
						downloadLayout.setVisibility(View.GONE);
						bindActionButton(info.installSource, btnDownloadTv, info);
					} else {
						downloadLayout.setVisibility(View.VISIBLE);
						downloadPb.setProgress(downloadProgress);

						// The label and click action depend on whether the manager is downloading
						// this URL now: if it is, a tap cancels; if it is not, a tap starts the
						// download again.
						if (PluginDownloadManager.getInstance().isDownloading(
								downloadUrl))
							btnDownloadTv.setText(R.string.plugin_downloading);
						else {
							btnDownloadTv
									.setText(R.string.plugin_download_pause);
						}

						final String downloadUrl1 = info.downloadUrl;
						if (PluginDownloadManager.getInstance().isDownloading(
								downloadUrl1)) {
							info.downloadState = 1;
							btnDownloadTv
									.setOnClickListener(new View.OnClickListener() {
										public void onClick(View v) {
											PluginDownloadManager.getInstance()
													.cancelDownload(
															downloadUrl1);
										}
									});
						} else {
							btnDownloadTv
									.setOnClickListener(new View.OnClickListener() {
										public void onClick(View v) {
											PluginDownloadManager
													.getInstance()
													.startDownload(context,
															info);
										}
									});
						}
					}
				} else if (downloadState == 0) {
					// Idle rows hide the progress bar and let bindActionButton choose the install
					// or update button.
					downloadLayout.setVisibility(View.GONE);
					bindActionButton(info.installSource, btnDownloadTv, info);
				}
			} else {
				// The button is hidden here, but bindActionButton makes it visible again, or
				// INVISIBLE for source 1.
				downloadLayout.setVisibility(View.GONE);
				btnDownloadTv.setVisibility(View.GONE);
				bindActionButton(info.installSource, btnDownloadTv, info);
			}

			newIv.setVisibility(View.GONE);

			// Runs after bindActionButton, so any text set here overrides the button label chosen
			// there.
			if (info.installSource == 0) {
				if (info.downloadState != 0) {
					statusIv.setVisibility(View.GONE);
				} else {
					// An idle recommended plugin whose extraData1 is 1 shows the new badge in
					// place of the not-downloaded status icon.
					if ((info.isRecommended) && (info.extraData1 == 1)) {
						newIv.setVisibility(View.VISIBLE);
						statusIv.setVisibility(View.GONE);
					} else {
						statusIv
								.setImageResource(R.drawable.plugin_status_undownload);
						statusIv.setVisibility(View.VISIBLE);
					}
				}

			} else if (info.installSource == 2) {
				// For source 2 when idle, the has-update icon appears and the button text becomes
				// emotion_manager_update, replacing plugin_now_update.
				if (info.downloadState == 0) {
					statusIv
							.setImageResource(R.drawable.plugin_status_has_update);
					statusIv.setVisibility(View.VISIBLE);
					btnDownloadTv.setText(context
							.getString(R.string.emotion_manager_update));
				} else {
					statusIv.setVisibility(View.GONE);
				}
			} else {
				statusIv.setVisibility(View.GONE);
			}

			String iconUrl = info.iconUrl;
			iconIv.setVisibility(View.VISIBLE);
			// Tagging with the URL lets the load callback find this view with findViewWithTag;
			// once the row is retagged, a callback for the old path no longer reaches it.
			iconIv.setTag(iconUrl);

			// A null or empty URL gets the default icon; the two titles matched against string
			// resources use bundled drawables whatever their URL is.
			if ((iconUrl == null) || ("".equals(iconUrl))) {
				iconIv.setImageResource(R.drawable.plugin_default);
			} else {
				if ((info.title != null)
						&& (info.title.equals(context.getResources()
								.getString(R.string.plugin_popular_joke)))) {
					iconIv.setImageResource(R.drawable.plugin_popularjoke);
				} else if ((info.title != null)
						&& (info.title.equals(context.getResources()
								.getString(
										R.string.left_view_item_findfriend)))) {
					iconIv.setImageResource(R.drawable.plugin_findfriend);
				} else {
					// BitmapLoader returns a bitmap right away when it has one; otherwise it
					// returns null, the default icon is shown, and the callback fills the icon in
					// later.
					Bitmap bmp = BitmapLoader.loadBitmap(context, iconUrl,
							false, new BitmapLoader.BitmapCallback() {
								// The bitmap is set on the UI thread through the context, so the
								// context must be an Activity; any exception here, including that
								// cast, is caught and dropped, leaving the default icon.
								public final void onBitmapLoaded(
										final String path, final Bitmap bitmap) {
									try {
										if ((parent != null)
												&& (bitmap != null)) {
											final ImageView imageView = (ImageView) parent
													.findViewWithTag(path);
											if ((imageView != null)
													&& (context != null)
													&& (!((Activity) context)
															.isFinishing()))
												((Activity) context)
														.runOnUiThread(new Runnable() {
															public final void run() {
																imageView
																		.setImageBitmap(bitmap);
															}
														});
										}
									} catch (Exception e) {
									}
								}
							}, false);
					if (bmp != null)
						iconIv.setImageBitmap(bmp);
					else
						iconIv.setImageResource(R.drawable.plugin_default);
				}
			}
		} else {
			// Binds the "add" cell: no icon, no button, no status and no description, only the
			// badge logic below.
			iconLayout.setBackgroundResource(R.drawable.plugin_add_btn_normal);

			iconIv.setVisibility(View.GONE);
			iconIv.setTag(null);

			downloadLayout.setVisibility(View.GONE);

			btnDownloadTv.setVisibility(View.GONE);

			statusIv.setVisibility(View.GONE);

			if (newCount > 0) {
				if (lastAddClickTime == -1L) {
					SharedPreferences settings = PreferenceManager
							.getDefaultSharedPreferences(context);
					lastAddClickTime = settings.getLong(
							"plugin_add_click_last_time", 0L);
				}

				// 604800000 ms is seven days. With a stored time of 0, meaning never clicked, the
				// badge shows; with a click three days ago, 259200000 < 604800000 and it stays
				// hidden.
				if (System.currentTimeMillis() - lastAddClickTime > 604800000L)
					newIv.setVisibility(View.VISIBLE);
				else
					newIv.setVisibility(View.GONE);
			} else {
				newIv.setVisibility(View.GONE);
			}
			if (descTv != null) {
				descTv.setVisibility(View.GONE);
			}

		}

		return convertView;
	}

	/**
	 * Sets the button for an idle row and also writes info.downloadState, which getView and
	 * onItemClick read later.
	 */
	private void bindActionButton(final int installSource,
			final TextView button, final PluginInfo info) {
		button.setVisibility(View.VISIBLE);
		// Source 0 shows install; a tap switches the label to downloading at once, before the
		// manager reports anything.
		if (installSource == 0) {
			info.downloadState = 0;
			button.setText(R.string.plugin_install);
			button.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					button.setText(R.string.downloading);
					PluginDownloadManager.getInstance().startDownload(context,
							info);
				}
			});
		} else if (installSource == 2) {
			// Source 2 does the same with the update label, and also logs the appId under
			// "p_detail_u_d".
			info.downloadState = 0;
			button.setText(R.string.plugin_now_update);
			button.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					button.setText(R.string.downloading);
					PluginDownloadManager.getInstance().startDownload(context,
							info);
					EventLogger.logEvent(context.getApplicationContext(),
							"p_detail_u_d",
							new StringBuilder(String.valueOf(info.appId))
									.toString());
				}
			});
		} else if (installSource == 1) {
			// Source 1 marks the entry as state 1 and hides the button but keeps its space in the
			// layout.
			info.downloadState = 1;
			button.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Dispatches on the clicked item's type, the same way getView does.
	 */
	public final void onItemClick(AdapterView<?> parent, View view,
			int position, long id) {
		// Positions outside displayItems are ignored only while expanded.
		if ((expanded) && ((position < 0) || (position >= displayItems.size()))) {
			return;
		}
		Context ctx = context;
		// The item is read from the list's own adapter, not from this one directly.
		Adapter adapter = (Adapter) parent.getAdapter();

		Object item = adapter.getItem(position);
		Intent intent;
		if ((item instanceof PluginItem)) {
			PluginItem pi = (PluginItem) item;

			intent = new Intent(ctx, pi.activityClass);
			intent.putExtra("btn_back_name",
					ctx.getString(R.string.btn_back_plugin));
			ctx.startActivity(intent);
			// The new flag is cleared only after the activity has started, and the list is
			// refreshed so the badge disappears.
			if (pi.isMsgStatsNew(ctx)) {
				pi.clearMsgStatsNew(ctx);
				notifyDataSetChanged();
			}
			EventLogger.logEvent(ctx, "p_local_click",
					new StringBuilder(String.valueOf(pi.type)).toString());
		} else {
			if ((item instanceof PluginInfo)) {
				// A PluginInfo in state 2 opens its detail page; any other state goes through
				// PluginUtils.onPluginClick.
				if (((PluginInfo) item).downloadState == 2) {
					PluginUtils.openPluginDetail(ctx, (PluginInfo) item);
				} else {
					PluginUtils.onPluginClick(ctx, (PluginInfo) item,
							false, 0, null, false);
				}
			} else {
				intent = new Intent(ctx, PluginListActivity.class);
				Bundle bundle = new Bundle();
				// The whole list from setPlugins, not just the rows on display, goes to
				// PluginListActivity under "apk_plugin_list".
				bundle.putSerializable("apk_plugin_list", pluginList);
				intent.putExtra("btn_back_name",
						ctx.getString(R.string.btn_back_plugin));
				intent.putExtras(bundle);
				ctx.startActivity(intent);

				EventLogger.logEvent(ctx, "p_click_add", null);

				ImageView newIv = (ImageView) view
						.findViewById(R.id.newIv);
				// The stored time is updated only when the badge was showing, which starts a new
				// seven-day wait before it can show again.
				if (newIv.getVisibility() == View.VISIBLE) {
					SharedPreferences settings = PreferenceManager
							.getDefaultSharedPreferences(ctx);
					// commit writes synchronously, and the static field is set too, so other
					// adapters see the new time without reading preferences again.
					settings.edit()
							.putLong("plugin_add_click_last_time",
									System.currentTimeMillis()).commit();
					lastAddClickTime = System.currentTimeMillis();
					newIv.setVisibility(View.GONE);
				}
			}
		}
	}

	/**
	 * Sends the plugin-clicked broadcast for a local plugin; null does nothing, and any non-null
	 * argument must be a PluginItem for the casts to succeed.
	 */
	public static void sendPluginClickedBroadcast(
			PluginBase pluginBase,
			boolean forGlobalSearch,
			Context context) {
		if (pluginBase == null) {
			return;
		}

		Intent intent = new Intent("com.quararex.youni.ACTION_PLUGIN_CLICKED");
		intent.putExtra("isLocal", true);
		intent.putExtra("apk_plugin", ((PluginItem) pluginBase).type);
		intent.putExtra("plugin_pkg_name",
				((PluginItem) pluginBase).titleRes);
		context.sendBroadcast(intent);
	}

	/**
	 * Caches the row's child views so getView does not repeat findViewById on recycled rows.
	 */
	private static final class PluginViewHolder {
		ImageView iconIv;
		TextView nameTv;
		RelativeLayout downloadLayout;
		ProgressBar downloadPb;
		ImageView newIv;
		ImageView statusIv;
		View iconLayout;
		TextView descTv;
		TextView downloadTv;
		View divideLine;

		PluginViewHolder(View view) {
			iconIv = ((ImageView) view.findViewById(R.id.iconIv));
			nameTv = ((TextView) view.findViewById(R.id.nameTv));

			downloadLayout = ((RelativeLayout) view
					.findViewById(R.id.downloadLayout));
			// The progress bar is looked up inside downloadLayout, so the layout must contain it
			// there.
			downloadPb = ((ProgressBar) downloadLayout.findViewById(R.id.downloadPb));
			newIv = ((ImageView) view.findViewById(R.id.newIv));
			statusIv = ((ImageView) view.findViewById(R.id.statusIv));

			iconLayout = view.findViewById(R.id.iconLayout);

			// May be null; getView checks it before each use.
			descTv = ((TextView) view.findViewById(R.id.descTv));

			downloadTv = ((TextView) view.findViewById(R.id.dowload));

			divideLine = view.findViewById(R.id.divide_line);
		}
	}
}
