/*
 * Drives a lock-pattern password screen for setting, changing, resetting or confirming a wallet
 * password, including paying SDK and f2f orders. Static factories pack a PasswordStep, per-step
 * hint lists and titles into the arguments Bundle; onCreate unpacks them, onCreateView builds the
 * hint views, and each drawn pattern arrives in onPatternDetected. There the pattern is checked
 * against the first entry and the old password, then submitted through PasswordGateway or
 * PayPasswordBridge, or stored so the screen can advance to its next step. The mutable step
 * counter and firstPassword tie onPatternDetected, advanceStep and goBack together, and
 * keepHistory decides which back stack entries get popped.
 */
package com.quararex.qp.v3.views;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quararex.qp.QpSdk;
import com.quararex.qp.api.ApiListener;
import com.quararex.qp.api.password.PasswordGateway;
import com.quararex.qp.api.sdk.Pay;
import com.quararex.qp.api.sdk.PayOrderParams;
import com.quararex.qp.api.transfer.F2fTransferApi;
import com.quararex.qp.api3.DeviceInfo;
import com.quararex.qp.api3.StringHelper;
import com.quararex.qp.modules.commons.v2.BaseFragment;
import com.quararex.qp.modules.f2f.model.ReceiptDetail;
import com.quararex.qp.modules.home.QpSettingActivity;
import com.quararex.qp.modules.pwd.QpFindPwdActivity;
import com.quararex.qp.v3.ChoiceList;
import com.quararex.qp.v3.PayParams;
import com.quararex.qp.v3.PayParamsBuilder;
import com.quararex.qp.v3.PayPasswordBridge;
import com.quararex.qp.v3.PasswordState;
import com.quararex.qp.v3.widget.lockPattern.LockPatternView;
import android.graphics.Point;
import com.quararex.qp.widget.LoadingDialog;
import com.quararex.youni.R;
import com.quararex.youni.utils.AccountUtils;
import com.quararex.youni.utils.DebugLog;
import com.quararex.youni.wine.dialog.WineAlertDialog;

import java.util.List;

/**
 * Receives patterns from its LockPatternView and reports results to the host activity through
 * PasswordFragmentListener and the presenter.
 */
public class PasswordFragment extends BaseFragment implements LockPatternView.PatternListener {
	/**
	 * Encoded pattern from the first step of a two-step flow; the second drawing must equal it,
	 * and goBack clears it on returning to step 1.
	 */
	private String firstPassword;
	protected LinearLayout bizHintsLayout;
	public LinearLayout actionHintsLayout;
	protected LinearLayout otherMentionLayout;
	private LockPatternView lockPatternView;

	/**
	 * oldPassword comes from the arguments; it is sent with changePassword, and a new pattern
	 * equal to it is rejected.
	 */
	public String oldPassword, title;
	private String originalTitle;
	/**
	 * Bundle keys shared by buildArguments, which writes them, and onCreate, which reads them
	 * back.
	 */
	public static String titleKey = "title_key", originalTitleKey = "original_title_key",
			oldPasswordKey = "old_password_key", procedureInfoKey = "procedure_info_key",
			needExtraTitleBarKey = "need_extra_title_bar";
	public PasswordGateway payClient;
	public Pay pay;
	public F2fTransferApi f2fClient;
	/**
	 * keepHistory picks the back stack name and the goBack branch; centerAligned is only read in
	 * onCreateView.
	 */
	private boolean keepHistory, centerAligned;
	private boolean needExtraTitleBar;
	/**
	 * One-based step counter, so the hint for the current step is flow.options[step - 1].
	 */
	private int step = 1;

	public PasswordFragmentListener listener;
	public PayPasswordBridge presenter;
	/**
	 * Compared with the CALLBACK_ID argument when paying, and the larger of the two is used.
	 */
	public long callbackId = 0L;

	/**
	 * Set in onCreate from the arguments; onCreateView and onPatternDetected both read its state
	 * and options, so onCreate has to run first.
	 */
	public PasswordState flow;
	/**
	 * Set at the end of onCreateView, even when inflation returned null.
	 */
	public boolean viewCreated;

