/*
 * Entry point for pay-password operations. Each method creates a new PasswordRequester bound to
 * this gateway and hands it the call, so requester always refers to the latest call. Failures are
 * written into result by the requester before the listener's onFailure runs.
 */
package com.quararex.qp.api.password;

import android.content.Context;

import com.quararex.qp.api.ApiError;
import com.quararex.qp.api.ApiListener;
import com.quararex.qp.modules.wallet.PayPwdManager;

public final class PasswordGateway {

  /**
   * Holds the latest failure; each later failure from any call overwrites it.
   */
  public ApiError result;
  private Context context;
  public PasswordRequester requester;

  public PasswordGateway(Context context) {
    this.context = context;
  }

  public final void checkPassword(final String payPwd, ApiListener listener)
  {
    requester = new PasswordRequester(this.context, this);
    requester.checkPwd(payPwd, listener);
  }

  public final void changePassword(final String newPwd, final String oldPwd, ApiListener listener) {
    requester = new PasswordRequester(this.context, this);
    requester.changePwd(newPwd, oldPwd, listener);
  }

  public final void verifyPwdViaModule(String paypwd, final ApiListener listener)
  {
    requester = new PasswordRequester(this.context, this);
    final PasswordRequester request = requester;

    // onStart is fired here because this path calls the wallet module directly instead of a
    // requester method.
    listener.onStart();

    PayPwdManager.getInstance().submitUnfreeze(paypwd, new CheckPwdCallback(request, listener));
  }

  public final void toggleNeedPwd(String pwd, boolean flag, ApiListener listener)
  {
    requester = new PasswordRequester(this.context, this);
    requester.setPayPwd(pwd, listener, flag);
  }
}
