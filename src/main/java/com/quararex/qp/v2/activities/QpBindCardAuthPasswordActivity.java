/*
 * Confirms a deposit with the wallet password on top of QpBasePasswordAuthActivity. onCreate reads
 * the shared DepositParams from the intent. The hooks clearInputs, resetState and clearHints build
 * the inherited headerViews, footerViews and actionViews lists. When the password fragment reports
 * a password, onPasswordFragmentSet checks connectivity and the fragment lock, then sends one of
 * two requests. If deduction is enabled it posts an encrypted password check; otherwise it posts
 * the full deposit request. It then maps the JSON status to the next screen, an inline red hint or
 * a dialog.
 */
package com.quararex.qp.v2.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.quararex.qp.crypto.CryptoUtils;
import com.quararex.qp.util.RandomUtils;
import com.quararex.qp.QpSdk;
import com.quararex.qp.api2.QpHttpClient;
import com.quararex.qp.api2.QpRequest;
import com.quararex.qp.api3.ApiEndpoints;
import com.quararex.qp.api3.CertLoader;
import com.quararex.qp.api3.DeviceInfo;
import com.quararex.qp.api3.NetworkUtils;
import com.quararex.qp.api3.StringHelper;
import com.quararex.qp.api3.TextFormat;
import com.quararex.qp.modules.commons.ResponseKey;
import com.quararex.qp.modules.commons.v2.YouNiLauncher;
import com.quararex.qp.modules.deposit.BankIconUtils;
import com.quararex.qp.modules.deposit.DepositCardNoInputActivity;
import com.quararex.qp.modules.deposit.DepositKsCiAmountActivity;
import com.quararex.qp.modules.deposit.DepositKsShAmountActivity;
import com.quararex.qp.modules.deposit.DepositParams;
import com.quararex.qp.modules.deposit.DepositValidSmsCodeActivity;
import com.quararex.qp.v2.model.layout.ItemLayout;
import com.quararex.qp.v2.fragments.QpPasswordFragment;
import com.quararex.youni.R;

import org.json.JSONObject;

import java.security.cert.X509Certificate;
import java.util.ArrayList;

public class QpBindCardAuthPasswordActivity extends QpBasePasswordAuthActivity {
    /**
     * Deposit state passed between deposit screens under the intent key QP_INTENT_COMMON_PARAMS.
     * It is read in onCreate, updated with the password, forwarded to every next screen, and
     * cleared to null in setLoadingState.
     */
    DepositParams depositParams;

    /**
     * Screen that back navigation returns to. It stays null, so back simply finishes, unless the
     * card is not yet verified; then it is the card number entry screen.
     */
    private Class<?> backTargetClass;
    
    
    private ItemLayout bizHintItem;
    private ItemLayout otherMentionItem;
    /**
     * showActionHint replaces this item and actionHintView with new instances on every call, so
     * any reference taken earlier points at a view no longer in the footer.
     */
    public ItemLayout actionHintItem;
    private ItemLayout forgotLinkItem;
    public TextView actionHintView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate so it is already set while the base class initialises.
        // The response callbacks later check it with isFinishing.
        hostActivity = this;
        super.onCreate(savedInstanceState);

        this.authTitle = "输入钱包密码";

        // Precondition: the caller must put a DepositParams under this key; if it is missing, the
        // getCardVerified call below throws NullPointerException.
        depositParams = (DepositParams) getIntent().getSerializableExtra("QP_INTENT_COMMON_PARAMS");
        refreshView();

