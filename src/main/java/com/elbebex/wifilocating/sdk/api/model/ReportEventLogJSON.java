package com.elbebex.wifilocating.sdk.api.model;

/** 日志上报时结果JSON对象 */
public class ReportEventLogJSON extends StateJSON {
}
