/*
 * Gives wallet fragments a shared login and unlock flow, plus helpers for the loading and confirm
 * dialogs. checkAccountState picks a starting point from the network state and the cached
 * credentials. From there the chain runs authenticate, which requests a session, then
 * refreshAuthState, which requests a token, then fetchUserInfo, which loads member info, then
 * launchSetPassword, which either opens the set-password screen or calls the onPatternLockDone
 * hook. promptPassword queries the balance and passes it to the onPasswordEntered hook. One
 * loading dialog and one confirm dialog are held in fields, and each step of the flow shows or
 * hides them.
 */
package com.quararex.qp.modules.commons.v2;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.quararex.qp.QpSdk;
import com.quararex.qp.SendMoneyHelper;
import com.quararex.qp.api2.QpRequest;
import com.quararex.qp.api3.DeviceInfo;
import com.quararex.qp.api3.NetworkUtils;
import com.quararex.qp.api3.QpPrefs;
import com.quararex.qp.api3.ResultCodes;
import com.quararex.qp.api3.StringHelper;
import com.quararex.qp.modules.home.QpHomeFragment;
import com.quararex.qp.modules.wallet.BalanceQuery;
import com.quararex.qp.modules.wallet.SessionManager;
import com.quararex.qp.modules.wallet.TokenManager;
import com.quararex.qp.v2.activities.QpSetPasswordActivity;
import com.quararex.youni.R;
import com.quararex.youni.login.RegisterManager;
import com.quararex.youni.main.AppContextHolder;
import com.quararex.youni.wine.dialog.LoadingDialog;
import com.quararex.youni.wine.dialog.WineAlertDialog;

import org.json.JSONObject;

public class BaseFragment extends Fragment {
    /**
     * Set while a balance query from promptPassword is outstanding and reset by both of its
     * callbacks, so repeated prompts are dropped until the query answers.
     */
    private boolean promptShowing = false;
    
    /**
     * Online, the path depends on what is cached. A phone number that differs from the self mobile
     * number clears login state and starts a new session, as does having neither a token nor a
     * ticket. A token goes straight to member info, and a ticket alone first refreshes the token.
     */
    public final void checkAccountState() {
        if (NetworkUtils.isNetworkConnected(AppContextHolder.getContext())) {
            // Does phone Pay number match cached pay number?
            boolean x = !StringHelper.isEqual(DeviceInfo.getPhoneNumber(), SendMoneyHelper.getSelfMobileNumber());
            // x is true when the device phone number and the self mobile number differ.
            if (x) {
                QpPrefs.clearLoginState();
                authenticate(SendMoneyHelper.getSelfMobileNumber());
            } else if (DeviceInfo.getToken()) {
                fetchUserInfo();
            } else if (DeviceInfo.getTicket()) {
                refreshAuthState();
            } else {
                QpPrefs.clearLoginState();
                authenticate(SendMoneyHelper.getSelfMobileNumber());
            }
        } else {
            // Offline, only a blank self number is reported to the user; any exception from the
            // lookup or the dialog is swallowed.
            try {
                if (StringHelper.isBlank(SendMoneyHelper.getSelfMobileNumber())) {
                    showAuthFailed();
                }
            } catch(Exception ignored) {}
        }
    }
    
    /**
     * Skipped while a prompt is in flight or while the pattern lock is still required. The
     * fragment's activity is preferred as context, with the SDK context as fallback.
     */
    public final void promptPassword() {
        if (promptShowing || QpPrefs.getBoolean("qp_need_pattern_lock", false, AppContextHolder.getContext())) {
            return;
        }
        promptShowing = true;
        
        Context context = getActivity();
        if (context == null) {
            context = QpSdk.getContext();
        }
        
        if (context == null) {
            return;
        }
        
        // What reaches onPasswordEntered is the balance string returned by the query, not text the
        // user typed.
        BalanceQuery.queryBalance(context, new BalanceQuery.BalanceCallback() {
            @Override
            public void onBalance(String balance) {
                promptShowing = false;
                onPasswordEntered(balance);
            }
            
            @Override
            public void onError(String errCode) {
                promptShowing = false;
                // Only error code 01002 resets the account: login state is cleared and the
                // set-password screen is started. Every other code just shows a generic error
                // toast.
                if ("01002".equals(errCode)) {
                    QpPrefs.clearLoginState();//清除账户模块信息
                    //弹窗提示用户重新获取
                    Toast.makeText(AppContextHolder.getContext(), "该用户已冻结（或已重置）,需重新注册", Toast.LENGTH_LONG).show();
                    Intent intentSetPwd = new Intent();
                    intentSetPwd.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intentSetPwd.putExtra("title", "设置钱包密码");
                    intentSetPwd.setClass(getActivity(), QpSetPasswordActivity.class);
                    startActivity(intentSetPwd);
                } else {
                    Toast.makeText(AppContextHolder.getContext(), getResources().getString(R.string.err_1), Toast.LENGTH_LONG).show();
                }
            }
        });
    }
    
