/*
 * Keeps the signed-in user's phone number, numeric account, product account and product ID,
 * caching each in a static field and storing it encrypted and hex-encoded under an "_en"
 * preference key. Getters decrypt lazily, saveAccount writes both the cache and the store, and
 * clearAccount removes both; these last two then notify the remote service. Phone numbers are
 * compared after normalizeNumber strips separators, a 00 international prefix and, under country
 * code +86, known dialing prefixes. Migration helpers move older plaintext or legacy-encrypted
 * values onto the "_en" keys. It also checks whether this app or a given activity is on top, and
 * tracks the current SIM id.
 */
package com.quararex.youni.utils;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.quararex.youni.ActivityStack;
import com.quararex.youni.AppContext;
import com.quararex.youni.jni.AppInfo;
import com.quararex.youni.modules.muc.MucHelper;
import com.quararex.youni.providers.YouniContracts;
import com.quararex.youni.providers.YouniContracts.PreferencesTable;
import com.quararex.youni.services.IRemoteService;
import com.quararex.youni.sms.util.SmsHelper;

import java.io.IOException;
import java.util.List;

/**
 * 关于帐号（登录用户）的一些操作
 */
public final class AccountUtils {

	/**
	 * Test the app is on the foreground
	 */
	public static boolean isAppForeground(){
		// Looks only at the most recent task. A top activity of DesktopYouniDialogActivity counts
		// as not foreground. Otherwise the task's base activity package, not the top one, is
		// compared with this app's package, so a foreign activity on top of a task this app
		// started still counts as foreground. With no task reported, runningActivity stays empty
		// and the result is false.
		ActivityManager am = (ActivityManager)AppContext.getInstance().getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
		String runningActivity = "";   
		if(tasks!=null&&tasks.size()>0) { 
		    ActivityManager.RunningTaskInfo task = tasks.get(0); 
		    ComponentName componentName = task.topActivity; 
		    String className = componentName.getClassName();
            if("com.quararex.youni.activities.DesktopYouniDialogActivity".equals(className)){
            	runningActivity = "";
            }else{
            	runningActivity = task.baseActivity.getPackageName(); 
            }
		} 
		String pkgName = AppContext.getInstance().getPackageName();
		return pkgName.equals(runningActivity);
	}

	 /** 
     * 判断某一个 activity 是否在最顶层
     * @param ActivityName 完整的 activity name
     */
	public static boolean isTopActivity(Context context, String ActivityName)
	{
		// Compares the full class name of the most recent task's top activity. A null manager, an
		// empty task list or a null name gives false.
		ActivityManager am = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		
		if(am != null) 
		{			
			List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
			if(tasks != null && tasks.size() == 1)
			{
				ActivityManager.RunningTaskInfo info = tasks.get(0);
				
				if(info != null 
					&& ActivityName != null 
					&& ActivityName.equals(info.topActivity.getClassName()))
				{
					return true;
				}
			}
		}
		
		return false;
	}
	
	/**
	 * Unlike isAppForeground, this checks the top activity's package rather than the task's base,
	 * and it has no special case for the dialog activity.
	 */
	public static boolean isAppOnTop(Context context)
	{
		ActivityManager am = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		
		if(am != null) 
		{			
			List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
			if(tasks != null && tasks.size() == 1)
			{
				ActivityManager.RunningTaskInfo info = tasks.get(0);
				
				if(info != null)
				{
					String packageName= context.getPackageName();
					
					//检查包名
					if(packageName != null 
					   && packageName.equals(info.topActivity.getPackageName()))
					{
						return true;
					}
				}				
			}
		}
		
		return false;
	}
	
	/**
	 * Plain cached copies of the stored account values, where null means not yet read. The getters
	 * decrypt from preferences on first use, and clearCache forces a re-read. A missing preference
	 * decrypts to an empty string, which is cached as is, so the store is not read again until
	 * clearCache.
	 */
	private static String selfPhoneNumber; // 用户手机号
    private static String numAccount; // 数字帐号
    private static String productId; // 产品ID
    private static String ptAccount; // 产品帐号

	public static int activityState;

