/*
 * Fills itself with the press-to-pay input layout on construction and keeps a reference to the
 * coin view inside it; since it has only the attribute constructor, it is built from XML.
 */
package com.quararex.qp.modules.reward.v2.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.quararex.youni.R;

public class RewardsInputCoinLayout extends RelativeLayout {
    private RewardsCoinView coinView;

    public RewardsInputCoinLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        View
                .inflate(getContext(), R.layout.rw_press_pay_input_view_part, this);
        coinView = (RewardsCoinView) findViewById(R.id.rw_coinView);
    }

}
