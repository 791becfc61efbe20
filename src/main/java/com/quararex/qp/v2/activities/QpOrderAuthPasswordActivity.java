/*
 * Confirms a merchant order payment or a comment reward with the wallet password, then reports or
 * follows up on the result. onCreate reads the OrderRecord and flags from the Intent, fills the
 * header with the payee nickname and the amount from getCover, and calls refreshView and
 * checkWalletStatus. onPasswordFragmentSet validates input locally, then calls
 * TransferService.payMerchantOrder. On success, buildRequest turns the returned code into a
 * RecordDetail, which ApiClient.submitOperation sends. When that also succeeds, the cached order
 * entries are updated and either a success dialog appears or setLoadingState(true) runs, which
 * opens a chat with an attachment or returns RESULT_OK to the caller.
 */
package com.quararex.qp.v2.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.text.TextUtils;
import android.widget.TextView;
import android.widget.Toast;

import com.quararex.qp.QpSdk;
import com.quararex.qp.SendMoneyHelper;
import com.quararex.qp.api.ApiError;
import com.quararex.qp.api.ApiErrorCode;
import com.quararex.qp.api3.DeviceInfo;
import com.quararex.qp.api3.NetworkUtils;
import com.quararex.qp.api3.StringHelper;
import com.quararex.qp.modules.deposit.DepositLauncher;
import com.quararex.qp.modules.wallet.TransferService;
import com.quararex.qp.v2.model.ContentType;
import com.quararex.qp.v2.model.OrderRecord;
import com.quararex.qp.v2.model.RecordDetail;
import com.quararex.qp.v2.model.layout.ItemLayout;
import com.quararex.qp.v2.fragments.QpPasswordFragment;
import com.quararex.qp.v2.identity.ApiClient;
import com.quararex.youni.AppContext;
import com.quararex.youni.R;
import com.quararex.youni.attachment.builder.AttachmentHelper;
import com.quararex.youni.attachment.db.AttachmentRecord;
import com.quararex.youni.attachment.AttachmentException;
import com.quararex.youni.security.SecurityManager;
import com.quararex.youni.utils.CipherUtils;
import com.quararex.youni.wine.dialog.WineAlertDialog;
import com.quararex.youni.wine.modules.timeline.utils.MediaFileUtils;

import java.util.ArrayList;

public class QpOrderAuthPasswordActivity extends QpBasePasswordAuthActivity {
	/**
	 * 业务信息Layout
	 */
	private ItemLayout bizHint;

	/**
	 * 操作提示Layout
	 */
	public ItemLayout actionHint;

	/**
	 * 操作提示TextView
	 */
	public TextView actionHintView;

	/**
	 * 操作区Layout
	 */
	private ItemLayout footerHint;

	/**
	 * 当前的交易订单
	 */
	OrderRecord tradeOrder;

	public boolean needSendYouniMsg;// 付完是否需要发youni消息

	private String password;

	boolean needComment;// 是否为评论打赏
	
	private boolean reward;
	
