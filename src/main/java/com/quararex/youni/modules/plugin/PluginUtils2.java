package com.quararex.youni.modules.plugin;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;

/**
 * 百宝箱插件相关的静态API
 */
public final class PluginUtils2 {

    /**
     * Compares packageName against each entry's downloadUrl, not a package field; null entries are
     * skipped. An entry with a null downloadUrl would throw.
     */
    public static PluginInfo findPluginByPkg(ArrayList<PluginInfo> plugins, String packageName) {
        if (packageName == null || packageName.length() == 0) {
            return null;
        }
        if (plugins == null) {
            return null;
        }
        PluginInfo info = null;
        int size = plugins.size();
        for (int i = 0; i < size; i++) {            
            info = plugins.get(i);
            if (info == null) {
                continue;
            }
            if (info.downloadUrl.equals(packageName)) {
                return info;
            }
        }
        return null;
    }
    
     /*
     * 生成打开插件对应页面的Intent.
     */
    public static Intent createPluginIntent(Context context, String key) {
        // CLEAR_TOP with SINGLE_TOP reuses a running BaiBaoActivity. NEW_TASK allows starting it
        // from a non-Activity context.
        Intent intent = new Intent(context, BaiBaoActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("into_plugin_view", true);
        intent.putExtra("click_plugin_key", key);
        return intent;
    }


}
