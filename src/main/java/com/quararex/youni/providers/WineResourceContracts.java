/*
 * Declares the content URI and the full column list of the wineresource table. Its rows hold a
 * posted resource with its counts, its poster, three flat comment slots, prices and reward totals.
 */
package com.quararex.youni.providers;

import android.net.Uri;
import android.provider.BaseColumns;

public final class WineResourceContracts {

    public interface WineResourceTable extends BaseColumns {

        Uri uri = Uri
                .parse("content://com.quararex.youni.providers.YouniStructs/wineresource");

        /**
         * Each comment slot, comment1 to comment3, has id, sdid, content, date, user name and
         * photo URL columns. The to_sdid, to_user_name and type columns for each slot come later,
         * after the expand columns, not beside the slot. Code that reads this projection by
         * position depends on the order, so inserting an entry mid-array would shift the index of
         * every later column.
         */
        static final String[] projection = { 
        	_ID, "key", "resource_id", "title", "type", "resource_sdid", "content_text", 
        	"content_resource_url", "content_thumbnail_url", "resource_tags", 
        	"resource_post_time", "recent_comment_time", "like_count", 
        	"comment_count", "forward_count", "resource_user_name", 
        	"resource_user_photo_url", "parameter", "position", 
        	"post_sdid", "post_user_name", "post_user_photo_url", 
        	"comment1_id", "comment1_sdid", "comment1_content", "comment1_date", 
        	"comment1_user_name", "comment1_user_photo_url", 
        	"comment2_id", "comment2_sdid", "comment2_content", "comment2_date", 
        	"comment2_user_name", "comment2_user_photo_url", "comment3_id", 
        	"comment3_sdid", "comment3_content", "comment3_date", 
        	"comment3_user_name", "comment3_user_photo_url", "liked", 
        	"forwarded", 
        	// extend
            "expand_data1", 
            "expand_data2", 
            "expand_data3",
            "expand_data4", 
            "expand_data5", 
            // update time
            "resource_update_time",
            // price, store count
            "price", "store_count",
            // purchase time; likers
            "pay_time", "liker_data_string",
            "comment1_to_sdid","comment1_to_user_name","comment2_to_sdid","comment2_to_user_name","comment3_to_sdid","comment3_to_user_name",
            // comment type
            "comment1_type","comment2_type","comment3_type",
            
            // reward fields
            "rewards_count",
            
            "rewards_total",
            "forward_reward_total",
            "forward_reward_rest",
            "forward_reward_per",
            "forward_reward_paied"            
        };

    }

}
