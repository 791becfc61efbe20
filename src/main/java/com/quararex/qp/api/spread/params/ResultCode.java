/*
 * Pairs a JSON response key with its expected value; entries with a null value name only a key.
 * The gateway handlers read "resultCode" and accept "0" or "1018" as success.
 */
package com.quararex.qp.api.spread.params;

public enum ResultCode {
    OK("resultCode", "0"),
    BILL_REPEAT("resultCode", "1018"),
    WINE_RESOURCE_LOST("resultCode", "-20000002"),
    SDP_OK("status", "200"),
    SDP_ERR_MSG("msg", null),
    SDP_RESULT("result", null),
    BILL_MESSAGE("message", null);
    
    private String key;
    private String value;
    
    private ResultCode(String key, String value) {
        this.key = key;
        this.value = value;
    }
    
    public final String getKey() {
        return key;
    }
    
    public final String getValue() {
        return value;
    }
}
