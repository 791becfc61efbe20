/*
 * Base screen for wallet modules that runs a chain of sign-in steps before the wallet opens.
 * checkWalletStatus picks the first step still needed: requesting a session (authenticate),
 * requesting a token (login), or going straight to fetchUserInfo. Each step's success callback
 * calls the next one. After member info arrives, showSetPasswordScreen either opens the
 * password-setting screen or calls the onWalletReady hook. Subclasses override onWalletReady and
 * onVerified, which verifyIdentity feeds with a balance query. One loading dialog is shared across
 * the steps: it is shown before each request and hidden in the callbacks.
 */
package com.quararex.qp.modules.commons;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import com.quararex.qp.QpSdk;
import com.quararex.qp.SendMoneyHelper;
import com.quararex.qp.api3.DeviceInfo;
import com.quararex.qp.api3.NetworkUtils;
import com.quararex.qp.api3.QpPrefs;
import com.quararex.qp.api3.ResultCodes;
import com.quararex.qp.api3.StringHelper;
import com.quararex.qp.modules.wallet.BalanceQuery;
import com.quararex.qp.modules.wallet.SessionManager;
import com.quararex.qp.modules.wallet.TokenManager;
import com.quararex.qp.api2.QpRequest.JsonResponseCallback;
import com.quararex.qp.v2.activities.QpSetPasswordActivity;
import com.quararex.youni.R;
import com.quararex.youni.login.RegisterManager;
import com.quararex.youni.modules.settings.RegistActivity;
import com.quararex.youni.utils.DebugLog;
import com.quararex.youni.wine.dialog.LoadingDialog;
import com.quararex.youni.wine.dialog.WineAlertDialog;

import org.json.JSONObject;

public abstract class CommonActivity extends BaseActivity {
    /**
     * One loading dialog reused across requests. It is set to null on dismissal, so null means no
     * dialog is up and the next show builds a fresh one.
     */
    private LoadingDialog waitDialog;

    /**
     * Re-entry guard for verifyIdentity. It is true while a balance query is in flight and cleared
     * in both callbacks, so a second call during that time returns without querying.
     */
    private boolean verifying = false;


    /**
     * Opens clazz unless the stored "qp_need_pattern_lock" flag (false when unset) is true. In
     * that case the password-setting screen opens instead, with r as its referer extra, and clazz
     * is not started. NO_HISTORY keeps that screen off the back stack once the user leaves it.
     */
    public static void startPatternLockedActivity(final Context context, final Class clazz, final String r) {
        boolean needPatternlock = QpPrefs.getBoolean("qp_need_pattern_lock", false, context);
        Intent intent;
        if (needPatternlock) {
            intent = new Intent(context, QpSetPasswordActivity.class);
            intent.putExtra("title", "设置钱包密码");
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            intent.putExtra("QP_INTENT_REFERER", r);
        } else {
            intent = new Intent(context, clazz);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.qp_activity_common);
    }

    /**
     * Picks the first sign-in step still needed; with no network it only shows the error dialog.
     * If the device's phone number equals the user's own number: a held token goes to
     * fetchUserInfo, a held ticket goes to login, and otherwise the login state is cleared and
     * authenticate starts. A number mismatch always clears state and authenticates.
     */
    public void checkWalletStatus() {
        if (NetworkUtils.isNetworkConnected(getApplicationContext())) {
            boolean isCurrentUser = StringHelper.isEqual(DeviceInfo.getPhoneNumber(),
                    SendMoneyHelper.getSelfMobileNumber());
            if (isCurrentUser) {
                if (DeviceInfo.getToken()) {
                    fetchUserInfo();
                } else {
                    if (DeviceInfo.getTicket()) {
                        showWaitDialog(getString(R.string.qp_login_ing));
                        login();
                    } else {
                        QpPrefs.clearLoginState();
                        showWaitDialog(getString(R.string.qp_auth_ing));
                        authenticate(SendMoneyHelper.getSelfMobileNumber());
                    }
                }
            } else {
                QpPrefs.clearLoginState();
                showWaitDialog(getString(R.string.qp_auth_ing));
                authenticate(SendMoneyHelper.getSelfMobileNumber());
            }
        } else {
            NetworkUtils.showNetworkErrorDialog(this);
        }
    }


