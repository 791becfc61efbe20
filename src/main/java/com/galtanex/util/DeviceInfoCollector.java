/*
 * Builds the list of name/value pairs that describes the device, and also keeps each value in a
 * field of this instance. /system/build.prop is read once into lines, and most hardware and locale
 * values are looked up in it by key. The MAC address comes from DeviceIds, and the IMEI and IMSI
 * come from the telephony service. Each value is gathered inside its own try block, so a failure
 * leaves out only that pair. The display metrics come last, outside any try, so an error there
 * reaches the caller.
 */
package com.galtanex.util;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public final class DeviceInfoCollector {
	
	//WIFI MAC地址
	private String macAddress;
	//IMEI
	private String imei;
	//IMSI
	private String imsi;
	//手机品牌
	private String brand;
	//手机型号
	private String model;
	//生产厂商
	private String manufacturer;
	//GPU Renderer
	private String gpuRenderer;
	//GPU Vendor
	private String gpuVendor;
	//CPU Name
	private String cpuName;
	//OS Name
	private String osName;
	//OS Version
	private String osVersion;
	//国家代码
	private String country;
	//语言
	private String language;
	//屏幕DPI
	private String dpi;
	//分辨率
	private String resolution;
	
	public final List<NameValuePair> collectParams(Context context) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		
		// Stays null if the file can't be read; findBuildProp then throws on it, and the catch for
		// each key drops that pair, so Brand, Model and the other build.prop pairs are left out
		// rather than sent empty.
		List<String> buildProp = null;
		try {
			buildProp = TextFiles.readLines(new File("/system/build.prop"));
		} catch (IOException e1) { }
		
		//WIFI MAC地址
		try {
			this.macAddress = DeviceIds.getMacAddress(context);
			// Added only when getMacAddress doesn't throw; the value may still be null or empty.
			params.add(new BasicNameValuePair("Mac", this.macAddress));
		} catch(Exception e) { }
		
		//IMEI
		try {
			// A null telephony service makes this throw, and the IMEI pair is then left out.
			this.imei = getTelephonyManager(context).getDeviceId();
			params.add(new BasicNameValuePair("IMEI", this.imei));
		} catch(Exception e) { }
		
		//IMSI
		try {
			this.imsi = getTelephonyManager(context).getSubscriberId();
			params.add(new BasicNameValuePair("IMSI", this.imsi));
		} catch(Exception e) { }
		
		//手机品牌
		try {
			// A key that is missing from build.prop gives a null value, and the pair is still
			// added with that null.
			this.brand = findBuildProp("ro.product.brand", buildProp);
			params.add(new BasicNameValuePair("Brand", this.brand));
		} catch(Exception e) { }
		
		//手机型号
		try {
			this.model = findBuildProp("ro.product.model", buildProp);
			params.add(new BasicNameValuePair("Model", this.model));
		} catch(Exception e) { }
		
		//生产厂商
		try {
			this.manufacturer = findBuildProp("ro.product.manufacturer", buildProp);
			params.add(new BasicNameValuePair("Manufacturer", this.manufacturer));
		} catch(Exception e) { }
		
		//GPU Renderer
		try {
			// Both GPU values are always empty strings.
			this.gpuRenderer = "";
			params.add(new BasicNameValuePair("GPU_RENDERER", gpuRenderer));
		} catch(Exception e) { }
		
		//GPU Vendor
		try {
			this.gpuVendor = "";
			params.add(new BasicNameValuePair("GPU_VENDOR", gpuVendor));
		} catch(Exception e) { }
		
		//CPU Name
		try {
			// The CPU name is the ABI line of build.prop, so a line such as
			// ro.product.cpu.abi=arm64-v8a gives arm64-v8a.
			this.cpuName = findBuildProp("ro.product.cpu.abi", buildProp);
			params.add(new BasicNameValuePair("CPUName", this.cpuName));
		} catch(Exception e) { }
		
		//OS Name
		try {
			this.osName = "Android";
			params.add(new BasicNameValuePair("OS_Name", this.osName));
		} catch(Exception e) { }
		
		//OS Version
		try {
			this.osVersion = findBuildProp("ro.build.version.release", buildProp);
			params.add(new BasicNameValuePair("OS_Version", this.osVersion));
		} catch(Exception e) { }
		
		//国家代码
		try {
			this.country = findBuildProp("ro.product.locale.region", buildProp);
			params.add(new BasicNameValuePair("Country", this.country));
		} catch(Exception e) { }
		
		//语言
		try {
			this.language = findBuildProp("ro.product.locale.language", buildProp);
			params.add(new BasicNameValuePair("Language", this.language));
		} catch(Exception e) { }
		
		//屏幕DPI
		//分辨率
		DisplayMetrics dm = new DisplayMetrics();
		// The new DisplayMetrics is replaced at once by the resource metrics.
		dm = context.getResources().getDisplayMetrics();
		this.dpi = String.valueOf(dm.densityDpi);
		params.add(new BasicNameValuePair("Dip", this.dpi));
		
		// For example, 1080 pixels wide and 1920 high gives "1080X1920".
		this.resolution = dm.widthPixels + "X" + dm.heightPixels;
		params.add(new BasicNameValuePair("Resolution", this.resolution));
		
		return params;
	}
	
	private static TelephonyManager getTelephonyManager(Context context) {
        return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }
	
	/**
	 * Splits each line at its first '=' and compares the key exactly, with no trimming, so
	 * "ro.product.brand = x" does not match ro.product.brand. Lines with no '=' are skipped, the
	 * first match wins, and the value is the rest of the line.
	 */
	private static String findBuildProp(String searchProp, List<String> lines) {
		for(String line : lines) {
			int eq = line.indexOf("=");
            if (eq < 0) {
                continue;
            }
            String prop = line.substring(0, eq);
            
            if(prop.equals(searchProp)) {
            	String value = line.substring(eq + 1);
            	return value;
            }
		}
    	//没有找到searchProp的值
    	return null;
	}
}