	@Deprecated
	public static int deprecatedValueA = 7;
	@Deprecated
	public static int deprecatedValueB = 7;
	@Deprecated
	public static int deprecatedValueC = 7;
	@Deprecated
	public static int deprecatedValueD = 7;

    /**
     * The first call after start or after clearCache reads and decrypts "self_phone_number_en".
     * The other three getters follow the same pattern with their own keys.
     */
    public static String getSelfPhoneNumber() {
        if (selfPhoneNumber == null) {
        	selfPhoneNumber = decrypt(AppContext.getPreference("self_phone_number_en", ""));
        }
        return selfPhoneNumber;
    }
    
    public static String getNumAccount() {
        if (numAccount == null) {
        	numAccount = decrypt(AppContext.getPreference("self_num_account_en", ""));
        }
        return numAccount;
    }
    
    public static String getProductId() {
        if (productId == null) {
        	productId = decrypt(AppContext.getPreference("self_product_id_en", ""));
        }
        return productId;
    }
    
    public static String getPtAccount() {
        if (ptAccount == null) {
        	ptAccount =  decrypt(AppContext.getPreference("self_pt_account_en", ""));
        }
        return ptAccount;
    }

    // 判断是否自己
    public static boolean isSelfNumber(String number) {
        // Gives false when no phone number is stored, because isSameNumber rejects a null or empty
        // side.
        return isSameNumber(number, AccountUtils.getSelfPhoneNumber());
    }

    /**
     * 是否认证帐号: enterprise accounts are the contacts whose contact_id lies below -10^12.
     */
    public static boolean isVerifiedAccount(String number) {
        // PHONE_NUMBERS_EQUAL lets a stored number written in another format still match, and one
        // matching row is enough. The cursor is closed in finally even though only its count is
        // read.
        Cursor cursor = AppContext.getInstance().getContentResolver().query(
                YouniContracts.ContactsTable.contactsUri, new String[] { "_id" },
                "contact_id < -1000000000000 AND PHONE_NUMBERS_EQUAL(phone_number,?)",
                new String[] { number }, null);
        if (cursor == null) {
            return false;
        }
        try {
            return cursor.getCount() > 0;
        } finally {
            cursor.close();
        }
    }

    // 比较直接的方法：去除前缀后比较是否相同
    public static boolean isSameNumber(String number1, String number2) {
    	// Identical strings match without normalizing. Otherwise both sides are normalized, e.g.
    	// "0086 138-0013-8000" and "+8613800138000" both become "+8613800138000" and match.
    	boolean result = true;
    	
    	if(number1 == null || "".equals(number1)
    			|| number2 == null || "".equals(number2))
    	{
    		return false;
    	}
    	
    	if(!number1.equals(number2))
    	{
        	String nu1 = normalizeNumber(number1);
			String nu2 = normalizeNumber(number2);
			if (nu1 == null || !nu1.equals(nu2))
				result = false;
    	}
    	
    	return result;
    }

