/*
 * Static helpers that classify and reformat phone numbers and report SIM and network details.
 * International status comes from NetworkHelper's mobile-network and outside-China checks, or
 * otherwise from the account's own number. That status decides whether addCountryCode and
 * resolveAddress add "+86". The country code used by toAlternateFormat and buildAddressList is
 * read from default shared preferences into a static cache, which stays until clearCountryCode
 * resets it. setInternationalFlag stores a flag and sends a package-scoped broadcast only when the
 * stored value changes.
 */
package com.quararex.youni.utils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.quararex.sdw.woa.dualsim.DualSimManager;
import com.quararex.sdw.woa.network.NetworkHelper;
import com.quararex.youni.AppContext;

import java.util.ArrayList;

@SuppressWarnings("deprecation")
public final class PhoneUtils {

	/**
	 * 移动手机号段，包括以下运营商的号段：1、中国移动，2、中国联通，3、中国电信
	 */
	public static String[] mobilePrefixes = { "134", "135", "136", "137", "138",
			"139", "147", "150", "151", "152", "157", "158", "159", "182",
			"183", "187", "188", "130", "131", "132", "145", "155", "156",
			"185", "186", "133", "153", "180", "189", "181" };

	
    /**
     * Cached country code, always starting with "+". Null or empty means getCountryCode will
     * reload it from preferences.
     */
    private static String countryCode;

    /**
     * Determine if phone is in international status, only works for the local phone.
     * 
     * @return true for international
     */
    public static boolean isInternational(Context context) {
        // A null context falls back to the application instance, so callers may pass null.
        if (context == null)
            context = AppContext.getInstance();
        
        boolean isInternational = false;
        
        // On a mobile network that NetworkHelper does not report as outside China, the result is
        // true without looking at the number. Otherwise it is true only if isChineseNumber accepts
        // the account's own number, and false when that number is empty.
        if (NetworkHelper.isMobileNetwork(context) && !NetworkHelper.isOutsideChina(context))
            isInternational = true;
        else {
            String phoneNum = AccountUtils.getSelfPhoneNumber();
            if (!TextUtils.isEmpty(phoneNum))
                isInternational = isChineseNumber(phoneNum);
        }
        
        return isInternational;
    }
    
    /**
     * Unlike isInternational, this needs both NetworkHelper checks to be true and never looks at
     * the account's number.
     */
    public static boolean isOverseasNetwork(Context context) {
        return (NetworkHelper.isMobileNetwork(context) && NetworkHelper.isOutsideChina(context));
    }

    

