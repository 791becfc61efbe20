/*
 * Lets the user add money to a reward on a post. The launch arguments fill the first totals and
 * progress bar, and loadRewardInfo then replaces them with the server's reward detail and reveals
 * the price controls that the reward's type allows. One text watcher serves both input fields and
 * recomputes totals, progress and share counts as the user types. On confirm, the form is checked
 * and a price query stores the new total in the session, then the hosting activity opens the
 * password screen. submitWithPassword sends the password, passes a positive per-share price to
 * boostResource, and submitReward requests payment. The session, the gateway, rewardInfo and
 * priceType are shared state that these steps read in that order.
 */
package com.quararex.youni.wine.modules.awards;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.quararex.qp.util.RandomUtils;
import com.quararex.qp.api.ApiListener;
import com.quararex.qp.api.reward.ResourceGateway;
import com.quararex.qp.api.spread.SpreadSession;
import com.quararex.qp.api.spread.SpreadSession.PriceType;
import com.quararex.qp.api.spread.params.ResultCode;
import com.quararex.qp.api3.QpPrefs;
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
import com.quararex.youni.wine.modules.trade.publish.PublishBaseFragment;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.util.HashMap;

/**
 * Acts as the TextWatcher for both the amount and price fields and as the click listener for the
 * back, confirm, withdraw and random-price views, so one afterTextChanged handles edits to either
 * field.
 */
