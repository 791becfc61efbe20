/*
 * String constants naming the fields of an event-log report result.
 */
package com.elbebex.wifilocating.sdk.api.jsonkey;

/** 日志上报时结果字段 */
public class ReportEventLogJsonKey {

    /**
     * Each key's value is spelled the same as its constant name.
     */
    public static final String msg = "msg";
    public static final String dcType = "dcType";
}
