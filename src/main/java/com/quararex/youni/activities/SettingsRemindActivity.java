/*
 * Presents the reminder settings screen built from four SettingsItemView rows: vibration,
 * vibration count, mute and ringtone. The vibration, count and mute rows are handed to
 * setting-item wrappers that handle toggling and display, while this activity drives the ringtone
 * row directly. Every row reports taps to the single onClick, which dispatches by view id.
 * Toggling vibration recolors and gates the count row, and toggling mute gates and recolors the
 * ringtone row. The ringtone row opens SettingsSoundActivity, whose OK result rebuilds the
 * summary; the count row opens a seek-bar dialog that commits the count through the count item.
 */
package com.quararex.youni.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.quararex.youni.AppContext;
import com.quararex.youni.PreferencesHelper;
import com.quararex.youni.R;
import com.quararex.youni.modules.dialog.YNAlertDialog;
import com.quararex.youni.modules.settings.MutableSettingItem;
import com.quararex.youni.modules.settings.SettingsItemView;
import com.quararex.youni.modules.settings.VibrateSettingItem;
import com.quararex.youni.modules.settings.VibratorNumSettingItem;

public class SettingsRemindActivity extends Activity implements View.OnClickListener {
    private VibrateSettingItem vibrateItem; //振动
    private SettingsItemView soundItem;     //铃声
    private VibratorNumSettingItem vibratorNumberItem;  //振动次数
    private MutableSettingItem muteItem;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_remind);
        
        findViewById(R.id.back).setOnClickListener(this);
        
        // bindItem makes this activity the click listener of each row before it is wrapped, which
        // is how onClick receives taps on all four rows by id.
        vibrateItem = new VibrateSettingItem(bindItem(R.id.vib));
        vibratorNumberItem = new VibratorNumSettingItem(bindItem(R.id.vibrator_number));
        muteItem = new MutableSettingItem(bindItem(R.id.mutable));
        soundItem = bindItem(R.id.sound);
        // The ringtone row is clickable only while the mute item reports enabled, and onClick
        // reapplies the same rule after each mute toggle.
        soundItem.setClickable(muteItem.isItemEnabled());
        
        // The initial display comes from stored state rather than the layout: the summary from
        // preferences, the ringtone title color from the mute item and the count row colors from
        // the vibration item.
        updateSoundSummary();
        updateSoundColor(muteItem.isItemEnabled());
        setVibratorNumberEnabled(vibrateItem.isItemEnabled());
    }

	/* 查询铃声 */
    @SuppressWarnings("deprecation")
	private void updateSoundSummary() {
        // Builds the row text from the current-ring subtitle plus a name chosen by the stored
        // ringtone type. The type and the built-in index are read through AppContext, while custom
        // titles come from the preferences fetched here. A non-numeric stored type makes parseInt
        // throw.
        final SharedPreferences sp = PreferencesHelper.getPreferences((Context) this);
        final int ringtoneType = Integer.parseInt(AppContext.getPreference("sound_type_name", String.valueOf(0)));
        StringBuilder sb = new StringBuilder(getString(R.string.settings_message_subtitle_currentring));
        // Types 1 and 2 both append the saved title, which defaults to empty. Any other type
        // leaves only the subtitle prefix.
        switch (ringtoneType) {
            case 0:
                TypedArray ta = getResources().obtainTypedArray(R.array.sound_details);
                int ringtone = Integer.parseInt(AppContext.getPreference("sound_youni_name", String.valueOf(0)));
                // Rotates the stored index by six within twelve before the lookup. For example,
                // stored 0 reads entry 6, and stored 7 reads (7+6)%12 = 1. Stored values from -6
                // upward land in 0–11.
                ringtone = (ringtone + 6) % 12;
                sb.append(ta.getString(ringtone));
                // The TypedArray has to be recycled once the string is read.
                ta.recycle();
                break;

            case 1:
                sb.append(sp.getString("sound_title_name", ""));
                break;

            case 2:
                sb.append(sp.getString("sound_title_name", ""));
                break;
            default:
                break;
        }

        soundItem.setContentText(sb.toString());
        soundItem.setDefaultTextColor();
        soundItem.showArrow(true);
    }


    /**
     * Looks up a row by id and casts it to SettingsItemView, so the id must belong to that view
     * type. It then registers this activity for the row's clicks.
     */
    private SettingsItemView bindItem(int id) {
        SettingsItemView view = (SettingsItemView) findViewById(id);
        view.setOnClickListener(this);
        return view;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with removeActivity in onDestroy.
        PreferencesHelper.addActivity(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        PreferencesHelper.removeActivity(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back:
                finish();
                break;
            case R.id.vib:
                // Toggles first, so the clickability and color below read the new state.
                vibrateItem.toggle();
                vibratorNumberItem.setItemClickable(vibrateItem.isItemEnabled());
                setVibratorNumberEnabled(vibrateItem.isItemEnabled());
                break;
            case R.id.mutable:
                muteItem.toggle();
                soundItem.setClickable(muteItem.isItemEnabled());
                updateSoundColor(muteItem.isItemEnabled());
                break;
            case R.id.sound:
                // Request code 0 is the one onActivityResult checks before refreshing the summary.
                startActivityForResult(new Intent(SettingsRemindActivity.this, SettingsSoundActivity.class), 0);
                break;
            case R.id.vibrator_number:
                // This is managed dialog id 0. The activity builds it in onCreateDialog on the
                // first show and reuses that instance afterwards, so the seek bar is seeded from
                // preferences once per activity instance.
                showDialog(0);
                break;
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 0) {
            // The count defaults to "2" when unset. A non-numeric stored value makes
            // Integer.valueOf throw.
            String vibratorNumber = AppContext.getPreference("vibrator_num", String.valueOf(2));
            LayoutInflater inflater = getLayoutInflater();
            View layout = inflater.inflate(R.layout.popup_settings_vibrator, null);

            final SeekBar bar = (SeekBar) layout.findViewById(R.id.settings_vibrator_seekBar);
            // The seek bar is zero-based while counts start at one, so a stored count of 2 sets
            // progress 1.
            bar.setProgress(Integer.valueOf(vibratorNumber) - 1);

            final TextView numberView = (TextView) layout.findViewById(R.id.settings_vibrator_number);
            numberView.setText(vibratorNumber);

            bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Shows the same offset live: progress 3 displays "4".
                    numberView.setText(progress + 1 + "");

                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            return new YNAlertDialog.Builder(this)
                    .setMessage(getString(R.string.settings_message_vib_popup))
                    .setView(layout)
                    .setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Only OK commits, saving progress+1 through the count item. The null
                            // cancel listener just dismisses without saving.
                            vibratorNumberItem.setCount(bar.getProgress() + 1);
                        }
                    })
                    .setNegativeButton(R.string.alert_dialog_cancel, null).create();
        } else {
            return super.onCreateDialog(id);
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Ignores other request codes and non-OK results, so the summary changes only after the
        // picker reports RESULT_OK.
        if (requestCode == 0 && resultCode == Activity.RESULT_OK) {
        	updateSoundSummary();
        }
    }

    private void updateSoundColor(boolean enabled) {
        // Enabled and disabled states use two fixed ARGB color ints for the ringtone title.
        if (enabled) {
            soundItem.setTitleColor(-13816531);
        } else {
            soundItem.setTitleColor(-7171438);
        }
    }

    private void setVibratorNumberEnabled(boolean enabled) {
        // Changes only the count row's colors; its clickability is set separately in onClick.
        vibratorNumberItem.setColorScheme(enabled);
    }


}
