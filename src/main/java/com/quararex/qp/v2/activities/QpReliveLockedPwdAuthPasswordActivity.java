/*
 * Presents a password screen that submits the wallet password to lift a pending reset application,
 * then reports the server's answer. onCreate sets the title and a cancelled result before drawing,
 * and the clearInputs, resetState and clearHints overrides fill the header, footer and action
 * lists with the phone-number hint, the confirm hint and nothing. onPasswordFragmentSet checks
 * connectivity and password format, then hands the password to PasswordSubmitter.
 * PasswordResultCallback branches on the reply status to a confirm dialog, a generic error dialog,
 * a frozen-account dialog, the set-password screen or an inline red error.
 */
package com.quararex.qp.v2.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.widget.TextView;

import com.quararex.qp.api3.DeviceInfo;
import com.quararex.qp.api3.NetworkUtils;
import com.quararex.qp.api3.ResultCodes;
import com.quararex.qp.api3.StringHelper;
import com.quararex.qp.modules.commons.ErrorMessageParser;
import com.quararex.qp.modules.home.QpSettingActivity;
import com.quararex.qp.modules.wallet.PasswordSubmitter;
import com.quararex.qp.v2.model.layout.ItemLayout;
import com.quararex.qp.v2.fragments.QpPasswordFragment;
import com.quararex.youni.R;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * 解除锁定
 */
public class QpReliveLockedPwdAuthPasswordActivity extends QpBasePasswordAuthActivity {

    /**
     * Header item showing the account phone number; it is built anew each time clearInputs runs.
     */
    private ItemLayout bizHint;

    public TextView actionHintText;
    /**
     * Error paths replace this item rather than editing it, so the current reference is what must
     * be removed from footerViews before a new one is added.
     */
    public ItemLayout actionHint;
    /**
     * Holds the password only after the server answered with ResultCodes.codeHttpOk.
     */
    String pendingPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The callbacks start activities and finish through hostActivity, so it must be set before
        // any password can be submitted.
        this.hostActivity = this;

        String title = getIntent().getStringExtra("title");
        if (title == null) title = "解除重设申请";
        authTitle = title;

