/*
 * Bounty payout kinds, cash as 0 and gift as 1; toString gives the code as text, for example "1"
 * for gift.
 */
package com.quararex.qp.api.spread.params;

/**
 * 赏金类型
 */
public enum PresentationType {
    PRESENTATION_IN_CASH(0), PRESENTATION_IN_GIFT(1);
    
    private int value;
    
    private PresentationType(int type) {
        value = type;
    }
    
    public final int getValue() {
        return value;
    }
    
    @Override
    public final String toString() {
        return value + "";
    }
    
}
