/*
 * Routes the app, at startup or from settings, to the login screen, to local registration or to
 * the wizard. It also drives phone-number registration through a Woa2Registration handler that is
 * created on first use. checkAndRoute looks at the device type, the SIM and airplane state and the
 * stored versions to choose an activity. registerAsync and registerInternational run the handler's
 * registerNow or registerBySms on worker threads, guarded by the requesting flag. onRegisterEvent,
 * the RegisterListener passed to that handler, clears the flag and on event 0 sends an account
 * lookup whose callback stores activation state, starts YouniService, broadcasts the outcome and
 * retries errors after a delay. The one shared instance holds the handler, the flag, the retry
 * budget and the default SharedPreferences these paths use.
 */
package com.quararex.youni.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.quararex.qp.SendMoneyHelper;
import com.quararex.qp.api3.QpPrefs;
import com.quararex.sdw.woa.util.BuildConfigInfo;
import com.quararex.sdw.woa.dualsim.DualSimManager;
import com.quararex.sdw.woa.network.NetworkHelper;
import com.quararex.youni.AppContext;
import com.quararex.youni.ActivityStack;
import com.quararex.youni.R;
import com.quararex.youni.http.HttpCallback;
import com.quararex.youni.http.HttpRequest;
import com.quararex.youni.http.HttpResponse;
import com.quararex.youni.modules.PersonInfoManager;
import com.quararex.youni.modules.archive.ArchiveHelper;
import com.quararex.youni.modules.wizard.WizardSlidesActivity;
import com.quararex.youni.net.AccountInfoResponse2;
import com.quararex.youni.net.AccountRequest;
import com.quararex.youni.net.ApiRequests;
import com.quararex.youni.net.DeviceInfoRequest;
import com.quararex.youni.net.DeviceInfoResponse;
import com.quararex.youni.services.YouniService;
import com.quararex.youni.stats.EventLogger;
import com.quararex.youni.update.DeviceInfo;
import com.quararex.youni.update.UpdateManager2;
import com.quararex.youni.utils.AccountUtils;
import com.quararex.youni.utils.PhoneNumberUtils2;
import com.quararex.youni.utils.PhoneUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public final class RegisterManager implements RegisterListener {
    /**
     * Created eagerly when the class loads, so the constructor's AppContext.getInstance() call
     * runs at that moment; every caller of getInstance shares this object and its state.
     */
    private static RegisterManager instance = new RegisterManager();
    
    Context context;
    /**
     * Sent with every AccountRequest; when it is non-empty, a successful lookup broadcasts the
     * upload-all-contacts action instead of register-succeeded.
     */
    String userId;
    /**
     * Retry budget shared by every account-lookup callback of this instance; nothing in this class
     * resets it, so at most three delayed retries happen in total.
     */
    int retryCount = 3;
    
    /**
     * Set to null by logoutToLogin; each entry point calls ensureRegisterHandler before starting a
     * thread that uses it.
     */
    private LoginActions registerHandler;
    /**
     * True while a register attempt is in flight; set on the caller's thread by registerAsync and
     * registerInternational, and cleared by onRegisterEvent or by a worker that sent nothing.
     */
    private boolean requesting;
    /**
     * Computed only on the default startup path of checkAndRoute; read and cleared through the two
     * accessors below.
     */
    private boolean readMePending;
    private SharedPreferences prefs;
    
    private RegisterManager() {
        context = AppContext.getInstance();
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }
    
    public static RegisterManager getInstance() {
        return instance;
    }
    
    /**
     * Returns true exactly when it started LoginActivity or WizardSlidesActivity from the given
     * activity; false leaves the caller's screen in front. The cases are Bambook devices,
     * fromSettings true, and the default startup check of stored versions.
     */
    public final boolean checkAndRoute(Activity from, boolean fromSettings) {
        boolean shown = false;
        if (AppContext.isBambookDevice()) {
            // On Bambook, a non-international phone opens login in international mode; an
            // international one only marks first_open false, and the method returns false.
            if (!PhoneUtils.isInternational(context)) {
                shown = true;
                Map<String, String> maps = new HashMap<String, String>();
                maps.put("is_moreg", "false");
                EventLogger.logEvent(AppContext.getInstance(), "registration", "show_login", maps);
                startLoginActivity(from, true);
            } else {
                AppContext.putPreference("first_open", "false");
            }
        } else if (fromSettings) {
            ArchiveHelper.setSettingEnabled("friend_assit_first_in", true);
            DualSimManager dualSimManager = DualSimManager.getInstance(AppContext.getInstance());
            // With no usable SIM, or with airplane mode on (a non-zero AIRPLANE_MODE_ON setting,
            // default 0), it logs sim_absent and returns false before any flag or handler is
            // touched. Dual-SIM phones need both slots to report state 1; other phones need the
            // TelephonyManager state ABSENT.
            if (dualSimManager.isSupportedDualSim()) {
                if ((dualSimManager.getSimStateForSlot(0) == 1 && dualSimManager.getSimStateForSlot(1) == 1)
                        || android.provider.Settings.System.getInt(context.getContentResolver(), 
                                android.provider.Settings.System.AIRPLANE_MODE_ON, 0) != 0) {
                    Map<String, String> maps = new HashMap<String, String>();
                    maps.put("is_dualsim", "true");
                    EventLogger.logEvent(AppContext.getInstance(), "registration", "sim_absent", maps);
                    return shown;
                }
            } else {
                TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                if (tm.getSimState() == TelephonyManager.SIM_STATE_ABSENT
                        || android.provider.Settings.System.getInt(context.getContentResolver(), 
                                android.provider.Settings.System.AIRPLANE_MODE_ON, 0) != 0) {
                    Map<String, String> maps = new HashMap<String, String>();
                    maps.put("is_dualsim", "false");
                    EventLogger.logEvent(AppContext.getInstance(), "registration", "sim_absent", maps);
                    return shown;
                }
            }
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            // The stored international flag is the opposite of what this check reports: an
            // international phone stores false and opens login with international false, while a
            // local phone stores true and tries local registration.
            if (PhoneUtils.isInternational(context)) {
                PhoneUtils.setInternationalFlag(context, sp, false);
                shown = true;
                Map<String, String> maps = new HashMap<String, String>();
                maps.put("is_moreg", "true");
                EventLogger.logEvent(AppContext.getInstance(), "registration", "show_login", maps);
                startLoginActivity(from, false);
            } else {
                PhoneUtils.setInternationalFlag(context, sp, true);
                ensureRegisterHandler();
                // ensureRegisterHandler creates the handler whenever none exists yet.
                if (registerHandler.isAccountReady()) {
                    AppContext.putPreference("first_open", "false");
                    Map<String, String> maps = new HashMap<String, String>();
                    maps.put("is_moreg", "false");
                    EventLogger.logEvent(AppContext.getInstance(), "registration", "local_register", maps);
                    registerHandler.completeLocalRegister();
                    shown = true;
                    startWizard(from);
                } else {
                    shown = true;
                    Map<String, String> maps = new HashMap<String, String>();
                    maps.put("is_moreg", "false");
                    EventLogger.logEvent(AppContext.getInstance(), "registration", "show_login", maps);
                    startLoginActivity(from, true);
                }
            }
        } else {
            // Upgrade check, which runs only when a version was stored before and the installed
            // one is higher. For example, stored 40 and installed 42 re-enable
            // friend_assit_first_in and clear the popup tip preference; a fresh install with 0
            // stored skips it.
            final int lastversion = prefs.getInt("youni_last_version", 0);
            if (DeviceInfo.getVersionCode(context) > lastversion && 0 < lastversion) {
                ArchiveHelper.setSettingEnabled("friend_assit_first_in",
                        true);
                AppContext.putPreference("pref_popuptip_frsettings_first_in", null);
            }
            DeviceInfo deviceInfo = new DeviceInfo(context);
            int preVersion = prefs.getInt("youni_last_version", 0);
            int updateVersionCode = prefs.getInt("update_versioncode", 0);
            // Needs show_read_me (default true), a stored version, and an installed version above
            // both that version and update_versioncode. Stored 40, update 41 and installed 42 set
            // it; update 42 leaves it false.
            readMePending = prefs.getBoolean("show_read_me", true) && 0 != preVersion
                    && deviceInfo.appVersion.versionCode > preVersion
                    && deviceInfo.appVersion.versionCode > updateVersionCode;
    
            // The wizard shows while the wizard_version stored in the UI preferences is below 7. A
            // fresh install (0) sees it, and raising this constant shows it again to anyone who
            // stored a lower value.
            final int WIZARD_VERSION = 7;
            final boolean shouldWizard = WIZARD_VERSION > ActivityStack.getUiPreferences(context).getInt("wizard_version", 0);
            if (shouldWizard) {
                shown = true;
                startWizard(from);
            }
        }
        return shown;
    }
    
    public final boolean getReadMePending() {
        return readMePending;
    }
    
    public final void clearReadMePending() {
        readMePending = false;
    }
    
    /**
     * Update checks are paused before the login screen opens; the international choice travels as
     * an Intent extra.
     */
    public static void startLoginActivity(Activity from, boolean international) {
        UpdateManager2.getInstance().setPaused(true);
        Intent it = new Intent(from, LoginActivity.class);
        it.putExtra("international", international);
        from.startActivity(it);
    }
    
    public static void launchLoginActivity(Context from, boolean international) {
        UpdateManager2.getInstance().setPaused(true);
        Intent it = new Intent(from, LoginActivity.class);
        it.putExtra("international", true);
        from.startActivity(it);
    }
    
    /**
     * Dropping registerHandler lets the next ensureRegisterHandler build a fresh one.
     */
    public final void logoutToLogin(Activity from, boolean international) {
        // Login starts before the current activity finishes, so the finished activity does not
        // stay in the back stack behind login.
        QpPrefs.clearLoginState();
        UpdateManager2.getInstance().setPaused(true);
        registerHandler = null;
        Intent it = new Intent(from, LoginActivity.class);
        it.putExtra("international", false);
        from.startActivity(it);
        from.finish();
    }
    
    /**
     * Pauses update checks the same way the login paths do before it opens the wizard slides.
     */
    private static void startWizard(Activity from) {
        UpdateManager2.getInstance().setPaused(true);
        from.startActivity(new Intent(from, WizardSlidesActivity.class));
    }
    
    /**
     * Creates the handler lazily, whenever none exists yet.
     */
    private void ensureRegisterHandler() {
        if (null == registerHandler) {
            Context ctx = context;
            // The new handler receives this manager as its RegisterListener; woa_version is
            // written only when a handler is built, not on every call.
            registerHandler = new Woa2Registration(this);
            AppContext.putPreference("woa_version", "woa2.0");
        }
    }
    
    @Override
    public final void onRegisterEvent(int event) {
        // Cleared for every event code, including codes with no case below, so a later
        // registerAsync or registerInternational call is no longer blocked.
        this.requesting = false;
        switch (event) {
            case 0: {
                // Event 0 builds one AccountRequest from the stored account values and userId. The
                // first send and every retry reuse it unchanged.
                final String pt = AccountUtils.getPtAccount();
                final String sdid = AccountUtils.getNumAccount();
                final String phone = AccountUtils.getSelfPhoneNumber();
                final String pid = AccountUtils.getProductId();
                ensureRegisterHandler();
                String woaVersion = null;
                // In the shown code ensureRegisterHandler only ever builds a Woa2Registration, so
                // after that call this test holds and the version sent is "2.0".
                if (registerHandler instanceof Woa2Registration) {
                    woaVersion = "2.0";
                }
                EventLogger.logMessage(AppContext.getInstance(), "registe_information", "LogIn.registReq", "registe communication server[" + woaVersion + "]");
                
                final AccountRequest accountRequest = new AccountRequest(pt, sdid, phone, pid, userId, woaVersion);
                final HttpCallback<AccountRequest,AccountInfoResponse2> callback = new HttpCallback<AccountRequest,AccountInfoResponse2>() {
                    @Override
                    public final void onResponse(HttpRequest<AccountRequest> request,
                            HttpResponse<AccountInfoResponse2> response) {
                        AccountRequest accountReq = request.getMessage();
                        AccountInfoResponse2 accountInfo = response.getMessage();
                        // Success needs a zero body length and result code 0. Code 5 with a zero
                        // body length stores the device as not activated, and any other
                        // combination is only logged.
                        if (0 == response.getBodyLength() && 0 == accountInfo.getResultCode()) {
                            Map<String, String> maps = new HashMap<String, String>();
                            maps.put("phone", accountReq.getMobile());
                            maps.put("pid",accountReq.getProductId());
                            maps.put("sdid", accountReq.getNumAccount());
                            maps.put("pt", accountReq.getPtAccount());
                            maps.put("user_created", String.valueOf(accountInfo.isCreated()));
                            maps.put("callbackcode", String.valueOf(accountInfo.getResultCode()));
                            maps.put("is_callbacksuccess", "true");
                            EventLogger.logEvent(AppContext.getInstance(), "registration", "address_login_callback", maps);
                            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
                            // commit() writes the activation flag synchronously, before the
                            // service start and broadcasts that follow.
                            editor.putBoolean("isActivitied", true);
                            editor.commit();
                            Context ctx = context;
                            ctx.startService(new Intent(ctx, YouniService.class));
                            // An empty or null userId selects the register-succeeded broadcast.
                            if (!TextUtils.isEmpty(userId)) {
                                ctx.sendBroadcast(new Intent("com.quararex.youni.action.UPLOAD_ALL_CONTACTS"));
                            } else {
                                ctx.sendBroadcast(new Intent("com.quararex.youni.action.REGISTER_SUCCEEDED"));
                            }
                            PersonInfoManager.applyUserInfo(context,
                                    accountInfo.getNickname(),
                                    accountInfo.getSignature(),
                                    accountInfo.getHeadImgUrl(),
                                    accountInfo.getRank(),
                                    true);
                            PersonInfoManager.saveSyncDate(context);
                            SharedPreferences.Editor editr = PreferenceManager.getDefaultSharedPreferences(context).edit();
                            // Sets registe_cs and removes mars_numberaccount in one synchronous
                            // commit.
                            editr.putBoolean("registe_cs", true).remove("mars_numberaccount").commit();
                            // Sends extra device info in the background. On success the current
                            // version code is stored as user_extrainfo_commit_code; errors are
                            // only printed.
                            ApiRequests.fetchExtraUserInfo(new DeviceInfoRequest(context),
                                    new HttpCallback<DeviceInfoRequest,DeviceInfoResponse>() {

                                        @Override
                                        public final void onResponse(HttpRequest<DeviceInfoRequest> request,
                                                HttpResponse<DeviceInfoResponse> response) {
                                            DeviceInfoResponse cp = response.getMessage();
                                            if (0 == response.getBodyLength() && 0 == cp.getResultCode()) {
                                                PreferenceManager.getDefaultSharedPreferences(context
                                                        .getApplicationContext())
                                                        .edit().putInt("user_extrainfo_commit_code",
                                                                DeviceInfo.getVersionCode(context)).commit();
                                            }
                                        }
                                        
                                        @Override
                                        public final void onError(Exception e, String failureMessage) {
                                            e.printStackTrace();
                                        }
                                        
                                    }, null, context);
                            SendMoneyHelper.initBankList();
                            EventLogger.logMessage(AppContext.getInstance(), "registe_information", "LogIn.registReq", "registe communication server successfully[" + accountReq.getWoaVersion() + "]");
                            EventLogger.flush();
                            Toast.makeText(context, R.string.register_successed_notification_text, Toast.LENGTH_SHORT).show();
                        } else if (0 == response.getBodyLength() && 5 == accountInfo.getResultCode()) {
                            Map<String, String> maps = new HashMap<String, String>();
                            maps.put("phone", accountReq.getMobile());
                            maps.put("pid",accountReq.getProductId());
                            maps.put("sdid", accountReq.getNumAccount());
                            maps.put("pt", accountReq.getPtAccount());
                            maps.put("callbackcode", String.valueOf(accountInfo.getResultCode()));
                            maps.put("is_callbacksuccess", "false");
                            EventLogger.logEvent(AppContext.getInstance(), "registration", "address_login_callback", maps);
                            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
                            editor.putBoolean("isActivitied", false);
                            editor.commit();
                        } else {
                            Map<String, String> maps = new HashMap<String, String>();
                            maps.put("phone", accountReq.getMobile());
                            maps.put("pid",accountReq.getProductId());
                            maps.put("sdid", accountReq.getNumAccount());
                            maps.put("pt", accountReq.getPtAccount());
                            maps.put("callbackcode", String.valueOf(accountInfo.getResultCode()));
                            maps.put("is_callbacksuccess", "false");
                            EventLogger.logEvent(AppContext.getInstance(), "registration", "address_login_callback", maps);
                            EventLogger.logMessage(AppContext.getInstance(), "registe_information", "LogIn.registReq", "registeReq failed:[" + response.getBodyLength() + "][" + accountInfo.getResultCode() + "]["+accountReq.getWoaVersion()+"]");
                            EventLogger.flush();
                        }
                    }
                    
                    @Override
                    public final void onError(Exception e, String failureMessage) {
                        e.printStackTrace();
                        // The check reads the value before decrementing it. At 3 the first error
                        // schedules a retry and leaves 2, and the fourth error sees 0 and only
                        // logs. Each Timer runs a single task after 5000 ms and cancels itself
                        // inside run, which ends its thread.
                        if (retryCount-- > 0) {
                            // retry the same request with this callback after a delay
                            final HttpCallback<AccountRequest,AccountInfoResponse2> retryCallback = this;
                            final Timer retryTimer = new Timer();
                            retryTimer.schedule(new TimerTask() {

                                @Override
                                public final void run() {
                                    retryTimer.cancel();
                                    ApiRequests.lookupPhoneNumber(accountRequest, retryCallback, null, context);
                                }
                                
                            }, 5000);
                            Map<String, String> maps = new HashMap<String, String>();
                            maps.put("phone", accountRequest.getMobile());
                            maps.put("pid",accountRequest.getProductId());
                            maps.put("sdid", accountRequest.getNumAccount());
                            maps.put("pt", accountRequest.getPtAccount());
                            maps.put("retry", "true");
                            EventLogger.logEvent(AppContext.getInstance(), "registration", "address_login", maps);
                        }
                        // The failure event and message are logged on every error, including
                        // errors that have just scheduled a retry.
                        Map<String, String> maps = new HashMap<String, String>();
                        maps.put("phone", accountRequest.getMobile());
                        maps.put("pid",accountRequest.getProductId());
                        maps.put("sdid", accountRequest.getNumAccount());
                        maps.put("pt", accountRequest.getPtAccount());
                        maps.put("errormsg", e.getMessage());
                        maps.put("is_callbacksuccess", "false");
                        EventLogger.logEvent(AppContext.getInstance(), "registration", "address_login_callback", maps);
                        EventLogger.logMessage(AppContext.getInstance(), "registe_information", "LogIn.registReq", "registeReq exception:[" + e.getMessage() + "]["+failureMessage+"]");
                        EventLogger.flush();
                    }
                    
                };
                // The address_login event is logged before the first lookup is sent; retries log
                // the same event with retry set to true.
                Map<String, String> maps = new HashMap<String, String>();
                maps.put("phone", phone);
                maps.put("pid",pid);
                maps.put("sdid",sdid);
                maps.put("pt",pt);
                EventLogger.logEvent(AppContext.getInstance(), "registration", "address_login", maps);
                ApiRequests.lookupPhoneNumber(accountRequest, callback, null, context);
            }
            // Events 1, 2 and 6 share the settings response broadcast; event 4 restarts
            // registration through registerInternational, and event 5 reports an invalid
            // validation code.
            case 1:
            case 2:
            case 6: {
                context.sendBroadcast(new Intent("com.quararex.youni.SETTINGS_REGISTE_RESPONSE"));
                EventLogger.flush();
                break;
            }
            case 4: {
                registerInternational(true);
                break;
            }
            case 5: {
                context.sendBroadcast(new Intent("com.quararex.youni.SETTINGS_REGISTE_ERROR_VALIDATE_CODE"));
                EventLogger.flush();
                break;
            }
        }
    }
    
    // --- Register Entry ---
    
    public final void registerInternational(final boolean manual) {
        // A call made while another attempt is in flight is ignored. The flag stays set when SMS
        // registration is started and is cleared here only in the branch that sends nothing.
        if (!requesting) {
            requesting = true;
            ensureRegisterHandler();
            new Thread("RegisteInternationalThread") {

                @Override
                public final void run() {
                    // Prepares a Looper for this worker thread, which Android requires before a
                    // Handler is created on it.
                    Looper.prepare();
                    // SMS registration runs when no own number is known and first_open is not
                    // "true", or when a valid own number is known, after the SIM info is
                    // refreshed.
                    if (TextUtils.isEmpty(AccountUtils.getSelfPhoneNumber()) &&
                            !Boolean.parseBoolean(AppContext.getPreference("first_open", "true"))) {
                        registerHandler.registerBySms(true);
                    } else if (!TextUtils.isEmpty(AccountUtils.getSelfPhoneNumber())
                            && PhoneNumberUtils2.isValidNumber(AccountUtils.getSelfPhoneNumber())
                            && true) {
                        NetworkHelper.refreshSimInfo(context);
                        registerHandler.registerBySms(true);
                    } else {
                        requesting = false;
                    }
                }
                
            }.start();
        }
    }
    
    public final void retryRegister() {
        // Starts a non-manual attempt, which doRegister lets proceed only when no own number is
        // known and first_open is not "true".
        BuildConfigInfo.init(context);
        registerAsync(false);
    }
    
    public final void registerAsync(final boolean manual) {
        // The flag is checked and set on the caller's thread, so a second call made before the
        // worker finishes returns at once.
        if (requesting) {
            return;
        }
        requesting = true;
        ensureRegisterHandler();
        
        final Thread thread = new Thread("RegisteThread") {
            @Override
            public final void run() {

                // The SMS store check runs before Looper.prepare; when it fails, the flag is
                // cleared and nothing is sent.
                if (!isSmsDbAvailable()) {
                    Map<String, String> maps = new HashMap<String, String>();
                    maps.put("is_manualreg", String.valueOf(manual));
                    EventLogger.logEvent(AppContext.getInstance(), "registration", "unavailable_db", maps);
                    requesting = false;
                    return;
                }
                Looper.prepare();
                // doRegister returns true only when it called the handler; requesting then stays
                // set until onRegisterEvent clears it.
                if (!doRegister(manual)) {
                    requesting = false;
                }
            }
            
        };
        thread.start();
    }
    
    /**
     * called only in registerAsync ways
     */
    private boolean doRegister(boolean manual) {
        // Returns whether work was handed to the handler; every false branch leaves the caller to
        // clear requesting.
        boolean doing = true;
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // With an own number or a first open, only a manual call with a valid own number goes on.
        // For example, manual false with first_open "true" returns false without contacting the
        // handler.
        if (!TextUtils.isEmpty(AccountUtils.getSelfPhoneNumber()) || 
                Boolean.parseBoolean(AppContext.getPreference("first_open", "true"))) {
            if (!(!TextUtils.isEmpty(AccountUtils.getSelfPhoneNumber())
                    && PhoneNumberUtils2.isValidNumber(AccountUtils.getSelfPhoneNumber()))
                    || !manual) {
                doing = false;
            } else {
                NetworkHelper.refreshSimInfo(context);
                // International phones store the flag false and call registerNow(false). Local
                // phones need sms_authenticated to use SMS registration; without it nothing is
                // done.
                if (PhoneUtils.isInternational(context)) {
                    PhoneUtils.setInternationalFlag(context, sp, false);
                    registerHandler.registerNow(false);
                } else if (sp.getBoolean("sms_authenticated", false)) {
                    PhoneUtils.setInternationalFlag(context, sp, true);
                    registerHandler.registerBySms(manual);
                } else {
                    doing = false;
                }
            }
        } else {
            if (AppContext.isBambookDevice()) {
                // Both values are stored as strings and parsed here, and a non-numeric value
                // throws NumberFormatException on this worker thread. With the defaults, last is
                // 0, so the elapsed time exceeds a day and the first call registers and opens a
                // window.
                long last = Long.valueOf(AppContext.getPreference("last_login_time", "0"));
                int loginCountPerDay = Integer.valueOf(AppContext.getPreference("login_count_per_day", "0"));
                // Bambook throttle. After more than 24 h (86,400,000 ms) since the last login
                // time, it registers and restarts the window. Within the window, at most 11
                // registers are allowed, counting 0 to 10. A new window restarts the counter at 1.
                if (System.currentTimeMillis() - last > 24 * 60 * 60 * 1000) {
                    PhoneUtils.setInternationalFlag(context, sp, false);
                    registerHandler.registerNow(manual);
                    AppContext.putPreference("login_count_per_day", String.valueOf(1));
                    AppContext.putPreference("last_login_time", String.valueOf(System.currentTimeMillis()));
                } else {
                    if (loginCountPerDay < 11) {
                        PhoneUtils.setInternationalFlag(context, sp, false);
                        registerHandler.registerNow(manual);
                        AppContext.putPreference("login_count_per_day", String.valueOf(loginCountPerDay + 1));
                    } else {
                        doing = false;
                    }
                }
            } else {
                // Non-Bambook devices with no own number choose between direct and SMS
                // registration as in the manual branch above, but pass manual through.
                if (PhoneUtils.isInternational(context)) {
                    PhoneUtils.setInternationalFlag(context, sp, false);
                    registerHandler.registerNow(manual);
                } else if (sp.getBoolean("sms_authenticated", false)) {
                    PhoneUtils.setInternationalFlag(context, sp, true);
                    registerHandler.registerBySms(manual);
                } else {
                    doing = false;
                }
            }
        }
        return doing;
    }
    
    public final void requestSmsFromPrefs() {
        // A missing country code or number is passed on as an empty string.
        requestDownlinkSms(prefs.getString("countrycode", ""),
                prefs.getString("phone_number", ""));
    }
    
    public final void requestDownlinkSms(final String countryCode, final String phoneNumber) {
        // The handler is created on the calling thread and the SMS request runs on a new thread;
        // requesting is neither checked nor set here.
        ensureRegisterHandler();
        new Thread("requestDownlinkSMS") {
            @Override
            public final void run() {
                registerHandler.requestDownlinkSms(countryCode, phoneNumber);
            }
        }.start();
    }
    
    private boolean isSmsDbAvailable() {
        Cursor cursor = null;
        try {
            // Reads at most the newest row, because the LIMIT clause is carried in the sort-order
            // argument.
            cursor = context.getContentResolver().query(Uri.parse("content://sms/"), null, null, null, "date desc LIMIT 1");
            if (null != cursor) {
                final int col = cursor.getColumnIndex("service_center");
                // Returns false only when a cursor comes back without a service_center column; a
                // null cursor or any exception from the query falls through to true. The finally
                // block closes the cursor on every path, including the early return.
                if (-1 == col) {
                    return false;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }
        return true;
    }
    
    // GETTER/SETTER
    
    public final boolean isWoa() {
        // True from the point ensureRegisterHandler builds a handler until logoutToLogin drops it.
        return registerHandler instanceof Woa2Registration;
    }
    
    public final boolean getRequesting() {
        return requesting;
    }
    
}
