/*
 * Compares the SIM subscriber IDs now in the device with the ID stored through AccountUtils, and
 * wipes login, account and registration preferences when the registered card is missing or
 * replaced, so that registration starts again. On dual-SIM devices it also picks the default slot
 * through DualSimManager: it reselects the slot that holds the registered card, falls back to the
 * one usable slot, or stores -1 when both slots are ready. On single-SIM devices it compares one
 * ID and does a broader wipe. Every run ends with a check_sim_on_youni event.
 */
package com.quararex.youni.main;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.quararex.login2.LoginManager;
import com.quararex.sdw.woa.dualsim.DualSimManager;
import com.quararex.sdw.woa.network.NetworkHelper;
import com.quararex.sdw.woa.util.BuildConfigInfo;
import com.quararex.youni.AppContext;
import com.quararex.youni.SharedPreferencesDatabaseImpl;
import com.quararex.youni.dualsim.UsageDataStore;
import com.quararex.youni.modules.contact.ContactBackupRestore;
import com.quararex.youni.stats.EventLogger;
import com.quararex.youni.utils.AccountUtils;
import com.quararex.youni.utils.FileUtils;

import java.io.File;

public final class SimStateChecker {
    /** Checks whether the SIM card changed and resets the account data if so. */
    public final void checkSimState() {
        if (DualSimManager.getInstance(AppContext.getInstance()).isSupportedDualSim()) {
            DualSimManager dsim = DualSimManager.getInstance(AppContext.getInstance());
            int sim1State = dsim.getSimStateForSlot(0);
            int sim2State = dsim.getSimStateForSlot(1);
            // simInfo captures these first reads and is logged at the end whatever happens; the
            // branches below read the slot states again into sim1SimState and sim2SimState.
            String simInfo = "sim1State: " + sim1State + ", sim2State: " + sim2State;
            // When both slots report absent, no ID is compared and no data is touched; only the
            // closing event is logged.
            if (sim1State != TelephonyManager.SIM_STATE_ABSENT
                    || sim2State != TelephonyManager.SIM_STATE_ABSENT) {
                DualSimManager dsimInfo = DualSimManager.getInstance(AppContext.getInstance());
                String simNumber1 = dsimInfo.getSubscriberIdForSlot(0);
                String simNumber2 = dsimInfo.getSubscriberIdForSlot(1);
                // Nothing is decided unless at least one slot returns a non-empty subscriber ID,
                // so cards that are present but not yet readable leave the stored account as it
                // is.
                if (!TextUtils.isEmpty(simNumber1) || !TextUtils.isEmpty(simNumber2)) {
                    String latestSimNumber = AccountUtils.getCurrentSimId();
                    int sim1SimState = dsimInfo.getSimStateForSlot(0);
                    int sim2SimState = dsimInfo.getSimStateForSlot(1);
                    // selectedSim is the default slot before this run changes it; both the
                    // fallback branches and the trailing absent-slot check use this earlier value.
                    int selectedSim = dsimInfo.getDefaultSim();
                    String phoneNumber = AccountUtils.getSelfPhoneNumber();
                    EventLogger.logEvent(AppContextHolder.getContext(), "registe_information",
                            "check_dsim", "[" + phoneNumber + "/" + latestSimNumber + "/"
                                    + simNumber1 + "/" + simNumber2 + "]");
                    EventLogger.logDetail(AppContextHolder.getContext(), "registe_information-check_dsim",
                            "[" + phoneNumber + "/" + latestSimNumber + "/" + simNumber1 + "/"
                                    + simNumber2 + "]");
                    // The registered card counts as present when the stored ID matches either
                    // slot's ID ignoring case; an empty stored ID never matches, so it goes to the
                    // else branch.
                    if (!TextUtils.isEmpty(latestSimNumber)
                            && (latestSimNumber.equalsIgnoreCase(simNumber1) || latestSimNumber
                                    .equalsIgnoreCase(simNumber2))) {
                        // The registered card is present, select it
                        DualSimManager dsimSelect = DualSimManager.getInstance(AppContext.getInstance());
                        int previousSim = dsimSelect.getDefaultSim();
                        // Slot 0 is chosen when the stored ID equals slot 0's ID exactly, and any
                        // other match selects slot 1; the stored ID is then rewritten with that
                        // slot's value.
                        if (latestSimNumber.equals(simNumber1)) {
                            dsimSelect.setDefaultSim(0);
                            AccountUtils.setCurrentSimId(simNumber1);
                            // Usage data is cleared only when the default slot actually moves, for
                            // example when the previous default was 1 or -1 and the card is found
                            // in slot 0.
                            if (previousSim != 0) {
                                UsageDataStore.clear();
                            }
                            EventLogger.logAction(AppContext.getInstance(), "dsim_select_one",
                                    "registered_use_first_auto");
                        } else {
                            dsimSelect.setDefaultSim(1);
                            AccountUtils.setCurrentSimId(simNumber2);
                            if (previousSim != 1) {
                                UsageDataStore.clear();
                            }
                            EventLogger.logAction(AppContext.getInstance(), "dsim_select_one",
                                    "registered_use_second_auto");
                        }
                    } else {
                        // The registered card was not found and both slots hold cards, so the
                        // account is wiped before a slot is chosen. Each wipe in this branch
                        // repeats the same removal of session keys followed by
                        // resetRegistrationData, so a change to what a wipe removes has to be made
                        // in every copy.
                        if (sim1SimState != TelephonyManager.SIM_STATE_ABSENT
                                && sim2SimState != TelephonyManager.SIM_STATE_ABSENT) {
                            EventLogger.logAction(AppContext.getInstance(), "dsim_select_one",
                                    "registered_clear_data");
                            LoginManager.clearAccountData(AppContextHolder.getContext());
                            SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(
                                    AppContextHolder.getContext()).edit();
                            e.remove("longin_session_id_resend_count");
                            e.remove("login_session_id");
                            e.remove("login_session_id_saved_time");
                            e.commit();
                            resetRegistrationData();
                        }
                        // With both slots READY no slot is chosen automatically: -1 is stored as
                        // the default, and this branch does not set the current SIM ID.
                        if (sim1SimState == TelephonyManager.SIM_STATE_READY
                                && sim2SimState == TelephonyManager.SIM_STATE_READY) {
                            // 都是READY，使用对话框选择
                            dsimInfo.setDefaultSim(-1);
                            EventLogger.logAction(AppContext.getInstance(), "dsim_select_one",
                                    "both_ok_use_dialog");
                        } else if (sim1SimState != TelephonyManager.SIM_STATE_ABSENT) {
                            // 卡1可用
                            if (selectedSim == -1
                                    || (selectedSim == 1 && sim2SimState == TelephonyManager.SIM_STATE_ABSENT)) {
                                // 选择了双卡，或使用第2张卡但第2张卡已不可用，使用第1张卡
                                dsimInfo.setDefaultSim(0);
                                // Fallback to slot 0 happens when the old default was -1, or was
                                // slot 1 whose card is now absent. Slot 0's ID is stored, but the
                                // account is not wiped here; the trailing check below may still
                                // wipe it.
                                AccountUtils.setCurrentSimId(simNumber1);
                                EventLogger.logAction(AppContext.getInstance(), "dsim_select_one",
                                        "second_fail_use_first_auto");
                            } else if (sim1SimState == TelephonyManager.SIM_STATE_READY
                                    && !simNumber1.equals(latestSimNumber)) {
                                // This is reached when slot 0 kept the old default, or slot 1
                                // still holds a card, and slot 0 is READY with an ID other than
                                // the stored one. The account is wiped, network SIM info is
                                // refreshed and slot 0 is selected.
                                UsageDataStore.clear();
                                NetworkHelper.refreshSimInfo(AppContextHolder.getContext());
                                EventLogger.logAction(AppContext.getInstance(), "dsim_select_one",
                                        "registered_clear_data");
                                LoginManager.clearAccountData(AppContextHolder.getContext());
                                SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(
                                        AppContextHolder.getContext()).edit();
                                e.remove("longin_session_id_resend_count");
                                e.remove("login_session_id");
                                e.remove("login_session_id_saved_time");
                                e.commit();
                                resetRegistrationData();
                                dsimInfo.setDefaultSim(0);
                                AccountUtils.setCurrentSimId(simNumber1);
                                EventLogger.logAction(AppContext.getInstance(), "dsim_select_one",
                                        "second_fail_use_first_auto");
                            }
                        } else if (sim2SimState != TelephonyManager.SIM_STATE_ABSENT) {
                            // 卡2可用
                            if (selectedSim == -1
                                    || (selectedSim == 0 && sim1SimState == TelephonyManager.SIM_STATE_ABSENT)) {
                                // 选择了双卡，或使用第1张卡但第1张卡已不可用，使用第2张卡
                                dsimInfo.setDefaultSim(1);
                                // The same two cases as for slot 0 above, with the slots swapped.
                                AccountUtils.setCurrentSimId(simNumber2);
                                EventLogger.logAction(AppContext.getInstance(), "dsim_select_one",
                                        "first_fail_use_second_auto");
                            } else if (sim2SimState == TelephonyManager.SIM_STATE_READY
                                    && !simNumber2.equals(latestSimNumber)) {
                                UsageDataStore.clear();
                                NetworkHelper.refreshSimInfo(AppContextHolder.getContext());
                                EventLogger.logAction(AppContext.getInstance(), "dsim_select_one",
                                        "registered_clear_data");
                                LoginManager.clearAccountData(AppContextHolder.getContext());
                                SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(
                                        AppContextHolder.getContext()).edit();
                                e.remove("longin_session_id_resend_count");
                                e.remove("login_session_id");
                                e.remove("login_session_id_saved_time");
                                e.commit();
                                resetRegistrationData();
                                dsimInfo.setDefaultSim(1);
                                AccountUtils.setCurrentSimId(simNumber2);
                                EventLogger.logAction(AppContext.getInstance(), "dsim_select_one",
                                        "first_fail_use_second_auto");
                            }
                        }
                        // Runs after whatever slot choice was made above, and && binds tighter
                        // than ||, so each slot number is paired with its own slot's state.
                        // Example: stored ID B, slot 0 READY with ID A, slot 1 absent and old
                        // default 1. The fallback selects slot 0 and stores A, and then this check
                        // wipes the account, because the old default slot is now empty while slot
                        // 0 still holds a card.
                        if (selectedSim == 0 && sim1SimState == TelephonyManager.SIM_STATE_ABSENT
                                || selectedSim == 1 && sim2SimState == TelephonyManager.SIM_STATE_ABSENT) {
                            // 选择过的卡现在ABSENT了，清理用户信息，等待重注册
                            if (sim1SimState != TelephonyManager.SIM_STATE_ABSENT
                                    || sim2SimState != TelephonyManager.SIM_STATE_ABSENT) {
                                UsageDataStore.clear();
                                NetworkHelper.refreshSimInfo(AppContextHolder.getContext());
                                EventLogger.logAction(AppContext.getInstance(), "dsim_select_one",
                                        "registered_clear_data");
                                LoginManager.clearAccountData(AppContextHolder.getContext());
                                SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(
                                        AppContextHolder.getContext()).edit();
                                e.remove("longin_session_id_resend_count");
                                e.remove("login_session_id");
                                e.remove("login_session_id_saved_time");
                                e.commit();
                                resetRegistrationData();
                            }
                        }
                    }
                }
            }
            // Logged on every dual-SIM run with the states from the first reads, whichever branch
            // was taken.
            EventLogger.logEvent(AppContextHolder.getContext(), "registe_information",
                    "check_sim_on_youni", simInfo + " 1");
        } else {
            // On the single-SIM path the state comes from DualSimManager, but the subscriber ID
            // comes from the system TelephonyManager.
            int simState = DualSimManager.getInstance(AppContext.getInstance()).getSimState();
            String simInfo = "simState: " + simState;
            if (simState != TelephonyManager.SIM_STATE_ABSENT) {
                String currentSimNumber = ((TelephonyManager) AppContextHolder.getContext()
                        .getSystemService(Context.TELEPHONY_SERVICE)).getSubscriberId();

                if (!TextUtils.isEmpty(currentSimNumber)) {
                    String oldSimNumber = AccountUtils.getCurrentSimId();
                    String phoneNumber = AccountUtils.getSelfPhoneNumber();
                    // When no ID has been stored yet, the current one is adopted without wiping
                    // anything.
                    if (oldSimNumber == null) {
                        EventLogger.logEvent(AppContextHolder.getContext(), "registe_information",
                                "Check sim on YouNi", "[" + phoneNumber + "/" + oldSimNumber + "/"
                                        + currentSimNumber + "]");
                        EventLogger.logDetail(AppContextHolder.getContext(),
                                "registe_information-Check sim on YouNi", "[" + phoneNumber + "/"
                                        + oldSimNumber + "/" + currentSimNumber + "]");
                        AccountUtils.setCurrentSimId(currentSimNumber);
                    } else if (currentSimNumber != null) {
                        // A different card triggers the full wipe, and the same card leaves
                        // everything untouched; this comparison is case-sensitive, unlike the
                        // dual-SIM match.
                        if (!oldSimNumber.equals(currentSimNumber)) {
                            EventLogger.logEvent(AppContextHolder.getContext(), "registe_information",
                                    "Check sim on YouNi", "[" + phoneNumber + "/" + oldSimNumber
                                            + "/" + currentSimNumber + "]");
                            EventLogger.logDetail(AppContextHolder.getContext(),
                                    "registe_information-Check sim on YouNi", "[" + phoneNumber
                                            + "/" + oldSimNumber + "/" + currentSimNumber + "]");

                            // This wipe is wider than resetRegistrationData: it also clears
                            // contact sync state, keys in SharedPreferencesDatabaseImpl, the nick
                            // name, the signature and the profile file. It does not set first_open
                            // to "true" or remove the contacts_* preferences.
                            ContactBackupRestore.clearSyncState(AppContextHolder.getContext());

                            BuildConfigInfo.clear(AppContextHolder.getContext());
                            LoginManager.clearAccountData(AppContextHolder.getContext());
                            AccountUtils.clearAccount(AppContextHolder.getContext(), true);

                            {
                                // Removing first_open from this store means YouniActivity, which
                                // reads it here with a default of true, sees the next start as a
                                // first open.
                                SharedPreferences.Editor e = SharedPreferencesDatabaseImpl.getInstance().edit();

                                e.remove("login_count_per_day");
                                e.remove("last_login_time");
                                e.remove("wizard_finished");
                                e.remove("first_open");

                                e.remove("minipage_brithday_time");

                                e.remove("key_sms_bs_last_backup_info_in_server");

                                e.remove("key_sms_bs_last_backup_time");
                                
                                e.commit();
                            }
                            {
                                SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(
                                        AppContextHolder.getContext()).edit();

                                e.remove("longin_session_id_resend_count");
                                e.remove("login_session_id");
                                e.remove("login_session_id_saved_time");

                                e.remove("show_new_edit_tip");
                                e.remove("international");
                                e.remove("login_session_id");
                                e.remove("login_session_id_saved_time");
                                e.remove("longin_session_id_resend_count");

                                e.remove("downlink_sms_sent");
                                e.remove("sms_authenticated");
                                e.remove("countrycode");
                                e.remove("phone_number");
                                e.remove("registe_cs");
                                e.remove("minipage_brithday_open");

                                e.remove("last_used_plugins");
                                e.commit();
                            }

                            // The new ID is stored after the wipe, so the next check sees this
                            // card as the registered one and does not wipe again.
                            AccountUtils.setCurrentSimId(currentSimNumber);
                            AppContext.removePreference("nick_name");
                            AppContext.removePreference("signature");

                            // The profile file is deleted only if it exists; the result of delete
                            // is not checked.
                            File file = new File(FileUtils.getProfileFilePath());
                            if (file.exists()) {
                                file.delete();
                            }
                        }
                    } else {
                        EventLogger.logEvent(AppContextHolder.getContext(), "registe_information",
                                "Check sim on YouNi", "[" + phoneNumber + "/" + oldSimNumber + "/"
                                        + currentSimNumber + "]");
                        EventLogger.logDetail(AppContextHolder.getContext(),
                                "registe_information-Check sim on YouNi", "[" + phoneNumber + "/"
                                        + oldSimNumber + "/" + currentSimNumber + "]");
                    }
                }
            }
            EventLogger.logEvent(AppContextHolder.getContext(), "registe_information",
                    "check_sim_on_youni", simInfo + " 1");
        }
    }

    /**
     * Performs the partial reset used by every dual-SIM wipe: it clears build config and account
     * data, writes first_open as "true" through AppContext, and removes registration keys and the
     * contacts backup keys. Its callers remove the login session keys themselves before calling
     * it.
     */
    private static void resetRegistrationData() {
        BuildConfigInfo.clear(AppContextHolder.getContext());
        AccountUtils.clearAccount(AppContextHolder.getContext(), true);
        AppContext.putPreference("first_open", "true");
        AppContext.removePreference("minipage_brithday_time");

        SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(AppContextHolder.getContext())
                .edit();
        e.remove("international");
        e.remove("downlink_sms_sent");
        e.remove("sms_authenticated");
        e.remove("countrycode");
        e.remove("phone_number");
        e.remove("registe_cs");
        e.remove("minipage_brithday_open");

        e.remove("last_used_plugins");

        e.commit();

        AppContext.removePreference("contacts_last_backup_info_json");
        AppContext.removePreference("contacts_last_backup_info_initialized");
        AppContext.removePreference("contacts_need_auth");
        AppContext.removePreference("contacts_need_prompt_restore");
    }

}
