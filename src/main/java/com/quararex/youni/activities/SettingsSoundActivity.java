/*
 * Lets the user pick the notification sound from one of three sources: a built-in list (type 0),
 * the system notification ringtone picker (type 1) or any audio file from a content picker (type
 * 2). The choice is kept as "sound_type_name" and "sound_uri_name" in AppContext preferences, with
 * the display title in the UI preferences. refreshViews reads these back to tick exactly one
 * source item and to build the subtitle of the "now" item. Picks made in other apps return through
 * onActivityResult, which stores them with saveSelection and then refreshes. Any sound preview is
 * stopped in onPause.
 */
package com.quararex.youni.activities;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.view.View;
import android.view.Window;

import com.quararex.youni.ActivityStack;
import com.quararex.youni.AppContext;
import com.quararex.youni.R;
import com.quararex.youni.modules.dialog.YNAlertDialog;
import com.quararex.youni.modules.settings.SettingsItemView;
import com.quararex.youni.modules.settings.SoundPlayerController;
import com.quararex.youni.modules.topbackground.TopBackgroundManager;
import com.quararex.youni.services.YouniService;
import com.quararex.youni.stats.EventLogger;

public class SettingsSoundActivity extends Activity implements View.OnClickListener {
	private SettingsItemView nowItem;
	/**
	 * Position currently selected in the built-in sound dialog, counted in sound_details order
	 * rather than as the stored value.
	 */
	int youniIndex;

	private SharedPreferences prefs;

	private SettingsItemView youniItem;

	private SettingsItemView systemItem;
	
	private SettingsItemView musicItem;

