/*
 * Exposes the content URI of the m_s table, whose rows use the BaseColumns _ID key.
 */
package com.quararex.youni.providers;

import android.net.Uri;
import android.provider.BaseColumns;

public final class MsContracts {

    public static final class MsTable implements BaseColumns {
        
        public static final Uri uri = Uri.parse("content://com.quararex.youni.providers.YouniStructs/m_s");
           
    }
}
