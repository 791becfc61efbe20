/*
 * Shows a title-less money-sharing dialog, built by one of three factories that pack the amounts
 * and mode flags into the fragment arguments. onCreateDialog builds a non-cancelable window,
 * onActivityCreated binds the views and sets up the plain, shared or host layout from the
 * arguments, and onResume animates the progress bar. Callers then drive it through
 * showSharingState, onSharedAward and playShareAnimation. Share results arrive in onActivityResult
 * under request code 0 or 1, and either can lower the remaining amount by per.
 */
package com.quararex.youni.wine.modules.timeline;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.quararex.youni.R;
import com.quararex.youni.utils.ViewUtils;
import com.quararex.youni.utils.WeixinHelper;
import com.quararex.youni.utils.ShareUtils;
import com.quararex.youni.wine.model.WineResource;
import com.quararex.youni.wine.modules.timeline.widget.MoneyShareProgressView;

public class ShareProgressDialog extends DialogFragment {

    /**
     * Read from the arguments in onActivityCreated, so these are zero until then.
     */
    private float total;
    /**
     * The only amount that changes after setup: onSharedAward and onActivityResult replace it with
     * ViewUtils.subtract(remaining, per).
     */
    private float remaining;
    private float per;
    private float paid; // Only for shared user

    TextView totalText;
    TextView remainingText;
    TextView actionButton;
    View.OnClickListener actionClickListener;
    TextView sharingText;
    private TextView helpAwardButton;
    private View.OnClickListener helpAwardClickListener;
    private TextView helpAwardStatusText;

    MoneyShareProgressView progressView;
    TextView randomResultText;
    ImageView failedImageView;

    ImageView imageView;

    View friendNotEnoughRoot;
    View contentRoot;
    View shareSocialArea;
    ImageView weixinIcon;
    ImageView weiboIcon;
    TextView awardAgainButton;
    /**
     * Computed in onActivityCreated and read by playShareAnimation to hide the matching icon;
     * public, so a caller can read it once setup has run.
     */
    public boolean weixinSupported = false;
    public boolean weiboSupported = false;

    private WineResource shareContent;
    private Animation socialInAnimation;
    private Animation socialOutAnimation;
    private boolean isRandom;

    View progressWrapper;
    View sharingWrapper;

    View gap;
    View hostPerWrapper;

    /**
     * Plain mode: neither is_shared nor is_host is written, so both read back as false.
     */
    public static ShareProgressDialog newInstance(float total, float remaining, float per, boolean isRandom, int validTimeline) {
        ShareProgressDialog dialog = new ShareProgressDialog();
        Bundle args = new Bundle();
        args.putFloat("total", total);
        args.putFloat("remaining", remaining);
        args.putFloat("per", per);

        args.putBoolean("is_random", isRandom);
        args.putInt("validTimeline",validTimeline);
        dialog.setArguments(args);
        return dialog;
    }

    /**
     * Shared mode is the only factory that stores paid and sets is_shared.
     */
    public static ShareProgressDialog newSharedInstance(float total, float remaining,
                                                        float per,float paid,boolean isRandom, int validTimeline) {
        ShareProgressDialog dialog = new ShareProgressDialog();
        Bundle args = new Bundle();
        args.putFloat("total", total);
        args.putFloat("remaining", remaining);
        args.putFloat("per", per);
        args.putFloat("paid", paid);
        args.putBoolean("is_shared", true);
        args.putBoolean("is_random", isRandom);
        args.putInt("validTimeline",validTimeline);
        dialog.setArguments(args);
        return dialog;
    }

    /**
     * Host mode sets is_host, which swaps the content for the host summary panel in
     * onActivityCreated.
     */
    public static ShareProgressDialog newHostInstance(float total, float remaining, float per, boolean isRandom, int validTimeline) {
        ShareProgressDialog dialog = new ShareProgressDialog();
        Bundle args = new Bundle();
        args.putFloat("total", total);
        args.putFloat("remaining", remaining);
        args.putFloat("per", per);

        args.putBoolean("is_host", true);
        args.putBoolean("is_random",isRandom);
        args.putInt("validTimeline",validTimeline);
        dialog.setArguments(args);
        return dialog;
    }

