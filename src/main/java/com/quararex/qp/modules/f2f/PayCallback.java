package com.quararex.qp.modules.f2f;

import com.quararex.qp.api.transfer.F2fTransferApi;
import com.quararex.qp.modules.f2f.model.ReceiptRecord;
import com.quararex.qp.v3.views.PasswordFragment;

public interface PayCallback {
    /**
     * Amounts come in as formatted strings from the record; the view does no formatting of its
     * own.
     */
    public void onPaymentConfirmed(ReceiptRecord me, ReceiptRecord payTo, String payPass, String deviceId, String query);
    public void onCancel();
    /**
     * callbackId is the id CallbackRegistry gave the listener that the password screen reports the
     * payment to.
     */
    public PasswordFragment createPasswordFragment(F2fTransferApi f2fApi, long callbackId);
}
