/*
 * A settings screen for SMS archiving that shows stored preferences on SettingsItemView rows and
 * writes them back when a row is tapped. The preferences cover auto archive, reminders, check
 * cycle, date range and message limit. All values are kept as strings through AppContext and
 * parsed on read, and onCreate and onResume both reload rows so values changed elsewhere appear
 * when the screen returns. Range and cycle come from single-choice dialogs, while the limit is
 * typed into a numeric field whose LimitTextWatcher keeps OK disabled outside 50 to 500. The
 * archive broadcast receiver is registered in onCreate and unregistered in onDestroy, and the
 * activity is registered with PreferencesHelper in onStart and unregistered in onDestroy.
 */
package com.quararex.youni.activities;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.quararex.youni.AppContext;
import com.quararex.youni.PreferencesHelper;
import com.quararex.youni.R;
import com.quararex.youni.modules.archive.ArHelper;
import com.quararex.youni.modules.archive.ArchiveDescActivity;
import com.quararex.youni.modules.archive.ArchiveHelper;
import com.quararex.youni.modules.dialog.YNAlertDialog;
import com.quararex.youni.modules.settings.SettingsItemView;
import com.quararex.youni.modules.topbackground.TopBackgroundManager;
import com.quararex.youni.stats.EventLogger;

/**
 * One onClick handles every clickable row and the back button, dispatching on the view id.
 */
public class SettingsArchiveActivity extends Activity implements View.OnClickListener {


    private static final String TAG = SettingsArchiveActivity.class.getSimpleName();

    private SettingsItemView autoItem;

    private SettingsItemView limitItem;

    private SettingsItemView remindItem;

    /**
     * In-memory copy of pref_archive_auto; onClick flips it and saves it, and onResume reloads it
     * from preferences.
     */
    private boolean autoEnabled;

    /**
     * In-memory copy of pref_archive_remind; unlike autoEnabled it is loaded only in onCreate, not
     * in onResume.
     */
    private boolean remindEnabled;
    
    private static LimitTextWatcher limitWatcher;
    
    SettingsItemView cycleItem;
    
    SettingsItemView rangeItem;
    
    /**
     * Static, so one timestamp is shared by every LimitTextWatcher and every instance of this
     * screen in the process, and the three-second gap between limit toasts holds even across
     * separately opened dialogs.
     */
    private static long lastToastTime = 0;
    
