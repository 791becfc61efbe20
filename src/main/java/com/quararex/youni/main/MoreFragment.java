/*
 * Builds the "more" tab of the main screen: a settings list whose rows open other activities, plus
 * an account row, an update row, a beta-update toggle and a plugin tools row. onCreate starts an
 * asynchronous plugin query, watches the plugin table for changes and registers a broadcast
 * receiver. onCreateView binds the rows and fills them from preferences and account data.
 * Broadcasts, the content observer, the handler and tab callbacks from the host activity all lead
 * back to the same refresh methods: refreshAccountItem, updateAboutVersion, showPluginTip and the
 * profile header refresh. onDestroy removes the observer and receiver registered in onCreate.
 */
package com.quararex.youni.main;

import android.app.Activity;
import android.app.Dialog;
import android.content.AsyncQueryHandler;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.telephony.TelephonyManager;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.quararex.login2.LoginManager;
import com.quararex.sdw.woa.dualsim.DualSimManager;
import com.quararex.sdw.woa.network.NetworkHelper;
import com.quararex.youni.ActivityStack;
import com.quararex.youni.AppContext;
import com.quararex.youni.R;
import com.quararex.youni.activities.BackupActivity;
import com.quararex.youni.activities.MyProfileActivity;
import com.quararex.youni.activities.SettingsAboutUsActivity;
import com.quararex.youni.activities.SettingsAdvancedActivity;
import com.quararex.youni.activities.SettingsHelpActivity;
import com.quararex.youni.activities.SettingsPopupActivity;
import com.quararex.youni.activities.SettingsRemindActivity;
import com.quararex.youni.activities.SettingsUiActivity;
import com.quararex.youni.activities.SettingsWineActivity;
import com.quararex.youni.activities.WebYouniLoginActivity;
import com.quararex.youni.dualsim.UsageDataStore;
import com.quararex.youni.login.RegisterManager;
import com.quararex.youni.modules.minipage.MiniPageManager;
import com.quararex.youni.modules.plugin.BaiBaoActivity;
import com.quararex.youni.modules.plugin.PluginInfo;
import com.quararex.youni.modules.plugin.PluginUtils;
import com.quararex.youni.modules.settings.ProfileSettingHeader;
import com.quararex.youni.modules.settings.RegistActivity;
import com.quararex.youni.modules.settings.SettingsItemView;
import com.quararex.youni.providers.AppPromotionContracts;
import com.quararex.youni.update.DeviceInfo;
import com.quararex.youni.update.UpdateManager2;
import com.quararex.youni.utils.AccountUtils;
import com.quararex.youni.utils.PhoneNumberUtils2;
import com.quararex.youni.utils.PhoneUtils;
import com.quararex.youni.wine.dialog.WineAlertDialog;

