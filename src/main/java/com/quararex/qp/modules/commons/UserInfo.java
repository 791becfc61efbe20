/*
 * Holds a user's profile fields as a bean extending SerializableBean, with getters and setters for
 * each.
 */
package com.quararex.qp.modules.commons;

import android.text.TextUtils;

public class UserInfo extends SerializableBean {
    /**
     * Starts as the default document type's key, "ID_CARD_TWO".
     */
    private String cardType = IdCardType.getDefault().getKey();

	public String getCardType() {
		return cardType;
	}

	/**
	 * A null or empty value falls back to the default key, so the stored type is never empty after
	 * this call. Any other string is stored as given, without checking it against IdCardType.
	 */
	public void setCardType(String cardType) {
		this.cardType = TextUtils.isEmpty(cardType) ? IdCardType.getDefault().getKey() : cardType;
	}

    public String getRealName() {
		return realName;
	}

	public void setRealName(String realName) {
		this.realName = realName;
	}

	/**
	 * 用户代码
	 */
    private String userCode;
    /**
     * 真实姓名
     */
    private String realName;
    private String userName;// 用户昵称
    private String mobile;// 手机号
    private String idNumber;// 身份证号
    private String bankCard;// 银行卡
    /**
     * Whether real-name verification has been done; false until set.
     */
    private boolean verified;// 是否实名认证过

    public UserInfo() {

    }

    public String getUserCode() {
		return userCode;
	}
	public void setUserCode(String userCode) {
		this.userCode = userCode;
	}
	public String getUserName() {
		return userName;
	}
	public void setUserName(String userName) {
		this.userName = userName;
	}
	public String getMobile() {
		return mobile;
	}
	public void setMobile(String mobile) {
		this.mobile = mobile;
	}
	/**
	 * 身份证号
	 */
	public String getIdNumber() {
		return idNumber;
	}
	/**
	 * 身份证号
	 */
	public void setIdNumber(String idNumber) {
		this.idNumber = idNumber;
	}
	/**
	 * 银行卡号
	 */
	public String getBankCard() {
		return bankCard;
	}
	/**
	 * 银行卡号
	 */
	public void setBankCard(String bankCard) {
		this.bankCard = bankCard;
	}
	public boolean isVerified() {
		return verified;
	}
	public void setVerified(boolean verified) {
		this.verified = verified;
	}

}