    /**
     * Null or empty input is returned unchanged. Group and robot addresses are not phone numbers
     * and are also kept as they are.
     */
    public static String normalizeNumber(String number1) {
    	if (number1==null||number1.length()==0) return number1;
        // 群聊地址或机器人地址不做处理
        if (MucHelper.hasMucDomain(number1)
        		|| SmsHelper.isRobotAddress(number1)) {
            return number1;
        }
        // 如果是电话号码，去掉中间的分隔符，如横线空格等，转化为标准形式
        String nu2 = PhoneNumberUtils2.stripSeparators(number1);
        // 可以去掉国际前缀00
        if (nu2.startsWith("00") && !nu2.startsWith("000")) { // 国际前缀
            // Turns a leading 00 into +, e.g. "008613800138000" becomes "+8613800138000". A
            // leading 000 is left alone.
            nu2 = "+" + nu2.substring("00".length());
        }
        // 国家码为+86时，去掉常见的拨号前缀
        if ("+86".equals(PhoneUtils.getCountryCode())) {
            // Prefix stripping runs only when the device country code is +86. Otherwise the result
            // is the separator-free string with the 00 rule applied. In this +86 branch the
            // dialing prefix is removed and +86 is put back in front of the rest.
            if (nu2.startsWith("+86")) {
                // The first matching prefix wins, so longer prefixes are tested before shorter
                // ones that begin the same way, such as +8612520026 before +8612520. Reversing
                // them would leave part of the longer prefix inside the number.
                if (nu2.startsWith("+8612520026")) {
                	return "+86" + nu2.substring("+8612520026".length());
                } else if (nu2.startsWith("+861795100")) {
                	return "+86" + nu2.substring("+861795100".length());
                } else if (nu2.startsWith("+86179510")) {
                	return "+86" + nu2.substring("+86179510".length());
                } else if (nu2.startsWith("+86179110")) {
                	return "+86" + nu2.substring("+86179110".length());
                } else if (nu2.startsWith("+86179090")) {
                	return "+86" + nu2.substring("+86179090".length());
                } else if (nu2.startsWith("+86125930")) {
                	return "+86" + nu2.substring("+86125930".length());
                } else if (nu2.startsWith("+86118080")) {
                	return "+86" + nu2.substring("+86118080".length());
                } else if (nu2.startsWith("+86101931")) {
                	return "+86" + nu2.substring("+86101931".length());
                } else if (nu2.startsWith("+86101931")) {
                	return "+86" + nu2.substring("+86101931".length());
                } else if (nu2.startsWith("+8696688")) {
                	return "+86" + nu2.substring("+8696688".length());
                } else if (nu2.startsWith("+8696616")) {
                	return "+86" + nu2.substring("+8696616".length());
                } else if (nu2.startsWith("+8696139")) {
                	return "+86" + nu2.substring("+8696139".length());
                } else if (nu2.startsWith("+8695013")) {
                	return "+86" + nu2.substring("+8695013".length());
                } else if (nu2.startsWith("+8617951")) {
                	return "+86" + nu2.substring("+8617951".length());
                } else if (nu2.startsWith("+8617911")) {
                	return "+86" + nu2.substring("+8617911".length());
                } else if (nu2.startsWith("+8617909")) {
                	return "+86" + nu2.substring("+8617909".length());
                } else if (nu2.startsWith("+8617901")) {
                	return "+86" + nu2.substring("+8617901".length());
                } else if (nu2.startsWith("+8612593")) {
                	return "+86" + nu2.substring("+8612593".length());
                } else if (nu2.startsWith("+8612589")) {
                	return "+86" + nu2.substring("+8612589".length());
                } else if (nu2.startsWith("+8612583")) {
                	return "+86" + nu2.substring("+8612583".length());
                } else if (nu2.startsWith("+8612520")) {
                	return "+86" + nu2.substring("+8612520".length());
                } else if (nu2.startsWith("+8611808")) {
                	return "+86" + nu2.substring("+8611808".length());
                } else if (nu2.startsWith("+8610193")) {
                	return "+86" + nu2.substring("+8610193".length());
                }
            } else { // 前面没有加国家码
                // These are the same prefixes without +86. E.g. "1795113800138000" does not start
                // with "179510", so "17951" is removed, giving "13800138000".
                if (nu2.startsWith("12520026")) {
                	return nu2.substring("12520026".length());
                } else if (nu2.startsWith("1795100")) {
                	return nu2.substring("1795100".length());
                } else if (nu2.startsWith("179510")) {
                	return nu2.substring("179510".length());
                } else if (nu2.startsWith("179110")) {
                	return nu2.substring("179110".length());
                } else if (nu2.startsWith("179090")) {
                	return nu2.substring("179090".length());
                } else if (nu2.startsWith("125930")) {
                	return nu2.substring("125930".length());
                } else if (nu2.startsWith("118080")) {
                	return nu2.substring("118080".length());
                } else if (nu2.startsWith("101931")) {
                	return nu2.substring("101931".length());
                } else if (nu2.startsWith("101931")) {
                	return nu2.substring("101931".length());
                } else if (nu2.startsWith("96688")) {
                	return nu2.substring("96688".length());
                } else if (nu2.startsWith("96616")) {
                	return nu2.substring("96616".length());
                } else if (nu2.startsWith("96139")) {
                	return nu2.substring("96139".length());
                } else if (nu2.startsWith("95013")) {
                	return nu2.substring("95013".length());
                } else if (nu2.startsWith("17951")) {
                	return nu2.substring("17951".length());
                } else if (nu2.startsWith("17911")) {
                	return nu2.substring("17911".length());
                } else if (nu2.startsWith("17909")) {
                	return nu2.substring("17909".length());
                } else if (nu2.startsWith("17901")) {
                	return nu2.substring("17901".length());
                } else if(nu2.startsWith("12593")){
                	return nu2.substring("12593".length());
                } else if (nu2.startsWith("12589")) {
                	return nu2.substring("12589".length());
                } else if (nu2.startsWith("12583")) {
                	return nu2.substring("12583".length());
                } else if (nu2.startsWith("12520")) {
                	return nu2.substring("12520".length());
                } else if (nu2.startsWith("11808")) {
                	return nu2.substring("11808".length());
                } else if (nu2.startsWith("10193")) {
                	return nu2.substring("10193".length());
                } else if (nu2.length() > "86".length() + 6 && nu2.startsWith("600")) {
                	return nu2.substring("600".length());
                }
            }
        }
        // Reached when no prefix rule applied. The result is the number with separators stripped
        // and a leading 00 converted.
        return nu2;
    }
    
