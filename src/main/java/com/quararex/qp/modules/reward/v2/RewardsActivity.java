/*
 * Runs the screen for sending a cash or gift reward, either to one target tied to a feed resource
 * or to a group of receivers. The mode is set by whether the intent carries a feed. onCreate reads
 * the intent extras, fills the list with the top three rewards or with the receivers, and wires
 * the input views. The amount comes from onResult through onProgress, or from onFailed. Both set
 * contentType and call prepareSend, which checks the balance stored by onVerified and may ask for
 * a password. sendRewardNow then sends through a RewardSender whose reset callback handles the
 * transfer outcome, sets the result and finishes. amount, selectedGift, balance, maxAmount,
 * message and subType are shared fields, so the order of these calls matters.
 */
package com.quararex.qp.modules.reward.v2;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.quararex.qp.QpEventReporter;
import com.quararex.qp.QpSdk;
import com.quararex.qp.api.ApiErrorCode;
import com.quararex.qp.api.ApiListener;
import com.quararex.qp.api.reward.ResourceGateway;
import com.quararex.qp.api.reward.RewardRecord;
import com.quararex.qp.api.reward.RewardResource;
import com.quararex.qp.api.spread.sdp.modules.TransferResp;
import com.quararex.qp.api.spread.sdp.modules.TransferRsItem;
import com.quararex.qp.api3.DeviceInfo;
import com.quararex.qp.api3.NetworkUtils;
import com.quararex.qp.api3.PhoneValidator;
import com.quararex.qp.modules.deposit.DepositLauncher;
import com.quararex.qp.modules.reward.RewardBase;
import com.quararex.qp.modules.reward.RewardHelper;
import com.quararex.qp.modules.reward.RewardMessage;
import com.quararex.qp.modules.reward.RwOnlyCommonActivity;
import com.quararex.qp.modules.reward.data.RewardMsgData;
import com.quararex.qp.modules.reward.v2.view.BaseRewardAdapter;
import com.quararex.qp.modules.reward.v2.view.GiftReceiverAdapter;
import com.quararex.qp.modules.reward.v2.view.RewardRankAdapter;
import com.quararex.qp.modules.reward.v2.view.RewardTextButton;
import com.quararex.qp.modules.reward.v2.view.RewardsCoinView;
import com.quararex.qp.modules.reward.v2.view.RewardsInputCoinLayout;
import com.quararex.qp.modules.reward.v2.view.RewardsInputView;
import com.quararex.qp.modules.sendmoney.GiftInfo;
import com.quararex.qp.modules.sendmoney.GiftUtil;
import com.quararex.qp.modules.sendmoney.SoundPlayer;
import com.quararex.qp.v2.model.ContentType;
import com.quararex.qp.v3.views.PasswordFragment;
import com.quararex.qp.widget.progress.ProgressListener;
import com.quararex.youni.R;
import com.quararex.youni.utils.AccountUtils;
import com.quararex.youni.utils.DebugLog;
import com.quararex.youni.wine.dialog.WineAlertDialog;
import com.quararex.youni.wine.model.WineResource;
import com.quararex.youni.wine.modules.publish.WineCommentPublisher;
import com.quararex.youni.wine.storage.SdidNameCache;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements several view and payment callbacks. The interface each callback belongs to is not
 * spelled out here, so trace callers through the listeners registered in initInputViews.
 */
