/*
 * Lets the user add more money to an existing post's reward pool, previewing the new totals,
 * validating the amount, then paying after password entry. onCreate reads limits from preferences
 * and starts loadRewardInfo, which fills awardInfo and spreadKey; onActivityCreated builds
 * spreadRequest and fills the views from the arguments; onResume fetches the balance once.
 * Confirming runs queryPrice, which sets spreadRequest.carrierId and opens the password screen
 * with request code 102. submitReward then relies on the batchId, carrierId and userAgent held by
 * spreadRequest, so it must follow a successful price query. On payment success it broadcasts the
 * new totals and finishes the activity.
 */
package com.quararex.youni.wine.modules.trade.publish;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.quararex.qp.SendMoneyHelper;
import com.quararex.qp.util.RandomUtils;
import com.quararex.qp.api.ApiListener;
import com.quararex.qp.api.reward.ResourceGateway;
import com.quararex.qp.api.spread.SpreadSession;
import com.quararex.qp.api.spread.params.ResultCode;
import com.quararex.qp.api3.DeviceInfo;
import com.quararex.qp.api3.QpPrefs;
import com.quararex.qp.api3.ResultCodes;
import com.quararex.qp.api3.TextFormat;
import com.quararex.qp.modules.commons.v2.YouNiLauncher;
import com.quararex.qp.modules.deposit.DepositLauncher;
import com.quararex.qp.modules.wallet.CryptoHelper;
import com.quararex.qp.v2.activities.QpSpreadAuthPasswordActivity;
import com.quararex.youni.AppContext;
import com.quararex.youni.R;
import com.quararex.youni.utils.AccountUtils;
import com.quararex.youni.wine.dialog.LoadingDialog;
import com.quararex.youni.wine.dialog.WineAlertDialog;
import com.quararex.youni.wine.modules.awards.model.RewardDetail;
import com.quararex.youni.wine.modules.timeline.widget.MoneyShareProgressView;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Listens to the amount input as a TextWatcher and to the back, confirm and withdraw buttons as
 * the click listener.
 */
public class EditRewardFragment extends PublishBaseFragment implements TextWatcher, View.OnClickListener {
    EditText rewardInput;

    /**
     * Separate from the base class's private dialog; the overridden showProgress and
     * dismissProgress use only this one.
     */
    private LoadingDialog progressDialog2;
    /**
     * Set once the balance fetch starts, so later onResume calls do not fetch again; stays false
     * while the user is not logged in.
     */
    private boolean authRequested = false;

    private TextView balanceTv;
    private TextView totalTv;
    private TextView leftTv;
    private TextView shareNumTv;
    private TextView readNumTv;
    private TextView priceTv;

    private View rewardsShareNumContainer;
    private View rewardsPriceContainer;
    private View rewardsSeparator;

    private MoneyShareProgressView progressView;

    private Bundle arguments;
    /**
     * Formatted available balance from balanceCallback; null until it arrives, in which case
     * confirm skips the balance check.
     */
    private String balance;
    private String forwardRewardLimit;
    private String helpRewardLimit;
    /**
     * Minimum total for random mode; only the random branches read it.
     */
    private String rewardLimit;
    private boolean rewardsRandom;
    /**
     * Taken from awardInfo.type when loadRewardInfo succeeds and passed to queryPrice and
     * requestPayment; null before that.
     */
    private SpreadSession.PriceType spreadKey;
    private RewardDetail awardInfo;
    /**
     * Remaining reward before this edit, added to the entered amount for the broadcast's
     * amountLeft.
     */
    float rewardRest;

    ResourceGateway balanceRequest;
    SpreadSession spreadRequest;

