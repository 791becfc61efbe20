/*
 * Base for tasks that show a spinner dialog while working and then route a result map to a
 * ResultCallback. showProgress creates or reuses the one dialog field, and dispatchResult
 * dismisses and clears it on both branches, so a later call builds a new one.
 */
package com.helper.search;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.util.Log;

import com.helper.callback.ResultCallback;

import java.util.Map;

public abstract class DialogTaskBase {

    protected String tag = "Base";
    /**
     * Held between showProgress and dispatchResult; null means no dialog is open.
     */
    private ProgressDialog progressDialog = null;

    //显示等待框
    protected final void showProgress(Context context) {
        if (context != null) {
            try {
                // A Context that is not an Activity throws here and is only logged, so the task
                // proceeds without a dialog.
                Activity activity = (Activity) context;
                try {
                    if (progressDialog==null) {
                        progressDialog = new ProgressDialog(activity);
                        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    }
                    progressDialog.show();

                } catch (Exception ex) {
                    // Dropping a dialog that failed to show lets the next call build a fresh one.
                    progressDialog = null;
                    Log.e(tag, ex.getMessage());
                }
            } catch (Exception ex) {
                Log.e(tag, ex.getMessage());
            }
        }
    }

    //隐藏等待框
    private void dismissProgress() {
        try {
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        } catch (Exception ex) {
            Log.e(tag, ex.getMessage());
        }
    }


    //去处结果
    protected final void dispatchResult(Map<String, Object> retMap, ResultCallback callback) throws Exception {
        if (callback == null) {
            dismissProgress();
        } else {
            try {
                // The code is read through its text form, so the Integer these maps hold and a
                // numeric string parse alike.
                int rtn = Integer.parseInt(String.valueOf(retMap.get("return_code")));
                // Absent data becomes an empty string, so onSuccess never receives null.
                String stateData = (retMap.get("data") == null) ? "" : retMap.get("data").toString();

                switch (rtn) {
                    case -1://请求失败
                        callback.onFailure();
                        break;
                    case 0://成功
                        callback.onSuccess(stateData);
                        break;
                    case 2://软件超时
                        callback.onTimeout();
                        break;
                    case 3://其他返回码
                        callback.onSuccess(stateData);
                        break;
                    default://软件异常
                        callback.onUnknownError();
                        break;
                }
            } catch (Exception ex) {
                throw ex;
            } finally {
                // The dialog closes even when the callback throws; the exception then reaches the
                // caller.
                dismissProgress();
            }
        }
    }

}