	// Top hints
	public TextView bizHintLine1, bizHintLine2;
	public CharSequence bizLine1, bizLine2;
	public static String bizLine1Key = "bizLine1_key", bizLine2Key = "bizLine2_key";
	/**
	 * When true, the second business hint is centered; read only in onCreateView.
	 */
	public boolean centerBizHintLine2;

	// SetUp First layer's texts
	public TextView actionHintLine1;
	private TextView actionHintLine2;

	/**
	 * The host activity must implement this; onAttach casts the activity to it.
	 */
	public interface PasswordFragmentListener {
		void onPasswordSubmitted(String password);

		void showManualVerifyFailed();

		void onPasswordModified();
	}

	public PasswordFragment() {
	}

	// ====================HERE IS THE UI=======================
	public final void setCentered(boolean centered) {
		// Takes effect only if called before onCreateView, which is the only reader of
		// centerAligned.
		centerAligned = centered;
	}

	// ====================HERE IS THE LOGIC====================
	@Override
	public final void onPatternDetected(List<Point> pattern) {
		// The builder packs the new pattern into appId, the first entry into extra and the old
		// password into orderNo, so the checks below compare these three.
		final String encoded = DeviceInfo.encodePattern(pattern);
		final PayParams params = new PayParamsBuilder().setAppId(encoded).setExtra(firstPassword)
				.setOrderNo(oldPassword).build();

		ChoiceList currentImportant = null;
		Context context = this.getActivity();
		// Checks run in order: blank or fewer than 10 characters, then a mismatch with the first
		// entry, then equality with the old password. On step 1 firstPassword is null, so the
		// mismatch check is skipped; drawing A then B gives extra A and appId B, which reports the
		// mismatch.
		if (!StringHelper.isNotBlank(params.appId) || params.appId.length() < 10) {
			currentImportant = ChoiceList.newMultiple(context.getString(R.string.qp_pay_pwd_format_error),
					null);
		} else if (params.extra != null && !params.extra.equals(params.appId)) {
			currentImportant = ChoiceList.newMultiple(context.getString(R.string.qp_pay_pwd_no_equal),
					null);
		} else if (params.orderNo != null && params.orderNo.equals(params.appId)) {
			currentImportant = ChoiceList.newMultiple(context.getString(R.string.qp_pay_pwd_the_same),
					null);
		}

		// Returning here leaves step and firstPassword unchanged, so the user simply redraws the
		// same step.
		if (currentImportant != null) {
			showChoices(currentImportant);
			return;
		}

		// An empty plain list clears any earlier error text before the pattern is handled.
		showChoices(ChoiceList.newPlain(null, null));

		if (PasswordStep.auth_pwd == flow.state) {
			presenter.submit(encoded, payClient);
		} else if (PasswordStep.sdk_order_auth_pwd == flow.state) {
			// The order parameters from the arguments are modified in place with the pattern and
			// cached under PENDING_ORDER before the presenter pays.
			PayOrderParams payParams = (PayOrderParams) getArguments().getSerializable("sdk_pay_params");
			payParams.payPwd = encoded;
			QpSdk.getInstance().getCache().put("PENDING_ORDER", payParams);

			// Uses the larger id: a field of 0 and an argument of 42 give 42, while a field set
			// later to 50 wins over 42.
			presenter.payWithSdk(pay, payParams, callbackId > getArguments().getLong("CALLBACK_ID") ? callbackId
					: getArguments().getLong("CALLBACK_ID"));
		} else if (PasswordStep.f2f_order_auth_pwd == flow.state) {
			ReceiptDetail payParams = (ReceiptDetail) getArguments().getSerializable("f2f_pay_params");
			// Same path as the SDK order, but the pattern is written into the ReceiptDetail's
			// payTime field.
			payParams.payTime = encoded;
			QpSdk.getInstance().getCache().put("PENDING_ORDER", payParams);

			presenter.payWithF2f(f2fClient, payParams, callbackId > getArguments().getLong("CALLBACK_ID") ? callbackId
					: getArguments().getLong("CALLBACK_ID"));
		} else if (PasswordStep.update_pwd == flow.state) {
			// Until step reaches flow.getCode(), the pattern is only stored and the next hint
			// shown; once it does, the new pattern and oldPassword go to changePassword.
			if (step >= flow.getCode()) {
				// The loading dialog brackets the request; success notifies the listener and pops
				// the screen, failure shows the result from payClient.
				payClient.changePassword(encoded, oldPassword, new ApiListener() {
					@Override
					public void onStart() {
						showLoading();
					}

					@Override
					public void onSuccess() {
						listener.onPasswordModified();
						popToStart();
					}

					@Override
					public void onFailure() {
						showErrorDialog();
					}

					@Override
					public void onFinish() {
						hideLoading();
					}
				});
			} else {
				firstPassword = encoded;
				advanceStep();
			}
		} else if (PasswordStep.reset_pwd == flow.state) {
			if (step >= flow.getCode()) {
				// The final entry is sent to verifyPwdViaModule; any exception thrown by
				// popToStart after success is logged instead of propagated.
				payClient.verifyPwdViaModule(encoded, new ApiListener() {
					@Override
					public void onStart() {
						showLoading();
					}

					@Override
					public void onSuccess() {
						listener.onPasswordModified();
						try {
							popToStart();
						} catch (Exception e) {
							DebugLog.e();
						}
					}

					@Override
					public void onFailure() {
						showErrorDialog();
					}

					@Override
					public void onFinish() {
						hideLoading();
					}
				});
			} else {
				firstPassword = encoded;
				advanceStep();
			}
		} else if (PasswordStep.set_pwd_welcome == flow.state) {
			if (step >= flow.getCode()) {
				// On the final entry the listener is notified, this fragment's named back stack is
				// popped inclusively, and then the top entry is popped too.
				listener.showManualVerifyFailed();
				getActivity().getSupportFragmentManager().popBackStack(getBackStackName(),
						FragmentManager.POP_BACK_STACK_INCLUSIVE);
				getActivity().getSupportFragmentManager().popBackStack(null, 0);
			} else {
				firstPassword = encoded;
				// The privacy notice is looked up in the activity's view tree and hidden once the
				// first pattern is taken.
				getActivity().findViewById(R.id.pwd_init_privacy_layout).setVisibility(View.INVISIBLE);
				advanceStep();
			}
		}
	}

