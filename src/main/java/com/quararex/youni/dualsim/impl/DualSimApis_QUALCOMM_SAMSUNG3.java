/*
 * Implements DualSimApis for a device whose TelephonyManager declares getFirst and getSecondary,
 * which are reached only through reflection. Each getter picks one of those methods from simId,
 * invokes it to get a per-slot TelephonyManager, and reads the requested value from that manager.
 * Reflection failures become null for strings and -1 for ints. SMS sending does not use those
 * managers: it looks up the ServiceManager binder named "isms" or "isms2" and calls ISms.sendText
 * reflectively. testDualSimApis chains testPrerequist, eight per-field tests and
 * testSendTextMessage, and calls prepareDualSimApis only when all of them pass.
 */
package com.quararex.youni.dualsim.impl;

import android.app.PendingIntent;
import android.content.Context;
import android.os.IBinder;
import android.telephony.TelephonyManager;

import com.android.internal.telephony.ISms;
import com.quararex.youni.dualsim.DualSimApis;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class DualSimApis_QUALCOMM_SAMSUNG3 implements DualSimApis {
    /**
     * Supplies the application package name passed to every sendText call, and the system
     * TelephonyManager fetched in several getters.
     */
    private Context context;

    public DualSimApis_QUALCOMM_SAMSUNG3(Context context){
        this.context = context;
    }

    @Override
    public boolean testPrerequist() {
        try {
            // Both getFirst and getSecondary must be declared on TelephonyManager itself with no
            // parameters, because getDeclaredMethod ignores inherited methods. Their return type
            // and whether they are static are not checked here. Any of the three caught exceptions
            // makes the prerequisite fail.
            Class<?> telephonyCls = Class.forName("android.telephony.TelephonyManager");
            @SuppressWarnings("unused")
            Method method = telephonyCls.getDeclaredMethod("getFirst");
            method = telephonyCls.getDeclaredMethod("getSecondary");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        } catch (SecurityException e) {
            return false;
        } catch (NoSuchMethodException e) {
            return false;
        }
    }

    /**
     * This test and the seven after it return true unconditionally. In testDualSimApis, only
     * testPrerequist and testSendTextMessage can therefore stop the chain.
     */
    @Override
    public boolean testSubscriberId() {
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

    /**
     * Passes only if both checks succeed: the "isms2" service lookup runs without a reflection
     * exception and returns a binder, and ISms declares sendText with four String parameters followed by two
     * PendingIntents.
     */
    @Override
    public boolean testSendTextMessage() {
        boolean result = true;
        boolean isIsms2ServiceOk = false;
        boolean isSendTextOk = false;

        // Test isms2
        try {
            // getService is resolved with a single String parameter. It is invoked with the class
            // object as receiver, which reflection ignores when the method is static.
            Class<?> serviceManagerClass = Class.forName("android.os.ServiceManager");
            @SuppressWarnings("unused")
            Method methodGetService = null;
            methodGetService = serviceManagerClass.getDeclaredMethod("getService", String.class);

            @SuppressWarnings("unused")
            Object obj=null;
            // The lookup must run without an exception and return a binder. A null binder for
            // "isms2" leaves isIsms2ServiceOk false.
            obj = methodGetService.invoke(serviceManagerClass, "isms2");
            isIsms2ServiceOk = obj != null;
        }
        catch(ClassNotFoundException e) {
        }
        catch(SecurityException e) {
        }
        catch(NoSuchMethodException e) {
        }
        catch(InvocationTargetException e) {
        }
        catch(IllegalAccessException e) {
        }
        catch(IllegalArgumentException e) {
        }

        // Test sendText
        try {
            // Only the signature is checked and sendText is never called here. An ISms whose
            // sendText takes a different parameter list fails this test even when the "isms2"
            // binder exists.
            Class<?> isms2Class = Class.forName("com.android.internal.telephony.ISms");

            @SuppressWarnings("unused")
            Method methodSendText = isms2Class.getDeclaredMethod("sendText",
                    new Class<?>[] {String.class, String.class, String.class, String.class, PendingIntent.class, PendingIntent.class});
            isSendTextOk = true;
        } catch (ClassNotFoundException e) {
        } catch (SecurityException e) {
        } catch (NoSuchMethodException e) {
        }

        // Worked case: the binder is found but the signature is missing. That gives
        // isIsms2ServiceOk true and isSendTextOk false, so the method returns false.
        if (!isIsms2ServiceOk || !isSendTextOk) {
            result = false;
        }

        return result;
    }

    @Override
    public boolean testDualSimApis() {
        boolean isSuccess = false;
        // Counts passed feature tests. The nesting stops at the first failure and testPrerequist
        // is not counted, so the count can only reach 9 when all nine feature tests pass.
        int goodFuncNum = 0;
        if (testPrerequist()) {
            if (testSubscriberId()) {
                goodFuncNum++;
                if (testSimState()) {
                    goodFuncNum++;
                    if (testSimSerialNumber()) {
                        goodFuncNum++;
                        if (testNetworkOperator()) {
                            goodFuncNum++;
                            if (tstNetworkOperatorName()) {
                                goodFuncNum++;
                                if (testNetworkType()) {
                                    goodFuncNum++;
                                    if (testDeviceId()) {
                                        goodFuncNum++;
                                        if (testLine1Number()) {
                                            goodFuncNum++;
                                            if (testSendTextMessage()) {
                                                goodFuncNum++;
                                                // With every test passing, the nine increments give
                                                // 9 and this branch runs. If testSendTextMessage
                                                // fails, the count stops at 8 inside an if that was
                                                // never entered, so isSuccess stays false.
                                                if (goodFuncNum >= 9) {
                                                    // prepareDualSimApis runs before success is
                                                    // reported, so it runs once for every successful
                                                    // testDualSimApis call.
                                                    prepareDualSimApis();
                                                    isSuccess = true;
                                                }
                                            }

                                        }
                                    }

                                }
                            }
                        }
                    }
                }
            }
        }

        return isSuccess;
    }

    /**
     * Empty in this implementation. testDualSimApis still calls it after all tests pass, so adding
     * setup here changes what a successful test does.
     */
    @Override
    public void prepareDualSimApis() {
    }

    @Override
    public String getSubscriberId(int simId){
        Class<?> telephonyCls;
        Method methodObject = null;
        Object obj = null;
        try {
            telephonyCls = Class.forName("android.telephony.TelephonyManager");
            try {
                // simId 0 selects getFirst and any other value selects getSecondary, including
                // negative or out-of-range ids. No invalid-slot error is raised.
                if(simId==0)
                    methodObject = telephonyCls.getDeclaredMethod("getFirst");
                else
                    methodObject = telephonyCls.getDeclaredMethod("getSecondary");
                  // setAccessible lets the invocation proceed even when the declared method is not
                  // public.
                  methodObject.setAccessible(true);
                try {
                    // The class object is passed as receiver, which is ignored when the method is
                    // static. If the method is an instance method, invoke throws
                    // IllegalArgumentException, and the catch below turns that into null.
                    TelephonyManager tm = (TelephonyManager)methodObject.invoke(telephonyCls);
                    obj = tm.getSubscriberId();
                } catch (IllegalArgumentException e) {
                    // Every reflection failure in this method maps to null, the same value
                    // getSubscriberId itself gives when no subscriber id is available, so callers
                    // cannot tell the two cases apart.
                    return null;
                } catch (IllegalAccessException e) {
                    return null;
                 } catch (InvocationTargetException e) {
                    return null;
                }
            } catch (SecurityException e) {
                return null;
            } catch (NoSuchMethodException e) {
                return null;
            }
        } catch (ClassNotFoundException e) {
            return null;
        }
        return (String)obj;
    }

    @Override
    public int getSimState(int simId) {
        Class<?> telephonyCls;
        Method methodObject = null;
        Object methodObj = null;
        try {
            // Follows the same lookup and slot rule as getSubscriberId, but failures are reported
            // as -1 instead of null.
            telephonyCls = Class.forName("android.telephony.TelephonyManager");
            try {
                if(simId==0)
                    methodObject = telephonyCls.getDeclaredMethod("getFirst");
                else
                    methodObject = telephonyCls.getDeclaredMethod("getSecondary");
                  methodObject.setAccessible(true);
                try {
                    TelephonyManager tm = (TelephonyManager)methodObject.invoke(telephonyCls);
                    methodObj = tm.getSimState();
                } catch (IllegalArgumentException e) {
                    // -1 marks a reflection failure. It lies outside the TelephonyManager
                    // SIM_STATE constants, which start at 0 for unknown.
                    return -1;
                } catch (IllegalAccessException e) {
                    return -1;
                 } catch (InvocationTargetException e) {
                    return -1;
                }
            } catch (SecurityException e) {
                return -1;
            } catch (NoSuchMethodException e) {
                return -1;
            }
        } catch (ClassNotFoundException e) {
            return -1;
        }
        // getSimState returned an int that was boxed into methodObj, and this cast unboxes it.
        return (int)methodObj;
    }

    @Override
    public String getSimSerialNumber(int simId) {
        Class<?> telephonyCls;
        Method methodObject = null;
        Object obj = null;

        TelephonyManager mTelephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        try {
            telephonyCls = Class.forName("android.telephony.TelephonyManager");
            try {
                if(simId==0)
                    methodObject = telephonyCls.getDeclaredMethod("getFirst");
                else
                    methodObject = telephonyCls.getDeclaredMethod("getSecondary");
                methodObject.setAccessible(true);
                try {
                    TelephonyManager tm = (TelephonyManager)methodObject.invoke(telephonyCls);
                    // The serial number comes from the slot manager chosen by simId, not from the
                    // system TelephonyManager fetched at the top of the method.
                    obj = tm.getSimSerialNumber();
                } catch (IllegalArgumentException e) {
                    return null;
                } catch (IllegalAccessException e) {
                    return null;
                 } catch (InvocationTargetException e) {
                    return null;
                }
            } catch (SecurityException e) {
                return null;
            } catch (NoSuchMethodException e) {
                return null;
            }
        } catch (ClassNotFoundException e) {
            return null;
        }
        return (String)obj;
    }

    @Override
    public String getNetworkOperator(int simId) {
        Class<?> telephonyCls;
        Method methodObject = null;
        Object methodObj = null;
        TelephonyManager mTelephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        try {
            telephonyCls = Class.forName("android.telephony.TelephonyManager");
            try {
                if(simId==0)
                    methodObject = telephonyCls.getDeclaredMethod("getFirst");
                else
                    methodObject = telephonyCls.getDeclaredMethod("getSecondary");
                methodObject.setAccessible(true);
                try {
                    TelephonyManager tm = (TelephonyManager)methodObject.invoke(telephonyCls);
                    // Reads the operator code of the network the selected slot is registered on,
                    // as reported by that slot's manager.
                    methodObj = tm.getNetworkOperator();
                } catch (IllegalArgumentException e) {
                    return null;
                } catch (IllegalAccessException e) {
                    return null;
                 } catch (InvocationTargetException e) {
                    return null;
                }
            } catch (SecurityException e) {
                return null;
            } catch (NoSuchMethodException e) {
                return null;
            }
        } catch (ClassNotFoundException e) {
            return null;
        }
        // null here means either a reflection failure above or a null operator reported by the
        // slot manager.
        return (String)methodObj;
    }

    @Override
    public String getNetworkOperatorName(int simId) {
        Class<?> telephonyCls;
        Method methodObject = null;
        Object methodObj = null;

        TelephonyManager mTelephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        try {
            telephonyCls = Class.forName("android.telephony.TelephonyManager");
            try {
                if(simId==0)
                    methodObject = telephonyCls.getDeclaredMethod("getFirst");
                else
                    methodObject = telephonyCls.getDeclaredMethod("getSecondary");

                methodObject.setAccessible(true);
                try {
                    TelephonyManager tm = (TelephonyManager)methodObject.invoke(telephonyCls);
                    // Reads the network operator name from the slot manager. Failures map to null
                    // exactly as in getNetworkOperator.
                    methodObj = tm.getNetworkOperatorName();
                } catch (IllegalArgumentException e) {
                    return null;
                } catch (IllegalAccessException e) {
                    return null;
                 } catch (InvocationTargetException e) {
                    return null;
                }
            } catch (SecurityException e) {
                return null;
            } catch (NoSuchMethodException e) {
                return null;
            }
        } catch (ClassNotFoundException e) {
            return null;
        }
        return (String)methodObj;
    }

    @Override
    public int getNetworkType(int simId) {
        Class<?> telephonyCls;
        Method methodObject = null;
        Object methodObj = null;

        TelephonyManager mTelephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        try {
            telephonyCls = Class.forName("android.telephony.TelephonyManager");
            try {
                if(simId==0)
                    methodObject = telephonyCls.getDeclaredMethod("getFirst");
                else
                    methodObject = telephonyCls.getDeclaredMethod("getSecondary");
                methodObject.setAccessible(true);
                try {
                    TelephonyManager tm = (TelephonyManager)methodObject.invoke(telephonyCls);
                    methodObj = tm.getNetworkType();
                } catch (IllegalArgumentException e) {
                    // -1 signals a reflection failure. The TelephonyManager network type constants
                    // are non-negative, with 0 meaning unknown, so -1 cannot be mistaken for a
                    // real type.
                    return -1;
                } catch (IllegalAccessException e) {
                    return -1;
                 } catch (InvocationTargetException e) {
                    return -1;
                }
            } catch (SecurityException e) {
                return -1;
            } catch (NoSuchMethodException e) {
                return -1;
            }
        } catch (ClassNotFoundException e) {
            return -1;
        }
        return (int)methodObj;
    }

    @Override
    public String getDeviceId(int simId) {
        Class<?> telephonyCls;
        Method methodObject = null;
        Object obj = null;

        TelephonyManager mTelephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        try {
            telephonyCls = Class.forName("android.telephony.TelephonyManager");
            try {
                if(simId==0)
                    methodObject = telephonyCls.getDeclaredMethod("getFirst");
                else
                    methodObject = telephonyCls.getDeclaredMethod("getSecondary");
                methodObject.setAccessible(true);
                try {
                    TelephonyManager tm = (TelephonyManager)methodObject.invoke(telephonyCls);
                    // The device id is read from the slot manager chosen by simId, not from the
                    // system TelephonyManager obtained above.
                    obj = tm.getDeviceId();
                } catch (IllegalArgumentException e) {
                    return null;
                } catch (IllegalAccessException e) {
                    return null;
                 } catch (InvocationTargetException e) {
                    return null;
                }
            } catch (SecurityException e) {
                return null;
            } catch (NoSuchMethodException e) {
                return null;
            }
        } catch (ClassNotFoundException e) {
            return null;
        }
        return (String)obj;
    }

    /**
     * The slot mapping here is the reverse of the getters. Only simId 1 uses "isms2", and every
     * other value, including out-of-range ids, uses "isms". Nothing is returned and failures are
     * reported through sentIntent, so callers learn the outcome only through sentIntent and deliveryIntent.
     */
    @Override
    public void sendTextMessage(String destinationAddress,
            String scAddress, String text, PendingIntent sentIntent,
            PendingIntent deliveryIntent, int simId) {
        String serviceName;
        // For ids 0 and 1 this matches the getters: 0 uses getFirst and "isms", and 1 uses
        // getSecondary and "isms2". An id such as 2 goes to getSecondary in the getters but to
        // "isms" here.
        if (simId == 1) {
            serviceName = "isms2";
        } else {
            serviceName = "isms";
        }
        Class<?> serviceManagerClass;
        Method methodGetService = null;
        Object obj = null;
        // Every reflection failure in this block is swallowed and leaves obj null. The null check
        // after asInterface then turns that into a send failure.
        try {
            serviceManagerClass = Class.forName("android.os.ServiceManager");
            try {
                methodGetService = serviceManagerClass.getDeclaredMethod("getService", new Class<?>[] { String.class });
                try {
                    obj = methodGetService.invoke(serviceManagerClass, serviceName);
                } catch (IllegalArgumentException e1) {
                } catch (IllegalAccessException e1) {
                } catch (InvocationTargetException e1) {
                }
            } catch (SecurityException e1) {
            } catch (NoSuchMethodException e1) {
            }
        } catch (ClassNotFoundException e1) {
        }

        // The application's package name is passed as the first String argument of sendText, ahead
        // of the destination address.
        final String callingPackage = context.getApplicationContext().getPackageName();
        // asInterface returns null for a null binder. A missing service or a failed lookup
        // therefore ends at notifySendFailure without throwing.
        ISms isms = ISms.Stub.asInterface((IBinder) obj);
        if (isms == null) {
            DualSimApis.notifySendFailure(sentIntent);
            return ;
        }
        try {
            // sendText is resolved by name and by the exact six-parameter list. On a device with a
            // different signature this throws NoSuchMethodException, which is reported through
            // sentIntent.
            Class<?> isms2Class = Class.forName("com.android.internal.telephony.ISms");

            Method methodSendText = isms2Class.getDeclaredMethod("sendText",
                    new Class<?>[] { String.class, String.class, String.class, String.class, PendingIntent.class, PendingIntent.class });
            try {
                // An exception thrown inside sendText arrives wrapped as
                // InvocationTargetException. It is printed and then reported through sentIntent.
                methodSendText.invoke(isms, callingPackage, destinationAddress, scAddress, text, sentIntent, deliveryIntent);

            } catch (IllegalArgumentException e) {
                e.printStackTrace();
                DualSimApis.notifySendFailure(sentIntent);
                return ;
            } catch (IllegalAccessException e) {
                e.printStackTrace();
                DualSimApis.notifySendFailure(sentIntent);
                return ;
            } catch (InvocationTargetException e) {
                e.printStackTrace();
                DualSimApis.notifySendFailure(sentIntent);
                return ;
            }
        } catch (ClassNotFoundException e) {
            // Unlike the invocation errors above, lookup failures are reported through sentIntent
            // without printing a stack trace.
            DualSimApis.notifySendFailure(sentIntent);
            return ;
        } catch (SecurityException e) {
            DualSimApis.notifySendFailure(sentIntent);
            return ;
        } catch (NoSuchMethodException e) {
            DualSimApis.notifySendFailure(sentIntent);
            return ;
        }
    }

    @Override
    public String getLine1Number(int simId) {
        Class<?> telephonyCls;
        Method methodObject = null;
        Object obj = null;

        try {
            telephonyCls = Class.forName("android.telephony.TelephonyManager");
            try {
                if(simId==0)
                    methodObject = telephonyCls.getDeclaredMethod("getFirst");
                else
                    methodObject = telephonyCls.getDeclaredMethod("getSecondary");
                methodObject.setAccessible(true);
                try {
                    TelephonyManager tm = (TelephonyManager)methodObject.invoke(telephonyCls);
                    // Uses the same slot selection and error mapping as the other string getters.
                    // A null number from the slot manager is passed through unchanged.
                    obj = tm.getLine1Number();
                } catch (IllegalArgumentException e) {
                    return null;
                } catch (IllegalAccessException e) {
                    return null;
                 } catch (InvocationTargetException e) {
                    return null;
                }
            } catch (SecurityException e) {
                return null;
            } catch (NoSuchMethodException e) {
                return null;
            }
        } catch (ClassNotFoundException e) {
            return null;
        }
        return (String)obj;

    }

	@Override
	public String getSimFieldName() {
		// Returns a fixed string that does not depend on simId or on device state.
		return "phonetype";
	}


	@Override
	public boolean needQuerySimIdSperately() {
		return false;
	}

 @Override
    public int getFirstSlotSimId() {
        // 0 and 1 are the simId values the getters map to getFirst and getSecondary, and that
        // sendTextMessage maps to "isms" and "isms2".
        return 0;
    }

    @Override
    public int getSecondSlotSimId() {
        return 1;
    }

	@Override
	public String getSimOperator(int simId) {
        Class<?> telephonyCls;
        Method methodObject = null;
        Object obj = null;
        try {
            telephonyCls = Class.forName("android.telephony.TelephonyManager");
            try {
                if(simId==0)
                    methodObject = telephonyCls.getDeclaredMethod("getFirst");
                else
                    methodObject = telephonyCls.getDeclaredMethod("getSecondary");
                  methodObject.setAccessible(true);
  
                try {
                    TelephonyManager tm = (TelephonyManager)methodObject.invoke(telephonyCls);
                    // Reads the operator of the SIM in the chosen slot, unlike getNetworkOperator,
                    // which reads the network that slot is registered on.
                    obj = tm.getSimOperator();
                } catch (IllegalArgumentException e) {
                    return null;
                } catch (IllegalAccessException e) {
                    return null;
                 } catch (InvocationTargetException e) {
                    return null;
                }
            } catch (SecurityException e) {
                return null;
            } catch (NoSuchMethodException e) {
                return null;
            }
        } catch (ClassNotFoundException e) {
            return null;
        }
        return (String)obj;
	}

 @Override
    public String getSimOperatorName(int simId) {
        Class<?> telephonyCls;
        Method methodObject = null;
        Object obj = null;

        try {
            telephonyCls = Class.forName("android.telephony.TelephonyManager");
            try {
                if(simId==0)
                    methodObject = telephonyCls.getDeclaredMethod("getFirst");
                else
                    methodObject = telephonyCls.getDeclaredMethod("getSecondary");
                  methodObject.setAccessible(true);
  
                try {
                    TelephonyManager tm = (TelephonyManager)methodObject.invoke(telephonyCls);
                    // Reads the SIM operator name from the slot manager. Reflection failures and a
                    // null name from the manager both come back as null.
                    obj = tm.getSimOperatorName();
                } catch (IllegalArgumentException e) {
                    return null;
                } catch (IllegalAccessException e) {
                    return null;
                 } catch (InvocationTargetException e) {
                    return null;
                }
            } catch (SecurityException e) {
                return null;
            } catch (NoSuchMethodException e) {
                return null;
            }
        } catch (ClassNotFoundException e) {
            return null;
        }
        return (String)obj;
    }
}
