/*
 * Edits the wine notification switches and the image-loading switches. onCreate binds each
 * SwitchSettingItem to its row and key, then fills the switches from the JSON returned by
 * NotificationHelper.getNotificationSettings, and fills the inbox switch from its own preference.
 * Choices stay in the switches until onDestroy. It then writes them back as one JSON string under
 * "wine_notification_settings", stores the inbox state separately, and broadcasts if the inbox
 * state changed. The master switch enables or disables the dependent rows, both in onResume and on
 * click.
 */
package com.quararex.youni.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.quararex.youni.ActivityStack;
import com.quararex.youni.AppContext;
import com.quararex.youni.R;
import com.quararex.youni.modules.settings.SettingsItemView;
import com.quararex.youni.modules.settings.SwitchSettingItem;
import com.quararex.youni.wine.imageloader.ImageLoader;
import com.quararex.youni.wine.modules.notification.NotificationHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingsWineActivity extends Activity implements View.OnClickListener {

	private SwitchSettingItem notificationSwitch;

	private SwitchSettingItem likeSwitch;

	private SwitchSettingItem commentSwitch;

	private SwitchSettingItem friendPublishSwitch;

	private SwitchSettingItem friendForwardSwitch;

	private SwitchSettingItem focusSwitch;

	private SwitchSettingItem wifiOnlySwitch;

	private SwitchSettingItem inboxSwitch;
	
	/**
	 * Holds the stored "wineEnableNotification" value, which defaults to true. onDestroy writes it
	 * back, but replaces it with the inbox switch state when that switch changed during this
	 * visit.
	 */
	private boolean notificationEnabled;
	
	/**
	 * Read in onCreate; onDestroy compares it with the inbox switch to decide both the override
	 * and the broadcast.
	 */
	private boolean initialInboxEnabled = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings_wine);
		findViewById(R.id.back).setOnClickListener(this);
        SettingsItemView wineEnableNotification = findSwitchItem(R.id.wine_enable_notification);
        notificationSwitch = new SwitchSettingItem(wineEnableNotification,
                "wineEnableNotification");
        SettingsItemView wineLike = findSwitchItem(R.id.wine_like);
        likeSwitch = new SwitchSettingItem(wineLike,
                "wineEnableLikeNotify");
        SettingsItemView wineComment = findSwitchItem(R.id.wine_comment);
        commentSwitch = new SwitchSettingItem(wineComment,
                "wineEnableCommentNotify");
        SettingsItemView wineFriendPublish = findSwitchItem(R.id.wine_friend_publish);
        friendPublishSwitch = new SwitchSettingItem(wineFriendPublish,
                "wineEnableFrdPubNotify");
        SettingsItemView wineFriendForward = findSwitchItem(R.id.wine_friend_forward);
        friendForwardSwitch = new SwitchSettingItem(wineFriendForward,
                "wineEnableFrdShareNotify");
        SettingsItemView wineFocus = findSwitchItem(R.id.wine_focus);
        focusSwitch = new SwitchSettingItem(wineFocus,
                "wineEnableFocusNotify");
        SettingsItemView wineWifiOnly = findSwitchItem(R.id.wine_enable_wifi_only);
        wifiOnlySwitch = new SwitchSettingItem(wineWifiOnly,
                "wineEnableWifiOnly");
        SettingsItemView wineShowOnSMSView = findSwitchItem(R.id.show_on_sms_view);
        inboxSwitch = new SwitchSettingItem(wineShowOnSMSView,
        		"wineEnableShowOnInboxView");


		// Invalid JSON becomes an empty object, so every switch takes its optBoolean default: true
		// for comments and the master value, false for all the others.
		String notificationSettingsJson = NotificationHelper.getNotificationSettings();

		JSONObject notificationSettingsJsonObject;
		try {
			notificationSettingsJsonObject = new JSONObject(notificationSettingsJson);
		} catch (JSONException e) {
			notificationSettingsJsonObject = new JSONObject();
		}


		likeSwitch.setChecked(notificationSettingsJsonObject.optBoolean(
				"wineEnableLikeNotify", false));
		commentSwitch.setChecked(notificationSettingsJsonObject.optBoolean(
				"wineEnableCommentNotify", true));
		friendPublishSwitch.setChecked(notificationSettingsJsonObject.optBoolean(
				"wineEnableFrdPubNotify", false));
		friendForwardSwitch.setChecked(notificationSettingsJsonObject.optBoolean(
				"wineEnableFrdShareNotify", false));
		notificationEnabled = notificationSettingsJsonObject.optBoolean(
				"wineEnableNotification", true);
		// The master switch is always shown checked. Its own state is never saved; onDestroy saves
		// notificationEnabled instead.
		notificationSwitch.setChecked(true);

		focusSwitch.setChecked(notificationSettingsJsonObject.optBoolean(
				"wineEnableFocusNotify", false));
		wifiOnlySwitch.setChecked(notificationSettingsJsonObject.optBoolean(
				"wineEnableWifiOnly", false));
		
		
		// Stored as a string and "true" when unset; parseBoolean gives false for anything other
		// than a case-insensitive "true".
		String inboxSwitchStatus = AppContext.getPreference("wineEnableShowOnInboxView", "true");
		initialInboxEnabled = Boolean.parseBoolean(inboxSwitchStatus);
		inboxSwitch.setChecked(initialInboxEnabled);
	}
	
	/**
	 * Every row found this way sends its clicks to this activity's onClick.
	 */
	private SettingsItemView findSwitchItem(int id) {
		SettingsItemView item = (SettingsItemView) findViewById(id);
		item.setOnClickListener(this);
		return item;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Since onCreate always checks the master switch, the first onResume enables the dependent
		// rows. The else branch leaves the inbox row as it is.
		if (notificationSwitch.isChecked()) {
			likeSwitch.setItemClickable(true);
			commentSwitch.setItemClickable(true);
			friendPublishSwitch.setItemClickable(true);
			friendForwardSwitch.setItemClickable(true);
			focusSwitch.setItemClickable(true);
			wifiOnlySwitch.setItemClickable(true);
			inboxSwitch.setItemClickable(true);
		} else {
			likeSwitch.setItemClickable(false);
			commentSwitch.setItemClickable(false);
			friendPublishSwitch.setItemClickable(false);
			friendForwardSwitch.setItemClickable(false);
			focusSwitch.setItemClickable(false);
			wifiOnlySwitch.setItemClickable(false);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		ActivityStack.registerActivity(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		ActivityStack.unregisterActivity(this);

		// A fresh object is built, so any key in the stored JSON that is not listed here is
		// dropped on save.
		JSONObject notificationSettingsJsonObject = new JSONObject();
		try {
			// For example, if the inbox switch started true and was turned off, false is saved as
			// wineEnableNotification; if it is unchanged, the loaded value is kept.
			if(inboxSwitch.isChecked() != initialInboxEnabled) {
				notificationEnabled = inboxSwitch.isChecked();
			}
			notificationSettingsJsonObject.put("wineEnableNotification",
					notificationEnabled);

			notificationSettingsJsonObject.put("wineEnableLikeNotify",
					likeSwitch.isChecked());

			notificationSettingsJsonObject.put("wineEnableCommentNotify",
					commentSwitch.isChecked());

			notificationSettingsJsonObject.put("wineEnableFrdPubNotify",
					friendPublishSwitch.isChecked());

			notificationSettingsJsonObject.put("wineEnableFrdShareNotify",
					friendForwardSwitch.isChecked());

			notificationSettingsJsonObject.put("wineEnableFocusNotify",
					focusSwitch.isChecked());

			notificationSettingsJsonObject.put("wineEnableWifiOnly",
					wifiOnlySwitch.isChecked());

		} catch (JSONException e) {
			e.printStackTrace();
		}

		AppContext.putPreference("wine_notification_settings",
				notificationSettingsJsonObject.toString());

		String inboxSwitchStatus = String.valueOf(inboxSwitch.isChecked());
		
		AppContext.putPreference("wineEnableShowOnInboxView",
				inboxSwitchStatus);
		
		if(initialInboxEnabled != inboxSwitch.isChecked()) { // 如果switch状态改变了，那么就要广播让inbox界面改变状态
			Intent intent = new Intent("wine_on_inbox_change_action");
			sendBroadcast(intent);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.wine_enable_notification:
			// This toggles five dependent rows. The wifi-only and inbox rows keep their clickable
			// state here, while onResume also updates wifi-only.
			notificationSwitch.toggle();
			if (notificationSwitch.isChecked()) {
				likeSwitch.setItemClickable(true);
				commentSwitch.setItemClickable(true);
				friendPublishSwitch.setItemClickable(true);
				friendForwardSwitch.setItemClickable(true);
				focusSwitch.setItemClickable(true);
			} else {
				likeSwitch.setItemClickable(false);
				commentSwitch.setItemClickable(false);
				friendPublishSwitch.setItemClickable(false);
				friendForwardSwitch.setItemClickable(false);
				focusSwitch.setItemClickable(false);
			}
			break;
		case R.id.show_on_sms_view:
			inboxSwitch.toggle();
			break;
		case R.id.wine_enable_wifi_only:
			wifiOnlySwitch.toggle();
			// The wifi-only choice reaches ImageLoader at once, while the stored preference
			// changes only in onDestroy.
			ImageLoader.getInstance().setWifiOnly(wifiOnlySwitch.isChecked());
			break;
		case R.id.wine_like:
			likeSwitch.toggle();
			break;
		case R.id.wine_comment:
			commentSwitch.toggle();
			break;
		case R.id.wine_friend_publish:
			friendPublishSwitch.toggle();
			break;
		case R.id.wine_friend_forward:
			friendForwardSwitch.toggle();
			break;
		case R.id.wine_focus:
			focusSwitch.toggle();
			break;
		}
	}
}
