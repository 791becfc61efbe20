/*
 * Declares result codes as mutable public static ints. They include success and HTTP 200, a block
 * from 1000 to 1007, codes in the 9010xxx and 902000xx ranges, two five-digit codes and one
 * negative code.
 */
package com.quararex.qp.api3;

import java.net.HttpURLConnection;

public final class ResultCodes {
    
    public static int codeSuccess = 0;
    /**
     * Taken from HttpURLConnection.HTTP_OK, which is 200.
     */
    public static int codeHttpOk = HttpURLConnection.HTTP_OK;
    
    public static int codeUnknown = 1000;
    public static int codeInvalidParam = 1001;
    public static int codeNotLogin = 1002;
    public static int codeTimeout = 1003;
    public static int codeServerBusy = 1004;
    public static int codeNoNetwork = 1005;
    public static int codeForbidden = 1006;
    public static int codeNotFound = 1007;
    
    /**
     * The 9010xxx codes run from 9010001 to 9010007 and then jump to 9010009; no 9010008 is
     * defined here.
     */
    public static int codeBalanceLow = 9010001;
    public static int codePayPwdWrong = 9010002;
    public static int codePayPwdLocked = 9010003;
    public static int codeAccountFrozen = 9010004;
    public static int codeLimitExceeded = 9010005;
    public static int codeBankUnavailable = 9010006;
    public static int codeSmsExpired = 9010007;
    public static int codeSmsFailed = 9010009;
    /**
     * These two codes have eight digits (for example 90200002), one more than the 9010xxx codes,
     * so they fall outside that range.
     */
    public static int codeCardInvalid = 90200002;
    public static int codeNameMismatch = 90200003;
    public static int codeOrderClosed = 10020;
    public static int codeOrderPending = 10021;
    /**
     * The only negative code in this class.
     */
    public static int codeDuplicateRequest = -10801102;
    
}
