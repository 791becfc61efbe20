/*
 * Exposes only the content URI of the winetag table, whose rows use the BaseColumns _ID key.
 */
package com.quararex.youni.providers;

import android.net.Uri;
import android.provider.BaseColumns;

public final class WineTagContracts {

    public interface WineTagTable extends BaseColumns {
        Uri uri = Uri.parse("content://com.quararex.youni.providers.YouniStructs/winetag");
    }

}
