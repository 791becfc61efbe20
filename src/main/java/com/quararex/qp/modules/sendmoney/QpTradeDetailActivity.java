/*
 * Shows the fields of one trade record, passed in as a serializable extra, without letting the
 * user change them. open() builds the launch intent. When the pattern-lock flag is set, it marks
 * the launch NO_HISTORY and records this class name as the referer. onCreate fills the text views
 * once from the record. The wallet status is checked on every resume, and onWalletReady does
 * nothing.
 */
package com.quararex.qp.modules.sendmoney;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;

import com.quararex.qp.SendMoneyHelper;
import com.quararex.qp.api3.QpPrefs;
import com.quararex.qp.modules.commons.CommonActivity;
import com.quararex.youni.R;

public class QpTradeDetailActivity extends CommonActivity { 
   
    private TextView tradeNoView;
    private String currentUser;
    private TradeRecord trade;
    private TextView paymentNoView;
    private TextView channelView;
    private TextView statusView;
    private TextView amountView;
    private TextView typeView;
    private TextView dateView;
    private TextView memoView;
    private TextView targetLabel;  
    
    public static void open(Context context, TradeRecord trade) {
        Intent intent = new Intent(context, QpTradeDetailActivity.class);
        // Same preference key and default that the send-money fragment checks before offering a
        // deposit.
        boolean needSetAuth = QpPrefs.getBoolean("qp_need_pattern_lock", false, context);
        if(needSetAuth) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            intent.putExtra("QP_INTENT_REFERER", QpTradeDetailActivity.class.getName());
        }
        intent.putExtra("trade", trade);
        context.startActivity(intent);
    }
    
    @Override
    public void onResume() {
        super.onResume();
        checkWalletStatus();
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.qp_activity_trade_detail);
        setPageTitle(getString(R.string.qp_trade_detail));
        currentUser = SendMoneyHelper.getSelfMobileNumber();
        Bundle extras = getIntent().getExtras();
        // Without extras no view is bound, and the layout's default texts stay on screen.
        if(extras != null) {
            trade = (TradeRecord) extras.getSerializable("trade");
            
            tradeNoView = (TextView) findViewById(R.id.text_trade_no);
            targetLabel = (TextView) findViewById(R.id.trade_target_label);
            amountView = (TextView) findViewById(R.id.text_trade_amount);
            typeView = (TextView) findViewById(R.id.text_trade_type);
            dateView = (TextView) findViewById(R.id.text_trade_date);
            memoView = (TextView) findViewById(R.id.text_trade_memo);
            paymentNoView = (TextView) findViewById(R.id.text_payment_no);
            channelView = (TextView) findViewById(R.id.text_channelortargetname);
            statusView = (TextView) findViewById(R.id.text_trade_status);
            
            typeView.setText(trade.operateTypeDesc);
            // Types 10001 and 10004 share one channel label, and 10002 gets a second one. Any
            // other type keeps the layout's label.
            if(trade.operateType == 10001 || trade.operateType == 10004) {
                targetLabel.setText("充值渠道:");
            } else if(trade.operateType == 10002) {
                targetLabel.setText("转存渠道:");
            }
            channelView.setText(trade.getCounterpartyText());
            // The signed amount is formatted and set on the view by AmountTextHelper.
            AmountTextHelper.setAmountText(amountView, trade.signedAmount);
            tradeNoView.setText(trade.bizOrderNo);
            // A payment number that is empty or the literal text "null", in any letter case, is
            // not shown; the memo below follows the same rule.
            if(!TextUtils.isEmpty(trade.payNo) && !trade.payNo.equalsIgnoreCase("null")) {
                paymentNoView.setText(trade.payNo);
            }
            dateView.setText(trade.getDateText());
            statusView.setText(trade.orderStatusDesc);
            if(!TextUtils.isEmpty(trade.memo) && !trade.memo.equalsIgnoreCase("null")) {
                memoView.setText(trade.memo);
            }
        }
    }
    
    @Override
    protected final void onWalletReady() {
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
