/*
 * Contract for a backup screen tab: activity-style lifecycle callbacks plus a getter for the tab's
 * view.
 */
package com.quararex.youni.modules.backup;

import android.content.Intent;
import android.view.View;

public interface BackupTab {
    public abstract void onDestroy();

    public abstract void onNewIntent(Intent intent);

    public abstract void onResume();

    public abstract void onPause();

    public abstract View getView();
}
