/*
 * Asks for the wallet password to confirm sending money to one or more receivers, then performs
 * the transfer and reports the outcome. onCreate reads the receivers, the per-receiver amount, the
 * cash id and type, and an optional repay flag from the intent. The list-building overrides show
 * the receivers, the amount (per person plus total when there are several), the confirm hint and a
 * forgot-password link. onPasswordFragmentSet validates the password and calls
 * TransferService.transfer for one receiver or batchTransfer for several, with
 * TransferResultCallback routing each reply. In normal mode the results are posted through
 * MoneyTransfer and the chat opens; in repay mode the success and fail maps go back to the caller
 * as the activity result.
 */
package com.quararex.qp.v2.activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.widget.TextView;
import android.widget.Toast;

import com.quararex.qp.QpSdk;
import com.quararex.qp.SendMoneyHelper;
import com.quararex.qp.api3.NetworkUtils;
import com.quararex.qp.api3.StringHelper;
import com.quararex.qp.modules.deposit.DepositLauncher;
import com.quararex.qp.modules.sendmoney.MoneyTransfer;
import com.quararex.qp.modules.wallet.TransferService;
import com.quararex.qp.v2.model.layout.ItemLayout;
import com.quararex.qp.v2.fragments.QpPasswordFragment;
import com.quararex.youni.R;
import com.quararex.youni.wine.dialog.WineAlertDialog;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * 发钞票验证密码
 */
public class QpSendMoneyAuthPasswordActivity extends QpBasePasswordAuthActivity {

    private ItemLayout receiverHint;
    private ItemLayout amountHint;

    /**
     * Forgot-password link placed in the action area by clearHints.
     */
    private ItemLayout extraHint;

    public TextView actionHintText;
    public ItemLayout actionHint;

    /**
     * When true, results return to the caller through setResult instead of being posted and
     * opening the chat.
     */
    boolean isRepay;
    private long repayThreadId;
    private String repayTransferId;

    /**
     * The "sm_receivers" extra is required: clearInputs and submission read receivers.length
     * without a null check.
     */
    String[] receivers;
    int cashId;
    /**
     * Amount per receiver as a decimal string; it is parsed with BigDecimal, so a non-numeric
     * value throws NumberFormatException when the header is built.
     */
    String money;
    int cashType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.hostActivity = this;
        authTitle = this.getString(R.string.qp_pwd_v2_pay_pwd_confirm);

        receivers = getIntent().getStringArrayExtra("sm_receivers");
        // cashId defaults to 1 and cashType to 0 when the extras are absent.
        cashId = getIntent().getIntExtra("sm_cashId", 1);
        money = getIntent().getStringExtra("sm_money");
        cashType = getIntent().getIntExtra("sm_cashType", 0);

        isRepay = getIntent().getBooleanExtra("sm_repay", false);
        if (isRepay) {
            // Repay extras are read only when the repay flag is set.
            repayThreadId = getIntent().getLongExtra("sm_repay_threadId", -1);
            repayTransferId = getIntent().getStringExtra("sm_repay_transferId");
        }

