/*
 * An activity with no title bar that shows the dialog chosen by the notification's "style" extra
 * and finishes on every path. Style 1 offers the free Wi-Fi: accept starts the trial through the
 * WifiAccessManager singleton, and cancel stamps today so no further prompt appears. Style 2
 * offers to install the downloaded package through the same singleton. Any other style finishes at
 * once without showing anything.
 */
package com.quararex.youni.modules.wifi;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Window;

import com.quararex.youni.stats.EventLogger;
import com.quararex.youni.wine.dialog.WineAlertDialog;

public class WkAccessDialog extends FragmentActivity {
	private int dialogStyle;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        Intent intent = getIntent();
        // Defaults to 1, the connection prompt, when the extra is missing.
        dialogStyle = intent.getIntExtra("style", 1);
        
        if (dialogStyle == 1) {
        	//弹出可接入热点提示框
        	EventLogger.logEvent(this, "wk_show_dialog_1", null);
        	
        	WineAlertDialog.Builder builder = new WineAlertDialog.Builder(this);
        	getResources();
        	builder.setTitle("\u63d0\u793a");
        	builder.setMessage("\u68c0\u6d4b\u5230\u4e00\u4e2a\u53ef\u63a5\u5165\u7684\u514d\u8d39Wi-Fi");
        	builder.setNegativeButtonText("\u53d6\u6d88", new DialogInterface.OnClickListener() {
        			@Override
        			public final void onClick(DialogInterface dialog, int which) {
        				//记录今日已提示
        		     	WifiAccessManager.getInstance(getApplicationContext()).recordDailyCheck();
        		     	EventLogger.logEvent(getApplicationContext(), "wk_dialog_1_cancel", null);
        		     	dialog.dismiss();
        		     	finish();
        			}
        	}).setPositiveButtonText("\u514d\u8d39\u8fde\u63a5", new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface dialog, int which) {
					//自动连接免费热点
					WifiAccessManager.getInstance(getApplicationContext()).startAutoConnect();
					EventLogger.logEvent(getApplicationContext(), "wk_dialog_1_ok", null);
					dialog.dismiss();
					finish();
				}
        	});
        	Dialog dialog = builder.create();
        	// Back or an outside tap closes the dialog and the activity without logging or
        	// stamping the date.
        	dialog.setOnCancelListener(new DialogInterface.OnCancelListener () {
				@Override
				public final void onCancel(DialogInterface dialog) {
					dialog.dismiss();
					finish();
				}
        	});
        	dialog.show();
        } else if (dialogStyle == 2) {
        	//弹出安装应用提示框
        	EventLogger.logEvent(this, "wk_show_dialog_2", null);
        	
        	WineAlertDialog.Builder builder = new WineAlertDialog.Builder(this);
        	getResources();
        	builder.setTitle("\u63d0\u793a");
        	builder.setMessage("\u5b89\u88c5Wi-Fi\u4e07\u80fd\u94a5\u5319\u53ef\u7ee7\u7eed\u8fde\u63a5\u66f4\u591a\u514d\u8d39Wi-Fi");
        	builder.setNegativeButtonText("\u53d6\u6d88", new DialogInterface.OnClickListener() {
        			@Override
        			public final void onClick(DialogInterface dialog, int which) {
        				EventLogger.logEvent(getApplicationContext(), "wk_dialog_2_cancel", null);
        				dialog.dismiss();
        				finish();
        			}
        	}).setPositiveButtonText("\u514d\u6d41\u91cf\u5b89\u88c5", new DialogInterface.OnClickListener() {
        		@Override
				public final void onClick(DialogInterface dialog, int which) {
					//记录事件并安装应用
        			EventLogger.logEvent(getApplicationContext(), "wk_dialog_2_ok", null);
        			// Does nothing if the singleton has no download path, for example after
        			// release() or after the process restarted since the download.
        			WifiAccessManager.getInstance(getApplicationContext()).installDownloadedApk();
					dialog.dismiss();
					finish();
				}
        	});
        	Dialog dialog = builder.create();
        	dialog.setOnCancelListener(new DialogInterface.OnCancelListener () {
				@Override
				public final void onCancel(DialogInterface dialog) {
					dialog.dismiss();
					finish();
				}
        	});
        	dialog.show();
        } else {
        	// Unknown styles end the activity straight away so it never sits on screen without a
        	// dialog.
        	finish();
        }
    }
}
