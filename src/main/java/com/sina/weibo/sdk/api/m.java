package com.sina.weibo.sdk.api;

import android.os.Bundle;

/**
 * 对媒体消息的打包器类
 * 
 */
public final class m {

    /**
     * {@link BaseMediaObject} 对象
     */
    public BaseMediaObject a;

    /**
     * 将对象转换为 Bundle
     * 
     * @param bundle {@link Bundle}
     * @return Bundle
     */
    public final Bundle a(Bundle bundle) {
        // Nothing is written when no media object is set, so the bundle comes back unchanged.
        if (this.a != null) {
            // The object goes in under one key and the string from b() under a second key, so a
            // reader needs both keys.
            bundle.putParcelable("_weibo_message_media", this.a);
            bundle.putString("_weibo_message_media_extra", this.a.b());
        }
        return bundle;
    }
}
