/*
 * Holds the layout of one cash style: a background image, which is a drawable for built-in styles
 * and a URL for styles read from a cursor, plus where the amount text and avatar are drawn. Layout
 * values are stored at twice the drawing unit and halved by the scale methods. Styles order by
 * ascending priority, and each style weakly remembers the task loading its image for
 * CashImageLoader.
 */
package com.quararex.qp.modules.sendmoney;

import android.database.Cursor;
import android.graphics.Rect;

import com.quararex.youni.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * 表示一个圈钱样式
 */
public final class CashStyle implements Comparable<Object> {
    public int cashId;
    public int status;
    /**
     * 圈钱图片
     */
    int imageResId;

    String imageUrl;
    /**
     * 金额文字位置
     */
    int moneyX;
    int moneyY;
    int moneyGravity;
    /**
     * 金额文字字号
     */
    int moneyTextSize;
    /**
     * 金额文字颜色
     */
    int moneyTextColor;
    /**
     * 头像位置
     */
    int avatarX;
    int avatarY;
    int avatarWidth;
    int avatarHeight;
    /**
     * 优先级
     */
    int priority;

    /**
     * 加载圈钱图片的任务
     */
    private WeakReference<CashImageLoader.LoadCashImageTask> loadTaskRef;

    /**
     * Order must match readFromCursor, which reads by position; the last column fills priority.
     */
    public static String[] columnNames = { "cash_id", "status", "image_url", "money_x", "money_y",
            "money_gravity", "money_textsize", "money_textcolor", "avatar_x", "avatar_y", "avatar_width",
            "avatar_height", "expand_data1" };

    /**
     * Built-in styles in insertion order 1, 2, 6, 4, 5; sorting with compareTo gives 1, 2, 4, 5,
     * 6.
     */
    public final static ArrayList<CashStyle> STYLES = new ArrayList<CashStyle>();
    static {
        CashStyle cs;

        cs = new CashStyle(1, R.drawable.qp_bg_money_style1);
        cs.setTextLayout(0, 78, 144, 29, -13485270);
        cs.setAvatarBounds(238, 88, 120, 120);
        STYLES.add(cs);

        cs = new CashStyle(2, R.drawable.qp_bg_money_style2);
        cs.setTextLayout(0, 86, 207, 45, -8237721);
        STYLES.add(cs);

        cs = new CashStyle(6, R.drawable.qp_bg_money_style6);
        cs.setTextLayout(0, 40, 55, 50, -16448510);
        cs.setAvatarBounds(261, 86, 105, 105);
        STYLES.add(cs);

        cs = new CashStyle(4, R.drawable.qp_bg_money_style4);
        cs.setTextLayout(0, 68, 131, 41, -9989099);
        STYLES.add(cs);

        cs = new CashStyle(5, R.drawable.qp_bg_money_style5);
        cs.setTextLayout(0, 105, 158, 51, -7398107);
        STYLES.add(cs);
    }

    public CashStyle() {
    }

    private CashStyle(int cashId, int imageResId) {
        this.cashId = cashId;
        this.imageResId = imageResId;
        // Built-in priorities lie above 10000 and step by 100 per id, e.g. id 6 gives 10600.
        priority = 10000 + 100 * cashId;
    }

    private void setTextLayout(int x, int moneyX, int moneyY, int textSize, int color) {
        moneyGravity = 0;
        this.moneyX = moneyX;
        this.moneyY = moneyY;
        moneyTextSize = textSize;
        moneyTextColor = color;
    }

    private void setAvatarBounds(int x, int y, int width, int height) {
        avatarX = x;
        avatarY = y;
        avatarWidth = width;
        avatarHeight = height;
    }

    public final float scaleMoneyX(float scale) {
        // Halves the stored value: moneyX 78 at scale 1.5 gives 58.5.
        return scale * moneyX / 2;
    }

    public final float scaleMoneyY(float scale) {
        return scale * moneyY / 2;
    }

    public final float scaleMoneyTextSize(float scale) {
        return scale * moneyTextSize / 2;
    }

    public final boolean hasAvatar() {
        // Both coordinates must be positive, so built-in styles 2, 4 and 5 have no avatar.
        return avatarX > 0 && avatarY > 0;
    }

    /**
     * Returns null without an avatar; otherwise right and bottom extend from the scaled origin,
     * e.g. style 1 at scale 2 gives (238, 88, 358, 208).
     */
    public final Rect getAvatarRect(float scale) {
        Rect rect = null;
        if (hasAvatar()) {
            int x = (int) (scale * avatarX / 2);
            int y = (int) (scale * avatarY / 2);
            int width = (int) (x + scale * avatarWidth / 2);
            int height = (int) (y + scale * avatarHeight / 2);
            rect = new Rect(x, y, width, height);
            return rect;
        } else {
            return rect;
        }
    }

    /**
     * The cursor must project columnNames in that order; imageResId stays 0 for styles read here.
     */
    public final void readFromCursor(Cursor cursor) {
        int i = 0;
        this.cashId = cursor.getInt(i++);
        this.status = cursor.getInt(i++);
        this.imageUrl = cursor.getString(i++);
        this.moneyX = cursor.getInt(i++);
        this.moneyY = cursor.getInt(i++);
        this.moneyGravity = cursor.getInt(i++);
        this.moneyTextSize = cursor.getInt(i++);
        this.moneyTextColor = cursor.getInt(i++);
        this.avatarX = cursor.getInt(i++);
        this.avatarY = cursor.getInt(i++);
        this.avatarWidth = cursor.getInt(i++);
        this.avatarHeight = cursor.getInt(i++);
        this.priority = cursor.getInt(i++);
    }

    /**
     * A weak reference lets a finished task be collected, after which getLoadTask returns null.
     */
    public final void setLoadTask(CashImageLoader.LoadCashImageTask task) {
        this.loadTaskRef = new WeakReference<CashImageLoader.LoadCashImageTask>(task);
    }

    public final CashImageLoader.LoadCashImageTask getLoadTask() {
        return loadTaskRef != null ? loadTaskRef.get() : null;
    }

    @Override
    public final int compareTo(Object another) {
        // Subtraction orders ascending by priority; the cast means only CashStyle arguments are
        // accepted.
        return this.priority - ((CashStyle) another).priority;
    }
}
