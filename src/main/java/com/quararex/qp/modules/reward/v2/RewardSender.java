/*
 * Pays a reward in two network steps: it first creates an order for a gift or cash reward, then
 * transfers the money for that order, and reports failures with toasts. sendInGift and sendInCash
 * build SpreadArgs, keep them in pendingOrder and hand them to submitOrder. The callbacks of
 * submitOrder chain createSpread into transferSdp on the one shared spreadClient session. A
 * loading dialog is shown when order creation starts and is dismissed when the order fails or the
 * transfer finishes. For one specific transfer error code, the user is shown a payment password
 * dialog with the computed amount.
 */
package com.quararex.qp.modules.reward.v2;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.widget.Toast;

import com.quararex.qp.api.ApiListener;
import com.quararex.qp.api.spread.SpreadSession;
import com.quararex.qp.api.spread.params.PresentationType;
import com.quararex.qp.api.spread.params.SpreadArgs;
import com.quararex.qp.api.spread.params.SpreadArgsBuilder;
import com.quararex.qp.api.spread.sdp.SpreadSdpGateway;
import com.quararex.qp.api3.CertLoader;
import com.quararex.qp.api3.DeviceInfo;
import com.quararex.qp.crypto.CryptoUtils;
import com.quararex.qp.util.RandomUtils;
import com.quararex.qp.modules.reward.RewardBase;
import com.quararex.qp.modules.sendmoney.GiftInfo;
import com.quararex.qp.modules.wallet.TransferService;
import com.quararex.qp.v2.model.ContentType;
import com.quararex.qp.v3.views.PasswordFragment;
import com.quararex.youni.AppContext;
import com.quararex.youni.R;
import com.quararex.youni.utils.DebugLog;
import com.quararex.youni.wine.dialog.LoadingDialog;

import java.math.BigDecimal;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;

public final class RewardSender {
    Context context;
    LoadingDialog progressDialog;
    /**
     * reset() is called on this listener once a transfer succeeds.
     */
    RewardBase rewardListener;
    private String commentText;

    /**
     * Leaves context and rewardListener null. The payment callbacks use both, so they must be set
     * before sending.
     */
    public RewardSender() {
    }

    public RewardSender(Context context, RewardBase rewardListener) {
        this.context = context;
        this.rewardListener = rewardListener;
    }

    /**
     * Gift rewards carry the gift's unit price, the chosen quantity and the gift id as extra data,
     * and the gift name becomes the transfer's product description.
     */
    public final void sendInGift(int quantity, GiftInfo giftInfo, String[] recipients,
            String feedId, String password, ContentType contentType, String commentText) {
        this.commentText = commentText;
        SpreadArgsBuilder spreadArgsBuilder = new SpreadArgsBuilder();
        spreadArgsBuilder.setQuantity(quantity);
        spreadArgsBuilder.setPrice(giftInfo.price);
        spreadArgsBuilder.setCarrierId(feedId);
        spreadArgsBuilder.setType(contentType);
        spreadArgsBuilder.setMoneyType(PresentationType.PRESENTATION_IN_GIFT);
        spreadArgsBuilder.setExtra4type(giftInfo.giftId + "");

        // For comments, the commentText argument is also stored as the builder's comment id.
        if (contentType.equals(ContentType.COMMENT)) {
            spreadArgsBuilder.setCommentId(this.commentText);
        }

        // pendingOrder is kept so the transfer failure handler can recompute the amount; each new
        // send overwrites it.
        pendingOrder = applyRecipients(recipients, contentType, spreadArgsBuilder).build();
        submitOrder(pendingOrder, password, giftInfo.name);
    }

    /**
     * Cash rewards always use quantity 1, so the transferred amount is the price rounded down to
     * two decimals.
     */
    public final void sendInCash(String[] recipients, String feedId, String password,
            ContentType contentType, String price, String commentText) {
        this.commentText = commentText;
        SpreadArgsBuilder spreadArgsBuilder = new SpreadArgsBuilder();
        spreadArgsBuilder.setPrice(price);
        spreadArgsBuilder.setQuantity(1);
        spreadArgsBuilder.setCarrierId(feedId);
        spreadArgsBuilder.setType(contentType);
        spreadArgsBuilder.setMoneyType(PresentationType.PRESENTATION_IN_CASH);

        if (contentType.equals(ContentType.COMMENT)) {
            spreadArgsBuilder.setCommentId(this.commentText);
        }

        pendingOrder = applyRecipients(recipients, contentType, spreadArgsBuilder).build();
        submitOrder(pendingOrder, password, "帖子打赏");
    }

