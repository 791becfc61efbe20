package com.quararex.login;

import android.content.Context;

import com.quararex.login2.LoginManager;

public final class MobileAutoLoginTask implements Runnable {
    final Context context;
    final boolean autoLogin;
    final LoggingListener listener;
    final boolean canRetry;
    final boolean extraFlag;
    final String extParam;

    public MobileAutoLoginTask(Context context, boolean autoLogin,
                               LoggingListener callback, boolean canRetry, boolean smsLogging,
                               String extParam) {
        this.context = context;
        this.autoLogin = autoLogin;
        this.listener = callback;
        this.canRetry = canRetry;
        this.extraFlag = smsLogging;
        this.extParam = extParam;
    }

    @Override
    public final void run() {
        ConfigUtils.load(this.context);
        if (LoginState.hasCachedLogin(this.context))
            new UploadTask(this.context, new FastLoginCallBack(1, this.autoLogin,
                    this.listener, 1, this.context, this.canRetry, this.extParam), this.extParam).execute(new String[0]);
        else {
            int error = LoginState.getErrorCode(this.context);
            new FastLoginCallBack(1, this.autoLogin, this.listener, 2, this.context, this.canRetry, this.extParam).onResult(error, LoginManager.getErrorMessage(error), null, null);
        }
    }
}
