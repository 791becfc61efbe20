package com.quararex.qp.v2.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.widget.TextView;

import com.quararex.qp.api3.DeviceInfo;
import com.quararex.qp.api3.NetworkUtils;
import com.quararex.qp.api3.StringHelper;
import com.quararex.qp.modules.home.QpSettingActivity;
import com.quararex.qp.modules.wallet.PasswordSubmitter;
import com.quararex.qp.v2.model.layout.ItemLayout;
import com.quararex.qp.v2.fragments.QpPasswordFragment;
import com.quararex.youni.R;

import java.util.ArrayList;

/**
 * 解除锁定
 */
public class QpReliveLockedPwdAuthPasswordActivity extends QpBasePasswordAuthActivity {

    private ItemLayout bizHint;

    public TextView actionHintText;
    public ItemLayout actionHint;
    String pendingPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set before refreshView so the callback classes can start activities and finish the
        // screen through hostActivity.
        this.hostActivity = this;

        String title = getIntent().getStringExtra("title");
        // Falls back to a fixed title when the intent carries none.
        if (title == null) title = "解除重设申请";
        authTitle = title;

        // The result stays 0 unless a server reply arrives, which sets it to -1 (RESULT_OK).
        setResult(0);
        refreshView();
    }

    @Override
    protected final void clearInputs() {
        // The header holds one line showing the current account's phone number. It is rebuilt on
        // every call.
        this.headerViews = new ArrayList<ItemLayout>();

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
        // This screen has no action links, only an empty list.
        this.actionViews = new ArrayList<ItemLayout>();
    }

    @Override
    protected final void onPasswordFragmentSet(final String password,
            final QpPasswordFragment fragment) {
        // With no network the fragment is unlocked so the user can enter the password again.
        if (!NetworkUtils.isNetworkConnected(this)) {
            NetworkUtils.showNetworkErrorDialog(this);
            fragment.setLocked(false);
            return;
        }
        // 防止连续点击
        if (fragment.isLocked()) {
            return;
        }

        // Locking after the isLocked check makes a second tap return early until a callback
        // unlocks the fragment.
        passwordFragment.setLocked(true);
        boolean valid = true;

        // Blank passwords and passwords shorter than 10 characters are rejected before any
        // request. For example, a 9-character entry never reaches the server.
        if (StringHelper.isBlank(password) || (password.length() < 10)) valid = false;

        if (!valid) {
            String errorMessage = this.getString(R.string.qp_pay_pwd_format_error);
            // The old hint is removed before the red one is added, so the footer keeps a single
            // hint.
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
            // The callback keeps the password so it can be stored in pendingPassword on success.
            submitter.submitPassword(password,
                    new QpReliveLockedPwdAuthPasswordActivity$1(this, password));
        }

    }

    @Override
    protected final void setLoadingState(final boolean success) {
        if (success) {
            // On success this returns to settings. CLEAR_TOP drops any screens above an existing
            // settings instance.
            final Intent myorder = new Intent(this, QpSettingActivity.class);
            myorder.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(myorder);
        } else
            refreshView();
    }

}