    /**
     * Receives the four archive actions listed in onCreate; it must be unregistered in onDestroy,
     * which is why it is held in a field.
     */
    private ArHelper.ArchiveBroadcastReceiver receiver = new ArHelper.ArchiveBroadcastReceiver();
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_archive); 
        findViewById(R.id.back).setOnClickListener(this);
        autoItem = (SettingsItemView) findViewById(R.id.archive_auto);
        autoItem.setOnClickListener(this);
        
        limitItem = (SettingsItemView) findViewById(R.id.archive_limit);
        limitItem.setOnClickListener(this);
        
        // Integer.parseInt throws if the stored text is not a number; when the key is unset the
        // default "200" is used.
        int limit = Integer.parseInt(AppContext.getPreference("pref_archive_limit", "200"));
        limitItem.setContentText(getString(R.string.ar_archive_limit_desc, limit));
        limitItem.setDefaultTextColor();
        limitItem.showArrow(true);

        // Boolean.parseBoolean treats anything other than "true", ignoring case, as false, so an
        // unset or odd value leaves auto archive off.
        autoEnabled = Boolean.parseBoolean(AppContext.getPreference("pref_archive_auto", "false"));
        autoItem.setChecked(autoEnabled);
        
        remindItem = (SettingsItemView) findViewById(R.id.archive_remind);
        remindItem.setOnClickListener(this);
        
        cycleItem = (SettingsItemView) findViewById(R.id.archive_cycle);
        cycleItem.setOnClickListener(this);
        // The cycle is stored as a day count string ("7", "15" or "30" from the cycle dialog) and
        // is shown as stored.
        String cycle = AppContext.getPreference("pref_archive_cycle", "15");
        cycleItem.setSubtitle(getString(R.string.archive_settings_sms_check_cycle_desc, cycle));
        
        rangeItem = (SettingsItemView) findViewById(R.id.archive_range);
        rangeItem.setOnClickListener(this);
        // The range preference holds the index chosen in the range dialog, not a day count;
        // ArHelper.getRangeLabel turns it into display text.
        int range = Integer.parseInt(AppContext.getPreference("pref_archive_range_from_settings", "2"));
        rangeItem.setSubtitle(getString(R.string.archive_settings_sms_range_desc, ArHelper.getRangeLabel(SettingsArchiveActivity.this, range)));
        
        
        // Reminders default to on, whereas auto archive defaults to off.
        remindEnabled = Boolean.parseBoolean(AppContext.getPreference("pref_archive_remind", "true"));
        remindItem.setChecked(remindEnabled);
        findViewById(R.id.check_archive).setOnClickListener(this);
        
        findViewById(R.id.tab_title);
        TopBackgroundManager.prepare();

        IntentFilter filter = new IntentFilter();
        filter.addAction("action_archive_finished");
        filter.addAction("action_archive_progress");
        filter.addAction("action_archive_cancel_success");
        filter.addAction("action_archive_cancel_to_bg_success");
        // Android matches an intent only if each of its categories appears in the filter, so
        // listing "foreground" lets archive broadcasts that carry that category through.
        filter.addCategory("foreground");
        registerReceiver(receiver, filter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        PreferencesHelper.unregisterActivity(this);
        // Pairs with registerReceiver in onCreate; skipping it would leak the receiver after the
        // activity is gone.
        unregisterReceiver(receiver);
    }

    @Override
    protected void onResume() {
        // Refreshes cycle, range, limit and auto rows so values saved while this screen was in the
        // background, for example through showLimitDialog called from another screen, are shown on
        // return.
        super.onResume();
        String cycle = AppContext.getPreference("pref_archive_cycle", "15");
        cycleItem.setSubtitle(getString(R.string.archive_settings_sms_check_cycle_desc, cycle));
        
        int range = Integer.parseInt(AppContext.getPreference("pref_archive_range_from_settings", "2"));
        rangeItem.setSubtitle(getString(R.string.archive_settings_sms_range_desc, ArHelper.getRangeLabel(this, range)));
        
        int limit = Integer.parseInt(AppContext.getPreference("pref_archive_limit", "200"));
        limitItem.setContentText(getString(R.string.ar_archive_limit_desc, limit));
        limitItem.setDefaultTextColor();
        limitItem.showArrow(true);

        autoEnabled = Boolean.parseBoolean(AppContext.getPreference("pref_archive_auto", "false"));
        autoItem.setChecked(autoEnabled);
    }

    @Override
    protected void onStart() {
        super.onStart();
        PreferencesHelper.registerActivity(this);
    }

    /**
     * Validates the limit field of one dialog; setDialog must be called before the first text
     * change, because afterTextChanged reaches the OK button through the dialog.
     */
    public static final class LimitTextWatcher implements TextWatcher{

        private YNAlertDialog dialog;

        public final void setDialog(YNAlertDialog d){
            dialog = d;
        }
        /*
         * 最大500短信，最小50短信，3秒间隔
         */
        @Override
        public final void onTextChanged(CharSequence s, int start, int before,
                int count) {
        }

        @Override
        public final void beforeTextChanged(CharSequence s, int start, int count,
                int after) {
        }

        @Override
        public final void afterTextChanged(Editable s) {
            // An empty field or one longer than eight digits disables OK at once; eight digits at
            // most is 99,999,999, so the value parsed below always fits in an int.
            if (s.length() <= 0 || s.length() > 8){
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                return;
            }
            int sms = Integer.valueOf(s.toString());
            Context context  = AppContext.getInstance();
            
            // limit stays -1 while the number is in range and is set to the violated bound
            // otherwise. For example, "600" sets 500, shows the top-limit toast if more than 3000
            // ms have passed since the last one, and disables OK. "30" does the same with 50, and
            // "120" enables OK.
            int limit = -1;
            long currentTime = System.currentTimeMillis();
            if (sms > 500) {
                limit = 500;
                if(currentTime - lastToastTime> 3000){
                	  ArchiveHelper.showToast(context, context.getString(R.string.ar_settings_top_limit ,500));
                    lastToastTime = currentTime;
                }
            } else if (sms < 50) {
                limit = 50;
                if(currentTime- lastToastTime >3000){
                	ArchiveHelper.showToast(context, context.getString(R.string.ar_settings_bottom_limit,50));
                    lastToastTime = currentTime;
                }
            }
            Button positive = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            if(limit < 0)
                positive.setEnabled(true);
            else
                positive.setEnabled(false);
        }
        
    }
    @Override
    public void onClick(View v) {
        // checkedIndex starts at 1 so the cycle dialog preselects the second item when the stored
        // cycle matches none of the known values.
        boolean toggled = false;
        int checkedIndex = 1;
        switch(v.getId()) {
            case R.id.back: {
                this.finish();
                break;
            }
            case R.id.archive_auto: {
                // After saving, action_update_auto_ar is broadcast so receivers elsewhere in the
                // app can act on the new auto-archive setting.
                toggled = !this.autoEnabled ? true : false;
                this.autoEnabled = toggled;
                autoItem.setChecked(autoEnabled);
                AppContext.setPreference("pref_archive_auto", String.valueOf(this.autoEnabled));
                Intent i = new Intent("action_update_auto_ar");
                this.sendBroadcast(i);
                break;
            }
            case R.id.archive_limit:{
                showLimitDialog(this, limitItem, null);
                break;
            }
            case R.id.archive_range: {
                // The stored index both preselects the dialog item and, via which, is what gets
                // saved back, so it must stay aligned with the order of
                // R.array.archive_array_range.
                int value = Integer.parseInt(AppContext.getPreference("pref_archive_range_from_settings", "2"));
                YNAlertDialog.Builder builder = new YNAlertDialog.Builder(this);
                builder.setIcon(R.drawable.ic_dialog_info);
                builder.setTitle(R.string.archive_settings_sms_range);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        String range = String.valueOf(which);
                        AppContext.setPreference("pref_archive_range_from_settings",  range);
                        String label = ArHelper.getRangeLabel(getApplicationContext(), which);
                        rangeItem.setSubtitle(getString(R.string.archive_settings_sms_range_desc, label));
                        dialog.dismiss();
                        // The event log records a day count derived from the index by
                        // ArHelper.getDaysForRange rather than the raw index.
                        EventLogger.logEvent(getApplicationContext(), "archive_sms_date", "before " + ArHelper.getDaysForRange(which) + " days");
                    }
                };
                builder.setSingleChoiceItems(R.array.archive_array_range, value, listener);
                builder.setNegativeButton(R.string.alert_dialog_cancel, null);
                builder.show();
                break;
            }
            case R.id.archive_remind: {
                toggled = !this.remindEnabled ? true : false;
                this.remindEnabled = toggled;
                remindItem.setChecked(this.remindEnabled);
                AppContext.setPreference("pref_archive_remind", String.valueOf(this.remindEnabled));
                EventLogger.logEvent(getApplicationContext(), "archive_remind", remindEnabled+"");
                
                // After each toggle the cycle row accepts clicks only while reminders are on.
                cycleItem.setClickable(remindEnabled);
        
                break;
            }
            case R.id.archive_cycle: {
                // Maps the stored day count to a list position, for example "30" to 2, matching
                // the order the listener below maps back.
                String cycle = AppContext.getPreference("pref_archive_cycle", "15");
                if (cycle.equals("7")) {
                    checkedIndex = 0;
                } else if (cycle.equals("15")) {
                    checkedIndex = 1;
                } else if (cycle.equals("30")) {
                    checkedIndex = 2;
                }
                YNAlertDialog.Builder builder = new YNAlertDialog.Builder(this);
                builder.setIcon(R.drawable.ic_dialog_info);
                builder.setTitle(R.string.archive_dlg_title_cycle);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // "30" is used for any which outside 0 to 2; cases 0 to 2 are the inverse
                        // of the lookup above, so a value saved here preselects the same item next
                        // time.
                        String cycle =  "30";
                        switch(which) {
                            case 0:
                                cycle = "7";
                                break;
                            case 1:
                                cycle = "15";
                                break;
                            case 2:
                                cycle = "30";
                                break;
                            default:
                                break;
                        }
                        AppContext.setPreference("pref_archive_cycle", cycle);
                        cycleItem.setSubtitle(getString(R.string.archive_settings_sms_check_cycle_desc, cycle));
                        dialog.dismiss();
                        EventLogger.logEvent(getApplicationContext(), "archive_check_period", cycle+ " days");
                    }
                };
                builder.setSingleChoiceItems(R.array.archive_array_cycle, checkedIndex, listener);
                builder.setNegativeButton(R.string.alert_dialog_cancel, null);
                builder.show();
                break;
            }
            case R.id.check_archive:{
                Intent intent = new Intent(SettingsArchiveActivity.this, ArchiveDescActivity.class);
                // With FLAG_ACTIVITY_CLEAR_TOP, an ArchiveDescActivity already in the task is
                // brought forward and the activities above it are finished, instead of a second
                // copy being stacked.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                break;
            }
        }
    }
    
    /**
     * Static so any Context can open the limit dialog; item and onDone may be null, and when
     * given, the row is updated and onDone runs after the value is saved.
     */
    public static void showLimitDialog(Context context, final SettingsItemView item, final Runnable onDone){

        InputFilter filter = new InputFilter() {
            public final CharSequence filter(CharSequence source,
                    int start, int end, Spanned dest, int dstart, int dend) {
                CharSequence chars = source;
                // Any inserted text containing a non-digit is dropped whole. For example, pasting
                // "12a" inserts nothing. Deletions pass because their source is empty and
                // TextUtils.isDigitsOnly returns true for empty text.
                if (!android.text.TextUtils.isDigitsOnly(source)) {
                    chars = "";
                }
                return chars;
            }
        };

        final EditText editText = new EditText(context);
        editText.setFilters(new InputFilter[]{filter});

        String limit = AppContext.getPreference("pref_archive_limit", "200");
        editText.setText(limit);
        editText.setInputType(InputType.TYPE_CLASS_NUMBER);
        // Puts the cursor after the prefilled value so typing appends to it.
        editText.setSelection(limit.length());

        // A new watcher is created each time the dialog opens and tracks only that dialog.
        final LimitTextWatcher limitWatcher = new LimitTextWatcher();
        
        // The watcher is attached after setText, so the prefilled value raises no change event
        // before the dialog exists.
        editText.addTextChangedListener(limitWatcher);

        YNAlertDialog.Builder builder = new YNAlertDialog.Builder(context);
        builder.setIcon(R.drawable.ic_dialog_info);
        builder.setTitle(R.string.ar_archive_limit_title);
        builder.setView(editText);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

            @Override
            public final void onClick(DialogInterface dialog, int which) {
                 // The text is saved as typed. OK is enabled by the watcher only for values from
                 // 50 to 500, though the prefilled value is accepted unchecked if OK is pressed
                 // before any edit.
                 String limit = editText.getText().toString();
                 AppContext.setPreference("pref_archive_limit", limit);
                 if(item != null){
                    int num = Integer.parseInt(limit);
                    item.setContentText(context.getString(R.string.ar_archive_limit_desc, num));
                    item.setDefaultTextColor();
                    item.showArrow(true);
                 }
                 if(onDone != null)
                     onDone.run();
                
            }
        };
        builder.setPositiveButton(R.string.alert_dialog_ok, listener);
        builder.setNegativeButton(R.string.alert_dialog_cancel, null);
        YNAlertDialog d = builder.show();
        // Set only once show has returned the dialog; any edit before this line would reach
        // afterTextChanged with no dialog to look up the OK button in.
        limitWatcher.setDialog(d);
        
    }
    
}
