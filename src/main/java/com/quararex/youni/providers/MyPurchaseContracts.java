/*
 * Declares the content URI and the column list of the mypurchase table as constants of a
 * BaseColumns interface.
 */
package com.quararex.youni.providers;

import android.net.Uri;
import android.provider.BaseColumns;

public final class MyPurchaseContracts {
    
    public interface MyPurchaseTable extends BaseColumns {
        Uri uri = Uri.parse("content://com.quararex.youni.providers.YouniStructs/mypurchase");
        /**
         * Unlike the other projections in these files, this one begins with a plain id column
         * rather than _ID. Cursor indexes follow this order.
         */
        static final String[] projection = { 
            "id",
            "resid",
            "name", 
            "phone", 
            "content", 
            "url",
            "res_url",
            "thumb_rul",
            "value",
            "state",
            "pay_time",       
            "tag",              
            "create_time",
            "update_time"
        };
    }
}
