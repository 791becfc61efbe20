/*
 * Declares the content URI and the column list of the winenotification table as constants of a
 * BaseColumns interface.
 */
package com.quararex.youni.providers;

import android.net.Uri;
import android.provider.BaseColumns;

public final class WineNotificationContracts {
    
    public interface WineNotificationTable extends BaseColumns {

        Uri uri = Uri
                .parse("content://com.quararex.youni.providers.YouniStructs/winenotification");

        /**
         * event_text and event_text_en hold two text variants side by side. Cursor column indexes
         * follow this order.
         */
        static final String[] projection = { _ID, "send_time", "event_target",
                "event_action", "event_resource_type", "event_resource_id",
                "event_source_id", "event_source_name", "event_source_pic", "read",
                "event_text", "event_text_en","server_noti_ids"};
        
    }    
    
}
