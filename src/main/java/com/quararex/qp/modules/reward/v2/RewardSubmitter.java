/*
 * Sends a reward for a feed post or comment as a paid order. sendReward checks the pattern-lock
 * preference and the network, builds an OrderItem and submits it through ApiClient. onResult turns
 * the returned description and content into an OrderRecord. requestPayment then either opens the
 * password screen for result 201 or transfers directly through TransferService, whose callback
 * calls submitOrder to report the paid order and update the cached record. The loading dialog, the
 * client in requester, and the gift and comment fields are shared across these steps, so
 * submitOrder needs sendReward to have set requester first.
 */
package com.quararex.qp.modules.reward.v2;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.Toast;

import com.quararex.qp.QpSdk;
import com.quararex.qp.SendMoneyHelper;
import com.quararex.qp.api.ApiError;
import com.quararex.qp.api.ApiErrorCode;
import com.quararex.qp.api3.DeviceInfo;
import com.quararex.qp.api3.NetworkUtils;
import com.quararex.qp.api3.QpPrefs;
import com.quararex.qp.modules.deposit.DepositLauncher;
import com.quararex.qp.modules.reward.RewardBase;
import com.quararex.qp.modules.wallet.TransferService;
import com.quararex.qp.v2.model.ContentType;
import com.quararex.qp.v2.model.OrderItem;
import com.quararex.qp.v2.model.OrderRecord;
import com.quararex.qp.v2.model.RecordDetail;
import com.quararex.qp.v2.activities.QpOrderAuthPasswordActivity;
import com.quararex.qp.v2.activities.QpSetPasswordActivity;
import com.quararex.qp.v2.identity.ApiClient;
import com.quararex.qp.widget.LoadingDialog;
import com.quararex.youni.R;
import com.quararex.youni.modules.PersonInfoManager;
import com.quararex.youni.security.SecurityManager;
import com.quararex.youni.utils.AccountUtils;
import com.quararex.youni.utils.CipherUtils;
import com.quararex.youni.wine.dialog.WineAlertDialog;
import com.quararex.youni.wine.model.WineResource;
import com.quararex.youni.wine.storage.SdidNameCache;

@Deprecated
public final class RewardSubmitter{
	public Activity activity;
	private LoadingDialog progressDialog;
	
	private WineResource feed;
	String giftId;
	String giftName;
	RewardBase callback;
	public ApiClient requester;
	
	private boolean isComment = false;
	private String commentId;
	private String commentContent;
	private String comment;
	
	/**
	 * Set by sendReward; when true, requestPayment always goes through the password screen.
	 */
	boolean passwordVerified = false;
	
