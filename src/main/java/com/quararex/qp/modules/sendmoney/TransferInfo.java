/*
 * Plain holder for one transaction's name, number, amount, message, time and type.
 */
package com.quararex.qp.modules.sendmoney;

/**
 * 交易信息
 *
 */
public final class TransferInfo {
    public String name;
    public String number;
    public String amount;
    public String message;
    public String time;

    public int type;
}
