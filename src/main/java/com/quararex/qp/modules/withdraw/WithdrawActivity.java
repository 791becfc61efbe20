/*
 * Screen for moving the account balance to a bound bank account. The bank-list response comes
 * either from the QpSdk cache or from an async request to bindListPath, and both paths end in
 * onSuccess. onSuccess re-caches the response, rebuilds bankAccounts, settles selectedAccount and
 * reads the balance, withdrawable balance and daily limit. submitWithdraw checks the typed amount
 * against those numbers and either shows a dialog or opens QpWithdrawAuthPasswordActivity with
 * selectedAccount. onResume redraws the selection and loads the bottom tips each time, but syncs
 * identity info only on the first resume.
 */
package com.quararex.qp.modules.withdraw;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.InputFilter;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quararex.qp.QpSdk;
import com.quararex.qp.api2.QpHttpClient;
import com.quararex.qp.api3.ApiEndpoints;
import com.quararex.qp.api3.NetworkUtils;
import com.quararex.qp.api3.PhoneValidator;
import com.quararex.qp.api3.StringHelper;
import com.quararex.qp.api3.TextFormat;
import com.quararex.qp.util.check.DecimalInputFilter;
import com.quararex.qp.modules.commons.BaseActActivity;
import com.quararex.qp.modules.commons.BaseDialogActivity;
import com.quararex.qp.modules.commons.v2.YouNiLauncher;
import com.quararex.qp.modules.deposit.BankIconUtils;
import com.quararex.qp.modules.deposit.CardType;
import com.quararex.qp.modules.wallet.IdentityInfoSync;
import com.quararex.qp.v2.activities.QpWithdrawAuthPasswordActivity;
import com.quararex.qp.widget.LoadingDialog;
import com.quararex.youni.R;
import com.quararex.youni.utils.DebugLog;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WithdrawActivity extends BaseActActivity {

    private Button submitButton;
    private ImageView iconView;
    private TextView bankInfoView;
    private TextView tipsView;
    private TextView tips2View;
    EditText amountEdit;
    private LinearLayout moreBankLayout;
    private RelativeLayout buttomTipsLayout;

    /**
     * Replaced by a new list on every onSuccess, and handed whole to WithdrawBindListActivity.
     */
    ArrayList<WithdrawInfo> bankAccounts;
    private WithdrawInfo selectedAccountInfo;

    /**
     * Fetched instead of the cached response when "needRefetchBindedBankList" is set or nothing is cached.
     */
    String bindListPath = ApiEndpoints.withdrawGetBindBankListPath;
    /**
     * Set at the start of onSuccess, before parsing, so it is true even when the response turns
     * out malformed.
     */
    boolean hasBankList = false;
    private boolean firstResume = true;
    private double balance;
    /**
     * -1 marks a failed parse of the balance section, and submitWithdraw then shows errorMessage
     * instead of checking the amount.
     */
    private double withdrawableBalance;
    String amountText;

    /**
     * Starts as the account passed in the intent; if that is null, parseBankAccounts fills it with
     * the default or first account.
     */
    private WithdrawInfo selectedAccount;
    private LoadingDialog loadingDialog;
    private JSONObject jsonParam;
    private String errorMessage;
    private double amountValue;
    /**
     * Set only in submitWithdraw and never set back to false, so once set, every later error
     * dialog opens the wallet tab on confirm.
     */
    private boolean noWithdrawableBalance = false;
    private double excessAmount;
    private int dailyCount;
    private double dailyAmountLimit;
    private boolean needRefetchBankList = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.qp_withdraw_main);

        needRefetchBankList = getIntent().getBooleanExtra("needRefetchBindedBankList", false);
        initTitle(this, "转存");

        selectedAccountInfo = (WithdrawInfo)getIntent().getSerializableExtra("SELECTED_WITHDRAWVO");

        bankAccounts = new ArrayList<WithdrawInfo>();

        submitButton = (Button)findViewById(R.id.withdraw_main_submit);
        iconView = (ImageView)findViewById(R.id.withdraw_main_icon);
        bankInfoView = (TextView)findViewById(R.id.withdraw_main_bankinfo);
        tipsView = (TextView)findViewById(R.id.withdraw_main_tips);
        tips2View = (TextView)findViewById(R.id.withdraw_main_tips2);
        amountEdit = (EditText)findViewById(R.id.withdraw_main_amount);
        buttomTipsLayout = (RelativeLayout)findViewById(R.id.withdraw_main_buttom_tips);


        amountEdit.setFilters(new InputFilter[]{new DecimalInputFilter(2)});
        moreBankLayout = (LinearLayout)findViewById(R.id.withdraw_main_morebank);
        moreBankLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The request answers later through onSuccess, so when the list was not loaded
                // yet, this click only starts the fetch and the list opens on a later click.
                if (!hasBankList) {
                    requestData();
                }
                if (hasBankList) {
                    Intent intent = new Intent();
                    intent.putExtra("QP_INTENT_COMMON_PARAMS", bankAccounts);
                    intent.setClass(WithdrawActivity.this, WithdrawBindListActivity.class);
                    startActivity(intent);
                    // Submit is enabled only when an account is selected.
                    refreshState();
                }
            }

        });
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text is read at click time, and submitWithdraw validates that snapshot.
                amountText = amountEdit.getText().toString();
                submitWithdraw();
            }

        });
        QpSdk sdk = QpSdk.getInstance();
        jsonParam = (JSONObject)sdk.getCache().get("widthdrawactivity_json_param");
        selectedAccount = selectedAccountInfo;
        // On refetch, or with nothing cached, the cache is skipped and onSuccess runs later from
        // the request callback, so the early return avoids parsing stale or missing data.
        if (needRefetchBankList || jsonParam == null) {
            // Any earlier dialog is dismissed before the field is overwritten, so no dialog is
            // left showing without a reference.
            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
            loadingDialog = new LoadingDialog(this);
            loadingDialog.setMessage("请稍候...");
            loadingDialog.show();
            QpHttpClient httpClient = new QpHttpClient(this);
            // This activity is the callback, so the response arrives in onSuccess.
            httpClient.requestAsync(bindListPath, null, null, this);
            return;
        }
        // Both branches parse the cached JSON.
        if (selectedAccountInfo != null) {
            showSelectedAccount();
            onSuccess(jsonParam);
        } else {
            onSuccess(jsonParam);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!NetworkUtils.isNetworkConnected(this)) {
            NetworkUtils.showNetworkErrorDialog(this);
            return;
        }
        // The selected account is redrawn each time the screen comes back to the foreground.
        if (selectedAccount != null) {
            showSelectedAccount();
            refreshState();
        }
        if (firstResume) {
            firstResume = false;
            new IdentityInfoSync(this).syncIdentityInfo();
        }
        WithdrawTipLoader tipLoader = new WithdrawTipLoader(this, buttomTipsLayout, tips2View);
        // getUserName holds the "bankcode" value stored by parseBankAccounts.
        String bankCode = selectedAccount == null ? null : selectedAccount.getUserName();
        tipLoader.loadTips(bankCode);
    }

    protected final void submitWithdraw() {
        String header = null;
        // The checks run in order: parse failure, then zero balance, which closes the screen on
        // confirm, then amount validation.
        if (withdrawableBalance == -1.0D) {
            showMessage(errorMessage);
        } else if (balance <= 0) {
            showMessageWithCallback("账户余额为0，无法转存", new BaseDialogActivity.ConfirmCallback() {
                @Override
                public final void onConfirm() {
                    finish();
                }
            });
        } else {
            boolean amountValid = PhoneValidator.isValidAmount(amountText);
            // Example: balance 100, withdrawable 60, amount 80. The balance covers 80, but 60 <
            // 80, so excessAmount is 40 and the "exceeds withdrawable" message is built. With
            // withdrawable 0, excessAmount is 100, noWithdrawableBalance becomes true and
            // confirming opens the wallet tab.
            boolean valueCondition = amountValid && new Double(amountText) > 0;
            boolean canSubmit = amountValid && valueCondition;
            if (canSubmit) {
                // The amount is stored on selectedAccount before the limit checks; that object is
                // what the password screen receives.
                selectedAccount.setAmount(Double.parseDouble(amountEdit.getText().toString()));
                amountValue = new Double(amountText);
                // True here means the balance covers the amount, and the flag is then reused for
                // the withdrawable-balance check.
                boolean limitExceed = balance >= amountValue;
                if (!limitExceed) {
                    // An amount above a balance below 0.01 is reported as a zero balance rather
                    // than as insufficient funds.
                    if (balance < 0.01D) {
                        header = "账户余额为0，无法转存";
                    } else {
                        header = "账户余额不足,请确认后重新提交";
                    }
                } else {
                    limitExceed = withdrawableBalance >= amountValue;
                    if (!limitExceed) {
                        excessAmount = balance - withdrawableBalance;
                        if (withdrawableBalance < 0.01D) {
                            noWithdrawableBalance = true;
                            header = "可转存金额为0，账户有" + TextFormat.formatMoney(excessAmount+"")
                                    + "元来自信用卡，不可转存";
                        } else {
                            header = "超出可转存余额，账户有"
                                    + TextFormat.formatMoney(excessAmount+"") + "元来自信用卡不可转存，请确认后重新提交";
                        }
                    }
                }
            } else {
                header = "请正确填写金额:为大于0的整数或小数";
            }
            // A null header means every check passed.
            if (header != null) {
                BaseDialogActivity.ConfirmCallback callback = new BaseDialogActivity.ConfirmCallback() {
                    @Override
                    public final void onConfirm() {
                        if (noWithdrawableBalance) {
                            YouNiLauncher.openWalletTab(WithdrawActivity.this);
                        } else {
                            // For errors other than the no-withdrawable case, confirming clears
                            // the field and restores the hint.
                            amountEdit.clearComposingText();
                            amountEdit.setText(null);
                            amountEdit.setHint(R.string.qp_withdraw_hint);
                        }

                    }
                };
                showMessageWithCallback(header, callback);
            } else {
                Intent intent = new Intent();
                intent.putExtra("QP_INTENT_COMMON_PARAMS", selectedAccount);
                intent.setClass(this, QpWithdrawAuthPasswordActivity.class);
                startActivity(intent);
            }
        }

    }

    @Override
    protected final void onSuccess(JSONObject result) {
        QpSdk sdk = QpSdk.getInstance();
        // The cached response is replaced, so a later onCreate without the refetch flag reuses
        // this response.
        sdk.getCache().remove("widthdrawactivity_json_param");
        sdk.getCache().put("widthdrawactivity_json_param", result);
        hasBankList = true;
        try {
            // A missing "result", "bankAccounts" or "extention" throws here, and the outer catch
            // only logs and closes the dialog, leaving the fields and views as they were.
            JSONObject json = result.getJSONObject("result");
            JSONArray jsonBankAccounts = json.getJSONArray("bankAccounts");
            // A fresh list keeps a repeated response from doubling the entries.
            bankAccounts = new ArrayList<WithdrawInfo>();
            parseBankAccounts(jsonBankAccounts);

            JSONObject extension = json.getJSONObject("extention");
            try {
                // Any failure from here to the end of the inner try, including a missing
                // QP_BALANCE, switches to the -1 marker below.
                balance = extension.getJSONObject("QP_BALANCE").getDouble("amount");
                withdrawableBalance = extension.getJSONObject("QP_BALANCE_WITHDRAW").getDouble("amount");

                // optJSONObject returns null when the key is absent, and the optInt call below
                // then throws NullPointerException, which the inner catch handles.
                JSONObject dailyWithdrawlimit = extension.optJSONObject("QP_WITHDRAW_LIMIT");

                dailyCount = dailyWithdrawlimit.optInt("dailyCount");
                int availableCount = dailyWithdrawlimit.optInt("availableCount");
                // optDouble gives NaN for a missing key; only availableAmount is zeroed below, so
                // dailyAmountLimit can stay NaN.
                dailyAmountLimit = dailyWithdrawlimit.optDouble("dailyAmount");
                double availableAmount = dailyWithdrawlimit.optDouble("availableAmount");
                if(Double.isNaN(availableAmount)){
                    availableAmount = 0.0;
                }
                String balanceNumber = balance + "";

                // The tip shows the daily availableAmount, not withdrawableBalance.
                tipsView.setText(Html.fromHtml("账户余额:" + balanceNumber + "元，可转存金额:"
                        + availableAmount + "元"));
            } catch (Exception e) {
                
                tipsView.setVisibility(View.GONE);
                // 记录当日额度不足等提示语，并将表示可转存金额错误的withdrawableBalance置为-1
                withdrawableBalance = -1.0d;
                errorMessage = extension.optString("QP_MESSAGE");
                if (StringHelper.isBlank(errorMessage)) {
                    errorMessage = "当日额度不足";
                }
            }

            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
                loadingDialog = null;
            }
            // Needs selectedAccount to be non-null, which parseBankAccounts ensures whenever the
            // array has at least one entry.
            showSelectedAccount();
        } catch (Exception e) {
            DebugLog.logError();
            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
                loadingDialog = null;
            }
        }
    }

    /** Asks the server for the bound bank accounts again; the answer comes to onSuccess. */
    private void requestData() {
        new QpHttpClient(this).requestAsync(bindListPath, null, null, this);
    }

    /** Submitting waits for an account to withdraw to. */
    private void refreshState() {
        submitButton.setEnabled(selectedAccount != null);
    }

    /**
     * The card type and card label are forced to debit values, and the icon is looked up by the
     * "bankcode" value held in getUserName.
     */
    private void showSelectedAccount() {
        selectedAccount.setCardType(CardType.DEBIT_CARD.getCode());
        selectedAccount.setBankCard("储蓄卡");
        iconView.setImageBitmap(BankIconUtils.loadBankIcon(this, selectedAccount.getUserName()));
        bankInfoView.setText(Html.fromHtml(BankIconUtils.buildBankName(selectedAccount)));
    }

    /**
     * Turns each JSON entry into a WithdrawInfo, storing each key through the setter shown, and
     * then settles selectedAccount. An empty array makes get(0) throw IndexOutOfBoundsException,
     * which reaches the outer catch in onSuccess.
     */
    private void parseBankAccounts(JSONArray jsonBankAccounts) throws JSONException {
        WithdrawInfo tempAccount = null;
        QpSdk tool = QpSdk.getInstance();
        // The cached phone number is copied into every account.
        String phoneNo = tool.getCache().getPhoneNumber();
        for (int i = 0; i < jsonBankAccounts.length(); i++) {
            JSONObject json = jsonBankAccounts.getJSONObject(i);
            tempAccount = new WithdrawInfo();
            tempAccount.setBankName(json.getString("bankaccountid"));
            tempAccount.setMobile(json.getString("bankaccount"));
            tempAccount.setSubBranch(json.getString("truename"));
            tempAccount.setUserCode(json.getString("bankname"));
            tempAccount.setUserName(json.getString("bankcode"));
            tempAccount.setCardNumber(json.getString("bankAccountTicket"));
            tempAccount.setCity(json.getString("bankofcity"));
            tempAccount.setProvince(json.getString("bankofprovince"));
            tempAccount.setAgreed(json.getBoolean("isdefault"));
            tempAccount.setBankBranch(json.getString("subbankname"));
            tempAccount.setVerified(false);
            tempAccount.setPhone(phoneNo);
            tempAccount.setCardType(CardType.DEBIT_CARD.getCode());
            tempAccount.setBankCard("储蓄卡");
            // The first "isdefault" entry is chosen only when no account is already selected from
            // the intent or an earlier response. A clone is selected, not the list entry itself.
            if (tempAccount.isAgreed() && selectedAccount == null) {
                selectedAccount = (WithdrawInfo)tempAccount.clone();
            }
            bankAccounts.add(tempAccount);
        }
        if (selectedAccount == null) {
            // If no entry is marked default, the first account is used.
            selectedAccount = (WithdrawInfo)bankAccounts.get(0).clone();
        }
    }
}