    /**
     * Post and comment rewards address recipients by sdid, and every other content type by phone
     * number; the same builder is returned for chaining.
     */
    private static SpreadArgsBuilder applyRecipients(String[] recipients, ContentType contentType,
            SpreadArgsBuilder spreadArgsBuilder) {
        if (contentType.equals(ContentType.COMMENT)
                || contentType.equals(ContentType.POST)) {
            spreadArgsBuilder.setToSdids(recipients);
        } else {
            spreadArgsBuilder.setToPhones(recipients);
        }
        return spreadArgsBuilder;
    }

    /**
     * 创建订单spread
     * 
     * @param spreadArgs
     * @param password
     */
    private void submitOrder(final SpreadArgs spreadArgs, final String password,
            final String productDesc) {
        // The transfer is started only inside this listener's onSuccess, so money moves only after
        // an order has been created.
        spreadClient.createSpread(spreadArgs, new ApiListener() {
            @Override
            public void onStart() {
                super.onStart();
                // An existing dialog is reused and shown only if it is not already visible, so
                // repeated starts do not stack dialogs. It is non-cancelable, so the back key
                // cannot dismiss it mid-payment.
                if (progressDialog == null || !progressDialog.isShowing()) {
                    if (progressDialog == null) {
                        progressDialog = new LoadingDialog(context);
                    }
                    progressDialog.setCancelable(false);
                    progressDialog.show();
                }
            }

            @Override
            public void onSuccess() {
                String log = "[create success!orderId=" + spreadClient.batchId + "]";
                DebugLog.log();
                String phones = "";
                // For sdid-addressed orders, the payee list is taken from the session as a
                // comma-separated string, then split and re-joined. Otherwise the phone numbers
                // sent with the order are used.
                if (spreadArgs.type.equals(ContentType.COMMENT)
                        || spreadArgs.type.equals(ContentType.POST)) {
                    String[] uids = spreadClient.phones.split(",");
                    phones = SpreadArgs.joinWithComma(uids);
                } else {
                    phones = SpreadArgs.joinWithComma(spreadArgs.toPhones);
                }
                // The amount is price times quantity, truncated to cents. For example, a price of
                // "1.005" with quantity 3 gives 3.015, which is sent as "3.01".
                BigDecimal amount = new BigDecimal(spreadArgs.price).multiply(new BigDecimal(
                        spreadArgs.quantity)).setScale(2, BigDecimal.ROUND_DOWN);
                TransferService.TransferType transferType = TransferService.TransferType.SJQ_DS;

                HashMap<String, String> params = new HashMap<String, String>();
                params.put("payeeMobile", phones);
                params.put("amount", amount.toString());
                // A fresh 24-character key encrypts the password. The key itself is sent encrypted
                // with the certificate's public key through encryptPassword.
                String key = RandomUtils.randomString(24);
                params.put("encryptKey", encryptPassword(key));
                params.put("password", CryptoUtils.encrypt(password, key));
                params.put("acceptPassword", CryptoUtils.encrypt("", key));
                params.put("productDesc", productDesc);
                params.put("requestSeq", spreadClient.batchId);// requestSeq need the same
                // as merchantOrderId
                params.put("merchantOrderId", spreadClient.batchId);
                params.put("appID", DeviceInfo.getAppId());
                params.put("transferType", transferType.getLabel());
                SpreadSession session = spreadClient;

                // Second step: the transfer uses the same session, so it can read the batch id and
                // response state left by order creation.
                new SpreadSdpGateway(session).transferSdp(params, new ApiListener() {
                    @Override
                    public void onSuccess() {
                        DebugLog.log();
                        // The listener is reset on any transfer success, even when successCount is
                        // zero.
                        RewardSender.this.rewardListener.reset();
                        // The bill is marked DONE only when at least one transfer went through; if
                        // that update fails, the error is only shown as a toast.
                        if (RewardSender.this.spreadClient.transferResp.successCount() > 0) {
                            RewardSender.this.spreadClient.queryBillState(
                                    SpreadSession.SpreadStatus.DONE, new ApiListener() {
                                        @Override
                                        public void onFailure() {
                                            DebugLog.log();
                                            Toast.makeText(
                                                    RewardSender.this.context,
                                                    RewardSender.this.spreadClient.mApiRespErrorCode
                                                            .toString(), Toast.LENGTH_SHORT)
                                                    .show();
                                        }

                                        @Override
                                        public void onSuccess() {
                                            DebugLog.log();
                                        }

                                        @Override
                                        public void onFinish() {
                                            RewardBase listener = rewardListener;
                                        }

                                    });
                        }

                    }

                    @Override
                    public void onFailure() {
                        DebugLog.log();
                        // For this one error code, the user is asked for the payment password
                        // again through showPasswordDialog instead of seeing a toast.
                        if (RewardSender.this.spreadClient.mApiRespErrorCode.getCode().equals(
                                "19988")) {
                            String amountStr = "";
                            if (RewardSender.this.pendingOrder.moneyType
                                    .equals(PresentationType.PRESENTATION_IN_GIFT)) {
                                // Gift totals multiply unit price, quantity and recipient count,
                                // truncating to cents at each step. For example, price "2.50" and
                                // quantity 2 give 5.00, and 3 recipients then give "15.00".
                                BigDecimal totalAmount = new BigDecimal(RewardSender.this.pendingOrder.price)
                                        .multiply(
                                                BigDecimal
                                                        .valueOf(RewardSender.this.pendingOrder.quantity))
                                        .setScale(2, BigDecimal.ROUND_DOWN);
                                if (RewardSender.this.pendingOrder.type.equals(ContentType.COMMENT)
                                        || RewardSender.this.pendingOrder.type.equals(ContentType.POST)) {
                                    amountStr += totalAmount.multiply(
                                            BigDecimal.valueOf(RewardSender.this.pendingOrder.toSdids.length))
                                            .setScale(2, BigDecimal.ROUND_DOWN);
                                } else {
                                    amountStr += totalAmount.multiply(
                                            BigDecimal.valueOf(RewardSender.this.pendingOrder.toPhones.length))
                                            .setScale(2, BigDecimal.ROUND_DOWN);
                                }
                            } else {
                                // Cash orders show the price string unchanged.
                                amountStr = RewardSender.this.pendingOrder.price;
                            }
                            showPasswordDialog(RewardSender.this.context, amountStr, "打赏");
                        } else {
                            Toast.makeText(
                                    RewardSender.this.context,
                                    RewardSender.this.spreadClient.mApiRespErrorCode
                                            .toString(), Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onFinish() {
                        super.onFinish();
                        // The loading dialog shown at order start is closed here, whatever the
                        // transfer's outcome.
                        RewardSender.this.dismissDialog();
                    }

                });
            }

            @Override
            public void onFailure() {
                DebugLog.log();
                Toast.makeText(RewardSender.this.context,
                        RewardSender.this.spreadClient.mApiRespErrorCode.toString(),
                        Toast.LENGTH_SHORT).show();
                // Order creation failed, so no transfer follows and the dialog has to be closed
                // here.
                dismissDialog();
            }

            @Override
            public void onFinish() {
                super.onFinish();
            }
        });
    }

    /**
     * Set by each send call before submitOrder, and read back in the transfer failure handler.
     */
    public SpreadArgs pendingOrder;
    /**
     * One session per sender. Its batchId, phones, transferResp and error code are read back after
     * each callback.
     */
    public final SpreadSession spreadClient = new SpreadSession();

    /**
     * context must be a FragmentActivity, because it is cast to one to reach the support fragment
     * manager.
     */
    public static void showPasswordDialog(Context context, String amount, String productDesc) {
        FragmentActivity activity = (FragmentActivity) context;
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        FragmentTransaction trans = fragmentManager.beginTransaction();

        SpannableStringBuilder spannable = new SpannableStringBuilder();
        spannable.append("您将支付");
        // index0 and index1 bracket the amount so that only it is colored. With amount "15.00",
        // the text reads 您将支付15.00元，用于打赏 and the span covers characters 4 to 9.
        int index0 = spannable.length();
        spannable.append(amount);
        int index1 = spannable.length();
        spannable.append("元，用于").append(productDesc);
        spannable.setSpan(
                new ForegroundColorSpan(AppContext.getInstance().getResources()
                        .getColor(R.color.rw_orange_amount_label)), index0, index1,
                Spannable.SPAN_INCLUSIVE_INCLUSIVE);

        PasswordFragment fragment = PasswordFragment.newAuthInstance(
                "确认支付",
                "",
                true, spannable,
                null);
        // The fragment replaces the activity's root content view and is pushed on the back stack,
        // so Back removes it.
        trans.replace(android.R.id.content, fragment, PasswordFragment.class.getName());
        fragment.setKeepHistory(false);
        fragment.setCentered(true);
        trans.addToBackStack(fragment.getBackStackName());
        trans.commit();
    }

    /**
     * submitOrder passes the random key here. The string is encoded as UTF-16LE bytes and
     * encrypted with the public key from the loaded certificate, and any failure is rethrown as a
     * RuntimeException.
     */
    private String encryptPassword(String password) {
        X509Certificate publicKey = CryptoUtils.parseCertificate(CertLoader.loadCert(context));
        try {
            return CryptoUtils.encrypt(password.getBytes("utf-16le"), publicKey);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The dialog is nulled after dismissal so the next onStart builds a fresh one. Any exception
     * from dismissal is swallowed, so cleanup never throws out of a callback.
     */
    public final void dismissDialog() {
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }

        } catch (Exception e) {
            // nothing
        }
    }
}
