/*
 * Shows a payment order from the intent, or one resumed from the shared QpSdk cache, and drives
 * paying it from the wallet. The pay button leads to startPay, which bills directly through
 * payCallback, opens a PasswordFragment reporting to passwordCallback, or shows a deposit dialog
 * when the balance falls short. Both callbacks read results from the shared payTask, show result
 * dialogs through showIconDialog and report status 01 to the QueryListener under callbackId on
 * success. Leaving without paying or starting a deposit reports status 02, then the order's source
 * app is brought forward if installed.
 */
package com.quararex.youni.sdk;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;
import android.widget.Toast;

import com.quararex.qp.QpSdk;
import com.quararex.qp.api.ApiListener;
import com.quararex.qp.api.sdk.Pay;
import com.quararex.qp.api.sdk.PayOrderParams;
import com.quararex.qp.modules.commons.CommonActivity;
import com.quararex.qp.modules.deposit.DepositLauncher;
import com.quararex.qp.modules.home.QpSettingActivity;
import com.quararex.qp.v3.CallbackRegistry;
import com.quararex.qp.v3.views.PasswordFragment;
import com.quararex.youni.AppContext;
import com.quararex.youni.R;
import com.quararex.youni.main.YouniActivity;
import com.quararex.youni.wine.dialog.LoadingDialog;

import java.math.BigDecimal;
import java.util.List;

public class PayActivity extends CommonActivity implements PasswordFragment.PasswordFragmentListener {

	/**
	 * The order being paid; a PENDING_ORDER entry in the SDK cache wins over the intent's order,
	 * and the password and payment steps read and write this same object.
	 */
	public PayOrderParams orderParams;
	/**
	 * Created anew by each startPay call; both callbacks read the error code and payment response
	 * from the current instance.
	 */
	public Pay payTask;
	private PasswordFragment passwordFragment;

	/**
	 * Set when either callback succeeds; it stops finish from reporting a cancel and keeps the pay
	 * button disabled after dialogs close.
	 */
	private boolean orderPaid;

	private String merchantOrderId;

	private String transStatus;

	private String transMessage;

	/**
	 * True from launching the deposit flow until the next onResume, so a finish in that window
	 * sends no cancel result and keeps the pending order cached.
	 */
	private boolean depositStarted;

	/**
	 * Key of the QueryListener that gets the result; copied into the SDK cache so a later launch
	 * without order data reuses it.
	 */
	private long callbackId;

	/**
	 * Wallet balance text from onVerified; empty shows as -.-- and counts as enough in startPay.
	 */
	private String balance;

	private TextView itemDescText;

	private TextView payToText;

	private TextView orderSerialText;

	private TextView amountText;

	private View payButton;

	private IconDialog iconDialog;

	private LoadingDialog loadingDialog;

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent makes later getIntent calls see this new launch rather than the first one.
		setIntent(intent);
		Bundle data = getIntent().getBundleExtra("ORDER_DATA_IN_JSON");

		if (data != null) {
			callbackId = data.getLong("PAY_CALLBACK_ID");
			QpSdk.getInstance().getCache().put("PayService.PAY_CALLBACK_ID", callbackId);
		} else {
			callbackId = (Long) QpSdk.getInstance().getCache().get("PayService.PAY_CALLBACK_ID");
		}

		// With no listener registered under the id there is nobody to report to, so the main
		// screen is brought up with CLEAR_TOP and this screen closes instead of loading the order.
		if (!QueryListenerRegistry.isRegistered(callbackId)) {
			Intent main = new Intent();
			main.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			main.setClass(this, YouniActivity.class);
			startActivity(main);
			finish();
		} else {
			loadOrder(data);
		}
		verifyIdentity();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 校验会员身份
		verifyIdentity();

		setContentView(R.layout.sdk_order_detail);

		payButton = findViewById(R.id.btn_go_pay);
		itemDescText = (TextView) findViewById(R.id.item_desc);
		payToText = (TextView) findViewById(R.id.pay_to_text);
		orderSerialText = (TextView) findViewById(R.id.order_serial_text);
		amountText = (TextView) findViewById(R.id.amount_text);

		findViewById(R.id.sdk_title_close_btn).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		Intent intent = getIntent();
		Bundle data = intent.getBundleExtra("ORDER_DATA_IN_JSON");

