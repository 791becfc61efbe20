/*
 * Collects the request URLs and a few network settings as public static fields, all computed once
 * when the class is first initialized. Most endpoints are the gateway base read from
 * QpSdk.gatewayUrl followed by a /json path, grouped by area: member account, payment, withdraw,
 * deposit, accounting and trade. The bill, face-pay and feed entries are instead absolute URLs
 * that choose between a test host and a live host using testMode. Every value is built by a static
 * initializer in textual order, so later changes to QpSdk.gatewayUrl or testMode do not reach
 * fields already computed. The non-final fields can still be reassigned directly by callers.
 */
package com.quararex.qp.api3;

import com.quararex.qp.QpSdk;

/**
 * Holds only static state and has no instance members; being final, it cannot be subclassed.
 */
public final class ApiEndpoints {
    
    /**
     * The initializers of the final URL fields below run right after this assignment during class
     * initialization, so they see false here. Setting this field later does not switch those URLs
     * to their test hosts.
     */
    public static boolean testMode = false;
    
    /**
     * A plain mutable static that no code in this class reads.
     */
    public static int retryCount = 2;
    public static int defaultStatus = 0;
    /**
     * A timeout in milliseconds: 10000 ms is 10 seconds.
     */
    public static int timeoutMs = 10000;
    
    // ==================== User ====================
    
    public static String validatePath = QpSdk.gatewayUrl + "/json/woa/validate";
    /**
     * validate, authveri and login sit under /json/woa, outside the /json/auth prefix that every
     * later gateway path in this class uses.
     */
    public static String authVerifyPath = QpSdk.gatewayUrl + "/json/woa/authveri";
    public static String loginPath = QpSdk.gatewayUrl + "/json/woa/login";
    /**
     * From here on, every gateway path ends in a /v1_0 segment. The member group keeps the
     * /json/auth/ma prefix until the payment group begins.
     */
    public static String getInfoPath = QpSdk.gatewayUrl + "/json/auth/ma/getInfo/v1_0";
    public static String checkPayPwdPath = QpSdk.gatewayUrl + "/json/auth/ma/checkPayPwd/v1_0";
    public static String setPayPwdPath = QpSdk.gatewayUrl + "/json/auth/ma/setPayPwd/v1_0";
    public static String modifyPayPwdPath = QpSdk.gatewayUrl + "/json/auth/ma/modifyPayPwd/v1_0";
    public static String activePath = QpSdk.gatewayUrl + "/json/auth/ma/active/v1_0";
    /**
     * Builds exactly the same URL as modifyPayPwdPath, so either field reaches the same endpoint.
     */
    public static String modifyPayPwdAltPath = QpSdk.gatewayUrl + "/json/auth/ma/modifyPayPwd/v1_0";
    public static String getVerifyInfoPath = QpSdk.gatewayUrl + "/json/auth/ma/getVerifyInfo/v1_0";
    public static String verifyPath = QpSdk.gatewayUrl + "/json/auth/ma/verify/v1_0";
    public static String uploadCertPicPath = QpSdk.gatewayUrl + "/json/auth/ma/uploadCertPic/v1_0";
    public static String verifyAndUploadPath = QpSdk.gatewayUrl + "/json/auth/ma/verifyAndUpload/v1_0";
    public static String setNickNamePath = QpSdk.gatewayUrl + "/json/auth/ma/setNickName/v1_0";
    public static String uploadMemberIconPath = QpSdk.gatewayUrl + "/json/auth/ma/uploadMemberIcon/v1_0";
    public static String saveMemberIconUrlPath = QpSdk.gatewayUrl + "/json/auth/ma/saveMemberIconUrl/v1_0";
    public static String getMemberIconPath = QpSdk.gatewayUrl + "/json/auth/ma/getMemberIcon/v1_0";
    public static String cleanMemberPath = QpSdk.gatewayUrl + "/json/auth/ma/cleanMember/v1_0";
    public static String queryContactorPath = QpSdk.gatewayUrl + "/json/auth/ma/queryContactor/v1_0";
    public static String queryMemberProfilePath = QpSdk.gatewayUrl + "/json/auth/ma/queryMemberProfile/v1_0";
    public static String saveMemberProfilePath = QpSdk.gatewayUrl + "/json/auth/ma/saveMemberProfile/v1_0";
    public static String saveMobileProfilePath = QpSdk.gatewayUrl + "/json/auth/ma/saveMobileProfile/v1_0";
    public static String queryBalancePath = QpSdk.gatewayUrl + "/json/auth/ma/queryBalance/v1_0";
    /**
     * Points at resetPayPwd0, which is a different path from resetPayPwdPath on the next line.
     */
    public static String resetPayPwdLegacyPath = QpSdk.gatewayUrl + "/json/auth/ma/resetPayPwd0/v1_0";
    public static String resetPayPwdPath = QpSdk.gatewayUrl + "/json/auth/ma/resetPayPwd/v1_0";
    public static String sendValidCodePath = QpSdk.gatewayUrl + "/json/auth/ma/sendValidCode/v1_0";
    /**
     * Points at cleanMember1, which is a different path from cleanMemberPath.
     */
    public static String cleanMemberAltPath = QpSdk.gatewayUrl + "/json/auth/ma/cleanMember1/v1_0";
    public static String checkValidCodePath = QpSdk.gatewayUrl + "/json/auth/ma/checkValidCode/v1_0";
    public static String checkIdOrCardPath = QpSdk.gatewayUrl + "/json/auth/ma/checkIdOrCard/v1_0";
    public static String setNeedPwdPayPath = QpSdk.gatewayUrl + "/json/auth/ma/setNeedPwdPay/v1_0";
    
