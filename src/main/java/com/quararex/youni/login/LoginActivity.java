/*
 * Runs the first-launch screen that either logs in with a typed phone number (international mode)
 * or registers by picking a SIM slot. onCreate reads the "international" intent extra, then
 * resolves a default country code and shows its localized name. Another code can be chosen through
 * CountryCodeListActivity, and the pick comes back through onActivityResult. The start button is
 * enabled by the agreement checkbox and always calls markNotAllNew first. It then calls either
 * completeInternationalLogin, which validates, stores the number and requests a downlink SMS, or
 * handleStartRegistration, which chooses a SIM and then calls completeRegistration. Both paths set
 * the "first_open" preference to "false" and end in startWizard, which finishes this activity.
 */
package com.quararex.youni.login;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.quararex.sdw.woa.area.AreaCodeHelper;
import com.quararex.sdw.woa.util.BuildConfigInfo;
import com.quararex.sdw.woa.dualsim.DualSimManager;
import com.quararex.youni.AppContext;
import com.quararex.youni.R;
import com.quararex.youni.main.YouniActivity;
import com.quararex.youni.activities.CountryCodeListActivity;
import com.quararex.youni.modules.dialog.YNAlertDialog;
import com.quararex.youni.modules.wizard.WizardSlidesActivity;
import com.quararex.youni.stats.EventLogger;
import com.quararex.youni.utils.AccountUtils;
import com.quararex.youni.utils.PhoneUtils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class LoginActivity extends Activity implements View.OnClickListener {

    /**
     * Becomes true only when the default code matched an entry in the country tables in onCreate,
     * or when the user picked a code from the list; completeInternationalLogin refuses to continue
     * while it is false.
     */
    private boolean countryCodeSelected;

    /**
     * Digits of the chosen calling code. It is assigned only in international mode, which is the
     * only mode in which the start button reaches completeInternationalLogin, its reader.
     */
    private String countryCode;

    /**
     * Looked up only in international mode, so showCountryCode must not run outside that mode.
     */
    private TextView countryCodeView;

    /**
     * Taken from the "international" intent extra, defaulting to false; it decides which of the
     * two start flows the button runs.
     */
    private boolean isInternational;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.layout_guide_root);

        isInternational = getIntent().getBooleanExtra("international", false);
        if (isInternational) {
            findViewById(R.id.international).setVisibility(View.VISIBLE);
            countryCodeView = (TextView) findViewById(R.id.init_view_country_code);
            countryCodeView.setOnClickListener(this);

            String countrycode = "86";
            // A result of 0 is treated as "no area found" and replaced by 86, so countryCode is
            // never "0".
            int countryNum = AreaCodeHelper
                    .getAreaNum(getApplicationContext());
            if (countryNum == 0)
                countryNum = Integer.valueOf(countrycode);
            countryCode = String.valueOf(countryNum);
            Locale defaultLocale = Locale.getDefault();
            String language = defaultLocale.getLanguage();

            // Chinese-language locales look up the name in zhNames at the index where zhCodes
            // matches, and switch to twNames at that same index when the locale country is TW.
            // Other locales use the parallel enCodes and enNames arrays. If no entry matches, the
            // label is left unset and countryCodeSelected stays false, so the user must pick a
            // code before logging in.
            if (!TextUtils.isEmpty(language)
                    && language.equalsIgnoreCase("zh")) {
                for (int i = 0; i < CountryCodeListActivity.zhCodes.length; i++) {
                    if (countryNum == CountryCodeListActivity.zhCodes[i]) {
                        String name = CountryCodeListActivity.zhNames[i];
                        String country = Locale.getDefault().getCountry();
                        if ("TW".equalsIgnoreCase(country)) {
                            name = CountryCodeListActivity.twNames[i];
                        }
                        showCountryCode(name, String.valueOf(countryNum));
                        countryCodeSelected = true;
                        break;
                    }
                }
            } else {
                for (int i = 0; i < CountryCodeListActivity.enCodes.length; i++) {
                    if (countryNum == CountryCodeListActivity.enCodes[i]) {
                        showCountryCode(CountryCodeListActivity.enNames[i],
                                String.valueOf(countryNum));
                        countryCodeSelected = true;
                        break;
                    }
                }
            }
        }

        // Handled by onClick, which opens the privacy dialog.
        findViewById(R.id.link).setOnClickListener(this);

        findViewById(R.id.btn_start).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Runs before either flow, so is_all_new becomes false even when
                        // international validation later rejects the input.
                        markNotAllNew(LoginActivity.this);
                        if (isInternational) {
                            completeInternationalLogin(LoginActivity.this);
                            return;
                        }

                        handleStartRegistration(LoginActivity.this);
                    }

                });

        CheckBox checkbox = (CheckBox) findViewById(R.id.check);
        // Ties the start button's enabled state to the agreement checkbox; unchecking it disables
        // the button again.
        checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                    boolean isChecked) {
                findViewById(R.id.btn_start).setEnabled(isChecked);
            }
        });

    }

    /**
     * Formats the label as name, then "(+", the code and ")"; for example name "Name" and code
     * "86" give "Name(+86)".
     */
    private void showCountryCode(String name, String code) {
        final String placeHolder = "+";
        countryCodeView
                .setText(new StringBuilder(name).append("(").append(
                        placeHolder).append(code).append(")").toString());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.init_view_country_code:
            // Request code 500 must match the check in onActivityResult, or the picked country is
            // ignored.
            startActivityForResult(new Intent(this,
                    CountryCodeListActivity.class), 500);
            break;
        case R.id.link:
            LayoutInflater inflater = getLayoutInflater();
            // The privacy layout is inflated without a parent and shown as the dialog body with a
            // single OK button.
            View linkView = inflater.inflate(R.layout.activity_privacy, null);
            YNAlertDialog.Builder dialog = new YNAlertDialog.Builder(this);
            dialog.setMessage(R.string.privacy_dialog_title);
            dialog.setView(linkView);
            dialog.setPositiveButton(R.string.alert_dialog_ok, null);
            dialog.show();

            break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled pick, a missing intent, or an empty code or name leaves the previous
        // selection and countryCodeSelected unchanged.
        if (requestCode == 500 && RESULT_OK == resultCode && data != null) {
            String code = data.getStringExtra("code");
            String name = data.getStringExtra("name");
            if (!(TextUtils.isEmpty(code) || TextUtils.isEmpty(name))) {
                ((TextView) findViewById(R.id.init_view_country_code))
                        .setText(new StringBuilder(name).append("(+")
                                .append(code).append(")").toString());
                showCountryCode(name, code);
                // A pick from the list sets countryCodeSelected, so it passes the check in
                // completeInternationalLogin.
                countryCode = String.valueOf(code);
                countryCodeSelected = true;
            }
        }
    }

    /**
     * Shared finish step for the SIM-based flow. It marks first_open as "false", asks
     * RegisterManager to retry registration, then opens the wizard and closes this screen.
     */
    final void completeRegistration() {
        AppContext.putPreference("first_open", "false");
        RegisterManager.getInstance().retryRegister();
        startWizard();
    }

    /**
     * finish() removes this screen from the back stack, so pressing back in the wizard does not
     * return here.
     */
    private void startWizard() {
        Intent intent = new Intent(this, WizardSlidesActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Reached only from the start button in international mode. It logs the agree event, hides the
     * keyboard and reads the trimmed phone number. It then validates the number and country code
     * and stores both in default preferences. Finally it optionally reopens the main activity,
     * requests a downlink SMS for the number and starts the wizard.
     */
    static void completeInternationalLogin(LoginActivity activity) {
        TextView startBtn = (TextView) activity.findViewById(R.id.btn_start);
        startBtn.setText(R.string.use_now);
        startBtn.setEnabled(true);
        Map<String, String> paramsMap3 = new HashMap<String, String>();
        paramsMap3.put("is_moreg", "false");
        EventLogger.logEvent(AppContext.getInstance(),
                "registration",
                "agree_login", paramsMap3);

        InputMethodManager imm = (InputMethodManager) activity
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the phone field's window token so the keyboard opened for that field is closed
        // before the flow continues.
        imm.hideSoftInputFromWindow(((EditText) activity
                .findViewById(R.id.init_view_phone_number)).getWindowToken(),
                0);
        String mine = ((EditText) activity
                .findViewById(R.id.init_view_phone_number)).getText()
                .toString().trim();
        String countryCode = activity.countryCode;
        // Stored codes are digits only; for example "+86" becomes "86".
        countryCode = countryCode.replace("+", "");
        // Rejects the attempt with a toast before any preference is written if no code was
        // resolved or picked, or the number or code is empty.
        if (!activity.countryCodeSelected || TextUtils.isEmpty(mine)
                || TextUtils.isEmpty(countryCode)) {
            Toast.makeText(activity, R.string.init_phone_is_empty,
                    Toast.LENGTH_SHORT).show();
            return;
        }

        // a number that looks like a mainland mobile number is registered under 86
        if (!countryCode.equals("86")) {
            if (PhoneUtils.hasMobilePrefix(mine)) {
                countryCode = "86";
            }
        }

        // Saved synchronously with commit() so the values are on disk before registration and the
        // wizard start.
        SharedPreferences sp = PreferenceManager
                .getDefaultSharedPreferences(activity);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("countrycode", countryCode);
        editor.putString("phone_number", mine);
        editor.commit();

        // first_open is read before it is overwritten below. A value of "false" from an earlier
        // completed start relaunches YouniActivity with the forward-to-register extra and index 3,
        // clearing the activities above it. On a fresh install the default "true" skips this.
        String firstOpen = AppContext
                .getPreference("first_open",
                        "true");
        if ("false".equals(firstOpen)) {
            Intent youni = new Intent(activity, YouniActivity.class);
            youni.putExtra("extra_forward_to_regist", true);
            youni.putExtra("param_youni_index", 3);
            youni.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            activity.startActivity(youni);
        }
        AppContext.putPreference("first_open",
                "false");
        // Uses the possibly replaced code, so a number with a mobile prefix is requested under 86
        // even if another country was shown.
        RegisterManager.getInstance().requestDownlinkSms(countryCode, mine);
        activity.startWizard();
    }

    /**
     * Chooses the SIM to register with. A device without dual-SIM support logs is_dualsim false.
     * With both slots ready, a chooser dialog is shown and the method returns early; completion
     * then happens in the dialog's buttons. With one ready slot, that slot is selected
     * automatically. With none ready, the default SIM is set to -1. The logged simid is the slot
     * index plus one, with "0" meaning no usable slot.
     */
    static void handleStartRegistration(final LoginActivity activity) {
        DualSimManager dualSimManager = DualSimManager
                .getInstance(AppContext.getInstance());

        if (dualSimManager.isSupportedDualSim()) {

            if (dualSimManager
                    .getSimStateForSlot(0) == TelephonyManager.SIM_STATE_READY
                    && dualSimManager
                            .getSimStateForSlot(1) == TelephonyManager.SIM_STATE_READY) {

                Map<String, String> paramsMap2 = new HashMap<String, String>();
                paramsMap2.put("is_moreg", "true");
                paramsMap2.put("is_dualsim", "true");
                EventLogger.logEvent(AppContext.getInstance(),
                        "registration",
                        "show_dual_selection",
                        paramsMap2);

                // show dialog
                LayoutInflater inflater = (LayoutInflater) AppContext
                        .getInstance().getSystemService(
                                Context.LAYOUT_INFLATER_SERVICE);
                View toolbarview = inflater.inflate(
                        R.layout.double_sim_select, null);
                TextView first = (TextView) toolbarview
                        .findViewById(R.id.double_sim_first_info);
                TextView second = (TextView) toolbarview
                        .findViewById(R.id.double_sim_second_info);
                first.setText(DualSimManager.getInstance(
                        AppContext.getInstance())
                        .getOperatorLabel(0));
                second.setText(DualSimManager.getInstance(
                        AppContext.getInstance())
                        .getOperatorLabel(1));
                final YNAlertDialog.Builder localYNAlertDialog = new YNAlertDialog.Builder(
                        activity);
                localYNAlertDialog.setIcon(R.drawable.ic_dialog_info);
                localYNAlertDialog
                        .setMessage(R.string.double_sim_select_dialog_title);

                localYNAlertDialog.setView(toolbarview);
                final YNAlertDialog dialog = localYNAlertDialog.create();
                // Touching outside the dialog does not dismiss it, so a slot must be chosen
                // through the two rows.
                dialog.setCanceledOnTouchOutside(false);

                toolbarview.findViewById(R.id.double_sim_select_first)
                        .setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Each row selects its slot, closes the dialog, logs the choice
                                // and then runs completeRegistration; the second row does the same
                                // for slot 1 with simid "2".
                                markNotAllNew(activity);
                                resetSimCard(0);
                                dialog.dismiss();
                                Map<String, String> paramsMap3 = new HashMap<String, String>();
                                paramsMap3.put("is_moreg",
                                        "true");
                                paramsMap3.put("is_dualsim",
                                        "true");
                                paramsMap3.put("simid", "1");
                                EventLogger.logEvent(AppContext.getInstance(),
                                        "registration",
                                        "agree_login",
                                        paramsMap3);

                                activity.completeRegistration();
                            }
                        });

                toolbarview.findViewById(R.id.double_sim_select_second)
                        .setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                markNotAllNew(activity);
                                resetSimCard(1);
                                dialog.dismiss();
                                Map<String, String> paramsMap3 = new HashMap<String, String>();
                                paramsMap3.put("is_moreg",
                                        "true");
                                paramsMap3.put("is_dualsim",
                                        "true");
                                paramsMap3.put("simid", "2");
                                EventLogger.logEvent(AppContext.getInstance(),
                                        "registration",
                                        "agree_login",
                                        paramsMap3);

                                activity.completeRegistration();

                            }
                        });

                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                    }
                });
                dialog.show();

                // Without this return, completeRegistration at the end would run immediately
                // instead of waiting for the user's slot choice.
                return;
            } else {
                if (dualSimManager
                        .getSimStateForSlot(0) == TelephonyManager.SIM_STATE_READY) {

                    resetSimCard(0);
                    Map<String, String> paramsMap2 = new HashMap<String, String>();
                    paramsMap2.put("is_moreg", "true");
                    paramsMap2.put("is_dualsim", "true");
                    paramsMap2.put("simid", "1");
                    EventLogger.logEvent(AppContext.getInstance(),
                            "registration",
                            "agree_login", paramsMap2);

                } else if (dualSimManager
                        .getSimStateForSlot(1) == TelephonyManager.SIM_STATE_READY) {

                    resetSimCard(1);
                    // Only the slot-1 path refreshes BuildConfigInfo after switching the SIM.
                    BuildConfigInfo.refresh(activity.getApplicationContext());
                    Map<String, String> paramsMap2 = new HashMap<String, String>();
                    paramsMap2.put("is_moreg", "true");
                    paramsMap2.put("is_dualsim", "true");
                    paramsMap2.put("simid", "2");
                    EventLogger.logEvent(AppContext.getInstance(),
                            "registration",
                            "agree_login", paramsMap2);

                } else {
                    // No slot is ready, so -1 is passed as the default SIM and no current SIM id
                    // is set.
                    dualSimManager
                            .setDefaultSim(-1);
                    Map<String, String> paramsMap2 = new HashMap<String, String>();
                    paramsMap2.put("is_moreg", "true");
                    paramsMap2.put("is_dualsim", "true");
                    paramsMap2.put("simid", "0");
                    EventLogger.logEvent(AppContext.getInstance(),
                            "registration",
                            "agree_login", paramsMap2);
                }
            }

        } else {
            Map<String, String> paramsMap2 = new HashMap<String, String>();
            paramsMap2.put("is_moreg", "true");
            paramsMap2.put("is_dualsim", "false");
            EventLogger.logEvent(AppContext.getInstance(),
                    "registration",
                    "agree_login", paramsMap2);
        }
        activity.completeRegistration();
    }

    /**
     * simid is a zero-based slot index. The value 1 selects slot 1's subscriber id and default
     * SIM; any other value, including out-of-range ones, falls back to slot 0. Both subscriber ids
     * are read on every call, even though only one is used.
     */
    static void resetSimCard(int simid) {
        DualSimManager dualSimManager = DualSimManager
                .getInstance(AppContext.getInstance());
        String mEquipmentid1 = dualSimManager
                .getSubscriberIdForSlot(0);
        String mEquipmentid2 = dualSimManager
                .getSubscriberIdForSlot(1);
        if (simid == 1) {
            AccountUtils.setCurrentSimId(mEquipmentid2);
            DualSimManager.getInstance(AppContext.getInstance()).setDefaultSim(
                    1);
        } else {
            AccountUtils.setCurrentSimId(mEquipmentid1);
            DualSimManager.getInstance(AppContext.getInstance()).setDefaultSim(
                    0);
        }
    }

    /**
     * Writes is_all_new = false to the private "ui" preferences synchronously. Calling it more
     * than once, as the dual-SIM buttons do after the start button, has the same effect as calling
     * it once.
     */
    static void markNotAllNew(LoginActivity activity) {
        SharedPreferences uiPreferences = activity.getSharedPreferences(
                "ui", MODE_PRIVATE);
        SharedPreferences.Editor uiEditor = uiPreferences.edit();
        uiEditor.putBoolean("is_all_new", false);
        uiEditor.commit();
    }

}
