/*
 * Declares a telephony interface whose queries each take a SIM ID, such as operator, subscriber,
 * network and SIM state, plus SMS sending to a chosen SIM and numbered constants for the supported
 * dual SIM families.
 */
package com.quararex.youni.dualsim;

import android.app.PendingIntent;
import android.telephony.CellLocation;

public interface DualSimJarInterface {
    
    //类型常量
    public static final int DUAL_SIM_TYPE_MTK_6573 = 1;
    /**
     * These values match the literals DualSimSelector writes into simType, for example 3 for
     * QrdDualSim and 12 for SamsungThirdDualSim; the selector does not reference these constants,
     * so changing one here does not change what it records.
     */
    public static final int DUAL_SIM_TYPE_QUALCOMM_HUAWEI = 2;
    public static final int DUAL_SIM_TYPE_QUALCOMM_QRD = 3;
    public static final int DUAL_SIM_TYPE_SPREADTRUM = 4;
    public static final int DUAL_SIM_TYPE_QUALCOMM_HTC = 5;
    public static final int DUAL_SIM_TYPE_QUALCOMM_ZTC = 6;
    public static final int DUAL_SIM_TYPE_QUALCOMM_COOLPAD = 7;
    public static final int DUAL_SIM_TYPE_QUALCOMM_SAMSUNG = 8;
    public static final int DUAL_SIM_TYPE_QUALCOMM_SAMSUNG2 = 9;
    public static final int DUAL_SIM_TYPE_SPREADTRUM_1 = 10;
    public static final int DUAL_SIM_TYPE_SPREADTRUM_2 = 11;
    public static final int DUAL_SIM_TYPE_QUALCOMM_SAMSUNG3 = 12;
    
    public boolean isSupportedDualSim();
    
    public boolean needQuerySimIdSperately();
    
    public int getDualSimType();
    
    public String getSimFieldName();
    
    public CellLocation getCellLocation(int simId);
    
    public String getSimCountryIso(int simId);
    public String getDeviceId(int simId);
    public int getFirstSlotId();
    public String getLine1Number(int simId);
    public String getNetworkCountryIso(int simId);
    public String getNetworkOperator(int simId);
    public String getNetworkOperatorName(int simId);
    public int getNetworkType(int simId);
    public int getPhoneType(int simId);
    public int getSecondSlotId();
    public String getSimOperator(int simId);
    public String getSimOperatorName(int simId);
    public String getSimSerialNumber(int simId);
    public int getSimState(int simId);
    public String getSubscriberId(int simId);
    
    public boolean isSuspectDualSim();
    
    /**
     * DualSimSelector also passes the destination as the first argument to
     * DualSimAdapter.sendTextMessage2, which matches the order used here.
     */
    public void sendTextMessage(String destinationAddress, String scAddress, String text,
		 			PendingIntent sentIntent, PendingIntent deliveryIntent, int simId); 
    
}