public class MoreFragment extends Fragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener,
		MainActivityState.BackKeyHandler, MainActivityState.LifecycleListener {
	// plugin
	private SettingsItemView pluginToolsItem = null;
	/**
	 * Runs the plugin table query off the UI thread, and results arrive in onQueryComplete. It is
	 * created in onCreate and reused by pluginObserver.
	 */
	private PluginQueryHandler queryHandler = null;
	private SettingsItemView updateItemView = null;
	private SettingsItemView sndaPassItem = null;
	private ImageView sexImage;
	/**
	 * Gender code taken from the profile: 1 shows the male icon, 2 the female icon, and any other
	 * value hides the icon (see updateSexIcon).
	 */
	private int gender;

	private TextView validateCodeText;
	private Button validateCodeButton;
	/**
	 * Set by refreshAccountItem and read by the account row's click branch to choose between the
	 * sign-in flow and the SIM-change dialog.
	 */
	private boolean hasPhoneAccount = false;
	/**
	 * Static, so the value outlives this fragment instance and is shared by every instance; this
	 * class only ever sets it to true.
	 */
	private static boolean forwardToRegist;
	ProfileSettingHeader personView;

	View tabTitle;
	/**
	 * Last flag read from the host YouniActivity; values 2 and 3 make refreshTabMode show the
	 * plugin tip icon.
	 */
	private int tabMode;
	/**
	 * Static like forwardToRegist; overwritten from the activity intent in onCreateView and
	 * onTabShown, and set to 0 when the extra is absent.
	 */
	private static int returnTo;
	private BroadcastReceiver receiver;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The row views are looked up before loadProfile, updateAboutVersion and
		// refreshAccountItem run, because those methods write into sexImage, updateItemView and
		// sndaPassItem.
		View ret = inflater.inflate(R.layout.fragment_more, container, false);
		sndaPassItem  = (SettingsItemView)ret.findViewById(R.id.snda_pass);
		personView = new ProfileSettingHeader(getActivity(), ret.findViewById(R.id.person), true);
		sexImage = (ImageView)ret.findViewById(R.id.sexIv);
		tabTitle = ret.findViewById(R.id.tab_title);
		updateItemView = (SettingsItemView)ret.findViewById(R.id.update_in_about_view);
		pluginToolsItem = (SettingsItemView) ret.findViewById(R.id.more_plugin_tools);
		pluginToolsItem.setOnClickListener(this);
		loadProfile();
		updateAboutVersion();
		refreshAccountItem();

		ret.findViewById(R.id.settings_ui).setOnClickListener(this);
		ret.findViewById(R.id.settings_remind).setOnClickListener(this);
		ret.findViewById(R.id.about).setOnClickListener(this);
		ret.findViewById(R.id.update_in_about_view).setOnClickListener(this);
		SharedPreferences defPreference = PreferenceManager.getDefaultSharedPreferences(this.getActivity());
		// A stored 0 means the beta toggle is on and 1 means off. The default 1 leaves it
		// unchecked on first run, and any other stored value leaves the view's checked state
		// untouched.
		int mUpdateBeta = defPreference.getInt("update_beta_version", 1);
		SettingsItemView cb = (SettingsItemView)ret.findViewById(R.id.update_beta_version);
		switch (mUpdateBeta) {
		case 0:
			cb.setChecked(true);
			break;
		case 1:
			cb.setChecked(false);
			break;
		default:
			break;
		}
		cb.setOnClickListener(this);
		ret.findViewById(R.id.snda_pass).setOnClickListener(this);
		ret.findViewById(R.id.settings_advanced).setOnClickListener(this);
		ret.findViewById(R.id.setting_wine).setOnClickListener(this);
		refreshTabMode();
		SettingsItemView webItem = (SettingsItemView)ret.findViewById(R.id.webyouni);
		webItem.setContentText(getActivity().getResources().getString(R.string.webyouni_subtitle));
		webItem.setDefaultTextColor();
		webItem.showArrow(true);
		webItem.setOnClickListener(this);

		SettingsItemView backupItem = (SettingsItemView) ret.findViewById(R.id.backup);
		backupItem.setContentText(getActivity().getResources().getString(R.string.backup_subtitle));
		backupItem.setDefaultTextColor();
		backupItem.showArrow(true);
		backupItem.setOnClickListener(this);
		// Reading the extras here makes returnTo reflect the intent that started the host
		// activity.
		if (getActivity().getIntent() != null) {
			returnTo = getActivity().getIntent().getIntExtra("extra_return_to", 0);
			if (getActivity().getIntent().getBooleanExtra("extra_forward_to_regist", false)) {
				forwardToRegist = true;
			}
			if (forwardToRegist) {
				forwardToRegist = true;
			}
		}
		return ret;
	}

	private void loadProfile() {
		final String profile = ActivityStack.getUiPreferences(getActivity()).getString("minipage_my_profile_info", "");
		// An empty cached profile triggers a fetch with a callback; otherwise the gender is parsed
		// from the cached string at once.
		if (TextUtils.isEmpty(profile)) {
			MiniPageManager.fetchMiniPage(getActivity(), AccountUtils.getSelfPhoneNumber(), true, new Runnable() {
				@Override
				public void run() {
					// The callback can run after the fragment is detached, so a null activity ends
					// it. The icon change is posted to the UI thread because sexImage is a view.
					final Activity act = getActivity();
					if (act == null) {
						return;
					}
					gender = MyProfileActivity.getSexCode(act);
					act.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							updateSexIcon();
						}
					});
				}
			});
		} else {
			gender = MiniPageManager.getGenderCode(getActivity(), profile);
			updateSexIcon();
		}
		// The header is refreshed whichever branch ran, so on the fetch path it refreshes before
		// the callback has set the gender.
		if (personView != null) {
			personView.refresh();
		}
	}

	@Override
	public void onClick(View v) {
		// Most rows simply start their settings activity; only the update, beta and account rows
		// carry extra logic.
		switch (v.getId()) {
		case R.id.webyouni:
			startActivity(new Intent(getActivity(), WebYouniLoginActivity.class));
			break;
		case R.id.backup:
			startActivity(new Intent(getActivity(), BackupActivity.class));
			break;
		case R.id.more_plugin_tools:
			startActivity(new Intent(getActivity(), BaiBaoActivity.class));
			break;
		case R.id.setting_wine:
			startActivity(new Intent(getActivity(), SettingsWineActivity.class));
			break;
		case R.id.settings_ui:{
			Context context = getActivity();
			context.startActivity(new Intent(context, SettingsUiActivity.class));
			break;
		}
		case R.id.settings_remind:{
			Context context = v.getContext();
			context.startActivity(new Intent(context, SettingsRemindActivity.class));
			break;
		}
		case R.id.settings_advanced:{
			Context context = v.getContext();
			context.startActivity(new Intent(context, SettingsAdvancedActivity.class));
			break;
		}
		case R.id.update_in_about_view:
			// When an update is already known, the row and the host's tab icon are refreshed
			// first; checkUpdate then runs in every case.
			if (UpdateManager2.getInstance().hasUpdate()) {
				updateAboutVersion();
				refreshTitle(1);
			}
			UpdateManager2.getInstance().checkUpdate();
			break;
		case R.id.update_beta_version: {
			SharedPreferences defPreference = PreferenceManager.getDefaultSharedPreferences(getActivity());
			// Toggles the stored value: 0 becomes 1 and unchecks the row, and 1 becomes 0 and
			// checks it. For example, a first click with nothing stored reads the default 1, so it
			// stores 0 and checks the row.
			int mUpdateBeta = defPreference.getInt("update_beta_version", 1);
			SharedPreferences.Editor edit = defPreference.edit();
			SettingsItemView cb = (SettingsItemView)v;
			switch (mUpdateBeta) {
			case 0:
				edit.putInt("update_beta_version", 1);
				cb.setChecked(false);
				break;
			case 1:
				edit.putInt("update_beta_version", 0);
				cb.setChecked(true);
				break;
			default:
				break;
			}
			// This flag is written even when the stored value was neither 0 nor 1. commit writes
			// synchronously before the click handler returns.
			edit.putBoolean("is_set_update_beta_version", true);
			edit.commit();
			break;
		}
		case R.id.snda_pass:
			// Without a phone account, a dual-SIM device with both slots ready is logged out and
			// sent to login. Otherwise the user goes to registration when
			// RegistActivity.needsRegiste says so, and straight to login if not.
			if (!hasPhoneAccount) {
				if (DualSimManager.getInstance(getActivity()).isSupportedDualSim() &&
						DualSimManager.getInstance(getActivity()).getSimStateForSlot(0) == TelephonyManager.SIM_STATE_READY &&
						DualSimManager.getInstance(getActivity()).getSimStateForSlot(1) == TelephonyManager.SIM_STATE_READY) {
					logout(getActivity());
					RegisterManager.getInstance().logoutToLogin(getActivity(), false);
				} else if(getActivity()!=null){
				    if(RegistActivity.needsRegiste(getActivity())){
				        startActivity(new Intent(getActivity(),RegistActivity.class));
				    } else{
					RegisterManager.getInstance();
					RegisterManager.startLoginActivity(getActivity(), true);
				    }
				}
				break;
			}
			// This is the same test refreshAccountItem uses to set hasPhoneAccount. With both SIM
			// slots ready, the user is asked to confirm a SIM switch; in every other case the
			// click does nothing.
			if (!TextUtils.isEmpty(AccountUtils.getSelfPhoneNumber()) && !PhoneNumberUtils2.isValidNumber(AccountUtils.getSelfPhoneNumber())) {
				if (DualSimManager.getInstance(getActivity()).isSupportedDualSim() &&
						DualSimManager.getInstance(getActivity()).getSimStateForSlot(0) == TelephonyManager.SIM_STATE_READY &&
						DualSimManager.getInstance(getActivity()).getSimStateForSlot(1) == TelephonyManager.SIM_STATE_READY) {
					ChangeSimDialogFragment frag = new ChangeSimDialogFragment();
					frag.show(getActivity().getSupportFragmentManager(), YouniInitializeDelegate.BackupDialogFragment.class.getName());
				}
			}
			break;
		case R.id.about:{
			Context context = v.getContext();
			context.startActivity(new Intent(context, SettingsAboutUsActivity.class));
			break;
		}
		case R.id.common_questions:{
			startActivity(new Intent(getActivity(), SettingsHelpActivity.class));
			break;
		}
		case R.id.settings_popup:{
			Context context = v.getContext();
			context.startActivity(new Intent(context, SettingsPopupActivity.class));
			break;
		}
		case R.id.registe_get_validate_code:
			RegisterManager.getInstance().requestSmsFromPrefs();
			return;
		}
	}

	/**
	 * Compares the installed version code with update_versioncode saved in default preferences.
	 * For example, installed 40 and saved 42 shows the saved update_versionname and a title
	 * carrying the new-version icon. Installed 42 and saved 40 falls to the else branch, which
	 * shows the installed versionName and a plain title.
	 */
	void updateAboutVersion() {
		SharedPreferences defPreference = PreferenceManager.getDefaultSharedPreferences(this.getActivity());
		final int mUpdateVersionCode = defPreference.getInt("update_versioncode", 0);
		if (DeviceInfo.getVersionCode(this.getActivity()) < mUpdateVersionCode) {
			String verToShow = defPreference.getString("update_versionname", "unknown");
			updateItemView.setContentText(verToShow);
			updateItemView.setTextColor(getResources().getColor(R.color.settings_sub));

			String msgStr = getString(R.string.settings_update);
			String titleStr = msgStr+getString(R.string.settings_update_new);
			SpannableStringBuilder sp = new SpannableStringBuilder(titleStr);
			ImageSpan is = new ImageSpan(getActivity(), R.drawable.icon_new_version,
					ImageSpan.ALIGN_BASELINE);
			// the icon replaces the "new" suffix appended to the title
			sp.setSpan(is, msgStr.length(), titleStr.length(),
					SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);

			updateItemView.setTitle(sp);
		} else {
			String verToShow = "unknown";
			// If the package lookup fails, the row shows "unknown".
			try {
				verToShow = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			updateItemView.setContentText(verToShow);
			updateItemView.setTextColor(getResources().getColor(R.color.settings_sub));
			String msgStr = getString(R.string.settings_update);
			updateItemView.setTitle(msgStr);
		}
	}

	/**
	 * Static so that ChangeSimDialogFragment and the account row can call it without a fragment
	 * instance. Clears usage data, sets the default SIM to -1 and clears account data, then
	 * removes login and registration keys and resets app preferences such as first_open and
	 * wizard_finished.
	 */
	public static void logout(Context context){
		UsageDataStore.clear();
		AppContext.removePreference("DOUBLE_SIM_SELECT_ONE");
		DualSimManager.getInstance(AppContext.getInstance()).setDefaultSim(-1);

		LoginManager.clearAccountData(context);	
		AccountUtils.clearAccount(context, true);	
		// Removals on this editor take effect only at the commit below; the AppContext calls in
		// between do not go through this editor.
		SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();
		edit.remove("longin_session_id_resend_count");
		edit.remove("login_session_id");
		edit.remove("login_session_id_saved_time");
		edit.remove("international");
		edit.remove("downlink_sms_sent");
		edit.remove("sms_authenticated");
		edit.remove("countrycode");
		edit.remove("phone_number");
		edit.remove("registe_cs");
		edit.remove("inbox_list_first_open");
		edit.remove("inbox_list_second_open");
		AppContext.putPreference("first_open", "true");
		AppContext.removePreference("contacts_last_backup_info_json");
		AppContext.removePreference("contacts_last_backup_info_initialized");
		AppContext.removePreference("contacts_need_auth");
		AppContext.removePreference("contacts_need_prompt_restore");
		AppContext.removePreference("wizard_finished");
		edit.commit();
		// SIM info is refreshed last, after account data and preferences have been cleared.
		NetworkHelper.refreshSimInfo(AppContextHolder.getAppContext());
	}

	/**
	 * Confirmation dialog for the SIM-switch case. Confirming runs the same logout-then-login path
	 * used for a guest on a ready dual-SIM device, and cancelling just closes the dialog.
	 */
	public static final class ChangeSimDialogFragment extends DialogFragment {
		@Override
		public final Dialog onCreateDialog(Bundle savedInstanceState) {
			WineAlertDialog.Builder builder = new WineAlertDialog.Builder(getActivity());
			// 设置Dialog的title标题
			builder.setTitleResId(R.string.tip_sms_noti_title);
			// 设置Dialog对应的内容
			builder.setMessageResId(R.string.settings_registe_dialog_shift_sim);
			// 设置Dialog的确定按钮
			builder.setPositiveButton(R.string.settings_registe_dialog_btn_ok,
					new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					logout(getActivity());
					RegisterManager.getInstance().logoutToLogin(getActivity(), false);
				}
			});
			builder.setNegativeButton(R.string.alert_dialog_cancel,
					new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {

				}
			});
			return builder.create();
		}
	}

	/**
	 * Shows the account row either as the masked number with hasPhoneAccount true, or as the guest
	 * label in red with hasPhoneAccount false. A device flagged by AppContext hides the row
	 * instead and leaves hasPhoneAccount unchanged.
	 */
	void refreshAccountItem() {
		if (sndaPassItem != null && getActivity() != null ){
			if(AppContext.isBambookDevice()){
				sndaPassItem.setVisibility(View.GONE);
				return;
			}
			if (!TextUtils.isEmpty(AccountUtils.getSelfPhoneNumber()) && !PhoneNumberUtils2.isValidNumber(AccountUtils.getSelfPhoneNumber())) {
				if (PhoneUtils.isChineseNumber(AccountUtils.getSelfPhoneNumber())) {
					String phone = AccountUtils.getSelfPhoneNumber();
					if (!TextUtils.isEmpty(phone)) {
						// Keeps all but the last 8 characters, then adds **** and the last 4
						// characters. An 11-digit number therefore keeps its first 3 and last 4
						// digits and hides the 4 digits in between.
						String phoneShow = phone.substring(0, phone.length() - 8)+ "****" + phone.substring(phone.length() - 4);
						sndaPassItem.setContentText(phoneShow);
					}
				} else {
					sndaPassItem.setContentText(AccountUtils.getSelfPhoneNumber());
				}
				sndaPassItem.setTextColor(getResources().getColor(R.color.settings_sub));
				hasPhoneAccount=true;
			} else {
				sndaPassItem.setContentText(getActivity().getResources().getString(R.string.settings_guest));
				sndaPassItem.setTextColor(getResources().getColor(R.color.red));
				hasPhoneAccount=false;
			}
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Token 1 marks the plugin query; onQueryComplete ignores any other token.
		queryHandler = new PluginQueryHandler(getActivity().getContentResolver());
		// query plugin
		queryHandler.startQuery(1, null, AppPromotionContracts.AppPromotionTable.uri, PluginInfo.PROJECTION, null, null, null);
		// Passing true also observes descendant URIs, so any change under the plugin table reruns
		// the same query.
		getActivity().getContentResolver().registerContentObserver(AppPromotionContracts.AppPromotionTable.uri, true, pluginObserver);

		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				if ("com.quararex.youni.action.INTERNATIONAL_FLAG_CHANGE".equals(action)) {
				} else if ("com.quararex.youni.SETTINGS_REGISTE_RESPONSE"
						.equals(action)) {
					// After a registration response, the account row updates at once and the
					// profile header updates 500 ms later through handler message 2.
					refreshAccountItem();
					if (handler != null) {
						handler.sendEmptyMessageDelayed(2, 500);
					}
				} else if ("com.quararex.youni.SETTINGS_REGISTE_ERROR_VALIDATE_CODE"
						.equals(action)) {
				} else if ("top_background_changed".equals(action)) {
					if(tabTitle != null){
						tabTitle.invalidate();
					}
				} else if ("com.quararex.youni_PERSON_GET_INFO_RESULT_ACTION".equals(action)) {
					if( personView!=null) {
						personView.refresh();
					}
				} else if ("com.quararex.youni.HAS_NEW_VERSION".equals(action)) {
					updateAboutVersion();
					refreshTitle(1);
				}
			}

		};
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.quararex.youni.action.INTERNATIONAL_FLAG_CHANGE");
		filter.addAction("com.quararex.youni.SETTINGS_REGISTE_RESPONSE");
		filter.addAction("com.quararex.youni.SETTINGS_REGISTE_ERROR_VALIDATE_CODE");
		filter.addAction("com.quararex.youni.HAS_NEW_VERSION");
		filter.addAction("top_background_changed");
		filter.addAction("com.quararex.youni_PERSON_GET_INFO_RESULT_ACTION");
		// The person-info action handled in onReceive is included in this filter, so the profile
		// header refreshes when that result arrives.
		getActivity().registerReceiver(receiver, filter);
	}

	/**
	 * Field initialisers run before onCreate, so the observer already exists when onCreate
	 * registers it. Its Handler delivers onChange on the looper of the thread that created the
	 * fragment.
	 */
	private ContentObserver pluginObserver = new ContentObserver(new Handler()) {
		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
			queryHandler.startQuery(1, null, AppPromotionContracts.AppPromotionTable.uri, PluginInfo.PROJECTION, null, null, null);
		}
	};

	private final class PluginQueryHandler extends AsyncQueryHandler {

		public PluginQueryHandler(ContentResolver cr) {
			super(cr);
		}

		@Override
		protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
			// Rows are read only for token 1, a non-null cursor and an attached fragment. The
			// finally block closes the cursor even if reading a row throws.
			if (token == 1 && cursor != null && getActivity() != null) {
				boolean tip = false;
				try {
					while (cursor.moveToNext()) {
						PluginInfo info = new PluginInfo();
						info.readFromCursor(cursor);
						final PackageManager pm = getActivity().getPackageManager();
						info.installSource = PluginUtils.getInstallStatus(getActivity(), pm, info.packageName, info.versionCode);
						// One matching row is enough to show the tip: category 1 plus either
						// installSource 2, or installSource 0 with downloadState 0, isRecommended
						// set and extraData1 equal to 1.
						if (info.category == 1 &&
								((info.installSource == 0 && info.downloadState == 0 && info.isRecommended && info.extraData1 == 1) ||
										(info.installSource == 2))) {
							tip = true;
						}
					}
				} finally {
					cursor.close();
				}
				// With no match, the title is reset to plain text, which removes a tip icon set by
				// an earlier query.
				if (tip) {
					showPluginTip();
				} else {
					if (pluginToolsItem != null) {
						pluginToolsItem.setTitle(getString(R.string.plugin_more_tools));
					}
				}
			}
		}
	}

	private void showPluginTip() {
		// The trailing "n" is only a placeholder. The span covers just that last character, so the
		// icon is drawn in its place after two spaces.
		String strContext = getString(R.string.plugin_more_tools)+"  "+ "n";
		SpannableStringBuilder sp = new SpannableStringBuilder(strContext);
		ImageSpan is = new ImageSpan(getActivity(), R.drawable.icon_has, ImageSpan.ALIGN_BASELINE);
		sp.setSpan(is, strContext.length()-1, strContext.length(), SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
		if (pluginToolsItem != null) {
			pluginToolsItem.setTitle(sp);
		}
	}

	@Override
	public final boolean consumeBack() {
		return false;
	}
	@Override
	public final void onTabShown() {
		final Activity act = getActivity();
		if (act == null) {
			return;
		}
		// When the intent asks to forward to registration, the method returns here and skips the
		// header, update and tab-mode refreshes below.
		if (getActivity().getIntent() != null) {
			returnTo = getActivity().getIntent().getIntExtra("extra_return_to", 0);
			if (getActivity().getIntent().getBooleanExtra("extra_forward_to_regist", false)) {
				forwardToRegist = true;
				forwardToRegist = true;
				return;
			}
		}
		if (personView != null) {
			personView.refresh();
		}
		if (UpdateManager2.getInstance().hasUpdate()) {
			updateAboutVersion();
			refreshTitle(1);
		}
		refreshTabMode();
	}

	/**
	 * Casts the host to YouniActivity and asks it to show its update icon for this tab.
	 */
	private void refreshTitle(int type) {
		((YouniActivity) getActivity()).showMoreUpdateIcon();
	}

	@Override
	public final void onTabHidden() {
	}

	private void updateSexIcon() {
		if (gender == 1) {
			sexImage.setVisibility(View.VISIBLE);
			sexImage.setImageResource(R.drawable.icon_male);
		} else if (gender == 2) {
			sexImage.setVisibility(View.VISIBLE);
			sexImage.setImageResource(R.drawable.icon_female);
		} else {
			sexImage.setVisibility(View.GONE);
		}
	}

	private void refreshTabMode() {
		// Also casts the host to YouniActivity. Only modes 2 and 3 add the tip; other modes leave
		// the current title as it is.
		tabMode =  ((YouniActivity)getActivity()).getMoreUpdateFlag();  
		if (tabMode == 2 || tabMode == 3) {
			showPluginTip();
		}
	}

	/**
	 * Message 1 runs a countdown: a message with arg1 = t shows t - 1 and reposts itself one
	 * second later with t - 1. For example, arg1 = 3 shows 2, then 1, and the message with arg1 =
	 * 1 hides the text and enables the button. Message 2 refreshes the profile header.
	 */
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1: {
				final int time = msg.arg1;
				if (time - 1 > 0) {
					validateCodeText.setText(getString(R.string.settings_registe_get_validate_code_interval, time- 1));
					Message newMsg = this.obtainMessage();
					newMsg.arg1 = time - 1;
					this.sendMessageDelayed(newMsg, 1000);
				} else {
					validateCodeText.setVisibility(View.GONE);
					validateCodeButton.setEnabled(true);
				}
				break;
			}
			case 2: {
				if (personView != null) {
					personView.refresh();
				}
				break;
			}
			default:
				break;
			}
		}
	};

	@Override
	public void onResume() {
		// The profile is reloaded on every resume, so the gender icon and header are rebuilt each
		// time the fragment returns to the foreground.
		loadProfile();
		super.onResume();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Undoes the registrations made in onCreate against the same activity and resolver.
		getActivity().getContentResolver().unregisterContentObserver(
				pluginObserver);
		if (receiver != null) {
			getActivity().unregisterReceiver(receiver);
		}
	}
}