        refreshView();
    }

    @Override
    protected final void clearInputs() {
        this.headerViews = new ArrayList<ItemLayout>();

        TextView bizHintText = (TextView) this.getLayoutInflater().inflate(
                R.layout.qp_pwd_v2_biz_hints_textview, null);
        String nameText = SendMoneyHelper.buildReceiverNames(this, receivers, bizHintText
                .getTextSize());
        bizHintText.setText("发钞票给 " + nameText);
        receiverHint = new ItemLayout(bizHintText, null);
        this.headerViews.add(receiverHint);

        TextView amountHintText = (TextView) this.getLayoutInflater().inflate(
                R.layout.qp_pwd_v2_biz_hints_textview, null);

        String amountHintMessage;
        // Example: money "2.50" with three receivers shows a total of "7.50"; BigDecimal keeps the
        // scale of money and avoids floating-point rounding.
        if (receivers.length > 1) {
            amountHintMessage = "人均" + money + "元，共计："
                    + new BigDecimal(money).multiply(new BigDecimal(receivers.length)).toString()
                    + "元";
        } else {
            amountHintMessage = "￥" + money;
        }

        amountHintText.setText(amountHintMessage);
        amountHint = new ItemLayout(amountHintText, null);
        this.headerViews.add(amountHint);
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

        extraHint = this.createForgotPasswordLink();
        this.actionViews.add(extraHint);
    }

    @Override
    protected final void onPasswordFragmentSet(final String password,
            final QpPasswordFragment fragment) {
        if (!NetworkUtils.isNetworkConnected(this)) {
            NetworkUtils.showNetworkErrorDialog(this);
            fragment.setLocked(false);
            return;
        }
        // 防止连续点击
        if (fragment.isLocked()) {
            return;
        }

        // Locked before validation so repeated entries during a pending transfer return at the
        // check above.
        passwordFragment.setLocked(true);
        boolean valid = true;

        // Same format rule as the other password screens: blank or under 10 characters is rejected
        // before any network call.
        if (StringHelper.isBlank(password) || (password.length() < 10)) valid = false;

        if (!valid) {
            String errorMessage = this.getString(R.string.qp_pay_pwd_format_error);
            this.showActionError(errorMessage);
            this.resetAndShowFragment();
        } else {

            this.showWaitDialog(this.getString(R.string.qp_pay_ing));
            TransferResultCallback callback = new TransferResultCallback(this);
            // One receiver uses a COMMON single transfer; several receivers go through one batch
            // call that reports every result in onBatchResult.
            if (receivers.length == 1) {
                TransferService service = new TransferService(this);
                service.transfer(QpSendMoneyAuthPasswordActivity.this.receivers[0], password, money, callback,
                        TransferService.TransferType.COMMON, null);
            } else {
                TransferService service = new TransferService(this);
                service.batchTransfer(QpSendMoneyAuthPasswordActivity.this.receivers, password, money, callback);
            }
        }

    }

    @Override
    protected final void setLoadingState(final boolean success) {
        // Only failure finishes here; on success the transfer callbacks decide when to finish.
        if (!success) {
            this.finish();
        }
    }

    /**
     * Swaps the footer hint for a red message; callers reshow the input separately.
     */
    final void showActionError(final String errorMessage) {
        // set it in the text view
        this.footerViews.remove(this.actionHint);

        actionHintText = (TextView) this.getLayoutInflater().inflate(
                R.layout.qp_pwd_v2_action_hints_textview, null);

        actionHintText.setText(Html.fromHtml("<Font color=red>" + errorMessage + "</Font>"));
        this.actionHint = new ItemLayout(actionHintText, null);

        this.footerViews.add(this.actionHint);
    }

    /**
     * The dialog cannot be cancelled, so the user must pick: "返回" finishes the screen, while the
     * deposit button prepares the SDK and loads cards and leaves this screen open.
     */
    public final void showAlertDialog(final String title, final String message) {
        WineAlertDialog.Builder builder = new WineAlertDialog.Builder(QpSendMoneyAuthPasswordActivity.this);
        builder.setTitle(title).setMessage(message).setNegativeButtonText("返回", new android.content.DialogInterface.OnClickListener() {

            public final void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                finish();
            }
        }).setPositiveButtonText("充值", new android.content.DialogInterface.OnClickListener() {

            public final void onClick(DialogInterface dialog, int which) {
                dialog.cancel();

                QpSdk.prepareDeposit();
                new DepositLauncher(hostActivity).loadCards();
            }
        });
        WineAlertDialog alert = builder.create();
        alert.setCancelable(false);
        alert.show();
    }

    /**
     * Reached from onBatchResult only when at least one transfer succeeded.
     */
    public final void onTransferResult(final String money,
            final HashMap<String, String> successMap, final HashMap<String, String> failMap) {
        if (!isRepay) {
            MoneyTransfer.sendBatchMoneyAsync(this, money, cashId, cashType, null, receivers,
                    successMap, failMap);
            showManualVerifyFailed();
        } else {

            Intent data = new Intent();
            data.putExtra("successMap", successMap);
            data.putExtra("failMap", failMap);

            setResult(RESULT_OK, data);
            finish();
        }

    }

    /**
     * Opens the chat with the receivers and closes the password screen.
     */
    final void showManualVerifyFailed() {
        SendMoneyHelper.openChat(hostActivity, receivers);
        finish();
    }

    static final class TransferResultCallback implements TransferService.TransferCallback {

        final QpSendMoneyAuthPasswordActivity activity;

        TransferResultCallback(QpSendMoneyAuthPasswordActivity activity) {
            this.activity = activity;
        }

        @Override
        public final void onSuccess(final String receiver, final String money) {
            activity.passwordFragment.setLocked(false);
            activity.hideProgress();

            // A null receiver only unlocks the input and hides progress, leaving the screen open
            // with no message.
            if (receiver != null) {
                Toast.makeText(activity.hostActivity, R.string.qp_pay_success, Toast.LENGTH_SHORT)
                        .show();

                if (!activity.isRepay) {
                    MoneyTransfer.sendMoneyAsync(activity.hostActivity, activity.money, activity.cashId, activity.cashType,
                            null, activity.receivers[0], receiver);

                    activity.showManualVerifyFailed();
                } else {
                    HashMap<String, String> successMap = new HashMap<String, String>();
                    // The map is keyed by the requested receiver and holds the receiver value
                    // returned by the service.
                    successMap.put(activity.receivers[0], receiver);

                    Intent data = new Intent();
                    data.putExtra("successMap", successMap);

                    activity.setResult(Activity.RESULT_OK, data);
                    activity.finish();
                }
            }

        }

        @Override
        public final void onBatchResult(final String[] recs, final String[] funds) {
            activity.passwordFragment.setLocked(false);
            activity.hideProgress();

            // n comes from the requested receivers, so recs and funds must have at least n entries
            // in the same order. Example: receivers [A,B,C] with recs [x,null,z] gives successMap
            // {A:x, C:z} and failMap {B:funds[1]}, which shows the partial-success toast.
            int n = activity.receivers.length;
            HashMap<String, String> successMap = new HashMap<String, String>();
            HashMap<String, String> failMap = new HashMap<String, String>();
            for (int i = 0; i < n; i++) {
                String receiver = recs[i];
                if (receiver != null) {
                    successMap.put(activity.receivers[i], receiver);
                } else {
                    failMap.put(activity.receivers[i], funds[i]);
                }
            }

            // When every transfer fails, the screen closes after a toast and no result or message
            // is posted.
            if (successMap.size() == 0) {
                Toast.makeText(activity.hostActivity, "都支付失败!", Toast.LENGTH_SHORT).show();
                activity.finish();

                return;
            }

            if (successMap.size() == n) {
                Toast.makeText(activity.hostActivity, R.string.qp_pay_success, Toast.LENGTH_SHORT)
                        .show();
            } else {
                Toast.makeText(activity.hostActivity, R.string.qp_pay_part_success, Toast.LENGTH_SHORT)
                        .show();
            }

            activity.onTransferResult(activity.money, successMap, failMap);
        }

        @Override
        public final void onFailure(final int code, final String msg) {
            activity.passwordFragment.setLocked(false);
            activity.hideProgress();

            // Code 10020 shows the message inline and reopens the input; code 1012 opens the
            // return/deposit dialog; any other code shows a confirm dialog with the message.
            if (code == 10020) {
                activity.showActionError(msg);
                activity.resetAndShowFragment();
            } else if (code == 1012) {
                // Here the action hint is removed and not replaced, so the footer stays without it
                // while the dialog is shown.
                activity.footerViews.remove(activity.actionHint);
                activity.resetAndShowFragment();

                activity.showAlertDialog("操作提示", msg);
            } else {
                // 错误则此处
                activity.footerViews.remove(activity.actionHint);
                activity.resetAndShowFragment();

                activity.showConfirmDialog("操作提示", msg, false);
            }
        }

    }
}
