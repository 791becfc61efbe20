/*
 * SMS code step of the deposit flow. On creation it shows the masked signing mobile, starts a
 * 60-second resend countdown, and sends the code with the intent's encrypted password to
 * DepositSubmitHandler on submit. A Timer thread posts message 27 each second to a main-thread
 * Handler that updates the resend button. Each start first stops any running countdown, and
 * onDestroy stops it too. Back navigation opens targetActivity with the params, or just finishes.
 */
package com.quararex.qp.modules.deposit;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.quararex.qp.api3.PhoneValidator;
import com.quararex.qp.api3.TextFormat;
import com.quararex.youni.R;

import java.text.MessageFormat;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 短信验证码页
 */
public class DepositValidSmsCodeActivity extends DepositBaseAct {
    /**
     * The no-argument Handler binds to the creating thread's looper, so the button is only touched
     * on the main thread while the Timer thread just posts messages.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 27://倒计时
                    // The first tick after 1 s shows 60 and decrements, so the tick that sees 0
                    // comes about 61 s after start and re-enables the button.
                    if (countdownSeconds <= 0) {
                        stopCountdown();
                        resendButton.setClickable(true);
                        resendButton.setEnabled(true);
                        resendButton.setText("获取短信");
                    } else {
                        resendButton.setClickable(false);
                        resendButton.setEnabled(false);
                        resendButton.setText("获取短信(" + countdownSeconds + ")");
                        countdownSeconds--;
                    }
                    break;
                default:
                    break;
            }
        }
    };
    private TextView tipsTextView;
    private TextView icbcTipsTextView;
    EditText codeEditText;
    private Button resendButton;
    private Button submitButton;
    /**
     * 当前交易参数对象
     */
    DepositParams commonParams;
    /**
     * 倒计时任务
     */
    private TimerTask countdownTask;
    /**
     * 倒计时定时器
     */
    private Timer countdownTimer;
    /**
     * 倒计时秒数
     */
    private int countdownSeconds;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //==========初始化数据
        commonParams = (DepositParams) getIntent().getSerializableExtra("QP_INTENT_COMMON_PARAMS");
        //加载布局
        setContentView(R.layout.qp_deposit_verify_code);
        initTitle(this, "验证短信");

        //==========绑定控件
        super.bindViews();
        submitButton = (Button) findViewById(R.id.deposit_vc_submit);
        resendButton = (Button) findViewById(R.id.deposit_vc_resend);
        codeEditText = (EditText) findViewById(R.id.deposit_vc_code);
        tipsTextView = (TextView) findViewById(R.id.deposit_vc_tips);
        icbcTipsTextView = (TextView) findViewById(R.id.deposit_icbc_tips);

        //==========显示验证码手机
        String format = MessageFormat.format(tipsTextView.getText().toString(), TextFormat.maskPhone(commonParams.getSignMobile()));
        tipsTextView.setText(format);

        //==========确认支付
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String val = codeEditText.getText().toString();
                // An invalid code only shows a message; nothing is sent.
                if (!PhoneValidator.isValidSmsCode(val)) {
                    showMessage("请正确填写：验证码");
                } else {
                    commonParams.setValidCode(val);
                    //软键盘解密证件 参数
                    String encryptKey = getIntent().getStringExtra("UNIONPAY_ENCRYPTKEY");
                    String encryptPwd = getIntent().getStringExtra("UNIONPAY_ENCRYPTPWD");
                    //调用支付接口
                    DepositSubmitHandler sh = new DepositSubmitHandler(DepositValidSmsCodeActivity.this, commonParams);
                    sh.submitDeposit(encryptKey, encryptPwd);
                }
            }
        });

        resendButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                //发送短信
                new DepositSmsSender(DepositValidSmsCodeActivity.this, commonParams).requestSmsCode();
            }

        });
        //==========初始化倒计时
        startCountdown();
        //工行借记卡特殊提示
        if ("ICBC".equals(commonParams.getUserName()) && CardType.DEBIT_CARD.getCode().equals(commonParams.getCardType())) {
            icbcTipsTextView.setVisibility(View.VISIBLE);
            tipsTextView.setText("本次交易需要验证该卡在银行绑定的手机\n" + "请查收短信，填入下框：");
        }
        // For unverified cards, back navigation leads to the card number input screen instead of
        // simply finishing.
        if(!commonParams.getCardVerified()){
            targetActivity = DepositCardNoInputActivity.class;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // After returnToTarget, the key is still passed on to the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            returnToTarget();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public final void returnToTarget() {
        if (targetActivity == null) {
            finish();
        } else {
            Intent it = new Intent();
            it.setClass(this, targetActivity);
            // The params travel with the intent so the target screen gets the current state.
            it.putExtra("QP_INTENT_COMMON_PARAMS", commonParams);
            startActivity(it);
            //返回上一页
            finish();
        }
    }


    @Override
    public final void onResultCode(int responseCode) {
        super.onResultCode(responseCode);
        startCountdown();
    }

    //=====================================倒计时内容================================
    final class CountdownTask extends TimerTask {
        @Override
        public void run() {
            handler.obtainMessage(27).sendToTarget();
        }
    }

    @Override
    protected void onDestroy() {
        stopCountdown();
        super.onDestroy();
    }

    /**
     * A fresh Timer and task are built each time because a cancelled Timer or TimerTask cannot be
     * scheduled again.
     */
    private void startCountdown() {
        stopCountdown();
        countdownTimer = new Timer();
        countdownTask = new CountdownTask();
        countdownSeconds = 60;
        countdownTimer.schedule(countdownTask, 1000, 1000);
    }

    /**
     * Works when nothing is running; the fields are nulled, so a second call does nothing.
     */
    private void stopCountdown() {
        if (countdownTimer != null) {
            countdownTimer.cancel();
            countdownTimer = null;
        }
        if (countdownTask != null) {
            countdownTask.cancel();
            countdownTask = null;
        }
    }
}
