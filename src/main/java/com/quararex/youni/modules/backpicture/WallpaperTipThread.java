/*
 * Builds a CenterMessage for an address, with the set_wallpaper_tip string filled with the
 * contact's name, and inserts it through NotificationHelper. It runs on its own thread.
 */
package com.quararex.youni.modules.backpicture;

import com.quararex.youni.AppContext;
import com.quararex.youni.PreferencesHelper;
import com.quararex.youni.R;
import com.quararex.youni.messageitem.CenterMessage;
import com.quararex.youni.messageitem.NotificationHelper;
import com.quararex.youni.modules.contact2.ContactFinder;

final class WallpaperTipThread extends Thread {
	private final String url;

	WallpaperTipThread(String u) {
		this.url = u;
	}

	public final void run() {
		CenterMessage centerMsg = new CenterMessage();
		centerMsg.setAddress(url);

		new ContactFinder(AppContext.getInstance());
		ContactFinder.ContactInfo2 ci = ContactFinder.findContact(url);
		// Falls back to the raw address when no contact is found or the display name is empty.
		String ct = url;
		if (ci != null) {
			ct = ci.displayName;
			if (ct == null || ct.length() == 0) {
				ct = url;
			}
		}
		centerMsg.setContent(AppContext.getInstance().getString(
				R.string.set_wallpaper_tip, ct));

		NotificationHelper.insertMessage(AppContext.getInstance(),
				centerMsg);

		// Written after the insert. BackPictureManager checks this key before it starts another
		// tip.
		PreferencesHelper.getUiPreferences(AppContext.getInstance()).edit().putBoolean("wallpaper_tip_shown", true).commit();
	}

}
