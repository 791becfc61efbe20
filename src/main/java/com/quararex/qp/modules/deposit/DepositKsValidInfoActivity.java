/*
 * Screen where the user confirms card and identity details before binding the card for quick
 * payment. onCreate reads DepositParams from the intent, picks a debit or credit layout, hides the
 * fields the card does not need, and prefills the name and ID number from the cached account when
 * it is verified. On submit, the inputs are checked in a fixed order, copied into the shared
 * DepositParams, and shown in a notice dialog. On confirmation, the params and encrypted card
 * password go to DepositBindSubmitter. The encrypted values arrive through the secure keyboard
 * callback and are stored in fields before submit reads them.
 */
package com.quararex.qp.modules.deposit;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.shengpay.smc.keyboard.SafekeyboardDialog;
import com.quararex.qp.QpSdk;
import com.quararex.qp.modules.user.UserProfile;
import com.quararex.qp.modules.commons.BaseDialogActivity;
import com.quararex.qp.modules.commons.IdCardType;
import com.quararex.qp.api3.PhoneValidator;
import com.quararex.qp.api3.StringHelper;
import com.quararex.qp.api3.TextFormat;
import com.quararex.youni.R;

public class DepositKsValidInfoActivity extends DepositBaseAct implements SafekeyboardDialog.OnPasswordCallback {
    /**
     * Set only by onPasswordEncryptFinish; they stay null until the keyboard completes, which
     * blocks submit whenever the params report getSupported.
     */
    String encryptedKey;
    String encryptedPassword;
    private Button submitButton;
    CheckBox needBindCheckBox;
    /**
     * 缓存的用户(银行卡)信息
     */
    UserProfile bankCardInfo;
    /**
     * 当前交易参数对象
     */
    DepositParams commonParams;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //==========初始化数据
        commonParams = (DepositParams) getIntent().getSerializableExtra("QP_INTENT_COMMON_PARAMS");
        // setContentView has to run before bindViews and findViewById, because both look up views
        // in the layout chosen here.
        if (isDebitCard()) {//储蓄卡
            setContentView(R.layout.qp_deposit_ks_validinfo_dr);
        } else {
            setContentView(R.layout.qp_deposit_ks_validinfo);
        }
        initTitle(this, "验证银行信息");
        bankCardInfo = QpSdk.getInstance().getCache().getAccountInfo();//加载用户(银行卡)信息
        // A missing cache falls back to an empty profile, so the later isVerified and getter calls
        // never run on null.
        bankCardInfo = bankCardInfo == null ? new UserProfile() : bankCardInfo;
        //==========绑定控件
        super.bindViews();
        submitButton = (Button) findViewById(R.id.deposit_submit);
        needBindCheckBox = (CheckBox) findViewById(R.id.deposit_vb_needbind);