    /// 去除国家码
    public static String stripCountryCode(final String number1) {
    	/// 首先经过normalize，参考normalizeNumber
    	/// 判断是否有国家码
    	/// 暂时只判断+86
    	String normalized = normalizeNumber(number1);
    	// normalizeNumber returns null only for null input. After normalizing, only +86 is
    	// removed: "+8613800138000" becomes "13800138000", and any other form is returned as
    	// normalized.
    	if (normalized == null) {
    		return null;
    	}
		if (normalized.startsWith("+86")) {
			/// +86
			return normalized.substring("+86".length());
		}
		return normalized;
    }
    
    

    /**
     * The stored values are removed before the cache is cleared, so the next getter call reads the
     * now-missing keys and caches empty strings. The remote service is told afterwards, and a
     * RemoteException is only printed.
     */
    public static void clearAccount(Context context, boolean killSelf) {
        AppContext.removePreference("self_num_account_en"); // 数字帐号
        AppContext.removePreference("self_pt_account_en"); // 产品帐号
        AppContext.removePreference("self_phone_number_en"); // 手机号
        AppContext.removePreference("self_product_id_en"); // 产品ID
        clearCache();
        IRemoteService service = ((AppContext) context.getApplicationContext()).getService();
        if (service != null) {
            try {
                service.onAccountCleared();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }
    
    public static void saveAccount(final Context context,
    		final String selfPhone,
    		final String ptAccount,
    		final String numAccount,
    		final String productId) {
        // The cache is set to the plain values before they are written encrypted, so the getters
        // return the new account at once without decrypting. Empty values pass through encrypt
        // unchanged.
        AccountUtils.selfPhoneNumber = selfPhone;
        AccountUtils.numAccount = numAccount;
        AccountUtils.ptAccount = ptAccount;
        AccountUtils.productId = productId;
        
        AppContext.putPreference("self_phone_number_en", encrypt(selfPhone)); // 手机号
        AppContext.putPreference("self_pt_account_en", encrypt(ptAccount)); // 产品帐号
        AppContext.putPreference("self_num_account_en", encrypt(numAccount)); // 数字帐号
        AppContext.putPreference("self_product_id_en", encrypt(productId)); // 产品ID
        // The service is notified only after all four values are stored, so it can read them back.
        // A failed call is printed and ignored.
        IRemoteService service = ((AppContext) context.getApplicationContext()).getService();
        if (service != null) {
            try {
                service.onAccountSaved();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Unlike the lazy getters, this re-reads all four keys at once and replaces whatever is
     * cached.
     */
    public static void loadAccount() {
        selfPhoneNumber = decrypt(AppContext.getPreference("self_phone_number_en", "")); // 手机号
        numAccount = decrypt(AppContext.getPreference("self_num_account_en", "")); // 数字帐号
        productId = decrypt(AppContext.getPreference("self_product_id_en", "")); // 产品ID
        ptAccount = decrypt(AppContext.getPreference("self_pt_account_en", "")); // 产品帐号
    }

    /**
     * Also resets the cached country code, which normalizeNumber depends on.
     */
    public static void clearCache() {
        selfPhoneNumber = null;
        ptAccount = null;
        numAccount = null;
        productId = null;
        PhoneUtils.clearCountryCode();
    }
    
    /**
     * Moves the four plaintext values from SharedPreferences into the database table under their
     * "_en" keys, encrypting them on the way. The old keys are removed even when empty. The single
     * commit at the end applies all four removals together, after the database writes.
     */
    public static void migratePrefsToDb(SQLiteDatabase db, SharedPreferences prefs) {
    	SharedPreferences.Editor ed = prefs.edit();
    	String selfPhone = prefs.getString("self_phone_number", "");
    	if (!TextUtils.isEmpty(selfPhone)) {
        	PreferencesTable.setPreference(db, "self_phone_number_en", encrypt(selfPhone));
    	}
    	ed.remove("self_phone_number");
    	String nsg = prefs.getString("self_num_account", "");
    	if (!TextUtils.isEmpty(nsg)) {
        	PreferencesTable.setPreference(db, "self_num_account_en", encrypt(nsg));
    	}
    	ed.remove("self_num_account");
       	String pid = prefs.getString("self_product_id", "");
    	if (!TextUtils.isEmpty(pid)) {
        	PreferencesTable.setPreference(db, "self_product_id_en", encrypt(pid));
    	}
    	ed.remove("self_product_id");
       	String pt = prefs.getString("self_pt_account", "");
    	if (!TextUtils.isEmpty(pt)) {
        	PreferencesTable.setPreference(db, "self_pt_account_en", encrypt(pt));
    	}
    	ed.remove("self_pt_account");
    	ed.commit();
    }
    
    /**
     * The same move, but inside the database: each plaintext key becomes an encrypted "_en" key.
     * The plaintext key is then deleted whether or not it held a value.
     */
    public static void encryptStoredAccounts(SQLiteDatabase db) {
    	String selfPhone = PreferencesTable.getPreference(db, "self_phone_number");
    	if (!TextUtils.isEmpty(selfPhone)) {
        	PreferencesTable.setPreference(db, "self_phone_number_en", encrypt(selfPhone));
    	}
    	PreferencesTable.removePreference(db, "self_phone_number");
    	String nsg = PreferencesTable.getPreference(db, "self_num_account");
    	if (!TextUtils.isEmpty(nsg)) {
        	PreferencesTable.setPreference(db, "self_num_account_en", encrypt(nsg));
    	}
    	PreferencesTable.removePreference(db, "self_num_account");
       	String pid = PreferencesTable.getPreference(db, "self_product_id");
    	if (!TextUtils.isEmpty(pid)) {
        	PreferencesTable.setPreference(db, "self_product_id_en", encrypt(pid));
    	}
    	PreferencesTable.removePreference(db, "self_product_id");
       	String pt = PreferencesTable.getPreference(db, "self_pt_account");
    	if (!TextUtils.isEmpty(pt)) {
        	PreferencesTable.setPreference(db, "self_pt_account_en", encrypt(pt));
    	}
    	PreferencesTable.removePreference(db, "self_pt_account");
    }
    
    /**
     * Legacy values were encrypted with the app label as the key. They are decrypted that way and
     * re-encrypted with the current key. An empty decrypted value removes the "_e" key without
     * writing an "_en" one.
     */
    public static void reencryptStoredAccounts(SQLiteDatabase db) {
    	// If decryptLegacy fails, it returns null. The "_e" key is then kept and no "_en" value is
    	// written.
    	String selfPhone = decryptLegacy(PreferencesTable.getPreference(db, "self_phone_number_e"));
    	if (!TextUtils.isEmpty(selfPhone)) {
        	PreferencesTable.setPreference(db, "self_phone_number_en", encrypt(selfPhone));
    	}
    	if (selfPhone != null) PreferencesTable.removePreference(db, "self_phone_number_e");
    	String nsg = decryptLegacy(PreferencesTable.getPreference(db, "self_num_account_e"));
    	if (!TextUtils.isEmpty(nsg)) {
        	PreferencesTable.setPreference(db, "self_num_account_en", encrypt(nsg));
    	}
    	if (nsg != null) PreferencesTable.removePreference(db, "self_num_account_e");
       	String pid = decryptLegacy(PreferencesTable.getPreference(db, "self_product_id_e"));
    	if (!TextUtils.isEmpty(pid)) {
        	PreferencesTable.setPreference(db, "self_product_id_en", encrypt(pid));
    	}
    	if (pid != null) PreferencesTable.removePreference(db, "self_product_id_e");
       	String pt = decryptLegacy(PreferencesTable.getPreference(db, "self_pt_account_e"));
    	if (!TextUtils.isEmpty(pt)) {
        	PreferencesTable.setPreference(db, "self_pt_account_en", encrypt(pt));
    	}
    	if (pt != null) PreferencesTable.removePreference(db, "self_pt_account_e");
    }
    
    /**
     * Decodes the hex string to bytes, decrypts them with the key from AppInfo.getAppLabel and
     * reads the result as UTF-8.
     */
    private static String decryptLegacy(String str) {
        if (!TextUtils.isEmpty(str)) {
            try {
                byte[] bytes = CryptoUtils.decrypt(AppInfo.getAppLabel(AppContext.getInstance()), CryptoUtils
                        .hexToBytes(str));
                return new String(bytes, "utf-8");
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
        // Empty input is returned as given. Input that fails to decrypt gives null.
        return str;
    }

    /**
     * The inverse of encrypt: hex text to bytes, decrypted with the key from AppInfo.getAppInfo
     * and read as UTF-8. On any exception it falls through and returns the input unchanged, unlike
     * decryptLegacy, which returns null.
     */
    private static String decrypt(String str) {
    	if (!TextUtils.isEmpty(str)) {
			try {
				byte[] bytes = CryptoUtils.decrypt(AppInfo.getAppInfo(AppContext.getInstance()),
				        CryptoUtils.hexToBytes(str));
				return new String(bytes, "utf-8");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
    	return str;
    }

    /**
     * Encrypts the string's UTF-8 bytes with the same key decrypt uses and returns them as a hex
     * string. Null or empty input is returned as given.
     */
    private static String encrypt(final String str) {
    	if(!TextUtils.isEmpty(str)) {
			try {
				byte[] bytes = CryptoUtils.encrypt(AppInfo.getAppInfo(AppContext.getInstance()),
						str.getBytes("utf-8"));
				return CryptoUtils.bytesToHex(bytes);
			} catch (Exception e) {
				e.printStackTrace();
			}
    	}
    	return str;
    }

    public static String getCurrentSimId() {
        String simId = null;
        // Lookup order is the app preference store, then the UI preferences, then the default
        // shared preferences. A value found in an old place is copied into the app store and
        // removed from the old one, so later calls find it at the first step.
        simId = AppContext.getPreference("current_sim_id", null);
        if (simId == null) { //未记录
        	//兼容以前的版本，先从以前的位置读取，如果找不到，找youni的
            SharedPreferences uiPreferences = ActivityStack.getUiPreferences(AppContext.getInstance());
        	if (uiPreferences.contains("current_sim_id")) {
        		//从UIPreferences里获取
        		simId = uiPreferences.getString("current_sim_id", null);
        		AppContext.putPreference("current_sim_id", simId);
    			uiPreferences.edit().remove("current_sim_id").commit(); //从老的位置移走
            } else {
		        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AppContext.getInstance());
		    	if (prefs.contains("current_sim_id")) {
		    		//从youni里获取
		    		simId = prefs.getString("current_sim_id", null);
		    		AppContext.putPreference("current_sim_id", simId);
					prefs.edit().remove("current_sim_id").commit(); //从老的位置移走
		        }
            }
        }
        // Null when no store has a value. Nothing is written in that case, so every call repeats
        // the full lookup.
        return simId;
    }
    
    /**
     * Writes only to the app preference store, which getCurrentSimId checks first.
     */
    public static void setCurrentSimId(String simId) {
        AppContext.putPreference("current_sim_id", simId);
    }
}
