package com.quararex.qp.v2.activities;

import android.app.Activity;
import android.content.Intent;
import android.widget.Toast;

import com.quararex.qp.modules.sendmoney.MoneyTransfer;
import com.quararex.qp.modules.wallet.TransferService;
import com.quararex.youni.R;

import java.util.HashMap;

final class QpSendMoneyAuthPasswordActivity$1 implements TransferService.TransferCallback {

    final QpSendMoneyAuthPasswordActivity activity;

    QpSendMoneyAuthPasswordActivity$1(QpSendMoneyAuthPasswordActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onSuccess(final String receiver, final String money) {
        activity.passwordFragment.setLocked(false);
        activity.hideProgress();

        // A null receiver id produces no toast and no navigation; the screen stays as it is.
        if (receiver != null) {
            Toast.makeText(activity.hostActivity, R.string.qp_pay_success, Toast.LENGTH_SHORT)
                    .show();

            if (!activity.isRepay) {
                // Single-transfer path, so the only receiver is receivers[0].
                MoneyTransfer.sendMoneyAsync(activity.hostActivity, activity.money, activity.cashId, activity.cashType,
                        null, activity.receivers[0], receiver);

                activity.showManualVerifyFailed();
            } else {
                HashMap<String, String> successMap = new HashMap<String, String>();
                // Maps the receiver to the id returned by the transfer.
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

        // recs and funds are read by the same index as receivers, so they must be at least n long.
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

        // If every transfer failed, a toast is shown and the screen closes with no result data.
        if (successMap.size() == 0) {
            Toast.makeText(activity.hostActivity, "都支付失败!", Toast.LENGTH_SHORT).show();
            activity.finish();

            return;
        }

        // Full success and partial success get different toasts. Both then pass the maps on.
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

        // 10020 shows an inline error and lets the user retype. 1012 offers the deposit dialog.
        // Every other code gets a generic dialog.
        if (code == 10020) {
            activity.showActionError(msg);
            activity.resetAndShowFragment();
        } else if (code == 1012) {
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
