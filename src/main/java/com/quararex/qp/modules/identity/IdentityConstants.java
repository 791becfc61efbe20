/*
 * Holds the real-name verification statuses; each one pairs a one-character server code with a
 * Chinese display label.
 */
package com.quararex.qp.modules.identity;

public final class IdentityConstants {
    /**
     * 实名信息认证状态
     */
    public enum IdentityStatus {
        IDENTITY_INFO_VERIFIED("1", "身份证通过验证"),
        IDENTITY_INFO_VERIFIED_FAILED("2", "验证未通过"),
        IDENTITY_INFO_UNVERIFIED("3", "未验证"),
        IDENTITY_INFO_VERIFIING("4", "验证中"),
        CLEAR("9", "实名信息清除");
        private final String code;
        private final String label;

        IdentityStatus(final String code, final String label) {
            this.code = code;
            this.label = label;
        }
    }
}
