package com.quararex.login;

/**
 * Passes the code and message through and always sends a null detail to the listener.
 */
final class NullDetailCallbackTask implements Runnable {
    final MobileLoginTask task;
    final int code;
    final String message;

    NullDetailCallbackTask(MobileLoginTask task, int code, String message) {
        this.task = task;
        this.code = code;
        this.message = message;
    }

    @Override
    public final void run() {
        this.task.listener.onResult(this.code, this.message,
                null);
    }
}