	/**
	 * Inflates the layout, wires the pattern view, fills the title and hint texts, and shows the
	 * current step's hint.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View inflatedView = inflater.inflate(R.layout.qp_pwd_v3_fragment, container, false);
		if (inflatedView != null) {
			// Setting a listener makes the root clickable, so taps on empty areas are consumed
			// instead of reaching views beneath this fragment.
			inflatedView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
				}
			});

			bizHintsLayout = (LinearLayout) inflatedView.findViewById(R.id.pwd_biz_hints_layout_v3);
			actionHintsLayout = (LinearLayout) inflatedView.findViewById(R.id.pwd_action_hints_layout_v3);
			otherMentionLayout = (LinearLayout) inflatedView.findViewById(R.id.pwd_other_mention_v3);
			lockPatternView = (LockPatternView) inflatedView.findViewById(R.id.qp_c2c_pwd_lock_view);
			lockPatternView.setOnPatternListener(this);
			// With an extra title bar, the title goes into it; otherwise the title, or the state's
			// label when the title is empty, is passed to showMessage.
			if (needExtraTitleBar) {
				View titleBar = inflatedView.findViewById(R.id.qptitlebar);
				titleBar.setVisibility(View.VISIBLE);
				((TextView) titleBar.findViewById(R.id.title)).setText(title);
			} else {
				this.showMessage(TextUtils.isEmpty(title) ? flow.state.getLabel() : title);
			}

			bizHintLine1 = (TextView) inflatedView.findViewById(R.id.pwd_biz_hints_line1);
			bizHintLine2 = (TextView) inflatedView.findViewById(R.id.pwd_biz_hints_line2);
			// An empty business line is hidden with GONE rather than left blank, so it takes no
			// space.
			if (!TextUtils.isEmpty(bizLine1)) {
				bizHintLine1.setText(bizLine1);
				if (centerAligned)
					bizHintLine1.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
			} else {
				bizHintLine1.setVisibility(View.GONE);
			}
			if (!TextUtils.isEmpty(bizLine2)) {
				if (centerBizHintLine2)
					bizHintLine2.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
				bizHintLine2.setText(bizLine2);
			} else {
				bizHintLine2.setVisibility(View.GONE);
			}

			actionHintLine1 = (TextView) inflatedView.findViewById(R.id.pwd_action_hints_line1);
			actionHintLine2 = (TextView) inflatedView.findViewById(R.id.pwd_action_hints_line2);

			// Indexes with the current step, so a recreated view shows the hint for the step
			// already reached.
			showChoices(flow.options[step - 1]);
			// The privacy notice is shown only when setting a first password, and the forgot link
			// is hidden while setting or changing a password.
			if (flow.state == PasswordStep.set_pwd_welcome) {
				inflatedView.findViewById(R.id.pwd_init_privacy_layout).setVisibility(View.VISIBLE);
				inflatedView.findViewById(R.id.pwd_forgot_link).setVisibility(View.INVISIBLE);
			} else if (flow.state == PasswordStep.update_pwd) {
				inflatedView.findViewById(R.id.pwd_init_privacy_layout).setVisibility(View.INVISIBLE);
				inflatedView.findViewById(R.id.pwd_forgot_link).setVisibility(View.INVISIBLE);
			} else {
				inflatedView.findViewById(R.id.pwd_init_privacy_layout).setVisibility(View.INVISIBLE);
				inflatedView.findViewById(R.id.pwd_forgot_link).setVisibility(View.VISIBLE);
			}

			inflatedView.findViewById(R.id.pwd_forgot_link).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					startActivity(new Intent(getActivity(), QpFindPwdActivity.class));
				}
			});
		}
		// Marks that the view exists whether or not inflation produced one.
		viewCreated = true;

		return inflatedView;
	}

	/**
	 * Creates the gateway and presenter at attach time, before onCreate and onCreateView run.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			listener = (PasswordFragmentListener) getActivity();
			payClient = new PasswordGateway(getActivity());
			presenter = new PayPasswordBridge(this, listener);
		} catch (ClassCastException e) {
			// Rethrown with the activity name so the failure shows that the host does not
			// implement the listener interface.
			throw new ClassCastException(activity.toString()
					+ " must implement PasswordFragmentListener");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Expects the Bundle produced by buildArguments; flow is required because later methods
		// index its options.
		super.onCreate(savedInstanceState);

		title = getArguments().getString(titleKey);
		originalTitle = getArguments().getString(originalTitleKey);
		bizLine1 = getArguments().getCharSequence(bizLine1Key);
		bizLine2 = getArguments().getCharSequence(bizLine2Key);
		oldPassword = getArguments().getString(oldPasswordKey);
		flow = (PasswordState) getArguments().getSerializable(procedureInfoKey);
		needExtraTitleBar = getArguments().getBoolean(needExtraTitleBarKey);
	}

	/**
	 * Step back within a kept-history flow, or leave the screen. For example, at step 2 it shows
	 * options[0], moves step to 1 and clears firstPassword; at step 1 it pops the kept-history
	 * stack inclusively, then the top entry, and restores the title. Without keepHistory it pops
	 * back to the kept-history entry and removes the no-history one.
	 */
	public final void goBack() {
		if (keepHistory && step > 1) {
			showChoices(flow.options[step - 1 - 1]);
			if (--step == 1)
				firstPassword = null;
		} else if (keepHistory && step <= 1) {
			if (keepHistory && step == 1) {
				getActivity().getSupportFragmentManager().popBackStack("KEEP_HISTORY_FRAGMENT_STACK",
						FragmentManager.POP_BACK_STACK_INCLUSIVE);
				getActivity().getSupportFragmentManager().popBackStack(null, 0);
				restoreOriginalTitle();
			} else {
				popToStart();
			}
		} else {
			getActivity().getSupportFragmentManager().popBackStack("KEEP_HISTORY_FRAGMENT_STACK", 0);
			getActivity().getSupportFragmentManager().popBackStack("NO_HISTORY_FRAGMENT_STACK",
					FragmentManager.POP_BACK_STACK_INCLUSIVE);
			restoreOriginalTitle();
		}
	}

