/*
 * Lists plugins in a ListView backed by a PluginAdapter and offers a long-press context menu whose
 * entries depend on each plugin's install source and download state. bindAdapter must come after
 * onCreateView because it uses the list; onCreateView re-attaches any adapter already bound, so a
 * recreated view keeps it. Menu choices act on the plugin through PluginUtils or
 * PluginDownloadManager and then ask the hosting BaiBaoActivity to reload.
 */
package com.quararex.youni.modules.plugin;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.quararex.youni.R;
import com.quararex.youni.stats.EventLogger;

import java.io.File;

public class LocalPluginFragment extends Fragment implements AbsListView.OnScrollListener {
    private BaiBaoActivity activity;
    private PluginAdapter adapter;
    private ListView listView;

    public static LocalPluginFragment newInstance() {
        return new LocalPluginFragment();
    }

    /**
     * The adapter also serves as the list's item click listener.
     */
    public final void bindAdapter(PluginAdapter pluginAdapter) {
        this.adapter = pluginAdapter;
        this.listView.setAdapter(this.adapter);
        this.listView.setOnItemClickListener(this.adapter);
    }

    @Override // android.support.v4.app.Fragment
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setHasOptionsMenu(true);
    }

    @Override // android.support.v4.app.Fragment
    public void onDestroy() {
        super.onDestroy();
        // Undoes the registration made in onCreateView.
        unregisterForContextMenu(this.listView);
    }

    @Override // android.support.v4.app.Fragment
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View view = layoutInflater.inflate(R.layout.fragment_plugin_local, viewGroup, false);
        // The host must be a BaiBaoActivity or this cast throws.
        this.activity = (BaiBaoActivity) getActivity();
        this.listView = (ListView) view.findViewById(R.id.plugin_listView);
        // adapter is still null here until bindAdapter has been called.
        this.listView.setOnItemClickListener(this.adapter);
        this.listView.setOnScrollListener(this);
        this.listView.setAdapter(this.adapter);
        registerForContextMenu(this.listView);
        return view;
    }

    @Override // android.widget.AbsListView.OnScrollListener
    public void onScrollStateChanged(AbsListView absListView, int scrollState) {
    }

    @Override // android.widget.AbsListView.OnScrollListener
    public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    /**
     * Resolves the long-pressed row to its PluginInfo, returning null with no menu info, no
     * adapter, a position past the adapter's count, or an item that is not a PluginInfo.
     */
    private PluginInfo getSelectedItem(ContextMenu.ContextMenuInfo contextMenuInfo) {
        PluginInfo pluginInfo;
        if (contextMenuInfo == null || this.adapter == null) {
            return null;
        }
        int position = ((AdapterView.AdapterContextMenuInfo) contextMenuInfo).position;
        if (position >= this.adapter.getCount()) {
            return null;
        }
        Object item = this.adapter.getItem(position);
        if (item instanceof PluginInfo) {
            pluginInfo = (PluginInfo) item;
        } else {
            pluginInfo = null;
        }
        return pluginInfo;
    }

    @Override // android.support.v4.app.Fragment, android.view.View.OnCreateContextMenuListener
    public void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo contextMenuInfo) {
        // With no resolvable plugin nothing is added to the menu.
        PluginInfo selectedItem = getSelectedItem(contextMenuInfo);
        if (selectedItem != null) {
            contextMenu.setHeaderTitle(selectedItem.title);
            // Item ids are 1 uninstall, 2 cancel download and 3 delete file, matched in
            // onContextItemSelected; for sources 0 and 2, downloadState 1 offers only cancel and 2
            // offers only delete file.
            if (selectedItem.installSource == 0 || selectedItem.installSource == 2) {
                if (selectedItem.downloadState == 1) {
                    contextMenu.add(0, 2, 0, R.string.menu_cancel_download);
                    return;
                }
                if (selectedItem.downloadState == 2) {
                    contextMenu.add(0, 3, 0, R.string.menu_delete_file);
                    return;
                }
            }
            // Any other non-zero source offers uninstall: source 2 with downloadState 0 gets
            // uninstall, source 0 with downloadState 0 gets no item at all.
            if (selectedItem.installSource != 0) {
                contextMenu.add(0, 1, 0, R.string.menu_uninstall);
            }
        }
    }

    @Override // android.support.v4.app.Fragment
    public boolean onContextItemSelected(MenuItem menuItem) {
        PluginInfo selectedItem = getSelectedItem(menuItem.getMenuInfo());
        if (selectedItem == null) {
            return false;
        }
        Context activity = getActivity();
        // The field is refreshed here because the reload calls below go through it.
        this.activity = (BaiBaoActivity) getActivity();
        switch (menuItem.getItemId()) {
            case 1:
                // Each case re-checks the condition its item was built on; when it no longer
                // holds, the selection is still consumed with true and nothing happens.
                if (selectedItem.installSource != 0) {
                    PluginUtils.uninstallPlugin(activity, selectedItem.packageName);
                    // Logs the click with the plugin's appId as the event value.
                    EventLogger.logEvent(activity.getApplicationContext(), "p_click_uninstall", new StringBuilder(String.valueOf(selectedItem.appId)).toString());
                    return true;
                }
                return true;
            case 2:
                if (selectedItem.downloadState == 1) {
                    PluginDownloadManager.deleteFailedPlugin(activity, selectedItem);
                    // Recommended plugins reload with false, all others with true.
                    if (selectedItem.isRecommended) {
                        this.activity.reload(false);
                    } else {
                        this.activity.reload(true);
                    }
                    return true;
                }
                return true;
            case 3:
                if (selectedItem.downloadState == 2) {
                    // Same path performAction checks: the file name derived from downloadUrl
                    // inside the plugin directory.
                    File file = new File(PluginDownloadManager.pluginDir, PluginDownloadManager.getFileName(selectedItem.downloadUrl));
                    // Nothing reloads unless the file existed and was deleted; for a recommended
                    // plugin performAction then finds downloadState 2 with the file gone and, if
                    // external storage is mounted, resets the plugin state.
                    if (file.exists() && file.delete()) {
                        if (selectedItem.isRecommended) {
                            selectedItem.performAction(activity);
                            this.activity.reload(false);
                        } else {
                            this.activity.reload(true);
                        }
                    }
                }
                return true;
            default:
                return false;
        }
    }
}
