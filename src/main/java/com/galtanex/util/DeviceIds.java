/*
 * Reads device identifiers from Android system services: the Wi-Fi MAC address, the IMEI and the
 * IMSI. getMacAddress goes through resolveMac, which first reads the MAC directly and, only if
 * that gives null or blank, tries again. When Wi-Fi is off and no address is known, it may start a
 * background thread that switches Wi-Fi on to poll for the address. The final result comes from
 * one more direct read right after the thread starts, so it can still be empty. The IMEI and IMSI
 * readers fall back to an empty string when the lookup throws.
 */
package com.galtanex.util;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

public final class DeviceIds {
	
	/**
	 * Shared static, written by resolveMac and by its polling thread without synchronization;
	 * starts empty and can become null.
	 */
	static String cachedMac = "";
	
	/**
	 * 获得MAC地址。
	 */
	public static String getMacAddress(Context context) {
		String mac = resolveMac(context);
		
		return mac;
	}
	
	private static String resolveMac(Context context) {
		String mac = readWifiMac(context);
		
		// Null, or only whitespace, counts as no address and triggers the fallback path.
		if(mac == null || mac.trim().length() == 0) {
			try {
				final WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
				if(wifiManager != null) {
					cachedMac = wifiManager.getConnectionInfo().getMacAddress();
					// Wi-Fi is switched on only when it was off and no address was found. It is
					// switched off again afterwards only if it was still off when the thread ran.
					if(cachedMac == null && wifiManager.isWifiEnabled() == false) {
						new Thread() {
							@Override
							public void run() {
								final boolean wasEnabled = wifiManager.isWifiEnabled();
								if(!wasEnabled) {
									wifiManager.setWifiEnabled(true);
								}
								
								// Polls up to 10 times, sleeping 500 ms after each null read, so
								// about 5 seconds at most before giving up.
								for(int i = 0; i < 10; i++) {
									cachedMac = wifiManager.getConnectionInfo().getMacAddress();
									if(cachedMac == null) {
										try { Thread.sleep(500); } catch(InterruptedException ex) {}
									} else {
										break;
									}
								}
								
								if(!wasEnabled) {
									wifiManager.setWifiEnabled(false);
								}
							}
						}.start();
					}
				}
			} catch(Exception e) {}
			
			//到这里有可能是macaddress在线程中获取，所以再读一次，如果还是没有，被迫返回暂时没有读到的结果
			mac = readWifiMac(context);
		}
		
		return mac;
	}
	
	/**
	 * Returns an empty string when there is no Wi-Fi service; otherwise whatever the connection
	 * info reports, which can be null.
	 */
	private static String readWifiMac(Context context) {
		final WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
		if(wifiManager == null) {
			return "";
		} else {
			return wifiManager.getConnectionInfo().getMacAddress();
		}
	}
	
	/**
	 * 获取手机IMEI号，俗称手机序列号
	 */
	public static String getDeviceId(Context context) {
		// Stays empty if the service lookup or the call throws; otherwise the platform's value is
		// returned as is, null included.
		String deviceId = "";
		
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			deviceId = tm.getDeviceId();
		} catch(Exception e) { }
		
		return deviceId;
	}
	
	/**
	 * 获取SIM卡对应的IMSI号
	 */
	public static String getSubscriberId(Context context) {
		String imsi = "";
		
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			imsi = tm.getSubscriberId();
		} catch(Exception e) { }
		
		return imsi;
	}
}