    /**
     * When the fragment tagged "set_pay_pwd" exists and the back stack is not empty, back closes
     * the whole activity instead of popping to the previous fragment. An empty back stack also
     * finishes.
     */
    @Override
    public void onBackClick(View view) {
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            Fragment payPwdFragment = getSupportFragmentManager().findFragmentByTag("set_pay_pwd");
            if (payPwdFragment != null) {
                finish();
                return;
            } else {
                getSupportFragmentManager().popBackStack();
            }
        } else {
            finish();
        }
    }

    /**
     * Requests a session and continues to login on code 200. The blank check reads the user's own
     * number from SendMoneyHelper, not mobileNumber; when it is blank, the manual-verification
     * prompt appears and no request is made.
     */
    protected final void authenticate(String mobileNumber) {
        if (StringHelper.isBlank(SendMoneyHelper.getSelfMobileNumber())) {
            showManualVerifyFailed();
            dismissWaitDialog();
        } else {
            final SessionManager.ResultCallback callback = new SessionManager.ResultCallback() {
                @Override
                public final void onResult(final int code, final String msg) {
                    hideWaitDialog();
                    if (200 == code) {
                        login();
                    } else {
                        // Request failed, clean cached data and notify user.
                        QpPrefs.clearLoginState();
                        // On failure with no own number, the user is sent to manual verification.
                        // Otherwise a non-cancelable dialog offers retry, which re-runs
                        // authenticate, or cancel, which finishes the screen.
                        if (StringHelper.isBlank(SendMoneyHelper.getSelfMobileNumber())) {
                            showManualVerifyFailed();
                        } else {
                            // The dialog is built only while the activity is not finishing, since
                            // the callback can arrive after the user has left.
                            if (!isFinishing()) {
                                final WineAlertDialog dialog = new WineAlertDialog.Builder(CommonActivity.this)
                                        .setTitleResId(R.string.qp_tip).setMessage(msg)
                                        .setPositiveButton(R.string.qp_retry, new DialogInterface.OnClickListener() {
                                            @Override
                                            public final void onClick(final DialogInterface dialog, final int which) {
                                                showWaitDialog(getString(R.string.qp_auth_ing));
                                                authenticate(SendMoneyHelper.getSelfMobileNumber());
                                            }
                                        }).setNegativeButton(R.string.qp_cancle, new DialogInterface.OnClickListener() {
                                            @Override
                                            public final void onClick(final DialogInterface dialog, final int which) {
                                                finish();
                                            }
                                        }).create();
                                dialog.setCancelable(false);
                                dialog.show();
                            }
                        }
                    }
                }
            };
            SessionManager.getInstance().requestSession(mobileNumber, callback);
        }
    }

    /**
     * Non-cancelable prompt whose only button closes this screen. It then opens registration when
     * RegistActivity.needsRegiste says so, or the login screen otherwise.
     */
    private void showManualVerifyFailed() {
        final WineAlertDialog dialog = new WineAlertDialog.Builder(this).setTitleResId(R.string.qp_tip)
                .setMessage("手机验证未成功，无法开启钱包。快进入【设置】手动验证！")
                .setPositiveButton(R.string.qp_sure, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialog, final int which) {
                        finish();
                        final boolean needsLogin = RegistActivity.needsRegiste(CommonActivity.this);
                        if (needsLogin) {
                            Intent intent = new Intent(CommonActivity.this, RegistActivity.class);
                            startActivity(intent);
                        } else {
                            RegisterManager.getInstance();
                            RegisterManager.startLoginActivity(CommonActivity.this, true);
                        }
                    }
                }).create();
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * Requests a token. Code 200 moves on to fetchUserInfo; any other code only shows msg as a
     * toast, and the chain stops there.
     */
    protected final void login() {
        final TokenManager.TokenCallback callback = new TokenManager.TokenCallback() {
            @Override
            public final void onResult(final int code, final String msg) {
                hideWaitDialog();
                if (200 == code) {
                    fetchUserInfo();
                } else {
                    Toast.makeText(CommonActivity.this, msg, Toast.LENGTH_SHORT).show();
                }
            }
        };
        TokenManager.getInstance().requestToken(callback);
    }

    /**
     * When the pattern-lock flag is set, opens the password-setting screen with request code 200
     * and forwards this screen's referer and common-params extras. Otherwise the wallet counts as
     * ready and onWalletReady runs directly.
     */
    public final void showSetPasswordScreen() {
        final boolean needPatternlock = QpPrefs.getBoolean("qp_need_pattern_lock", false, this);
        if (needPatternlock) {
            Intent intent = new Intent();
            intent.setClass(this, QpSetPasswordActivity.class);
            // FLAG_ACTIVITY_NO_HISTORY is added on top of FLAG_ACTIVITY_CLEAR_TOP, so both take
            // effect.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            intent.putExtra("title", "设置钱包密码");
            intent.putExtra("QP_INTENT_REFERER", this.getIntent().getStringExtra("QP_INTENT_REFERER"));
            intent.putExtra("QP_INTENT_COMMON_PARAMS", this.getIntent().getStringExtra("QP_INTENT_COMMON_PARAMS"));
            startActivityForResult(intent, 200);
        } else {
            onWalletReady();
        }
    }

    /**
     * Routes the hardware back key through onBackClick (with a null view) and reports it consumed,
     * so one override covers both the key and the on-screen button. Other keys get the default
     * handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onBackClick(null);
            result = true;
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }


    /**
     * Queries the balance and hands the string the callback gives to onVerified. Returns at once
     * while a query is running or when the pattern-lock flag is set.
     */
    public final void verifyIdentity() {
        if (verifying) {
            return;
        }

        final boolean needPatternLock = QpPrefs.getBoolean("qp_need_pattern_lock", false, this);
        if (needPatternLock) {
            return;
        }

        verifying = true;

        // Falls back to the SDK's context when the application context is null; with neither, no
        // query is made.
        Context context = getApplicationContext();
        if (context == null) {
            context = QpSdk.getContext();
        }
        if (context != null) {
            BalanceQuery.queryBalance(context, new BalanceQuery.BalanceCallback() {
                @Override
                public void onBalance(String cent) {
                    verifying = false;
                    onVerified(cent);
                }

                @Override
                public void onError(String errorCode) {
                    verifying = false;

                    // Error "01002" clears the login state, closes this screen and opens the
                    // password-setting screen so the user sets up again. Any other code only shows
                    // a generic toast.
                    if ("01002".equals(errorCode)) {
                        QpPrefs.clearLoginState();
                        Toast.makeText(CommonActivity.this, "该用户已冻结（或已重置）,需重新注册", Toast.LENGTH_LONG).show();
                        finish();
                        // Go to the set pay password page to register
                        final Intent intent = new Intent();
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("title", "设置钱包密码");
                        intent.setClass(getApplicationContext(), QpSetPasswordActivity.class);
                        startActivity(intent);
                    } else {
                        Toast.makeText(CommonActivity.this, getResources().getString(R.string.err_1), Toast.LENGTH_LONG)
                                .show();
                    }
                }
            });
        }
    }

    /**
     * Hook called with the balance after verifyIdentity succeeds; empty by default.
     */
    protected void onVerified(final String cent) {

    }

    /**
     * Loads member info when "qp_need_fetch_user_info" is true or unset. On a status equal to
     * codeHttpOk it goes to the password screen or onWalletReady, as showSetPasswordScreen does.
     * With the flag false it skips the request and calls showSetPasswordScreen at once.
     */
    public final void fetchUserInfo() {
        final boolean needsFetch = QpPrefs.getBoolean("qp_need_fetch_user_info", true, this);
        if (needsFetch) {
            showWaitDialog(getString(R.string.qp_wait));
            TokenManager.getInstance().fetchMemberInfo(new JsonResponseCallback() {
                @Override
                public final void doResponse(final JSONObject retdata) {
                    final int code = retdata.optInt("status");
                    hideWaitDialog();
                    if (code == ResultCodes.codeHttpOk) {
                        final boolean needPatternLock = QpPrefs.getBoolean("qp_need_pattern_lock", false, CommonActivity.this);
                        if (needPatternLock)
                            showSetPasswordScreen();
                        else
                            onWalletReady();
                    } else {
                        hideWaitDialog();

                        String msg = retdata.optString("msg");
                        // optString returns "" rather than null for a missing key, so an empty
                        // message also uses the fallback.
                        if (TextUtils.isEmpty(msg)) {
                            msg = getString(R.string.err_1006);
                        }
                        Toast.makeText(CommonActivity.this, msg, Toast.LENGTH_SHORT).show();
                    }
                }
            });
        } else {
            showSetPasswordScreen();
        }
    }

    public final void hideWaitDialog() {
        dismissWaitDialog();
    }

    // -------------------------------------------------------------------------------
    // Dialog work
    public final void showWaitDialog(final String msg) {
        // Always cancelable. Any exception from showing is logged and swallowed, so callers never
        // fail on it.
        try {
            displayWaitDialog(msg, true);
        } catch (Exception e) {
            DebugLog.e();
        }
    }

    /**
     * Same as showWaitDialog, but the caller chooses whether back can cancel the dialog.
     */
    public final void showWaitDialogSafely(final String msg, final boolean cancelable) {
        try {
            displayWaitDialog(msg, cancelable);
        } catch (Exception e) {
            DebugLog.e();
        }
    }

    /**
     * Shows the dialog only when none is showing; while one is up, a later call changes neither
     * its message nor its cancelability. A null or empty msg falls back to a default wait text.
     */
    public final void displayWaitDialog(final String msg, final boolean cancelable) {
        if (waitDialog == null || !waitDialog.isShowing()) {
            if (waitDialog == null) {
                waitDialog = new LoadingDialog(CommonActivity.this);
            }
            waitDialog.setCancelable(cancelable);
            waitDialog.setMessage(TextUtils.isEmpty(msg) ? "请稍候" : msg);
            waitDialog.show();
        }
    }

    /**
     * Nothing happens when no dialog is showing, and exceptions from dismissal are ignored.
     */
    public final void dismissWaitDialog() {
        try {
            if (waitDialog != null && waitDialog.isShowing()) {
                waitDialog.dismiss();
                waitDialog = null;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Hook run once sign-in finishes and no password screen is needed; empty by default.
     */
    protected void onWalletReady() {
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismisses the dialog as the screen is destroyed, so its window does not outlive the
        // activity.
        dismissWaitDialog();
    }
}