    /**
     * Builds "key=value" pairs separated by ';' with no trailing separator, such as
     * "imsi=...;sim_state=...;...;deviceid=...". If DualSimManager returns null the result is an
     * empty string. If a getter throws, the pairs appended before it are kept and returned.
     */
    public static String getDeviceInfo(Context context) {
        final String DELIM = ";";
        
        DualSimManager tm = DualSimManager.getInstance(context);
        StringBuffer sb = new StringBuffer();
        String str = null;
        try {
            if (tm != null) {
                sb.append("imsi="+tm.getSubscriberId());
                sb.append(DELIM);
                sb.append("sim_state="+tm.getSimState());
                sb.append(DELIM);
                sb.append("sim_serialnumber="+tm.getSimSerialNumber());
                sb.append(DELIM);
                sb.append("sim_operatorname="+tm.getSimOperatorName());
                sb.append(DELIM);
                sb.append("sim_operator="+tm.getSimOperator());
                sb.append(DELIM);
                sb.append("sim_countryiso="+tm.getSimCountryIso());
                sb.append(DELIM);
                sb.append("phone_type="+tm.getPhoneType());
                sb.append(DELIM);
                sb.append("network_type="+tm.getNetworkType());
                sb.append(DELIM);
                sb.append("network_operatorname="+tm.getNetworkOperatorName());
                sb.append(DELIM);
                sb.append("network_operator="+tm.getNetworkOperator());
                sb.append(DELIM);
                sb.append("network_countryiso="+tm.getNetworkCountryIso());
                sb.append(DELIM);
                sb.append("deviceid="+tm.getDeviceId());
                
                
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        try {
            str = sb.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return str;
    }

	/**
	 * Adds "+86" to a number that has no leading "+" unless
	 * {@link #isInternational(Context)} is true.
	 */
	public static String addCountryCode(Context context, String number) {
		String result = number;

		// Null is returned unchanged. When not international, "13800000000" becomes
		// "+8613800000000", while any number already starting with "+" is left as is.
		if (result != null && !isInternational(context)
				&& !result.startsWith("+"))
			result = "+86" + result;

		return result;
	}

	/**
	 * Returns the number with "+86" added if a matching youni message is
	 * stored in the SMS provider. The result may not be very reliable.
	 */
	public static String resolveAddress(Context context, String number,
			String threadId) {
		String result = number;

		if (number != null && !isInternational(context)
				&& !number.startsWith("+")) {
			Cursor cursor = null;
			try {
				// The two address forms are grouped, so protocol and thread apply to
				// either of them.
				String selection = "protocol=? and thread_id=? and (address = ? or address = ?)";
				// Matches stored messages in the given thread whose protocol column is "youni",
				// under either the bare or the "+86" spelling of the number.
				String[] selectionArgs = new String[] {
						"youni", threadId, number,
						("+86" + number) };
				cursor = context.getContentResolver().query(
						Uri.parse("content://sms/"), new String[] { "address" },
						selection, selectionArgs, null);
				if (cursor != null) {
					// Any matching row, whichever spelling it uses, switches the result to the
					// "+86" form. Query errors are printed and the number is returned unchanged.
					if (cursor.getCount() > 0)
						result = "+86" + number;
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (cursor != null)
					cursor.close();
			}
		}

		return result;
	}
	
	public static boolean isChineseNumber(String phoneNum) {
	    // True for "+86…" or "86…" of any length, because the length test binds only to the "1"
	    // case. Otherwise it needs an 11-character string starting with "1". So "8612" and
	    // "13912345678" qualify, but "0139…" does not.
	    return (!TextUtils.isEmpty(phoneNum)
	            && (phoneNum.startsWith("+86")
	                    || phoneNum.startsWith("86")
	                    || phoneNum.startsWith("1") && phoneNum.length() == 11)
	                    );
	}
	
	public static boolean isSingaporeNumber(String phoneNum) {
        if (TextUtils.isEmpty(phoneNum))
            return false;
        // Only the "+65" form is recognised; "65…" without the plus returns false.
        if (phoneNum.startsWith("+65"))
            return true;
        
        return false;
    }
	
	public static boolean isChineseMobile(String phoneNum) {
	    // Unlike hasMobilePrefix, this checks only the length of 11 and the leading "1", without
	    // using the prefix table.
	    return (phoneNum != null && phoneNum.length() == 11 && phoneNum.startsWith("1"));
	}
	
	public static boolean hasMobilePrefix(String phoneNumber){
		boolean has = false;
        // Requires exactly 11 characters and one of the three-digit prefixes in mobilePrefixes. A
        // "+86" form is 14 characters long and so returns false.
        if (TextUtils.isEmpty(phoneNumber) || phoneNumber.length() != 11)
            return false;
        
        for (int i = 0; i < mobilePrefixes.length; i++)
        {
            if (phoneNumber.startsWith(mobilePrefixes[i]))
            {
            	has = true;
            	break;
            }
        }
        return has;
	}

    public static String extractSender(String sms) {
        // Lower-casing happens first, so the result is lower case, and a null sms throws
        // NullPointerException.
        String smslower = sms.toLowerCase();
        // The text must contain one of the first two keywords, one of the second two, and a '('
        // after position 0. If both Chinese keywords are present, it must also contain "youni".
        // The returned sender is the lower-cased text before the first '('. In every other case
        // the method returns null.
        if ((smslower.contains("盛大网络") || smslower.contains("snda"))
                && (smslower.contains("验证码") || smslower.contains("code"))
                && smslower.indexOf('(') > 0) {
            if (!smslower.contains("盛大网络") || !smslower.contains("验证码") || smslower.contains("youni"))
                return smslower.substring(0, smslower.indexOf('('));
        }

        return null;
    }
    
    public static void setInternationalFlag(Context context, SharedPreferences prefs, boolean flag) {
        boolean contains = prefs.contains("international");
        boolean oldFlag = false;
        if(contains)
            oldFlag = prefs.getBoolean("international", false);
        // Writes only when the key is absent or holds a different value, so repeated calls with
        // the same value send no broadcast. commit writes synchronously before the broadcast goes
        // out.
        if(!contains || flag!=oldFlag) {
            prefs.edit().putBoolean("international", flag).commit();
            Intent intent = new Intent("com.quararex.youni.action.INTERNATIONAL_FLAG_CHANGE");
            // setPackage limits delivery to receivers in this app's own package.
            intent.setPackage(context.getPackageName());
            context.sendBroadcast(intent);
        }
    }
    
	/**
	 * Produces a comma-separated list of single-quoted numbers, appending the account's own number
	 * if it is missing. Each number is followed by its toAlternateFormat form when there is one.
	 * With code "+86", {"139…"} gives "'139…','+86139…'".
	 */
	public static String buildAddressList(String[] addresses) {
    	ArrayList<String> addressList = new ArrayList<String>();
    	if (addresses != null) {
    		for (String address : addresses)
    			addressList.add(address);
    	}
        String mySelf = AccountUtils.getSelfPhoneNumber();
        // contains compares exact strings, so the own number is still added if the list holds it
        // only in another format.
        if(!TextUtils.isEmpty(mySelf) && !addressList.contains(mySelf))
            addressList.add(mySelf);
    	StringBuilder buf = new StringBuilder();
    	for (int i = 0, size = addressList.size(); i < size; i++) {
    		if (i > 0)
    			buf.append(",");
    		String str = addressList.get(i);
    		buf.append("'").append(str).append("'");

            String alternate = PhoneUtils.toAlternateFormat(str);
            if(alternate!=null) {
                buf.append(",'").append(alternate).append("'");
            }
    	}

    	return buf.toString();
	}

    /**
     * Return the phone number in alternate format. If the address begins with "+" then translate it
     * to the current country code format. Otherwise tranlate it to locale international format.
     * 
     * @return the phone number or null if it does not apply
     */
    public static String toAlternateFormat(String address) {
        // With code "+86": "+8613900000000" gives "13900000000", "13900000000" gives
        // "+8613900000000", and "+6512345" gives null because it starts with a different code.
        String numberB = null;
        if(address!=null && address.length()!=0) {
            String code = getCountryCode();
            if(address.startsWith("+")) {
                if(address.startsWith(code)) {
                    numberB = address.substring(code.length());
                }
            }
            else {
                numberB = code + address;
            }
        }
        return numberB;
    }
    
    public static String getCountryCode() {
        // Loads the code only when the cache is empty. An empty preference gives "+86", and "65"
        // is normalised to "+65". The cached value stays the same after preference changes until
        // clearCountryCode runs.
        if(countryCode==null || countryCode.length()==0) {
            Context context = AppContext.getInstance();
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            String code = prefs.getString("countrycode", "");
            
            if("".equals(code))
                countryCode = "+86";
            else {
                if(!code.startsWith("+")) {
                    countryCode = "+" + code;
                }
                else {
                    countryCode = code;
                }
            }
        }
        return countryCode;
    }
    
    public static void clearCountryCode() {
        // Setting null makes the next getCountryCode read the preference again.
        countryCode = null;
    }
}
