/*
 * Reads SIM and network details for each slot, and sends SMS, on two-slot phones by reaching
 * hidden platform APIs through reflection. Each getter looks up the static getFirst or
 * getSecondary method on TelephonyManager, picks one by subId, and invokes it to get a slot-bound
 * TelephonyManager. It then reads one value from that manager; any reflective failure is
 * swallowed, and the getter returns its starting null or -1. sendTextMessage instead fetches the
 * binder named isms or isms2 from ServiceManager and calls sendText on the ISms proxy by
 * reflection. The test methods probe whether those hidden members exist, and testDualSimApis
 * chains them, calling prepareDualSimApis only when all pass.
 */
package com.quararex.youni.dualsim.impl;

import android.app.PendingIntent;
import android.content.Context;
import android.os.IBinder;
import android.os.RemoteException;
import android.telephony.TelephonyManager;

import com.android.internal.telephony.ISms;
import com.quararex.youni.dualsim.DualSimApis;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Dual-SIM access for devices whose TelephonyManager has static getFirst and getSecondary methods,
 * and whose second slot has its own "isms2" SMS service. Slot ids are 0 and 1.
 */
public class DualSimApis_QUALCOMM_SAMSUNG
	implements DualSimApis {
	
	/**
	 * Set once by the constructor and read only for the default TELEPHONY_SERVICE lookups in
	 * several getters; no slot value is read through it.
	 */
	private Context context;
	public DualSimApis_QUALCOMM_SAMSUNG(Context context) {
		this.context = context;
	}
	
	@Override
	public String getSubscriberId(int subId) {
        // Stays null if any reflective step below fails, because every catch is empty, so a null
        // result covers both a failed lookup and a null value from the slot's manager.
        String subscriberId = null;
	    try {
            Class telephonyClass = Class.forName("android.telephony.TelephonyManager");
            try {
                // getFirst / getSecondary return the TelephonyManager bound to the given slot
                Method method_first = null;
                // The method is static, so invoke ignores the Class object passed as its receiver.
                if(subId == 0) method_first = telephonyClass.getDeclaredMethod("getFirst");
                else method_first = telephonyClass.getDeclaredMethod("getSecondary");
                // This lets the hidden method be called even if it is not public. Without it,
                // invoke could throw IllegalAccessException, and the result would silently stay
                // null.
                method_first.setAccessible(true);    
                // invoke returns Object, so the cast relies on the hidden accessor handing back a
                // TelephonyManager for the chosen slot.
                try {
                    TelephonyManager myTelephonyManager = (TelephonyManager)method_first.invoke(telephonyClass);
                    subscriberId = myTelephonyManager.getSubscriberId();
                } catch (IllegalArgumentException e) {
                } catch (IllegalAccessException e) {
                } catch (InvocationTargetException e) {
                }
            } catch (SecurityException e) {
            } catch (NoSuchMethodException e) {
            }        
        } catch (ClassNotFoundException e) {
        }        
        // Returns the value from the slot-bound manager, or the null it started with.
        return subscriberId;
	}

	@Override
	public int getSimState(int subId) {
		// -1 is the fallback when reflection fails; TelephonyManager's SIM state constants are not
		// negative, so callers can tell -1 from a real state.
		int simState = -1;
        try {
            Class telephonyClass = Class.forName("android.telephony.TelephonyManager");
            try {
                Method method_first = null;
                // Same slot choice as getSubscriberId: 0 selects getFirst, and every other value,
                // for example 1, 5 or -1, selects getSecondary, so subId has no range check.
                if(subId == 0) method_first = telephonyClass.getDeclaredMethod("getFirst");
                else method_first = telephonyClass.getDeclaredMethod("getSecondary");
                method_first.setAccessible(true);    
                try {
                    TelephonyManager myTelephonyManager = (TelephonyManager)method_first.invoke(telephonyClass);
                    // The state comes from the slot-bound manager, so it describes that slot's
                    // card rather than the default one.
                    simState = myTelephonyManager.getSimState();
                } catch (IllegalArgumentException e) {
                } catch (IllegalAccessException e) {
                } catch (InvocationTargetException e) {
                }
            } catch (SecurityException e) {
            } catch (NoSuchMethodException e) {
            }        
        } catch (ClassNotFoundException e) {
        }        
        return simState;
	}

	@Override
	public String getSimSerialNumber(int subId) {
		// This default-service TelephonyManager is never read. The value always comes from the
		// slot-specific instance below.
		TelephonyManager myTelephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		// Null until the slot-specific call below succeeds.
		String simSerialNumber = null;
	    try {
            Class telephonyClass = Class.forName("android.telephony.TelephonyManager");
            try {
                Method method_first = null;
                if(subId == 0) method_first = telephonyClass.getDeclaredMethod("getFirst");
                else method_first = telephonyClass.getDeclaredMethod("getSecondary");
                method_first.setAccessible(true);    
                try {
                    // Named with a 2 because myTelephonyManager already holds the default-service
                    // instance above.
                    TelephonyManager myTelephonyManager2 = (TelephonyManager)method_first.invoke(telephonyClass);
                    simSerialNumber = myTelephonyManager2.getSimSerialNumber();
                } catch (IllegalArgumentException e) {
                } catch (IllegalAccessException e) {
                } catch (InvocationTargetException e) {
                }
            } catch (SecurityException e) {
            } catch (NoSuchMethodException e) {
            }        
        } catch (ClassNotFoundException e) {
        }    
        return simSerialNumber;
	}

	@Override
	public String getNetworkOperator(int subId) {
		TelephonyManager myTelephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		// Null is returned when any reflective step fails.
		String networkOperator = null;
	    try {
            Class telephonyClass = Class.forName("android.telephony.TelephonyManager");
            try {
                Method method_first = null;
                if(subId == 0) method_first = telephonyClass.getDeclaredMethod("getFirst");
                else method_first = telephonyClass.getDeclaredMethod("getSecondary");
                method_first.setAccessible(true);    
                try {
                    TelephonyManager myTelephonyManager2 = (TelephonyManager)method_first.invoke(telephonyClass);
                    // getNetworkOperator gives the numeric MCC+MNC of the network that this slot
                    // is registered on.
                    networkOperator = myTelephonyManager2.getNetworkOperator();
                } catch (IllegalArgumentException e) {
                } catch (IllegalAccessException e) {
                } catch (InvocationTargetException e) {
                }
            } catch (SecurityException e) {
            } catch (NoSuchMethodException e) {
            }        
        } catch (ClassNotFoundException e) {
        }    
        return networkOperator;
	}

	@Override
	public String getNetworkOperatorName(int subId) {
		TelephonyManager myTelephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		// Null is returned when any reflective step fails.
		String networkOperatorName = null;
	    try {
            Class telephonyClass = Class.forName("android.telephony.TelephonyManager");
            try {
                Method method_first = null;
                if(subId == 0) method_first = telephonyClass.getDeclaredMethod("getFirst");
                else method_first = telephonyClass.getDeclaredMethod("getSecondary");
                method_first.setAccessible(true);    
                try {
                    TelephonyManager myTelephonyManager2 = (TelephonyManager)method_first.invoke(telephonyClass);
                    // The alphabetic name of the registered network for this slot, as opposed to
                    // the numeric code from getNetworkOperator.
                    networkOperatorName = myTelephonyManager2.getNetworkOperatorName();
                } catch (IllegalArgumentException e) {
                } catch (IllegalAccessException e) {
                } catch (InvocationTargetException e) {
                }
            } catch (SecurityException e) {
            } catch (NoSuchMethodException e) {
            }        
        } catch (ClassNotFoundException e) {
        }    
        return networkOperatorName;
	}

	@Override
	public int getNetworkType(int subId) {
		// -1 marks a failed lookup; TelephonyManager's network type constants start at 0 for
		// unknown, so -1 never matches a real type.
		int networkType = -1;
		TelephonyManager myTelephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
	    try {
            Class telephonyClass = Class.forName("android.telephony.TelephonyManager");
            try {
                Method method_first = null;
                if(subId == 0) method_first = telephonyClass.getDeclaredMethod("getFirst");
                else method_first = telephonyClass.getDeclaredMethod("getSecondary");
                method_first.setAccessible(true);    
                try {
                    TelephonyManager myTelephonyManager2 = (TelephonyManager)method_first.invoke(telephonyClass);
                    networkType = myTelephonyManager2.getNetworkType();
                } catch (IllegalArgumentException e) {
                } catch (IllegalAccessException e) {
                } catch (InvocationTargetException e) {
                }
            } catch (SecurityException e) {
            } catch (NoSuchMethodException e) {
            }        
        } catch (ClassNotFoundException e) {
        }    
        return networkType;
	}

	@Override
	public String getDeviceId(int subId) {
		TelephonyManager myTelephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		// Null is returned when any reflective step fails.
		String deviceId = null;
	    try {
            Class telephonyClass = Class.forName("android.telephony.TelephonyManager");
            try {
                Method method_first = null;
                if(subId == 0) method_first = telephonyClass.getDeclaredMethod("getFirst");
                else method_first = telephonyClass.getDeclaredMethod("getSecondary");
                method_first.setAccessible(true);    
                try {
                    TelephonyManager myTelephonyManager2 = (TelephonyManager)method_first.invoke(telephonyClass);
                    // Read from the slot-bound manager, so each slot reports its own device id
                    // through this call.
                    deviceId = myTelephonyManager2.getDeviceId();
                } catch (IllegalArgumentException e) {
                } catch (IllegalAccessException e) {
                } catch (InvocationTargetException e) {
                }
            } catch (SecurityException e) {
            } catch (NoSuchMethodException e) {
            }        
        } catch (ClassNotFoundException e) {
        }    
        return deviceId;
	}

	@Override
	public void sendTextMessage(String destinationAddress, String scAddress,
			String text, PendingIntent sentIntent, PendingIntent deliveryIntent, int subId) {
		// the second SIM slot has its own SMS service
		String iSMSName = "isms"; 
        // Example: subId 1 gives isms2; 0 and any other value stay on isms.
        if (subId == 1) iSMSName = "isms2"; 
    
        // If ServiceManager or getService cannot be reached, obj stays null.
        Object obj = null; 
        try { 
            // ServiceManager is not part of the SDK, so it is reached by name. getService is
            // static, so the Class object passed to invoke is ignored.
            Class SM = Class.forName("android.os.ServiceManager"); 
            try { 
                Method getService = SM.getDeclaredMethod("getService", String.class); 
                try { 
                    // getService returns null when no service is registered under that name, and
                    // the null check below treats that like a failed lookup.
                    obj = getService.invoke(SM, iSMSName); 
                } catch (IllegalArgumentException e) { 
                } catch (IllegalAccessException e) { 
                } catch (InvocationTargetException e) { 
                } 
            } catch (SecurityException e) { 
            } catch (NoSuchMethodException e) { 
            } 
    
        } catch (ClassNotFoundException e) { 
        } 
        
        // The binder is wrapped only when the lookup found a service; otherwise the failure is
        // reported through sentIntent.
        if (obj == null) {
            DualSimApis.notifySendFailure(sentIntent);
            return;
        }
        // asInterface wraps the raw binder in an ISms proxy; the cast relies on getService
        // returning a binder.
        ISms iSMS = ISms.Stub.asInterface((IBinder) obj); 
        try {
			// sendText is found by reflection on each call with this exact five-argument
			// signature, so a device whose ISms differs ends in the catch blocks below with a
			// failure report instead of an exception reaching the caller.
			ISms.class.getDeclaredMethod("sendText", String.class, String.class, String.class,
					PendingIntent.class, PendingIntent.class).invoke(iSMS, destinationAddress, scAddress, text,
					sentIntent, deliveryIntent);
		} catch (ReflectiveOperationException e) {
			// ReflectiveOperationException covers a missing method, blocked access and an
			// exception thrown inside sendText, which arrives wrapped as
			// InvocationTargetException, so each of these is reported through sentIntent.
			DualSimApis.notifySendFailure(sentIntent);
		}
		catch (NoSuchMethodError e) {
			// NoSuchMethodError is an Error, not an Exception, so it needs its own catch; this is
			// the only branch here that also logs a stack trace.
			e.printStackTrace();
			DualSimApis.notifySendFailure(sentIntent);
		}
	}

	@Override
	public String getLine1Number(int subId) {
		// Null is returned when any reflective step fails.
		String line1Number = null;
	    try {
            Class telephonyClass = Class.forName("android.telephony.TelephonyManager");
            try {
                Method method_first = null;
                if(subId == 0) method_first = telephonyClass.getDeclaredMethod("getFirst");
                else method_first = telephonyClass.getDeclaredMethod("getSecondary");
                method_first.setAccessible(true);    
                try {
                    TelephonyManager myTelephonyManager2 = (TelephonyManager)method_first.invoke(telephonyClass);
                    // getLine1Number can itself return null when no number is available for the
                    // line, so a null result does not by itself show that reflection failed.
                    line1Number = myTelephonyManager2.getLine1Number();
                } catch (IllegalArgumentException e) {
                } catch (IllegalAccessException e) {
                } catch (InvocationTargetException e) {
                }
            } catch (SecurityException e) {
            } catch (NoSuchMethodException e) {
            }        
        } catch (ClassNotFoundException e) {
        }    
        return line1Number;
	}

	@Override
	public boolean testPrerequist() {
		// Becomes true only when both lookups below succeed. Neither method is invoked, so this
		// checks that they exist, not how they behave.
		boolean flag = false;
		try
        {
            Class telephonyClass = Class.forName("android.telephony.TelephonyManager");
            try
            {
                // getDeclaredMethod sees only methods declared on TelephonyManager itself, so an
                // inherited getFirst would not count; if getFirst is missing, getSecondary is
                // never looked up.
                Method method_first = telephonyClass.getDeclaredMethod("getFirst");
                Method method_secondary = telephonyClass.getDeclaredMethod("getSecondary");
                flag = true;
            }
            catch(SecurityException securityexception) { } catch(NoSuchMethodException nosuchmethodexception) { }
        }
        catch(ClassNotFoundException classnotfoundexception) { }
        // False if the class or either accessor is missing.
        return flag;
	}

	@Override
	public boolean testSubscriberId() {
		// This and the other per-field checks below always pass. In testDualSimApis, only
		// testPrerequist and testSendTextMessage can fail.
		return true;
	}

	@Override
	public boolean testSimState() {
		return true;
	}

	@Override
	public boolean testSimSerialNumber() {
		return true;
	}

	@Override
	public boolean testNetworkOperator() {
		return true;
	}

	@Override
	public boolean tstNetworkOperatorName() {
		return true;
	}

	@Override
	public boolean testNetworkType() {
		return true;
	}

	@Override
	public boolean testDeviceId() {
		return true;
	}

	@Override
	public boolean testLine1Number() {
		return true;
	}

	@Override
	public boolean testSendTextMessage() {
		// Starts true and is cleared at the end unless both probes succeeded.
		boolean retValue = true;
        // Only the second slot's service is probed; the first slot's isms is not checked here.
        String iSMSName = "isms2";
        boolean flag2 = false;
        boolean flag1 = false;
        try
        {
            Class SM = Class.forName("android.os.ServiceManager");

            try
            {
                // The same static getService lookup as in sendTextMessage, written with explicit
                // array arguments.
                Method getService = SM.getDeclaredMethod("getService", new Class[] {java.lang.String.class});
                try
                {
                    Object obj = getService.invoke(SM, new Object[] {iSMSName});
                    // This flag means the getService call found a service named "isms2".
                    flag1 = obj != null;
                }
                catch(IllegalArgumentException illegalargumentexception)
                {
                }
                catch(IllegalAccessException illegalaccessexception)
                {
                }
                catch(InvocationTargetException invocationtargetexception)
                {
                }
            }
            catch(SecurityException securityexception)
            {
            }
            catch(NoSuchMethodException nosuchmethodexception)
            {
            }
        }
        catch(ClassNotFoundException classnotfoundexception)
        {
        }
        try
        {
            // ISms is loaded by name, so a missing class only leaves flag2 false through the empty
            // catch.
            Class classType = Class.forName("com.android.internal.telephony.ISms");
            try
            {
                // The parameter list must match the call in sendTextMessage exactly. Otherwise
                // that call hits NoSuchMethodError at runtime.
                Method sendText = classType.getDeclaredMethod("sendText", new Class[] {
                    java.lang.String.class, java.lang.String.class, java.lang.String.class, android.app.PendingIntent.class, android.app.PendingIntent.class
                }
                );
                // Set only after the exact signature was found; the Method object itself is not
                // used.
                flag2 = true;
            }
            catch(SecurityException securityexception1) { }
            catch(NoSuchMethodException nosuchmethodexception1) { }
        }
        catch(ClassNotFoundException classnotfoundexception1) { }
        // Both the service lookup and the method lookup have to succeed.
        if(!flag1 || !flag2) retValue = false;
        // Example: if isms2 is registered but sendText is missing, flag1 is true and flag2 is
        // false, so false is returned.
        return retValue;
	}

	@Override
	public boolean testDualSimApis() {
		// Stays false unless the count check at the end passes.
		boolean retValue = false;
        // Counts the checks that passed in the nested chain below, which stops at the first check
        // that fails.
        int count = 0;
        // If testPrerequist fails, count stays 0 and the result is false.
        if(testPrerequist())
        {
            if(testSubscriberId())
            {
                // Each passing check adds one: eight field checks plus the SMS check make 9. So
                // count reaches 9 only when every check passes.
                count++;
                if(testSimState())
                {
                    count++;
                    if(testSimSerialNumber())
                    {
                        count++;
                        if(testNetworkOperator())
                        {
                            count++;
                            if(tstNetworkOperatorName())
                            {
                                count++;
                                if(testNetworkType())
                                {
                                    count++;
                                    if(testDeviceId())
                                    {
                                        count++;
                                        if(testLine1Number())
                                        {
                                            count++;
                                            // The SMS probe is the ninth check and runs only after
                                            // all eight field checks have passed. Example: if it
                                            // fails, count stays at 8, below 9, so false is
                                            // returned and prepareDualSimApis is never called.
                                            if(testSendTextMessage())
                                                count++;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // all nine checks must pass
        if(count >= 9){
        	// Preparation runs only after a full pass, just before true is returned.
        	prepareDualSimApis();
        	retValue = true;
        }
        // True only when testPrerequist and all nine counted checks passed.
        return retValue;
	}

	@Override
	public void prepareDualSimApis() {
		
	}

	@Override
	public String getSimFieldName() {
		// This is the name of the column that holds the SIM slot value, as used by code that reads
		// this interface.
		return "phonetype";
	}

	@Override
	public int getFirstSlotSimId() {
		// These ids match the subId values the getters expect: 0 for getFirst and 1 for
		// getSecondary.
		return 0;
	}

	@Override
	public int getSecondSlotSimId() {
		// 1 matches the subId that selects getSecondary in the getters and isms2 in
		// sendTextMessage.
		return 1;
	}

	@Override
	public String getSimOperator(int subId) {
		// Null is returned when any reflective step fails.
		String simOperator = null;
		try
        {
            Class telephonyClass = Class.forName("android.telephony.TelephonyManager");
            try
            {
                Method method_first = null;
                if(subId == 0) method_first = telephonyClass.getDeclaredMethod("getFirst");
                else method_first = telephonyClass.getDeclaredMethod("getSecondary");
                method_first.setAccessible(true);

                try
                {
                	TelephonyManager myTelephonyManager = (TelephonyManager)method_first.invoke(telephonyClass);
                    // getSimOperator gives the MCC+MNC of the card's home operator, which can
                    // differ from getNetworkOperator while roaming.
                    simOperator = myTelephonyManager.getSimOperator();
                }
                catch(IllegalArgumentException e)
                {
                }
                catch(IllegalAccessException e)
                {
                }
                catch(InvocationTargetException e)
                {
                }

            }
            catch(SecurityException e)
            {
            }
            catch(NoSuchMethodException e)
            {
            }
        }
        catch(ClassNotFoundException e)
        {
        }
		return simOperator;
	}

	@Override
	public boolean needQuerySimIdSperately() {
		// Both slots are reached through static accessors, so no separate SIM id lookup is needed.
		return false;
	}

	@Override
	public String getSimOperatorName(int subId) {
		// Null is returned when any reflective step fails.
		String simOperatorName = null;
		try
        {
            Class telephonyClass = Class.forName("android.telephony.TelephonyManager");
            try
            {
                Method method_first = null;
                if(subId == 0) method_first = telephonyClass.getDeclaredMethod("getFirst");
                else method_first = telephonyClass.getDeclaredMethod("getSecondary");
                method_first.setAccessible(true);

                try
                {
                	TelephonyManager myTelephonyManager = (TelephonyManager)method_first.invoke(telephonyClass);
                    // The operator name stored for the card in this slot, taken from the
                    // slot-bound manager rather than the default one.
                    simOperatorName = myTelephonyManager.getSimOperatorName();
                }
                catch(IllegalArgumentException e)
                {
                }
                catch(IllegalAccessException e)
                {
                }
                catch(InvocationTargetException e)
                {
                }

            }
            catch(SecurityException e)
            {
            }
            catch(NoSuchMethodException e)
            {
            }
        }
        catch(ClassNotFoundException e)
        {
        }
		// Null if any reflective step failed or the slot's manager had no name to report.
		return simOperatorName;
	}
}
