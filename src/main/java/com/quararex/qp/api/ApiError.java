/*
 * An error value with a code, message and scope: ofBiz keeps the default BIZ scope for errors
 * reported in the server's JSON, while the other factories mark HTTP, transport and caller errors
 * NON_BIZ.
 */
package com.quararex.qp.api;

import android.text.TextUtils;

public final class ApiError {

    private String code = "";
    /**
     * Defaults to BIZ; every factory except ofBiz overwrites it with NON_BIZ.
     */
    private ErrorScope scope = ErrorScope.BIZ;
    private String message;

    private ApiError(String code, String message) {
        this.code = code;
        this.message = message;
    }

    private ApiError(ApiErrorCode errorCode) {
        this.code = errorCode.getCode();
        this.message = errorCode.getMessage();
    }

    public static ApiError fromErrorCode(ApiErrorCode errorCode) {
        ApiError error = new ApiError(errorCode);
        error.scope = ErrorScope.NON_BIZ;
        return error;
    }

    public static ApiError ofBiz(String code, String message) {
        return new ApiError(code, message);
    }

    public static ApiError ofNonBiz(String code, String message) {
        ApiError error = new ApiError(code, message);
        error.scope = ErrorScope.NON_BIZ;
        return error;
    }

    public final String getCode() {
        return this.code;
    }

    public final String getMessage() {
        return this.message;
    }

    @Override
    public final String toString() {
        // Falls back to the code when the message is null or empty, e.g. code "123" with no
        // message prints code=123.
        return !TextUtils.isEmpty(this.message) ? this.message : "code=" + this.code;
    }

    public static ApiError fromHttpStatus(int status) {
        ApiError error = new ApiError(ApiErrorCode.NETWORK_ERROR);
        error.scope = ErrorScope.NON_BIZ;
        // Statuses up to 300 and 301–499 other than 404 keep the NETWORK_ERROR message.
        if (status > 300)
            if (status != 404) {
                // Only 500 and above switch to the server-error text, while 404 gets its own
                // not-found text from the else branch.
                if (status >= 500)
                    error.message = "服务器内部错误";
            } else
                error.message = "找不到请求地址";
        return error;
    }
}
