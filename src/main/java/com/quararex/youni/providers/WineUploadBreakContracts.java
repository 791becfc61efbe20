/*
 * Exposes only the content URI of the wine_upload_from_break table; its rows use the BaseColumns
 * _ID key.
 */
package com.quararex.youni.providers;

import android.net.Uri;
import android.provider.BaseColumns;

public final class WineUploadBreakContracts {

    public interface WineUploadBreakTable extends BaseColumns {
        Uri uri = Uri.parse("content://com.quararex.youni.providers.YouniStructs/wine_upload_from_break");

    }

}
