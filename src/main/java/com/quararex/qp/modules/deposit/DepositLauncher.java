/*
 * Loads the user's bound bank cards and routes to the next screen. With no cards it opens the list
 * of supported banks. Otherwise it turns each card into a DepositParams, stores the list in the
 * SDK cache under QP_INTENT_COMMON_PARAMS and opens DepositActivity. loadCards and start send the
 * same request and share onCardListResponse. The progressDialog field is shared too: showProgress
 * reuses it, and the response dismisses it and clears it so the next request builds a new one.
 */
package com.quararex.qp.modules.deposit;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.Toast;

import com.quararex.qp.QpSdk;
import com.quararex.qp.api2.QpHttpClient;
import com.quararex.qp.api2.QpRequest;
import com.quararex.qp.api3.ApiEndpoints;
import com.quararex.qp.modules.commons.DialogUtils;
import com.quararex.qp.modules.commons.ResponseKey;
import com.quararex.qp.v2.model.OrderRecord;
import com.quararex.youni.R;
import com.quararex.youni.wine.dialog.LoadingDialog;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class DepositLauncher {
    protected Activity activity;
    /**
     * parseCardList only appends to this list.
     */
    protected ArrayList<DepositParams> depositList;

    private LoadingDialog progressDialog;
    private Activity hostActivity;
    private String title;
    private OrderRecord callback;

    public DepositLauncher(Activity activity) {
        this.activity = activity;
        depositList = new ArrayList<DepositParams>();
    }

    /**
     * Each card must have limitInfo, bankCode, bankName, cardType, cardNo, trueName, cardExpriy,
     * identityNo, agreementNo and the four limit integers. A missing one throws JSONException out
     * of the loop, and the cards parsed so far stay in the list. certType and mobile are optional
     * and default to empty strings.
     */
    public static void parseCardList(JSONArray cardList,
                                    String tipText, ArrayList<DepositParams> depositList) throws JSONException {
        for (int i = 0; i < cardList.length(); i++) {
            final JSONObject item = cardList.getJSONObject(i);
            final JSONObject limitInfo = item.getJSONObject("limitInfo");
            final String bankCode = item.getString("bankCode");
            final String bankName = item.getString("bankName");
            final String cardType = item.getString("cardType");

            final DepositParams deposit = new DepositParams();
            // Bound cards are marked verified, while CardCheckHandler sets false for a card it has
            // just checked.
            deposit.setCardVerified(true);
            deposit.setTipText(tipText);
            // bankCode goes into userName, bankName into userCode and, below, cardNo into mobile.
            // The other deposit classes read these values back from those fields.
            deposit.setUserName(bankCode);
            deposit.setUserCode(bankName);
            deposit.setCardType(cardType);
            if (null != CardType.fromCode(cardType)) {
                deposit.setBankCard(CardType.fromCode(cardType).getDescription());
            }
            deposit.setMobile(item.getString("cardNo"));
            deposit.setTrueName(item.getString("trueName"));
            deposit.setValidDate(item.getString("cardExpriy"));
            deposit.setCertNo(item.getString("identityNo"));
            // certType is kept through setIdNumber, which DepositSubmitHandler later sends as
            // cardType.
            deposit.setIdNumber(item.optString("certType"));
            deposit.setAgreementNo(item.getString("agreementNo"));
            deposit.setSignMobile(item.optString("mobile"));
            final int orderAmountLimit = limitInfo.getInt("orderAmountLimit");
            final int onlineDailyAmountLimit = limitInfo
                    .getInt("onlineDailyAmountLimit");
            final int onlineOrderAmountLimit = limitInfo
                    .getInt("onlineOrderAmountLimit");
            final int dailyTimesLimit = limitInfo.getInt("dailyTimesLimit");

            deposit.setOrderAmountLimit(orderAmountLimit);
            deposit.setOnlineOrderAmountLimit(onlineOrderAmountLimit);
            deposit.setOnlineDailyAmountLimit(onlineDailyAmountLimit);
            deposit.setDailyTimesLimit(dailyTimesLimit);

            depositList.add(deposit);
        }
    }

    public final void loadCards() {
        // Shown before the request; onCardListResponse dismisses it when the reply arrives.
        showProgress(activity, "", true);
        final String url = ApiEndpoints.depositGetBindBankListPath;
        new QpHttpClient(activity).requestAsync(url, null, null,
                new QpRequest.JsonResponseCallback() {
                    @Override
                    public final void doResponse(final JSONObject resp) {
                        onCardListResponse(resp);
                    }
                });

    }

    protected final void onCardListResponse(JSONObject resp) {
        try {
            // The dismiss has its own try, so a failure there does not stop the reply from being
            // handled. Clearing the field makes the next showProgress create a new dialog.
            if (null != progressDialog && progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog=null;
            }
        } catch (Exception e) {
        }
        try {
            if (null == resp) {
                DialogUtils.showMessageDialog(activity,
                        activity.getResources().getString(R.string.common_json_error));
                return;
            }

            final JSONObject jObj = resp;
            final int code = jObj.getInt(ResponseKey.STATUS.getKey());
            if (200 != code) {
                final String errMsg = jObj.getString(ResponseKey.MSG.getKey());
                // A non-200 status only shows the server message as a toast, and no screen is
                // opened.
                Toast.makeText(activity, errMsg, Toast.LENGTH_SHORT).show();

            } else {
                try {
                    final JSONObject result = jObj.getJSONObject("result");
                    final JSONArray cardList = result.optJSONArray("cardList");

                    // An absent or empty cardList opens the supported-bank list and returns before
                    // the cache is written, so DepositActivity is not started.
                    if (null == cardList || cardList.length() == 0) {
                        final Intent qrIntent = new Intent(activity, DepositAllSupportedBankListActivity.class);
                        qrIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                                | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                        activity.startActivity(qrIntent);
                        return;
                    } else {
                        // Every card gets the phone number from the SDK cache as its tip text.
                        String tip = QpSdk.getInstance().getCache().getPhoneNumber();
                        parseCardList(cardList, tip, depositList);

                    }
                    // The list travels through the cache because the extra below only says whether
                    // it is non-empty. That flag is true here, since this branch runs only after
                    // at least one card was parsed.
                    QpSdk.getInstance().getCache().put("QP_INTENT_COMMON_PARAMS", depositList);
                    final Intent qrIntent = new Intent(activity, DepositActivity.class);
                    qrIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                            | Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    qrIntent.putExtra("QP_INTENT_COMMON_PARAMS", (depositList.size() > 0));
                    activity.startActivity(qrIntent);
                    return;
                } catch (Exception e) {
                    // A parse failure is only printed, so neither screen opens and no message is
                    // shown.
                    e.printStackTrace();
                }
            }
        }  catch (Exception e) {
            // Reached when the status or msg key is missing or a dialog call throws; the user then
            // sees the generic err_1003 toast.
            if(activity != null)
                Toast.makeText(activity, R.string.err_1003, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Sends the same request as loadCards after storing the host activity, title and order record.
     */
    public final void start(Activity hostActivity, String title, OrderRecord keyInfo) {
        this.title = title;
        this.callback = keyInfo;
        this.hostActivity = hostActivity;

        showProgress(activity, "", true);
        final String url = ApiEndpoints.depositGetBindBankListPath;
        new QpHttpClient(activity).requestAsync(url, null, null,
                new QpRequest.JsonResponseCallback() {
                    @Override
                    public final void doResponse(final JSONObject resp) {
                        onCardListResponse(resp);
                    }
                });
    }
    
    private void showProgress(Context context, final String msg, boolean cancelable) {
        // A dialog that is already showing is left alone, so repeated calls do not stack dialogs,
        // and an existing hidden dialog is reused. The context is used only when a new dialog is
        // created.
        if(progressDialog == null || !progressDialog.isShowing()) {
            if(progressDialog == null) {
                progressDialog = new LoadingDialog(context);
            }
            progressDialog.setCancelable(true);
            progressDialog.setMessage(TextUtils.isEmpty(msg) ? "" : msg);
            progressDialog.show();
        }
    }
}