        //==========视图初始化（布局控制等）
        //储蓄卡不需要有效期、校验码（CVV2）
        if (CardType.DEBIT_CARD.getCode().equals(commonParams.getCardType())) {//储蓄卡
            bankExpiredLayout.setVisibility(View.GONE);
            bankCvv2Layout.setVisibility(View.GONE);
        } else {
            // Without an expiry requirement, the CVV2 and card password rows are hidden and the
            // expiry row takes the bottom background.
            if (!commonParams.getNeedCardExpiry()) {//无有效期
                bankCvv2Layout.setVisibility(View.GONE);
                bankExpiredLayout.setBackgroundResource(R.drawable.qp_deposit_list_white_down);
                if (unionpayPwdLayout != null) {
                    unionpayPwdLayout.setVisibility(View.GONE);
                }
            }
            // getCanPay false hides the expiry row regardless of the expiry flag.
            if (!commonParams.getCanPay()) {
                bankExpiredLayout.setVisibility(View.GONE);
            }
        }
        submitButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View paramView) {
                // Checks stop at the first failure, so each tap shows at most one message.
                if (commonParams.getSupported() && (TextUtils.isEmpty(encryptedKey))) {
                    showMessage("请输入卡密码");
                    return;
                } else if (CardType.CREDIT_CARD.getCode().equals(commonParams.getCardType())) {//信用卡
                    // Only credit cards get these checks: expiry when getCanPay is set, CVV2 when
                    // getNeedCardExpiry is set; other non-debit kinds skip both.
                    if(commonParams.getCanPay() && !PhoneValidator.isValidExpiry(bankExpiredInput.getText().toString())){
                        showMessage("请正确填写：有效期");
                        return;
                    }else if(commonParams.getNeedCardExpiry() && !PhoneValidator.isValidCvv(bankCvv2Input.getText().toString())){
                        showMessage("请正确填写：CVV2");
                        return;
                    }
                }
                //==========姓名（未验证才需要校验）
                if (!bankCardInfo.isVerified()) {
                    if (StringHelper.isBlank(userTrueNameInput.getText().toString())) {
                        showMessage("请正确填写：姓名");
                        userTrueNameInput.requestFocus();
                        return;
                    } else {
                        userTrueNameInput.getText().toString();
                        PhoneValidator.isEnabled();
                    }
                }
                //==========身份证号
                if (TextUtils.isEmpty(commonParams.getCertNo()) && !PhoneValidator.matchesCode(userIdCardInput.getText().toString())) {
                    showMessage("请正确填写：身份证号");
                    return;
                }
                //==========手机
                if (!PhoneValidator.isMobile(depositSignMobileInput.getText().toString())) {
                    showMessage("请正确填写：手机号码");
                    return;
                }
                //==========勾选快捷支付
                if (!needBindCheckBox.isChecked()) {
                    // The message quotes the checkbox's current label inside << >>, so it follows
                    // the signing text chosen in onCreate.
                    showMessage("请勾选<<" + needBindCheckBox.getText().toString() + ">>");
                    return;
                }

                //==========初试参数
                if (TextUtils.isEmpty(commonParams.getTrueName())) {
                    commonParams.setTrueName(userTrueNameInput.getText().toString());
                }
                if (TextUtils.isEmpty(commonParams.getCertNo())) {
                    commonParams.setCertNo(userIdCardInput.getText().toString());
                }
                // Expiry and CVV2 are copied even when their rows are hidden, so they may be empty
                // strings.
                commonParams.setValidDate(bankExpiredInput.getText().toString());
                commonParams.setSecurityCode(bankCvv2Input.getText().toString());

                //==========快捷支付签约 参数
                commonParams.setNeedSign(commonParams.getSupportsHps());
                commonParams.setSignMobile(depositSignMobileInput.getText().toString());

                //==========用户须知拼接
                String userShouldKnow = "1.请确保填写的手机号" + depositSignMobileInput.getText().toString() + "及姓名证件为该卡" + "在银行预留的信息" + "\n\n";
                // The second notice line depends on whether the account identity is already
                // verified.
                if (bankCardInfo.isVerified()) {
                    userShouldKnow += "2.银行卡身份需与本账户身份一致";
                } else {
                    userShouldKnow += "2.提交的身份信息将作为本账户的实名身份，不得修改";
                }

                //============提示消息框
                showConfirmDialog(userShouldKnow, new BaseDialogActivity.ConfirmCallback() {
                    @Override
                    public void onConfirm() {
                        // Nothing is submitted until the user confirms; the encrypted fields are
                        // read at that moment, so a later keyboard entry replaces earlier values.
                        DepositBindSubmitter uh = new DepositBindSubmitter(DepositKsValidInfoActivity.this, commonParams);
                        uh.submitBinding(encryptedPassword, encryptedKey);
                    }

                });
            }// onclick()方法结束
        });

        // The password row exists only in some layouts, so it is wired only when found.
        if (unionpayPwdInput != null) {
            unionpayPwdInput.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    showSafeKeyboard("请输入密码", 6);
                }
            });
        }
        //==========银行信息、所需签约手机、身份证号、真实姓名
        bankInfoIcon.setImageBitmap(BankIconUtils.loadBankIcon(this, commonParams.getUserName()));
        String bankText = BankIconUtils.buildBankName(commonParams);
        bankInfoValue.setText(Html.fromHtml(bankText));
        depositSignMobileInput.setText(commonParams.getTipText());
        //清空证件
        commonParams.setCertNo(null);
        commonParams.setTrueName(null);
        //缓存已验明证件
        if (bankCardInfo.isVerified()) {
            // The cert number is taken from the profile only when getNickname equals
            // IdCardType.ID_CARD_TWO's key; otherwise the ID field stays editable and empty in the
            // params.
            if (bankCardInfo.getNickname().equals(IdCardType.ID_CARD_TWO.getKey())) {
                commonParams.setCertNo(bankCardInfo.getSignature());
                //页面填充
                userIdCardInput.setText(TextFormat.maskIdCard(bankCardInfo.getSignature()));
                userIdCardInput.setEnabled(false);//不可编辑
                userIdCardLayout.setBackgroundResource(R.drawable.qp_deposit_list_gray_mid);
            }
            commonParams.setTrueName(bankCardInfo.getEmail());
            //页面填充
            userTrueNameInput.setText(bankCardInfo.getEmail());
            userTrueNameInput.setEnabled(false);//不可编辑
            // Focus skips the locked name field and moves to the expiry input.
            bankExpiredInput.requestFocus();
        }

        //==========动态修正布局
        if (isDebitCard()) {//储蓄卡
            // Debit cards without getSupported lose the password row and separator, so the name
            // row takes the middle background.
            if (commonParams.getSupported()) {
                userTrueNameLayout.setBackgroundResource(R.drawable.qp_deposit_list_white_top);
            } else {
                unionpayPwdLayout.setVisibility(View.GONE);
                unionpaySeparator.setVisibility(View.GONE);
                userTrueNameLayout.setBackgroundResource(R.drawable.qp_deposit_list_white_mid);
            }
        } else {
            userTrueNameLayout.setBackgroundResource(R.drawable.qp_deposit_list_gray_top);
        }

        // The checkbox label mentions signing only when HPS is supported, matching the setNeedSign
        // value used on submit.
        if (commonParams.getSupportsHps()) {
            needBindCheckBox.setText("同意快捷支付协议并签约");
        } else {
            needBindCheckBox.setText("同意快捷支付协议");
        }

        //==========动态修正布局
        if (!isDebitCard() && !commonParams.getCanPay() && !commonParams.getNeedCardExpiry()) {
            if (bankExpiredInput != null) {
                bankExpiredInput.setVisibility(View.GONE);
            }
            if (bankCvv2Input != null) {
                bankCvv2Input.setVisibility(View.GONE);
            }
            if (userTrueNameLayout != null) {
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) userTrueNameLayout.getLayoutParams();
                params.topMargin = 0;
                userTrueNameLayout.setLayoutParams(params);
                userTrueNameLayout.setBackgroundResource(R.drawable.qp_deposit_list_white_mid);
            }
        }
    }

    /**
     * 打开协议
     */
    public void openPrivacy(View v) {
        // The agreement page depends on card kind and HPS support. It is passed under the same
        // extra key that PrivacyActivity reads as its URL.
        Intent intent = new Intent(this, PrivacyActivity.class);
        String url;
        if(isDebitCard()){
            url = commonParams.getSupportsHps() ? "http://agreements.example/protocol/querypay.html#01" : "http://agreements.example/protocol/querypay.html#0";
        }else{
            url = commonParams.getSupportsHps() ? "http://agreements.example/protocol/querypay.html#23" : "http://agreements.example/protocol/querypay.html#2";
        }
        intent.putExtra("QP_INTENT_COMMON_PARAMS",url);
        startActivity(intent);
    }

    /** 是否储蓄卡 */
    private boolean isDebitCard() {
        return CardType.DEBIT_CARD.getCode().equals(commonParams.getCardType());
    }

    /**
     * 显示安全键盘（密码长度固定为6位）
     */
    public final void showSafeKeyboard(final String title, final int maxlength) {
        // The dialog is built on the UI thread with length 6; tapping outside does not dismiss it,
        // so the user must finish or cancel.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SafekeyboardDialog safekeyboardDialog = new SafekeyboardDialog(DepositKsValidInfoActivity.this, 6,
                        title, true, true, false);
                safekeyboardDialog.setPasswordCallback(DepositKsValidInfoActivity.this);
                safekeyboardDialog.setCanceledOnTouchOutside(false);
                safekeyboardDialog.show();
            }
        });
    }

    @Override
    public void onPasswordEncryptFinish(String encryptedKey, String encryptedPwd, int pwdLength) {
        // The input shows a fixed placeholder, so the entered digits never appear on screen.
        unionpayPwdInput.setText("######");
        this.encryptedPassword = encryptedKey;
        this.encryptedKey = encryptedPwd;
    }

    /**
     * Cancelling keeps any encrypted values from an earlier entry.
     */
    @Override
    public void onCancel() {
    }
}