    // ==================== Payment ====================
    
    public static String getBillPath = QpSdk.gatewayUrl + "/json/auth/payment/getBill/v1_0";
    /**
     * transfer, transfers and transferwm are three different paths under /json/auth/payment.
     */
    public static String transferPath = QpSdk.gatewayUrl + "/json/auth/payment/transfer/v1_0";
    public static String transfersPath = QpSdk.gatewayUrl + "/json/auth/payment/transfers/v1_0";
    public static String transferWmPath = QpSdk.gatewayUrl + "/json/auth/payment/transferwm/v1_0";
    public static String pay4BillPath = QpSdk.gatewayUrl + "/json/auth/payment/pay4Bill/v1_0";
    public static String sendBillPath = QpSdk.gatewayUrl + "/json/auth/payment/sendBill/v1_0";
    public static String getHistoryBillPath = QpSdk.gatewayUrl + "/json/auth/payment/getHistoryBill/v1_0";
    public static String getWaitingPayBillPath = QpSdk.gatewayUrl + "/json/auth/payment/getWaitingPayBill/v1_0";
    public static String removeBillPath = QpSdk.gatewayUrl + "/json/auth/payment/removeBill/v1_0";
    public static String getPairBillListPath = QpSdk.gatewayUrl + "/json/auth/payment/getPairBillList/v1_0";
    
    // ==================== Withdraw ====================
    
    public static String withdrawGetBindBankListPath = QpSdk.gatewayUrl + "/json/auth/withdraw/getBindBankList/v1_0";
    /**
     * The withdraw and deposit groups both define getBindBankList, getSupportBankList, checkCardNo
     * and unBind. Only the withdraw or deposit segment in the path tells each pair of URLs apart.
     */
    public static String withdrawGetSupportBankListPath = QpSdk.gatewayUrl + "/json/auth/withdraw/getSupportBankList/v1_0";
    public static String withdrawCheckCardNoPath = QpSdk.gatewayUrl + "/json/auth/withdraw/checkCardNo/v1_0";
    public static String withdrawBindPath = QpSdk.gatewayUrl + "/json/auth/withdraw/bind/v1_0";
    public static String withdrawUnBindPath = QpSdk.gatewayUrl + "/json/auth/withdraw/unBind/v1_0";
    public static String withdrawPath = QpSdk.gatewayUrl + "/json/auth/withdraw/withdraw/v1_0";
    public static String queryAmountPath = QpSdk.gatewayUrl + "/json/auth/withdraw/queryAmount/v1_0";
    public static String queryProvincePath = QpSdk.gatewayUrl + "/json/auth/withdraw/queryProvince/v1_0";
    public static String queryCityPath = QpSdk.gatewayUrl + "/json/auth/withdraw/queryCity/v1_0";
    public static String queryBranchPath = QpSdk.gatewayUrl + "/json/auth/withdraw/queryBranch/v1_0";
    public static String setDefaultPath = QpSdk.gatewayUrl + "/json/auth/withdraw/setDefault/v1_0";
    public static String queryLimitTipsPath = QpSdk.gatewayUrl + "/json/auth/withdraw/queryLimitTips/v1_0";
    public static String queryArrivalTipsPath = QpSdk.gatewayUrl + "/json/auth/withdraw/queryArrivalTips/v1_0";
    
