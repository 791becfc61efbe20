package com.quararex.youni.emotion;

import org.json.JSONObject;

/**
 * 表情包Bean
 */
public final class EmotionPackageInfo {

    /** 包名称 */
    public String emotionName;
    /** 包ID */
    public String emotionId;
    /**
     * Not read by equals.
     */
    public int type;
    /** 包描述 */
    public String description;
    /** 包封面地址 */
    public String coverPath;
    /** 版本号 */
    public int version;
    public int state;
    /** 包封面Url */
    public String coverUrl;
    /** 所属包名称 */
    public String packageName;
    /** 包扩展信息 */
    public JSONObject extraInfo;

    /**
     * Equality uses only emotionName and emotionId, and either may be null.
     * hashCode uses the same two fields, so hash-based collections treat equal packages as the
     * same.
     */
    @Override
    public final boolean equals(Object o) {
        boolean equal = false;
        if (o instanceof EmotionPackageInfo) {
            EmotionPackageInfo emotionPackageInfo = (EmotionPackageInfo) o;
            if (eq(emotionName, emotionPackageInfo.emotionName) && eq(emotionId, emotionPackageInfo.emotionId)) {
                equal = true;
            }
        }
        return equal;
    }

    @Override
    public final int hashCode() {
        int result = emotionName == null ? 0 : emotionName.hashCode();
        return 31 * result + (emotionId == null ? 0 : emotionId.hashCode());
    }

    private static boolean eq(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }
}