	private boolean gift;//是否送礼
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		hostActivity = this;
		authTitle = getString(R.string.qp_pwd_v2_pay_pwd_confirm);
		// tradeOrder is dereferenced a few lines below, so callers must supply the tradeOrder
		// extra.
		tradeOrder = (OrderRecord) getIntent().getSerializableExtra(
				"tradeOrder");
		needSendYouniMsg = getIntent().getBooleanExtra("isNeedSendYouniMsg",
				false);
		needComment = getIntent().getBooleanExtra("isNeedComment", false);
		reward = getIntent().getBooleanExtra("isReward", false);
		// password holds the order amount from getCover, not the typed password; clearInputs
		// prints it as the amount, and the typed password arrives later as pwd.
		password = tradeOrder.getCover();	
		gift = getIntent().getBooleanExtra("isGift", false);
		refreshView();// 刷新一次view
		checkWalletStatus();
	}

	@Override
	protected final void clearInputs() {
		// 头部
		headerViews = new ArrayList<ItemLayout>();

		// 支付描述
		String accountText = "";
		// Rewards show only the nickname and amount; payments also append a fixed item label.
		if (needComment) {
			accountText = "向 " + tradeOrder.getNickname() + " 打赏 " + password
					+ "元";
		} else {
			accountText = "向 " + tradeOrder.getNickname() + " 支付 " + password
					+ "元" + "，" + "购买：交易商品";
		}

		TextView accountTextView = (TextView) getLayoutInflater().inflate(
				R.layout.qp_pwd_v2_biz_hints_textview, null);
		accountTextView.setText(accountText);
		bizHint = new ItemLayout(accountTextView, null);
		headerViews.add(bizHint);
	}

	@Override
	protected final void resetState() {
		// 设置操作提示
		footerViews = new ArrayList<ItemLayout>();
		actionHintView = (TextView) getLayoutInflater().inflate(
				R.layout.qp_pwd_v2_action_hints_textview, null);
		actionHintView.setText("输入钱包密码即确认");
		actionHint = new ItemLayout(actionHintView, null);
		footerViews.add(actionHint);
	}

	@Override
	protected final void clearHints() {
		actionViews = new ArrayList<ItemLayout>();
		footerHint = createForgotPasswordLink();
		actionViews.add(footerHint);
	}

	@Override
	protected final void onPasswordFragmentSet(final String pwd,
			final QpPasswordFragment passwordFragment) {
		// 如果并无网络,在本层先拦截
		if (!NetworkUtils.isNetworkConnected(this)) {
			NetworkUtils.showNetworkErrorDialog(this);
			passwordFragment.setLocked(false);
			return;
		}

		// The lock stops a second entry from starting another payment while one is in flight.
		if (passwordFragment.isLocked())
			return;
		passwordFragment.setLocked(true);

		/** 本地判断密码是否合法 */
		if (StringHelper.isBlank(pwd) || pwd.length() < 10) {
			// Blank input or input under 10 characters gets the red format message and a reset
			// fragment, with no network call.
			showErrorHint(getString(R.string.qp_pay_pwd_format_error));
			resetAndShowFragment();
			return;
		}
		this.showWaitDialog(getString(R.string.archive_dlg_archiving));

		// 密码判断通过
		if (tradeOrder != null) {
			// The reward flag passed as the last argument is forwarded to the service along with
			// the order, pwd and app id.
			TransferService service = new TransferService(QpOrderAuthPasswordActivity.this);
			service.payMerchantOrder(tradeOrder, pwd, DeviceInfo.getAppId(),
					new TransferService.TransferCallback() {

						@Override
						public void onSuccess(String errcode, String msg) {
							passwordFragment.setLocked(false);
							// The errcode string from the payment becomes the district field of
							// the follow-up record, so this second request runs only after the
							// first succeeds.
							RecordDetail buildRequest = buildRequest(errcode);
                             ApiClient apiClient = new ApiClient(getApplicationContext());
							apiClient.submitOperation(buildRequest,
									new ApiClient.ApiCallback() {

										@Override
										public void onSuccess() {
											// Only orders whose category is ITEM trigger the
											// in-app broadcast action_new_feed_post.
											ContentType category = tradeOrder
													.getCategory();
											if (category != null
													&& category
															.equals(ContentType.ITEM)) {
												LocalBroadcastManager
														.getInstance(
																QpOrderAuthPasswordActivity.this
																		.getApplicationContext())
														.sendBroadcast(
																new Intent(
																		"action_new_feed_post"));
											}
											// 交易成功后删除缓存中的tradeOrder
											QpSdk.getInstance().getCache()
													.remove("tradeOrder" + tradeOrder.getOwner());

											// The cached feed entry keyed by "feed" plus the order
											// description is set to status 2 and written back
											// under the same key; when no such entry is cached,
											// nothing is stored.
											OrderRecord order = (OrderRecord) QpSdk
													.getInstance()
													.getCache()
													.get("feed"
															+ tradeOrder
																	.getDescription());
											if (order != null) {
												order.setStatus(2);
												QpSdk.getInstance().getCache()
														.put("feed"
																+ tradeOrder.getDescription(), order);
											}
											hideProgress();
											AppContext.putPreference(
													"needs_update", "1");
											// Plain payments end with a success dialog; comment
											// rewards go to setLoadingState(true), which returns
											// RESULT_OK with the gift flag.
											if (!needComment) {
												showConfirmDialog("支付结果",
														"支付成功", true);
											} else {
												setLoadingState(needComment);
											}

										}

										@Override
										public void onResult(String string,
												String string2) {

										}

										@Override
										public void onError(ApiError error) {
											// Failures of the second request only hide progress
											// and show a toast, or nothing when error is null; the
											// activity stays open.
											hideProgress();
											if (error != null) {
												if (error
														.getCode()
														.equals(ApiErrorCode.NETWORK_ERROR
																.getCode())) {
													Toast.makeText(
															hostActivity,
															error.getMessage(),
															Toast.LENGTH_SHORT)
															.show();
												} else {
													Toast.makeText(
															hostActivity,
															error.toString(),
															Toast.LENGTH_SHORT)
															.show();
												}

											}
										}
									});

						}

						@Override
						public void onFailure(int errorCode, String errMsg) {
							passwordFragment.setLocked(false);
							hideProgress();
							// Code 10020 keeps the user on the prompt with the message as a red
							// hint, 1012 offers a recharge dialog, and any other code shows a
							// plain confirm dialog; in the last two cases the hint is removed
							// before the fragment is reset.
							if (errorCode == 10020) {
								showErrorHint(errMsg);
								resetAndShowFragment();
							} else if (errorCode == 1012) {
								footerViews.remove(actionHint);
								resetAndShowFragment();
								showRechargeDialog("操作提示", errMsg);
							} else {
								footerViews.remove(actionHint);
								resetAndShowFragment();
								showConfirmDialog("操作提示", errMsg, false);
							}
						}

						@Override
						public void onBatchResult(String[] orderIds,
								String[] errMsg) {
							// A batch result only unlocks the fragment and hides progress.
							passwordFragment.setLocked(false);
							hideProgress();
						}
					}, reward);

		}

	}

	@Override
	protected final void setLoadingState(final boolean sucess) {
		if (sucess) {
			// needSendYouniMsg takes precedence over needComment; when neither is set, a true
			// argument does nothing.
			if (needSendYouniMsg) {
				// 发送youni消息
				String content = "";
				content = "我通过有你钱包向你支付了：" + tradeOrder.getCover()
						+ "元，购买了图中的商品。";

				// The order's getContent value is the only recipient.
				String[] dstPhoneIds = new String[] { tradeOrder.getContent() };
				// 当拿不到图片的时候 ： 发送文本
				try {
					AttachmentRecord attachment = null;
					String location = tradeOrder.getLocation();
					// Without a location, the wording is changed and sent as a text attachment;
					// otherwise the cached file for that location becomes an image attachment and
					// content keeps the picture wording.
					if (TextUtils.isEmpty(location)) {
						content = "我通过有你钱包向你支付了：" + tradeOrder.getCover()
								+ "元，购买了你发布的商品。";
						attachment = AttachmentHelper.createTextAttachment(
								hostActivity, content);
					} else {
						attachment = AttachmentHelper
								.createImageAttachmentFromUri(
										hostActivity,
										Uri.fromFile(MediaFileUtils
												.getCacheFile(hostActivity,
														location)));
					}
					SendMoneyHelper.openChatWithAttachment(hostActivity,
							dstPhoneIds, content, attachment);
				} catch (AttachmentException e) {
					// If the attachment cannot be built, the screen closes without opening the
					// chat.
					e.printStackTrace();
					// 附件加载失败时退出
					finish();
				}
			} else if (needComment) {

				Intent i = new Intent();
				i.putExtra("isGift", gift);
				setResult(RESULT_OK, i);
				finish();
			}
		} else {
			// false closes the screen outright.
			finish();
		}
	}

	/**
	 * Builds the record sent after a successful payment. The name field is CipherUtils.encrypt
	 * applied to the current mobile number and the value stored by SecurityManager. The other
	 * fields come from the order, the cached token and the token argument. If that step throws,
	 * the exception is printed and the record is still returned without a name.
	 */
	final RecordDetail buildRequest(String token) {

		RecordDetail request = new RecordDetail();

		try {
			String currAccount = "";
			String pwd = SecurityManager.getStoredDes();
			currAccount = SendMoneyHelper.getSelfMobileNumber(); //获取当前手机号
			String newpwd = "";
			newpwd = CipherUtils.encrypt(currAccount, pwd);
			request.setName(newpwd);
		} catch (Exception e) {
			e.printStackTrace();
		}
		request.setPhone(tradeOrder.getDescription());
		request.setZipCode(tradeOrder.getLocation());
		request.setProvince("30020022");
		request.setDistrict(token);
		request.setCount(2);
		request.setStreet(QpSdk.getInstance().getCache().getToken());
		request.setEmail(tradeOrder.getOwner());
		return request;
	}

	final void showErrorHint(String err) {
		// Removing the current actionHint before adding the new red one keeps footerViews at a
		// single hint.
		footerViews.remove(actionHint);
		actionHintView = (TextView) getLayoutInflater().inflate(
				R.layout.qp_pwd_v2_action_hints_textview, null);
		actionHintView.setText(Html
				.fromHtml("<Font color=red>" + err + "</Font>"));
		actionHint = new ItemLayout(actionHintView, null);
		footerViews.add(actionHint);
	}
	
	/**
	 * Back cancels the dialog and finishes the activity; Recharge cancels only the dialog and
	 * launches DepositLauncher with the title and order, leaving this screen open underneath.
	 */
	public final void showRechargeDialog(String title, final String errMsg) {
		WineAlertDialog aDialog = new WineAlertDialog.Builder(
				this).setTitle(title)
				.setMessage(errMsg)
				.setNegativeButtonText("返回", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.cancel();
						finish();
					}
				})
				.setPositiveButtonText("充值", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.cancel();
						QpSdk.getInstance();
						DepositLauncher launcher = new DepositLauncher(hostActivity);
						launcher.start(hostActivity,authTitle,tradeOrder);
						
					}
				}).create();		
		// The dialog cannot be dismissed without a button and is shown only while the activity is
		// not finishing.
		if (!this.isFinishing()) {
			aDialog.setCancelable(false);
			aDialog.show();
		}
	}

}
