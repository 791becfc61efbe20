/*
 * Drives a deposit in which the user waits out a countdown and then confirms the result. onCreate
 * reads the DepositParams passed in the intent, asks DepositHelper for an order one second later,
 * and starts a 30-second countdown that keeps the submit button disabled. Pressing submit after
 * that shows a progress dialog and asks DepositHelper to query the result, with this activity as
 * the listener. onDepositSuccess or onDepositFailure then calls share, which closes the progress
 * dialog, re-enables the button and shows a closing dialog.
 */
package com.quararex.qp.modules.deposit;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.Html;
import android.view.View;
import android.widget.Button;

import com.quararex.qp.modules.commons.v2.YouNiLauncher;
import com.quararex.qp.modules.sendmoney.QpTradeListActivity;
import com.quararex.youni.R;
import com.quararex.youni.wine.dialog.WineAlertDialog;

import org.json.JSONObject;

public class DepositCMBActivity extends DepositBaseAct
        implements DepositHelper.DepositRequestListener
{
    /**
     * These flags make the order request and the countdown start at most once per instance; each
     * is set to false once its step has started.
     */
    private boolean bRequestOrder = true;
    private boolean bCountdwon = true;

    Button submitButton;
    DepositParams commonParams;
    private CountDownTimer countdownTimer;
	ProgressDialog progressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.qp_deposit_bank_cmb);
        // Expected to be the DepositParams passed under this key; it is forwarded unchanged to
        // both DepositHelper calls.
        this.commonParams = ((DepositParams)getIntent().getSerializableExtra("QP_INTENT_COMMON_PARAMS"));
        initTitle(this, "充值提示");

        this.submitButton = ((Button)findViewById(R.id.deposit_cmb_stbtn));

        this.submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                // Blocks repeat taps while the query is pending; share makes the button clickable
                // again.
                DepositCMBActivity.this.submitButton.setClickable(false);
                String str = DepositCMBActivity.this.getString(R.string.archive_dlg_archiving);
                // The dialog is created lazily and cannot be cancelled. share sets the field back
                // to null after dismissing it, so the next tap builds a new one.
                if (DepositCMBActivity.this.progressDialog == null) {
                    DepositCMBActivity.this.progressDialog = new ProgressDialog(DepositCMBActivity.this);
                    DepositCMBActivity.this.progressDialog.setCancelable(false);
                }
                DepositCMBActivity.this.progressDialog.setMessage(str);
                DepositCMBActivity.this.progressDialog.show();
                DepositHelper.getInstance().queryResult(DepositCMBActivity.this, DepositCMBActivity.this, DepositCMBActivity.this.commonParams);
            }

        });

        // request the deposit order once, one second after the screen opens
        if (this.bRequestOrder) {
            this.bRequestOrder = false;
            new Handler().postDelayed(new Runnable() {
                @Override
                public final void run() {
                    DepositHelper.getInstance().requestOrder(DepositCMBActivity.this, DepositCMBActivity.this.commonParams);
                }
            }, 1000L);
        }

        if (this.bCountdwon) {
            // Ticks every second for 30 s; ButtonCountdownTimer sets the button state on each tick
            // and at the end.
            this.countdownTimer = new ButtonCountdownTimer(30000L, 1000L);
            this.countdownTimer.start();
            this.bCountdwon = false;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // Stopping the timer here keeps onTick and onFinish from updating the button after the
        // activity is destroyed.
        if (this.countdownTimer != null) {
            this.countdownTimer.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected final void onSuccess(JSONObject response){
    }

    @Override
    public final void onDepositSuccess(String s, int i)
    {
    	//显示充值成功对话框    
    	String tipText = null;
    	String comfirm = null;
    	// The amount s is inserted as given, and the text goes through Html.fromHtml, so any
    	// markup in s is interpreted rather than shown.
    	tipText = "已成功为账户充入" + s + "元";
    	comfirm = "操作提示";
    	
    	// Passing 1 selects the single-button success dialog in share.
    	share(comfirm, Html.fromHtml(tipText), 1);
    }
    
    @Override
    public final void onDepositFailure(int i, String s)
    {
    
        String confirm = "操作提示";
        // The order reference s appears inside the failure message.
        String content = "1、点击确认后，将跳至收支明细，供你查看充值成功结果\n" + "\n" + "2、如未完成充值，请点击重试，继续操作\n" + "\n" + "3、如有疑问，可联系Youni小秘书，注意保留订单号(" + s + ")";
        
        // Passing -1 selects the two-button failure dialog in share.
        share(confirm, content, -1);
    }
    
    private void share(String confirm, CharSequence content, int result)
    {

        // The progress dialog is dismissed only while it is showing and the activity is not
        // finishing.
        if(!isFinishing() && this.progressDialog != null && this.progressDialog.isShowing())
        {
            this.progressDialog.dismiss();
            this.progressDialog = null;
        }
        
        WineAlertDialog dlg;
        this.submitButton.setClickable(true);
        // Any value other than -1 gives the success form: one button that closes this screen and
        // opens the wallet tab.
        if(result != -1)
        {
            dlg = (new WineAlertDialog.Builder(this)).setTitle(confirm).setMessage(content).setPositiveButtonText("确定", new android.content.DialogInterface.OnClickListener() {

                @Override
                public final void onClick(DialogInterface dialog, int which)
                {
                    dialog.cancel();
                    DepositCMBActivity.this.finish();
                    YouNiLauncher.openWalletTab(DepositCMBActivity.this);
                }
            }).create();
           
        } 
        else
        {
            // Failure form: the positive button only finishes this activity, while the negative
            // one finishes it and opens QpTradeListActivity.
            dlg = (new WineAlertDialog.Builder(this)).setTitle(confirm).setMessage(content).setPositiveButtonText("重试", new android.content.DialogInterface.OnClickListener() {

                @Override
                public final void onClick(DialogInterface dialog, int which)
                {
                    dialog.cancel();
                    DepositCMBActivity.this.finish();
                }
            }).setNegativeButtonText("确定", new android.content.DialogInterface.OnClickListener() {

                @Override
                public final void onClick(DialogInterface dialog, int which)
                {
                    dialog.cancel();
                    DepositCMBActivity.this.finish();
                    DepositCMBActivity.this.startActivity(new Intent(DepositCMBActivity.this, QpTradeListActivity.class));
                    
                }
            }).create();
         }
        
        // Back cannot dismiss the dialog, so the user must pick a button, and every button
        // finishes the activity.
        dlg.setCancelable(false);
        dlg.show();
    	
    }
    
    /**
     * Keeps the submit button disabled while counting down and re-enables it with its final label
     * when done.
     */
    final class ButtonCountdownTimer extends CountDownTimer
    {

        @Override
        public final void onFinish()
        {
            submitButton.setClickable(true);
            submitButton.setEnabled(true);
            submitButton.setText("\u5B8C\u6210\u5145\u503C\u540E\uFF0C\u8BF7\u70B9\u8FD9\u91CC");
        }

        @Override
        public final void onTick(long millisUntilFinished)
        {
            submitButton.setClickable(false);
            submitButton.setEnabled(false);
            // Prefixes the label with the whole seconds left in parentheses; for example, 29400 ms
            // left gives 29.
            submitButton.setText((new StringBuilder("(")).append(millisUntilFinished / 1000L).append("\u79D2)\u5B8C\u6210\u5145\u503C\u540E\uFF0C\u8BF7\u70B9\u8FD9\u91CC").toString());
        }

        public ButtonCountdownTimer(long millisInFuture, long countDownInterval)
        {
            // The super call uses fixed 30000 ms and 1000 ms values rather than the constructor
            // arguments.
            super(30000L, 1000L);
        }
     }
}