    // ==================== Deposit ====================
    
    public static String depositGetBindBankListPath = QpSdk.gatewayUrl + "/json/auth/deposit/getBindBankList/v1_0";
    public static String depositGetSupportBankListPath = QpSdk.gatewayUrl + "/json/auth/deposit/getSupportBankList/v1_0";
    public static String depositCheckCardNoPath = QpSdk.gatewayUrl + "/json/auth/deposit/checkCardNo/v1_0";
    public static String preDepositPath = QpSdk.gatewayUrl + "/json/auth/deposit/preDeposit/v1_0";
    public static String checkHpsPaymentInfoPath = QpSdk.gatewayUrl + "/json/auth/deposit/checkHpsPaymentInfo/v1_0";
    /**
     * This sendValidCode lives under /json/auth/deposit, unlike sendValidCodePath in the member
     * group.
     */
    public static String depositSendValidCodePath = QpSdk.gatewayUrl + "/json/auth/deposit/sendValidCode/v1_0";
    public static String reSendValidCodePath = QpSdk.gatewayUrl + "/json/auth/deposit/reSendValidCode/v1_0";
    /**
     * The path segment is spelled preDepositAndSendMSG with an upper-case MSG, unlike the casing
     * of the field name.
     */
    public static String preDepositAndSendMsgPath = QpSdk.gatewayUrl + "/json/auth/deposit/preDepositAndSendMSG/v1_0";
    public static String doDepositPath = QpSdk.gatewayUrl + "/json/auth/deposit/doDeposit/v1_0";
    public static String preBindPath = QpSdk.gatewayUrl + "/json/auth/deposit/preBind/v1_0";
    public static String doBindPath = QpSdk.gatewayUrl + "/json/auth/deposit/doBind/v1_0";
    public static String depositUnBindPath = QpSdk.gatewayUrl + "/json/auth/deposit/unBind/v1_0";
    public static String getSignConPath = QpSdk.gatewayUrl + "/json/auth/deposit/getSignCon/v1_0";
    public static String getSignConLimitPath = QpSdk.gatewayUrl + "/json/auth/deposit/getSignConLimit/v1_0";
    public static String queryConvenienceBankPath = QpSdk.gatewayUrl + "/json/auth/deposit/queryConvenienceBank/v1_0";
    public static String getAllBankListPath = QpSdk.gatewayUrl + "/json/auth/deposit/getAllBankList/v1_0";
    public static String depositBankPath = QpSdk.gatewayUrl + "/json/auth/deposit/bank/v1_0";
    public static String gotoBankPath = QpSdk.gatewayUrl + "/json/auth/deposit/gotobank/v1_0";
    public static String queryEbankResultPath = QpSdk.gatewayUrl + "/json/auth/deposit/queryEbankResult/v1_0";
    /**
     * Although it sits in the deposit group, this path uses the /json/auth/ma prefix.
     */
    public static String queryMaxBalancePath = QpSdk.gatewayUrl + "/json/auth/ma/queryMaxBalance/v1_0";
    public static String ebankLimitPath = QpSdk.gatewayUrl + "/json/auth/deposit/ebankLimit/v1_0";
    
    // ==================== Accounting ====================
    
    public static String getAccountingListPath = QpSdk.gatewayUrl + "/json/auth/accounting/getList/v1_0";
    /**
     * getListS is a different path from the getList path in the accounting group above.
     */
    public static String getAccountingListSPath = QpSdk.gatewayUrl + "/json/auth/accounting/getListS/v1_0";
    
    // ==================== Trade ====================
    