	/**
	 * The original title is shown through showMessage in the action hint area.
	 */
	private void restoreOriginalTitle() {
		this.showMessage(originalTitle);
	}

	/**
	 * Pre-increments, so step 1 becomes 2 and options[1] is shown; options must hold at least the
	 * new step count.
	 */
	private void advanceStep() {
		showChoices(flow.options[++step - 1]);
	}

	/**
	 * Each list is expected to hold at least two items, since items[1] is read; null items become
	 * empty text.
	 */
	private void showChoices(ChoiceList choices) {
		if (actionHintLine1 != null)
			actionHintLine1.setText(choices.items[0] != null ? choices.items[0] : "");
		if (actionHintLine2 != null)
			actionHintLine2.setText(choices.items[1] != null ? choices.items[1] : "");

		if (actionHintLine1 == null)
			return;
		// A set multiple flag paints the first line red, as with the error lists; otherwise it
		// uses the normal color.
		if (choices.multiple)
			actionHintLine1.setTextColor(getResources().getColor(R.color.red));
		else
			actionHintLine1.setTextColor(getResources().getColor(R.color.pwd_set_normal));
	}

	public final boolean isKeepHistory() {
		return keepHistory;
	}

	public final void setKeepHistory(boolean keepHistory) {
		this.keepHistory = keepHistory;
	}