    /**
     * Reads result.availableBalance.amount only when status equals codeHttpOk; other statuses and
     * JSON errors leave the balance at its placeholder.
     */
    private SendMoneyHelper.JsonCallback balanceCallback = new SendMoneyHelper.JsonCallback() {
        @Override
        public final void onResult(JSONObject json) {
            if (getActivity() != null && !getActivity().isFinishing()) {
                if (json.optInt("status") == ResultCodes.codeHttpOk) {
                    try {
                        JSONObject result = json.getJSONObject("result");
                        EditRewardFragment.this.balance = TextFormat.formatMoney(result.getJSONObject("availableBalance").optString("amount"));
                        EditRewardFragment.this.balanceTv.setText(EditRewardFragment.this.balance);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.wine_reward_edit, parent, false);

        view.findViewById(R.id.back).setOnClickListener(this);
        view.findViewById(R.id.wine_publish_confirm_btn).setOnClickListener(this);
        view.findViewById(R.id.qp_goto_withdraw).setOnClickListener(this);
        progressView = (MoneyShareProgressView) view.findViewById(R.id.progress);
        leftTv = (TextView) view.findViewById(R.id.publish_reward_left_tv);
        totalTv = (TextView) view.findViewById(R.id.publish_reward_total_tv);
        balanceTv = (TextView) view.findViewById(R.id.qp_balance);
        shareNumTv = (TextView) view.findViewById(R.id.publish_wine_share_num);
        readNumTv = (TextView) view.findViewById(R.id.publish_wine_read_num);
        priceTv = (TextView) view.findViewById(R.id.wine_publish_reward_price);
        rewardInput = (EditText) view.findViewById(R.id.wine_publish_reward_add);
        rewardInput.addTextChangedListener(this);

        // Placeholder until balanceCallback delivers the real balance.
        this.balanceTv.setText("-.--");

        rewardsPriceContainer = view.findViewById(R.id.rewards_price_container);
        rewardsSeparator = view.findViewById(R.id.rewards_separator);
        rewardsShareNumContainer = view.findViewById(R.id.rewards_share_num_container);

        return view;
    }

    /**
     * The arguments must carry mResourceId, mForwardRewardTotal, mForwardRewardRest,
     * mForwardRewardPer, percent and rewardsRandom, all read without null checks.
     */
    public static EditRewardFragment newInstance(Bundle args) {
        EditRewardFragment fragment = new EditRewardFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.arguments = getArguments();

        Activity activity = getActivity();

        // Defaults apply when the preference is absent: 0.5 for forward rewards, 0.2 for help
        // rewards.
        this.forwardRewardLimit = QpPrefs.getString("cash_limit_of_forward_reward", "0.5");
        Activity activity2 = getActivity();

        this.helpRewardLimit = QpPrefs.getString("cash_limit_of_help_reward", "0.2");
        this.rewardsRandom = getArguments().getBoolean("rewardsRandom");
        // Random mode uses the help limit, fixed mode the forward limit; with defaults, random
        // mode requires at least 0.2.
        this.rewardLimit = this.rewardsRandom ? this.helpRewardLimit : this.forwardRewardLimit;

        // Starts before the view exists; the callbacks touch only fields and dialogs, not views.
        loadRewardInfo();
    }

    /**
     * Shows progress, then queries reward info for the current account and mResourceId through a
     * fresh ResourceGateway; onFinish hides the progress in both outcomes.
     */
    final void loadRewardInfo() {
        showProgress(getString(R.string.waiting));
        ApiListener listener = new ApiListener() {
            @Override
            public final void onSuccess() {
                EditRewardFragment.this.awardInfo = EditRewardFragment.this.balanceRequest.rewardInfo;
                EditRewardFragment.this.spreadKey = EditRewardFragment.this.awardInfo.type;
            }

            @Override
            public final void onFailure() {
                WineAlertDialog errorDialog = null;
                // The dialog is built while the activity is attached. A failure with no code shows
                // the default message.
                String errorMsg = "\u83b7\u53d6\u8d4f\u91d1\u4fe1\u606f\u5931\u8d25\uff0c\u8bf7\u91cd\u8bd5";
                // The server message replaces the default, and a WINE_RESOURCE_LOST code replaces
                // both with a deleted-post message.
                if (balanceRequest.mApiRespErrorCode != null) {
                    errorMsg = balanceRequest.mApiRespErrorCode.getMessage();
                    if (balanceRequest.mApiRespErrorCode.getCode().equals(ResultCode.WINE_RESOURCE_LOST.getValue())) {
                        errorMsg = "\u8be5\u5e16\u5b50\u5df2\u5220\u9664\uff0c\u4e0d\u53ef\u6dfb\u52a0\u8d4f\u91d1\u3002";
                    }
                }
                if (getActivity() != null) {
                    // The positive button closes the activity; the negative one retries by calling
                    // loadRewardInfo again.
                    errorDialog = new WineAlertDialog.Builder(getActivity()).setTitle(AppContext.getInstance().getString(R.string.wine_speaker_dialog_title)).setMessage(errorMsg).setPositiveButtonText(AppContext.getInstance().getString(R.string.qp_cancle), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            getActivity().finish();
                        }
                    }).setNegativeButtonText(AppContext.getInstance().getString(R.string.qp_retry), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            EditRewardFragment.this.balanceRequest = new ResourceGateway();
                            EditRewardFragment.this.loadRewardInfo();
                        }
                    }).create();
                }

                if (errorDialog == null) {
                } else if (EditRewardFragment.this.getActivity() != null && !EditRewardFragment.this.getActivity().isFinishing()) {
                    errorDialog.show();
                }
            }

            @Override
            public final void onFinish() {
                EditRewardFragment.this.dismissProgress();
            }
        };
        this.balanceRequest = new ResourceGateway();
        this.balanceRequest.queryRewards(AccountUtils.getNumAccount(), this.arguments.getString("mResourceId"), listener);
    }

    /**
     * Builds spreadRequest here, so onClick and submitReward need this step to have run. Percent
     * is an integer, e.g. 40 becomes 0.4 progress.
     */
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle arguments = this.arguments;
        this.spreadRequest = new SpreadSession();
        this.spreadRequest.goodId = arguments.getString("mResourceId");
        this.totalTv.setText(getString(R.string.wine_edit_reward_total, arguments.getString("mForwardRewardTotal")));
        this.leftTv.setText(getString(R.string.wine_edit_reward_left, arguments.getString("mForwardRewardRest")));
        this.priceTv.setText(arguments.getString("mForwardRewardPer"));
        this.progressView.animateProgress(((float) arguments.getInt("percent")) / 100.0f);
        // Float.parseFloat throws NumberFormatException if mForwardRewardRest is not a number.
        this.rewardRest = Float.parseFloat(arguments.getString("mForwardRewardRest"));

        // Random mode hides the per-share price and share count rows and hints the minimum total;
        // fixed mode shows them with a total hint.
        if (this.arguments.getBoolean("rewardsRandom", false)) {
            this.rewardsSeparator.setVisibility(View.GONE);
            this.rewardsPriceContainer.setVisibility(View.GONE);
            this.rewardsShareNumContainer.setVisibility(View.GONE);
            this.rewardInput.setHint(getString(R.string.wine_publish_reward_min_hint, new Object[]{this.rewardLimit}));
            return;
        }

        this.rewardsSeparator.setVisibility(View.VISIBLE);
        this.rewardsPriceContainer.setVisibility(View.VISIBLE);
        this.rewardsShareNumContainer.setVisibility(View.VISIBLE);
        this.rewardInput.setHint(getString(R.string.wine_publish_reward_total_hint));
    }

    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.wine_publish_confirm_btn:
                // An empty input is rejected before BigDecimal parsing.
                if (rewardInput.getText().length() == 0) {
                    Toast.makeText(getActivity(), R.string.wine_publish_resward_price_error, Toast.LENGTH_SHORT).show();
                    return;
                }
                final BigDecimal newRewards = new BigDecimal(rewardInput.getText().toString());
                if (newRewards.compareTo(BigDecimal.ZERO) <= 0) {
                    Toast.makeText(getActivity(), R.string.wine_publish_resward_total_error, Toast.LENGTH_SHORT).show();
                    return;
                }

                // priceTv holds the per-share price from mForwardRewardPer. It is read only in
                // fixed mode; random mode, where the row is hidden, uses zero.
                final BigDecimal per = rewardsRandom ? BigDecimal.ZERO : new BigDecimal(this.priceTv.getText().toString());
                // In fixed mode the amount must cover at least one share: with per 0.5, an amount
                // of 0.3 is rejected.
                if (rewardsRandom == false && newRewards.compareTo(per) == -1) {
                    Toast.makeText(getActivity(), getString(R.string.rewards_min_total, per), Toast.LENGTH_SHORT).show();
                    return;
                }

                // compareTo ignores scale, so setScale(2) only affects precision: with limit 0.2,
                // an amount of 0.1 is rejected against 0.20.
                if (rewardsRandom && newRewards.compareTo(new BigDecimal(rewardLimit).setScale(2)) == -1) {
                    Toast.makeText(getActivity(), getString(R.string.rewards_min_total, rewardLimit), Toast.LENGTH_SHORT).show();
                    return;
                }

                // Checks that the amount leaves no remainder when divided by per.
                // With per 0.5 and amount 1.2, the remainder is 0.2. The offered adjustment
                // rounds the amount down to whole shares: 0.5 × 2 = 1.0.
                if (!rewardsRandom && newRewards.remainder(per).compareTo(BigDecimal.ZERO) != 0) {
                    // 不能整除per，自动设置
                    showConfirmDialog(getString(R.string.wine_publish_not_divide_exact), getString(R.string.wine_publish_total_auto_adjust), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Dividing with scale 0 and rounding down gives whole shares, e.g. 1.2
                            // / 0.5 = 2, then 2 × 0.5 = 1.0.
                            String str = per.multiply(newRewards.divide(per, 0, RoundingMode.DOWN)).toString();
                            rewardInput.setText(str);
                        }
                    }, getString(R.string.cancel), null);
                } else if (balance == null || new BigDecimal(balance).compareTo(newRewards) != -1) {
                    showProgress(getString(R.string.waiting));
                    ApiListener listener = new ApiListener() {
                        @Override
                        public final void onSuccess() {
                            // The server's unFrozenAmount plus the entered amount becomes
                            // carrierId, e.g. 1.5 + 2.0 = 3.5, used as the charged amount here and
                            // in submitReward.
                            String str = spreadRequest.unFrozenAmount;
                            BigDecimal carrierId = new BigDecimal(str).add(new BigDecimal(rewardInput.getText().toString()));
                            spreadRequest.carrierId = carrierId.toString();

                            Intent intent = new Intent();
                            intent.setClass(EditRewardFragment.this.getActivity(), QpSpreadAuthPasswordActivity.class);
                            intent.putExtra("amount", spreadRequest.carrierId);
                            // Started on the activity, so the activity, not this fragment,
                            // receives the result for code 102.
                            EditRewardFragment.this.getActivity().startActivityForResult(intent, 102);
                        }

                        @Override
                        public final void onFailure() {
                            dismissProgress();
                            if (spreadRequest.mApiRespErrorCode != null) {
                                Toast.makeText(EditRewardFragment.this.getActivity(), spreadRequest.mApiRespErrorCode.getMessage(), Toast.LENGTH_LONG).show();
                            }
                        }
                    };
                    SpreadSession spreadSession = this.spreadRequest;
                    Activity activity = getActivity();
                    // Sends spreadKey, which is null if loadRewardInfo has not succeeded.
                    spreadSession.queryPrice(listener, this.spreadKey);
                } else {
                    showConfirmDialog(getString(R.string.qp_banlance_lack_msg), getString(R.string.wine_goto_withdraw), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            EditRewardFragment.this.openWithdraw();
                        }
                    }, getString(R.string.cancel), null);
                }
                return;
            case R.id.qp_goto_withdraw:
                openWithdraw();
                return;
            case R.id.back:
                handleBack();
                return;
            default:
                return;
        }
    }

    /**
     * Finishes at once when nothing was typed; otherwise asks before discarding the input.
     */
    public final void handleBack() {
        if (TextUtils.isEmpty(this.rewardInput.getText())) {
            getActivity().finish();
        } else {
            confirmAbortEdit();
        }
    }

    /**
     * Runs the login check until the balance fetch has started. A token marks the user as logged
     * in; if the phone numbers match, or neither token nor ticket is present, login state is
     * cleared. Not being logged in opens the wallet tab.
     */
    public void onResume() {
        super.onResume();
        if (!this.authRequested) {
            boolean loggedIn = false;
            if (DeviceInfo.getPhoneNumber() != SendMoneyHelper.getSelfMobileNumber()) {
                if (DeviceInfo.getToken()) {
                    loggedIn = true;
                } else if (!DeviceInfo.getTicket()) {
                    QpPrefs.clearLoginState();
                }
            } else {
                QpPrefs.clearLoginState();
            }

            if (loggedIn) {
                this.authRequested = true;
                SendMoneyHelper.fetchBankList(this.balanceCallback);
            } else {
                YouNiLauncher.openWalletTab(getActivity());
            }
        }
    }

    /**
     * Sends bizNo, amount and source from spreadRequest along with the password, encrypted using a
     * random 24-character key; buildEncryptedBundleWithKey places password and encryptKey in the
     * bundle. A successful send, or a failure with code 50001, leads to requestPayment; other
     * failures toast the server message or a default.
     */
    public final void submitReward(String password) {
        Bundle args = new Bundle();
        CryptoHelper c = new CryptoHelper(getActivity());
        HashMap params = new HashMap();
        params.put("bizNo", this.spreadRequest.batchId);
        params.put("amount", this.spreadRequest.carrierId);
        params.put("source", this.spreadRequest.userAgent);
        args = c.buildEncryptedBundleWithKey(args, "password", password, RandomUtils.randomString(24));
        params.put("password", args.get("password"));
        params.put("encryptKey", args.get("encryptKey"));
        ApiListener listener = new ApiListener() {
            @Override
            public final void onSuccess() {
                if (EditRewardFragment.this.getActivity() != null && !EditRewardFragment.this.getActivity().isFinishing()) {
                    ApiListener payListener = new ApiListener() {
                        @Override
                        public final void onSuccess() {
                            Activity activity = EditRewardFragment.this.getActivity();
                            if (activity != null && !activity.isFinishing()) {
                                Toast.makeText(activity, R.string.add_reward_succsss, Toast.LENGTH_LONG).show();
                                // Broadcasts locally so listeners can update the post: amount is
                                // the server total, amountLeft the old rest plus the entered
                                // amount, e.g. 3.0 + 2.0 = 5.0.
                                Intent i = new Intent("action_modify_forward_reward_total");
                                i.putExtra("data_feed_id", spreadRequest.goodId);
                                i.putExtra("amount", Float.valueOf(spreadRequest.totalAmount));
                                i.putExtra("amountLeft", rewardRest + Float.valueOf(rewardInput.getText().toString()).floatValue());
                                LocalBroadcastManager.getInstance(AppContext.getInstance()).sendBroadcast(i);
                                // -1 is Activity.RESULT_OK.
                                activity.setResult(-1);
                                activity.finish();
                            }
                        }

                        @Override
                        public final void onFailure() {
                            dismissProgress();
                            Activity activity = EditRewardFragment.this.getActivity();
                            if (activity != null && !activity.isFinishing()) {
                                if (spreadRequest.mApiRespErrorCode != null) {
                                    String errMsg = spreadRequest.mApiRespErrorCode.getMessage();
                                    if (TextUtils.isEmpty(errMsg)) {
                                        errMsg = getString(R.string.add_reward_fail);
                                    }
                                    Toast.makeText(getActivity(), errMsg, Toast.LENGTH_LONG).show();
                                } else {
                                    Toast.makeText(getActivity(), R.string.add_reward_fail, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    };
                    spreadRequest.requestPayment(payListener, true, spreadKey);
                }
            }

            @Override
            public final void onFailure() {
                dismissProgress();
                if (EditRewardFragment.this.getActivity() != null && !EditRewardFragment.this.getActivity().isFinishing()) {
                    if (spreadRequest.mApiRespErrorCode != null) {
                        // Code 50001 takes the same payment path as a successful send.
                        if ("50001".equals(spreadRequest.mApiRespErrorCode.getCode())) {
                            ApiListener payListener = new ApiListener() {
                                @Override
                                public final void onSuccess() {
                                    Activity activity = EditRewardFragment.this.getActivity();
                                    if (activity != null && !activity.isFinishing()) {
                                        Toast.makeText(activity, R.string.add_reward_succsss, Toast.LENGTH_LONG).show();
                                        Intent i = new Intent("action_modify_forward_reward_total");
                                        i.putExtra("data_feed_id", spreadRequest.goodId);
                                        i.putExtra("amount", Float.valueOf(spreadRequest.totalAmount));
                                        i.putExtra("amountLeft", rewardRest + Float.valueOf(rewardInput.getText().toString()).floatValue());
                                        LocalBroadcastManager.getInstance(AppContext.getInstance()).sendBroadcast(i);
                                        activity.setResult(-1);
                                        activity.finish();
                                    }
                                }

                                @Override
                                public final void onFailure() {
                                    dismissProgress();
                                    Activity activity = EditRewardFragment.this.getActivity();
                                    if (activity != null && !activity.isFinishing()) {
                                        if (spreadRequest.mApiRespErrorCode != null) {
                                            String errMsg = spreadRequest.mApiRespErrorCode.getMessage();
                                            if (TextUtils.isEmpty(errMsg)) {
                                                errMsg = getString(R.string.add_reward_fail);
                                            }
                                            Toast.makeText(getActivity(), errMsg, Toast.LENGTH_LONG).show();
                                        } else {
                                            Toast.makeText(getActivity(), R.string.add_reward_fail, Toast.LENGTH_LONG).show();
                                        }
                                    }
                                }
                            };
                            spreadRequest.requestPayment(payListener, true, spreadKey);
                            return;
                        }
                        String errMsg = EditRewardFragment.this.spreadRequest.mApiRespErrorCode.getMessage();
                        if (TextUtils.isEmpty(errMsg)) {
                            errMsg = EditRewardFragment.this.getString(R.string.add_reward_fail);
                        }
                        Toast.makeText(EditRewardFragment.this.getActivity(), errMsg, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Toast.makeText(EditRewardFragment.this.getActivity(), R.string.add_reward_fail, Toast.LENGTH_LONG).show();
                }
            }
        };
        this.spreadRequest.sendBySdp(params, listener);
    }

    @Override
    protected final void dismissProgress() {
        if (progressDialog2 != null) {
            progressDialog2.dismiss();
        }
    }

    @Override
    protected final void showProgress(String text) {
        if (getActivity() != null && !getActivity().isFinishing()) {
            if (progressDialog2 == null) {
                progressDialog2 = new LoadingDialog(getActivity());
                progressDialog2.setCancelable(false);
            }
            progressDialog2.setMessage(text);
            progressDialog2.show();
        }
    }

    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    /**
     * Enforces at most two decimals and normalizes leading zeros, then recomputes the preview.
     * Every edit to s re-enters this method, so each correction is checked again.
     */
    public void afterTextChanged(Editable s) {
        if (!TextUtils.isEmpty(s)) {
            int dotIndex = s.toString().indexOf(".");
            // More than two digits follow the dot when dotIndex < length - 3: for "1.234", 1 < 2,
            // so the last digit is removed.
            if (dotIndex != -1 && dotIndex < s.length() - 3) {
                Toast.makeText(getActivity(), R.string.wine_publish_reward_decimal_over_limit, Toast.LENGTH_SHORT).show();
                s.delete(s.length() - 1, s.length());
                return;
            }

            if (TextUtils.isEmpty(this.rewardInput.getText())) {
                this.totalTv.setText(getString(R.string.wine_edit_reward_total, this.arguments.getString("mForwardRewardTotal")));
                this.leftTv.setText(getString(R.string.wine_edit_reward_left, this.arguments.getString("mForwardRewardRest")));
                this.shareNumTv.setText("0");
                this.readNumTv.setText("0");
                this.priceTv.setText(this.arguments.getString("mForwardRewardPer"));
                this.progressView.animateProgress(((float) this.arguments.getInt("percent")) / 100.0f);

                return;
            }

            // Examples: "05" becomes "5", ".5" becomes "0.5", "00.5" becomes "0.5".
            if (dotIndex == -1) {
                if (s.charAt(0) == '0' && s.length() > 1) {
                    s.delete(0, 1);
                }
            } else if (dotIndex == 0) {
                s.insert(0, "0");
            } else if (s.length() > 1 && s.charAt(0) == '0' && s.charAt(1) == '0') {
                s.delete(0, 1);
            }


            try {
                // priceTv still holds mForwardRewardPer in random mode, where its row is hidden; a
                // price of zero or less skips the preview.
                BigDecimal per = new BigDecimal(this.priceTv.getText().toString());
                if (per.compareTo(BigDecimal.ZERO) == 1) {
                    BigDecimal amount = new BigDecimal(this.rewardInput.getText().toString());

                    BigDecimal totalAmount = new BigDecimal(this.arguments.getString("mForwardRewardTotal")).add(amount);
                    this.totalTv.setText(getString(R.string.wine_edit_reward_total, totalAmount.toString()));

                    BigDecimal totalLeft = new BigDecimal(this.arguments.getString("mForwardRewardRest")).add(amount);
                    this.leftTv.setText(getString(R.string.wine_edit_reward_left, totalLeft.toString()));

                    // Shares are the new remainder divided by the price, rounded down, and reads
                    // are five per share: total 8.0, rest 3.0 and input 2.0 give left 5.0; with
                    // per 0.5 that is 10 shares and 50 reads.
                    int shareNumInt = Integer.parseInt(totalLeft.divide(per, 0, RoundingMode.DOWN).toString());
                    this.shareNumTv.setText(String.valueOf(shareNumInt));
                    this.readNumTv.setText(String.valueOf(shareNumInt * 5));

                    // Progress is left over total rounded down to two places: 5.0 / 8.0 gives
                    // 0.62.
                    float f = totalLeft.divide(totalAmount, 2, RoundingMode.DOWN).floatValue();
                    this.progressView.animateProgress(f);
                }
            } catch (Exception ignored) {
            }

        }
    }

    final void openWithdraw() {
        DepositLauncher depositLauncher = new DepositLauncher(getActivity());
        depositLauncher.loadCards();
    }
}
