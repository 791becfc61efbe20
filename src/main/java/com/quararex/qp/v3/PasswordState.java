/*
 * Serializable pairing of a password step with its choice lists. getCode reports that step's
 * count, so the step must not be null.
 */
package com.quararex.qp.v3;

import com.quararex.qp.v3.views.PasswordFragment;

import java.io.Serializable;

public final class PasswordState implements Serializable {
    public ChoiceList[] options;
    public PasswordFragment.PasswordStep state;

    public PasswordState(PasswordFragment.PasswordStep state, ChoiceList[] options) {
        this.state = state;
        this.options = options;
    }

    public final int getCode() {
        return state.getStepCount();
    }
}