	public final String getBackStackName() {
		// Same strings that goBack and popToStart pass to the back stack calls.
		return keepHistory ? "KEEP_HISTORY_FRAGMENT_STACK" : "NO_HISTORY_FRAGMENT_STACK";
	}

	public final void showLoading() {
		// A dialog still showing is dismissed before the reference is replaced, so repeated calls
		// do not stack dialogs.
		if (loadingDialog != null && loadingDialog.isShowing())
			loadingDialog.dismiss();

		loadingDialog = new LoadingDialog(getActivity());
		loadingDialog.setMessage(getResources().getString(R.string.archive_dlg_archiving));
		loadingDialog.show();
	}

	public final void popToStart() {
		// Without history only the top entry is popped; with history the named stack is removed
		// inclusively and then the top entry too.
		if (getBackStackName().equals("NO_HISTORY_FRAGMENT_STACK")) {
			getActivity().getSupportFragmentManager().popBackStack(null, 0);
		} else {
			getActivity().getSupportFragmentManager().popBackStack(getBackStackName(),
					FragmentManager.POP_BACK_STACK_INCLUSIVE);
			getActivity().getSupportFragmentManager().popBackStack(null, 0);
		}
	}

	@Deprecated
	public final void showErrorDialog() {
		// A result with no code is shown inline as red hint text; any code opens a dialog that
		// cannot be dismissed by cancelling.
		if (payClient.result.getCode() == null) {
			showChoices(ChoiceList.newMultiple(payClient.result.getMessage(), null));
		} else {
			WineAlertDialog mDialog = new WineAlertDialog.Builder(getActivity()).setTitle("操作提示")
					.setMessage(payClient.result.getMessage())
					.setPositiveButton(R.string.qp_sure, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
							popToStart();
							// After OK, a result code of "-300" replaces the content container
							// with a new first-password setup screen.
							if (payClient.result.getCode().equals("-300")) {
								FragmentTransaction mfm = getActivity().getSupportFragmentManager()
										.beginTransaction();
								mfm.replace(R.id.content, PasswordFragment.newSetupWelcomeInstance());
								mfm.commit();
							}
						}
					}).create();
			// The dialog is shown only while the activity is not finishing.
			if (!getActivity().isFinishing()) {
				mDialog.setCancelable(false);
				mDialog.show();
			}
		}
	}

	public final void showMessage(CharSequence messageLine) {
		// Goes through the same path as errors, so the text lands in the first action hint line.
		showChoices(ChoiceList.newMultiple(messageLine, null));
	}

	// ================FACTORY METHODS================
	public static PasswordFragment newAuthInstance(String title, String originalTitle,
			boolean needExtraTitleBar, CharSequence bizLine1, CharSequence bizLine2) {
		// One-step authentication screen; when bizLine1 is empty, bizLines[0] stays null and
		// buildArguments falls back to the account line.
		PasswordFragment fragment = new PasswordFragment();

		String message1 = "请输入当前账户的钱包密码", message2 = null;
		ChoiceList[] stepChoices = new ChoiceList[1];
		stepChoices[0] = ChoiceList.newPlain(message1, message2);

		ChoiceList[] bizLines = new ChoiceList[1];
		CharSequence line1 = null, line2 = null;
		if (!TextUtils.isEmpty(bizLine1))
			line1 = bizLine1;
		if (!TextUtils.isEmpty(bizLine1))
			bizLines[0] = ChoiceList.newPlain(line1, line2);

		Bundle arguments = buildArguments(stepChoices, bizLines, title, PasswordStep.auth_pwd, null,
				originalTitle, needExtraTitleBar);
		fragment.setArguments(arguments);
		return fragment;
	}

	public static PasswordFragment newSdkOrderInstance(String title, String originalTitle, boolean keepFlow,
			CharSequence bizLine1, CharSequence bizLine2, PayOrderParams payOrderParams, long callbackId) {
		// One-step order confirmation that always requests the extra title bar and stores the
		// order and its callback id for onPatternDetected.
		PasswordFragment fragment = new PasswordFragment();

		String message1 = "输入钱包密码即确认", message2 = null;
		ChoiceList[] stepChoices = new ChoiceList[1];
		stepChoices[0] = ChoiceList.newPlain(message1, message2);

		ChoiceList[] bizLines = new ChoiceList[1];
		CharSequence line1 = null, line2 = null;
		if (!TextUtils.isEmpty(bizLine1))
			line1 = bizLine1;
		if (!TextUtils.isEmpty(bizLine2))
			line2 = bizLine2;
		if (!TextUtils.isEmpty(bizLine1) || !TextUtils.isEmpty(bizLine2))
			bizLines[0] = ChoiceList.newPlain(line1, line2);

		Bundle arguments = buildArguments(stepChoices, bizLines, title, PasswordStep.sdk_order_auth_pwd, null,
				originalTitle, true);
		arguments.putSerializable("sdk_pay_params", payOrderParams);
		arguments.putLong("CALLBACK_ID", callbackId);
		fragment.setArguments(arguments);
		return fragment;
	}

	public static PasswordFragment newF2fOrderInstance(String title, String originalTitle, boolean keepFlow,
			CharSequence bizLine1, CharSequence bizLine2, ReceiptDetail receiptDetail, long callbackId) {
		// Same setup as the SDK order, but carrying a ReceiptDetail under its own key.
		PasswordFragment fragment = new PasswordFragment();

		String message1 = "输入钱包密码即确认", message2 = null;
		ChoiceList[] stepChoices = new ChoiceList[1];
		stepChoices[0] = ChoiceList.newPlain(message1, message2);

		ChoiceList[] bizLines = new ChoiceList[1];
		CharSequence line1 = null, line2 = null;
		if (!TextUtils.isEmpty(bizLine1))
			line1 = bizLine1;
		if (!TextUtils.isEmpty(bizLine2))
			line2 = bizLine2;
		if (!TextUtils.isEmpty(bizLine1) || !TextUtils.isEmpty(bizLine2))
			bizLines[0] = ChoiceList.newPlain(line1, line2);

		Bundle arguments = buildArguments(stepChoices, bizLines, title, PasswordStep.f2f_order_auth_pwd,
				null, originalTitle, true);
		arguments.putSerializable("f2f_pay_params", receiptDetail);
		arguments.putLong("CALLBACK_ID", callbackId);
		fragment.setArguments(arguments);
		return fragment;
	}

	public static PasswordFragment newUpdateInstance(String oldPassword) {
		PasswordFragment fragment = new PasswordFragment();

		// The array takes its size from update_pwd's step count of 2, which matches the two
		// messages written below.
		String[] stepMessages = new String[PasswordStep.update_pwd.getStepCount()];
		stepMessages[0] = "用手指画出您的新钱包密码";
		stepMessages[1] = "再画一次，务必牢记您的新钱包密码";

		ChoiceList[] stepChoices = new ChoiceList[stepMessages.length];
		for (int i = 0; i < stepMessages.length; i++)
			stepChoices[i] = ChoiceList.newPlain(stepMessages[i], null);

		// Passing null business hints makes buildArguments add the current account line.
		Bundle arguments = buildArguments(stepChoices, null, "修改钱包密码", PasswordStep.update_pwd,
				oldPassword, QpSettingActivity.title, false);
		fragment.setArguments(arguments);
		return fragment;
	}

	public static PasswordFragment newSetupWelcomeInstance() {
		PasswordFragment fragment = new PasswordFragment();

		// Sized by update_pwd's step count, which equals set_pwd_welcome's count of 2; the first
		// step shows two lines.
		ChoiceList[] stepChoices = new ChoiceList[PasswordStep.update_pwd.getStepCount()];
		stepChoices[0] = ChoiceList.newPlain(new CharSequence[] { "这是你首次使用Youni钱包服务", "请用手指画出账户钱包密码" });
		stepChoices[1] = ChoiceList.newPlain("再画一次，务必牢记您的新钱包密码", null);

		Bundle arguments = buildArguments(stepChoices, null, "设置钱包密码", PasswordStep.set_pwd_welcome,
				null, QpSettingActivity.title, false);
		fragment.setArguments(arguments);
		return fragment;
	}

	private static Bundle buildArguments(ChoiceList[] stepChoices, ChoiceList[] bizHintsChoices, String title,
			PasswordStep interactionStyle, String oldPassword, String originalTitle, boolean needTitleBar) {
		// PasswordState wraps the step type and its hint lists; onCreate reads it back with
		// procedureInfoKey.
		Bundle arguments = new Bundle();
		arguments.putSerializable(PasswordFragment.procedureInfoKey,
				new PasswordState(interactionStyle, stepChoices));

		// Only the first hint list is used; empty lines are not stored, so onCreateView hides
		// them.
		if (bizHintsChoices != null && bizHintsChoices.length > 0 && bizHintsChoices[0] != null
				&& bizHintsChoices[0].items != null && bizHintsChoices[0].items.length > 0) {
			CharSequence line1 = bizHintsChoices[0].items[0];
			if (!TextUtils.isEmpty(line1))
				arguments.putCharSequence(PasswordFragment.bizLine1Key, line1);
			if (bizHintsChoices[0].items.length > 1) {
				CharSequence line2 = bizHintsChoices[0].items[1];
				if (!TextUtils.isEmpty(line2))
					arguments.putCharSequence(PasswordFragment.bizLine2Key, line2);
			}
		} else {
			// Fallback hint: an account label plus the phone number from DeviceInfo, or from
			// AccountUtils when DeviceInfo has none.
			arguments.putCharSequence(PasswordFragment.bizLine1Key, "当前账户:"
					+ (DeviceInfo.getPhoneNumber() == null ? AccountUtils.getSelfPhoneNumber() : DeviceInfo
							.getPhoneNumber()));
		}

		arguments.putString(PasswordFragment.titleKey, title);
		arguments.putString(PasswordFragment.originalTitleKey, originalTitle);
		arguments.putString(PasswordFragment.oldPasswordKey, oldPassword);
		arguments.putBoolean(PasswordFragment.needExtraTitleBarKey, needTitleBar);
		return arguments;
	}

	/**
	 * stepCount is how many patterns a flow collects; the label is the default title when no title
	 * was given.
	 */
	public enum PasswordStep {
		set_pwd_welcome(2, "设置钱包密码"), update_pwd(2, "修改钱包密码"), reset_pwd(2, "修改钱包密码"), auth_pwd(1,
				""), sdk_order_auth_pwd(1, ""), f2f_order_auth_pwd(1, "");

		PasswordStep(int stepCount, String label) {
			this.stepCount = stepCount;
			this.label = label;
		}

		private int stepCount;
		private String label;

		public final int getStepCount() {
			return stepCount;
		}

		public final String getLabel() {
			return label;
		}
	}
}
