package com.quararex.qp.v2.activities;

import android.content.Intent;
import android.text.Html;
import android.widget.TextView;

import com.quararex.qp.api3.ResultCodes;
import com.quararex.qp.modules.commons.ErrorMessageParser;
import com.quararex.qp.modules.wallet.PasswordSubmitter;
import com.quararex.qp.v2.model.layout.ItemLayout;
import com.quararex.youni.R;

import org.json.JSONObject;

/**
 * 验证密码
 */
final class QpReliveLockedPwdAuthPasswordActivity$1 implements PasswordSubmitter.PasswordCallback {

    final QpReliveLockedPwdAuthPasswordActivity activity;

    private final String password;

    QpReliveLockedPwdAuthPasswordActivity$1(QpReliveLockedPwdAuthPasswordActivity activity,
            String password) {
        this.activity = activity;
        this.password = password;
    }

    @Override
    public final void onResult(JSONObject jsonObject) {
        // The result is set to -1 on any server reply, success or failure, before the status is
        // checked.
        activity.setResult(-1);
        activity.passwordFragment.setLocked(false);
        activity.hideProgress();
        // The lock and progress are cleared first. If the screen is already closing, no dialog or
        // hint is shown.
        if (activity.isFinishing()) return;

        // A missing status reads as 0.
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
                    // Status 1, 2 or 3, or a message containing the word for network, is shown as
                    // a connection error.
                    activity.showConfirmDialog("操作提示", activity.getResources().getString(
                            R.string.err_1), false);
                    return;
                }
                if (((new StringBuilder(jsonObject.optString("status"))).toString()).equals("01019")
                        || ((new StringBuilder(jsonObject.optString("status"))).toString())
                                .equals("01020")
                        || ((new StringBuilder(jsonObject.optString("status"))).toString())
                                .equals("01040")) {
                    // The confirm action of this dialog finishes the host screen.
                    activity.showActionDialog("操作提示", "账户已冻结，服务不可用\n如有疑问，可联系Youni小秘书",
                            new QpReliveLockedPwdAuthPasswordActivity$1$1(this, activity));
                    return;
                }
                if (((new StringBuilder(String.valueOf(status))).toString()).equals("10002")
                        || ((new StringBuilder(String.valueOf(status))).toString())
                                .equals("10001")) {

                    // These codes send the user to set a wallet password. NO_HISTORY keeps that
                    // screen off the back stack.
                    Intent jumpToSetActivity = new Intent(activity.hostActivity,
                            QpSetPasswordActivity.class);
                    jumpToSetActivity.putExtra("title", "设置钱包密码");
                    jumpToSetActivity.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                    activity.hostActivity.startActivity(jumpToSetActivity);
                    return;
                }

                // Any other error replaces the footer hint with the parsed message in red, then
                // shows the keypad again.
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

}
