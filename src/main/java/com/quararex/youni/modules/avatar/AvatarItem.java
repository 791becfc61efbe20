/*
 * Holds one remote avatar row read from a database cursor.
 */
package com.quararex.youni.modules.avatar;

import android.database.Cursor;

public final class AvatarItem {

    public static final String[] COLUMNS = new String[] { "aid", "b_img_url", "s_img_url" };
    public int avatarId;
    public String bigImgUrl;
    public String smallImgUrl;

    /**
     * Reads by column index, so the query must select COLUMNS in this order: aid, b_img_url,
     * s_img_url.
     */
    public final void readFromCursor(Cursor cursor) {
        this.avatarId = cursor.getInt(0);
        this.bigImgUrl = cursor.getString(1);
        this.smallImgUrl = cursor.getString(2);
    }
}
