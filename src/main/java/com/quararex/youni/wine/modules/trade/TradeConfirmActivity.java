/*
 * Routes a trade either straight into the wallet password flow or to an on-screen confirmation.
 * When the launching intent carries an OrderRecord under "PARAM_EXIST_FEED_ID", it opens the
 * password setup screen if the "qp_need_pattern_lock" preference is set, and the order
 * authorization screen with that record otherwise. In both cases it then finishes without showing
 * any UI of its own. Without that record it adds a TradeConfirmFragment built from the intent
 * extras, or shows the one the fragment manager restored.
 */
package com.quararex.youni.wine.modules.trade;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import com.quararex.qp.api3.QpPrefs;
import com.quararex.qp.v2.model.ContentType;
import com.quararex.qp.v2.model.OrderRecord;
import com.quararex.qp.v2.activities.QpOrderAuthPasswordActivity;
import com.quararex.qp.v2.activities.QpSetPasswordActivity;
import com.quararex.youni.wine.modules.timeline.WineBaseActivity;

/**
 * 交易确认 Activity
 */
public class TradeConfirmActivity extends WineBaseActivity
{
    TradeConfirmFragment confirmFragment;
    /** 存在订单，直接启动支付界面 */
    public OrderRecord tradeOrder;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        FragmentManager fragmentManager = getSupportFragmentManager();
        // Looking up by the simple class name finds a fragment restored after recreation, so a
        // second copy is not added on top of it.
        confirmFragment = (TradeConfirmFragment) fragmentManager.findFragmentByTag(TradeConfirmFragment.class.getSimpleName());
        if (confirmFragment == null)
        {

            // The extra must be an OrderRecord or absent; any other serializable value under this
            // key fails the cast.
            tradeOrder = (OrderRecord) getIntent().getSerializableExtra("PARAM_EXIST_FEED_ID");
            if(tradeOrder!=null) {
                if (tradeOrder != null) {
                    OrderRecord order = tradeOrder;
                    if (QpPrefs.getBoolean("qp_need_pattern_lock", false, this)) {
                        Intent intent = new Intent();
                        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                        intent.putExtra("QP_INTENT_REFERER", "com.quararex.youni.wine.modules.trade.TradeConfirmActivity");
                        intent.putExtra("title", "设置钱包密码");
                        // Forwards every incoming extra, the order record included, so the
                        // password setup screen receives the same order.
                        intent.putExtras(getIntent());
                        intent.setClass(this, QpSetPasswordActivity.class);
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent();
                        intent.setClass(this, QpOrderAuthPasswordActivity.class);
                        order.setCategory(ContentType.ITEM);
                        intent.putExtra("tradeOrder", order);
                        intent.putExtra("isNeedSendYouniMsg", true);
                        if (tradeOrder != null) {
                            // tradeOrder is non-null here, so the authorization screen is always
                            // launched with FLAG_ACTIVITY_NO_HISTORY and is dropped from the back
                            // stack once the user leaves it.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                        }
                        startActivity(intent);
                    }
                    // Finishing in both branches means this activity is not returned to when the
                    // user leaves the launched password screen.
                    finish();
                } else {
                    finish();
                }

            }else{

            confirmFragment = new TradeConfirmFragment();
            // The fragment reads the listing from "PARAM_FEED" in these arguments.
            confirmFragment.setArguments(getIntent().getExtras());
            fragmentManager.beginTransaction()
                    .add(android.R.id.content, confirmFragment, TradeConfirmFragment.class.getSimpleName())
                    .commit();
        }
        } else
        {
            // A restored fragment is only shown again; its arguments already hold the listing.
            fragmentManager.beginTransaction()
                    .show(confirmFragment)
                    .commit();
        }
    }
}
