/*
 * Serializable list of choice items with a flag. The two factories differ only in that flag. Each
 * stores the passed items array itself, not a copy.
 */
package com.quararex.qp.v3;

import java.io.Serializable;

public final class ChoiceList implements Serializable {
    public boolean multiple;
    public CharSequence[] items;

    private ChoiceList(boolean multiple, CharSequence[] items) {
        this.multiple = multiple;
        this.items = items;
    }

    public static ChoiceList newPlain(CharSequence... items) {
        return new ChoiceList(false, items);
    }

    public static ChoiceList newMultiple(CharSequence... items) {
        return new ChoiceList(true, items);
    }
}
