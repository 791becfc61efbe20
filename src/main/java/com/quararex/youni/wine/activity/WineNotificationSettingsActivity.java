/*
 * Edits the wine notification preferences, kept as one JSON object. onCreate parses the stored
 * JSON and falls back to an empty object if parsing fails. It reads five flags with their
 * defaults, checks the matching boxes, and shows the friend sub-layout only while notifications
 * are enabled. Each checkbox handler, and the master switch through both listener interfaces,
 * writes its key into the shared settings object as it changes. onDestroy stores the whole object
 * as a string under "wine_notification_settings", so edits are saved only when the activity is
 * destroyed.
 */
package com.quararex.youni.wine.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.quararex.youni.AppContext;
import com.quararex.youni.PreferencesHelper;
import com.quararex.youni.R;
import com.quararex.youni.modules.sprite.widget.CheckedImageButton;
import com.quararex.youni.wine.modules.notification.NotificationHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class WineNotificationSettingsActivity extends Activity implements
        View.OnClickListener, CompoundButton.OnCheckedChangeListener,
        CheckedImageButton.CheckedChangeListener {
    
    private static final String TAG = WineNotificationSettingsActivity.class.getSimpleName();
    
    CheckedImageButton notificationSwitch;
    /**
     * Each toggled flag flips on every change of its box, so true means the box changed an odd
     * number of times since onCreate.
     */
    private boolean likeToggled;
    private boolean commentToggled;
    private boolean publishToggled;
    private boolean forwardToggled;
    private boolean notificationEnabled;
    /**
     * This flag and the three below mirror the values last written to settings for their keys.
     */
    private boolean likeNotify;
    private boolean commentNotify;
    private boolean publishNotify;
    private boolean forwardNotify;
    /**
     * Every handler writes into this one object, and onDestroy saves it as a whole.
     */
    private JSONObject settings = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.wine_activity_settings);
        
        final String settingsJson = NotificationHelper.getNotificationSettings();
        try {
            // An unparsable string gives an empty object, so every optBoolean below falls back to
            // its default.
            this.settings = new JSONObject(settingsJson);
        } catch (JSONException e) {
            this.settings = new JSONObject();
        }
        // Defaults: comment and master notifications on; like, friend publish and friend forward
        // off. An empty object therefore shows only the comment box and the switch checked.
        this.likeNotify = this.settings.optBoolean("wineEnableLikeNotify", false);
        this.commentNotify = this.settings.optBoolean("wineEnableCommentNotify", true);
        this.publishNotify = this.settings.optBoolean("wineEnableFrdPubNotify", false);
        this.forwardNotify = this.settings.optBoolean("wineEnableFrdShareNotify", false);
        this.notificationEnabled = this.settings.optBoolean("wineEnableNotification", true);
        
        ((TextView) this.findViewById(R.id.title_text)).setText(R.string.wine_noti_settings);
        findViewById(R.id.settings).setVisibility(View.GONE);
        // Boxes are only ever checked here, never cleared, so a false flag keeps the state from
        // the layout.
        if (this.likeNotify) {
            View likeCheckboxView = this.findViewById(R.id.wine_settings_checkbox_like);
            ((CheckBox) likeCheckboxView).setChecked(true);
        }
        if (this.commentNotify) {
            View commentCheckboxView = this.findViewById(R.id.wine_settings_checkbox_comment);
            ((CheckBox) commentCheckboxView).setChecked(true);
        }
        if (this.publishNotify) {
            View publishCheckboxView = this.findViewById(R.id.wine_settings_checkbox_friend_sub_publish);
            ((CheckBox) publishCheckboxView).setChecked(true);
        }
        if (this.forwardNotify) {
            View forwardCheckboxView = this.findViewById(R.id.wine_settings_checkbox_friend_sub_forward);
            ((CheckBox) forwardCheckboxView).setChecked(true);
        }
        this.notificationSwitch = (CheckedImageButton) this.findViewById(R.id.wine_settings_checkbox_enable_notification);
        // The friend sub-layout is visible only while the master switch is on; both handlers keep
        // it that way.
        if (this.notificationEnabled) {
            this.notificationSwitch.setChecked(true);
            findViewById(R.id.wine_settings_friend_sub_layout).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.wine_settings_friend_sub_layout).setVisibility(View.GONE);
        }
        
        ((CheckBox) this.findViewById(R.id.wine_settings_checkbox_like)).setOnCheckedChangeListener(this);
        ((CheckBox) this.findViewById(R.id.wine_settings_checkbox_comment)).setOnCheckedChangeListener(this);
        ((CheckBox) this.findViewById(R.id.wine_settings_checkbox_friend_sub_publish)).setOnCheckedChangeListener(this);
        ((CheckBox) this.findViewById(R.id.wine_settings_checkbox_friend_sub_forward)).setOnCheckedChangeListener(this);
        // The switch listener, like the four checkbox listeners just above, is attached only after
        // the initial states are set, so those setChecked calls do not write back into settings.
        this.notificationSwitch.setCheckListener(this);
        
        this.findViewById(R.id.back).setOnClickListener(this);
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        PreferencesHelper.unregisterActivity(this);
        // Saving here covers every change made while the activity was open, since the handlers
        // only change the in-memory object.
        AppContext.putPreference("wine_notification_settings", this.settings.toString());
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        PreferencesHelper.registerActivity(this);
    }
    
    @Override
    public void onCheckedChanged(CompoundButton buttonView,
            boolean isChecked) {
        PreferencesHelper.getUiPreferences(this);
        switch (buttonView.getId()) {
        // Same handling as onButtonCheckedChanged, for when this id arrives as a CompoundButton.
        case R.id.wine_settings_checkbox_enable_notification:
            try {
                this.settings.put("wineEnableNotification", isChecked);
                this.notificationEnabled = isChecked;
                if (isChecked) {
                    findViewById(R.id.wine_settings_friend_sub_layout).setVisibility(View.VISIBLE);
                } else {
                    findViewById(R.id.wine_settings_friend_sub_layout).setVisibility(View.GONE);
                }
            } catch (JSONException e) {
                // Won't happen
                e.printStackTrace();
            }
            break;
        // Each checkbox case writes its key, flips its toggled flag and mirrors the new state.
        case R.id.wine_settings_checkbox_like:
            try {
                this.settings.put("wineEnableLikeNotify", isChecked);
                this.likeToggled = !this.likeToggled;
                this.likeNotify = isChecked;
            } catch (JSONException e) {
                // Won't happen
                e.printStackTrace();
            }
            break;
        case R.id.wine_settings_checkbox_comment:
            try {
                this.settings.put("wineEnableCommentNotify", isChecked);
                this.commentToggled = !this.commentToggled;
                this.commentNotify = isChecked;
            } catch (JSONException e) {
                // Won't happen
                e.printStackTrace();
            }
            break;
        case R.id.wine_settings_checkbox_friend_sub_publish:
            try {
                this.settings.put("wineEnableFrdPubNotify", isChecked);
                this.publishToggled = !this.publishToggled;
                this.publishNotify = isChecked;
            } catch (JSONException e) {
                // Won't happen
                e.printStackTrace();
            }
            break;
        case R.id.wine_settings_checkbox_friend_sub_forward:
            try {
                this.settings.put("wineEnableFrdShareNotify", isChecked);
                this.forwardToggled = !this.forwardToggled;
                this.forwardNotify = isChecked;
            } catch (JSONException e) {
                // Won't happen
                e.printStackTrace();
            }
            break;
        default:
            break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        // Only the back view is handled; the five settings are saved later, in onDestroy.
        case R.id.back:
            this.finish();
        }
    }

    @Override
    public final void onButtonCheckedChanged(CheckedImageButton v, boolean isChecked) {
        // The master switch path: writes wineEnableNotification and shows or hides the friend
        // sub-layout to match.
        switch (v.getId()) {
        case R.id.wine_settings_checkbox_enable_notification:
            try {
                this.settings.put("wineEnableNotification", isChecked);
                this.notificationEnabled = isChecked;
                if (isChecked) {
                    findViewById(R.id.wine_settings_friend_sub_layout).setVisibility(View.VISIBLE);
                } else {
                    findViewById(R.id.wine_settings_friend_sub_layout).setVisibility(View.GONE);
                }
            } catch (JSONException e) {
                // Won't happen
                e.printStackTrace();
            }
            break;
        default:
            break;
        }
    }

}
