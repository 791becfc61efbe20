/*
 * Collects a payment amount for the payee passed in the "order_param" ReceiptRecord argument and
 * drives the payment through requests on the F2fTransferApi held in payOrder. Confirm starts a
 * transfer with a TransferListener. On its success the payment runs either through a password
 * screen created by payHost, reporting to orderCallback through a CallbackRegistry id, or directly
 * through payFaceToFace with payCallback. Either success reports the bill with a
 * ReportBillListener, which hands the result to payHost. The package-private fields are shared
 * with those listener classes, which read and replace them between requests.
 */
package com.quararex.qp.modules.f2f;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.quararex.qp.QpLogger;
import com.quararex.qp.QpSdk;
import com.quararex.qp.SendMoneyHelper;
import com.quararex.qp.api.ApiListener;
import com.quararex.qp.api.spread.params.PresentationType;
import com.quararex.qp.api.transfer.F2fTransferApi;
import com.quararex.qp.api3.DeviceInfo;
import com.quararex.qp.facepay.view.DashLineStyler;
import com.quararex.qp.modules.commons.v2.BaseFragment;
import com.quararex.qp.modules.f2f.model.ReceiptDetail;
import com.quararex.qp.modules.f2f.model.ReceiptDetailBuilder;
import com.quararex.qp.modules.f2f.model.ReceiptRecord;
import com.quararex.qp.v2.model.ContentType;
import com.quararex.qp.v3.CallbackRegistry;
import com.quararex.qp.v3.PayPasswordBridge;
import com.quararex.qp.v3.views.PasswordFragment;
import com.quararex.youni.PreferencesHelper;
import com.quararex.youni.R;
import com.quararex.youni.main.MainActivityState;

import java.math.BigDecimal;

public class F2fConfirmFragment extends BaseFragment implements TextWatcher {

	/**
	 * Assigned each time payHost creates a password screen; the listeners hand it callback ids and
	 * pop it after reporting.
	 */
	PasswordFragment passwordFragment;

	// record
	ReceiptRecord orderParam;

	// api
	F2fTransferApi payOrder;

	/**
	 * Request built in onCreateView. userId is the current user's mobile number and nickname is
	 * the payee's phone, so equal values mean paying oneself.
	 */
	ReceiptDetail payParams;

	private static F2fConfirmFragment instance;

	private PersonView personView;
	private EditText amountInput;

	private View confirmButton;

	/**
	 * Set in onAttach only when the host is an F2fDopayActivity; it creates password screens and
	 * shows the result.
	 */
	PayCallback payHost;

