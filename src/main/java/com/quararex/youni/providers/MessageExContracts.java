/*
 * Exposes the content URI of the message_ex table, whose rows use the BaseColumns _ID key.
 */
package com.quararex.youni.providers;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * @desc 辅助message表
 * 
 */
public final class MessageExContracts {

    /**
     * Table that holds message_ex.
     */
    public static final class MessageExTable implements BaseColumns {

        public static final Uri uri = Uri.parse("content://com.quararex.youni.providers.YouniStructs/message_ex");

    }
}
