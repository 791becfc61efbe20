/*
 * A base class whose only method, reset, does nothing unless a subclass overrides it.
 */
package com.quararex.qp.modules.reward;

public class RewardBase {

    public void reset() {
    }
}
