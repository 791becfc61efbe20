package com.quararex.youni.receiver;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.quararex.sdw.woa.dualsim.DualSimManager;
import com.quararex.youni.AppContext;
import com.quararex.youni.stats.EventLogger;
import com.quararex.youni.modules.contact.ContactBackupRestore;
import com.quararex.youni.services.YouniService;
import com.quararex.youni.utils.ViewUtils;

import java.util.List;

public class BootReceiver extends BroadcastReceiver {
	public void onReceive(final Context context, final Intent intent) {
		
		ViewUtils.init();

		if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)
				|| intent.getAction().equals(Intent.ACTION_MEDIA_SCANNER_FINISHED)) {

			// 检查 com.quararex.youni.mms 服务是否已在运行
			boolean mmsappRunning = false;
			ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
	        final List<RunningServiceInfo> serviceList = am.getRunningServices(30); 
	        if(serviceList.size()>0)
	        {
	        	for (int i = 0; i < serviceList.size(); i++) {
	        		if (serviceList.get(i).service.getClassName().equals("com.quararex.youni.mms")) {
	        			mmsappRunning = true;
	        			break;
	        		}
	        	}
	        }
	        
	        if (!mmsappRunning)
	        {
		        final Context appContext = AppContext.getInstance();
				final DualSimManager dsm = DualSimManager.getInstance(appContext);
				if (dsm.isSupportedDualSim()) {
					String simStateStr = "sim1State: " + dsm.getSimStateForSlot(0) + ", "
							+ "sim2State: " + dsm.getSimStateForSlot(1);
					EventLogger.logEvent(appContext, "registe_information",
							"check_dsm", simStateStr + " 1");
				} else {
					TelephonyManager telmgr = (TelephonyManager) context
							.getSystemService(Context.TELEPHONY_SERVICE);
					int simState = telmgr.getSimState();
					String simStateStr = "simState: " + simState;
					EventLogger.logEvent(appContext, "registe_information",
							"check_dsm", simStateStr + " 1");

				}
				
				context.startService(new Intent(context, YouniService.class));
				
				ContactBackupRestore.backupContacts(context);
				
				AppContext.putPreference("boot_receiver_time", String.valueOf(System.currentTimeMillis()));
			}
		}
	}
}
