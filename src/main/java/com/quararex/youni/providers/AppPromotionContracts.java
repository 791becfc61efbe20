/*
 * Holds content URIs for three tables of one provider. Each nested class adds only its URI to the
 * _ID and _COUNT column names it inherits from BaseColumns.
 */
package com.quararex.youni.providers;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * @desc 应用推荐数据contract
 * 
 */
public final class AppPromotionContracts {

    public static final class AppPromotionTable implements BaseColumns {

        /**
         * The version and banner tables below use the same authority and differ only in the final
         * path segment.
         */
        public static final Uri uri = Uri.parse("content://com.quararex.youni.providers.YouniStructs/a_p");
    }

    public static final class AppPromotionVersionTable implements BaseColumns {

        public static final Uri uri = Uri.parse("content://com.quararex.youni.providers.YouniStructs/a_p_v");
    }

    public static final class BannerTable implements BaseColumns {

        public static final Uri uri = Uri.parse("content://com.quararex.youni.providers.YouniStructs/p_banner");
    }
}