    public static String getTradeListPath = QpSdk.gatewayUrl + "/json/auth/trade/getList/v1_0";
    
    // ==================== Bill ====================
    
    public static final String createBillUrl = testMode ?
            "http://test.billing.example/bill/createBill.json" :
                "http://billing.example/bill/createBill.json";
    
    /**
     * Like createBillUrl, each bill URL picks its host once through testMode. Each pair of
     * literals differs only in host, and the /bill/... path is the same in both.
     */
    public static final String updateBillUrl = testMode ?
            "http://test.billing.example/bill/updateBill.json" :
                "http://billing.example/bill/updateBill.json";
    
    public static final String getBillsUrl = testMode ?
            "http://test.billing.example/bill/getBills.json" :
                "http://billing.example/bill/getBills.json";
    
    public static final String createVoucherUrl = testMode ?
            "http://test.billing.example/bill/createVoucher.json" :
                "http://billing.example/bill/createVoucher.json";
    
    public static final String batchCreateBillUrl = testMode ?
            "http://test.billing.example/bill/batchCreateBill.json" :
                "http://billing.example/bill/batchCreateBill.json";
    
    public static final String batchUpdateBillUrl = testMode ?
            "http://test.billing.example/bill/batchUpdateBill.json" :
                "http://billing.example/bill/batchUpdateBill.json";
    
    public static final String unfrozenVoucherAmountsUrl = testMode ?
            "http://test.billing.example/bill/unfrozenVoucherAmounts.json" :
                "http://billing.example/bill/unfrozenVoucherAmounts.json";
    
    // ==================== Youmoni ====================
    
    public static final String frozenBalancePath = QpSdk.gatewayUrl + "/json/auth/youmoni/frozenBalance/v1_0";
    
    /**
     * frozenBalancePath above is a gateway path, while this entry and the reward entries after it
     * are absolute URLs chosen through testMode.
     */
    public static final String unFrozenWholeVoucherUrl = testMode ?
            "http://test.billing.example/bill/unFrozenWholeVoucher.json" :
                "http://billing.example/bill/unFrozenWholeVoucher.json";
    
    public static final String applyRewardUrl = testMode ?
            "http://test.billing.example/bill/applyReward.json" :
                "http://billing.example/bill/applyReward.json";
    
    /**
     * The feed entries use a different host from the bill entries, and their paths have no .json
     * suffix.
     */
    public static final String listResourceTopRewardUserUrl = testMode ?
            "http://test.feed.example/feed/list_resource_top_reward_user" :
                "http://feed.example/feed/list_resource_top_reward_user";
    
    public static final String boostResourceUrl = testMode ?
            "http://test.feed.example/feed/boost_resource" :
                "http://feed.example/feed/boost_resource";
    
    public static final String selectResourceOfRewardUrl = testMode ?
            "http://test.feed.example/feed/select_resource_of_reward" :
                "http://feed.example/feed/select_resource_of_reward";
    
    public static final String recMoneyDldRewardUrl = testMode ?
            "http://test.feed.example/feed/rec_money_dld_reward" :
                "http://feed.example/feed/rec_money_dld_reward";
    
    // ==================== YouniMas ====================
    
    public static final String youniMasPayPath = QpSdk.gatewayUrl + "/json/auth/youniMas/youniMasPay/v1_0";
    
    /**
     * youniMasPay and youniMasBill go through the gateway. The face-pay URLs after them use the
     * bill host and testMode, like the other bill entries.
     */
    public static final String youniMasBillPath = QpSdk.gatewayUrl + "/json/auth/youniMas/youniMasBill/v1_0";
    
    public static final String createFacePayUrl = testMode ?
            "http://test.billing.example/bill/createFacePay.json" :
                "http://billing.example/bill/createFacePay.json";
    
    public static final String updateFacePayUrl = testMode ?
            "http://test.billing.example/bill/updateFacePay.json" :
                "http://billing.example/bill/updateFacePay.json";
    
    public static final String queryFacePayTotalAmountUrl = testMode ?
            "http://test.billing.example/bill/queryFacePayTotalAmount.json" :
                "http://billing.example/bill/queryFacePayTotalAmount.json";
    
}