		if (data != null) {
			callbackId = data.getLong("PAY_CALLBACK_ID");
			QpSdk.getInstance().getCache().put("PayService.PAY_CALLBACK_ID", callbackId);
		} else {
			callbackId = (Long) QpSdk.getInstance().getCache().get("PayService.PAY_CALLBACK_ID");
		}

		// The views are bound above, so loadOrder can fill them.
		loadOrder(data);
	}

	private void loadOrder(Bundle data) {

		// Reset on each load, so a newly delivered order starts as unpaid.
		orderPaid = false;

		if (data != null) {
			orderParams = (PayOrderParams) data.getSerializable("PAY_PARAMS");
		}

		// A cached pending order overrides the intent's order, so returning after a deposit
		// resumes the order that startPay put aside.
		PayOrderParams cacheParams = (PayOrderParams) QpSdk.getInstance().getCache().get("PENDING_ORDER");

		if (cacheParams != null) {
			orderParams = cacheParams;
		}

		if (orderParams != null) {
			merchantOrderId = orderParams.masOrderId;
			payToText.setText(TextUtils.isEmpty(orderParams.customerName) ? "测试商家" : orderParams.customerName);
			itemDescText.setText(TextUtils.isEmpty(orderParams.productName) ? "测试商品描述" : orderParams.productName);
			orderSerialText.setText(orderParams.billNo);
			amountText.setText(orderParams.amount);

			// 恢复
			payButton.setEnabled(true);
			payButton.setVisibility(View.VISIBLE);
			findViewById(R.id.btn_pay_finish).setVisibility(View.GONE);

			payButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {

					// Disabled at once so a second tap cannot start another payment; dialog
					// dismissal, back navigation or the deposit path enable it again while unpaid.
					payButton.setEnabled(false);
					startPay();
				}
			});

			// For order codes 10002 and 10001, compared ignoring case, the wallet check is skipped
			// and a non-cancelable dialog offers to close the screen or open the deposit flow; any
			// other code goes on to checkWalletStatus.
			if (orderParams.code.equalsIgnoreCase("10002")) {
				showIconDialog(getString(R.string.sdk_order_goto_active), getString(R.string.sdk_order_cancel),
						getString(R.string.sdk_order_deposit), new OnClickListener() {

							@Override
							public void onClick(View v) {
								if (iconDialog != null) {
									iconDialog.dismiss();
								}
								finish();
							}
						}, new OnClickListener() {

							@Override
							public void onClick(View v) {
								if (iconDialog != null) {
									iconDialog.dismiss();
								}
								// The referer class is cached before the deposit flow starts, and
								// depositStarted then keeps finish from reporting a cancel.
								QpSdk.getInstance().getCache().put("QP_INTENT_REFERER", PayActivity.class);
								DepositLauncher launcher = new DepositLauncher(PayActivity.this);
								launcher.loadCards();
								depositStarted = true;
							}
						}, R.drawable.sdk_dialog_error, false);
			} else if (orderParams.code.equalsIgnoreCase("10001")) {
				showIconDialog(getString(R.string.sdk_order_goto_active), getString(R.string.sdk_order_cancel),
						getString(R.string.sdk_order_deposit), new OnClickListener() {

							@Override
							public void onClick(View v) {
								if (iconDialog != null) {
									iconDialog.dismiss();
								}
								finish();
							}
						}, new OnClickListener() {

							@Override
							public void onClick(View v) {
								if (iconDialog != null) {
									iconDialog.dismiss();
								}
								QpSdk.getInstance().getCache().put("QP_INTENT_REFERER", PayActivity.class);
								DepositLauncher launcher = new DepositLauncher(PayActivity.this);
								launcher.loadCards();
								depositStarted = true;
							}
						}, R.drawable.sdk_dialog_error, false);

			} else {
				checkWalletStatus();
			}
		}
	}

	@Override
	protected final void onWalletReady() {
		// 校验会员身份
		verifyIdentity();
	}

	/**
	 * Refreshes the balance line of an open password fragment only once its views exist; otherwise
	 * the stored balance is used the next time buildBalanceText runs.
	 */
	@Override
	protected final void onVerified(String balance) {
		this.balance = balance;
		if (passwordFragment != null && passwordFragment.viewCreated) {
			PasswordFragment f = passwordFragment;
			f.bizHintLine2.setText(buildBalanceText());
		}
	}

	/**
	 * Only the amount is colored: for balance 25.30 the label gives start 5, the amount ends at
	 * 10, and the 元 appended before setSpan stays plain.
	 */
	private SpannableStringBuilder buildBalanceText() {
		SpannableStringBuilder str = new SpannableStringBuilder();
		str.append("钱包余额:");
		int start = str.length();
		str.append(TextUtils.isEmpty(balance) ? "-.--" : balance);
		int end = str.length();
		str.append("元");
		str.setSpan(new ForegroundColorSpan(AppContext.getInstance().getResources().getColor(R.color.rw_orange_amount_label)), start, end,
				Spanned.SPAN_INCLUSIVE_INCLUSIVE);
		return str;
	}

	/**
	 * For password orders the left button re-runs verifyIdentity to refresh the balance; otherwise
	 * it retries startPay. The right button opens the deposit flow. Of all the dialogs shown here,
	 * only this one is cancelable.
	 */
	private void showDepositDialog() {

		SpannableStringBuilder str = new SpannableStringBuilder();
		str.append(getString(R.string.sdk_order_goto_deposit));
		str.append("\n当前余额:");
		int start = str.length();
		str.append(TextUtils.isEmpty(balance) ? "-.--" : balance);
		int end = str.length();
		str.append("元");
		str.setSpan(new ForegroundColorSpan(AppContext.getInstance().getResources().getColor(R.color.rw_orange_amount_label)), start, end,
				Spanned.SPAN_INCLUSIVE_INCLUSIVE);

		showIconDialog(str, orderParams.needPwd ? getString(R.string.sdk_order_refresh) : getString(R.string.sdk_order_retry),
				getString(R.string.sdk_order_deposit), new OnClickListener() {

					@Override
					public void onClick(View v) {
						if (iconDialog != null) {
							iconDialog.dismiss();
						}
						if (orderParams.needPwd) {
							verifyIdentity(); // 刷新余额
						} else {
							startPay();
						}
					}
				}, new OnClickListener() {

					@Override
					public void onClick(View v) {
						if (iconDialog != null) {
							iconDialog.dismiss();
						}
						QpSdk.getInstance().getCache().put("QP_INTENT_REFERER", PayActivity.class);
						DepositLauncher launcher = new DepositLauncher(PayActivity.this);
						launcher.loadCards();
						depositStarted = true;
					}
				}, R.drawable.sdk_dialog_error, true);
	}

	/**
	 * Codes that send startPay and both failure callbacks to the deposit dialog.
	 */
	private static boolean isInsufficientBalanceCode(String code) {
		return "01005".equals(code) || "1005".equals(code);
	}

	private void showPasswordDialog() {

		// The fragment gets a fresh CallbackRegistry id for passwordCallback, through which its
		// submission results come back here.
		long cbid = CallbackRegistry.register(passwordCallback);

		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

		String title = QpSettingActivity.title;

		SpannableStringBuilder str = new SpannableStringBuilder();

		// The color span ends at length minus 2, leaving out the trailing " 元"; for amount 10.00
		// only "10.00" is colored.
		str.append("向 ").append(orderParams.customerName).append(" 支付 ");
		int start = str.length();
		str.append(orderParams.amount);
		str.append(" 元");
		str.setSpan(new ForegroundColorSpan(AppContext.getInstance().getResources().getColor(R.color.rw_orange_amount_label)), start,
				str.length() - 2, Spanned.SPAN_INCLUSIVE_INCLUSIVE);

		passwordFragment = PasswordFragment.newSdkOrderInstance("确认支付", title, true, str, buildBalanceText(), orderParams, cbid);

		// The fragment gets the current Pay instance, the same one both callbacks read results
		// from.
		passwordFragment.pay = payTask;

		// Added over the whole content area and pushed on the back stack, so back navigation
		// removes it and shows the order again.
		ft.add(android.R.id.content, passwordFragment, "com.quararex.qp.v3.views.PasswordFragment");

		passwordFragment.setKeepHistory(true);
		ft.addToBackStack(passwordFragment.getBackStackName());
		ft.commit();
	}

	@Override
	public void finish() {
		super.finish();
		// Leaving without payment or a running deposit reports status 02 with a cancel message and
		// drops the cached order, so the next launch starts from the intent's order.
		if ((!orderPaid) && !depositStarted) {
			transStatus = "02";
			transMessage = "用户已取消";
			notifyPayResult();
			QpSdk.getInstance().getCache().remove("PENDING_ORDER");
		}

		if (!depositStarted) {
			depositStarted = false;
		}

		// When the order names a source package, its first launcher activity starts in a new task;
		// an unknown package or one with no launcher activity is skipped.
		String referer = orderParams.srcAppPkgName;
		// 还有referer ，返回该应用
		if (!TextUtils.isEmpty(referer)) {
			PackageInfo packageinfo = null;
			try {
				packageinfo = getPackageManager().getPackageInfo(referer, 0);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}

			if (packageinfo != null) {
				Intent resolveIntent;

				resolveIntent = new Intent(Intent.ACTION_MAIN, null);
				resolveIntent.addCategory(Intent.CATEGORY_LAUNCHER);
				resolveIntent.setPackage(packageinfo.packageName);

				List<ResolveInfo> resolveinfoList = getPackageManager().queryIntentActivities(resolveIntent, 0);

				ResolveInfo resolveinfo = resolveinfoList.isEmpty() ? null : resolveinfoList.iterator().next();
				if (resolveinfo != null) {
					String packageName = resolveinfo.activityInfo.packageName;
					String className = resolveinfo.activityInfo.name;
					Intent intent = new Intent(Intent.ACTION_MAIN);
					intent.addCategory(Intent.CATEGORY_LAUNCHER);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.setComponent(new ComponentName(packageName, className));
					startActivity(intent);

				}
			}

		}
	}

	// 需要密码时在本地判断余额：余额足够则输入密码支付，否则提示充值
	private void startPay() {
		payTask = new Pay(this);

		// Orders without a password are billed at once, with results arriving in payCallback.
		if (!orderParams.needPwd) {
			payTask.payBill(payCallback, orderParams);
		} else {
			boolean enoughBalance;

			if (!TextUtils.isEmpty(balance)) {
				try {
					// Balance counts as enough when it is at least the amount.
					// For example, 10.00 against 10.00 goes on to the password dialog.
					enoughBalance = new BigDecimal(balance).compareTo(new BigDecimal(orderParams.amount)) >= 0;
				} catch (Exception e) {
					// An amount or balance that does not parse counts as enough, so the password
					// dialog still opens.
					enoughBalance = true;
				}
			} else {
				enoughBalance = true;
			}

			// The order's code can force the deposit path even with enough balance. Caching the
			// order as PENDING_ORDER lets it survive a deposit trip, and the re-enabled button
			// allows a retry.
			if (!isInsufficientBalanceCode(orderParams.code) && enoughBalance) {
				showPasswordDialog();
			} else {
				QpSdk.getInstance().getCache().put("PENDING_ORDER", orderParams);
				payButton.setEnabled(true);
				showDepositDialog();
			}
		}
	}

	private void notifyPayResult() {
		// The listener is fetched through unregister; if none is found for callbackId, nothing is
		// sent.
		QueryListener listener = QueryListenerRegistry.unregister(callbackId);
		if (listener != null) {
			// The result is hand-built JSON, so quotes and backslashes in values are escaped.
			listener.onQueryResult(" {\"transNo\":\"" + jsonEscape(merchantOrderId) + "\",\"transStatus\":\"" + jsonEscape(transStatus) + "\",\"msg\":\"" + jsonEscape(transMessage)
					+ "\"}", callbackId);
		}
	}

	/**
	 * A quote becomes backslash-quote and a backslash becomes two; null passes through, and
	 * concatenation writes it as the text null.
	 */
	private static String jsonEscape(String s) {
		return s == null ? null : s.replace("\\", "\\\\").replace("\"", "\\\"");
	}

	@Override
	public final void onPasswordModified() {

	}

	@Override
	public final void onPasswordSubmitted(String payPassword) {
		// The password is stored on the shared orderParams before a password fragment is shown
		// again under the loading dialog.
		orderParams.payPwd = payPassword;
		// 保护界面
		showLoading();
		showPasswordDialog();
	}

	@Override
	public final void showManualVerifyFailed() {

	}

	/**
	 * Handles results of the direct payBill call made for orders without a password.
	 */
	ApiListener payCallback = new ApiListener() {
		@Override
		public final void onStart() {
			super.onStart();
			showLoading();
		}

		@Override
		public final void onFailure() {
			super.onFailure();
			// An empty error code only toasts the message; insufficient-balance codes open the
			// deposit dialog; 20011 runs the success path; anything else offers a retry through
			// startPay or finishing.
			if (TextUtils.isEmpty(payTask.mApiRespErrorCode.getCode())) {
				Toast.makeText(PayActivity.this, payTask.mApiRespErrorCode.getMessage(), Toast.LENGTH_SHORT).show();
			} else if (isInsufficientBalanceCode(payTask.mApiRespErrorCode.getCode())) {
				showDepositDialog();
			} else if (payTask.mApiRespErrorCode.getCode().equalsIgnoreCase("20011")) {
				// 转为成功，直接执行成功流程
				onSuccess();
			} else {
				showIconDialog(payTask.mApiRespErrorCode.getMessage(), getString(R.string.sdk_order_retry), getString(R.string.sdk_order_finish),
						new OnClickListener() {

							@Override
							public void onClick(View v) {
								if (iconDialog != null) {
									iconDialog.dismiss();
								}
								startPay();
							}
						}, new OnClickListener() {

							@Override
							public void onClick(View v) {
								if (iconDialog != null) {
									iconDialog.dismiss();
								}
								finish();
							}
						}, R.drawable.sdk_dialog_error, false);
			}
		}

		@Override
		public final void onSuccess() {
			super.onSuccess();
			// The pending order is dropped and orderPaid blocks the cancel report in finish;
			// status 01 with the server's return message goes out before the success dialog
			// appears.
			QpSdk.getInstance().getCache().remove("PENDING_ORDER");
			orderPaid = true;
			transStatus = "01";
			transMessage = payTask.payResp.payResult.returnMessage;

			notifyPayResult();

			showIconDialog(getString(R.string.sdk_pay_success), getString(R.string.sdk_pay_btn_detail), getString(R.string.sdk_order_finish), new OnClickListener() {

				@Override
				public void onClick(View v) {
					if (iconDialog != null) {
						iconDialog.dismiss();
					}
				}
			}, new OnClickListener() {

				@Override
				public void onClick(View v) {
					if (iconDialog != null) {
						iconDialog.dismiss();
					}
					finish();
				}
			}, R.drawable.sdk_dialog_pay_ok, false);
		}

		@Override
		public final void onFinish() {
			super.onFinish();

			// A paid order swaps the pay button for the finish button; the loading dialog from
			// onStart is closed either way.
			if (orderPaid) {
				payButton.setEnabled(false);
				payButton.setVisibility(View.GONE);
				findViewById(R.id.btn_pay_finish).setVisibility(View.VISIBLE);
			}

			hideLoading();

		}
	};

	/**
	 * Handles results of payments made from the password fragment, following the same code order
	 * as payCallback.
	 */
	ApiListener passwordCallback = new ApiListener() {
		@Override
		public final void onStart() {
			super.onStart();
			showLoading();
		}

		@Override
		public final void onFailure() {
			super.onFailure();
			if (TextUtils.isEmpty(payTask.mApiRespErrorCode.getCode())) {

				if (passwordFragment != null) {
					CharSequence msg = payTask.mApiRespErrorCode.getMessage();
					passwordFragment.showMessage(msg);
					// A fresh registry id is handed to the fragment so its next submission reports
					// to this callback again.
					long cbid = CallbackRegistry.register(passwordCallback);
					passwordFragment.callbackId = cbid;
				}
			} else if (isInsufficientBalanceCode(payTask.mApiRespErrorCode.getCode())) {
				long cbid = CallbackRegistry.register(passwordCallback);
				passwordFragment.callbackId = cbid;

				showDepositDialog();
			} else if (payTask.mApiRespErrorCode.getCode().equalsIgnoreCase("20011")) {
				// 转为成功，直接执行成功流程
				onSuccess();
			} else {
				showIconDialog(payTask.mApiRespErrorCode.getMessage(), getString(R.string.sdk_order_retry), getString(R.string.sdk_order_finish),
						new OnClickListener() {

							@Override
							public void onClick(View v) {
								if (iconDialog != null) {
									iconDialog.dismiss();
								}
								// A retry pays again through the fragment's presenter with the
								// order cached as PENDING_ORDER and a new callback id.
								long cbid = CallbackRegistry.register(passwordCallback);
								passwordFragment.presenter.payWithSdk(payTask, (PayOrderParams) QpSdk.getInstance().getCache().get("PENDING_ORDER"), cbid);
							}
						}, new OnClickListener() {

							@Override
							public void onClick(View v) {
								if (iconDialog != null) {
									iconDialog.dismiss();
								}
								finish();
							}
						}, R.drawable.sdk_dialog_error, false);
			}
		}

		@Override
		public final void onSuccess() {
			super.onSuccess();
			QpSdk.getInstance().getCache().remove("PENDING_ORDER");
			orderPaid = true;
			transStatus = "01";
			transMessage = payTask.payResp.payResult.returnMessage;

			notifyPayResult();

			showIconDialog(getString(R.string.sdk_pay_success), getString(R.string.sdk_pay_btn_detail), getString(R.string.sdk_order_finish), new OnClickListener() {

				@Override
				public void onClick(View v) {
					if (iconDialog != null) {
						iconDialog.dismiss();
					}
					// Besides closing the dialog, the left button calls goBack on the password
					// fragment.
					passwordFragment.goBack();
				}
			}, new OnClickListener() {

				@Override
				public void onClick(View v) {
					if (iconDialog != null) {
						iconDialog.dismiss();
					}
					finish();
				}
			}, R.drawable.sdk_dialog_pay_ok, false);
		}

		@Override
		public final void onFinish() {
			super.onFinish();

			if (orderPaid) {
				payButton.setEnabled(false);
				payButton.setVisibility(View.GONE);
				findViewById(R.id.btn_pay_finish).setVisibility(View.VISIBLE);
			}

			hideLoading();

		}
	};

	/**
	 * Each call replaces iconDialog with a new instance, so dismiss calls in click handlers act on
	 * the latest dialog. Positive text and listener go on the left button, negative on the right,
	 * and every dialog shares dismissListener.
	 */
	protected final void showIconDialog(CharSequence bizMessage, String positiveBtnText, String negativeBtnText, OnClickListener positiveListener,
			OnClickListener negativeListener, int iconResId, boolean cancelable) {
		FragmentManager manager = getSupportFragmentManager();
		iconDialog = IconDialog.newInstance(iconResId, bizMessage, positiveBtnText, negativeBtnText);
		iconDialog.setLeftClickListener(positiveListener);
		iconDialog.setRightClickListener(negativeListener);
		iconDialog.setCancelable(cancelable);
		iconDialog.setDismissListener(dismissListener);
		FragmentTransaction ft = manager.beginTransaction();

		iconDialog.show(ft, IconDialog.class.getName());
	}

	@Override
	public void onBackClick(View v) {
		super.onBackClick(v);
		// Unless the order is paid, back navigation re-enables the pay button that a tap disabled.
		if (!orderPaid) {
			payButton.setEnabled(true);
		}
	}

	private void showLoading() {
		// One LoadingDialog is reused while it exists, and calling this while it shows does
		// nothing; hideLoading drops it, so the next call builds a new one.
		if (loadingDialog == null || (!loadingDialog.isShowing())) {
			if (loadingDialog == null) {
				loadingDialog = new LoadingDialog(PayActivity.this);
			}
			loadingDialog.setCancelable(false);
			loadingDialog.show();
		}
	}

	public final void hideLoading() {
		if (loadingDialog != null && loadingDialog.isShowing()) {
			loadingDialog.dismiss();
			loadingDialog = null;
		}
	}

	/**
	 * Runs when any dialog from showIconDialog closes, undoing the pay button disable unless the
	 * order is paid.
	 */
	BaseCallback dismissListener = new BaseCallback() {
		@Override
		public final void onEvent() {
			super.onEvent();
			if (!orderPaid) {
				payButton.setEnabled(true);
			}
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
		// Returning to this screen, including from the deposit flow, clears depositStarted so a
		// later finish reports a cancel again.
		depositStarted = false;
	}
}
