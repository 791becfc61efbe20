package com.quararex.login;

/**
 * Passes the code, message and detail to the task listener unchanged, with no lookup.
 */
final class ErrorDetailCallbackTask implements Runnable {
    final MobileLoginTask task;
    final int code;
    final String message;
    final String detail;

    ErrorDetailCallbackTask(MobileLoginTask task, int code, String message, String detail) {
        this.task = task;
        this.code = code;
        this.message = message;
        this.detail = detail;
    }

    @Override
    public final void run() {
        this.task.listener.onResult(this.code, this.message,
                this.detail);
    }
}
