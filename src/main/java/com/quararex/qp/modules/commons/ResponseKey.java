/*
 * Pairs each response key string with a readable label. Only the key is exposed, through getKey.
 */
package com.quararex.qp.modules.commons;

/**
 * 网络请求返回的状态码与字段名枚举
 */
public enum ResponseKey {
    OK("200", "成功"), STATUS("status", "状态"), RESULT("result", "结果"), CODE("code", "结果代码"), MSG("msg", "结果信息");

    private final String key, label;

    private ResponseKey(String key, String label) {
        this.key = key;
        this.label = label;
    }

    public final String getKey() {
        return key;
    }
}