        // The result stays 0 (Activity.RESULT_CANCELED) until a server reply arrives, so leaving
        // before then reports cancellation.
        setResult(0);
        refreshView();
    }

    @Override
    protected final void clearInputs() {
        this.headerViews = new ArrayList<ItemLayout>();

        // String concatenation turns a null phone number into the text "null" rather than failing.
        String ownerPhoneNumberText = "当前账户:" + DeviceInfo.getPhoneNumber();
        TextView bizHintText = (TextView) this.getLayoutInflater().inflate(
                R.layout.qp_pwd_v2_biz_hints_textview, null);
        bizHintText.setText(ownerPhoneNumberText);
        bizHint = new ItemLayout(bizHintText, null);

        this.headerViews.add(bizHint);
    }

    @Override
    protected final void resetState() {
        this.footerViews = new ArrayList<ItemLayout>();

        actionHintText = (TextView) this.getLayoutInflater()
                .inflate(R.layout.qp_pwd_v2_action_hints_textview, null);

        String actionHintMessage = "输入钱包密码即确认";
        actionHintText.setText(actionHintMessage);
        actionHint = new ItemLayout(actionHintText, null);

        this.footerViews.add(actionHint);
    }

    @Override
    protected final void clearHints() {
        this.actionViews = new ArrayList<ItemLayout>();
    }

    @Override
    protected final void onPasswordFragmentSet(final String password,
            final QpPasswordFragment fragment) {
        if (!NetworkUtils.isNetworkConnected(this)) {
            NetworkUtils.showNetworkErrorDialog(this);
            // Unlocks the fragment so the user can retry once connected.
            fragment.setLocked(false);
            return;
        }
        // 防止连续点击
        if (fragment.isLocked()) {
            return;
        }

        // Locks before validating, so a second entry while a request is pending returns at the
        // check above.
        passwordFragment.setLocked(true);
        boolean valid = true;

        // Only blankness and length are checked: a 9-character password fails, one of 10 or more
        // passes.
        if (StringHelper.isBlank(password) || (password.length() < 10)) valid = false;

        if (!valid) {
            String errorMessage = this.getString(R.string.qp_pay_pwd_format_error);
            // Removing the old hint first keeps exactly one action hint in the footer.
            this.footerViews.remove(this.actionHint);

            actionHintText = (TextView) this.getLayoutInflater().inflate(
                    R.layout.qp_pwd_v2_action_hints_textview, null);

            actionHintText.setText(Html.fromHtml("<Font color=red>" + errorMessage + "</Font>"));
            this.actionHint = new ItemLayout(actionHintText, null);
            this.footerViews.add(this.actionHint);
            this.resetAndShowFragment();
        } else {

            this.showWaitDialog(this.getString(R.string.archive_dlg_archiving));
            PasswordSubmitter submitter = new PasswordSubmitter(this);
            // The callback keeps the submitted password so it can be stored only on success.
            submitter.submitPassword(password,
                    new PasswordResultCallback(this, password));
        }

    }

    @Override
    protected final void setLoadingState(final boolean success) {
        if (success) {
            // FLAG_ACTIVITY_CLEAR_TOP returns to an existing settings screen and drops the
            // activities above it; on failure the screen is redrawn instead.
            final Intent myorder = new Intent(this, QpSettingActivity.class);
            myorder.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(myorder);
        } else
            refreshView();
    }

    /**
     * 验证密码
     */
    static final class PasswordResultCallback implements PasswordSubmitter.PasswordCallback {

        /**
         * Package-private so FrozenAccountConfirm can reach the activity through its listener.
         */
        final QpReliveLockedPwdAuthPasswordActivity activity;

        private final String password;

        PasswordResultCallback(QpReliveLockedPwdAuthPasswordActivity activity,
                String password) {
            this.activity = activity;
            this.password = password;
        }

        @Override
        public final void onResult(JSONObject jsonObject) {
            // The result is set to OK on any server reply, success or failure, before the status is
            // checked.
            activity.setResult(Activity.RESULT_OK);
            activity.passwordFragment.setLocked(false);
            activity.hideProgress();
            if (activity.isFinishing()) return;

            // optInt yields 0 for a missing or non-numeric status and parses a numeric string, so
            // a status of "01019" becomes 1019 here.
            int status = jsonObject.optInt("status");

            if (status == ResultCodes.codeHttpOk) {
                activity.pendingPassword = password;
                activity.showConfirmDialog("操作提示", "找回钱包密码的申请已解除！", true);
            } else {
                activity.passwordFragment.setLocked(false);
                {
                    // 网络连接失败后，进行错误提示
                    if (status == 1 || status == 2 || status == 3
                            || jsonObject.optString("msg").contains("网络")) {
                        activity.showConfirmDialog("操作提示", activity.getResources().getString(
                                R.string.err_1), false);
                        return;
                    }
                    // Compares the raw status string from optString, since the int above would
                    // lose the leading zero ("01019" would read as 1019).
                    if (((new StringBuilder(jsonObject.optString("status"))).toString()).equals("01019")
                            || ((new StringBuilder(jsonObject.optString("status"))).toString())
                                    .equals("01020")
                            || ((new StringBuilder(jsonObject.optString("status"))).toString())
                                    .equals("01040")) {
                        activity.showActionDialog("操作提示", "账户已冻结，服务不可用\n如有疑问，可联系Youni小秘书",
                                new FrozenAccountConfirm(this, activity));
                        return;
                    }
                    // These two codes are matched from the int status and send the user to set a
                    // new wallet password.
                    if (((new StringBuilder(String.valueOf(status))).toString()).equals("10002")
                            || ((new StringBuilder(String.valueOf(status))).toString())
                                    .equals("10001")) {

                        Intent jumpToSetActivity = new Intent(activity.hostActivity,
                                QpSetPasswordActivity.class);
                        jumpToSetActivity.putExtra("title", "设置钱包密码");
                        // FLAG_ACTIVITY_NO_HISTORY keeps the set-password screen out of the back
                        // stack once the user leaves it.
                        jumpToSetActivity.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                        activity.hostActivity.startActivity(jumpToSetActivity);
                        return;
                    }

                    // Any other status falls through to the parsed server error, shown in red in
                    // place of the action hint.
                    String errorMessage = ErrorMessageParser.parseError(jsonObject).toString();
                    // set it in the text view
                    activity.footerViews.remove(activity.actionHint);

                    activity.actionHintText = (TextView) activity.getLayoutInflater().inflate(
                            R.layout.qp_pwd_v2_action_hints_textview, null);
                    activity.actionHintText.setText(Html.fromHtml("<Font color=red>" + errorMessage
                            + "</Font>"));
                    activity.actionHint = new ItemLayout(activity.actionHintText, null);

                    activity.footerViews.add(activity.actionHint);
                    activity.resetAndShowFragment();

                }
            }

        }

        /**
         * Confirm handler for the frozen-account dialog; ConfirmCallback is an inner class of
         * QpBasePasswordAuthActivity, so its constructor needs the qualified activity.super() call
         * to supply the enclosing instance.
         */
        static final class FrozenAccountConfirm extends QpBasePasswordAuthActivity.ConfirmCallback {

            final PasswordResultCallback listener;

            FrozenAccountConfirm(PasswordResultCallback listener,
                    QpBasePasswordAuthActivity activity) {
                activity.super();
                this.listener = listener;
            }

            @Override
            public final void onConfirm() {
                // Confirming closes the screen instead of allowing another attempt.
                listener.activity.hostActivity.finish();
            }

        }
    }
}
