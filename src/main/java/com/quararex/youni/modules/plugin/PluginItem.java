/*
 * Describes the built-in plugin entries, each pairing title, icon and description resources with
 * the activity it opens, and keeps them in a static registry filled once at class load. Each entry
 * lazily reads and caches a "new" flag from the default shared preferences, but only entries of
 * type TYPE_MSG_STATS ever read or clear that preference.
 */
package com.quararex.youni.modules.plugin;

import android.app.Activity;
import android.content.Context;
import android.preference.PreferenceManager;

import com.quararex.youni.R;
import com.quararex.youni.activities.FavoriteActivity;
import com.quararex.youni.activities.SettingsBlackListActivity;
import com.quararex.youni.activities.SettingsSmsSafeActivity;

import java.util.ArrayList;

public final class PluginItem extends PluginBase
{
    public int iconRes;
    public int titleRes;
    public int type;
    public int descRes;
    public Class<? extends Activity> activityClass;
    
    /**
     * Filled by the static initializer with three entries in display order; the list is public and
     * mutable, so any code can change it.
     */
    public static ArrayList<PluginItem> items = new ArrayList<PluginItem>();
    
    public static final int TYPE_MSG_STATS = 4;
    
    static 
    {
        items.add(new PluginItem(R.string.plugin_favorites, R.drawable.plugin_favorites, 
                FavoriteActivity.class, 2, R.string.plugin_favorites_desc, 2));
        items.add(new PluginItem(R.string.settings_sms_safe, R.drawable.plugin_sms_safe, 
                SettingsSmsSafeActivity.class, 7, R.string.plugin_sms_safe_desc, 2));
        items.add(new PluginItem(R.string.plugin_blacklist, R.drawable.plugin_blacklist, 
                SettingsBlackListActivity.class, 3, R.string.plugin_blacklist_desc, 2));
    }
    
    /**
     * The argument order puts the title before the icon, the reverse of the field order; the last
     * argument goes into the inherited category field.
     */
    private PluginItem(int titleRes, int iconRes, Class<? extends Activity> activityClass, int type, int desctRes, int category)
    {
        this.titleRes = titleRes;
        this.iconRes = iconRes;
        this.activityClass = activityClass;
        this.type = type;
        this.descRes = desctRes;
        this.category = category;
    }
    
    /**
     * Cached answer for isMsgStatsNew, valid only once msgStatsLoaded is true.
     */
    private boolean msgStatsIsNew = false;
    
    private boolean msgStatsLoaded = false;
    
    public final boolean isMsgStatsNew(Context context)
    {
        // Preferences are read at most once per instance; later calls return the cache, which
        // clearMsgStatsNew keeps in step.
        if (msgStatsLoaded) return msgStatsIsNew;
        
        msgStatsLoaded = true;
        // For other types no lookup happens and the answer stays false, yet the loaded flag is
        // still set.
        if (type == TYPE_MSG_STATS)
        {
            msgStatsIsNew = PreferenceManager
                    .getDefaultSharedPreferences(context)
                    .getBoolean("plugin_msg_stats_is_new", true);
        }
        
        return msgStatsIsNew;
    }
    
    public final void clearMsgStatsNew(Context context)
    {
        // The commit writes synchronously, and the cache is updated as well because isMsgStatsNew
        // may never reread preferences.
        if (type == TYPE_MSG_STATS) 
        {
            PreferenceManager
                .getDefaultSharedPreferences(context)
                .edit()
                .putBoolean("plugin_msg_stats_is_new", false)
                .commit();
            msgStatsIsNew = false;
        }
    }
}
