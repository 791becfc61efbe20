package com.quararex.login;

import com.quararex.login2.LoginManager;

/**
 * Delivers a code to the task listener with its looked-up message. The given message goes in the
 * detail slot.
 */
final class ErrorCodeCallbackTask implements Runnable {
    final MobileLoginTask task;
    final int code;
    final String message;

    ErrorCodeCallbackTask(MobileLoginTask task, int code, String message) {
        this.task = task;
        this.code = code;
        this.message = message;
    }

    @Override
    public final void run() {
        this.task.listener.onResult(this.code, LoginManager
                .getErrorMessage(this.code), this.message);
    }
}