    /**
     * Hook for subclasses, called with the balance from promptPassword's query; it does nothing
     * here.
     */
    protected void onPasswordEntered(String password) {
        // To be overriden
    }
    
    /**
     * Loads member info when the qp_need_fetch_user_info flag is true or unset. When the flag is
     * false, the fetch is skipped and the flow goes straight to launchSetPassword.
     */
    protected final void fetchUserInfo() {
        if (QpPrefs.getBoolean("qp_need_fetch_user_info", true, QpSdk.getContext())) {
            showLoading(getString(R.string.qp_wait), true);
            TokenManager.getInstance().fetchMemberInfo(new QpRequest.JsonResponseCallback() {
                @Override
                public void doResponse(JSONObject response) {
                    int status = response.optInt("status");
                    // The loading dialog is hidden before branching, so both the success path and
                    // the error path leave no spinner.
                    hideLoading();
                    // On success the pattern-lock flag picks between the set-password screen and
                    // onPatternLockDone.
                    if (status == ResultCodes.codeHttpOk) {
                        boolean isNeedLock = QpPrefs.getBoolean("qp_need_pattern_lock", false, QpSdk.getContext());
                        if (isNeedLock) {
                            launchSetPassword();
                        } else {
                            onPatternLockDone();
                        }
                    } else {
                        String errMsg = response.optString("msg");
                        // optString returns an empty string rather than null for a missing key, so
                        // an empty message also uses the fallback.
                        if (TextUtils.isEmpty(errMsg)) {
                            errMsg = getString(R.string.err_1006);
                        }
                        Toast.makeText(AppContextHolder.getContext(), errMsg, Toast.LENGTH_SHORT).show();
                    }
                }
            });
        } else {
            launchSetPassword();
        }
    }
    
    /**
     * Hook for subclasses, called once no pattern lock is required, either from fetchUserInfo or
     * from launchSetPassword; it does nothing here.
     */
    protected void onPatternLockDone() {
        // To be overriden
    }
    
    /**
     * With the lock flag set, opens the set-password screen with request code 200 and passes on
     * the referer and common-params extras from the host activity's intent. Otherwise it calls
     * onPatternLockDone directly.
     */
    public final void launchSetPassword() {
        boolean isNeedLock = QpPrefs.getBoolean("qp_need_pattern_lock", false, QpSdk.getContext());
        if (isNeedLock) {
            Intent intent = new Intent();
            intent.setClass(getActivity(), QpSetPasswordActivity.class);
            // FLAG_ACTIVITY_NO_HISTORY is added on top of FLAG_ACTIVITY_CLEAR_TOP, so both take
            // effect.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            intent.putExtra("title", "设置钱包密码");
            intent.putExtra("QP_INTENT_REFERER", getActivity().getIntent().getStringExtra("QP_INTENT_REFERER"));
            intent.putExtra("QP_INTENT_COMMON_PARAMS", getActivity().getIntent().getStringExtra("QP_INTENT_COMMON_PARAMS"));
            startActivityForResult(intent, 200);
        } else {
            onPatternLockDone();
        }
    }
    
