/*
 * Screen where the user picks a cash style from a looping ViewPager with a dots indicator and
 * enters an amount to send. CashLoaderManager loads the styles into onListLoaded and loads them
 * again when the cash_info_changed broadcast arrives. The fragment registers itself as the amount
 * input's listener. onFailed checks the known balance against the amount times the receiver count
 * and offers a deposit, or else opens the password screen. onProgress either opens the password
 * screen or transfers straight away through TransferService, to one receiver or to a batch.
 * onPaySuccess then sends the money message and either returns to the calling chat or opens one.
 * The host activity supplies receivers and balance through setReceivers and setBalance.
 */
package com.quararex.qp.modules.sendmoney;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.quararex.qp.QpSdk;
import com.quararex.qp.SendMoneyHelper;
import com.quararex.qp.api3.DeviceInfo;
import com.quararex.qp.api3.NetworkUtils;
import com.quararex.qp.api3.QpPrefs;
import com.quararex.qp.modules.commons.BaseActivity;
import com.quararex.qp.modules.commons.v2.BaseFragment;
import com.quararex.qp.modules.deposit.DepositLauncher;
import com.quararex.qp.modules.wallet.TransferService;
import com.quararex.qp.v2.activities.QpSendMoneyAuthPasswordActivity;
import com.quararex.qp.v2.activities.QpSetPasswordActivity;
import com.quararex.qp.widget.QpNormalInputMoneyView;
import com.quararex.qp.widget.progress.ProgressListener;
import com.quararex.youni.R;
import com.quararex.youni.activities.GroupChatDetailActivity;
import com.quararex.youni.utils.AccountUtils;
import com.quararex.youni.utils.ViewUtils;
import com.quararex.youni.widget.DotsView;
import com.quararex.youni.wine.dialog.WineAlertDialog;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class QpSendMoneyFragment extends BaseFragment implements
        View.OnClickListener, CashLoaderManager.CashLoadListener, ProgressListener {

    /**
     * Set by newInstance or setReceivers. Its length multiplies the amount in onFailed, chooses
     * between a single and a batch transfer, and indexes the batch results.
     */
    private String[] receivers;
    /**
     * A value of -1 means no preselected style. It is applied on the first list load and then
     * reset, so later reloads keep the user's current page.
     */
    private int styleIndex = -1;

    DotsView dotsView;
    ViewPager viewPager;
    private QpNormalInputMoneyView moneyInputView;
    CashAdapter cashAdapter;

    private String balance;
    private String shareText;
    private CheckBox shareCheckBox;
    private TextView wordsView;
    private boolean wordsEnabled = false;
    private BroadcastReceiver cashChangeReceiver;

    private boolean fromChat;
    /**
     * 0 is a plain transfer. 1 turns on gift mode: a wish field, a share checkbox, a JSON pay info
     * and gift titles. Any other value is treated like 0 by buildPayInfo.
     */
    private int cashType;

    ProgressDialog progressDialog;

    CashLoaderManager cashLoaderManager;

    public static QpSendMoneyFragment newInstance(String[] receivers) {
        QpSendMoneyFragment fragment = new QpSendMoneyFragment();
        fragment.receivers = receivers;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle data = getArguments();
        if (data != null) {
            styleIndex = data.getInt("style_index", -1);
            cashType = data.getInt("cash_type");
            fromChat = data.getBoolean("from_chat");
        }
        // Built here with the activity's LoaderManager; loading starts only in onActivityCreated.
        cashLoaderManager = new CashLoaderManager(getActivity(),
                getLoaderManager(), this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.qp_fragment_send_money, container,
                false);
        ViewUtils.applyBackground(getActivity(), v, R.drawable.bg_greyline);
        moneyInputView = (QpNormalInputMoneyView) v
                .findViewById(R.id.input_money_view);
        moneyInputView.setInputListener(this);
        // Gift mode shows the wish and share controls. It also hides the input's switch button,
        // just as a group send does in updateReceiverInfo.
        if (cashType == 1) {
            wordsEnabled = true;
            v.findViewById(R.id.words_layout).setVisibility(View.VISIBLE);
            shareCheckBox = (CheckBox) v.findViewById(R.id.share_checkbox);
            wordsView = (TextView) v.findViewById(R.id.input_words);
            wordsView.setOnClickListener(this);
            moneyInputView.hideSwitchButton();
        }
        viewPager = (ViewPager) v.findViewById(R.id.view_pager);
        cashAdapter = new CashAdapter(getActivity());
        viewPager.setAdapter(cashAdapter);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public final void onPageScrollStateChanged(int state) {
                // Once scrolling stops, jump to the adjusted position without animation
                if (state == ViewPager.SCROLL_STATE_IDLE) {
                    int current = cashAdapter.getPosition();
                    int item = cashAdapter.wrapPosition(current);
                    // wrapPosition returns the same position when no adjustment is needed, so only
                    // a position that differs causes a jump.
                    if (item != current) {
                        viewPager.setCurrentItem(item, false);
                    }
                }
            }
            
            @Override
            public final void onPageScrolled(int position,
                    float positionOffset, int positionOffsetPixels) {
            }
            
            @Override
            public final void onPageSelected(int position) {
                // The raw position is stored first so that getCurrentIndex reflects it. Dots are
                // updated only for positions that need no wrapping; a position that does need
                // wrapping is corrected by the idle jump, whose setCurrentItem selects the wrapped
                // page again and so comes back here.
                cashAdapter.setPosition(position);
                int item = cashAdapter.wrapPosition(position);
                if (item == position) {
                    dotsView.setSelectedIndex(cashAdapter.getCurrentIndex());
                }
            }
        });
        dotsView = (DotsView) v.findViewById(R.id.dotsView);
        dotsView.setDots(cashAdapter.getCount(), cashAdapter.getCurrentIndex(), 3, R.drawable.qp_dot_normal, R.drawable.qp_dot_selected);
        updateReceiverInfo();
        return v;
    }

    /**
     * Called from onCreateView and setReceivers, so moneyInputView must already exist. For more
     * than one receiver it reveals the activity's group_detail view, if that view is present, to
     * open the group member list, and it hides the switch button. The title names every receiver.
     * The click handler reads the receivers field at click time, so a later setReceivers is taken
     * into account.
     */
    private void updateReceiverInfo() {
        if (receivers != null) {
            if (receivers.length > 1) {
                View view = getActivity().findViewById(R.id.group_detail);
                if (view != null) {
                    view.setVisibility(View.VISIBLE);
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public final void onClick(View v) {
                            Intent intent = new Intent(getActivity(), GroupChatDetailActivity.class);
                            intent.putExtra("group_addresses", receivers);
                            startActivity(intent);
                        }
                    });
                }
                moneyInputView.hideSwitchButton();
            }
            String names = SendMoneyHelper.buildReceiverNames(getActivity(), receivers, 0.0F);
            String title = "";
            // Gift mode uses a fixed prefix literal followed by the names. Every other type
            // formats the names into qp_money_msg_send_title.
            if (cashType == 1) {
                title = "我在送礼:" + names;
                ((BaseActivity) getActivity()).setPageTitle(title);
            } else {
                title = getString(R.string.qp_money_msg_send_title, names);
                ((BaseActivity) getActivity()).setPageTitle(title);
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Loader id 0 is the one that restartLoading reloads when the broadcast arrives.
        cashLoaderManager.startLoading(0);
        cashChangeReceiver = new BroadcastReceiver() {
            @Override
            public final void onReceive(Context context, Intent intent) {
                if ("cash_info_changed".equals(intent.getAction())) {
                    cashLoaderManager.restartLoading(0);
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction("cash_info_changed");
        // Registered with the activity here and unregistered in onDestroyView; the null check
        // there covers a view destroyed before this registration ran.
        getActivity().registerReceiver(cashChangeReceiver, filter);
    }
    
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (cashChangeReceiver != null) {
            getActivity().unregisterReceiver(cashChangeReceiver);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The sound player exists only if onProgress ran at least once.
        if (soundPlayer != null) {
            soundPlayer.stop();
        }
    }

    /**
     * Needs money and any known balance to be decimal strings that BigDecimal can parse. Worked
     * example: balance "10", money "4" and three receivers give 12, which exceeds 10, so the
     * deposit dialog opens. With balance "15" the flow goes on to the password screen. With no
     * balance known, only a missing network connection stops it.
     */
    @Override
    public final void onFailed(String money) {
        if (TextUtils.isEmpty(balance)) {
            if (!NetworkUtils.isNetworkConnected(getActivity())) {
                NetworkUtils.showNetworkErrorDialog(getActivity());
                return;
            }
        } else {
            BigDecimal decimalBalance = new BigDecimal(balance);
            BigDecimal decimalMoney = new BigDecimal(money);
            BigDecimal s = decimalMoney.multiply(new BigDecimal(receivers.length));
            if (decimalBalance.compareTo(s) < 0) {
                new WineAlertDialog.Builder(getActivity())
                        .setTitleResId(R.string.qp_tip).setMessageResId(R.string.qp_banlance_lack_msg)
                        .setNegativeButton(R.string.qp_cancle,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public final void onClick(
                                            DialogInterface dialog,
                                            int which) {
                                        // 取消不需要处理
                                    }
                                })
                        .setPositiveButton(R.string.qp_sure,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public final void onClick(
                                            DialogInterface dialog,
                                            int which) {
                                        // When the pattern-lock flag is set, the wallet password
                                        // setup screen opens instead of the deposit flow.
                                        boolean needSetAuth = QpPrefs
                                                .getBoolean("qp_need_pattern_lock",
                                                        false, getActivity());
                                        if (needSetAuth) {
                                            Intent intent = new Intent();
                                            intent.setClass(getActivity(),
                                                    QpSetPasswordActivity.class);
                                            intent.putExtra("title", "设置钱包密码");
                                            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                                            getActivity().startActivity(intent);
                                        } else {
                                            goToDeposit();
                                        }
                                    }
                                }).create().show();
                return;
            }
        }
        goToAuthPassword(money);
    }
    
    @Override
    public final void onSucceeded(String money) {
        // Puts the entered amount on the cash style page currently shown in the pager.
        cashAdapter.updateAmount(viewPager, money);
    }
    
    /**
     * Stores the balance for onFailed and shows it in the input; moneyInputView must exist
     * already.
     */
    public final void setBalance(String money) {
        balance = money;
        moneyInputView.setBalance(money);
    }

    public final void setReceivers(String[] receivers) {
        this.receivers = receivers;
        if (receivers != null) {
            // Normalizes the caller's array in place rather than a copy, and then refreshes the
            // titles and the group view.
            for (int i = 0; i < receivers.length; i++) {
                receivers[i] = AccountUtils.normalizeNumber(receivers[i]);
            }
        }
        updateReceiverInfo();
    }

    /**
     * Returns null for cashType 0 and for unknown types. For gift mode it returns JSON holding the
     * receiver names and the wish, which is null when there is no wish field. A JSON error is
     * printed, and whatever the object holds at that point is still serialized.
     */
    private String buildPayInfo() {
        String payInfo = null;
        switch (cashType) {
        case 0:
            break;
        case 1: {
            JSONObject object = new JSONObject();
            try {
                String receiverNames = SendMoneyHelper.buildReceiverNames(getActivity(), receivers, 0.0F);
                object.put("receiver", receiverNames);
                object.put("wish", getWish());
            } catch (Exception e) {
                e.printStackTrace();
            }
            payInfo = object.toString();
            break;
        }
        }
        return payInfo;
    }

    public final void goToDeposit() {
        // The send-money activity class is stored as the referer in the SDK cache before the
        // card-loading deposit flow starts.
        QpSdk.getInstance().getCache().put("QP_INTENT_REFERER", QpSendMoneyActivity.class);
        new DepositLauncher(getActivity()).loadCards();
    }

    /**
     * Set from DeviceInfo.isNeedPwdPay in onProgress, and forced to true when a transfer fails
     * with error 19988.
     */
    boolean hasPassword;

    private SoundPlayer soundPlayer;

    /**
     * 
     * @return 若没有红包留言输入框,则返回 null
     */
    private String getWish() {
        if (wordsView != null) {
            return wordsView.getText().toString();
        }
        return null;
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 102 puts the returned EXTRA_TEXT into the wish field. That field exists only in
        // gift mode.
        if (requestCode == 102) {
            if (resultCode == Activity.RESULT_OK) {
                String text = data
                        .getStringExtra("android.intent.extra.TEXT");
                wordsView.setText(text);
            }
        }
    }

    @Override
    public final void onListLoaded(ArrayList<CashStyle> cashs) {
        if (cashAdapter != null) {
            cashAdapter.setItems(cashs);
            if (styleIndex >= 0) {
                cashAdapter.setPosition(styleIndex);
                styleIndex = -1;
            }
            viewPager.setCurrentItem(cashAdapter.getPosition());
            dotsView.setDotCount(cashAdapter.getDataCount());
            dotsView.setSelectedIndex(cashAdapter.getCurrentIndex());
        }
    }

    @Override
    public final void onProgress(double money) {
        if (soundPlayer == null) {
            soundPlayer = new SoundPlayer();
        }
        // The double becomes a string by concatenation, so 5.0 becomes "5.0". The same string is
        // used for display, the password screen and the transfer.
        onSucceeded(money + "");
        soundPlayer.play(getActivity(), R.raw.qp_coin_pay, null);
        
        final String smoney = money + "";
        hasPassword = DeviceInfo.isNeedPwdPay();
        // When a password is required, the password activity handles payment. Otherwise the
        // transfer runs here behind a progress dialog that cannot be cancelled.
        if (hasPassword) {
            goToAuthPassword(smoney);
        } else {
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(getActivity());
                progressDialog.setCancelable(false);
            }
            progressDialog.setMessage(getString(R.string.qp_pay_ing));
            progressDialog.show();
            
            // One callback serves both the single transfer and the batch transfer started below.
            TransferService.TransferCallback callback = new TransferService.TransferCallback() {

                @Override
                public void onSuccess(String orderNo, String message) {
                    if(progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    // A null order number means the transfer produced no order, and the server's
                    // message is shown in its place.
                    if(orderNo != null) {
                        Toast.makeText(getActivity(), R.string.qp_pay_success, Toast.LENGTH_SHORT).show();
                        onPaySuccess(smoney, orderNo);
                    } else {
                        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onBatchResult(String[] succ, String[] failed) {
                    if(progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    // As on the password screen, a receiver with a bill number is paid; the
                    // arrays always hold one entry per receiver.
                    int paid = 0;
                    HashMap<String, String> successMap = new HashMap<String, String>();
                    HashMap<String, String> failMap = new HashMap<String, String>();
                    // Worked example: receivers [A, B, C] and succ [x, null, y] give paid = 2, a
                    // partial-success toast, successMap {A: x, C: y} and failMap {B: failed[1]}. A
                    // null succ array leaves paid at 0, which shows the all-failed toast.
                    for (int i = 0; succ != null && i < succ.length; i++) {
                        if (succ[i] != null) {
                            paid++;
                            successMap.put(receivers[i], succ[i]);
                        } else {
                            failMap.put(receivers[i], failed[i]);
                        }
                    }
                    if(paid > 0) {
                        Toast.makeText(getActivity(), paid == succ.length ? R.string.qp_pay_success : R.string.qp_pay_part_success, Toast.LENGTH_SHORT).show();
                        // The batch messages are sent here. onPaySuccess then gets a null payNo,
                        // so it does not send a message a second time.
                        MoneyTransfer.sendBatchMoneyAsync(getActivity().getApplicationContext(), smoney,
                                cashAdapter.getCurrentItem().cashId, cashType, buildPayInfo(), receivers, successMap, failMap);
                        onPaySuccess(smoney, null);
                    } else {
                        Toast.makeText(getActivity(), "都支付失败!", Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onFailure(int errorCode, String message) {
                    if(progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    // Error 1012 opens the recharge dialog. Error 19988 switches this payment to
                    // the password screen with the same amount. Any other error shows its message.
                    if(errorCode == 1012) {  //余额不足请充值
                        showRechargeDialog("提示", "账户余额不足，立即充值");
                    } else if (errorCode == 19988) {
                        hasPassword = true;
                        goToAuthPassword(smoney);
                    } else {
                        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
                    }
                }
            };
            // A single receiver goes through transfer with null trade and pay numbers and type
            // COMMON. More receivers go through batchTransfer, whose results arrive in
            // onBatchResult.
            if(receivers.length == 1) {
                String tradeNo = null;
                String payNo = null;
                TransferService transferService = new TransferService(getActivity());
                transferService.transfer(receivers[0], tradeNo, smoney, callback, TransferService.TransferType.COMMON, payNo);
            } else {
                TransferService transferService = new TransferService(getActivity());
                transferService.batchTransfer(receivers, null, smoney, callback);
            }
        }
    }
    
    @Override
    public final void onCancel() {
        // Do nothing
    }

    /**
     * Passes the receivers, the cash id of the current page, the amount string and the cash type.
     * The adapter must have a current item. NO_HISTORY keeps the password screen out of the back
     * stack once it is left.
     */
    final void goToAuthPassword(String money) {
        Intent intent = new Intent();
        intent.setClass(getActivity(), QpSendMoneyAuthPasswordActivity.class);
        intent.putExtra("sm_receivers", receivers);
        intent.putExtra("sm_cashId", cashAdapter.getCurrentItem().cashId);
        intent.putExtra("sm_money", money);
        intent.putExtra("sm_cashType", cashType);
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        startActivity(intent);
    }
    
    /**
     * A single transfer's money message goes to the receiver with its order number here; a batch
     * (no order number) has sent its messages already.
     */
    public final void onPaySuccess(String money, String payNo) {
        // The cash id comes from the page shown now, which should still be the style that was paid
        // with.
        int cashId = cashAdapter.getCurrentItem().cashId;
        if (payNo != null) {
            MoneyTransfer.sendMoneyAsync(getActivity().getApplicationContext(), money, cashId, cashType, buildPayInfo(), receivers[0], payNo);
        }
        // When the share box is ticked, only the share text is built and the screen stays open.
        // Otherwise it sets RESULT_OK for a calling chat, or opens the chat with the receivers,
        // and in both cases finishes.
        boolean success = (shareCheckBox != null && shareCheckBox.isChecked());
        if (success) {
            shareText = "我向"
                    + SendMoneyHelper.buildReceiverNames(getActivity(), receivers, 0.0F)
                    + "送礼" + money + "元\n"  + "祝福语：" + getWish();
        } else {
            if (fromChat) {
                getActivity().setResult(Activity.RESULT_OK);
            } else {
                SendMoneyHelper.openChat(getActivity(), receivers);
            }
            getActivity().finish();
        }
    }
    
    /**
     * The dialog cannot be cancelled by touching outside it and is shown only while the activity
     * is not finishing. Confirming starts the deposit flow with an empty string and a null
     * argument.
     */
    public final void showRechargeDialog(String title, String content) {
        WineAlertDialog dialog = new WineAlertDialog.Builder(getActivity())
                .setTitle(title).setMessage(content)
                .setNegativeButtonText("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog,
                            int which) {
                        dialog.cancel();
                    }
                })
                .setPositiveButtonText("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog,
                            int which) {
                        dialog.cancel();
                        QpSdk.getInstance();
                        new DepositLauncher(getActivity()).start(getActivity(), "", null);
                    }
                }).create();
        if (!getActivity().isFinishing()) {
            dialog.setCancelable(false);
            dialog.show();
        }
    }

}
