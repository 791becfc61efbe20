/*
 * Source of a receipt, NEAR or CONTACT, with codes 1 and 2; toString returns the code, so CONTACT
 * prints as "2".
 */
package com.quararex.qp.modules.f2f.model;

public enum ReceiptType {
    NEAR(1,"附近"),CONTACT(2,"联系人");
    private final int code;
    private final String label;
    private ReceiptType(int code,String label){
        this.code=code;
        this.label=label;
    }
    public int getCode(){
        return this.code;
    }
    public String toString(){
        return this.code+"";
    }
}
