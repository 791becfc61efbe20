package com.quararex.qp.v2.activities;

final class QpReliveLockedPwdAuthPasswordActivity$1$1 extends QpBasePasswordAuthActivity.ConfirmCallback {

    final QpReliveLockedPwdAuthPasswordActivity$1 listener;

    QpReliveLockedPwdAuthPasswordActivity$1$1(QpReliveLockedPwdAuthPasswordActivity$1 listener,
            QpBasePasswordAuthActivity activity) {
        activity.super();
        this.listener = listener;
    }

    @Override
    public final void onConfirm() {
        // Confirming the frozen-account dialog finishes the whole host screen, not just the
        // dialog.
        listener.activity.hostActivity.finish();
    }

}