	/**
	 * Columns read by getTitleFromUri: the row id and the audio title.
	 */
	private static final String[] projection = new String[] { BaseColumns._ID,
			MediaStore.Audio.AudioColumns.TITLE };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_settings_sound);

		youniItem = (SettingsItemView) findViewById(R.id.youni);
		systemItem = (SettingsItemView) findViewById(R.id.system);
		musicItem = (SettingsItemView) findViewById(R.id.music);
		// All three items start ticked; refreshViews below sets the real state once prefs has been
		// assigned.
		youniItem.setImageBackground(R.drawable.wine_check_settings_checked);
		systemItem.setImageBackground(R.drawable.wine_check_settings_checked);
		musicItem.setImageBackground(R.drawable.wine_check_settings_checked);
		nowItem = (SettingsItemView) findViewById(R.id.now);
		findViewById(R.id.back).setOnClickListener(this);
		systemItem.setOnClickListener(this);
		youniItem.setOnClickListener(this);
		musicItem.setOnClickListener(this);
		nowItem.setOnClickListener(this);

		// Must be set before refreshViews, because getSoundTitle reads prefs.
		prefs = ActivityStack.getUiPreferences(this);
		refreshViews();
		EventLogger.logEvent(getApplicationContext(), "message_sound", null);
		findViewById(R.id.tab_title);
		TopBackgroundManager.prepare();
	}

	/**
	 * Stored as a string, with "0" (built-in sound) when nothing has been saved yet;
	 * Integer.parseInt throws on a non-numeric value.
	 */
	private static int getSoundType() {
		return Integer.parseInt(AppContext.getPreference("sound_type_name",
				String.valueOf(0)));
	}

	private String getSoundTitle() {
		return prefs.getString("sound_title_name", "");
	}

	final void refreshViews() {
		String youniSub = getString(R.string.settings_message_subtitle_currentring);
		boolean youni = false;
		boolean system = false;
		boolean music = false;
		switch (getSoundType()) {
		case 0:
			TypedArray details = getResources().obtainTypedArray(R.array.sound_details);
			// The stored value and the list position differ by 6 modulo 12, so stored 0 shows
			// entry 6 and stored 8 shows entry 2; indexes stay within 0 to 11.
			int which = (Integer.parseInt(AppContext.getPreference(
					"sound_youni_name",
					String.valueOf(0))) + 6) % 12;
			youniSub = youniSub + details.getString(which);
			details.recycle();	
			youni = true;
			break;
		case 1:
			youniSub = youniSub + getSoundTitle();
			system = true;
			break;
		case 2:
			youniSub = youniSub + getSoundTitle();
			music = true;
			break;
		// An unknown type ticks no item and leaves the subtitle as the bare prefix.
		default:
			break;
		}
		
		if(youni){
			youniItem.setImageBackground(R.drawable.wine_check_settings_checked);
		}else{
			youniItem.setImageBackground(R.drawable.wine_check_settings_unchecked);
		}
		if(system){
			systemItem.setImageBackground(R.drawable.wine_check_settings_checked);
		}else{
			systemItem.setImageBackground(R.drawable.wine_check_settings_unchecked);
		}
		if(music){
			musicItem.setImageBackground(R.drawable.wine_check_settings_checked);
		}else{
			musicItem.setImageBackground(R.drawable.wine_check_settings_unchecked);
		}
		
		nowItem.setSubtitle(youniSub);
		// Runs on every refresh, including the first one in onCreate, so the caller always gets
		// RESULT_OK when this screen closes normally.
		setResult(RESULT_OK);
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.youni: {
			youniIndex = Integer.parseInt(AppContext.getPreference(
					"sound_youni_name",
					String.valueOf(0)));
			// Converts the stored value to a list position, as in refreshViews.
			youniIndex = (youniIndex + 6) % 12;

			new YNAlertDialog.Builder(this).setTitle(R.string.settings_sound_youni)
					.setSingleChoiceItems(R.array.sound_details, youniIndex,
							new DialogInterface.OnClickListener() {
								public final void onClick(DialogInterface arg0,
										int which) {
									// Stops the previous preview before the service is asked to
									// play the newly tapped entry, so previews don't overlap.
									SoundPlayerController
											.stopSoundPlayer(SettingsSoundActivity.this);
									youniIndex = which;
									final Context context = SettingsSoundActivity.this;
									Intent i = new Intent(context,
											YouniService.class);
									i.setAction("sound_player_play_youni");
									i.putExtra("which", which);
									context.startService(i);
								}
							})
					.setPositiveButton(R.string.alert_dialog_ok,
							new DialogInterface.OnClickListener() {
								public final void onClick(DialogInterface arg0,
										int arg1) {
									// Adding 6 modulo 12 is its own inverse, so the list position
									// maps back to the stored value: position 2 is saved as 8, and
									// 8 shows again as position 2. The event logs the list
									// position, not the stored value.
									AppContext.putPreference(
											"sound_youni_name",
											String.valueOf((youniIndex + 6)%12));
									AppContext.putPreference(
											"sound_type_name",
											String.valueOf(0));
									EventLogger.logEvent(getApplicationContext(),
											"youni_ringtone",
											String.valueOf(youniIndex));
									refreshViews();
								}
							}).setNegativeButton(R.string.alert_dialog_cancel, null).show();
			break;
		}
		case R.id.system: {
			final Intent intent = new Intent();
			intent.setAction(RingtoneManager.ACTION_RINGTONE_PICKER);
			intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE,
					RingtoneManager.TYPE_NOTIFICATION);
			intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
			intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, false);
			// When the system sound is current, the picker opens on its saved URI; otherwise it
			// opens on the device's default notification sound. The silent and default entries are
			// hidden.
			if (getSoundType() == 1) {
				intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI,
						Uri.parse(AppContext.getPreference(
								"sound_uri_name", "")));
			} else {
				intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI,
						RingtoneManager
								.getActualDefaultRingtoneUri(this,
										RingtoneManager.TYPE_NOTIFICATION));
			}
			// Request code 1000 is handled in onActivityResult as a type 1 selection.
			startActivityForResult(intent, 1000);
			break;
		}
		case R.id.now:
			SoundPlayerController.playSound(SettingsSoundActivity.this, 0);
			break;
		case R.id.music:
			final Intent it = new Intent();
			it.setAction(android.content.Intent.ACTION_GET_CONTENT);
			it.setType("audio/*");
			try {
				// Request code 1001 is handled as a type 2 selection; if no app can pick audio,
				// the tap does nothing.
				startActivityForResult(it, 1001);
			} catch (ActivityNotFoundException e) {
			}
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled pick or an empty result leaves all saved settings unchanged.
		if (resultCode != RESULT_OK || data == null) {
			return;
		}
		Uri uri = null;
		String title = "";
		switch (requestCode) {
		case 1000:
			uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
			// If the title can't be read, it stays empty; a null URI is then dropped by
			// saveSelection.
			try {
				title = RingtoneManager.getRingtone(SettingsSoundActivity.this,
						uri).getTitle(SettingsSoundActivity.this);
			} catch (Exception e) {
			}
			saveSelection(1, uri, title);
			refreshViews();
			break;
		case 1001:
			uri = data.getData();
			title = getTitleFromUri(uri);
			// An audio file whose title isn't found in either media store is not saved at all.
			if(title != null){
				saveSelection(2, uri, title);
				refreshViews();
			}
			break;
		default:
			return;
		}
	}
	
	// Looks the title up in the external media store first, then in the internal one.
	private String getTitleFromUri(Uri uri) {
		// The query matches on the URI's last path segment only.
		String title = null;

		String path = uri.getLastPathSegment();
		if (path == null) {
			return null;
		}
		// Doubling single quotes keeps a name containing an apostrophe from closing the SQL string
		// literal early.
		path = path.replaceAll("'", "''");

		String where;
		try {
			// A numeric segment may be either a row id or a display name, so both are tried: for
			// ".../42" the filter is "_id=42 OR _display_name='42'". A non-numeric segment is
			// matched by display name only.
			Long.parseLong(path);
			where = String.format("_id=%s OR _display_name='%s'", path,
					path);
		} catch (NumberFormatException e) {
			where = String.format("_display_name='%s'", path);
		}

		Cursor cursor = null;
		try {
			cursor = getContentResolver().query(
					MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection,
					where, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				title = cursor.getString(cursor
						.getColumnIndex(MediaStore.Audio.AudioColumns.TITLE));
				return title;
			} else {
				cursor.close();
				cursor = getContentResolver().query(
						MediaStore.Audio.Media.INTERNAL_CONTENT_URI,
						projection, where, null, null);
				if (cursor.moveToFirst()) {
					title = cursor
							.getString(cursor
									.getColumnIndex(MediaStore.Audio.AudioColumns.TITLE));
					return title;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}

		// Reached when neither store matches or a query throws; the result is then null.
		return title;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Leaving the screen ends any preview started from the dialog or the "now" item.
		SoundPlayerController.stopSoundPlayer(this);
	}

	/**
	 * A null URI saves nothing. The title is written with commit, so it is on disk before the
	 * refreshViews that follows reads it.
	 */
	private void saveSelection(int type, Uri uri, String title) {
		if (uri == null) {
			return;
		}
		AppContext.putPreference("sound_type_name",
				String.valueOf(type));
		AppContext.putPreference("sound_uri_name",
				uri.toString());
		prefs.edit().putString("sound_title_name", title)
				.commit();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		ActivityStack.unregisterActivity(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Registered in onStart and removed in onDestroy.
		ActivityStack.registerActivity(this);
	}
}
