/*
 * Lets the user set friend-finding options: whether anyone may add them or they approve each
 * request, and two mutual-friend thresholds picked on a 0–20 seek bar. Start-up reads the
 * exchanged-card threshold from local preferences; if it is missing, a background thread posts the
 * encoded account and phone to the settings-sync endpoint and an ActivityHandler updates the hint
 * on the main thread. Choices are saved locally as they are made. Leaving by the back button or
 * key broadcasts the recommend preference, starts a remote sync thread and uploads the agree-all
 * flag and apply limit. The upload callback then writes those two values back to local storage.
 */
package com.quararex.youni.findfriend;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.quararex.youni.AppContext;
import com.quararex.youni.R;
import com.quararex.youni.http.HttpCallback;
import com.quararex.youni.http.HttpRequest;
import com.quararex.youni.http.HttpResponse;
import com.quararex.youni.net.ApiRequests;
import com.quararex.youni.net.SettingsSyncRequest;
import com.quararex.youni.jni.AppInfo;
import com.quararex.youni.modules.archive.ArchiveHelper;
import com.quararex.youni.modules.contact.ContactBackupRestore;
import com.quararex.youni.modules.dialog.YNAlertDialog;
import com.quararex.youni.modules.tip.InboxTipManager;
import com.quararex.youni.net.SimpleResultResponse2;
import com.quararex.youni.utils.CryptoUtils;
import com.quararex.youni.utils.AccountUtils;
import com.quararex.youni.wine.modules.userlist.ServerSettings;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 找朋友设置界面
 */
public class SettingsFRActivity extends Activity implements View.OnClickListener {

	private static final String TAG = SettingsFRActivity.class
			.getSimpleName();

