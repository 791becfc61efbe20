/*
 * Mutable holder for one card's deposit data, passed between the deposit screens and handlers. It
 * carries identity fields, the server's balance and quota figures, per-card limits, check flags
 * and the order's depositId. Handlers fill it from server replies and read it back to build
 * requests. Several fields inherited from UserInfo take other meanings in this module: userName
 * holds the bank code, userCode the bank name, mobile the card number and idNumber the certificate
 * type.
 */
package com.quararex.qp.modules.deposit;

import com.quararex.qp.modules.commons.UserInfo;
import com.quararex.qp.modules.notice.NoticeItem;

public final class DepositParams extends UserInfo {
	private String trueName;
	private String certNo;
	private String validDate;
	/**
	 * True for bound cards from parseCardList and false after CardCheckHandler's check.
	 */
	private boolean cardVerified;
	/**
	 * DepositSubmitHandler reads this to fill isNeedSign.
	 */
	private boolean needSign;
	private String tipText;
	private String password;
	/**
	 * The three balance figures are boxed, so they stay null until a balance or card-check reply
	 * sets them. CardCheckHandler may store NaN here for a missing key.
	 */
	private Double balance;
	private Double balanceLimit;
	private Double balanceRemain;
	/**
	 * Filled from QP_MESSAGE by CardCheckHandler; a blank value makes identityVerified true.
	 */
	private String encryptedCardNo;
	private String signMobile;
	private boolean identityVerified;
	/**
	 * The four quota values come from the card-check balance section. A missing key stores 0 for
	 * the counts and NaN for the amounts.
	 */
	private int availableCount;
	private double availableAmount;
	private int dailyCount;
	private double dailyAmount;
	/**
	 * Parsed from QP_TIPS by CardCheckHandler.
	 */
	private NoticeItem[] tips;
	private boolean deductEnabled;
	private boolean supportsHps;
	private String cardExpiry;
	/**
	 * Sent as validCode by DepositSubmitHandler.
	 */
	private String validCode;
	
	public void setTips(NoticeItem[] tips) {
		this.tips = tips;
	}
	
	public NoticeItem[] getTips() {
		return tips;
	}

	private String securityCode;
	/**
	 * Whole-number per-card limits. parseCardList requires all four keys, while CardCheckHandler
	 * stores 0 for any that are missing.
	 */
	private int orderAmountLimit;
	private int onlineOrderAmountLimit;
	private int onlineDailyAmountLimit;
	private int dailyTimesLimit;
    private boolean canPay;
    private boolean needCardExpiry;
    private boolean needIdentity;

    /**
     * These flags are stored only by their setters; nothing shown derives them.
     */
    private boolean canPayNow;
    private boolean supportsAmount;

    /**
     * Boxed; DepositSubmitHandler joins it into text, so a null amount turns into the word null
     * there.
     */
    private Double depositAmount;

    /**
     * Set from requestOrder's reply, then sent by queryResult and by submitDeposit.
     */
    private String depositId;
    private String bindingId;
    /**
     * Taken from the bound card's agreementNo and sent back on submit.
     */
    private String agreementNo;

