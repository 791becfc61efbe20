/*
 * Connects a password fragment to a password check and starts payments with listeners held in
 * CallbackRegistry. submit sends the entered password to the gateway and drives the fragment's
 * loading, error and navigation state from the listener's callbacks. It then hands the accepted
 * password to the fragment listener. The static pay methods fetch the listener by id and remove
 * it, so each id serves one payment.
 */
package com.quararex.qp.v3;

import com.quararex.qp.QpSdk;
import com.quararex.qp.api.ApiListener;
import com.quararex.qp.api.password.PasswordGateway;
import com.quararex.qp.api.sdk.Pay;
import com.quararex.qp.api.sdk.PayOrderParams;
import com.quararex.qp.api.transfer.F2fTransferApi;
import com.quararex.qp.modules.f2f.model.ReceiptDetail;
import com.quararex.qp.v3.views.PasswordFragment;

public final class PayPasswordBridge {
    private PasswordFragment fragment;
    private PasswordFragment.PasswordFragmentListener callback;

    public PayPasswordBridge(PasswordFragment fragment, PasswordFragment.PasswordFragmentListener callback) {
        this.fragment = fragment;
        this.callback = callback;
    }

    public final void submit(final String password, PasswordGateway passwordGateway) {
        passwordGateway.checkPassword(password, new ApiListener() {
            @Override
            public final void onStart() {
                fragment.showLoading();
            }

            @Override
            public final void onSuccess() {
                // The password is stored on the fragment before navigating, and the fragment
                // listener receives that stored value.
                fragment.oldPassword = password;
                if (!fragment.isKeepHistory()) {
                    fragment.popToStart();
                }
                callback.onPasswordSubmitted(fragment.oldPassword);
            }
            
            @Override
            public final void onFailure() {
                fragment.showErrorDialog();
            }

            @Override
            public final void onFinish() {
                fragment.hideLoading();
            }
        });
    }

    public static void payWithSdk(Pay pay, PayOrderParams payParams, long callbackId) {
        // An unknown or already used id yields a null listener, which is passed on unchanged.
        pay.payBill(CallbackRegistry.take(callbackId), payParams);
    }

    public static void payWithF2f(F2fTransferApi f2fTransfer, ReceiptDetail receiptDetail, long callbackId) {
        ApiListener listener = CallbackRegistry.take(callbackId);
        f2fTransfer.payFaceToFace(QpSdk.getContext(), receiptDetail, listener);
    }

}