    /**
     * Stored as well as applied, so it works before or after onActivityCreated binds the button.
     */
    public final void setActionClickListener(View.OnClickListener listener) {
        actionClickListener = listener;
        if (actionButton != null) {
            actionButton.setOnClickListener(listener);
        }
    }

    /**
     * The listener is not stored, so it takes effect only when called after onActivityCreated has
     * bound awardAgainButton; an earlier call drops it.
     */
    public final void setAwardAgainClickListener(View.OnClickListener listener) {
        if (awardAgainButton != null) {
            awardAgainButton.setOnClickListener(listener);
        }
    }

    /**
     * Only stored; onActivityCreated applies it, so a call made after setup never reaches the
     * button.
     */
    public final void setHelpAwardClickListener(View.OnClickListener listener) {
        helpAwardClickListener = listener;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // getDialog() is non-null here because DialogFragment builds the dialog in onCreateDialog
        // before onActivityCreated runs.
        totalText = (TextView) getDialog().findViewById(R.id.total);
        remainingText = (TextView) getDialog().findViewById(R.id.remaining);
        actionButton = (TextView) getDialog().findViewById(R.id.btn_action);

        Bundle args = getArguments();
        total = args.getFloat("total");
        remaining = args.getFloat("remaining");
        per = args.getFloat("per");
        isRandom = args.getBoolean("is_random", false);
        // Defaults to 0 when absent, as with the plain and host factories; random mode shows it as
        // the prize.
        paid = args.getFloat("paid", 0f);
        // String.valueOf on a float always prints a decimal part, so a total of 50 shows as "¥
        // 50.0".
        totalText.setText(String.format("¥ %s", String.valueOf(total)));
        remainingText.setText(String.format("¥ %s", String.valueOf(remaining)));
        actionButton.setOnClickListener(actionClickListener);

        randomResultText = (TextView) getDialog().findViewById(R.id.random_reward_result);

        sharingText = (TextView) getDialog().findViewById(R.id.text_sharing);
        helpAwardStatusText = (TextView) getDialog().findViewById(R.id.text_status_for_help_award);
        helpAwardButton = (TextView) getDialog().findViewById(R.id.btn_help_award);
        helpAwardButton.setOnClickListener(helpAwardClickListener);

        progressView = (MoneyShareProgressView) getDialog().findViewById(R.id.progress);
        failedImageView = (ImageView) getDialog().findViewById(R.id.failed_image);
        imageView = (ImageView) getDialog().findViewById(R.id.image);
        friendNotEnoughRoot = getDialog().findViewById(R.id.root_friend_not_enough);
        contentRoot = getDialog().findViewById(R.id.root_content);
        shareSocialArea = getDialog().findViewById(R.id.share_to_social_area);
        // Stays hidden until the out animation started by playShareAnimation ends.
        shareSocialArea.setVisibility(View.GONE);
        weixinIcon = (ImageView) getDialog().findViewById(R.id.weixin_icon);
        weiboIcon = (ImageView) getDialog().findViewById(R.id.weibo_icon);

        awardAgainButton = (TextView) getDialog().findViewById(R.id.btn_award_again);

        socialInAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.wine_share_social_in);
        socialOutAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.wine_share_social_out);

        progressWrapper = getDialog().findViewById(R.id.progress_wrapper);
        sharingWrapper = getDialog().findViewById(R.id.text_sharing_wrapper);

        gap = getDialog().findViewById(R.id.gap);
        hostPerWrapper = getDialog().findViewById(R.id.host_per_wrapper);

        WeixinHelper deviceOp = new WeixinHelper(getActivity());
        // requires a minimum supported API version
        if (deviceOp.isWeixinInstalled() && deviceOp.getWeixinSupportApi() > 553779201) {
            weixinSupported = true;
        }
        weiboSupported = com.sina.weibo.sdk.a_2.a(getActivity(), "YOUR_WEIBO_APP_KEY").b();

        // Shared mode replaces the action button with the help-award button and fills the status
        // text at once, with no animation.
        boolean isShared = args.getBoolean("is_shared", false);
        if (isShared) {
            sharingText.setVisibility(View.GONE);
            helpAwardStatusText.setVisibility(View.VISIBLE);
            actionButton.setVisibility(View.GONE);
            awardAgainButton.setVisibility(View.GONE);
            helpAwardButton.setVisibility(View.VISIBLE);
            updateResultViews(false, false, 0f, isShared);
            getDialog().setCancelable(true);
            getDialog().setCanceledOnTouchOutside(true);
        }
        boolean isHost = args.getBoolean("is_host", false);
        // This label is overwritten in host mode and again when the validTimeline check below
        // disables the button.
        if (isRandom) {
            actionButton.setText(R.string.wine_share_random_award_message);
        } else {
            // With per 2.0 this reads share_to_award, then "2.0", then share_money_yuan.
            actionButton.setText(new StringBuilder(getString(R.string.share_to_award)).append(String.valueOf(per)).append(getString(R.string.share_money_yuan)));
        }
        // Host mode also makes the dialog cancelable and hides the per row for random awards,
        // since random mode has no fixed share.
        if (isHost) {
            getDialog().setCancelable(true);
            getDialog().setCanceledOnTouchOutside(true);
            findDialogView(R.id.root_host_share).setVisibility(View.VISIBLE);
            contentRoot.setVisibility(View.GONE);
            if (isRandom) {
                hostPerWrapper.setVisibility(View.GONE);
            }
            TextView hostTotal = (TextView) findDialogView(R.id.host_total);
            TextView hostRemaining = (TextView) findDialogView(R.id.host_remaining);
            TextView hostPer = (TextView) findDialogView(R.id.host_per);
            hostTotal.setText(String.format("¥ %s", String.valueOf(total)));
            hostRemaining.setText(String.format("¥ %s", String.valueOf(remaining)));
            hostPer.setText(String.format("¥ %s", String.valueOf(per)));


            actionButton.setText(R.string.add_award);
            actionButton.setBackgroundColor(Color.TRANSPARENT);

            // Pressed and default states map to the same orange, so pressing does not change the
            // text color.
            ColorStateList colorStateList = new ColorStateList(
                    new int[][]{
                            new int[]{android.R.attr.state_pressed},
                            new int[]{}
                    },
                    new int[]{
                            0xFFFF9600,
                            0xFFFF9600
                    }
            );
            actionButton.setTextColor(colorStateList);
        }

        int validTimeline = args.getInt("validTimeline");
        // Only a shared, non-host dialog whose validTimeline is 1 gets both buttons greyed out and
        // disabled.
        if (validTimeline == 1
                && isShared && !isHost) {
            actionButton.setText(R.string.add_award_disabled);
            actionButton.setTextColor(0xFFAAAAAA);
            actionButton.setEnabled(false);
            helpAwardButton.setText(R.string.add_award_disabled);
            helpAwardButton.setTextColor(0xFFAAAAAA);
            helpAwardButton.setEnabled(false);
        }
    }

    private View findDialogView(int id) {
        return getDialog().findViewById(id);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The 200 ms delay runs after the dialog is shown; the getActivity() check skips the
        // animation if the fragment has been detached by then. With remaining 10 and total 50 the
        // fraction is 0.2; a zero total gives a NaN or infinite fraction.
        progressView.postDelayed(new Runnable() {
            @Override
            public final void run() {
                if (getActivity() != null) {
                    progressView.animateProgress(remaining / total);
                }
            }
        }, 200);
    }

    /**
     * Swaps the action button for the "sharing" text without touching the progress or status
     * views.
     */
    public final void showSharingState() {
        sharingText.setText(R.string.money_sharing);
        sharingText.setVisibility(View.VISIBLE);
        actionButton.setVisibility(View.GONE);
    }

    /**
     * In random, non-shared mode the content is replaced by the random result text, and a failure
     * also swaps the progress view for the failure image. In every mode it then rebuilds the
     * status line from share_money_success, the prize and share_money_yuan, with the prize in
     * orange at 18 dip. The prize is paid in random mode and per otherwise. It also rewrites
     * remainingText without the "¥ " prefix used at setup.
     */
    private void updateResultViews(boolean playAnime, boolean isSuccess, float moneySharedAmount, boolean isSharedMode) {
        Activity activity = getActivity();
        if (activity != null) {
            if (isRandom && !isSharedMode) {
                contentRoot.setVisibility(View.GONE);
                randomResultText.setVisibility(View.VISIBLE);
                if (isSuccess && moneySharedAmount > 0f) {

                    SpannableStringBuilder randomResultBuilder = new SpannableStringBuilder(getString(R.string.wine_share_random_success_message));
                    String prizeStr = String.valueOf(moneySharedAmount);
                    ForegroundColorSpan orangeColorSpan = new ForegroundColorSpan(getResources().getColor(R.color.wine_timeline_base_color_orange));
                    randomResultBuilder.append(prizeStr);
                    // The span covers only the appended amount: a 10-character message plus "3.5"
                    // colors characters 10 to 13.
                    randomResultBuilder.setSpan(orangeColorSpan, randomResultBuilder.length() - prizeStr.length(), randomResultBuilder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    randomResultBuilder.append(getString(R.string.share_money_yuan));
                    randomResultText.setText(randomResultBuilder);
                } else {
                    randomResultText.setText(R.string.wine_share_random_failed_message);
                }
            }
            if (isRandom && !isSuccess && !isSharedMode) {
                progressView.setVisibility(View.GONE);
                failedImageView.setVisibility(View.VISIBLE);
            }
            String beginStr = getString(R.string.share_money_success);
            String endStr = getString(R.string.share_money_yuan);
            SpannableStringBuilder builder = new SpannableStringBuilder(beginStr);
            String prizeStr = isRandom ? String.valueOf(paid) : String.valueOf(per);
            builder.append(prizeStr);
            remainingText.setText(new StringBuilder().append(remaining).append(endStr));

            // The second argument makes the size 18 dip rather than 18 pixels.
            builder.setSpan(new AbsoluteSizeSpan(18, true), builder.length() - prizeStr.length(), builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            builder.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.wine_timeline_base_color_orange)), builder.length() - prizeStr.length(), builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            builder.append(endStr);
            sharingText.setText(R.string.wine_retweet_success);
            helpAwardStatusText.setText(builder);

            if (playAnime) {
                imageView.setImageResource(R.drawable.wine_money_share_ok);
                // The cast needs wine_money_share_ok to be an animation-list drawable; any other
                // drawable type throws ClassCastException.
                final AnimationDrawable animationDrawable = (AnimationDrawable) imageView.getDrawable();
                animationDrawable.start();
            }
        }
    }

    /**
     * Lowers remaining by per, plays the success animation and, if the dialog still exists, lets
     * the user dismiss it; nothing happens once the activity is gone.
     */
    public final void onSharedAward(boolean isSuccess, float moneySharedAmount) {
        Activity activity = getActivity();
        if (activity != null) {
            remaining = ViewUtils.subtract(remaining,per);
            updateResultViews(true, isSuccess, moneySharedAmount, false);
            if (getDialog() != null) {
                getDialog().setCancelable(true);
                getDialog().setCanceledOnTouchOutside(true);
            }
        }
    }

    /**
     * Returns at once if the fragment is detached. The gap between the two icons is hidden when
     * either icon is hidden. The progress and sharing areas animate out, and only when that shared
     * out animation ends does the social area animate in and the award-again button replace the
     * action button.
     */
    public final void playShareAnimation(WineResource shareContent) {
        if (isDetached()) {
            return;
        }
        this.shareContent = shareContent;
        if (!weixinSupported) {
            weixinIcon.setVisibility(View.GONE);
            gap.setVisibility(View.GONE);
        }
        if (!weiboSupported) {
            weiboIcon.setVisibility(View.GONE);
            gap.setVisibility(View.GONE);
        }
        progressWrapper.startAnimation(socialOutAnimation);
        sharingWrapper.startAnimation(socialOutAnimation);
        socialOutAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public final void onAnimationStart(Animation animation) {
            }

            @Override
            public final void onAnimationEnd(Animation animation) {
                shareSocialArea.setVisibility(View.VISIBLE);
                shareSocialArea.startAnimation(socialInAnimation);
                progressWrapper.setVisibility(View.GONE);
                awardAgainButton.setVisibility(View.VISIBLE);
                awardAgainButton.setClickable(true);
                sharingWrapper.setVisibility(View.GONE);
                actionButton.setVisibility(View.GONE);
                if (isRandom) {
                    awardAgainButton.setText(R.string.share_award_again);
                } else {
                    // A fixed award shows its amount in the label, while a random award has no
                    // fixed amount and shows the bare string.
                    awardAgainButton.setText(new StringBuilder().append(getString(R.string.share_award_again)).append(String.valueOf(per)).append(getString(R.string.share_money_yuan)));
                }
                awardAgainButton.startAnimation(socialInAnimation);
                awardAgainButton.setClickable(true);
            }

            @Override
            public final void onAnimationRepeat(Animation animation) {
            }
        });
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The transparent background lets the layout's own background show. The dialog starts
        // non-cancelable until a mode or result in this class allows dismissal.
        Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.layout_share_dialog);
        Window window = dialog.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(0));
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 0 updates the Weibo icon. On success it blocks further award-again taps,
        // lowers remaining by per and refreshes the text; a cancel only shows a toast, and other
        // result codes are ignored.
        if (requestCode == 0) {
            if (resultCode == Activity.RESULT_OK) {
                awardAgainButton.setClickable(false);
                getString(R.string.share_money_success);
                String endStr = getString(R.string.share_money_yuan);
                awardAgainButton.setText(R.string.wine_retweet_success);
                remaining = ViewUtils.subtract(remaining,per);
                remainingText.setText(new StringBuilder().append(remaining).append(endStr));
                if (isRandom) {
                    randomResultText.setText(R.string.wine_share_again_result_message);
                }
                weiboIcon.setImageResource(R.drawable.wine_weibo_icon_success);
            } else if (resultCode == Activity.RESULT_CANCELED) {
                Toast.makeText(getActivity(), R.string.wine_share_to_weibo_failed, Toast.LENGTH_SHORT).show();
            }
        } else if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                weixinIcon.setImageResource(R.drawable.wine_weixin_icon_success);
                awardAgainButton.setClickable(false);
                if (!weiboSupported) {
                    String endStr = getString(R.string.share_money_yuan);
                    awardAgainButton.setText(R.string.wine_retweet_success);
                    remaining = ViewUtils.subtract(remaining,per);
                    remainingText.setText(new StringBuilder().append(remaining).append(endStr));
                    if (isRandom) {
                        randomResultText.setText(R.string.wine_share_again_result_message);
                    }
                }
            }
            // Runs for every result code of request 1, including a cancel, so the Weibo share
            // follows the WeChat attempt whenever Weibo is supported.
            if (weiboSupported) {
                ShareUtils.shareWineResource(getActivity(), shareContent, 4);
            }
        }
    }
}
