/*
 * Shows a two-button alert with a fixed title, the given message resource, and onclicklistener
 * attached only to the negative button.
 */
package com.quararex.youni.wine.dialog;

import android.content.Context;

public final class AlertHelper
{

    public static void showAlert(Context context, int resourceId, android.content.DialogInterface.OnClickListener onclicklistener)
    {
        (new WineAlertDialog.Builder(context)).setTitle("提示").setMessageResId(resourceId).setNegativeButtonText("确定", onclicklistener).setPositiveButtonText("取消", null).create().show();
    }
}
