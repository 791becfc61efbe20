package com.quararex.qp.api;

/**
 * Errors raised on this side of an API call, each with a numeric code that no HTTP status uses,
 * so a result carrying one is never taken for a success.
 */
public enum ApiErrorCode {
    NETWORK_ERROR("-1", "网络异常，请检查网络后重试"),
    PARSE_ERROR("-2", "数据解析错误"),
    CALLER_ERROR("-3", "请求处理失败"),
    INTERNAL_ERROR("-4", "内部错误");

    private final String code;
    private final String message;

    private ApiErrorCode(String code, String message) {
        this.code = code;
        this.message = message;
    }

    public final String getCode() {
        return code;
    }

    public final String getMessage() {
        return message;
    }

    /** The error with this code, or null when the code is none of them. */
    public static ApiErrorCode fromCode(String code) {
        for (ApiErrorCode errorCode : values()) {
            if (errorCode.code.equals(code)) {
                return errorCode;
            }
        }
        return null;
    }
}
