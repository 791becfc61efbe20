/*
 * Declares the content URI and the column list of the transmysales table, whose rows describe a
 * sold resource with up to five purchase records.
 */
package com.quararex.youni.providers;

import android.net.Uri;
import android.provider.BaseColumns;

public final class TransMySalesContracts {

    public interface TransMySalesTable extends BaseColumns {

        Uri uri = Uri
                .parse("content://com.quararex.youni.providers.YouniStructs/transmysales");

        /**
         * Purchases occupy five numbered triples, purchase_nameN, purchase_phoneN and pay_timeN
         * for N from 1 to 5; there are no columns for a sixth purchase. Used as a projection, the
         * position of each entry is its cursor column index.
         */
        static final String[] projection = { _ID, "key", "resource_id", "title", "type",
                "content_text", "content_resource_url", "content_thumbnail_url",
                "resource_post_time", "resource_update_time", "parameter", "price",
                "store_count", "sale_state", "purchase_name1", "purchase_phone1",
                "pay_time1", "purchase_name2", "purchase_phone2", "pay_time2",
                "purchase_name3", "purchase_phone3", "pay_time3", "purchase_name4",
                "purchase_phone4", "pay_time4", "purchase_name5", "purchase_phone5",
                "pay_time5", 
                // extend
                "expand_data1", "expand_data2", "expand_data3", "expand_data4",
                "expand_data5", "need_show_more" };
    }

}