public class HelpRewardFragment extends PublishBaseFragment implements
        TextWatcher, View.OnClickListener {
    /**
     * Amount the user adds to the reward; validation, the watcher and the payment steps parse it
     * as a BigDecimal, and the watcher keeps it to two decimals.
     */
    EditText addEdit;

    /**
     * Per-share price; disabled until bindRewardInfo sees a NORMAL reward, and prefilled when the
     * arguments or the reward detail carry a positive value.
     */
    private EditText priceEdit;

    private TextView leftText;

    private TextView balanceText;

    private TextView totalText;

    /**
     * Hidden until a NORMAL reward is bound; its checked state picks the minimum price, the
     * fallback price in updateShareNums and the FLOAT_PRICE type on confirm.
     */
    private CheckedTextView randomCheckBox;

    private View separatorView;

    private TextView shareNumText;

    private TextView readNumText;

    private MoneyShareProgressView progressView;

    /**
     * Reward detail from the last successful query; null until then, and read by validation, the
     * text watcher and submitReward.
     */
    private RewardDetail rewardInfo;

    private View priceContainer, shareNumContainer;

    /**
     * Minimum per-share price for the current mode: forwardLimit normally, helpRewardLimit while
     * the random box is checked. Validation and the price hint both use it.
     */
    private String currentLimit;

    /**
     * Gateway whose rewardInfo and mApiRespErrorCode fields the callbacks read after each request;
     * the retry in loadRewardInfo replaces it with a new instance.
     */
    public ResourceGateway rewardApi;

    /**
     * Session that carries state between steps: goodId from the arguments, carrierId as the total
     * computed after the price query, and the fields read by submitWithPassword and submitReward.
     */
    SpreadSession forwardApi;

    private LoadingDialog loadingDialog;

    /**
     * Set in onActivityCreated when the position argument is present and is not the empty JSON
     * object "{}".
     */
    private boolean hasPosition = false;

    /**
     * Minimum price strings read from preferences in onCreate; if either fails to parse, both are
     * reset to their defaults before other methods parse them.
     */
    private String helpRewardLimit;
    private String forwardLimit;

    /**
     * Arguments captured in onCreate; onCreateView and later methods read them, which works
     * because the fragment lifecycle runs onCreate before onCreateView.
     */
    private Bundle mArguments;

    /**
     * Last value passed to setBalanceText; while it is null, validation skips the balance check.
     */
    private String balance;

    /**
     * Stores the given bundle as fragment arguments, which onCreate then copies into mArguments.
     */
    public static HelpRewardFragment newInstance(Bundle bundle) {
        HelpRewardFragment fragment = new HelpRewardFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Builds the view from the launch arguments before the reward detail arrives: the price, share
     * and random-price controls start hidden, totals and progress come from the arguments, and
     * bindRewardInfo later reveals controls by reward type.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View rootView = inflater
                .inflate(R.layout.wine_help_reward, container, false);
        rootView.findViewById(R.id.back).setOnClickListener(this);
        rootView.findViewById(R.id.wine_publish_confirm_btn).setOnClickListener(this);
        rootView.findViewById(R.id.qp_goto_withdraw).setOnClickListener(this);

        progressView = (MoneyShareProgressView) rootView
                .findViewById(R.id.progress);

        leftText = (TextView) rootView
                .findViewById(R.id.publish_reward_left_tv);
        totalText = (TextView) rootView
                .findViewById(R.id.publish_reward_total_tv);
        balanceText = (TextView) rootView.findViewById(R.id.qp_balance);

        shareNumText = (TextView) rootView
                .findViewById(R.id.publish_wine_share_num);
        readNumText = (TextView) rootView
                .findViewById(R.id.publish_wine_read_num);

        // Only editable for NORMAL rewards, enabled in bindRewardInfo.
        priceEdit = (EditText) rootView
                .findViewById(R.id.wine_help_reward_price);
        priceEdit.setEnabled(false);

        addEdit = (EditText) rootView
                .findViewById(R.id.wine_publish_reward_add);
        // Both edit fields share this fragment as watcher, so a change to either one runs
        // afterTextChanged.
        addEdit.addTextChangedListener(this);

        priceEdit.addTextChangedListener(this);
        // Placeholder shown until setBalanceText supplies a value.
        balanceText.setText("-.--");

        priceContainer = rootView.findViewById(R.id.rewards_price_container);
        shareNumContainer = rootView
                .findViewById(R.id.rewards_share_num_container);
        randomCheckBox = (CheckedTextView) rootView
                .findViewById(R.id.checkbox_reward_random);
        randomCheckBox.setOnClickListener(this);
        separatorView = rootView.findViewById(R.id.rewards_separator);
        randomCheckBox.setVisibility(View.GONE);
        separatorView.setVisibility(View.GONE);
        priceContainer.setVisibility(View.GONE);
        shareNumContainer.setVisibility(View.GONE);

        // The amount hint depends on the rewardsRandom flag; with it set, the hint names the
        // help-reward minimum.
        if (mArguments.getBoolean("rewardsRandom", false)) {
            addEdit.setHint(getString(R.string.wine_publish_reward_min_hint,
                    helpRewardLimit));
        } else {
            addEdit.setHint(getString(R.string.wine_publish_reward_total_hint));
        }
        Bundle args = mArguments;
        // The resource id becomes the session's goodId, which submitReward later sends as the feed
        // id in its broadcast.
        forwardApi.goodId = args.getString("mResourceId");

        // The integer percent argument is divided by 100 for the progress bar, e.g. 45 becomes
        // 0.45.
        float width = args.getInt("percent") / 100f;
        progressView.animateProgress(width);

        // Puts the cursor at the end of the price text.
        Selection.setSelection(priceEdit.getText(), priceEdit.getText().length());

        // First fill of the total and left labels, both formatted with the left string here; both
        // are overwritten further down, the total then with the total string.
        String amount = args.getString("mForwardRewardTotal");
        totalText.setText(getString(R.string.wine_help_reward_left, amount));
        amount = args.getString("mForwardRewardRest");
        leftText.setText(getString(R.string.wine_help_reward_left, amount));
        amount = args.getString("mForwardRewardPer");
        // A per-share value strictly greater than zero is prefilled and locked, since compareTo
        // returns 1 only for greater. Setting the text runs afterTextChanged, whose update does
        // nothing yet: parsing the still-empty amount throws inside its try block.
        if (!TextUtils.isEmpty(amount)
                && new BigDecimal(amount).compareTo(new BigDecimal(
                        BigInteger.ZERO)) == 1) {
            priceEdit.setText(amount);
            priceEdit.setEnabled(false);
        } else {
            // With no positive per-share value, the hint shows the minimum for the mode given by
            // rewardsRandom.
            if (mArguments.getBoolean("rewardsRandom", false)) {
                priceEdit.setHint(String.format("最低%1$s元", helpRewardLimit));
            } else {
                priceEdit.setHint(String.format("最低%1$s元", forwardLimit));
            }
        }
        
        // The total is parsed directly, so a missing or empty total throws here. A missing or
        // empty per-share value is left to the fallback in updateShareNums.
        BigDecimal sum = new BigDecimal(args.getString("mForwardRewardTotal"));
        sum.setScale(2, RoundingMode.DOWN);
        BigDecimal perAmount = TextUtils.isEmpty(amount) ? null : new BigDecimal(amount);
        if (perAmount != null) perAmount.setScale(2, RoundingMode.DOWN);
        updateShareNums(sum, perAmount);
        // Replaces the labels set above from the same arguments.
        String tot = getString(R.string.wine_help_reward_total, args.getString("mForwardRewardTotal"));
        String rest = getString(R.string.wine_help_reward_left, args.getString("mForwardRewardRest"));
        updateTotalAndLeft(tot, rest);
        width = args.getInt("percent") / 100f;
        progressView.animateProgress(width);

        return rootView;
    }

    /**
     * Creates the session and gateway and reads both minimum prices, all of which onCreateView
     * uses, so this must run first.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mArguments = getArguments();

        forwardApi = new SpreadSession();
        rewardApi = new ResourceGateway();
        getActivity();
        // Preferences supply the minimum prices, with defaults when the keys are absent.
        forwardLimit = QpPrefs.getString("cash_limit_of_forward_reward", "0.5");
        getActivity();
        helpRewardLimit = QpPrefs.getString("cash_limit_of_help_reward", "0.2");
        // currentLimit starts at the normal minimum; the random checkbox switches it later.
        currentLimit = forwardLimit;
        // Only checks that both strings parse as doubles; if either fails, both go back to their
        // defaults, so one bad value also resets the other.
        try {
            Double.parseDouble(forwardLimit);
            Double.parseDouble(helpRewardLimit);
        } catch (Exception e) {
            forwardLimit = "0.5";
            helpRewardLimit = "0.2";
            currentLimit = forwardLimit;
            
        }
    }

    /**
     * Runs once the activity is attached, so showProgress, which returns early without an
     * activity, can show its dialog during the load.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        String position = mArguments.getString("position");
        if (position != null && !position.equals("{}")) {
            hasPosition = true;
        }
        loadRewardInfo();
    }

    /**
     * Shows the progress dialog and queries the reward detail for the current account and
     * resource. Success stores and binds the detail; failure offers cancel, which finishes the
     * activity, or retry, which runs this method again; onFinish dismisses the dialog.
     */
    final void loadRewardInfo() {
        showProgress(getString(R.string.waiting));

        ApiListener callback = new ApiListener() {
            @Override
            public final void onSuccess() {
                // The field is set before binding because bindRewardInfo can set the price text,
                // and the watcher that runs then reads this field.
                rewardInfo = rewardApi.rewardInfo;
                bindRewardInfo(rewardInfo);
            }

            @Override
            public final void onFailure() {
                String message = "获取赏金信息失败，请重试";
                // With no error code, the dialog shows the default message.
                if (rewardApi.mApiRespErrorCode != null) {
                    message = rewardApi.mApiRespErrorCode.getMessage();
                    // A WINE_RESOURCE_LOST code replaces the server text with a fixed message
                    // saying the post was deleted and no reward can be added.
                    if (rewardApi.mApiRespErrorCode.getCode().equals(
                            ResultCode.WINE_RESOURCE_LOST.getValue())) {
                        message = "该帖子已删除，不可添加赏金。";
                    }
                }

                // The dialog is built only while the fragment is attached and shown only if the
                // activity is not finishing, since it needs a live activity window.
                if (getActivity() != null) {
                    WineAlertDialog dialog = new WineAlertDialog.Builder(
                            getActivity())
                            .setTitle(
                                    AppContext.getInstance().getString(
                                            R.string.wine_speaker_dialog_title))
                            .setMessage(message)
                            .setNegativeButtonText(
                                    AppContext.getInstance().getString(
                                            R.string.qp_cancle),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public final void onClick(
                                                DialogInterface dialog,
                                                int which) {
                                            dialog.cancel();
                                            // Cancel closes the dialog and finishes the hosting
                                            // activity, leaving the screen.
                                            getActivity().finish();
                                        }
                                    })
                            .setPositiveButtonText(
                                    AppContext.getInstance().getString(
                                            R.string.qp_retry),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public final void onClick(
                                                DialogInterface dialog,
                                                int which) {
                                            dialog.cancel();
                                            // A new gateway serves the retry, so these callbacks
                                            // then read the new request's fields, not the failed
                                            // one's.
                                            rewardApi = new ResourceGateway();
                                            loadRewardInfo();
                                        }
                                    }).create();

                    if (!getActivity().isFinishing())
                        dialog.show();
                }
            }

            @Override
            public final void onFinish() {
                dismissProgress();
            }
        };

        // The query uses the account from AccountUtils and the mResourceId argument; its results
        // reach the callbacks through the gateway's fields.
        rewardApi.queryRewards(
                AccountUtils.getNumAccount(),
                mArguments.getString("mResourceId"), callback);
    }

    /**
     * Sets the share count to total divided by per-share price, rounded down, and the read count
     * to five times that. With no positive price, the minimum for the current mode is used: total
     * 10 at price 0.5 gives 20 shares and 100 reads; total 1.1 at 0.5 gives 2 shares.
     */
    private void updateShareNums(BigDecimal total, BigDecimal perAmount) {
        if (perAmount == null || perAmount.compareTo(BigDecimal.ZERO) != 1) {
            if (randomCheckBox.isChecked()) {
                // setScale(2) without a rounding mode throws ArithmeticException if the limit
                // string has more than two decimals, so the stored limits need at most two.
                perAmount = new BigDecimal(helpRewardLimit).setScale(2);
            } else {

                perAmount = new BigDecimal(forwardLimit).setScale(2);
            }
        }

        // Scale 0 with DOWN yields a whole-number string that parseInt accepts.
        BigDecimal shareNum0 = total.divide(perAmount, 0, RoundingMode.DOWN);
        int shareNum = Integer.parseInt(shareNum0.toString());
        shareNumText.setText(String.valueOf(shareNum));
        readNumText.setText(String.valueOf(shareNum * 5));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.wine_publish_confirm_btn:
                // Only a total that passes every check starts the price query. The success path
                // leaves the progress dialog up; the failure callback dismisses it.
                if (isRewardsAvailable()) {
                    showProgress(getString(R.string.waiting));

                    ApiListener callback = new ApiListener() {
                        @Override
                        public final void onSuccess() {
                            // The new total is the session's unfrozen amount plus the typed
                            // amount, e.g. 3.00 plus 10 gives 13.00; it is kept in carrierId,
                            // which submitWithPassword later sends as the amount.
                            String unFrozenAmount = forwardApi.unFrozenAmount;
                            BigDecimal total = new BigDecimal(unFrozenAmount)
                                    .add(new BigDecimal(addEdit.getText()
                                            .toString()));
                            forwardApi.carrierId = total.toString();

                            Intent in = new Intent();
                            in.setClass(getActivity(),
                                    QpSpreadAuthPasswordActivity.class);
                            in.putExtra("amount", forwardApi.carrierId);
                            // The hosting activity, not this fragment, starts the password screen
                            // with request code 102, so the result arrives in the activity's
                            // onActivityResult.
                            getActivity().startActivityForResult(in, 102);
                        }

                        @Override
                        public final void onFailure() {
                            dismissProgress();
                            if (forwardApi.mApiRespErrorCode != null) {
                                Toast.makeText(
                                        getActivity(),
                                        forwardApi.mApiRespErrorCode.getMessage(),
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    };

                    // A FLOAT_PRICE reward or a checked random box selects FLOAT_PRICE; every
                    // other case, including a NORMAL reward or one not yet loaded, selects
                    // FIXED_PRICE. The choice stays in priceType for the later steps.
                    boolean hasRandomPrice = rewardInfo != null
                            && rewardInfo.type == PriceType.FLOAT_PRICE;
                    hasRandomPrice |= randomCheckBox.isChecked();
                    priceType = hasRandomPrice ? PriceType.FLOAT_PRICE
                            : PriceType.FIXED_PRICE;
                    getActivity();
                    forwardApi.queryPrice(callback, priceType);
                }
                break;
            case R.id.qp_goto_withdraw:
                goToWithdraw();
                break;
            case R.id.back:
                handleBack();
                break;
            case R.id.checkbox_reward_random:
                // CheckedTextView does not toggle itself on click, so the state is flipped here,
                // and the minimum and the price hint follow it.
                randomCheckBox.setChecked(!randomCheckBox.isChecked());
                currentLimit = randomCheckBox.isChecked() ? helpRewardLimit : forwardLimit;
                priceEdit.setHint(String.format("最低%1$s元", currentLimit));
                break;
        }
    }

    /**
     * Checks the form in a fixed order, stops at the first failure and returns false after a toast
     * or dialog. The rounding and low-balance dialogs also return false, so the user presses
     * confirm again after handling them.
     */
    private boolean isRewardsAvailable() {
        if (addEdit.getText().length() == 0) {
            Toast.makeText(getActivity(),
                    R.string.wine_publish_rewards_help_amout_empty,
                    Toast.LENGTH_SHORT).show();
            return false;
        }
        final BigDecimal total = new BigDecimal(addEdit.getText().toString());
        if (total.compareTo(BigDecimal.ZERO) <= 0) {
            Toast.makeText(getActivity(),
                    R.string.wine_publish_resward_total_error,
                    Toast.LENGTH_SHORT).show();
            return false;
        }
        // A NORMAL reward needs a price no lower than currentLimit at two decimals; e.g. with
        // limit 0.5, a price of 0.3 is rejected, replaced by 0.5 and selected for editing.
        if (rewardInfo != null && rewardInfo.type == PriceType.NORMAL) {
            if (TextUtils.isEmpty(priceEdit.getText().toString())) {
                Toast.makeText(getActivity(),
                        getString(R.string.wine_publish_reward_price_less_than_half, currentLimit),
                        Toast.LENGTH_SHORT).show();
                return false;
            }
            BigDecimal price = new BigDecimal(priceEdit.getText().toString());
            price.setScale(2, RoundingMode.DOWN);
            if (price.compareTo(new BigDecimal(currentLimit).setScale(2, RoundingMode.DOWN)) == -1) {
                Toast.makeText(getActivity(),
                        getString(R.string.wine_publish_reward_price_less_than_half, currentLimit),
                        Toast.LENGTH_SHORT).show();
                priceEdit.setText(currentLimit);
                priceEdit.requestFocus();
                priceEdit.setSelection(0, priceEdit.getText().length());
                return false;
            }
        }
        // FLOAT_PRICE rewards only need a total of at least the help-reward minimum; all other
        // cases, including no reward detail, check the total against the typed price.
        if (rewardInfo != null && rewardInfo.type == PriceType.FLOAT_PRICE) {
            if (total.compareTo(new BigDecimal(helpRewardLimit)) == -1) {
                Toast.makeText(getActivity(),
                        getString(R.string.rewards_min_total, helpRewardLimit),
                        Toast.LENGTH_SHORT).show();
                return false;
            }
        } else {
            final BigDecimal price = new BigDecimal(priceEdit.getText().toString());
            if (total.compareTo(price) == -1) {
                Toast.makeText(getActivity(),
                        R.string.wine_publish_resward_total_bigthan_price,
                        Toast.LENGTH_SHORT).show();
                return false;
            }
            // The total must be a whole multiple of the price
            if (total.remainder(price).compareTo(BigDecimal.ZERO) != 0) {
                // Offers to round the total down to a whole multiple: total 10 at price 3 becomes
                // 3 times 3, so 9. Setting the text runs the watcher again.
                showConfirmDialog(getString(R.string.wine_publish_not_divide_exact),
                        getString(R.string.wine_publish_total_auto_adjust),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog,
                                    int which) {
                                String adjusted = price.multiply(
                                        total.divide(price, 0, RoundingMode.DOWN)).toString();
                                addEdit.setText(adjusted);
                            }
                        }, getString(R.string.cancel), null);
                return false;
            }
        }
        // Runs only after setBalanceText has stored a balance; a balance below the total offers
        // the deposit flow instead.
        if (balance != null && new BigDecimal(balance).compareTo(total) == -1) {
            showConfirmDialog(getString(R.string.qp_banlance_lack_msg),
                    getString(R.string.wine_goto_withdraw),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog,
                                int which) {
                            goToWithdraw();
                        }
                    }, getString(R.string.cancel), null);
            return false;
        }
        // Totals of 10000 or more are rejected; 9999.99 passes.
        if (total.compareTo(new BigDecimal(10000)) != -1) {
            Toast.makeText(getActivity(),
                    R.string.wine_publish_rewards_total_overflow,
                    Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    /**
     * With an amount typed, the inherited confirmAbortEdit handles leaving; with none, the
     * activity finishes at once.
     */
    public final void handleBack() {
        String rewardsTotalString = addEdit.getText().toString();

        if (!TextUtils.isEmpty(rewardsTotalString)) {
            confirmAbortEdit();
        } else {
            getActivity().finish();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Set only by the confirm click before the price query; the boost and payment calls read it,
     * so they depend on that click having run.
     */
    private PriceType priceType;

    /**
     * Takes the given password, builds a bundle from it with a new random 24-character key, and
     * sends it with the session's batch, amount and source. Success leads to boostResource for a
     * positive price, then submitReward; error code 50001 takes the same path.
     */
    public final void submitWithPassword(String userInputPayPassword) {
        Bundle bundle = new Bundle();
        CryptoHelper cryptoHelper = new CryptoHelper(getActivity());
        String encryptKey = RandomUtils.randomString(24);
        // The helper's returned bundle supplies the "password" and "encryptKey" values copied into
        // the request below.
        bundle = cryptoHelper.buildEncryptedBundleWithKey(bundle, "password",
                userInputPayPassword, encryptKey);

        HashMap parts = new HashMap<>();
        parts.put("bizNo", forwardApi.batchId);
        // carrierId holds the total computed after the price query in onClick.
        parts.put("amount", forwardApi.carrierId);
        parts.put("source", forwardApi.userAgent);
        parts.put("password", bundle.get("password"));
        parts.put("encryptKey", bundle.get("encryptKey"));

        ApiListener callback = new ApiListener() {
            @Override
            public final void onSuccess() {
                // Once the activity is gone or finishing, the boost and payment requests are not
                // sent.
                if (getActivity() == null || getActivity().isFinishing())
                    return;

                ApiListener callback = new ApiListener() {
                    @Override
                    public final void onSuccess() {
                        submitReward();
                    }

                    @Override
                    public final void onFailure() {
                        dismissProgress();
                        final Activity activity = getActivity();
                        if (activity != null && !activity.isFinishing()) {
                            // The message is the server's text, replaced by the fixed deleted-post
                            // text for WINE_RESOURCE_LOST; an empty text falls back to the
                            // add_reward_fail string joined with the error object's string form.
                            if (rewardApi.mApiRespErrorCode != null) {
                                String msg = rewardApi.mApiRespErrorCode
                                        .getMessage();

                                if (rewardApi.mApiRespErrorCode != null) {
                                    if (rewardApi.mApiRespErrorCode.getCode()
                                            .equals(ResultCode.WINE_RESOURCE_LOST
                                                    .getValue())) {
                                        msg = "该帖子已删除，不可添加赏金。";
                                    }
                                }

                                if (TextUtils.isEmpty(msg))
                                    msg = getString(R.string.add_reward_fail)
                                            + rewardApi.mApiRespErrorCode;
                                Toast.makeText(getActivity(), msg,
                                        Toast.LENGTH_LONG).show();
                            } else
                                Toast.makeText(getActivity(),
                                        R.string.add_reward_fail,
                                        Toast.LENGTH_LONG).show();
                        }
                    }
                };
                // A positive per-share price is sent to boostResource first, and submitReward runs
                // only from its success callback. An empty or zero price skips straight to
                // payment. An empty price field counts as zero.
                BigDecimal amount = new BigDecimal(TextUtils.isEmpty(priceEdit.getText())
                        ? "0" : priceEdit.getText().toString());
                amount.setScale(2, RoundingMode.DOWN);
                if (amount.compareTo(BigDecimal.ZERO) == 1) {
                    rewardApi.boostResource(AccountUtils.getNumAccount(),
                            mArguments.getString("mResourceId"),
                            amount.doubleValue(), callback,
                            priceType.getCode());
                } else {
                    submitReward();
                }

            }

            @Override
            public final void onFailure() {
                dismissProgress();
                final Activity activity = getActivity();
                if (activity != null && !activity.isFinishing()) {
                    if (forwardApi.mApiRespErrorCode != null) {
                        // Code 50001 is handled like success: the same boostResource call, or a
                        // direct submitReward when the price is empty or zero.
                        if ("50001".equals(forwardApi.mApiRespErrorCode
                                .getCode())) {
                            ApiListener callback = new ApiListener() {
                                @Override
                                public final void onSuccess() {
                                    submitReward();
                                }

                                @Override
                                public final void onFailure() {
                                    // Uses the same message rules as the boost failure in the
                                    // success path.
                                    dismissProgress();
                                    final Activity activity = getActivity();
                                    if (activity != null
                                            && !activity.isFinishing()) {
                                        if (rewardApi.mApiRespErrorCode != null) {
                                            String msg = rewardApi.mApiRespErrorCode
                                                    .getMessage();
                                            if (rewardApi.mApiRespErrorCode != null) {
                                                if (rewardApi.mApiRespErrorCode
                                                        .getCode()
                                                        .equals(ResultCode.WINE_RESOURCE_LOST
                                                                .getValue())) {
                                                    msg = "该帖子已删除，不可添加赏金。";
                                                }
                                            }

                                            if (TextUtils.isEmpty(msg))
                                                msg = getString(R.string.add_reward_fail)
                                                        + rewardApi.mApiRespErrorCode;
                                            Toast.makeText(getActivity(), msg,
                                                    Toast.LENGTH_LONG).show();
                                        } else
                                            Toast.makeText(getActivity(),
                                                    R.string.add_reward_fail,
                                                    Toast.LENGTH_LONG).show();
                                    }
                                }
                            };
                            BigDecimal amount = new BigDecimal(TextUtils.isEmpty(priceEdit
                                    .getText()) ? "0" : priceEdit.getText().toString());
                            amount.setScale(2, RoundingMode.DOWN);
                            if (amount.compareTo(BigDecimal.ZERO) == 1) {
                                rewardApi.boostResource(
                                        AccountUtils.getNumAccount(),
                                        mArguments.getString("mResourceId"),
                                        amount.doubleValue(), callback,
                                        priceType.getCode());
                            } else {
                                submitReward();
                            }
                        } else {
                            // Any other code shows the server message, or add_reward_fail when
                            // that is empty.
                            String msg = forwardApi.mApiRespErrorCode.getMessage();
                            if (TextUtils.isEmpty(msg))
                                msg = getString(R.string.add_reward_fail);
                            Toast.makeText(getActivity(), msg,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(getActivity(), R.string.add_reward_fail,
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
        };

        forwardApi.sendBySdp(parts, callback);
    }

    /**
     * Requests payment with the price type chosen at confirm. Success shows a toast, sends a local
     * broadcast with the new reward values and finishes the activity with RESULT_OK; failure
     * dismisses the progress dialog and shows the session's message.
     */
    final void submitReward() {
        ApiListener callback = new ApiListener() {
            @Override
            public final void onSuccess() {
                Activity activity = getActivity();

                if (activity == null || activity.isFinishing())
                    return;

                // validTimeline equal to 1 selects the with-location message; any other value, or
                // a missing key read as 0, selects the other.
                Toast.makeText(
                        activity,
                        mArguments.getInt("validTimeline", 0) == 1
                                ? R.string.wine_add_reward_with_location
                                : R.string.wine_add_reward_without_location,
                        Toast.LENGTH_LONG).show();

                // Local broadcast carrying the feed id and the session's total amount as a float;
                // the later extras are added only when their sources exist.
                Intent intent = new Intent(
                        "action_modify_forward_reward_total");
                intent.putExtra("data_feed_id", forwardApi.goodId);
                BigDecimal amount = new BigDecimal(forwardApi.totalAmount);
                amount.setScale(2, RoundingMode.DOWN);
                intent.putExtra("amount", amount.floatValue());
                BigDecimal addAmount = new BigDecimal(addEdit.getText()
                        .toString());
                addAmount.setScale(2, RoundingMode.DOWN);
                // The amount left is the previous threshold plus the amount added now. Without
                // loaded reward info or a price, the extra is left out and the feed keeps its value.
                if (rewardInfo != null) {
                    BigDecimal amountLeft = rewardInfo.threshold.add(addAmount);
                    amountLeft.setScale(2, RoundingMode.DOWN);
                    intent.putExtra("amountLeft", amountLeft.floatValue());
                }
                // The price text is parsed as a float and sent as the per-share value when
                // present.
                if (!TextUtils.isEmpty(priceEdit.getText())) {
                    intent.putExtra("forwardRewardPer", Float.valueOf(priceEdit
                            .getText().toString()));
                }

                LocalBroadcastManager.getInstance(AppContext.getInstance())
                        .sendBroadcast(intent);

                activity.setResult(Activity.RESULT_OK);
                activity.finish();

            }

            @Override
            public final void onFailure() {
                dismissProgress();
                final Activity activity = getActivity();

                if (activity == null || activity.isFinishing())
                    return;

                if (forwardApi.mApiRespErrorCode != null) {
                    String msg = forwardApi.mApiRespErrorCode.getMessage();
                    if (TextUtils.isEmpty(msg))
                        msg = getString(R.string.add_reward_fail);
                    Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG)
                            .show();
                } else {
                    Toast.makeText(getActivity(), R.string.add_reward_fail,
                            Toast.LENGTH_LONG).show();
                }
            }
        };
        // The price type is the one chosen in onClick and used for the price query.
        PriceType pt = priceType;
        forwardApi.requestPayment(callback, true, pt);
    }

    /**
     * Does nothing when no dialog was ever created.
     */
    @Override
    protected final void dismissProgress() {
        if (loadingDialog != null)
            loadingDialog.dismiss();
    }

    /**
     * Reuses one non-cancelable dialog per fragment, created on first use and shown only while the
     * activity is live; each call replaces its message.
     */
    @Override
    protected final void showProgress(String msg) {
        if (getActivity() == null || getActivity().isFinishing())
            return;

        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog(getActivity());
            loadingDialog.setCancelable(false);
        }
        loadingDialog.setMessage(msg);
        loadingDialog.show();
    }

    /**
     * Used by the qp_goto_withdraw button and the low-balance dialog; the work is left to the
     * deposit launcher's card loading.
     */
    final void goToWithdraw() {
        DepositLauncher launcher = new DepositLauncher(getActivity());
        launcher.loadCards();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
            int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    /**
     * Runs for both edit fields. An emptied field restores labels, progress and share counts from
     * the loaded reward detail; otherwise the edited text is normalized and the totals are
     * recomputed from both fields.
     */
    @Override
    public void afterTextChanged(Editable s) {
        if (TextUtils.isEmpty(s)) {
            // 恢复为初始值
            updateTotalAndLeft(getString(R.string.wine_help_reward_total, rewardInfo.limit),
                    getString(R.string.wine_help_reward_left, rewardInfo.threshold));
            // The bar fills to threshold over limit, rounded down to two decimals, e.g. 3 of 8
            // gives 0.37; a zero limit gives an empty bar.
            float width = rewardInfo.limit.compareTo(BigDecimal.ZERO) == 1 
                    ? Float.parseFloat(rewardInfo.threshold.divide(rewardInfo.limit, 2, RoundingMode.DOWN).toString())
                            : 0.0f;
            progressView.animateProgress(width);
            updateShareNums(rewardInfo.threshold, rewardInfo.amount);
        } else {
            int dot = s.toString().indexOf(".");
            // At most two digits may follow the point: "1.234" loses its last character and
            // becomes "1.23". Editing the Editable here runs this watcher again on the shorter
            // text, and return ends this pass.
            if (dot != -1 && dot < s.length() - 3) {
                Toast.makeText(getActivity(), R.string.wine_publish_reward_decimal_over_limit, Toast.LENGTH_SHORT).show();
                int end = s.length();
                s.delete(end - 1, end);
                return;
            }

            // With no point, one leading zero is removed when more digits follow, "05" becoming
            // "5", while a lone "0" stays; a leading point gets a zero, ".5" becoming "0.5".
            if (dot == -1) {
                // 删掉先导的0
                char leadingZero0 = s.charAt(0);
                if (leadingZero0 == '0' && s.length() > 1) {
                    s.delete(0, 1);
                }
            } else if (dot == 0) {
                s.insert(0, "0");
            } else {
                // With the point after the first character, a text starting with "00" loses one
                // zero per pass, e.g. "00.5" becomes "0.5".
                if (s.length() > 1 && s.charAt(0) == '0'
                        && s.charAt(1) == '0') {
                    s.delete(0, 1);
                }
            }

            // 跟新proguess bar

            String oenVal = "0";
            if (!TextUtils.isEmpty(priceEdit.getText().toString())) {
                oenVal = priceEdit.getText().toString();
            }
            // The random-price label shows the typed price when it is above the help-reward
            // minimum and the minimum otherwise; e.g. price 1 against minimum 0.2 shows 1.
            BigDecimal baseOne = new BigDecimal(oenVal);
            BigDecimal helpLimit = new BigDecimal(helpRewardLimit).setScale(2);
            if (helpLimit.compareTo(baseOne) == -1) {
                randomCheckBox.setText(getString(R.string.rewards_random_checktext,
                        baseOne));
            } else {
                randomCheckBox.setText(getString(R.string.rewards_random_checktext,
                        helpRewardLimit));
            }

            // Recomputes only for a positive amount: the new left is threshold plus amount, the
            // new total is limit plus amount, and progress is their ratio rounded down, e.g.
            // threshold 3, limit 10, amount 5 give 8 of 15 and 0.53. A parse failure, such as an
            // empty amount while the price is edited, is swallowed and leaves the labels as they
            // were.
            try {
                String price = priceEdit.getText().toString();
                if (TextUtils.isEmpty(price)) {
                    // An empty price becomes 0, which updateShareNums replaces with the mode's
                    // minimum.
                    price = "0";
                }
                BigDecimal perAmount = new BigDecimal(price);
                BigDecimal addAmount = new BigDecimal(addEdit.getText().toString());
                if (addAmount.compareTo(BigDecimal.ZERO) == 1) {
                    BigDecimal fellowAmount = rewardInfo.threshold.add(addAmount);
                    BigDecimal totalAmount = rewardInfo.limit.add(addAmount);
                    
                    String tot = getString(R.string.wine_help_reward_total, totalAmount.toString());
                    String rest = getString(R.string.wine_help_reward_left, fellowAmount.toString());
                    updateTotalAndLeft(tot, rest);
                    
                    float width = Float.parseFloat(fellowAmount.divide(totalAmount, 2, RoundingMode.DOWN).toString());
                    progressView.animateProgress(width);
                    updateShareNums(fellowAmount, perAmount);
                }
            } catch (Exception e) {
            }
        }
    }

    private void updateTotalAndLeft(String tot, String rest) {
        this.totalText.setText(tot);
        this.leftText.setText(rest);
    }

    /**
     * Stores the raw balance string for the balance check in isRewardsAvailable and shows it as
     * given.
     */
    public final void setBalanceText(String value) {
        balance = value;
        balanceText.setText(value);
    }

    /**
     * Reveals controls by reward type: NORMAL and FIXED_PRICE show the price and share rows, only
     * NORMAL unlocks and focuses the price and shows the random box, and other types get the
     * minimum-total hint. Labels, share counts and progress then come from the detail.
     */
    final void bindRewardInfo(RewardDetail rewardInfo) {
        if (rewardInfo.type.equals(PriceType.NORMAL)
                || rewardInfo.type.equals(PriceType.FIXED_PRICE)) {
            separatorView.setVisibility(View.VISIBLE);
            priceContainer.setVisibility(View.VISIBLE);
            shareNumContainer.setVisibility(View.VISIBLE);
            addEdit.setHint(getString(R.string.wine_publish_reward_total_hint));
            if (rewardInfo.type.equals(PriceType.NORMAL))
                priceEdit.setEnabled(true);
        } else {
            addEdit.setHint(getString(R.string.wine_publish_reward_min_hint,
                    helpRewardLimit));
        }
        if (rewardInfo.type.equals(PriceType.NORMAL)) {
            priceEdit.setEnabled(true);
            priceEdit.requestFocus();
            randomCheckBox.setVisibility(View.VISIBLE);
            randomCheckBox.setText(getString(R.string.rewards_random_checktext,
                    helpRewardLimit));
        }

        // A positive amount is written into the price field, which runs afterTextChanged with the
        // detail already stored.
        if (rewardInfo.amount.compareTo(BigDecimal.ZERO) == 1) {
            priceEdit.setText(rewardInfo.amount + "");
        }
        String tot = getString(R.string.wine_help_reward_total, rewardInfo.limit.toString());
        String rest = getString(R.string.wine_help_reward_left, rewardInfo.threshold.toString());
        updateTotalAndLeft(tot, rest);
        updateShareNums(rewardInfo.threshold, rewardInfo.amount);
        // The bar updates only for a positive limit, which keeps the division defined; e.g.
        // threshold 2 of limit 5 gives 0.4.
        if (rewardInfo.limit.compareTo(BigDecimal.ZERO) == 1) {
            float width = rewardInfo.threshold.divide(rewardInfo.limit, 2, RoundingMode.DOWN)
                    .setScale(2, RoundingMode.DOWN).floatValue();
            progressView.animateProgress(width);
        }
    }

}