    /**
     * The blank check reads the stored self mobile number rather than the argument, so a blank
     * stored number shows the auth-failed dialog whatever number is passed.
     */
    protected final void authenticate(String SelfMobileNumber) {
        if (StringHelper.isBlank(SendMoneyHelper.getSelfMobileNumber())) {
            showAuthFailed();
            return;
        }
        SessionManager.ResultCallback callback = new SessionManager.ResultCallback() {
            @Override
            public void onResult(int status, String errorMsg) {
                hideLoading();
                // Status 200 moves on to the token step. On failure, login state is cleared and
                // the user sees either the auth-failed dialog or a dialog whose retry button calls
                // authenticate again with the current self number.
                if (200 == status) {
                    refreshAuthState();
                } else {
                    QpPrefs.clearLoginState();
                    if (StringHelper.isBlank(SendMoneyHelper.getSelfMobileNumber())){
                        showAuthFailed();
                    } else {
                        showConfirmDialog(errorMsg, getString(R.string.qp_retry), getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dismissConfirmDialog();
                                authenticate(SendMoneyHelper.getSelfMobileNumber());
                            }
                        }, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dismissConfirmDialog();
                            }
                        }, true);
                    }
                }
            }
        };
        // The loading dialog is shown before the request and hidden by the callback. Concurrent
        // calls share a single network request inside SessionManager.
        showLoading(getString(R.string.qp_auth_ing), true);
        SessionManager.getInstance().requestSession(SelfMobileNumber, callback);
    }
    
    /**
     * Confirming opens the login screen through RegisterManager; cancelling only closes the
     * dialog.
     */
    protected final void showAuthFailed() {
        showConfirmDialog("手机验证未成功，无法开启钱包。快进入【设置】手动验证！",
            getString(R.string.qp_sure), getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dismissConfirmDialog();
                    RegisterManager.getInstance();
                    RegisterManager.startLoginActivity(getActivity(), false);
                }
            }, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dismissConfirmDialog();
                }
            }, true);
    }
    
    /**
     * Requests a token and, on status 200, continues to fetchUserInfo. Any other status shows the
     * returned message as a toast.
     */
    protected final void refreshAuthState() {
        showLoading("请稍候", true);
        TokenManager.TokenCallback callback = new TokenManager.TokenCallback() {
            @Override
            public void onResult(int status, String errorMsg) {
                hideLoading();
                if (200 == status) {
                    fetchUserInfo();
                } else {
                    Toast.makeText(AppContextHolder.getContext(), errorMsg, Toast.LENGTH_SHORT).show();
                }
            }
        };
        TokenManager.getInstance().requestToken(callback);
    }
    
    /**
     * At most one loading dialog is held here. hideLoading sets the field to null, so the next
     * showLoading builds a new one for the current activity.
     */
    protected LoadingDialog loadingDialog;
    /**
     * The open confirm dialog, or null; showConfirmDialog does nothing while this field is set.
     */
    private WineAlertDialog confirmDialog;
    
    /**
     * Looks up the view with id title first, then tv_title; if neither exists, the call does
     * nothing.
     */
    public static void setTitleText(View rootView, String titleText) {
        TextView titleTextView = (TextView) rootView.findViewById(R.id.title);
        if (titleTextView==null) {
        	titleTextView=(TextView) rootView.findViewById(R.id.tv_title);
        }
        if (titleTextView!=null) {
        	titleTextView.setText(titleText);
        }
    }
    
    /**
     * A dialog that is already showing is left as it is, so its message and cancelable setting are
     * not updated. An empty message falls back to a default wait text, and exceptions are
     * swallowed.
     */
    public final void showLoading(final String loadMsg, boolean cancelable) {
        try {
            if (loadingDialog==null || !loadingDialog.isShowing()){
                if (loadingDialog==null) {
                    loadingDialog = new LoadingDialog(getActivity());
                }
                loadingDialog.setCancelable(cancelable);
                loadingDialog.setMessage(TextUtils.isEmpty(loadMsg) ? "请稍候" : loadMsg);
                loadingDialog.show();
            }
        } catch (Exception ignored) {}
    }
    
    /**
     * Dismisses the loading dialog and drops the reference to it; every callback path of the auth
     * flow calls this.
     */
    public final void hideLoading() {
        try {
            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
                loadingDialog=null;
            }
            // While the pattern lock is still required, the visible wallet home goes back to the main home tab
            if (this instanceof QpHomeFragment && isVisible() && QpPrefs.getBoolean("qp_need_pattern_lock", false, AppContextHolder.getContext())) {
                YouNiLauncher.openHomeTab(AppContextHolder.getContext());
            }
        } catch (Exception ignored) {}
    }

    /**
     * A null listener is replaced by one that only closes the dialog, so each button always
     * dismisses it.
     */
    public final void showConfirmDialog(final CharSequence msg, String okStr, String cancelStr, DialogInterface.OnClickListener okListener, DialogInterface.OnClickListener cancelListener, boolean cancelable) {
        try {
            if (okListener==null) {
                okListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dismissConfirmDialog();
                    }
                };
            }
            if (cancelListener==null) {
                cancelListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dismissConfirmDialog();
                    }
                };
            }
            // While a confirm dialog is open, further calls are dropped, including their message
            // and listeners.
            if (confirmDialog==null) {
                confirmDialog = new WineAlertDialog.Builder(getActivity())
                        .setTitleResId(R.string.qp_tip)
                        .setMessage(msg)
                        .setPositiveButtonText(okStr, okListener)
                        .setNegativeButtonText(cancelStr, cancelListener)
                        .create();
                confirmDialog.setCancelable(cancelable);
                // Cleared on any close (a button, back, a tap outside), so the next call shows again.
                confirmDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // The dialog being dismissed is checked against the field, so the listener
                        // of an older dialog cannot clear a newer one.
                        if (confirmDialog == dialog) confirmDialog = null;
                    }
                });
                confirmDialog.show();
            }
        } catch (Exception ignored) {}
    }
    
    /**
     * Clears the field only when the dialog is showing; a dialog that is already closed is cleared
     * by its dismiss listener instead.
     */
    public final void dismissConfirmDialog() {
        if (confirmDialog!=null && confirmDialog.isShowing()) {
            confirmDialog.dismiss();
            confirmDialog=null;
        }
    }
}
