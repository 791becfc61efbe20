/*
 * A switch item for automatic attachment download, stored under a fixed preference key. Toggling
 * also refreshes the download manager and announces the change by broadcast.
 */
package com.quararex.youni.modules.settings;

import android.content.Intent;

import com.quararex.youni.AppContext;
import com.quararex.youni.attachment.builder.AttachmentDownloadManager;

public final class AutoDownloadSettingItem extends SwitchSettingItem {

	public AutoDownloadSettingItem(SettingsItemView itemView, String key, int defaultValue) {
		super(itemView, key, 0);
	}

	@Override
	public final void toggle() {
		// The new value is persisted first, so the manager refresh and any broadcast receivers see
		// it. Under the base encoding a stored 0 means enabled, and 0 is also the fallback when
		// the key is unset.
		super.toggle();
		AttachmentDownloadManager.getInstance().refreshAutoDownload();
        AppContext.getInstance().sendBroadcast(new Intent("attachment_auto_download_change"));
	}
	
	@Override
	protected final void writeValue(int value) {
		AppContext.putPreference("auto_download_attachment", String.valueOf(value));
	}

	@Override
	protected final int readValue() {
		return Integer.valueOf(AppContext.getPreference("auto_download_attachment", String.valueOf(0)));
	}
}
