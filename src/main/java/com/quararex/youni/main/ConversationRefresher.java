/*
 * Holds static helpers that work through the Context stored in AppContextHolder, so setContext
 * must have run before the launcher check or the preference write is called. The launcher check
 * queries a launcher favorites content provider for a row titled with the app name. initModules
 * calls the sync or refresh entry points of five modules in a fixed order, and saveNewContactsFlag
 * stores one boolean preference.
 */
package com.quararex.youni.main;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;

import com.quararex.qp.modules.sendmoney.CashManager;
import com.quararex.qp.modules.sendmoney.GiftUtil;
import com.quararex.youni.R;
import com.quararex.youni.modules.InviteHelper;
import com.quararex.youni.modules.backpicture.BackPictureManager;
import com.quararex.youni.modules.contact.ContactBackupRestore;
import com.quararex.youni.modules.plugin.PluginSync;

public final class ConversationRefresher {
    
    /**
     * Does the app have a shortcut titled with the app name on the launcher?
     * 
     * @return true if the launcher favorites contain such a shortcut.
     */
    public static boolean hasLauncherShortcut() {
        String launcherUri = "";
        // API level 8 and above query the launcher2 settings provider, and older levels query the
        // original launcher provider; the title column is matched exactly against the app_name
        // string.
        if (Build.VERSION.SDK_INT >= 8) {
            launcherUri = "content://com.android.launcher2.settings/favorites?notify=true";
        } else {
            launcherUri = "content://com.android.launcher.settings/favorites?notify=true";
        }

        Cursor cursor = null;
        cursor = AppContextHolder.getContext()
                .getContentResolver()
                .query(Uri.parse(launcherUri),
                        new String[] { "title", "iconResource" },
                        "title=?",
                        new String[] { AppContextHolder.getContext().getString(R.string.app_name) }, null);
        // A null cursor and an empty result both give false; the finally block closes the cursor
        // on either return path.
        try {
            if (cursor != null && cursor.moveToFirst()) {
                return true;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return false;
    }

    /**
     * Non-UI initialization.
     */
    public static void initModules(Context context) {

        PluginSync.updatePluginList(context);

        BackPictureManager.requestSync(context);

        InviteHelper.refreshInviteContacts(context);

        CashManager.syncCash(context);
        
        GiftUtil.refreshGiftsIfNeeded();

    }

    public static void saveNewContactsFlag(boolean b) {
        // The flag is written under has_new_youni_contacts through ContactBackupRestore, using the
        // static Context rather than one passed in by the caller.
        ContactBackupRestore.putBooleanPref(AppContextHolder.getContext(), "has_new_youni_contacts", b);
    }

}
