package com.quararex.youni.dualsim;

import android.app.PendingIntent;
import android.telephony.SmsManager;

/**
 * Vendor-specific access to per-slot telephony data. The id is the implementation's own slot id,
 * which is not necessarily 0 or 1; see getFirstSlotSimId.
 */
public interface DualSimApis {

	/**
	 * Nothing in the shown code calls this.
	 */
	public void prepareDualSimApis();

	/**
	 * 测试该实现的双卡接口是否可用
	 * */
	public boolean testDualSimApis();

	/**
	 * The test methods report whether the matching call works with this implementation on the
	 * current device.
	 */
	public boolean testPrerequist();

	/**
	 * test getSimSerialNumber(id),
	 * 
	 * @return boolean
	 * */
	public boolean testSimSerialNumber();

	/**
	 * test getSubscriberId(id)
	 * 
	 * @return boolean
	 * */
	public boolean testSubscriberId();

	/**
	 * test getSimState
	 * 
	 * @return boolean
	 * */
	public boolean testSimState();

	/**
	 * test getDeviceId
	 * 
	 * @return boolean
	 * */
	public boolean testDeviceId();

	/**
	 * test getLine1Number
	 * 
	 * @return boolean
	 * */
	public boolean testLine1Number();

	/**
	 * test getNetworkType
	 * 
	 * @return boolean
	 * */
	public boolean testNetworkType();

	/**
	 * test getNetworkOperator
	 * 
	 * @return boolean
	 * */
	public boolean testNetworkOperator();

	/**
	 * test getNetworkOperatorName
	 * 
	 * @return boolean
	 * */
	public boolean tstNetworkOperatorName();
	
	public boolean testSendTextMessage();

	/**
	 * 取出SIM卡在SettingProvider的属性字段名称. 例如 sim_id
	 * 
	 * @return String
	 * */
	public String getSimFieldName();

	/**
	 * 取出SIM卡槽对应的真实ID. 例如 0, 1 或 0, 2
	 * 
	 * @return int
	 * */
	public int getFirstSlotSimId();

	/**
	 * 取出SIM卡槽对应的真实ID. 例如 0, 1 或 0, 2
	 * 
	 * @return int
	 * */
	public int getSecondSlotSimId();

	public String getSimOperator(int id);
	
	public String getSimOperatorName(int id);
	
	/**
	 * 按照SIM卡对应的ID，取出Subscribe ID
	 * */
	public String getSubscriberId(int id);

	/**
	 * 取出SIM卡的状态
	 * 
	 * @return int TelephonyManager.SIM_STATE_ABSENT 无SIM卡; TelephonyManager
	 *         .SIM_STATE_READY 有SIM卡且可用
	 * */
	public int getSimState(int id);
	
	
	/**
	 * Sends through the SIM identified by id.
	 */
	public void sendTextMessage(String destinationAddress, String scAddress,
			String text, PendingIntent sentIntent, PendingIntent deliveryIntent, int id);

	/**
	 * 取出某个SIM卡的序列号，也就是SIM ID
	 * */
	public String getSimSerialNumber(int id);

	/**
	 * 取出某个SIM卡的ID
	 * */
	public String getDeviceId(int id);

	public String getLine1Number(int id);

	public int getNetworkType(int id);

	public String getNetworkOperator(int id);
	
	public String getNetworkOperatorName(int id);
	
	/**
	 * DualSimJar returns false when no dual implementation is kept.
	 */
	public boolean needQuerySimIdSperately();
	
	/**
	 * Reports a send that failed before the platform took the message, through the sent intent, as
	 * the platform reports its own failures.
	 */
	static void notifySendFailure(PendingIntent sentIntent) {
		if (sentIntent != null) {
			try {
				sentIntent.send(SmsManager.RESULT_ERROR_GENERIC_FAILURE);
			} catch (PendingIntent.CanceledException e) {
			}
		}
	}
}
