/*
 * Shows the phone registration screen in one of three panels, chosen in onCreate from
 * RegisterManager state, the account's own number and the saved phone_number preference: a
 * registered panel with the masked number, an SMS code entry panel, or a failed panel that leads
 * to login. onClick handles the clicks. It can request a code, or store an entered code in default
 * SharedPreferences before registration starts. It can also send the user back through the phone
 * path after SIM and airplane-mode checks. A Handler counts down the 60-second wait between code
 * requests. needsRegiste tests the same conditions that select the code entry panel.
 */
package com.quararex.youni.modules.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.telephony.TelephonyManager;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.quararex.sdw.woa.dualsim.DualSimManager;
import com.quararex.youni.ActivityStack;
import com.quararex.youni.AppContext;
import com.quararex.youni.R;
import com.quararex.youni.login.RegisterManager;
import com.quararex.youni.stats.EventLogger;
import com.quararex.youni.utils.AccountUtils;
import com.quararex.youni.utils.PhoneNumberUtils2;
import com.quararex.youni.utils.PhoneUtils;

public class RegistActivity extends FragmentActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener
{

	private static boolean registeVisible = false;
	private TextView titleView;
	
	private TextView intervalView;
	private Button getCodeButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings_registe);
		
		titleView = (TextView)findViewById(R.id.view_registe_title);
		intervalView = (TextView) findViewById(R.id.registe_validate_code_interval);
		getCodeButton = (Button) findViewById(R.id.registe_get_validate_code);

		findViewById(R.id.view_registe_back).setOnClickListener(this);
		
		registeVisible = true;

		// When a registration request is already in flight, the screen closes before any panel is
		// set up.
		if (RegisterManager.getInstance().getRequesting()) {
			//登录过程中取消
            finish();
		} else {
			findViewById(R.id.registe_progress).setVisibility(View.GONE);
			findViewById(R.id.registe_icon_container).setVisibility(View.VISIBLE);

			// The number counts as registered only when it is both non-empty and not flagged
			// invalid by PhoneNumberUtils2.
			if (!TextUtils.isEmpty(AccountUtils.getSelfPhoneNumber()) && !PhoneNumberUtils2.isInvalidNumber(AccountUtils.getSelfPhoneNumber())) {
				// 已注册状态
				findViewById(R.id.registe_failed).setVisibility(View.GONE);
				findViewById(R.id.registe_validate_code).setVisibility(View.GONE);
				findViewById(R.id.registe_success).setVisibility(View.VISIBLE);
				titleView.setText(R.string.settings_phone_number);
				
				((ImageView) findViewById(R.id.registe_icon)).setImageResource(R.drawable.icon_settings_registe_successed);
				TextView textView = ((TextView) findViewById(R.id.snda_pass_phone));
				if (PhoneUtils.isChineseNumber(AccountUtils.getSelfPhoneNumber())) {
					String ph = com.quararex.youni.utils.AccountUtils.getSelfPhoneNumber();
					// Keeps all but the last eight characters, then adds four asterisks and the
					// last four characters. For example, 13812345678 has length 11, so
					// substring(0, 3) gives 138 and the result is 138****5678.
					textView.setText(ph.substring(0, ph.length() - 8) + "****" + ph.substring(ph.length() - 4));
				} else {
					textView.setText(AccountUtils.getSelfPhoneNumber());
				}
				
				// 添加更换SIM卡功能的入口
				
				// 如果是双卡设备并且都插了卡的情况下显示
				TextView shiftSimCard = (TextView) findViewById(R.id.shift_sim_card);
				// The SIM switch entry gets a click listener only on dual-SIM devices where both
				// slots report SIM_STATE_READY. Otherwise it is hidden.
				if (DualSimManager.getInstance(this).isSupportedDualSim() 
						&& DualSimManager.getInstance(this).getSimStateForSlot(0) == TelephonyManager.SIM_STATE_READY
						&& DualSimManager.getInstance(this).getSimStateForSlot(1) == TelephonyManager.SIM_STATE_READY) {
					shiftSimCard.setOnClickListener(this);
				} else {
					shiftSimCard.setVisibility(View.GONE);
				}
			} else {
				EventLogger.logEvent(getApplicationContext(), "registe_information",
						"SettingsActivity.rebuildRegisteView",
						"show registe view");
				
				final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
				String phoneNumber = sp.getString("phone_number", "");
				// This condition matches needsRegiste except for the requesting check, which has
				// already been ruled out above.
				if (!TextUtils.isEmpty(phoneNumber) && RegisterManager.getInstance().isWoa()) {
					
					// 添加短信验证状态
					findViewById(R.id.registe_success).setVisibility(View.GONE);
					findViewById(R.id.registe_failed).setVisibility(View.GONE);
					findViewById(R.id.registe_failed_warning).setVisibility(View.GONE);
					findViewById(R.id.registe_icon_container).setVisibility(View.GONE);
					
					findViewById(R.id.registe_validate_code).setVisibility(View.VISIBLE);
					titleView.setText(R.string.settings_validate_code);
					
					((TextView)findViewById(R.id.registe_validate_code_top_tip)).setText(
							getString(R.string.settings_registe_input_validate_code, phoneNumber));
					
					SpannableStringBuilder sb = new SpannableStringBuilder(
							getString(R.string.settings_registe_validate_code_tip2));
					Drawable bd = getResources().getDrawable(
							R.drawable.icon_settings_registe_validate_code);
					bd.setBounds(0, 0,  bd.getIntrinsicWidth(), bd.getIntrinsicHeight());
					ImageSpan imageSpan = new ImageSpan(bd, ImageSpan.ALIGN_BASELINE);
					// The image span covers the first character of the tip string and draws the
					// icon in its place, so the string must have at least one character.
					sb.setSpan(imageSpan, 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					((TextView)findViewById(R.id.registe_validate_code_bottom_tip)).setText(sb);
					
					// 两次获取验证码之间至少间隔60秒
					long lastDownLinkSmsTime = PreferenceManager.getDefaultSharedPreferences(RegistActivity.this).getLong("last_downlink_sms_time", 0L);
					// If no SMS time was ever stored, the default 0 makes the interval huge, so
					// the button starts enabled.
					long interval = System.currentTimeMillis() - lastDownLinkSmsTime;
					if (interval < 60000L) {
						intervalView.setVisibility(View.VISIBLE);
						getCodeButton.setEnabled(false);
						
						// Integer division truncates the seconds. For example, 30,900 ms elapsed
						// gives 60 - 30 = 30 seconds left.
						intervalView.setText(getString(
								R.string.settings_registe_get_validate_code_interval, 
								(60L - interval / 1000)));
						
						Message msg = countdownHandler.obtainMessage();
		                // arg1 equals the displayed value because the handler decrements before
		                // showing. Here 48 arrives after 1 s and displays 47, then 46, and so on.
		                msg.arg1 = (int) (60L - interval / 1000);
		                countdownHandler.sendMessageDelayed(msg, 1000);
					}
					else {
						intervalView.setVisibility(View.GONE);
						getCodeButton.setEnabled(true);
					}
					
					// These listeners are attached only in the code entry panel, so their onClick
					// cases can run only after this branch.
					findViewById(R.id.registe_get_validate_code).setOnClickListener(this);
					findViewById(R.id.btn_validate_code).setOnClickListener(this);
					findViewById(R.id.registe_validate_code_reset_phone).setOnClickListener(this);
					
				} else {
					findViewById(R.id.registe_success).setVisibility(View.GONE);
					findViewById(R.id.registe_validate_code).setVisibility(View.GONE);
					findViewById(R.id.registe_failed).setVisibility(View.VISIBLE);
					findViewById(R.id.registe_failed_warning).setVisibility(View.VISIBLE);
					titleView.setText(R.string.settings_phone_number);
					
					((ImageView) findViewById(R.id.registe_icon)).setImageResource(R.drawable.icon_settings_registe_failed);
					// The login button's enabled state then follows the check box through
					// onCheckedChanged.
					findViewById(R.id.link).setOnClickListener(this);
					findViewById(R.id.btn_login).setOnClickListener(this);
					
					((CheckBox)findViewById(R.id.check)).setOnCheckedChangeListener(this);
				}
			}
		}
		
		
		/**
		 * 始终隐藏注册失败的提示
		 */
		findViewById(R.id.registe_failed_warning).setVisibility(View.GONE);
	}
	
	
	@Override
	protected void onStart() {
		super.onStart();
		ActivityStack.registerActivity(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Dropping queued countdown messages stops the handler from touching intervalView and
		// getCodeButton after the activity is gone.
		countdownHandler.removeCallbacksAndMessages(null);
		ActivityStack.unregisterActivity(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.view_registe_back:
			finish();
			break;
		case R.id.registe_get_validate_code:
			// The request itself is delegated. This screen does not restart the countdown here.
			RegisterManager.getInstance().requestSmsFromPrefs();
			break;
			
		case R.id.btn_validate_code: {
			EditText editText = (EditText) findViewById(R.id.registe_validate_code_edit);
			String code = editText.getText().toString();
			// An empty code is ignored and the screen stays open.
			if (!TextUtils.isEmpty(code)) {
				// 将验证码保存到preferences
				SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
				editor.putString("validate_code", code);
				// commit writes synchronously, so the code is already stored when
				// registerInternational starts.
				editor.commit();
				
				// start register
				if(RegisterManager.getInstance() != null)
                    RegisterManager.getInstance().registerInternational(true);
				
				finish();
			}
		}
			break;
		case R.id.registe_validate_code_reset_phone: {
			TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
			
			// With dual SIM, the reset is refused only when both slots are absent or airplane mode
			// is on. With a single SIM, it is refused when that SIM is absent or airplane mode is
			// on.
			DualSimManager mgr = DualSimManager.getInstance(AppContext.getInstance());    
        	if (mgr.isSupportedDualSim()) {
        		if((mgr.getSimStateForSlot(0) == TelephonyManager.SIM_STATE_ABSENT
        				&& mgr.getSimStateForSlot(1) == TelephonyManager.SIM_STATE_ABSENT)
        				|| Settings.System.getInt(getContentResolver(), Settings.System.AIRPLANE_MODE_ON , 0) != 0){		
        			// break leaves the whole switch, so no flag, preference or event below is
        			// touched.
        			Toast.makeText(RegistActivity.this, R.string.register_sms_failed, Toast.LENGTH_SHORT).show();
        			break;
        		}
        	} else {
        		// 没有SIM卡或者正处于飞行模式
        		if(tm.getSimState() == TelephonyManager.SIM_STATE_ABSENT
        				|| Settings.System.getInt(getContentResolver(), Settings.System.AIRPLANE_MODE_ON , 0) != 0){		
        			Toast.makeText(RegistActivity.this, R.string.register_sms_failed, Toast.LENGTH_SHORT).show();
        			break;
        		}
        	}
			
			// The international flag is flipped to the opposite of its current value before either
			// path continues.
			if (PhoneUtils.isInternational(this)) {
				PhoneUtils.setInternationalFlag(this, sp, false);
				AppContext.putPreference("first_open", "false");
				int count = sp.getInt("longin_session_id_resend_count", 0);
				// Two or more stored resends lead to reauthenticate. Zero or one goes straight to
				// the login screen.
				if (count > 1) {
					EventLogger.logEvent(getApplicationContext(), "registe_information",
							"SettingsActivity.registeSndaPass",
							"[Manual registe][International=true][" + count + "]");
					
					EventLogger.reportEvent(getApplicationContext(), "registe_information", 
							"Manual registe/International=false" + count);
					reauthenticate();
					
				} else {
					EventLogger.logEvent(getApplicationContext(), "registe_information",
							"SettingsActivity.registeSndaPass",
							"[Manual registe][International=false][" + count + "]");
					
					EventLogger.reportEvent(getApplicationContext(), "registe_information",
							"Manual registe/International=true");
					
					// 跳到登陆页面
					findViewById(R.id.registe_icon_container).setVisibility(View.GONE);
					findViewById(R.id.registe_failed).setVisibility(View.GONE);
					findViewById(R.id.registe_success).setVisibility(View.GONE);
					
					// The panels are hidden first so nothing stale shows before the activity
					// finishes.
					RegisterManager.getInstance().startLoginActivity(this, true);
					finish();
				}
				
			} else {
				PhoneUtils.setInternationalFlag(this, sp, true);
				AppContext.putPreference("first_open", "false");
				EventLogger.logEvent(getApplicationContext(), "registe_information",
						"SettingsActivity.registeSndaPass",
						"[Manual registe][International=true]");
				
				EventLogger.reportEvent(getApplicationContext(), "registe_information",
						"Manual registe/International=true");
				reauthenticate();
			}
		}
			break;
		
		default:
			break;
		}
	}




	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Login is possible only while the check box is ticked.
		findViewById(R.id.btn_login).setEnabled(isChecked);
	}
	
	/**
	 * reauthenticate: 重新登陆
	 */
	private void reauthenticate() {
		// Registration restarts in place, with the progress view shown, only when isWoa is false
		// and SMS authentication has been recorded. Every other case opens login and closes this
		// screen.
		final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		if (!RegisterManager.getInstance().isWoa()
				&& sp.getBoolean("sms_authenticated", false)) {
			EventLogger.logEvent(this, "registe_information", "SettingsActivity.reauthenticate", 
					"Sms authenticate successful");

			EventLogger.reportEvent(this, "registe_information", 
					"Sms authenticate successful");
			RegisterManager.getInstance().registerAsync(true);
			
            findViewById(R.id.registe_progress).setVisibility(View.VISIBLE);
            findViewById(R.id.registe_icon_container).setVisibility(View.GONE);
			findViewById(R.id.registe_failed).setVisibility(View.GONE);
			findViewById(R.id.registe_success).setVisibility(View.GONE);
			
		} else {
			EventLogger.logEvent(this, "registe_information", "SettingsActivity.reauthenticate", 
					"Sms authenticate failed");

			EventLogger.reportEvent(this, "registe_information", 
					"Sms authenticate failed");
			RegisterManager.getInstance().startLoginActivity(this, true);
			finish();
		}
	}
	
	//手机注册
    public static boolean needsRegiste(Context context) {
    	// True only when no request is in flight, the account's own number is empty or invalid, a
    	// phone_number is saved, and isWoa holds.
    	return (!RegisterManager.getInstance().getRequesting() && (TextUtils.isEmpty(
		            AccountUtils.getSelfPhoneNumber()) || PhoneNumberUtils2.isInvalidNumber(AccountUtils
		                .getSelfPhoneNumber()))
		            && !TextUtils.isEmpty(PreferenceManager.getDefaultSharedPreferences(context)
		                .getString("phone_number", ""))
		            && RegisterManager.getInstance().isWoa());
    }
    
    
    /**
     * Ticks once per second, showing arg1 - 1. When the count reaches 0 it hides the label and
     * re-enables the button. It keeps posting until the count ends or the activity is destroyed.
     */
    private Handler countdownHandler = new Handler(){
    	@Override
    	public final void handleMessage(Message msg) {
    		// An arg1 of 1 yields 0, which ends the countdown on that tick.
    		int currentInterval = msg.arg1 - 1;
    		if (currentInterval > 0) {
    			
    			intervalView.setText(getString(
    					R.string.settings_registe_get_validate_code_interval, currentInterval));
    		
    			// Each tick posts a fresh message, so the chain runs until the count ends or
    			// onDestroy clears the queue.
    			Message newmsg = obtainMessage();
	            newmsg.arg1 = currentInterval;
	            sendMessageDelayed(newmsg, 1000);
			} else {
				intervalView.setVisibility(View.GONE);
				getCodeButton.setEnabled(true);
			}
    	}
    };
    
}