	/**
	 * Receives the outcome of the password-protected payment. It is registered in CallbackRegistry
	 * and found again through the id given to the password screen.
	 */
	ApiListener orderCallback = new ApiListener() {

		@Override
		public void onStart() {
			super.onStart();
			// Cleared so that a later failure reads the code set by this request, not by an
			// earlier one.
			payOrder.mApiRespErrorCode = null;

			showLoading("请稍候", false);
		}

		@Override
		public void onFinish() {
			super.onFinish();
		}

		@Override
		public void onSuccess() {
			super.onSuccess();

			hideLoading();

			// The transfer's bill number is stored as the order remark, which ReportBillListener
			// later passes on as the order id shown on the result screen.
			payOrder.order.remark = payOrder.transferResult.billNo;
			payOrder.reportBill(payOrder.order, new ReportBillListener(F2fConfirmFragment.this));
		}

		@Override
		public void onFailure() {
			super.onFailure();

			hideLoading();

			// Registers this listener again and gives the new id to the password screen, so a
			// retry made there still reports here.
			final long callbackId = CallbackRegistry.register(orderCallback);
			passwordFragment.callbackId = callbackId;

			// Chooses by error code. With no code, the message is shown on the password screen.
			// 01005 or 1005 shows the insufficient-balance dialog. 20011 takes the success path
			// and reports the bill. Any other code offers a retry that pays the same order again
			// with the same callback id.
			if (TextUtils.isEmpty(payOrder.mApiRespErrorCode.getCode())) {
				if (passwordFragment != null) {
					passwordFragment.showMessage(payOrder.mApiRespErrorCode.getMessage());
				}
			} else if ("01005".equals(payOrder.mApiRespErrorCode.getCode()) || "1005".equals(payOrder.mApiRespErrorCode.getCode())) {
				showInsufficientBalance();
			} else if (payOrder.mApiRespErrorCode.getCode().equalsIgnoreCase("20011")) {
				onSuccess();
			} else {
				showConfirmDialog(payOrder.mApiRespErrorCode.toString(), getString(R.string.sdk_order_retry), getString(R.string.sdk_order_finish),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface paramDialogInterface, int paramInt) {
								dismissConfirmDialog();
								PayPasswordBridge presenter = passwordFragment.presenter;
								PayPasswordBridge.payWithF2f(payOrder, payOrder.order, callbackId);
							}
						}, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface paramDialogInterface, int paramInt) {
								dismissConfirmDialog();
							}
						}, false);
			}
		}
	};

	/**
	 * Receives the outcome of the direct payFaceToFace payment used when DeviceInfo.isNeedPwdPay()
	 * is false.
	 */
	ApiListener payCallback = new ApiListener() {

		@Override
		public void onStart() {
			super.onStart();
			payOrder.mApiRespErrorCode = null;

			showLoading("请稍候", false);
		}

		@Override
		public void onFinish() {
			super.onFinish();
		}

		@Override
		public void onSuccess() {
			super.onSuccess();

			hideLoading();

			payOrder.order.remark = payOrder.transferResult.billNo;
			payOrder.reportBill(payOrder.order, new ReportBillListener(F2fConfirmFragment.this));
		}

		@Override
		public void onFailure() {
			super.onFailure();

			hideLoading();

			// Code 19988 switches to the password flow: the error is cleared and a password screen
			// is opened that reports to orderCallback.
			if (payOrder.mApiRespErrorCode.getCode().equals("19988")) {
				payOrder.mApiRespErrorCode = null;

				long callbackID = CallbackRegistry.register(orderCallback);
				passwordFragment = payHost.createPasswordFragment(payOrder, callbackID);
			} else {
				showConfirmDialog(payOrder.mApiRespErrorCode.getMessage(), getString(R.string.sdk_order_retry), getString(R.string.sdk_order_finish),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface paramDialogInterface, int paramInt) {
								dismissConfirmDialog();

								// The cached balance defaults to "-1", and any negative value
								// skips the check. Otherwise compareTo != -1 means balance >=
								// amount, so a balance of 50.00 against an amount of 80 shows the
								// insufficient-balance dialog. A parse failure is only logged and
								// payment goes ahead.
								try {
									String balance = PreferencesHelper.getUiPreferences(QpSdk.getContext())
											.getString("PREF_KEY_DAY_QP_BALANCE", "-1");

									BigDecimal qpBalance = new BigDecimal(balance);
									if (qpBalance.compareTo(BigDecimal.ZERO) != -1) {
										boolean balanceEnough = qpBalance.compareTo(new BigDecimal(payOrder.order.amount)) != -1;
										if (!balanceEnough) {
											showInsufficientBalance();
											return;
										}
									}
								} catch (Exception ex) {
									QpLogger.writeLog(ex.getMessage());
								}

								// Same choice as TransferListener.onSuccess: a password screen
								// when the device requires one, otherwise a direct face-to-face
								// payment.
								if (DeviceInfo.isNeedPwdPay()) {
									long callbackID = CallbackRegistry.register(orderCallback);
									passwordFragment = payHost.createPasswordFragment(payOrder, callbackID);
								} else {
									payOrder.payFaceToFace(getActivity(), payOrder.order, payCallback);
								}
							}
						}, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface paramDialogInterface, int paramInt) {
								dismissConfirmDialog();
							}
						}, false);
			}
		}
	};

	/**
	 * Each call also stores the newest fragment in the static field.
	 */
	public static F2fConfirmFragment newInstance() {
		instance = new F2fConfirmFragment();
		return instance;
	}

	public View onCreateView(LayoutInflater paramLayoutInflater, ViewGroup paramViewGroup, Bundle paramBundle) {
		final View localView = paramLayoutInflater.inflate(R.layout.f2f_confirm_layout, paramViewGroup, false);

		setTitleText(localView, "正在付款");

		// The confirm button is found and wired only when the arguments carry a record.
		if (getArguments() != null && getArguments().getSerializable("order_param") != null) {
			orderParam = (ReceiptRecord) getArguments().getSerializable("order_param");

			if (orderParam != null) {
				payParams = new ReceiptDetailBuilder().setUserId(SendMoneyHelper.getSelfMobileNumber()).setNickname(orderParam.phone)
						.setContact(ContentType.F2F).setType(orderParam.type).setSpreadInfo(PresentationType.PRESENTATION_IN_CASH).build();

				confirmButton = localView.findViewById(R.id.f2f_confirm_btn);
				// Starts disabled; afterTextChanged enables it once the amount parses to more than
				// zero.
				confirmButton.setEnabled(false);
				confirmButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View paramView) {
						if (TextUtils.isEmpty(amountInput.getText())) {
							Toast.makeText(getActivity(), "请输入付款金额", Toast.LENGTH_SHORT).show();
						} else {
							BigDecimal amount = new BigDecimal(String.valueOf(amountInput.getText()));
							// Rejects zero or negative amounts before any request is sent.
							if (amount.compareTo(BigDecimal.ZERO) <= 0) {
								Toast.makeText(getActivity(), "付款金额必须大于0", Toast.LENGTH_SHORT).show();
								return;
							}
							// The raw input text, not the parsed BigDecimal, becomes the request
							// amount.
							payParams.amount = String.valueOf(amountInput.getText());
							// Refuses a payment to oneself, where the user's own number equals the
							// payee's phone.
							if (payParams.userId.equals(payParams.nickname)) {
								Toast.makeText(getActivity(), getString(R.string.facepay_select_contact_warning), Toast.LENGTH_SHORT).show();
								return;
							} else {
								// A fresh F2fTransferApi for each attempt, so no result or error
								// code from an earlier try carries over; the listeners reach it
								// through payOrder.
								payOrder = new F2fTransferApi();
								TransferListener o = new TransferListener(F2fConfirmFragment.this);
								payOrder.transfer(payParams, o);
							}
						}
					}
				});
			}

		}

		DashLineStyler.style(localView.findViewById(R.id.f2f_dash_line));

		personView = (PersonView) localView.findViewById(R.id.info_layout);

		amountInput = (EditText) localView.findViewById(R.id.f2f_amount);
		amountInput.addTextChangedListener(F2fConfirmFragment.this);

		return localView;
	}

	@Override
	public void onViewCreated(View paramView, Bundle paramBundle) {
		super.onViewCreated(paramView, paramBundle);
		// orderParam was read from the arguments in onCreateView, which runs before this.
		personView.bindPerson(orderParam);
	}

	@Override
	public void beforeTextChanged(CharSequence paramCharSequence, int paramInt1, int paramInt2, int paramInt3) {
	}

	@Override
	public void onTextChanged(CharSequence paramCharSequence, int paramInt1, int paramInt2, int paramInt3) {
	}

	/**
	 * Tidies the amount as it is typed. Each edit of paramEditable here makes the framework call
	 * this method again, so each branch makes at most one edit and the next call checks the
	 * result.
	 */
	@Override
	public void afterTextChanged(Editable paramEditable) {
		if (TextUtils.isEmpty(paramEditable)) {
			confirmButton.setEnabled(false);
		} else {
			int dotIndex = paramEditable.toString().indexOf(".");
			// More than two digits after the dot: for "1.234", dotIndex 1 < 5 - 3, so the last
			// character is dropped, giving "1.23".
			if (dotIndex != -1 && dotIndex < paramEditable.length() - 3) {
				Toast.makeText(getActivity(), R.string.wine_publish_reward_decimal_over_limit, Toast.LENGTH_SHORT).show();
				paramEditable.delete(paramEditable.length() - 1, paramEditable.length());
				return;
			}

			// Leading zeros go one per pass: "05" becomes "5", ".5" becomes "0.5" and "00.5"
			// becomes "0.5". A lone "0" or "0.x" is kept.
			if (dotIndex == -1) {
				if (paramEditable.charAt(0) == '0' && paramEditable.length() > 1) {
					paramEditable.delete(0, 1);
				}
			} else if (dotIndex == 0) {
				paramEditable.insert(0, "0");
			} else if (paramEditable.length() > 1 && paramEditable.charAt(0) == '0' && paramEditable.charAt(1) == '0') {
				paramEditable.delete(0, 1);
			}

			// Text that does not parse leaves the button as it was.
			try {
				BigDecimal amount = new BigDecimal(paramEditable.toString());
				if (amount.compareTo(BigDecimal.ZERO) == 1) {
					confirmButton.setEnabled(true);
				} else {
					confirmButton.setEnabled(false);
				}

			} catch (Exception e) {
			}
		}

	}

	@Override
	public void onAttach(Activity paramActivity) {
		super.onAttach(paramActivity);

		if (paramActivity instanceof F2fDopayActivity) {
			payHost = (F2fDopayActivity) paramActivity;
		}

	}

	/**
	 * Let the host drive this fragment's resume and destroy-view callbacks directly.
	 */
	public final void onLifecycleResume() {
		onResume();
	}

	public final void onLifecycleDestroyView() {
		onDestroyView();

	}

	/**
	 * One-button dialog using the finish label, with no click listeners.
	 */
	final void showInsufficientBalance() {
		showConfirmDialog("余额不足", getString(R.string.sdk_order_finish), null, null, null, true);
	}

	// gives the listener classes of this package access to the inherited dialog helper
	void showRetryDialog(CharSequence message, String retryText, String finishText,
			DialogInterface.OnClickListener retryListener, DialogInterface.OnClickListener finishListener) {
		showConfirmDialog(message, retryText, finishText, retryListener, finishListener, false);
	}
}