public class RewardsActivity extends RwOnlyCommonActivity implements
		View.OnClickListener, View.OnLongClickListener, RewardTextButton.CoinStateListener,
		PasswordFragment.PasswordFragmentListener, ProgressListener {

	/**
	 * True when the intent holds a non-empty POST_CONTENT. resolveMessage then uses that text in
	 * non-comment mode.
	 */
	public boolean hasPostContent;
	/**
	 * Starts at 0 and becomes 1 once resolveMessage finds a non-empty message. It is passed to
	 * both the comment request and the search body.
	 */
	int subType = 0;
	private boolean hasFeed; // 是内容打赏
	/**
	 * The rewarded resource. A null feed selects group mode for the whole screen, and prepareSend
	 * overwrites its price before sending.
	 */
	WineResource feed;
	/**
	 * Set by onFailed and onProgress just before prepareSend: COMMENT or POST in feed mode,
	 * GROUP_REWARD otherwise. It is passed unchanged to the sender.
	 */
	private ContentType contentType;

	public ListView listView;
	/**
	 * Backs the rank adapter in feed mode. onSuccess appends the real records first, then
	 * placeholder rows up to topCount.
	 */
	ArrayList<RewardMsgData> rewardItems;
	BaseRewardAdapter adapter;

	/**
	 * Kept in a field so onResume can reissue the top-rewards request with the same callbacks when
	 * the first load did not finish.
	 */
	public ApiListener listener;
	/**
	 * A new gateway is created on every fetch. The listener reads the error code and reward info
	 * from whichever gateway is current.
	 */
	public ResourceGateway gateway;
	/**
	 * True when the feed reports at least one reward. It chooses the list over the empty view and
	 * the "-.--" placeholder over "0.00".
	 */
	boolean hasRewards;
	public int topCount;
	/**
	 * Hides the input view instead of wiring it, and stops onResume from verifying again.
	 */
	boolean queryOnly;
	/**
	 * Set only by a successful top-rewards load. While it is false, each later resume fetches
	 * again.
	 */
	boolean rewardsLoaded;

	private RewardsInputView inputView;
	private RewardsInputCoinLayout coinLayout;
	private RewardsCoinView coinView;
	private RewardTextButton payButton;
	private ImageView cancelView;

	/**
	 * Indexes 0 to 3 are quick gift slots filled from the loaded gift list. Index 4 opens the full
	 * list.
	 */
	View[] giftViews;
	private View giftEditContainer;
	private View titleView;

	/**
	 * Only filled in group mode. Its size multiplies the totals in prepareSend and in the gift
	 * summary.
	 */
	private ArrayList<String> receiverList;
	/**
	 * In feed mode a single element: the comment's toNode, or the feed creator. In group mode, the
	 * array passed in the intent.
	 */
	private String[] receivers;

	/**
	 * The resource id the transfer is attached to: the feed id in feed mode, the extra_carrierid
	 * extra otherwise.
	 */
	String carrierId;

	// 记录打赏对象名、id
	StringPair target;

	/**
	 * The most recent sender. Its reset callbacks read the transfer response through this field,
	 * and onDestroy dismisses its dialog.
	 */
	RewardSender sender;
	Activity activity;

	/**
	 * Null until onVerified runs. onResult and onLongClick fall back to 30 while it is null or
	 * NaN.
	 */
	public Double maxAmount;

	/**
	 * Filled by onPasswordSubmitted and passed as the message argument of every send. It stays
	 * null when no password was asked for.
	 */
	private String message;
	// 打赏金额信息
	private String amount;
	//是否回复
	public boolean toComment; 
	/**
	 * Only read from the intent in comment mode. Group sends pass null instead.
	 */
	private String commentId;

	/**
	 * Null until onVerified, so every balance comparison is skipped before verification completes.
	 */
	private Double balance;

	private GiftInfo selectedGift;

	/**
	 * Counts resumes so onResume can tell the first resume after onCreate from later ones.
	 */
	private int resumeCount = 0;

	private SoundPlayer soundPlayer;
	/**
	 * The last amount prepareSend worked from: the gift price in gift mode, the typed amount
	 * otherwise.
	 */
	private String amountText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The result is CANCELED unless a completed transfer sets RESULT_OK before finishing.
		setResult(RESULT_CANCELED);
		// Called before the layout is set; the wallet-ready path then reaches onWalletReady below.
		checkWalletStatus();

		activity = this;
		setContentView(R.layout.rewards_activity_layout);
		listView = (ListView) findViewById(R.id.top_count_list_view);

		titleView = findViewById(R.id.rw_reward_title);
		titleView.setOnClickListener(this);
		
		// Tapping any row, real or placeholder, closes the screen.
		listView.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
			@Override
			public final void onItemClick(AdapterView<?> adapterview, View view, int i, long l) {
				finish();
			}
		});

		// The presence of this extra decides between feed mode and group mode for every later
		// branch.
		feed = (WineResource) getIntent().getSerializableExtra("PARAM_REWARDS_FEED");
		hasFeed = feed != null;

		if (hasFeed) {
			toComment = getIntent().getBooleanExtra("REWARDS_TO_COMMENT", false);
			carrierId = feed.resourceId;

			// A comment reward goes to the comment's author, given by toNode, and keeps commentId
			// for the transfer and the comment request.
			if (toComment) {
				receivers = new String[] { getIntent().getStringExtra("toNode") };
				commentId = getIntent().getStringExtra("commentId");
			} else {
				receivers = new String[] { feed.createrSdid };
			}

			// target holds the receiver id first and the display name second. The reset callbacks
			// pass it to the comment request.
			StringPair sp = new StringPair();
			if (toComment) {
				sp.first = getIntent().getStringExtra("toNode");
				sp.second = getIntent().getStringExtra("toName");
			} else {
				sp.first = feed.createrSdid;
				sp.second = SdidNameCache.getName(feed.createrSdid, feed.getCreaterName());
			}
			target = sp;
		} else {
			// Group mode needs extra_receivers. receiverList is copied from it so the adapter and
			// the multipliers work on a list.
			carrierId = getIntent().getStringExtra("extra_carrierid");
			receivers = getIntent().getStringArrayExtra("extra_receivers");
			receiverList = new ArrayList<String>(receivers.length);
			for (String r : receivers) {
				receiverList.add(r);
			}
		}

		inputView = (RewardsInputView) findViewById(R.id.rw_input_money_view);
		if (hasFeed) {
			// Only checks that POST_CONTENT is non-empty. resolveMessage reads the text again
			// later.
			hasPostContent = !TextUtils.isEmpty(getIntent().getStringExtra("POST_CONTENT"));

			queryOnly = getIntent().getBooleanExtra("IS_QUERY_ONLY", false);
			hasRewards = feed.rewardsCount > 0;
			if (hasRewards) {
				rewardItems = new ArrayList<RewardMsgData>();
				adapter = new RewardRankAdapter(this, rewardItems);
				listView.setAdapter(adapter);

				// Handles the top-rewards response. Results that arrive after the activity starts
				// finishing are ignored.
				listener = new ApiListener() {

					@Override
					public void onFailure() {
						if (!activity.isFinishing()) {
							// Network errors produce no toast here. Any other failure toasts the
							// error code, or an empty text when there is none.
							if (gateway.mApiRespErrorCode == null
									|| !gateway.mApiRespErrorCode.getCode().equals(
											ApiErrorCode.NETWORK_ERROR.getCode())) {
								if (gateway.mApiRespErrorCode != null) {
									gateway.mApiRespErrorCode.toString();
								}
								DebugLog.logError();
								Toast.makeText(activity,
										gateway.mApiRespErrorCode != null ? gateway.mApiRespErrorCode.toString() : "", Toast.LENGTH_SHORT)
										.show();
							}
						}
					}

					@Override
					public void onSuccess() {
						if (!activity.isFinishing()) {
							rewardsLoaded = true;
							if(hasRewards || queryOnly){
								List<RewardRecord> records = new ArrayList<RewardRecord>();
								// Uses only the first resource whose id matches the feed. Its
								// total replaces the placeholder total.
								for (RewardResource res : gateway.rewardInfo.items) {
									if (res.resourceId.equals(feed.resourceId)) {
										records.addAll(res.records);
										showTotal(res.totalPrice);
										break;
									}
								}
								// When the server returns no resources at all, the total shows
								// 0.00 instead of the "-.--" placeholder.
								if(gateway.rewardInfo.items.size() == 0) {
									showTotal("0.00");
								} 
								// Each row is built with the creator's photo and cached name,
								// alongside the record's own picture.
								for (int i = 0; i < records.size(); i++) {
									RewardRecord r = records.get(i);
									rewardItems.add(new RewardMsgData(r, r.picUrl, feed.createrPhotoUrl,
											SdidNameCache.getName(feed.createrSdid, feed.getCreaterName())));
								}
								// 不足名次的位置用占位项补齐
								int add = topCount - records.size();
								for (int i = 0; i < add; i++) {
									RewardRecord r = new RewardRecord();
									if (add == 1) {
										if (i == 0) {
											r.extra = "第三名暂时空缺";
										}
									} else if (add == 2) {
										if (i == 0) {
											r.extra = "第二名暂时空缺";
										} else {
											r.extra = "第三名暂时空缺";
										}
									} else if (add == 3) {
										if (i == 0) {
											r.extra = "第一名暂时空缺";
										} else if (i == 1) {
											r.extra = "第二名暂时空缺";
										} else {
											r.extra = "第三名暂时空缺";
										}
									}
									rewardItems.add(new RewardMsgData(r, r.picUrl, feed.createrPhotoUrl,
											SdidNameCache.getName(feed.createrSdid, feed.getCreaterName())));
								}

								adapter.notifyDataSetChanged();
							}
						}
					}
				};
				fetchTopRewards(listener);
			} else {
				// With no rewards, the empty view replaces the list.
				listView.setVisibility(View.GONE);
				findViewById(R.id.list_empty_view).setVisibility(View.VISIBLE);
				TextView line1 = (TextView) findViewById(R.id.null_rewards_mention_line1);
				TextView line2 = (TextView) findViewById(R.id.null_rewards_mention_line2);
				// In query-only mode the first empty-view line gets a different string and the
				// second line is hidden.
				if (queryOnly) {
					line1.setText(R.string.rewards_mention_line);
					line2.setVisibility(View.INVISIBLE);
				}
			}
			TextView line1 = (TextView) findViewById(R.id.rewards_top_line1);
			String prefix = getString(R.string.rw_rewards_to_name_prefix);
			SpannableStringBuilder sb = null;
			if (toComment) {
				sb = new SpannableStringBuilder(prefix + getIntent().getStringExtra("toName"));
			} else {
				sb = new SpannableStringBuilder(prefix
						+ SdidNameCache.getName(feed.createrSdid, feed.getCreaterName()));
			}
			// Colours only the name after the prefix black. The prefix keeps the layout's colour.
			sb.setSpan(new ForegroundColorSpan(0xFF000000), prefix.length(), sb.length(),
					Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
			line1.setText(sb);

			// Shows "-.--" while rewards are loading, or "0.00" when there are none, until
			// onSuccess supplies the real total.
			showTotal(null);

			// Query-only mode hides the input, so payButton, coinView and giftEditContainer stay
			// unassigned.
			if (queryOnly) {
				inputView.setVisibility(View.INVISIBLE);
			} else {
				initInputViews();
			}

		} else {
			// Group mode always wires the input. The top line shows the receiver count through a
			// format string.
			initInputViews();
			((TextView) findViewById(R.id.rewards_top_line1)).setText(getString(
					R.string.qp_group_rewards, receivers.length));
			findViewById(R.id.rewards_top_line2).setVisibility(View.GONE);

			adapter = new GiftReceiverAdapter(this, receiverList);
			listView.setAdapter(adapter);
		}
	}

	/**
	 * Assigns the pay button, coin views, cancel image and gift container. Callbacks that touch
	 * these views depend on this having run.
	 */
	private void initInputViews() {
		inputView.setVisibility(View.VISIBLE);
		cancelView = (ImageView) findViewById(R.id.rw_press_cancel_view);
		giftEditContainer = findViewById(R.id.gift_edit_container);
		giftEditContainer.findViewById(R.id.selected_gift_iv).setOnClickListener(this);
		giftEditContainer.findViewById(R.id.selected_gift_name).setOnClickListener(this);
		giftEditContainer.setOnClickListener(this);

		coinLayout = (RewardsInputCoinLayout) findViewById(R.id.rw_press_input_coin_layout_view);
		coinView = (RewardsCoinView) coinLayout.findViewById(R.id.rw_coinView);

		// The pay button drives the coin view and the cancel image during a drag. Its long press
		// arms the drag in onLongClick.
		payButton = (RewardTextButton) findViewById(R.id.rw_press_input_btn);
		payButton.setCoinView(coinView);
		payButton.setDelImage(cancelView);
		payButton.setListener(this);
		payButton.setOnLongClickListener(this);

		inputView.setListener(this);

		giftViews = new View[5];
		giftViews[0] = inputView.findViewById(R.id.rewards_gift1);
		giftViews[1] = inputView.findViewById(R.id.rewards_gift2);
		giftViews[2] = inputView.findViewById(R.id.rewards_gift3);
		giftViews[3] = inputView.findViewById(R.id.rewards_gift4);
		giftViews[4] = inputView.findViewById(R.id.rewards_gift_more);

		for (int i = 0; i <= 4; i++) {
			giftViews[i].setOnClickListener(this);
		}

		// Loads the gift list asynchronously and stores it in giftList, which pickGift reads.
		// Until it arrives, taps on the slots do nothing.
		GiftUtil.loadGiftList(new GiftUtil.GiftListCallback() {
			@Override
			public final void onGiftsLoaded(ArrayList<GiftInfo> list) {
				giftList = list;
				int count = 0;
				if (giftList != null && giftList.size() > 0) {
					// count is the list size capped at 4. An empty or null list gives 0, which
					// detaches all four quick slots.
					count = giftList.size() >= 4 ? 4 : giftList.size();
				}

				// With fewer than 4 gifts loaded, the unused slots are detached from click
				// handling, starting with the last, so pickGift is never called with an index
				// beyond the list.
				if (count < 4) {
					int subCount = 4 - count;
					for (int j = 0; j < subCount; j++) {
						try {
							giftViews[4 - (j + 1)].setOnClickListener(null);
						} catch (Exception e) {
						}
					}
				}

				for (int j = 0; j < count; j++) {
					// Fills the icon from the gift's local file path and the price label, for the
					// slots that have a gift.
					ImageView iconIV = (ImageView) giftViews[j].findViewById(R.id.rewards_gift_icon);
					String filePath = GiftUtil.getGiftFilePath(giftList.get(j).iconFile);
					iconIV.setImageURI(Uri.parse(filePath));
					TextView priceTV = (TextView) giftViews[j].findViewById(R.id.rewards_gift_price);
					priceTV.setText("￥" + giftList.get(j).price);
				}
				DebugLog.logInfo();
			}
		});

	}

	/**
	 * Null until the gift callback runs. pickGift indexes into it directly.
	 */
	ArrayList<GiftInfo> giftList;

	/**
	 * A null amount picks a placeholder. Otherwise the given text is shown after the prefix and
	 * before the money unit. For example, with hasRewards true, showTotal(null) displays "-.--".
	 */
	final void showTotal(String amount) {
		TextView tv = (TextView) findViewById(R.id.rewards_top_line2);
		String prefix = getString(R.string.current_rewards_amount_v2);
		if (amount == null) {
			amount = hasRewards ? "-.--" : "0.00";
		}
		SpannableStringBuilder sb = new SpannableStringBuilder(prefix + amount + getString(R.string.qp_money_unit));
		// The span stops one character short of the end, so the trailing unit text keeps its
		// default colour.
		sb.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.rewards_total_amount)), prefix.length(), sb.length()-1,
				Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
		tv.setText(sb);
	}

	/**
	 * Each call creates a fresh gateway, so the error code read in onFailure belongs to this
	 * request.
	 */
	private void fetchTopRewards(ApiListener listener) {
		gateway = new ResourceGateway();

		// Only the top three rewards are requested. The placeholder labels in onSuccess cover
		// exactly three ranks.
		topCount = 3;
		// The request carries the current account number, the feed id and the rank count.
		gateway.requestTopCount(AccountUtils.getNumAccount(), feed.resourceId, topCount, listener);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		return super.dispatchTouchEvent(ev);
	}

	/**
	 * In feed mode without rewards, the empty view stands in for the list, so that view is the one
	 * hidden during the drag.
	 */
	private void hideListViews() {
		if (!hasRewards && hasFeed) {
			findViewById(R.id.list_empty_view).setVisibility(View.GONE);
		} else {
			listView.setVisibility(View.GONE);
		}
	}

	/**
	 * Also hides the coin layout, which undoes what onLongClick showed.
	 */
	private void showListViews() {
		coinLayout.setVisibility(View.INVISIBLE);
		if (!hasRewards && hasFeed) {
			findViewById(R.id.list_empty_view).setVisibility(View.VISIBLE);
		} else {
			listView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public final void showManualVerifyFailed() {

	}

	// 密码输入成功
	@Override
	public final void onPasswordSubmitted(String pwd) {
		// The value from the password dialog is passed on as the message argument of the send.
		message = pwd;
		sendRewardNow();
	}

	@Override
	public final void onPasswordModified() {

	}

	// 以下是打赏相关处理
	private void prepareSend(boolean isGift) {
		// 如果是礼物，使用礼物价格
		String givenAmount = null;
		// In gift mode the unit price drives both feed.price and the sum. selectedGift must
		// already be set.
		if(inputView.isGiftMode()){
			amountText = selectedGift.price;
		} else {
			amountText = amount;
		}
		givenAmount = amountText;
		// A price that does not parse falls back to 0.01 on the feed.
		if (hasFeed) {
			try {
				feed.price = Float.parseFloat(givenAmount);
			} catch (Exception e) {
				feed.price = 0.01f;
			}
		}

		// In gift mode the sum is gift price times count, truncated to two decimals. For example,
		// price 0.5 with count 3 gives 1.50.
		String sum = null;
		if (isGift) {
			BigDecimal bd1 = new BigDecimal(givenAmount);
			BigDecimal bd2 = new BigDecimal(amount);
			sum = bd1.multiply(bd2).setScale(2, BigDecimal.ROUND_DOWN).toString();
		} else {
			sum = givenAmount;
		}

		// A group reward goes to every receiver, so the sum is multiplied by the receiver count.
		// For example, 1.50 sent to 4 receivers gives 6.00.
		if (!hasFeed) {
			BigDecimal x = new BigDecimal(sum);
			BigDecimal y = new BigDecimal(receiverList.size());
			sum = x.multiply(y).setScale(2, BigDecimal.ROUND_DOWN).toString();
		}

		// The balance check comes before any password prompt, so a user who cannot pay is offered
		// a deposit rather than being asked for a password.
		if (balance != null && new Double(sum) > balance) {
			showAlert("提示", "账户余额不足，立即充值？");
			return;
		}
		// With a password required, the flow continues only when the dialog returns through
		// onPasswordSubmitted. Otherwise it sends at once.
		if (DeviceInfo.isNeedPwdPay()) {
			// 请求输入密码
			new RewardSender();
			// The dialog is given the final sum: count times price, times receivers in group mode.
			RewardSender.showPasswordDialog(this, sum, "打赏");
		} else {
			sendRewardNow();
		}
	}

	/**
	 * Branches on feed or group mode, then on gift or cash. Feed sends publish a comment on
	 * success. Group sends build and send a reward message.
	 */
	private void sendRewardNow() {
		if (hasFeed) {
			if (inputView.isGiftMode()) {
				final GiftInfo gift = selectedGift;
				// In gift mode amount must hold an integer count. This count is multiplied by the
				// unit price.
				final int count = Integer.parseInt(amount);
				// Rounds HALF_UP to two decimals here, while prepareSend rounds down. For example,
				// price 0.5 with count 3 gives 1.50, which the stripping below turns into "1.5".
				String pc = new BigDecimal(gift.price).multiply(new BigDecimal(count)).setScale(
						2, RoundingMode.HALF_UP).toString();
				// Strips trailing zeros and then a bare dot from the two-decimal price, so 2.50
				// becomes "2.5" and 3.00 becomes "3".
				if (pc != null) {
					while (pc.endsWith("0")) {
						pc = pc.substring(0, pc.length() - 1);
					}
					if (pc.endsWith(".")) {
						pc = pc.substring(0, pc.length() - 1);
					}
				}
				// Appends the currency label, then the gift's prefix, count and suffix, to form
				// the text used in the comment and the search body.
				pc += activity.getText(R.string.qp_rewards_renmingbi);
				pc += gift.prefix + count + gift.suffix;
				final String giftText = pc;
				// resolveMessage sets subType as a side effect. It runs here, before reset(), so
				// buildSearchBody sees the final subType.
				final String msg = giftText + resolveMessage();
				sender = new RewardSender(activity, new RewardBase() {
					// Runs once the transfer completes. The comment is published only if at least
					// one transfer succeeded, otherwise the first item's message is shown. Either
					// way the activity then finishes.
					@Override
					public void reset() {
						// The search body carries the gift thumbnail path and the gift text, along
						// with subType.
						String sb = buildSearchBody(GiftUtil.getThumbFile(gift), giftText);
						TransferResp resp = sender.spreadClient.transferResp;
						if (resp.successCount() > 0) {
							WineCommentPublisher Wcp = WineCommentPublisher.create(feed);
							Wcp.submit(Wcp.buildCommentRequest(target.first, target.second, msg, sb, subType));
							GiftUtil.recordGiftSent(gift);
							setResult(RESULT_OK);
						} else {
							// On failure, the toast shows the message of the first entry in the
							// first result item. If that entry has no message, the toast text is
							// null.
							Iterator<Map.Entry<String, TransferRsItem>> itr = resp.items.get(0).entrySet().iterator();
							String m = null;
							if (itr.hasNext()) {
								m = itr.next().getValue().message;
							}
							Toast.makeText(activity, m, Toast.LENGTH_SHORT).show();
						}
						finish(); 
					}
				});
				// The comment id is passed so the transfer is tied to the comment in comment mode.
				// It is null for post rewards.
				sender.sendInGift(count, gift, receivers, carrierId, message, contentType, commentId);
			} else {
				// Checks run in order: empty, malformed, positive with enough balance. Anything
				// else, such as zero, falls to the minimum-amount toast.
				String inputAmount = amount;
				boolean isInputValid = true;
				if (TextUtils.isEmpty(inputAmount)) {
					isInputValid = false;
					Toast.makeText(this, "请输入赏的金额", Toast.LENGTH_SHORT).show();
				} else if (!PhoneValidator.isValidAmount(inputAmount)) {
					isInputValid = false;
					Toast.makeText(this, "请输入正确的金额", Toast.LENGTH_SHORT).show();
				} else if (PhoneValidator.isValidAmount(inputAmount) && new Double(inputAmount) > 0.0) {
					if (balance != null && new Double(inputAmount) > balance) {
						isInputValid = false;
						showAlert("提示", "账户余额不足，立即充值？");
					}
				} else {
					isInputValid = false;
					Toast.makeText(this, "赏的金额最少为0.1元", Toast.LENGTH_SHORT).show();
				}
				if (isInputValid) {
					try {
						// Here a price that does not parse falls back to 0.0, not the 0.01 that
						// prepareSend uses.
						feed.price = Float.parseFloat(inputAmount);
					} catch (Exception e) {
						feed.price = 0.0f;
					}
					WineCommentPublisher wcp = WineCommentPublisher.create(feed);
					// The publisher turns the amount and the resolved message into the comment
					// text. resolveMessage also sets subType here.
					final String rewardText = wcp.buildRewardText(Double.parseDouble(amount),
							resolveMessage());
					sender = new RewardSender(activity, new RewardBase() {
						@Override
						public void reset() {
							// Runs the base reset before reading the transfer response.
							super.reset();
							TransferResp resp = sender.spreadClient.transferResp;
							if (resp.successCount() > 0) {
								WineCommentPublisher Wcp = WineCommentPublisher.create(feed);
								// Cash comments carry a search body with an empty key and content,
								// plus the current subType.
								Wcp.submit(Wcp.buildCommentRequest(target.first, target.second, rewardText, buildSearchBody("", ""), subType));
								setResult(RESULT_OK);
							} else {
								Iterator<Map.Entry<String, TransferRsItem>> itr = resp.items.get(0).entrySet().iterator();
								String m = null;
								if (itr.hasNext()) {
									m = itr.next().getValue().message;
								}
								Toast.makeText(activity, m, Toast.LENGTH_SHORT).show();
							}
							finish(); 
						}
					});
					sender.sendInCash(receivers, carrierId, message, contentType, inputAmount, commentId);
				}
			}
		} else {
			// Group gift send. The count again comes from amount, and each receiver gets the gift.
			if (inputView.isGiftMode()) {
				final GiftInfo gift = selectedGift;
				final int count = Integer.parseInt(amount);
				QpEventReporter.report(this, "qp_send_gift", "wine_rewards");

				// This check uses the unit price only. prepareSend already compared the full sum,
				// receivers included.
				if (balance != null && new Double(gift.price) > balance) {
					showAlert("提示", "账户余额不足，立即充值？");
				} else {
					sender = new RewardSender(activity, new RewardBase() {
						@Override
						public void reset() {
							super.reset();
							TransferResp resp = sender.spreadClient.transferResp;
							// The batch id of the transfer serves as the order id of the reward
							// message.
							String orderId = sender.spreadClient.batchId;
							String rid = carrierId;
							String[] successes = new String[resp.successCount()];

							// With no successful transfer, the code returns before finish(), so
							// the activity stays open and the user can retry.
							if (successes.length == 0) {
								Toast.makeText(RewardsActivity.this, R.string.qp_rewards_fail_toast, Toast.LENGTH_SHORT).show();
								return;
							}

							// The fails array is sized as total minus successes so that
							// inflateSuccessAndFail can fill both arrays exactly.
							String[] fails = new String[resp.totalCount()
									- successes.length];
							resp.inflateSuccessAndFail(successes, fails);

							RewardMessage rw = null;
							// Without a gift, a plain message with no amount is built. Otherwise
							// the gift id, count and price are included.
							if (gift == null) {
								rw = RewardHelper.createMessage(orderId, rid, successes, fails, null);
							} else {
								rw = RewardHelper.createGiftMessage(orderId, rid, successes, fails,gift.giftId, count, gift.price);
							}
							// A null message returns before setResult and finish, so the screen
							// stays open.
							if (rw == null) {
								return;
							}

							RewardHelper.send(rw);

							// A full success only shows a toast. A partial success opens the
							// detail screen so the user can see which receivers failed.
							if (successes.length == resp.totalCount()) {
								Toast.makeText(RewardsActivity.this, R.string.qp_rewards_success_toast, Toast.LENGTH_SHORT).show();
							} else {
								if (sender != null) {
									Intent intent = new Intent(RewardsActivity.this, RewardsResultDetail.class);
									intent.putExtra("extra_rewardmsgdata", rw);
									startActivity(intent);
								}
							}
							setResult(RESULT_OK);
							finish();
						}
					});
					// Group sends carry no comment id.
					sender.sendInGift(count, gift, receivers, carrierId, message, contentType, null);
				}
			} else {
				// Group cash send. The amount string is captured so the reset callback builds its
				// message from the same value.
				QpEventReporter.report(this, "qp_send_gift", "wine_rewards");
				final String amt = amount;
				if (balance != null && new Double(amt) > balance) {
					showAlert("提示", "账户余额不足，立即充值？");
				} else {
					sender = new RewardSender(activity, new RewardBase() {
						@Override
						public void reset() {
							super.reset();
							TransferResp resp = sender.spreadClient.transferResp;
							String orderId = sender.spreadClient.batchId;
							String rid = carrierId;
							String[] successes = new String[resp.successCount()];
							if (successes.length == 0) {
								Toast.makeText(RewardsActivity.this, R.string.qp_rewards_fail_toast, Toast.LENGTH_SHORT).show();
								return;
							}
							String[] fails = new String[resp.totalCount() - successes.length];
							resp.inflateSuccessAndFail(successes, fails);

							// Cash messages carry the amount string where gift messages carry gift
							// details.
							RewardMessage rw = RewardHelper.createMessage(orderId,rid, successes, fails, amt);
							if (rw == null) {
								return;
							}

							RewardHelper.send(rw);

							if (successes.length == resp.totalCount()) {
								Toast.makeText(RewardsActivity.this, R.string.qp_rewards_success_toast, Toast.LENGTH_SHORT).show();
							} else {
								if (sender != null) {
									Intent intent = new Intent(RewardsActivity.this, RewardsResultDetail.class);
									intent.putExtra("extra_rewardmsgdata", rw);
									startActivity(intent);
								}
							}
							setResult(RESULT_OK);
							finish();
						}
					});
					sender.sendInCash(receivers, carrierId, message, contentType, amt, null);
				}
			}
		}
	}

	@Override
	public final void onFailed(String amt) {
		this.amount = amt;
		if (hasFeed) {
			contentType = toComment ? ContentType.COMMENT : ContentType.POST;
		} else {
			contentType = ContentType.GROUP_REWARD;
		}
		prepareSend(inputView.isGiftMode());
	}

	@Override
	public final void onCancel() {
		selectedGift.giftId = -1;
		giftEditContainer.setVisibility(View.GONE);
		inputView.setGiftMode(false);
		if(!hasFeed){
			findViewById(R.id.rewards_top_line1).setVisibility(View.VISIBLE);
		}
	}

	@Override
	public final void onSucceeded(String amt) {
		if(inputView.isGiftMode()){
			if(!TextUtils.isEmpty(amt)){
				TextView countTV = (TextView) giftEditContainer.findViewById(R.id.selected_gift_amount);
				showSelectedGiftAmount(countTV, amt);
			}
		}
	}

	private void showSelectedGiftAmount(TextView tv, String amt){
		// Reuses a builder kept in the view's tag when there is one. The total is price times
		// count with no scaling: price 0.5 and count 3 give "1.5".
		SpannableStringBuilder sb = (SpannableStringBuilder) tv.getTag();
		if(sb == null){
			sb = new SpannableStringBuilder();
		}
		sb.clear();
		String total = new BigDecimal(selectedGift.price).multiply(new BigDecimal(amt)).toString();
		ForegroundColorSpan span = new ForegroundColorSpan(Color.parseColor("#ff9600"));
		if(hasFeed){
			String giftCoutAmtStr = getString(R.string.qp_rewards_gift_amount, amt, total);
			sb.append(giftCoutAmtStr);
			// The span offsets depend on the layout of the format string: the count comes first,
			// and the total sits just before a one-character suffix. Changing the string resource
			// requires updating these offsets.
			sb.setSpan(span, 0, amt.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
			sb.setSpan(new ForegroundColorSpan(Color.parseColor("#ff9600")), giftCoutAmtStr.length() - total.length() - 1, giftCoutAmtStr.length()-1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
		} else {
			// 多人打赏，按人数计算
			String singleRewardPrice = new BigDecimal(amt).multiply(new BigDecimal(receiverList.size())).toString();
			String totoalRewardPrice = new BigDecimal(total).multiply(new BigDecimal(receiverList.size())).toString();
			
			String giftCoutAmtStr = getString(R.string.qp_rewards_gift_amount_total, amt, singleRewardPrice, totoalRewardPrice);
			sb.append(giftCoutAmtStr);
			// The offsets 2 and 6 are tied to the fixed text around the placeholders in the total
			// string resource.
			sb.setSpan(span, 2, amt.length() + 2, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
			sb.setSpan(new ForegroundColorSpan(Color.parseColor("#ff9600")), giftCoutAmtStr.length() - 6 - totoalRewardPrice.length() - singleRewardPrice.length(), giftCoutAmtStr.length() - 6 - totoalRewardPrice.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
			sb.setSpan(new ForegroundColorSpan(Color.parseColor("#ff9600")), giftCoutAmtStr.length() - 1 - totoalRewardPrice.length(), giftCoutAmtStr.length()-1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
		}
		TextView countTV = (TextView) giftEditContainer.findViewById(R.id.selected_gift_amount);
		countTV.setText(sb);
	}

	@Override
	public final void onProgress(double progress) {
		hideListViews();
		showListViews();
		amount = String.valueOf(progress);
		if (hasFeed) {
			contentType = toComment ? ContentType.COMMENT : ContentType.POST;
		} else {
			contentType = ContentType.GROUP_REWARD;
		}
		prepareSend(inputView.isGiftMode());
	}

	@Override
	protected final void onVerified(String ret) {
		Double d = new Double(ret);
		double max;
		if (d.isNaN()) {
			max = 0;
		} else if (d >= 60) {
			max = 30;
		} else {
			BigDecimal bd = new BigDecimal(d / 2.0d);

			if (bd.compareTo(new BigDecimal("0.1")) == 1 && bd.doubleValue() < 1.0) {
				max = bd.setScale(1, BigDecimal.ROUND_HALF_UP).doubleValue();
			} else {
				max = bd.setScale(0, BigDecimal.ROUND_HALF_UP).doubleValue();
			}
		}

		maxAmount = max;
		inputView.setMoney(maxAmount);
		// The raw balance is stored after the maximum is set. Balance checks elsewhere are skipped
		// while balance is still null.
		balance = Double.parseDouble(ret);
	}

	@Override
	protected final void onWalletReady() {
		try{
			// Exceptions from verification are swallowed, so maxAmount and balance can stay null.
			verifyIdentity();
		}catch(Exception e){
		}
	}

	private void showAlert(String title, String message) {
		// Both buttons close the dialog, and the positive one also starts a deposit. The dialog is
		// shown only while the activity is not finishing.
		WineAlertDialog dlg = new WineAlertDialog.Builder(this).setTitle(title).setMessage(message)
				.setNegativeButtonText("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				}).setPositiveButtonText("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
						QpSdk.getInstance();
						new DepositLauncher(activity).start(activity, "", null);
					}
				}).create();
		if (!activity.isFinishing()) {
			dlg.show();
		}
	}

	@Override
	public void onDestroy() {
		Log.i("RewardsActivity", "onDestory");
		super.onDestroy();
		if(soundPlayer != null){
			soundPlayer.stop();
		}
		if (adapter != null) {
			adapter.clear();
			adapter = null;
		}

		if (sender != null) {
			sender.dismissDialog();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The first resume follows onCreate, where wallet setup already triggers verification.
		// Only later resumes verify again and retry a top-rewards load that has not finished yet.
		if (resumeCount > 0) {
			if (!queryOnly)
				try{
				verifyIdentity();
			}catch(Exception e){
			}

			if(hasRewards){
				if(!rewardsLoaded){
					fetchTopRewards(listener);
				}
			}
		}
		resumeCount++;
	}

	@Override
	public final void onResult(final boolean result) {
		payButton.dismissDelImage();
		int count = coinView.getCoinCount();
		coinView.stop();

		// Falls back to the 0.1 floor when the release was not accepted (result false skips the
		// calculation) and as the starting value before clamping.
		double resultMoney = 0.1d;
		if (result) {
			// 放开
			double money = maxAmount == null || maxAmount.isNaN() ? 30 : maxAmount;
			if (count <= 0 || money < 0.1 || money > 30) {
				resultMoney = 0.1;
			} else {
				// 计算结果
				BigDecimal bd = new BigDecimal((count / 30.0) * money);
				if (bd.compareTo(new BigDecimal("0.1")) == -1) {
					resultMoney = 0.1d;
				} else {
					// Amounts below 1 keep one decimal, so 0.24 becomes 0.2. Amounts of 1 or more
					// round to whole yuan, so 7.6 becomes 8.
					if (bd.compareTo(new BigDecimal(0.1)) == 1 && bd.doubleValue() < 1.0) {
						double temp = bd.setScale(1, BigDecimal.ROUND_HALF_UP).doubleValue();
						if (temp > money || temp < 0.1d) {
							temp = money;
						}
						resultMoney = temp;
					} else {
						resultMoney = bd.setScale(0, BigDecimal.ROUND_HALF_UP).doubleValue();
					}
				}
			}

			// Rounding can push the result past the maximum, for example 0.96 becomes 1.0 against
			// a maximum of 0.96. These two clamps keep the final amount within [0.1, money].
			if (resultMoney > money) {
				resultMoney = money;
			}
			if (resultMoney < 0.1d) {
				resultMoney = 0.1d;
			}
			onProgress(resultMoney);
		} else {
			// A rejected release only restores the list and hides the coins.
			showListViews();
		}
	}

	@Override
	public boolean onLongClick(View v) {
		boolean handled = false;
		
		if(!NetworkUtils.isNetworkConnected(activity)){
			Toast.makeText(activity, R.string.network_exception, Toast.LENGTH_SHORT).show();
		}
		// A verified maximum below 0.1 means the balance cannot cover the minimum reward, so a
		// deposit is offered instead of arming the drag.
		if ((maxAmount != null && !maxAmount.isNaN()) && maxAmount < 0.1) {
			showAlert("提示", "账户余额不足，立即充值？");
			handled = true;
		} else if (v == payButton) {
			payButton.armDrag(true);
			QpEventReporter.report(this, "qp_pressed_send_coin", "wine_rewards");
			coinLayout.setVisibility(View.VISIBLE);
			hideListViews();

			if (coinLayout != null) {
				TextView mr = (TextView) coinLayout.findViewById(R.id.rw_ruler_top);
				// The ruler label shows the same fallback of 30 that onResult uses when no maximum
				// is known.
				if (maxAmount != null && !maxAmount.isNaN()) {
					mr.setText("￥" + maxAmount);
				} else {
					mr.setText("￥30.0");
				}
			}

			coinView.reset();
			handled = true;
		}

		return handled;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rw_reward_title:
		case R.id.top_count_list_view:
			finish();
			break;
		case R.id.rewards_gift1:
			pickGift(0);
			break;
		case R.id.rewards_gift2:
			pickGift(1);
			break;
		case R.id.rewards_gift3:
			pickGift(2);
			break;
		case R.id.rewards_gift4:
			pickGift(3);
			break;
		case R.id.rewards_gift_more:
			openGiftList();
			break;
		case R.id.selected_gift_iv:
		case R.id.selected_gift_name:
			// 修改礼物
			openGiftList();
			break;
		case R.id.rw_balance_label:
			// 提示充值
			QpSdk.getInstance().getCache().put("QP_INTENT_REFERER", getClass());
			new DepositLauncher(this).loadCards();
			break;
		default:
			break;
		}
	}

	private void openGiftList() {
		// Adds the gift list fragment on top of the content and puts it on the back stack, so back
		// removes it.
		getSupportFragmentManager().beginTransaction().add(android.R.id.content, GiftListFragment.newInstance())
				.addToBackStack("null").commit();
	}

	private void pickGift(int idx) {
		// Does nothing until the gift list has loaded. idx must be within the list, which the slot
		// detaching in initInputViews ensures.
		if (giftList != null) {
			selectGift(giftList.get(idx));
		}
	}
	
	public final void selectGift(GiftInfo gift){
		
		if(!hasFeed){
			findViewById(R.id.rewards_top_line1).setVisibility(View.INVISIBLE);
		}
		
		// selectedGift is a separate copy of the chosen gift. onCancel sets its giftId to -1
		// without touching the list entry. Picking the gift that is already selected does nothing.
		if (selectedGift == null) {
			selectedGift = new GiftInfo();
			selectedGift.giftId = -1;
		}
		if (gift.giftId != selectedGift.giftId) {
			if(giftEditContainer.getVisibility() == View.GONE){
				giftEditContainer.setVisibility(View.VISIBLE);
			}
			// Choosing a different gift resets the input amount, and the summary starts again from
			// a count of 1.
			inputView.resetAmount();
			selectedGift.giftId = gift.giftId;
			selectedGift.price = gift.price;
			selectedGift.iconFile = gift.iconFile;
			selectedGift.thumbFile = gift.thumbFile;
			selectedGift.name = gift.name;
			selectedGift.prefix = gift.prefix;
			selectedGift.suffix = gift.suffix;
			selectedGift.sendTimes = gift.sendTimes;

			inputView.setGiftMode(true);
			
			ImageView iconIV = (ImageView) giftEditContainer.findViewById(R.id.selected_gift_iv);
			iconIV.setImageURI(Uri.parse(GiftUtil.getGiftFilePath(selectedGift.iconFile)));
			
			TextView nameTV = (TextView) giftEditContainer.findViewById(R.id.selected_gift_name);
			// Shows the gift name and unit price joined by a colon.
			nameTV.setText(selectedGift.name + ":" + selectedGift.price);

			TextView countTV = (TextView) giftEditContainer.findViewById(R.id.selected_gift_amount);
			showSelectedGiftAmount(countTV, "1");
		}
	}

	@Override
	public void onBackPressed() {
		onBackClick(null);
	}

	private String buildSearchBody(String url,String msg){
		// Builds the JSON search body from the given key, the content and the current subType.
		// Call resolveMessage first if subType matters.
		String searchBody = null;
		JSONObject sb = new JSONObject();
		try {
			sb.put("searchKey", url);
			sb.put("giftContent", msg);
			sb.put("subType", subType);
			searchBody = sb.toString();
		} catch (JSONException e) {
			// This is a fallback if JSONObject throws. The values are inserted without JSON
			// escaping.
			searchBody = String.format("{\"searchKey\":\"%1$s\",\"giftContent\":\"%2$s\",\"subType\":\"%3$d\"}", url, msg, subType);
		}
		return searchBody;
	}

	private String resolveMessage() {
		// In comment mode the text comes from the content extra, otherwise from POST_CONTENT only
		// when hasPostContent is set. An empty string is returned when neither applies.
		String msg = "";
		if (!toComment) {
			if (hasPostContent) {
				msg = getIntent().getStringExtra("POST_CONTENT");
			}
		} else {
			msg = getIntent().getStringExtra("content");
		}
		// Any non-empty message marks the comment as subType 1. The field keeps that value for
		// later searches.
		if (!TextUtils.isEmpty(msg)) {
			subType = 1;
		}
		return msg;
	}
	
	@Override
	protected void onSaveInstanceState(Bundle out) {
		super.onSaveInstanceState(out);
		// The feed is saved so it survives recreation. It is read back in onRestoreInstanceState,
		// which runs after onCreate has already read it from the intent.
		out.putSerializable("mFeed", feed);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
		feed = (WineResource) state.getSerializable("mFeed");
	}
}
