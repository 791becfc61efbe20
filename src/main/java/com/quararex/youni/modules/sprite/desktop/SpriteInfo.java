/*
 * Single shared, mutable holder for the desktop sprite's name, photo and preference key; the key
 * is set once when the class loads.
 */
package com.quararex.youni.modules.sprite.desktop;

import android.graphics.Bitmap;

/** 桌面精灵使用的信息。*/
public final class SpriteInfo {
    public static final SpriteInfo INSTANCE = new SpriteInfo();
    
    static {
        INSTANCE.prefKey = "DESKTOP_YOUNI_PHONE_NUMBER";
    }
    
    public String name;

    /** 桌面Sprite的头像 */
    public Bitmap photo;
    
    /** 号码的key */
    public String prefKey;

}
