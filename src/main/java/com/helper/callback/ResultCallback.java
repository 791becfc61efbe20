/*
 * Base for receivers of a request's outcome; every hook is empty until a subclass overrides it.
 */
package com.helper.callback;

//操作结果回调基类
public abstract class ResultCallback {

    protected String tag = "CallBack";

    public void onSuccess(String dataJson)
    {
    }

    public void onFailure()
    {
    }

    public void onTimeout()
    {
    }

    public void onUnknownError()
    {
    }

}
