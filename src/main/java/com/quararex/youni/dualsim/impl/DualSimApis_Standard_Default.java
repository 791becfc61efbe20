/*
 * Implements DualSimApis on top of the platform's single-SIM services. Every query getter reads
 * the default TelephonyManager and ignores its slot argument, so both slots report the same
 * values. Sending is the one place the slot matters: sendTextMessage picks a binder service name
 * by slot, calls that service's sendText through reflection, and falls back to the default
 * SmsManager when the service or method cannot be found. The capability probes report false,
 * except testDualSimApis, and both slot id getters return 0.
 */
package com.quararex.youni.dualsim.impl;

import android.app.PendingIntent;
import android.content.Context;
import android.os.IBinder;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import com.android.internal.telephony.ISms;
import com.quararex.youni.dualsim.DualSimApis;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class DualSimApis_Standard_Default implements DualSimApis {
	
	/**
	 * Used for system service lookups and, when sending, for the application's package name.
	 */
	private  Context context;
	
	public DualSimApis_Standard_Default(Context context)
	{
		this.context =context; 
	}

	@Override
	public String getSubscriberId(int sim_id) {
		// The manager is fetched on each call and never cached. sim_id is unused, so every slot
		// gets the device's default subscriber id.
		TelephonyManager mTelephonyManager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		return mTelephonyManager.getSubscriberId();
	}

	@Override
	public int  getSimState(int sim_id) {
		TelephonyManager mTelephonyManager = (TelephonyManager) context
		.getSystemService(Context.TELEPHONY_SERVICE);
		return mTelephonyManager.getSimState();
	}

	
	@Override
	public String getSimSerialNumber(int sim_id) {
		TelephonyManager mTelephonyManager = (TelephonyManager) context
		.getSystemService(Context.TELEPHONY_SERVICE);
		return mTelephonyManager.getSimSerialNumber();
	}

	@Override
	public String getNetworkOperator(int sim_id) {
		TelephonyManager mTelephonyManager = (TelephonyManager) context
		.getSystemService(Context.TELEPHONY_SERVICE);
		return mTelephonyManager.getNetworkOperator();
	}

	@Override
	public String getNetworkOperatorName(int sim_id) {
		TelephonyManager mTelephonyManager = (TelephonyManager) context
		.getSystemService(Context.TELEPHONY_SERVICE);
		return mTelephonyManager.getNetworkOperatorName();
	}

	
	@Override
	public int getNetworkType(int sim_id) {
		TelephonyManager mTelephonyManager = (TelephonyManager) context
		.getSystemService(Context.TELEPHONY_SERVICE);
		return mTelephonyManager.getNetworkType();
	}

	@Override
	public String getDeviceId(int sim_id) {
		TelephonyManager mTelephonyManager = (TelephonyManager) context
		.getSystemService(Context.TELEPHONY_SERVICE);
		return mTelephonyManager.getDeviceId();
	}

	@Override
	public String getLine1Number(int sim_id) {
		TelephonyManager mTelephonyManager = (TelephonyManager) context
		.getSystemService(Context.TELEPHONY_SERVICE);
		return mTelephonyManager.getLine1Number();
	}

	@Override
	public void sendTextMessage(String destinationAddress, String scAddress,String text,
			PendingIntent sentIntent, PendingIntent deliveryIntent, int sim_id) {
		//这里区分sim1与sim2
		String isms_name = "isms";
		// Slot 1 maps to "isms2". Any other value, including 0 or a negative id, uses "isms".
		if(sim_id ==1)//第二卡
			isms_name = "isms2";
		
		java.lang.Class ServiceManager;
		Object smsService = null;
		// ServiceManager is a hidden class, so it is reached through reflection. Every lookup
		// failure is swallowed without logging, which leaves smsService null.
		try {
			ServiceManager = Class.forName("android.os.ServiceManager");
			try {
			    Method getService = ServiceManager.getDeclaredMethod("getService", java.lang.String.class);
			    try {
			        smsService = getService.invoke(ServiceManager, isms_name);
			    } catch (IllegalArgumentException e) {
			    } catch (IllegalAccessException e) {
			    } catch (InvocationTargetException e) {
			    }
			} catch (SecurityException e) {
			} catch (NoSuchMethodException e) {
			}
		} catch (ClassNotFoundException e) {
		}
		// Sent as the first sendText argument, ahead of the message fields, to name the calling
		// package to the service.
		String package_name = context.getApplicationContext().getPackageName();
		// If the lookup above failed, the interface wrapper gets a null binder and the default
		// SmsManager sends instead.
		ISms iSms = ISms.Stub.asInterface((IBinder) smsService);//iSms接口里就是android源码中的ISms
		if (iSms == null) {
			SmsManager.getDefault().sendTextMessage(destinationAddress, scAddress, text, sentIntent, deliveryIntent);
			return;
		}
		Class ISmsClass = null;
		try {
		    // The interface class is resolved by name so that sendText can be looked up with an
		    // explicit parameter list: four Strings, then two PendingIntents.
		    ISmsClass = Class.forName("com.android.internal.telephony.ISms");
		    Method ISms_SendText = null;
		    try {
		        // Exact parameter list matters: a platform whose ISms.sendText has a different
		        // signature throws NoSuchMethodException, and the message goes through SmsManager.
		        ISms_SendText = ISmsClass.getDeclaredMethod("sendText",java.lang.String.class,java.lang.String.class,
		    			java.lang.String.class,java.lang.String.class,
		    			PendingIntent.class,PendingIntent.class
		    			);
		        try {
					// Failures inside the remote call arrive as InvocationTargetException; they are
					// logged and reported through sentIntent as a generic failure.
					ISms_SendText.invoke(iSms, package_name,destinationAddress,scAddress,text,sentIntent,deliveryIntent);
				} catch (IllegalArgumentException e) {
					// Unlike the lookup failures above, invocation failures are printed before the
					// sender is notified.
					e.printStackTrace();
					DualSimApis.notifySendFailure(sentIntent);
				} catch (IllegalAccessException e) {
					e.printStackTrace();
					DualSimApis.notifySendFailure(sentIntent);
				} catch (InvocationTargetException e) {
					e.printStackTrace();
					DualSimApis.notifySendFailure(sentIntent);
				}
		    } catch (SecurityException e) {
		        // Without permission to reflect on the method, no send is attempted and only
		        // sentIntent is notified.
		        DualSimApis.notifySendFailure(sentIntent);
		    } catch (NoSuchMethodException e) {
		        // This platform's ISms has no such sendText: the default SmsManager sends instead.
		        SmsManager.getDefault().sendTextMessage(destinationAddress, scAddress, text, sentIntent, deliveryIntent);
		    }
		} catch (ClassNotFoundException e) {
			// Reached only if the ISms class cannot be loaded by name. Here, too, nothing is sent.
			DualSimApis.notifySendFailure(sentIntent);
		}
	}

	@Override
	public boolean testPrerequist() {
		// This probe and the other test* probes here all report false, except testDualSimApis.
		return false;
	}

	@Override
	public boolean testSubscriberId() {
		return false;
	}

	@Override
	public boolean testSimState() {
		return false;
	}
	
	@Override
	public boolean testSimSerialNumber()
	{
		return false;
	}

	@Override
	public boolean testNetworkOperator() {
		return false;
	}

	@Override
	public boolean tstNetworkOperatorName() {
		return false;
	}

	@Override
	public boolean testNetworkType() {
		return false;
	}

	@Override
	public boolean testDeviceId() {
		return false;
	}

	@Override
	public boolean testLine1Number() {
		return false;
	}

	@Override
	public boolean testDualSimApis() {
		// prepareDualSimApis does nothing here, so this returns true without any setup.
		this.prepareDualSimApis();
		return true;
	}

	@Override
	public boolean testSendTextMessage() {
		return false;
	}

	@Override
	public void prepareDualSimApis() {
	}

	@Override
	public String getSimFieldName() {
		return "sim_id";
	}

	@Override
	public int getFirstSlotSimId() {
		// Both slot ids are 0. A caller that passes either one to sendTextMessage gets "isms",
		// because only 1 selects "isms2".
		return 0;
	}

	@Override
	public int getSecondSlotSimId() {
		return 0;
	}

	@Override
	public boolean needQuerySimIdSperately() {
		// False, so callers are not told to look up sim ids separately.
		return false;
	}

	@Override
	public String getSimOperator(int simId) {
		// simId is ignored, as in the other getters, and the default SIM's operator is returned.
		TelephonyManager mTelephonyManager = (TelephonyManager) context
		.getSystemService(Context.TELEPHONY_SERVICE);
		return mTelephonyManager.getSimOperator();
	}

	@Override
	public String getSimOperatorName(int simId) {
		TelephonyManager mTelephonyManager = (TelephonyManager) context
		.getSystemService(Context.TELEPHONY_SERVICE);
		return mTelephonyManager.getSimOperatorName();
	}

}