	public final void sendReward(boolean from_password, int type) {
		this.passwordVerified = from_password;
		// With the pattern-lock preference set, the user is sent to set a wallet password,
		// carrying the current intent's extras, and no order is submitted in this call.
		if (QpPrefs.getBoolean("qp_need_pattern_lock", false, activity)) {
			Intent setPasswordIntent = new Intent();
			setPasswordIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			setPasswordIntent.putExtras(activity.getIntent());
			setPasswordIntent.putExtra("title", "设置钱包密码");
			setPasswordIntent.setClass(activity, QpSetPasswordActivity.class);
			activity.startActivity(setPasswordIntent);
		} else{
			// Without a network the user only sees a toast; no dialog is shown and no request is
			// made.
			if(!NetworkUtils.isNetworkConnected((Context) activity)){
				Toast.makeText(activity, R.string.network_exception, Toast.LENGTH_SHORT).show();
			}else{
				showLoading(activity, activity.getString(R.string.qp_loading));

				// Kept in requester because submitOrder later reuses this client.
				requester = new ApiClient(activity);
				ApiClient client = requester;
				final OrderItem orderItem = new OrderItem();
				orderItem.refreshTimestamp();
				orderItem.setOrderNo(feed.resourceId);
				// The rating holds the feed price and the status holds 1; onResult multiplies the
				// two to get the amount.
				orderItem.setRating(feed.price); 
				orderItem.setStatus(1);
				// The reward targets the comment only when isComment is set and commentId is
				// non-empty and differs from the post creator; otherwise it targets the post's
				// creator.
				if(isComment && !TextUtils.isEmpty(commentId) && !commentId.equals(feed.createrSdid)){
					orderItem.setChannel(commentId);				
					orderItem.setLocation(ContentType.COMMENT);
					orderItem.parseRewardOutput(commentContent);
					orderItem.nullToEmpty(comment);
				}else{
					orderItem.setChannel(feed.createrSdid);
					orderItem.setLocation(ContentType.POST); 
					orderItem.nullToEmpty(SdidNameCache.getName(feed.createrSdid, feed.getCreaterName()));
				}
				// A gift reward sets the extension to "1" and carries the gift id as extra; a
				// plain reward sets neither.
				if(!TextUtils.isEmpty(giftId)){
					orderItem.parseExtension("1");
					orderItem.setExtra(giftId);
				}
				client.submitRequest(orderItem, new ApiClient.ApiCallback() {
					public final void onResult(String description, String content) {
						RewardSubmitter.this.hideLoading();
						OrderRecord order = new OrderRecord();
						order.setTitle(AccountUtils.getSelfPhoneNumber());
						// %10.2f pads to ten characters and trim drops the leading spaces; for
						// example, a rating of 5.0 times status 1 gives "5.00".
						order.setCover(String.format("%10.2f", new Object[]{Float.valueOf(orderItem.getRating() * orderItem.getStatus())}).trim());
						order.setContent(content);
						order.setDescription(description);
						order.setImage("赏");
						order.setOwner(orderItem.getOrderNo());
						order.setCategory(orderItem.getType());
						order.setTag(PersonInfoManager.getNickName(true));
						order.setNickname(orderItem.getPageUrl());
						// The gift name travels in the url field, and requestPayment passes it on
						// to the transfer.
						order.setUrl(giftName);
						order.setTime(System.currentTimeMillis());
						
						RewardSubmitter.this.requestPayment(order, DeviceInfo.isNeedPwdPay());
					}

					public final void onSuccess() {
					}

					public final void onError(ApiError error) {
						RewardSubmitter.this.hideLoading();
						// A network error shows only its message; any other error shows the
						// error's full toString text.
						boolean networkError = error != null && error.getCode().equals(ApiErrorCode.NETWORK_ERROR.getCode());
						if (networkError) {
							Toast.makeText(activity, error.getMessage(), Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(activity, error.toString(), Toast.LENGTH_SHORT).show();
						}
					}
				});
			}
		}
	}
	
	/**
	 * Only activity, feed and callback are set here; giftId starts null, so by default sendReward
	 * builds a plain, non-gift reward.
	 */
	public RewardSubmitter(Activity activity, WineResource feed, RewardBase callback) {
		this.activity = activity;
		this.feed = feed;
		this.callback = callback;
	}
	
	// asks for the payment password when required, otherwise transfers directly
	private void requestPayment(OrderRecord order, boolean needPassword) {
		// A password verified earlier in sendReward forces this path too, and the result returns
		// to the activity under request code 201.
		if (passwordVerified || needPassword) {
			hideLoading();
			Intent intent = new Intent();
			intent.setClass(activity, QpOrderAuthPasswordActivity.class);
			intent.putExtra("tradeOrder", order);
			intent.putExtra("isNeedComment", true);
			intent.putExtra("isReward", true);
			intent.putExtra("isGift", !TextUtils.isEmpty(giftId));
			activity.startActivityForResult(intent, 201);
		} else {
			// The dialog is shown again because onResult hid it before calling here.
			showLoading(activity, activity.getString(R.string.qp_loading));
			RewardTransferCallback transferCallback = new RewardTransferCallback(this, order);
			// Passes the order's content, the amount text from cover and the gift name from url;
			// the outcome arrives in RewardTransferCallback.
			new TransferService(activity).transfer(order.getContent(), null, order.getCover(), transferCallback, TransferService.TransferType.SJQ_DS, order.getUrl());
		}
	}
	
	/**
	 * Reports a completed payment; receiver is the first value from the transfer callback, and
	 * buildOrderRequest puts it in the district field.
	 */
	public final void submitOrder(final OrderRecord order, final String receiver) {
		requester.submitOperation(buildOrderRequest(receiver, order), new ApiClient.ApiCallback() {
			public final void onResult(String description, String content) {
			}

			public final void onSuccess() {
				// On success, the pending trade order entry keyed by owner is removed, and a
				// cached feed record keyed by description, if there is one, is set to status 2 and
				// stored again.
				QpSdk.getInstance().getCache().remove("tradeOrder" + order.getOwner());
				OrderRecord cachedOrder = (OrderRecord) QpSdk.getInstance().getCache().get("feed" + order.getDescription());
				if (cachedOrder != null) {
					cachedOrder.setStatus(2);
					QpSdk.getInstance().getCache().put("feed" + order.getDescription(), cachedOrder);
				}
				RewardSubmitter.this.hideLoading();
				// callback may be null, so reset runs only when one was given.
				if (RewardSubmitter.this.callback != null) {
					RewardSubmitter.this.callback.reset();
				}
			}

			public final void onError(ApiError error) {
				RewardSubmitter.this.hideLoading();
				Toast.makeText(activity, error.toString(), Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	private void showLoading(final Activity activity, String tip) {
		// Checks the submitter's own activity, not the parameter; while it is finishing, no dialog
		// is shown.
		if (!this.activity.isFinishing()) {
			// Any dialog still showing is dismissed first, so only one loading dialog is tracked
			// at a time.
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
				progressDialog = null;
			}
			progressDialog = new LoadingDialog(activity);
			// The user cannot cancel the dialog; only hideLoading closes it.
			progressDialog.setCancelable(false);
			progressDialog.setMessage(tip);
			progressDialog.show();
		}
	}

	/**
	 * Does nothing when no dialog is showing, so callbacks may call it more than once.
	 */
	public final void hideLoading() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}
	
	/**
	 * Builds the operation request from the paid order: the own mobile number encrypted with the
	 * stored key, the order's description, location and owner, the cached token, and the value
	 * passed in as cityId.
	 */
	private static RecordDetail buildOrderRequest(String cityId, OrderRecord tradeOrder) {
		RecordDetail orderDetail = new RecordDetail();
		// If encryption throws, the stack trace is printed and the request is built without a
		// name.
		try {
			String mobileToken = SecurityManager.getStoredDes();
			orderDetail.setName(CipherUtils.encrypt(SendMoneyHelper.getSelfMobileNumber(), mobileToken));
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		orderDetail.setPhone(tradeOrder.getDescription());
		orderDetail.setZipCode(tradeOrder.getLocation());
		orderDetail.setProvince("30020022");
		int count = 2;
		orderDetail.setDistrict(cityId);
		orderDetail.setCount(count);
		orderDetail.setStreet(QpSdk.getInstance().getCache().getToken());
		orderDetail.setEmail(tradeOrder.getOwner());
		return orderDetail;
	}
	
	/**
	 * Routes TransferService results for one order back to its submitter.
	 */
	static final class RewardTransferCallback implements TransferService.TransferCallback {
		final RewardSubmitter submitter;
		private final OrderRecord order;

		RewardTransferCallback(RewardSubmitter submitter, OrderRecord order) {
			this.submitter = submitter;
			this.order = order;
		}

		public final void onSuccess(String tradePwd, String payNo) {
			submitter.hideLoading();
			// A non-null first value finishes the order through submitOrder; otherwise the second
			// value is shown as a toast.
			if (tradePwd != null) {
				submitter.submitOrder(order, tradePwd);
			} else {
				Toast.makeText(submitter.activity, payNo, Toast.LENGTH_SHORT).show();
			}
		}

		public final void onBatchResult(String[] array, String[] array1) {
			submitter.hideLoading();
		}

		public final void onFailure(int code, String msg) {
			submitter.hideLoading();
			// Code 1012 offers a top-up dialog, code 19988 retries the payment through the
			// password screen, and any other code shows msg as a toast.
			if (code == 1012) { 
				final RewardSubmitter owner = submitter;
				WineAlertDialog dialog = new WineAlertDialog.Builder(owner.activity)
				.setTitle("提示").setMessage("账户余额不足，立即充值").setNegativeButtonText("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				}).setPositiveButtonText("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
						QpSdk.getInstance();
						// go to deposite page 
						new DepositLauncher(owner.activity).start(owner.activity, "", null);
					}
				}).create();
				// The dialog is shown only while the activity is not finishing, and back presses
				// cannot dismiss it, so the user must pick a button.
				if (!owner.activity.isFinishing()) {
					dialog.setCancelable(false);
					dialog.show();
				}
			} else if (code == 19988) {
				submitter.requestPayment(order, true);
			}else {
				Toast.makeText(submitter.activity, msg, Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	
}
