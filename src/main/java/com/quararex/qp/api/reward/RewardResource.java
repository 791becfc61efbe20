/*
 * Reward entries of one resource, with its id and total price text.
 */
package com.quararex.qp.api.reward;

import java.util.ArrayList;
import java.util.List;

public final class RewardResource {
    public String totalPrice;
    public List<RewardRecord> records = new ArrayList<>();
    public String resourceId;
}
