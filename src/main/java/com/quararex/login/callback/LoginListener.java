/*
 * Lifecycle callbacks for one login: start, result with session and names, cancel, finish.
 */
package com.quararex.login.callback;

public interface LoginListener
{
  public  void onStart();

  public void onResult(int resultCode, String session, String nameList);

  public void onCancel();

  public void onFinish();
}
