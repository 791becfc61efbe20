/*
 * Shows three sync options as text rows, each with a checkbox picture on the right. onCreate
 * copies each option's stored state from WebSyncManager into a field. A tap flips that field,
 * writes it back to WebSyncManager and redraws that row's picture. Changing the Wi-Fi-only option
 * also calls startSyncService.
 */
package com.quararex.youni.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.quararex.youni.R;
import com.quararex.youni.modules.WebSyncManager;

public class WebYouniSettingActivity extends Activity implements View.OnClickListener {

    public WebYouniSettingActivity() {
	super();
	this.backButton = null;
	this.syncChatView = null;
	this.syncGroupChatView = null;
	this.syncWifiOnlyView = null;
	this.chatSyncEnabled = false;
	this.groupSyncEnabled = false;
	this.wifiOnlySync = false;
    }

    private Button backButton;
    /**
     * These three booleans mirror WebSyncManager's stored settings and decide which picture each
     * row shows.
     */
    private boolean chatSyncEnabled;
    private boolean groupSyncEnabled;
    private TextView syncChatView;
    private TextView syncGroupChatView;
    private TextView syncWifiOnlyView;
    private boolean wifiOnlySync;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.activity_settings_webyouni);

	backButton = (Button) findViewById(R.id.back);
	backButton.setOnClickListener(this);
	syncChatView = (TextView) findViewById(R.id.webyouni_sync_chat_tv);
	syncGroupChatView = (TextView) findViewById(R.id.webyouni_sync_groupchat_tv);
	syncWifiOnlyView = (TextView) findViewById(R.id.webyouni_sync_only_wifi_tv);
	syncChatView.setOnClickListener(this);
	syncGroupChatView.setOnClickListener(this);
	syncWifiOnlyView.setOnClickListener(this);
	// The stored values must be loaded before the update calls below, which read these fields;
	// otherwise the constructor's false defaults would be drawn.
	chatSyncEnabled = WebSyncManager.isChatSyncEnabled();
	groupSyncEnabled = WebSyncManager.isGroupChatSyncEnabled();
	wifiOnlySync = WebSyncManager.isOnlyWifiSync();
	updateChatCheckbox();
	updateGroupCheckbox();
	updateWifiCheckbox();
    }

    /**
     * Puts the checked or normal picture in the right-hand compound slot and clears the other
     * three slots with null; the next two methods do the same for their own rows.
     */
    private void updateChatCheckbox() {
	if (this.chatSyncEnabled) {
	    this.syncChatView.setCompoundDrawablesWithIntrinsicBounds(null, null,
		    getResources().getDrawable(R.drawable.checkbox_checked), null);
	    return;
	} else {
	    this.syncChatView.setCompoundDrawablesWithIntrinsicBounds(null, null,
		    getResources().getDrawable(R.drawable.checkbox_normal), null);
	    return;
	}
    }

    private void updateGroupCheckbox() {
	if (this.groupSyncEnabled) {
	    this.syncGroupChatView.setCompoundDrawablesWithIntrinsicBounds(null, null,
		    getResources().getDrawable(R.drawable.checkbox_checked), null);
	    return;
	} else {
	    this.syncGroupChatView.setCompoundDrawablesWithIntrinsicBounds(null, null,
		    getResources().getDrawable(R.drawable.checkbox_normal), null);
	    return;
	}
    }

    private void updateWifiCheckbox() {
	if (this.wifiOnlySync) {
	    this.syncWifiOnlyView.setCompoundDrawablesWithIntrinsicBounds(null, null,
		    getResources().getDrawable(R.drawable.checkbox_checked), null);
	    return;
	} else {
	    this.syncWifiOnlyView.setCompoundDrawablesWithIntrinsicBounds(null, null,
		    getResources().getDrawable(R.drawable.checkbox_normal), null);
	    return;
	}
    }

    @Override
    protected void onStart() {
	super.onStart();
	com.quararex.youni.ActivityStack.registerActivity(this);
    }

    @Override
    protected void onDestroy() {
	super.onDestroy();
	com.quararex.youni.ActivityStack.unregisterActivity(this);
    }

    @Override
    public void onClick(final View v) {
	if (v == this.syncChatView) {
	    boolean flag;
	    // Toggle: false becomes true and true becomes false, then the new value is stored and the
	    // row is redrawn.
	    if (!this.chatSyncEnabled) {
		flag = true;
	    } else {
		flag = false;
	    }
	    this.chatSyncEnabled = flag;
	    WebSyncManager.setChatSyncEnabled(this.chatSyncEnabled);
	    updateChatCheckbox();
	    return;
	}
	if (v == this.syncGroupChatView) {
	    boolean flag;
	    if (!this.groupSyncEnabled) {
		flag = true;
	    } else {
		flag = false;
	    }
	    this.groupSyncEnabled = flag;
	    WebSyncManager.setGroupChatSyncEnabled(this.groupSyncEnabled);
	    updateGroupCheckbox();
	    return;
	}
	if (v == this.syncWifiOnlyView) {
	    boolean flag;
	    if (!this.wifiOnlySync) {
		flag = true;
	    } else {
		flag = false;
	    }
	    this.wifiOnlySync = flag;
	    WebSyncManager.setOnlyWifiSync(this.wifiOnlySync);
	    updateWifiCheckbox();
	    // Only the Wi-Fi-only row triggers this call, and it is made after the new value has been
	    // stored through setOnlyWifiSync.
	    WebSyncManager.startSyncService(getApplicationContext(), false);
	    return;
	}
	if (v == this.backButton) {
	    finish();
	    return;
	}
    }
}
