/*
 * Exposes only the content URI of the wine_publish_pending2 table; its rows use the BaseColumns
 * _ID key.
 */
package com.quararex.youni.providers;

import android.net.Uri;
import android.provider.BaseColumns;

public final class WinePublishPendingContracts {

    public interface WinePublishPendingTable extends BaseColumns {

        Uri uri = Uri
                .parse("content://com.quararex.youni.providers.YouniStructs/wine_publish_pending2");

    }

}
