/*
 * Collects the card number, name and ID details for binding a new withdrawal bank card and submits
 * them, starting from the bank passed in the intent. When the WithdrawInfo reports fast
 * withdrawal, onCreate hides the province, city and branch pickers. Otherwise it chains them so
 * that each selection reloads the next level into a list its adapter displays, and onResultCode
 * refreshes the matching adapter. For verified users, the name and ID values come from the cached
 * profile, and those fields are locked or hidden. Submitting runs checkInput, then a confirmation
 * dialog, then bindBankCard, whose reply reaches onSuccess and leads back to WithdrawActivity.
 */
package com.quararex.qp.modules.withdraw;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.quararex.qp.QpSdk;
import com.quararex.qp.api2.QpHttpClient;
import com.quararex.qp.api3.ApiEndpoints;
import com.quararex.qp.api3.PhoneValidator;
import com.quararex.qp.modules.user.UserProfile;
import com.quararex.qp.modules.commons.BaseActActivity;
import com.quararex.qp.modules.commons.BaseDialogActivity;
import com.quararex.qp.modules.commons.EditTextHelper;
import com.quararex.qp.modules.commons.IdCardType;
import com.quararex.qp.modules.commons.ResponseKey;
import com.quararex.qp.modules.deposit.BankIconUtils;
import com.quararex.youni.R;
import com.quararex.youni.wine.dialog.WineAlertDialog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class WithdrawAddNewActivity extends BaseActActivity {

    private Button submitButton;

    protected LinearLayout bankInfoLayout;
    // 银行logo
    protected ImageView bankIconView;
    // 银行卡信息
    protected TextView bankInfoText;

    protected LinearLayout bankCardNoLayout;
    protected TextView bankCardNoLabel;
    // 输入银行卡号
    protected EditText bankCardNoEdit;

    protected LinearLayout userTrueNameLayout;

    protected TextView userTrueNameLabel;
    // 输入姓名
    protected EditText userTrueNameEdit;


    protected LinearLayout userIdCardLayout;
    protected TextView userIdCardLabel;
    // 输入证件号码
    protected EditText userIdCardEdit;

    protected LinearLayout userCardTypeLayout;
    protected TextView userCardTypeText;

    // 下发请求参数
    WithdrawInfo commonParams;

    /**
     * Cached account profile. It is replaced by an empty UserProfile when the cache holds none, so
     * isVerified and the getters are called without null checks.
     */
    UserProfile userInfo;


    private Spinner provinceSpinner;
    private Spinner citySpinner;
    private Spinner branchSpinner;
    private LinearLayout provinceLayout;
    private LinearLayout cityLayout;
    private LinearLayout branchLayout;
    private ArrayAdapter<String> provinceAdapter;
    ArrayAdapter<String> cityAdapter;
    ArrayAdapter<String> branchAdapter;
    List<String> provinceNames ;
    List<String> cityNames ;
    List<String> branchNames ;

    /**
     * Position in qp_card_type_short_array and in IdCardType.fromIndex. It starts at 0 and changes
     * only on a result from the card type picker. Index 0 is the only type whose number gets the
     * matchesCode check in checkInput.
     */
    protected int cardTypeIndex = 0;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.qp_withdraw_add_new);
        userInfo = QpSdk.getInstance().getCache().getAccountInfo();
        userInfo = (null == userInfo) ? new UserProfile() : userInfo;
        initTitle(this, "添加转存银行卡");
        // WithdrawInfo built by the bank list screen. The pickers, checkInput and onSuccess all
        // mutate this object in place, and the same object is handed to WithdrawActivity after
        // binding.
        commonParams = (WithdrawInfo) getIntent().getSerializableExtra(
                "QP_INTENT_COMMON_PARAMS");
        provinceNames = new ArrayList<String>();
        cityNames = new ArrayList<String>();
        branchNames = new ArrayList<String>();


        userTrueNameLayout = (LinearLayout) findViewById(R.id.user_truename_ll);
        userTrueNameLabel = (TextView) findViewById(R.id.user_truename_label);
        userTrueNameEdit = (EditText) findViewById(R.id.user_truename_value);

        userIdCardLayout = (LinearLayout) findViewById(R.id.user_idcard_ll);
        userIdCardLabel = (TextView) findViewById(R.id.user_idcard_label);
        userIdCardEdit = (EditText) findViewById(R.id.user_idcard_value);

        userCardTypeLayout = (LinearLayout) findViewById(R.id.user_cardtype_ll);
        userCardTypeText = (TextView) findViewById(R.id.user_cardtype_value);
        userCardTypeText.setText(getResources().getStringArray(
                R.array.qp_card_type_short_array)[cardTypeIndex]);


        // 银行卡确认信息
        bankInfoLayout = (LinearLayout) findViewById(R.id.bank_info_ll);
        bankIconView = (ImageView) findViewById(R.id.bank_info_icon);
        bankInfoText = (TextView) findViewById(R.id.bank_info_value);

        // 银行卡输入
        bankCardNoLayout = (LinearLayout) findViewById(R.id.bank_card_no_ll);
        bankCardNoLabel = (TextView) findViewById(R.id.bank_cardno_lable);
        bankCardNoEdit = (EditText) findViewById(R.id.bank_cardno_value);

        provinceSpinner = (Spinner) findViewById(R.id.withdraw_addnew_province);
        citySpinner = (Spinner) findViewById(R.id.withdraw_addnew_city);
        branchSpinner = (Spinner) findViewById(R.id.withdraw_addnew_branch);

        provinceLayout = (LinearLayout) findViewById(R.id.withdraw_addnew_province_ll);
        cityLayout = (LinearLayout) findViewById(R.id.withdraw_addnew_city_ll);
        branchLayout = (LinearLayout) findViewById(R.id.withdraw_addnew_branch_ll);



        submitButton = (Button) findViewById(R.id.withdraw_submit);

        // 给银行卡号添加格式
        EditTextHelper.bindCardNumberFormat(bankCardNoEdit);

        // 加载银行卡信息
        bankIconView.setImageBitmap(BankIconUtils.loadBankIcon(this,
                commonParams.getUserName()));
        // Here getUserCode holds the bank name and getUserName holds the bank code, as the bank
        // list screen sets them. The icon is therefore looked up by code, and the label shows the
        // name.
        bankInfoText.setText(commonParams.getUserCode() + " 储蓄卡");


        // For fast banks the location pickers are hidden and checkInput skips reading them. In
        // this case the spinner listeners and the three adapters below are never created.
        if (commonParams.isFastWithdraw()) {
            provinceLayout.setVisibility(View.GONE);
            cityLayout.setVisibility(View.GONE);
            branchLayout.setVisibility(View.GONE);
        }else {
            // A province choice is stored first. The city list is then emptied and its adapter
            // refreshed before cities are loaded into that same list, so the previous province's
            // cities are cleared from view.
            provinceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> arg0,
                                           View arg1, int arg2, long arg3) {
                    commonParams.setProvince(provinceNames.get(arg2));
                    cityNames.clear();
                    cityAdapter.notifyDataSetChanged();
                    new BankAreaLoader(WithdrawAddNewActivity.this,commonParams,cityNames).loadCities();
                }

                @Override
                public void onNothingSelected(AdapterView<?> arg0) {

                }
            });

            // Same cascade one level down: a city choice clears the branch list and loads branches
            // with commonParams, which by now carries both province and city.
            citySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> arg0,
                                           View arg1, int arg2, long arg3) {
                    commonParams.setCity(cityNames.get(arg2));
                    branchNames.clear();
                    branchAdapter.notifyDataSetChanged();
                    new BankAreaLoader(WithdrawAddNewActivity.this,commonParams,branchNames).loadBranches();
                }

                @Override
                public void onNothingSelected(AdapterView<?> arg0) {

                }
            });

            // Each loader is handed the very list object its adapter displays. The spinners show
            // whatever is in those lists once onResultCode calls notifyDataSetChanged.
            new BankAreaLoader(this,commonParams,provinceNames).loadProvinces();
            provinceAdapter = new ArrayAdapter<String>(this,
                    android.R.layout.simple_dropdown_item_1line, provinceNames);
            cityAdapter = new ArrayAdapter<String>(this,
                    android.R.layout.simple_dropdown_item_1line, cityNames);
            branchAdapter = new ArrayAdapter<String>(this,
                    android.R.layout.simple_dropdown_item_1line, branchNames);
            provinceSpinner.setAdapter(provinceAdapter);
            citySpinner.setAdapter(cityAdapter);
            branchSpinner.setAdapter(branchAdapter);

        }

        // Submission is gated twice: checkInput must pass, and then the user must confirm the
        // dialog before bindBankCard sends anything.
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //提交
                if (checkInput()) {
                    // Unverified users also see a warning that the identity they enter becomes the
                    // account's fixed real-name identity.
                    String message = userInfo.isVerified() ? "请提供正确的银行卡信息，以免转存失败" :
                            "1.请提供正确的银行卡信息，以免转存失败\n2.提交的身份信息,将作为本账户的实名身份，不得修改,请务必正确填写";
                    showMessageWithCallback(message, new BaseDialogActivity.ConfirmCallback() {
                        @Override
                        public void onConfirm() {
                            bindBankCard();
                        }
                    });
                }
            }
        });

        // Verified accounts use the profile's signature, nickname and email as the values later
        // sent as certNo, certType and trueName. The ID rows are hidden and the name is shown
        // read-only, and checkInput overwrites these three values only for unverified users.
        if (userInfo.isVerified()) {
            commonParams.setRemark(userInfo.getSignature());
            commonParams.setIdNumber(userInfo.getNickname());
            userIdCardLayout.setVisibility(View.GONE);
            userCardTypeLayout.setVisibility(View.GONE);
            commonParams.setSubBranch(userInfo.getEmail());
            userTrueNameEdit.setText(userInfo.getEmail());
            userTrueNameEdit.setEnabled(false);
            userTrueNameLayout.setBackgroundResource(R.drawable.qp_deposit_list_gray_down);
        } else {
            // Only unverified users can change the certificate type. The picker receives the
            // current index and answers under request code 101, which onActivityResult handles.
            userCardTypeLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    Intent i = new Intent(WithdrawAddNewActivity.this,
                            CardTypeActivity.class);
                    i.putExtra("card_type", cardTypeIndex);
                    startActivityForResult(i, 101);
                }
            });
        }
        // 全部控件绑定获取焦点后，标题变化事件

        EditTextHelper.bindFocusTextColor(bankCardNoEdit, bankCardNoLabel);

        EditTextHelper.bindFocusTextColor(userTrueNameEdit, userTrueNameLabel);


        EditTextHelper.bindFocusTextColor(userIdCardEdit, userIdCardLabel);
    }


    /**
     * 前端检查用户输入
     *
     * @return 是否通过
     */
    public final boolean checkInput() {
        // For non-fast banks, the current spinner selections are copied in here, replacing what
        // the listeners stored. A missing branch selection, for example after an empty branch list
        // loaded, becomes an empty string.
        if (!commonParams.isFastWithdraw()) {
            commonParams.setCity(citySpinner.getSelectedItem().toString());
            commonParams.setProvince(provinceSpinner.getSelectedItem()
                    .toString());
            commonParams.setBankBranch(branchSpinner.getSelectedItem() == null ? ""
                    : branchSpinner.getSelectedItem().toString());
        }

        String bankCardNo = bankCardNoEdit.getText().toString();
        // Spaces are stripped before storing, so "6222 0212 3456 7890" becomes "6222021234567890".
        // The number is kept through setMobile and sent as cardNo.
        bankCardNo = bankCardNo.replace(" ", "");
        commonParams.setMobile(bankCardNo);
        // Name, ID number and certificate type are copied from the form only for unverified users,
        // so the profile values set in onCreate stay intact.
        if(!userInfo.isVerified()){
        commonParams.setRemark(userIdCardEdit.getText().toString());
        commonParams.setIdNumber(IdCardType.fromIndex(cardTypeIndex).getKey());
        commonParams.setSubBranch(userTrueNameEdit.getText().toString());
        }

        // The card number is checked first, so a bad card number is reported before any name or ID
        // error.
        if (!PhoneValidator.isLengthAtLeastTen(commonParams.getMobile())) {
            showMessage("请正确填写：银行卡号");
            return false;
        }

        // Name and ID checks apply only to unverified users; verified users pass after the card
        // number check alone.
        if(!userInfo.isVerified()) {
        if (PhoneValidator.isNullOrBlank(commonParams.getSubBranch())) {
            showMessage("请正确填写：姓名");
            return false;
        }else{
            commonParams.getSubBranch();
        }

        PhoneValidator.isEnabled();
        // Type 0 must also pass matchesCode. Other types, such as index 2, skip that check and
        // only need a non-empty number below; an empty one shows 请正确填写：证件号码.
        if (cardTypeIndex == 0) {
            if (!PhoneValidator.matchesCode(commonParams.getRemark())) {
                showMessage("请正确填写：身份证号");
                return false;
            }
        }
            if(TextUtils.isEmpty(commonParams.getRemark())){
                showMessage("请正确填写：证件号码");
                return false;
            }
        }



        return true;
    }

    /**
     * Builds the bind request from commonParams as checkInput left it and sends it asynchronously
     * with this activity as the callback, so the reply arrives in onSuccess.
     */
    public final void bindBankCard() {

        Bundle postParams = new Bundle();
        // Only the card number goes through encryptBundle. Its returned bundle is reassigned
        // before the other fields are added, so every later putString writes into that returned
        // bundle.
        postParams = encryptBundle(postParams, "cardNo",
                commonParams.getMobile());
        postParams.putString("bankName",
                commonParams.getUserCode());
        postParams.putString("bankCode",
                commonParams.getUserName());
        postParams.putString("trueName",
                commonParams.getSubBranch());
        postParams.putString("certNo",
                commonParams.getRemark());
        postParams.putString("certType",
                commonParams.getIdNumber());
        postParams.putString("bankProvince",
                commonParams.getProvince());
        postParams.putString("bankCity",
                commonParams.getCity());
        postParams.putString("subBankName",
                commonParams.getBankBranch());

        // oldBank is always sent as "0" from this screen.
        postParams.putString("oldBank",
                "0");

        showLoadingDialog();
        new QpHttpClient(this).requestAsync(ApiEndpoints.withdrawBindPath, null,
                postParams, this);
    }

    @Override
    protected final void onSuccess(JSONObject response) {
        try {
            JSONObject result = response.getJSONObject(ResponseKey.RESULT.getKey());
            // The returned bankAccountId is kept via setBankName, which is the value the
            // bound-card list later sends to unbind this card. cardNoTicket is kept via
            // setCardNumber.
            commonParams.setBankName(result.getString("bankAccountId"));
            commonParams.setCardNumber(result.getString("cardNoTicket"));
        } catch (Exception e) {
        }
        // The success dialog appears whether or not those two fields could be read.
        new WineAlertDialog.Builder(this)
                .setTitle(getString(R.string.qp_tip))
                .setMessage("转存银行卡绑定成功")
                .setPositiveButton(R.string.qp_sure,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                                Intent i = new Intent(
                                        WithdrawAddNewActivity.this,
                                        WithdrawActivity.class);
                                // CLEAR_TOP returns to a WithdrawActivity already in the task and
                                // drops the screens above it. The same WithdrawInfo goes under
                                // both keys, with needRefetchBindedBankList set to true.
                                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                i.putExtra(
                                        "QP_INTENT_COMMON_PARAMS",
                                        commonParams);

                                i.putExtra("SELECTED_WITHDRAWVO", commonParams);
                                i.putExtra("needRefetchBindedBankList", true);
                                startActivity(i);
                                finish();
                            }
                        }).create().show();
    }

    /**
     * Refresh hook keyed by level: 1 for provinces, 2 for cities, 3 for branches; any other value
     * does nothing. An empty branch list hides the branch row, so a city without branches keeps it
     * hidden until a later city returns some.
     */
    @Override
    public final void onResultCode(int resultCounts) {//判断进行更新。
        switch (resultCounts) {
            case 1:
                provinceAdapter.notifyDataSetChanged();
                break;
            case 2:
                cityAdapter.notifyDataSetChanged();
                break;
            case 3:
                if (branchNames.size() <= 0) {
                    branchLayout.setVisibility(View.GONE);
                } else {
                    branchLayout.setVisibility(View.VISIBLE);
                }
                branchAdapter.notifyDataSetChanged();
                break;
        }
    }

    // 选择身份类型返回
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 101
                && resultCode == RESULT_OK) {
            // A missing extra falls back to index 0. The short label and the certificate type key
            // in commonParams are updated together, so the display matches what will be sent.
            cardTypeIndex = data.getIntExtra("card_type",
                    0);
            userCardTypeText.setText(getResources().getStringArray(
                    R.array.qp_card_type_short_array)[cardTypeIndex]);
            commonParams.setIdNumber(IdCardType.fromIndex(cardTypeIndex)
                    .getKey());
        } else {
            // Other request codes, or a cancelled picker, go to the base class and leave the
            // current type unchanged.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
