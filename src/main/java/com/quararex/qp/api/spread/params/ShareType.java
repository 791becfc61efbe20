/*
 * Gift types sent as applyType: repost is "1" and download is "2".
 */
package com.quararex.qp.api.spread.params;

/** 
 * 赠送赏类型
 */
public enum ShareType {
    REPOST("1"), DOWNLOAD("2");
    
    private String value;
    
    private ShareType(String value) {
        this.value = value;
    }

    public final String getValue() {
        return value;
    }
}
