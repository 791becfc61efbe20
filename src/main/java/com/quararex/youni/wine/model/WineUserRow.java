/*
 * A WineUser that also carries its database rowId, read from cursor column 18, and compares by
 * reference instead of by sdid.
 */
package com.quararex.youni.wine.model;

import android.database.Cursor;

/**
 * Y友用户模型
 */
public final class WineUserRow extends WineUser {

    public long rowId;

    public WineUserRow() {
        super((String) null);
    }

    public WineUserRow(Cursor cursor) {
        super(cursor);
        rowId = cursor.getLong(18);
    }

    @Override
    public final boolean equals(Object o) {
        // 仅比较Object引用。
        return this == o;
    }

}
