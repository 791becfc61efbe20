/*
 * Mutable holder for the details a withdrawal collects on top of the inherited UserInfo fields:
 * card, bank, branch, location, amount, remark and two flags. BankAreaLoader reads its user name,
 * province and city to build its area queries, so those must be set before the matching load.
 */
package com.quararex.qp.modules.withdraw;

import com.quararex.qp.modules.commons.UserInfo;

/**
 * 提现时需要用户的一些信息
 */
public final class WithdrawInfo extends UserInfo {

    private String cardNumber;

    private String phone;

    /**
     * Defaults to false until setAgreed is called.
     */
    private boolean agreed;

    private String bankName;

    private String subBranch;

    private String province;

    private String city;

    private String bankBranch;

    /**
     * Also false by default until setFastWithdraw runs.
     */
    private boolean fastWithdraw;

    private String remark;

    /**
     * Boxed, so it stays null until setAmount runs; unboxing getAmount() into a double before then
     * throws NullPointerException.
     */
    private Double amount;

    public String getBankName() {
        return bankName;
    }

    public void setBankName(String bankName) {
        this.bankName = bankName;
    }

    public String getProvince() {
        return province;
    }

    /**
     * Read by loadCities and loadBranches and sent as provinceName.
     */
    public void setProvince(String province) {
        this.province = province;
    }

    public String getSubBranch() {
        return subBranch;
    }

    public void setSubBranch(String subBranch) {
        this.subBranch = subBranch;
    }

    public String getCity() {
        return city;
    }

    /**
     * Read by loadBranches and sent as cityName.
     */
    public void setCity(String city) {
        this.city = city;
    }

    public String getBankBranch() {
        return bankBranch;
    }

    public void setBankBranch(String branch) {
        this.bankBranch = branch;
    }

    public String getCardNumber() {
        return cardNumber;
    }

    public void setCardNumber(String cardNumber) {
        this.cardNumber = cardNumber;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public boolean isAgreed() {
        return agreed;
    }

    public void setAgreed(boolean agreed) {
        this.agreed = agreed;
    }

    public Double getAmount() {
        return amount;
    }

    public void setAmount(Double amount) {
        this.amount = amount;
    }

    public boolean isFastWithdraw() {
        return fastWithdraw;
    }

    public void setFastWithdraw(boolean fastWithdraw) {
        this.fastWithdraw = fastWithdraw;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }
}
