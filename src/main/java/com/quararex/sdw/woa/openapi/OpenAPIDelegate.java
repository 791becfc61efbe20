/*
 * Keeps one lazily created instance and, on each call with a non-null context, makes sure license
 * data, keys and the user agent are loaded. The license and DES keys are loaded together when
 * either the product id or the static key is still null. The user agent is initialized separately
 * when it is null. A null context only returns the instance and loads nothing.
 */
package com.quararex.sdw.woa.openapi;

import android.content.Context;

import com.quararex.sdw.woa.util.BuildConfigInfo;
import com.quararex.sdw.woa.util.Logger;
import com.quararex.sdw.woa.secret.DesConfigLoader;
import com.quararex.sdw.woa.secret.LicenseKeyLoader;

public final class OpenAPIDelegate{
    
    private static OpenAPIDelegate instance = null;
    
    private OpenAPIDelegate() {	}
    
    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    public synchronized static OpenAPIDelegate getInstance(Context context){
        if (instance == null) {
            instance = new OpenAPIDelegate();    			
        }
        
        Logger.infoLog("OpenAPIDelegate", "OpenAPI instance init.............");
        
        if (context != null) {
			if (LicenseKeyLoader.productId == null
					|| LicenseKeyLoader.staticKey == null) {
			    LicenseKeyLoader.loadLicense(context);
			    DesConfigLoader.loadKeys();
			}
            
            Logger.infoLog("OpenAPIDelegate", "OpenAPI instance init.............UA=" + BuildConfigInfo.userAgent);
            if (Logger.debugEnabled) {
                System.out.println("OpenAPI instance init.............UA=" + BuildConfigInfo.userAgent);
            }
    		if (BuildConfigInfo.userAgent == null) {
    			// 初始化UA
                Logger.infoLog("OpenAPIDelegate", "OpenAPI instance init.............initUA");
    			BuildConfigInfo.initUserAgent(context);    			
    		}
        }        
    	return instance;
    }
}
