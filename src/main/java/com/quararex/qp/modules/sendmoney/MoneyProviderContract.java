/*
 * Holds the content URIs for the money cash, gift and message record tables. All three share one
 * provider authority and differ only in the last path segment.
 */
package com.quararex.qp.modules.sendmoney;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * 资金账号资料库
 *
 */
public final class MoneyProviderContract {

    /**
     * BaseColumns adds the standard _ID and _COUNT column names to each table class.
     */
    public static final class CashColumns implements BaseColumns {

        public static final Uri CONTENT_URI = Uri.parse("content://com.quararex.youni.providers.YouniStructs/money_cash");

    }

    public static final class GiftColumns implements BaseColumns {

        public static final Uri CONTENT_URI = Uri.parse("content://com.quararex.youni.providers.YouniStructs/money_gift");
    }

    public static final class MsgRecordColumns implements BaseColumns {

        public static final Uri CONTENT_URI = Uri
                .parse("content://com.quararex.youni.providers.YouniStructs/money_msg_record");

    }

}
