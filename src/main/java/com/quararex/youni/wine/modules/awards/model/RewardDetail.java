/*
 * Plain holder for a reward's price type, amount, threshold, limit and resource items; the
 * instance initializer makes the type NORMAL unless a caller overwrites it.
 */
package com.quararex.youni.wine.modules.awards.model;

import com.quararex.qp.api.reward.RewardResource;
import com.quararex.qp.api.spread.SpreadSession;

import java.math.BigDecimal;
import java.util.List;

public final class RewardDetail {
    public SpreadSession.PriceType type;

    public BigDecimal amount;

    public BigDecimal threshold;

    public BigDecimal limit;

    public List<RewardResource> items;

    {
        type = SpreadSession.PriceType.NORMAL;
    }

}