	private ProfileItem agreeAllItem;
	private ProfileItem myApprovalItem;
	private ProfileItem mutualFriendsCountItem;
	private ProfileItem mutualFriendsApplyItem;
	private EditText mutualCountEdit;
	private EditText mutualApplyEdit;
	private InboxTipManager syncHelper;
	/**
	 * Holds -1 right after a missing preference is read, and 0 or more once a value is known; the
	 * dialog and the hint read it.
	 */
	int mutualCount = 0;
	int mutualApplyCount = 0;
	private Handler handler;
	private ProgressDialog progressDialog = null;
	/**
	 * true means anyone may add the user as a friend; false means the user approves each request.
	 */
	boolean agreeAll = false;
	private ServerSettings serverSettings = new ServerSettings();

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.activity_setting_fr);
		// Clicks on the back view, the two choice items and the two threshold items all go to
		// onClick.
		findViewById(R.id.back).setOnClickListener(this);
		agreeAllItem = (ProfileItem) findViewById(R.id.item_agree_all);
		myApprovalItem = (ProfileItem) findViewById(R.id.item_my_approval);
		mutualFriendsCountItem = (ProfileItem) findViewById(R.id.item_mutil_friends_counts_setting);
		mutualFriendsApplyItem = (ProfileItem) findViewById(R.id.item_mutil_friends_counts_setting_friends_apply);
		String subtitle = getResources().getString(
				R.string.fr_settings_mutil_friends_count_limit_info);
		mutualFriendsCountItem.showSubtitle();
		mutualFriendsCountItem.setSubtitle(subtitle);
		mutualFriendsApplyItem.showSubtitle();
		mutualFriendsApplyItem.setSubtitle(subtitle);
		((EditText) agreeAllItem.findViewById(R.id.info)).setHint("");
		((EditText) myApprovalItem.findViewById(R.id.info)).setHint("");
		mutualCountEdit = (EditText) mutualFriendsCountItem
				.findViewById(R.id.info);
		mutualApplyEdit = (EditText) mutualFriendsApplyItem
				.findViewById(R.id.info);
		
		syncHelper = new InboxTipManager(this);
		// Runs before the click listeners are attached; it also calls loadPreferences, so the
		// check icons and the apply-count hint are set here.
		fetchMutualCount();
		
		// The first-visit flag is cleared on entry, so isFirstRun returns false from then on.
		boolean isFirstIn = ArchiveHelper.isSettingEnabled("friend_assit_first_in");
		if (isFirstIn) {
			ArchiveHelper.setSettingEnabled("friend_assit_first_in", false);
		}
		
		agreeAllItem.setOnClickListener(this);
		myApprovalItem.setOnClickListener(this);
		mutualFriendsCountItem.setOnClickListener(this);
		mutualFriendsApplyItem.setOnClickListener(this);
		mutualFriendsCountItem.setTypeColor(getResources().getColor(R.color.profile_type_text_color));
		mutualFriendsCountItem.setClickable(true);

	}

	protected void onDestroy() {
		super.onDestroy();
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			// The remote sync needs the user's phone number, so without one only the config upload
			// below runs.
			if (!TextUtils.isEmpty(AccountUtils.getSelfPhoneNumber())) {
				// Defaults to 1 when the recommend preference has never been stored.
				int value = ArchiveHelper.getIntPref(this, "pref_recommend", 1);
				Intent intent = new Intent("android.intent.action.PLUGIN_FR_SYNC_SETTING");
				intent.putExtra("pref_recommend", value);
				sendBroadcast(intent);
				new RecommendSyncThread(this, value).start();
			}
			
			try {
				SettingsSyncRequest request = new SettingsSyncRequest();
				request.putSetting("wineFriendAllow", String.valueOf(agreeAll));
				request.putSetting("wineFriendCommLimit", String.valueOf(mutualApplyCount));
				// The upload is asynchronous and finish runs right away; its callback keeps its
				// own reference to the activity.
				ApiRequests.uploadUserConfig(request, new FriendSettingsUploadCallback(this), null, this);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			finish();
			break;
		case R.id.item_mutil_friends_counts_setting:
			// Removing the cached dialog first makes onCreateDialog build it again, so the seek
			// bar starts from the current count rather than from a stale one.
			removeDialog(0);
			showDialog(0);
			break;
		case R.id.item_agree_all:
			updateAgreeState(0);
			break;
		case R.id.item_my_approval:
			updateAgreeState(1);
			break;
		case R.id.item_mutil_friends_counts_setting_friends_apply:
			
			// The friend-apply threshold can only be edited in "my approval" mode; with agree-all
			// on, the click does nothing.
			if(!agreeAll) {
				removeDialog(1);
				showDialog(1);
			}
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			( (Button) findViewById(R.id.back)).performClick();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Posts the timestamp, the current mutualCount and the account parameters to the settings-sync
	 * endpoint and returns the body as UTF-8 text. It returns null when nothing came back or the
	 * post threw. The recommend value is broadcast only after the post returns without an
	 * exception.
	 */
	final String syncSettingsRemote(Context context, long timestamp, int setting) {
		String returned = null;
		List<NameValuePair> postParams = new ArrayList<NameValuePair>();
		// 请求发起时间
		postParams
				.add(new BasicNameValuePair("timestamp", String.valueOf(timestamp)));
		// 共同好友个数
		postParams.add(new BasicNameValuePair("mutual_count", String
				.valueOf(mutualCount)));

		try {
			// 请求参数
			postParams.addAll(buildSyncParams());
			
			// Call api service
			byte[] bytes = ContactBackupRestore.postRequest(context,
					"https://friend.apps.example/friend/settingsync",
					postParams, null);
			
			if (bytes != null) {
				returned = new String(bytes, "utf-8");
			}
			
			Intent intent = new Intent("android.intent.action.PLUGIN_FR_SYNC_SETTING");
			intent.putExtra("pref_recommend", setting);
			sendBroadcast(intent);
			
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ContactBackupRestore.BackupException e) {
			e.printStackTrace();
		}
		return returned;
	}
	
	/**
	 * 从服务器同步设置，没有账号信息时返回空字符串.
	 */
	private static String requestSettingsSync(Context context, long timestamp) {
		String returned = null;
		
		List<NameValuePair> postParams = new ArrayList<NameValuePair>();
		// 请求发起时间
		postParams
				.add(new BasicNameValuePair("timestamp", String.valueOf(timestamp)));

		try {
			// 请求参数
			List<NameValuePair> settingParams = buildSyncParams();
			
			if (settingParams == null) {
				return "";
			}
			
			postParams.addAll(settingParams);
			
			// Call api service
			byte[] bytes = ContactBackupRestore.postRequest(context,
					"https://friend.apps.example/friend/settingsync",
					postParams, null);
			
			if (bytes != null) {
				returned = new String(bytes, "utf-8");
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ContactBackupRestore.BackupException e) {
			e.printStackTrace();
		}
		
		return returned;
	}
	
	/**
	 * Returns null when either the account number or the phone number is null or empty. Otherwise
	 * each is turned into UTF-8 bytes, run through CryptoUtils.encrypt with the app label, then
	 * CryptoUtils.encode, and sent as "sdid" and "phone" with protocol version "1.0.0".
	 */
	public static List<NameValuePair> buildSyncParams() throws UnsupportedEncodingException {
		String numAccount = AccountUtils.getNumAccount();
		String myphonenumber = AccountUtils.getSelfPhoneNumber();
		if (numAccount == null || "".equalsIgnoreCase(numAccount)
				|| myphonenumber == null || "".equalsIgnoreCase(myphonenumber)) {
			
			return null;
		}
		
		List<NameValuePair> result = new ArrayList<NameValuePair>();
		// numAccount
		String numAccountStr = CryptoUtils.encode(CryptoUtils.encrypt(
				AppInfo.getAppLabel(AppContext.getInstance())
				, numAccount.getBytes("utf-8")));
		result.add(new BasicNameValuePair("sdid", numAccountStr));
		// myphonenumber
		String myPhoneNumberStr = CryptoUtils.encode(CryptoUtils.encrypt(
				AppInfo.getAppLabel(AppContext.getInstance())
				, myphonenumber.getBytes("utf-8")));
		result.add(new BasicNameValuePair("phone", myPhoneNumberStr));
		// 协议版本号
		result.add(new BasicNameValuePair("v", "1.0.0"));
		return result;
	}
	
	/**
	 * 更新同意状态.
	 * 
	 */
	private void updateAgreeState(int state) {
		// 1，网络判断
		if (!ContactBackupRestore.NetworkUtils.isNetworkConnected(this)) {			
			ArchiveHelper.showToast(this, R.string.update_network_error);
		} else {
			// 2，更新选中状态并保存
			
			if (state == 1) {
				agreeAll = false;
				agreeAllItem.getWidget().setImageResource(R.drawable.wine_check_settings_unchecked);
				myApprovalItem.getWidget().setImageResource(R.drawable.wine_check_settings_checked);
			} else if (state == 0) {
				agreeAll = true;
				agreeAllItem.getWidget().setImageResource(R.drawable.wine_check_settings_checked);
				myApprovalItem.getWidget().setImageResource(R.drawable.wine_check_settings_unchecked);
			}
			ArchiveHelper.setSettingEnabled("friend_assit_wine_agree_all", agreeAll);
		}
	}

	/**
	 * Builds the threshold dialog for id 0 (exchanged-card count) or id 1 (friend-apply count). If
	 * the chosen count is still negative, no layout is built and the base Activity result is
	 * returned. For example, with mutualApplyCount 5, dialog 1 opens with the bar and the label
	 * both at 5.
	 */
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		View vibratoreLayout = null;
		if (id == 0 || id == 1) {
			vibratoreLayout = getLayoutInflater().inflate(
					R.layout.popup_settings_vibrator, null);
			SeekBar seekBar = (SeekBar) vibratoreLayout
					.findViewById(R.id.settings_vibrator_seekBar);
			seekBar.setMax(20);

			int mProgress = 0;
			switch (id) {
			case 0:
				mProgress = mutualCount;
				break;
			case 1:
				mProgress = mutualApplyCount;
				break;
			}

			if (mProgress >= 0) {
				seekBar.setProgress(mProgress);
				TextView number = (TextView) vibratoreLayout
						.findViewById(R.id.settings_vibrator_number);
				number.setText(String.valueOf(mProgress));
				// Keeps the number label in step with the bar while it is dragged.
				seekBar.setOnSeekBarChangeListener(new SeekBarLabelListener(this, number));
			} else {
				vibratoreLayout = null;
			}

		}
		if (vibratoreLayout != null) {
			SeekBar numberSeekbar = (SeekBar) vibratoreLayout
					.findViewById(R.id.settings_vibrator_seekBar);
			final SeekBar seekBar = numberSeekbar;

			dialog = new YNAlertDialog.Builder(this).setMessage(

					getString(R.string.fr_settings_mutil_friends_counts))
					
					.setView(vibratoreLayout)
					.setPositiveButton(R.string.alert_dialog_ok,

					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog,

						int whichButton) {

							// Only OK stores the value; Cancel leaves both the field and the
							// preference unchanged.
							int progress = seekBar.getProgress();
							if (id == 0) {
								mutualCount = progress;
								ArchiveHelper.putIntPref(SettingsFRActivity.this, "pref_mutual_friends_count_exchanged_card",
												mutualCount);
								// The count was just stored, so this call takes the local branch
								// and only refreshes the hint, with no network request.
								fetchMutualCount();
							} else if (id == 1) {
								mutualApplyCount = progress;
								ArchiveHelper.putIntPref(SettingsFRActivity.this, "pref_mutual_friends_count_friend_apply",
										mutualApplyCount);
								loadPreferences();
							}

						}

					}

					).setNegativeButton(R.string.alert_dialog_cancel,

					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog,

						int whichButton) {

						}

					}).create();
		}
		if (dialog == null) {
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	/**
	 * A stored apply count of -1 means it was never saved. In that case the server-provided
	 * settings give both the limit and the agree-all flag, and the flag is stored locally. The
	 * icons are then drawn from the stored flag.
	 */
	private void loadPreferences() {
		mutualApplyCount = ArchiveHelper.getIntPref(this, "pref_mutual_friends_count_friend_apply", -1);
		if (mutualApplyCount < 0) {
			serverSettings.load();
			agreeAll = serverSettings.getFriendAllow();
			ArchiveHelper.setSettingEnabled("friend_assit_wine_agree_all", agreeAll);
			mutualApplyCount = serverSettings.getFriendCommLimit();
		}
		refreshApplyCountHint();
		agreeAll = ArchiveHelper.isSettingEnabled("friend_assit_wine_agree_all");
		if (agreeAll) {
			agreeAllItem.getWidget().setImageResource(R.drawable.wine_check_settings_checked);
			myApprovalItem.getWidget().setImageResource(R.drawable.wine_check_settings_unchecked);
		} else {
			agreeAllItem.getWidget().setImageResource(R.drawable.wine_check_settings_unchecked);
			myApprovalItem.getWidget().setImageResource(R.drawable.wine_check_settings_checked);
		}
	}

	/**
	 * Returns true only when a background fetch was started. The handler is created here, on the
	 * main thread, so the hint update it carries runs on the UI thread.
	 */
	private boolean fetchMutualCount() {
		boolean result = false;

		mutualCount = ArchiveHelper.getIntPref(this, "pref_mutual_friends_count_exchanged_card", -1);
		if (mutualCount < 0) {
			result = true;
			handler = new ActivityHandler(SettingsFRActivity.this);
			new Thread() {
				public void run() {

					long timestamp = System.currentTimeMillis() / 1000;

					// Timestamp is in seconds, for example 1000 ms × 1,700,000 gives a value near
					// 1,700,000.
					String jsonStr = requestSettingsSync(SettingsFRActivity.this, timestamp);
					// A failed post (null) stores nothing, so a later visit fetches again.
					// An empty answer stores 0, so later visits use the local value and do not
					// fetch again.
					if (jsonStr == null) {
						mutualCount = 0;
						handler.sendEmptyMessage(0);
					} else if (TextUtils.isEmpty(jsonStr)) {
						mutualCount = 0;
						ArchiveHelper.putIntPref(SettingsFRActivity.this, "pref_mutual_friends_count_exchanged_card",
								mutualCount);
						handler.sendEmptyMessage(0);
					} else {
						try {
							// The answer is expected as an outer JSON object whose "result" string
							// is itself JSON holding "mutual_count"; a negative value is clamped
							// to 0 before it is stored.
							JSONObject settings = new JSONObject(jsonStr);
							jsonStr = settings.getString("result");
							if (jsonStr != null) {
								settings = new JSONObject(jsonStr);
								mutualCount = settings
										.getInt("mutual_count");
								if (mutualCount < 0) {
									mutualCount = 0;
								}
								ArchiveHelper.putIntPref(SettingsFRActivity.this, "pref_mutual_friends_count_exchanged_card",
										mutualCount);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						} finally {
							// If parsing failed before a count was read, mutualCount is still -1
							// from the preference read. It is clamped to 0 for display but not
							// stored, so the next visit fetches again.
							if (handler != null) {
								if (mutualCount < 0) {
									mutualCount = 0;
								}
								handler.sendEmptyMessage(0);
							}
						}
					}
				}
			}.start();
		} else {
			refreshMutualCountHint();
		}

		loadPreferences();

		return result;
	}

	/**
	 * Holds the activity only weakly, so a fetch that finishes after the screen closes just drops
	 * its message.
	 */
	static final class ActivityHandler extends Handler {
		private WeakReference<SettingsFRActivity> activityRef;

		public ActivityHandler(SettingsFRActivity activity) {
			activityRef = new WeakReference<SettingsFRActivity>(activity);
		}

		@Override
		public final void handleMessage(Message msg) {
			// Message 0 is the only one handled; it redraws the exchanged-card hint from
			// mutualCount.
			if (activityRef == null || activityRef.get() == null) {
				return;
			}

			SettingsFRActivity activity = activityRef.get();
			if (activity != null) {
				switch (msg.what) {
				case 0:
					activity.refreshMutualCountHint();
					break;
				}
			}

		}
	}

	private void refreshMutualCountHint() {
		// The count fills the format placeholder in the shared mini-count string;
		// refreshApplyCountHint does the same for the apply field.
		String result = String.format(getResources().getString(
				R.string.fr_settings_mutil_friends_mini_count), Integer.valueOf(mutualCount));
		mutualCountEdit.setHint(result);
	}

	private void refreshApplyCountHint() {
		String result = String.format(getResources().getString(
				R.string.fr_settings_mutil_friends_mini_count), Integer.valueOf(mutualApplyCount));
		mutualApplyEdit.setHint(result);
	}
	
	/**
	 * true until the first onCreate of this screen clears the flag.
	 */
	public static boolean isFirstRun() {
		return ArchiveHelper.isSettingEnabled("friend_assit_first_in");
	}

	/**
	 * Runs syncSettingsRemote off the main thread. When the answer has the nested "result" JSON,
	 * it stores the server's mutual_count in the owner and the preference; empty answers change
	 * nothing.
	 */
	static final class RecommendSyncThread extends Thread {
		final SettingsFRActivity owner;
		private final int recommend;

		RecommendSyncThread(SettingsFRActivity owner, int value) {
			this.owner = owner;
			this.recommend = value;
		}

		public void run() {
			long timestamp = System.currentTimeMillis() / 1000L;
			String jsonStr = this.owner.syncSettingsRemote(owner, timestamp, recommend);
			if (!TextUtils.isEmpty(jsonStr)) {
				try {
					JSONObject settings = new JSONObject(jsonStr);
					jsonStr = settings.getString("result");
					if (jsonStr != null) {
						 settings = new JSONObject(jsonStr);
						 owner.mutualCount = settings.getInt("mutual_count");
						 ArchiveHelper.putIntPref(owner, "pref_mutual_friends_count_exchanged_card", this.owner.mutualCount);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}

	static final class SeekBarLabelListener implements SeekBar.OnSeekBarChangeListener {
		final SettingsFRActivity owner;
		private final TextView valueView;

		SeekBarLabelListener(SettingsFRActivity owner, TextView view) {
			this.owner = owner;
			this.valueView = view;
		}

		public void onStopTrackingTouch(SeekBar seekBar) {
		}

		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			this.valueView.setText(String.valueOf(progress));
		}
	}

	/**
	 * Runs after the back-button upload. On any response it stores the uploaded apply limit and
	 * agree-all flag locally. That also stops the -1 branch in loadPreferences on later visits. On
	 * error, nothing is stored.
	 */
	static final class FriendSettingsUploadCallback implements HttpCallback<SettingsSyncRequest, SimpleResultResponse2> {
		final SettingsFRActivity owner;

		FriendSettingsUploadCallback(SettingsFRActivity owner) {
			this.owner = owner;
		}

		@Override
		public void onResponse(HttpRequest<SettingsSyncRequest> request,
				HttpResponse<SimpleResultResponse2> response) {
			ArchiveHelper.putIntPref(owner, "pref_mutual_friends_count_friend_apply", owner.mutualApplyCount);
			ArchiveHelper.setSettingEnabled("friend_assit_wine_agree_all", owner.agreeAll);
		}

		@Override
		public void onError(Exception e, String error) {
			e.printStackTrace();
		}
	}
}