	public void setOrderAmountLimit(int amount) {
	    orderAmountLimit = amount;
	}
	public void setDailyTimesLimit(int dailyTimesLimit) {
		this.dailyTimesLimit = dailyTimesLimit;
	}
	public void setOnlineOrderAmountLimit(int onlineOrderAmountLimit) {
		this.onlineOrderAmountLimit = onlineOrderAmountLimit;
	}
	public void setOnlineDailyAmountLimit(int onlineDailyAmountLimit) {
		this.onlineDailyAmountLimit = onlineDailyAmountLimit;
	}

	
	public Double getDepositAmount() {
		return depositAmount;
	}
	public void setDepositAmount(Double depositAmount) {
		this.depositAmount = depositAmount;
	}
	public String getTrueName() {
		return trueName;
	}
	public void setTrueName(String trueName) {
		this.trueName = trueName;
	}
	public String getCertNo() {
		return certNo;
	}
	public void setCertNo(String certNo) {
		this.certNo = certNo;
	}
	public String getValidDate() {
		return validDate;
	}
	public void setValidDate(String validDate) {
		this.validDate = validDate;
	}
	public String getSecurityCode() {
		return securityCode;
	}
	public void setSecurityCode(String securityCode) {
		this.securityCode = securityCode;
	}
	public boolean getCardVerified() {
		return cardVerified;
	}
	public void setCardVerified(boolean sign) {
		this.cardVerified = sign;
	}
	public boolean getNeedSign() {
		return needSign;
	}
	public void setNeedSign(boolean sign) {
		this.needSign = sign;
	}
	public String getTipText() {
		return this.tipText;
	}
	public void setTipText(String text) {
		this.tipText = text;
	}
	public void setBalance(Double balance) {
		this.balance = balance;
	}
	public Double getBalanceLimit() {
		return balanceLimit;
	}
	public void setBalanceLimit(Double balanceLimit) {
		this.balanceLimit = balanceLimit;
	}
	public Double getBalanceRemain() {
		return balanceRemain;
	}
	public void setBalanceRemain(Double balanceRemain) {
		this.balanceRemain = balanceRemain;
	}
	public String getDepositId() {
		return depositId;
	}
	public void setDepositId(String id) {
		this.depositId = id;
	}
	public String getBindingId() {
		return bindingId;
	}
	public void setBindingId(String id) {
		this.bindingId = id;
	}
	public String getAgreementNo() {
		return agreementNo;
	}
	public void setAgreementNo(String agreementNo) {
		this.agreementNo = agreementNo;
	}
	public String getPassword() {
		return password;
	}
	public void setPassword(String password) {
		this.password = password;
	}
	public String getCardExpiry() {
		return cardExpiry;
	}
	public void setCardExpiry(String cardExpiry) {
		this.cardExpiry = cardExpiry;
	}
	public boolean getCanPay() {
		return canPay;
	}
	public void setCanPay(boolean canPay) {
		this.canPay = canPay;
	}
	public boolean getNeedCardExpiry() {
		return needCardExpiry;
	}
	public void setNeedCardExpiry(boolean needCardExpiry) {
		this.needCardExpiry = needCardExpiry;
	}
	public boolean getNeedIdentity() {
		return needIdentity;
	}
	public void setNeedIdentity(boolean needIdentity) {
		this.needIdentity = needIdentity;
	}
	public void setDailyCount(int dailyCount) {
		this.dailyCount = dailyCount;
	}
	public void setAvailableAmount(double availableAmount) {
		this.availableAmount = availableAmount;
	}
	public void setDailyAmount(double dailyAmount) {
		this.dailyAmount = dailyAmount;
	}
	public void setAvailableCount(int count) {
		this.availableCount = count;
	}
	
	public boolean getIdentityVerified() {
		return identityVerified;
	}
	public void setIdentityVerified(boolean identityVerified) {
		this.identityVerified = identityVerified;
	}
	public String getEncryptedCardNo() {
		return encryptedCardNo;
	}
	public void setEncryptedCardNo(String encryptedCardNo) {
		this.encryptedCardNo = encryptedCardNo;
	}
	public String getSignMobile() {
		return signMobile;
	}
	public void setSignMobile(String signMobile) {
		this.signMobile = signMobile;
	}
	public boolean getDeductEnabled() {
		return deductEnabled;
	}
	public void setDeductEnabled(boolean deductEnabled) {
		this.deductEnabled = deductEnabled;
	}
	public boolean getSupportsHps() {
		return supportsHps;
	}
	public void setSupportsHps(boolean supportsHps) {
		this.supportsHps = supportsHps;
	}
	
	public String getValidCode() {
		return validCode;
	}
	public void setValidCode(String validCode) {
		this.validCode = validCode;
	}
	public boolean getCanPayNow() {
		return canPayNow;
	}
	public void setCanPayNow(boolean canPayNow) {
		this.canPayNow = canPayNow;
	}
	public boolean getSupportsAmount() {
		return supportsAmount;
	}
	public void setSupportsAmount(boolean supportsAmount) {
		this.supportsAmount = supportsAmount;
	}

    /**
     * Public, so it can be read or written directly as well as through the accessors.
     */
    public boolean supported;

    public void setSupported(boolean supported) {
        this.supported=supported;
    }

    /** PT001 and the like: how the bank takes the deposit. */
    private String paymentType;

    public String getPaymentType() {
        return paymentType;
    }

    public void setPaymentType(String paymentType) {
        this.paymentType = paymentType;
    }

    /** The bind request number the pre-bind answers with, sent back on the bind. */
    private String certType;

    public String getCertType() {
        return certType;
    }

    public void setCertType(String certType) {
        this.certType = certType;
    }

    public boolean getSupported() {
        return supported;
    }
}
