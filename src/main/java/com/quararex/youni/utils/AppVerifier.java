/*
 * Checks that another package is installed, that its manifest metadata carries an expected channel
 * value, and that it is signed with a certificate whose MD5 and SHA-1 digests match given strings.
 * verifyApp runs the three checks in that order and stops at the first failure. Each check records
 * a failure in the shared error field only while that field is still null, so error holds the
 * first failure seen over the instance's life.
 */
package com.quararex.youni.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.text.TextUtils;

import java.security.MessageDigest;

public final class AppVerifier {

	Context context = null;
	/**
	 * Never reset, so a reused instance keeps reporting its first failure.
	 */
	public VerifyError error = null;
	
	public AppVerifier(Context context)
	{
		this.context = context;
	}
	
	public final boolean verifyApp(String pkgName, String metaKey, 
			String channelID, String md5, String sha1)
	{
		boolean result = false;
		
		result = isInstalled(pkgName) 
				&& checkChannel(pkgName, metaKey, channelID)
				&& checkSignature(pkgName, sha1, md5);
		
		return result;
	}
	
	/**
	 * 校验软件是否存在
	 * 
	 * @param pkgName 包名
	 */
	public final boolean isInstalled(String pkgName)
	{
		PackageManager pm = context.getPackageManager();
		boolean result = true;  
		
        try {  
        	pm.getPackageInfo(pkgName, 0);
        } catch (PackageManager.NameNotFoundException e) {  
            e.printStackTrace();
            result = false;
        }
        
        if(!result
        		&& error == null)
        {
        	this.error = VerifyError.APP_NOT_EXIST;
        }
        
        return result;
	}
	
	/**
	 * 检查渠道号
	 * 
	 * @param pkgName       包名
	 * @param metaChannel   渠道标识
	 * @param channelID     渠道号
	 */
	private boolean checkChannel(String pkgName, String metaChannel, String channelID)
	{
		boolean result = true;
		
		// If either the metadata key or the expected channel is empty, the check passes.
		if(!TextUtils.isEmpty(metaChannel)			
				&& !TextUtils.isEmpty(channelID))
		{
			ApplicationInfo info;
			String strChannel = null;
			
			try {
				
				//获取渠道值
				info = context.getPackageManager().getApplicationInfo(
						pkgName, PackageManager.GET_META_DATA);
				
				if(info.metaData != null)
				{
					strChannel = info.metaData.getString(metaChannel);					
					if(TextUtils.isEmpty(strChannel))
					{
						// Bundle.getInt returns 0 when the key is missing or does not hold an int,
						// so strChannel then becomes "0". A negative value leaves strChannel
						// unset.
						int intChannel = info.metaData.getInt(metaChannel);
						if(intChannel >= 0)
						{
							strChannel = String.valueOf(intChannel);
						}
					}
				}
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			
			// An unknown package leaves strChannel null, which equalsIgnoreCase never matches, so
			// the check fails.
			result = channelID.equalsIgnoreCase(strChannel);
		}
		
		if(!result
				&& error == null)
		{
			this.error = VerifyError.INVALID_CHANNEL;
		}
		
		return result;
	}
	
	/**
	 * 取得签名
	 * 
	 * @param pkgName 包名
	 * @return 返回签名
	 */
	private byte[] getSignature(String pkgName)
	{
		PackageInfo pi = null;
		try {
			pi = context.getPackageManager().getPackageInfo(pkgName,
					PackageManager.GET_SIGNATURES);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Only the first signature is used. If the package lookup failed, pi is null and this line
		// throws, and checkSignature catches that.
		Signature[] ss = pi.signatures;
		return ss[0].toByteArray();
	}
	
	/**
	 * 校验签名
	 * 
	 * @param pkgName 包名
	 * @param sha1    sha1摘要
	 * @param md5     md5摘要
	 */
	private boolean checkSignature(String pkgName, String sha1, String md5)
	{
		String realMd5 = null;
		String realSha1 = null;
		
		try {
			// Any failure here leaves a digest null, so the comparison below fails instead of
			// throwing. The expected md5 and sha1 strings must not be null.
			realMd5 = computeDigest(getSignature(pkgName), "MD5");
			realSha1 = computeDigest(getSignature(pkgName), "SHA1");
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		boolean result = false;
		if(md5.equalsIgnoreCase(realMd5) && sha1.equalsIgnoreCase(realSha1))
			result = true;
		
		if(!result
				&& error == null)
		{
			this.error = VerifyError.INVALID_SIGNATURE;
		}
		
		return result;
	}
	
	/**
	 * 计算摘要，以冒号分隔的十六进制字符串
	 */
	private static String computeDigest(byte[] s, String algorithm) throws Exception 
	{
		MessageDigest md = MessageDigest.getInstance(algorithm); 
		md.update(s);
		
		byte[] digest = md.digest();
		String output = "";
		// Writes two lowercase hex digits per byte, joined by colons; e.g. bytes 0x0A, 0xFF give
		// "0a:ff". checkSignature compares ignoring case.
		for (int i = 0; i < digest.length; i++) 
		{
			if (i != 0) 
			{ 
				output = output + ":";
			} 
			int x = digest[i] & 0xff;
			String temp = Integer.toHexString(x);
			if (temp.length() == 1) 
			{
				output = output + "0";
			} 
			output = output + temp;
		} 
		return output;
	}
	
	public enum VerifyError{
		INVALID_CHANNEL("渠道号不正确"),
		INVALID_SIGNATURE("签名不正确"),
		APP_NOT_EXIST("软件尚未安装");
		
		private String message;
		private VerifyError(String message)
		{
			this.message = message;
		}
		
		public final String getMessage()
		{
			return this.message;
		}
	}
}