        if (!this.depositParams.getCardVerified()) {
            backTargetClass = DepositCardNoInputActivity.class;
        }
    }

    @Override
    public void onBackClick(View v) {
        navigateBack();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // After navigateBack runs, the key event still goes on to super.onKeyDown, so the
        // superclass's own back handling follows.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            navigateBack();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * When a target is set, CLEAR_TOP returns to an existing card-entry instance instead of
     * stacking a new one, and the current depositParams is sent back so entered details survive.
     */
    private void navigateBack() {
        if (backTargetClass == null) {
            finish();
        } else {
            Intent intent = new Intent();
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("QP_INTENT_COMMON_PARAMS", depositParams);
            intent.setClass(this, backTargetClass);
            startActivity(intent);

            finish();
        }
    }

    /**
     * Builds the header from a formatted resource string containing the short bank name and the
     * money-formatted amount, both highlighted. A second line shows the current account phone
     * number.
     */
    @Override
    protected final void clearInputs() {
        headerViews = new ArrayList<>();
        String bankNameShortText = BankIconUtils.buildBankNameShort(depositParams);
        String strAmount = TextFormat.formatMoney(depositParams.getDepositAmount() + "");
        String amountText = getResources().getString(R.string.deposit_paypwd_deposit,
         		bankNameShortText, strAmount);
        SpannableStringBuilder style = new SpannableStringBuilder();

        // The span offsets assume the bank name starts at index 3 of the resource text and that
        // the text ends with the amount followed directly by "元". Example: strAmount "100.00"
        // gives (strAmount+"元").length() = 7, so amountStart = length − 7 and amountEnd =
        // amountStart + 6, styling the digits but not 元.
        int bankStart = 3;
        int bankEnd = 3 + bankNameShortText.length();
        int amountStart = amountText.length() - (strAmount + "元").length();
        int amountEnd = amountStart + strAmount.length();
        style.append(amountText);
        // Bank name and amount share one orange colour; the amount is drawn at 24 and the bank at
        // 22, with true making AbsoluteSizeSpan use dip units.
        int colorId = Color.parseColor("#ff8f17");
        style.setSpan(new ForegroundColorSpan(colorId), amountStart, amountEnd,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        style.setSpan(new AbsoluteSizeSpan(24, true), amountStart, amountEnd,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        style.setSpan(new ForegroundColorSpan(colorId), bankStart, bankEnd,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        style.setSpan(new AbsoluteSizeSpan(22, true), bankStart, bankEnd,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        TextView bizHintView = (TextView) getLayoutInflater().inflate(R.layout.qp_pwd_v2_biz_hints_textview,null);
        bizHintView.setText(style);
        
        TextView otherMentionView = (TextView) getLayoutInflater().inflate(R.layout.qp_pwd_v2_biz_hints_textview,null);
        otherMentionView.setText("当前账户:"+DeviceInfo.getPhoneNumber());
        
        bizHintItem = new ItemLayout(bizHintView, null);
        headerViews.add(bizHintItem);
        
        otherMentionItem = new ItemLayout(otherMentionView, null);
        headerViews.add(otherMentionItem);
    }

    /**
     * Recreates the footer with only the default hint; showActionHint later swaps that single item
     * for a red message.
     */
    @Override
    protected final void resetState() {
        footerViews = new ArrayList<>();
        
        actionHintView = (TextView) getLayoutInflater().inflate(R.layout.qp_pwd_v2_action_hints_textview,null);
        actionHintView.setText("输入钱包密码即确认");
        actionHintItem = new ItemLayout(actionHintView,null);
        footerViews.add(actionHintItem);
    }

    /**
     * The action area holds only the forgot-password link produced by the inherited
     * createForgotPasswordLink.
     */
    @Override
    protected final void clearHints() {        
        actionViews = new ArrayList<>();
        forgotLinkItem = createForgotPasswordLink();
        actionViews.add(forgotLinkItem);
    }

    @Override
    protected final void onPasswordFragmentSet(String password, final QpPasswordFragment fragment) {
        // The network check runs before the lock check and unlocks the fragment, so the user can
        // retry once connectivity returns.
        if (!NetworkUtils.isNetworkConnected(this)) {
            NetworkUtils.showNetworkErrorDialog(this);
            fragment.setLocked(false);
            return;
        }
        // While a request is outstanding the fragment stays locked, so repeated submissions return
        // here without a second request; each response callback clears the lock first.
        if (fragment.isLocked()) {
            return;
        }
        passwordFragment.setLocked(true);
        // Blank input or fewer than 10 characters fails locally, with a format hint and no network
        // call; for example a 9-character entry lands here.
        if (StringHelper.isBlank(password) || password.length()<10) {
            showActionHint(getString(R.string.qp_pay_pwd_format_error));
            resetAndShowFragment();
        } else {
            // The raw password is stored as the binding id; the check branch reads it back to
            // encrypt, and it travels inside depositParams to the next screen.
            depositParams.setBindingId(password);
            String serverUrl = "";
            // The deduct flag picks the flow. When true, only the password is verified at
            // checkPayPwdPath, then the SMS step follows. When false, the whole deposit is
            // submitted at doDepositPath.
            if (depositParams.getDeductEnabled()) {
                showWaitDialog(getString(R.string.archive_dlg_archiving));
                serverUrl =ApiEndpoints.checkPayPwdPath;
                
                // Each request gets a fresh 24-character random key; encryptBundleWithCert puts
                // the certificate-wrapped key under encryptKey and the encrypted password under
                // "password".
                Bundle requestParams =encryptBundleWithCert(new Bundle(), "password", depositParams.getBindingId(), RandomUtils.randomString(24));
                
                new QpHttpClient(QpBindCardAuthPasswordActivity.this).requestAsync(serverUrl, null, requestParams,
                    new QpRequest.JsonResponseCallback() {
                    @Override
                    public final void doResponse(JSONObject json) {
                        try {
                            // Unlocking comes first so the fragment is released even when the
                            // finishing check returns early. Any exception thrown below, such as a
                            // missing JSON field, is only printed.
                            passwordFragment.setLocked(false);
                            if (hostActivity != null && hostActivity instanceof Activity && hostActivity.isFinishing()) {
                                return;
                            }
                            hideProgress();
                            if (json == null) {
                                showConfirmDialog("操作提示", "返回错误!", false);
                            } else {
                            	int status = json.getInt(ResponseKey.STATUS.getKey());
                                // On 200 the SMS verification screen opens with depositParams and
                                // both card-password extras copied from this screen's intent, and
                                // this screen finishes.
                                if (200 == status) {
                                    Intent intent = new Intent();
                                    intent.putExtra("QP_INTENT_COMMON_PARAMS", depositParams);
                                    intent.putExtra("UNIONPAY_ENCRYPTKEY", getIntent().getStringExtra("UNIONPAY_ENCRYPTKEY"));
                                    intent.putExtra("UNIONPAY_ENCRYPTPWD", getIntent().getStringExtra("UNIONPAY_ENCRYPTPWD"));
                                    intent.setClass(hostActivity, DepositValidSmsCodeActivity.class);
                                    startActivity(intent);
                                    finish();
                                } else if (10020 == status) {
                                    JSONObject extentionObj = json.getJSONObject("result").getJSONObject("extention");
                                    String pwd_wrong_count = extentionObj.optString("pwd_wrong_count");
                                    String pwd_max_wrong_count = extentionObj.optString("pwd_max_wrong_count");
                                    String pwd_locked_time = extentionObj.optString("pwd_locked_time");
                                    int wrong_count = Integer.parseInt(pwd_max_wrong_count) - Integer.parseInt(pwd_wrong_count);
                                    
                                    String pwd_wrong_msg = "密码输入错误，还可重试"+wrong_count+"次";
                                    if(wrong_count <=0){
                                    	pwd_wrong_msg = "密码已被锁定（请在"+TextFormat.formatDuration(60*1000*Integer.parseInt(pwd_locked_time))+"后再试）";
                                    	
                                    }
                                    String actionHint = pwd_wrong_msg;
                                    showActionHint(actionHint);
                                    resetAndShowFragment();
                                } else if (10021 == status) {
                                	JSONObject extentionObj = json.getJSONObject("result").getJSONObject("extention");
                                	String pwd_locked_time = extentionObj.optString("pwd_locked_time");
                                	String pwd_wrong_msg = "钱包密码锁定,请在"+TextFormat.formatDuration(60*1000*Integer.parseInt(pwd_locked_time))+"后再试";
                                	showActionHint(pwd_wrong_msg);
                                	resetAndShowFragment();
                                } else if (40001 == status) {
                                    Intent intent = new Intent();
                                    if (depositParams.getCardVerified()) {
                                        intent.setClass(QpBindCardAuthPasswordActivity.this, DepositKsShAmountActivity.class);
                                    } else {
                                        intent.setClass(QpBindCardAuthPasswordActivity.this, DepositKsCiAmountActivity.class);
                                    }
                                    intent.putExtra("QP_INTENT_COMMON_PARAMS", depositParams);
                                    startActivity(intent);
                                } else if (2 == status) {
                                	showConfirmDialog("操作提示", "网络异常,请检查手机网络是否正常", false);
                                }
                                else {
                                    String msg = json.getString(ResponseKey.MSG.getKey());
                                    showConfirmDialog("操作提示", msg, false);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            } else {
                // The two UNIONPAY extras are forwarded only when both are non-empty, as the check
                // below shows.
                String payPwdEncyptKey = getIntent().getStringExtra("UNIONPAY_ENCRYPTKEY");
                String payPwdEncypt = getIntent().getStringExtra("UNIONPAY_ENCRYPTPWD");
                serverUrl = ApiEndpoints.doDepositPath;
                final Bundle bundleParams = new Bundle();
                bundleParams.putString("depositAmount", depositParams.getDepositAmount() + "");
                bundleParams.putString("bankCode", depositParams.getUserName());
                bundleParams.putString("paymentType", "PT021");
                bundleParams.putString("cardType", depositParams.getCardType());
                String randKey = RandomUtils.randomString(24);                
                bundleParams.putString("trueName", depositParams.getTrueName());
                bundleParams.putString("certNo", depositParams.getCertNo());
                bundleParams.putString("certType", depositParams.getCertType());
                
                // Both fields reuse one randKey. The second call overwrites encryptKey, but it
                // wraps the same key, so the server can decrypt password and cardNo alike. Note
                // that cardNo carries depositParams.getMobile().
                encryptBundleWithCert(bundleParams, "password", password, randKey);
                encryptBundleWithCert(bundleParams, "cardNo", depositParams.getMobile(), randKey);
                bundleParams.putString("depositId", depositParams.getDepositId());
                bundleParams.putString("cvv2", depositParams.getSecurityCode());
                bundleParams.putString("agreementNo", depositParams.getAgreementNo());
                bundleParams.putString("validDate", depositParams.getValidDate());
                bundleParams.putString("isNeedSign", depositParams.getNeedSign() ? "Y" : "N");
                bundleParams.putString("signMobile", depositParams.getSignMobile());
                if (!TextUtils.isEmpty(payPwdEncyptKey) && !TextUtils.isEmpty(payPwdEncypt)) {
                    bundleParams.putString("cardPwdEncrKey", payPwdEncyptKey);
                    bundleParams.putString("cardPassword", payPwdEncypt);
                }
                // The wait dialog appears only after the bundle is complete; a RuntimeException
                // from encryption above is not caught in this method.
                showWaitDialog(getString(R.string.archive_dlg_archiving));   
                new QpHttpClient(QpBindCardAuthPasswordActivity.this).requestAsync(serverUrl, null, bundleParams,
                    new QpRequest.JsonResponseCallback() {
                    @Override
                    public final void doResponse(JSONObject json) {
                        try {
                            passwordFragment.setLocked(false);
                            if (hostActivity != null && hostActivity instanceof Activity && hostActivity.isFinishing()) {
                                return;
                            }
                            hideProgress();
                            if (json == null) {
                                showConfirmDialog("操作提示", "返回错误!", false);
                            } else {
                                int status = json.getInt(ResponseKey.STATUS.getKey());
                                if (200 == status) {
                                    // The success text uses the raw getDepositAmount value, not
                                    // the money-formatted string used in the header.
                                    String successMsg = "已成功为账户充入" + depositParams.getDepositAmount() + "元！";
                                    showConfirmDialog("操作提示", successMsg, true);
                                } else if (10020 == status) {
                                	 JSONObject extentionObj = json.getJSONObject("result").getJSONObject("extention");
                                    String pwd_wrong_count = extentionObj.optString("pwd_wrong_count");
                                    String pwd_max_wrong_count = extentionObj.optString("pwd_max_wrong_count");
                                    String pwd_locked_time = extentionObj.optString("pwd_locked_time");
                                    int wrong_count = Integer.parseInt(pwd_max_wrong_count) - Integer.parseInt(pwd_wrong_count);
                                    String pwd_wrong_msg = "密码输入错误，还可重试"+wrong_count+"次";
                                    if(wrong_count <=0){
                                    	pwd_wrong_msg = "密码已被锁定（请在"+TextFormat.formatDuration(60*1000*Integer.parseInt(pwd_locked_time))+"后再试）";
                                    	
                                    }
                                    String actionHint = pwd_wrong_msg;
                                    showActionHint(actionHint);
                                    resetAndShowFragment();
                                } else if (10021 == status) {
                                	JSONObject extentionObj = json.getJSONObject("result").getJSONObject("extention");
                                	String pwd_locked_time = extentionObj.optString("pwd_locked_time");
                                	String pwd_wrong_msg = "钱包密码锁定,请在"+TextFormat.formatDuration(60*1000*Integer.parseInt(pwd_locked_time))+"后再试";
                                	showActionHint(pwd_wrong_msg);
                                	resetAndShowFragment();
                                    
                                }
                                else {
                        	         String msg = json.getString(ResponseKey.MSG.getKey());
                                    showConfirmDialog("操作提示", msg, false);
                                }
                            }
                        } catch (Exception e) {
                            hideProgress();
                        }
                    }
                });
            }
        }
    }
    
    /**
     * Removes the current hint item and adds a new one, so the footer keeps exactly one hint. The
     * text goes through Html.fromHtml inside a red font tag, so markup in a server message is
     * rendered as markup.
     */
    final void showActionHint(String actionHint){
    	footerViews.remove(actionHintItem);
        actionHintView = (TextView) getLayoutInflater().inflate(R.layout.qp_pwd_v2_action_hints_textview,null);
        actionHintView.setText(Html.fromHtml("<Font color=red>" + actionHint + "</Font>"));
        actionHintItem = new ItemLayout(actionHintView,null);
        footerViews.add(actionHintItem);
    }

    /**
     * Hybrid encryption: the random key k is encoded as UTF-16LE and encrypted with the
     * certificate from CertLoader. keyData is encrypted with k. The results go under "encryptKey"
     * and keyKey. A null bundle is replaced with a new one, and a key-encryption failure is
     * rethrown unchecked.
     */
    private Bundle encryptBundleWithCert(Bundle inBundle, String keyKey, String keyData, String k) {
        if (inBundle == null) {
            inBundle = new Bundle();
        }
        X509Certificate cert = CryptoUtils.parseCertificate(CertLoader.loadCert(this));
        String encryptKey;
        try {
            encryptKey = CryptoUtils.encrypt(k.getBytes("utf-16le"), cert);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        String encryptData = CryptoUtils.encrypt(keyData, k);
        inBundle.putString("encryptKey", encryptKey);
        inBundle.putString(keyKey, encryptData);
        return inBundle;
    }

    @Override
    protected final void setLoadingState(boolean loading) {
        if (loading) {
            // A referer class cached under QP_INTENT_REFERER takes priority. It is brought forward
            // with CLEAR_TOP|SINGLE_TOP and then removed from the cache, so it is used only once.
            // Without it, the wallet tab opens. This screen finishes either way; loading=false
            // does nothing.
            Class<?> backTarget = (Class<?>) QpSdk.getInstance().getCache().get("QP_INTENT_REFERER");
            if (backTarget != null) {
                Intent newIntent = new Intent(this, backTarget);
                newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(newIntent);
                depositParams = null;
                QpSdk.getInstance().getCache().remove("QP_INTENT_REFERER");
            } else {
                YouNiLauncher.openWalletTab(this);
            }
            finish();
        }
    }
}
