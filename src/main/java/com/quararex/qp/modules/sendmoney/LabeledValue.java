/*
 * Holds a label, its value and a selection flag that is set after construction.
 */
package com.quararex.qp.modules.sendmoney;

public final class LabeledValue {
    String label;
    String value;
    boolean selected;

    LabeledValue(String label, String value) {
        this.label = label;
        this.value = value;
    }
}
