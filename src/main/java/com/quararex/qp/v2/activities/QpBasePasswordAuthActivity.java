/*
 * Base activity for password-entry screens. On creation it reads the caller's referer and wires
 * the back button. It rebuilds a QpPasswordFragment from the title and item lists that subclasses
 * fill in. The fragment reports itself through onPasswordReady, which stores it and hands it to
 * the subclass. Reset paths call the subclass hooks, unlock the current fragment and swap in a
 * fresh one, and returnToReferrer maps the stored referer name to the screen to return to.
 */
package com.quararex.qp.v2.activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.quararex.qp.modules.commons.CommonActivity;
import com.quararex.qp.modules.commons.v2.YouNiLauncher;
import com.quararex.qp.modules.home.QpSettingActivity;
import com.quararex.qp.modules.pwd.QpFindPwdActivity;
import com.quararex.qp.modules.sendmoney.QpSendMoneyActivity;
import com.quararex.qp.modules.sendmoney.QpTradeDetailActivity;
import com.quararex.qp.modules.sendmoney.QpTradeListActivity;
import com.quararex.qp.v2.model.layout.ItemLayout;
import com.quararex.qp.v2.fragments.QpPasswordFragment;
import com.quararex.youni.R;
import com.quararex.youni.wine.dialog.WineAlertDialog;
import com.quararex.youni.wine.model.WineResource;
import com.quararex.youni.wine.modules.trade.TradeConfirmActivity;

import java.util.List;

/**
 * 需要嵌入页面元素以及进行验证的Activity都需要继承此类. <BR>
 * 它将管理QpPasswordFragment, 你需要向其{@link QpPasswordFragment}提供元素的布局.
 */
public abstract class QpBasePasswordAuthActivity extends CommonActivity implements QpPasswordFragment.PasswordCallback {

	/** 跳转Activity*/
	public String referer = "";

	/** 密码输入框*/
	public QpPasswordFragment passwordFragment;

	/** 返回前按钮*/
	public Button backButton;

	/** 密码输入框标题*/
	protected String authTitle;

	/** 界面元素*/
	protected List<ItemLayout> headerViews;
	/**
	 * Passed to QpPasswordFragment.obtain after footerViews, so the fragment receives header,
	 * footer and action lists in that order.
	 */
	protected List<ItemLayout> actionViews;
	protected List<ItemLayout> footerViews;

	/** 宿主Activity*/
	protected Activity hostActivity;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Read before super.onCreate and replaced by an empty string when the extra is missing, so
		// the equals checks in returnToReferrer never get null from the intent.
		referer = getIntent().getStringExtra("QP_INTENT_REFERER");
		if (null == referer) {
			referer = "";
		}
		super.onCreate(savedInstanceState);

		// Needs a layout containing R.id.back once super.onCreate returns; otherwise backButton is
		// null and setting the listener throws.
		backButton = (Button) findViewById(R.id.back);
		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackClick(v);
			}
		});
	}

	/**
	 * 保存密码输入框并交给子类处理.
	 * @param fragment  密码输入框
	 */
	@Override
	public final void onPasswordReady(String mobile, QpPasswordFragment fragment) {

		// Stored before the subclass hook runs, so the hook and the later reset methods can use
		// the field.
		this.passwordFragment = fragment;
		onPasswordFragmentSet(mobile, fragment);
	}

	/**
	 * 设置密码输入框
	 * @param fragment   密码输入框
	 */
	protected abstract void onPasswordFragmentSet(String mobile, QpPasswordFragment fragment);

	/**
	 * 显示等待框
	 * @param message   信息
	 */
	protected final void showWaitMessage(String message) {

		super.showWaitDialog(message);
	}

	/**
	 * 显示提示框, 第二个参数未使用
	 * @param message   内容
	 */
	protected final void showAlert(String message, boolean warning) {

		super.showWaitDialogSafely(message, false);
	}

	/**
	 * 隐藏提示框
	 */
	public final void hideProgress() {

		super.dismissWaitDialog();
	}

	/**
	 * 显示警告框
	 * @param params   标题
	 * @param message   提示内容
	 * @param flag      是否在加载状态
	 */
	public final void showConfirmDialog(String params, String message, final boolean flag) {

		WineAlertDialog dialog = new WineAlertDialog.Builder(QpBasePasswordAuthActivity.this)
				.setTitle(params)
				.setMessage(message)
				.setPositiveButton(R.string.qp_sure, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
						// Passes the flag captured when the dialog was built, so the loading state
						// changes only after the user acknowledges the dialog.
						setLoadingState(flag);
					}
				}).create();

		// Skipped while the activity is finishing; otherwise the dialog cannot be cancelled, which
		// leaves the positive button as the only way to close it.
		if (!isFinishing()) {
			dialog.setCancelable(false);
			dialog.show();
		}
	}

	/**
	 * 显示信息框
	 * @param prompt    提示
	 * @param message   正文
	 * @param callback  回调
	 */
	public final void showActionDialog(String prompt, String message, final ConfirmCallback callback) {

		WineAlertDialog dialog = new WineAlertDialog.Builder(QpBasePasswordAuthActivity.this)
				.setTitle(prompt)
				.setMessage(message)
				.setPositiveButton(R.string.qp_sure, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
						// callback must be non-null; it runs after the dialog is cancelled.
						callback.onConfirm();
					}
				}).create();

		if (!isFinishing()) {
			dialog.setCancelable(false);
			dialog.show();
		}
	}

	/**
	 * 回调函数
	 */
	public class ConfirmCallback {

		/**
		 * Does nothing by default; callers subclass it to supply the action. As an inner class,
		 * each instance is tied to an enclosing activity.
		 */
		public void onConfirm() {
		}
	}

	/**
	 * 刷新主页面
	 */
	public final void refreshView() {

		clearInputs();
		resetState();
		clearHints();
		// Null-checked here, unlike in restartInput and resetAndShowFragment, which assume
		// onPasswordReady has already run.
		if (null != passwordFragment) {
			passwordFragment.setLocked(false);
		}
		showManualVerifyFailed();
	}

	/**
	 * 用新的密码输入框替换内容区域
	 */
	private void showManualVerifyFailed() {

		// Builds a new fragment from the current authTitle and item lists each time. The
		// passwordFragment field is not touched here; within this class it changes only through
		// onPasswordReady.
		QpPasswordFragment passwordFragment = QpPasswordFragment.obtain(this, authTitle, headerViews, footerViews,
				actionViews);
		FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
		fragmentTransaction.replace(R.id.content, passwordFragment);
		// Lets the swap run even after the activity state has been saved, at the cost of losing
		// the change if that state is restored.
		fragmentTransaction.commitAllowingStateLoss();
	}

	public final void restartInput() {

		// Dereferences passwordFragment without a check. Unlike resetAndShowFragment, it keeps the
		// current hints.
		passwordFragment.setLocked(false);
		clearInputs();
		showManualVerifyFailed();
	}

	public final void resetAndShowFragment() {

		passwordFragment.setLocked(false);
		clearInputs();
		clearHints();
		showManualVerifyFailed();
	}

	/**
	 * 关闭当前页面
	 */
	public final void returnToReferrer() {

		Intent intent = new Intent();
		// CLEAR_TOP closes activities stacked above an existing instance of the target in the
		// task, so going back drops the screens opened on top of it.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		if (referer.equals("com.quararex.qp.modules.home.QpSettingActivity")) {
			intent.setClass(QpBasePasswordAuthActivity.this, QpSettingActivity.class);
		} else if (referer.equals("com.quararex.qp.modules.sendmoney.QpTradeDetailActivity")) {
			// The detail screen receives the common-params extra under the key BillNo.
			intent.putExtra("BillNo", getIntent().getStringExtra("QP_INTENT_COMMON_PARAMS"));
			intent.setClass(QpBasePasswordAuthActivity.this, QpTradeDetailActivity.class);
		} else if (referer.equals("com.quararex.qp.modules.sendmoney.QpSendMoneyActivity")) {
			intent.setClass(QpBasePasswordAuthActivity.this, QpSendMoneyActivity.class);
		} else if (referer.equals("com.quararex.qp.modules.sendmoney.QpTradeListActivity")) {
			intent.setClass(QpBasePasswordAuthActivity.this, QpTradeListActivity.class);
		} else if (referer.equals("com.quararex.youni.wine.modules.trade.TradeConfirmActivity")) {
			intent.putExtra("PARAM_FEED", (WineResource) getIntent().getSerializableExtra(
					"QP_INTENT_COMMON_PARAMS"));
			intent.setClass(QpBasePasswordAuthActivity.this, TradeConfirmActivity.class);
		}
		else if (referer.equals("com.quararex.youni.activities.ChatActivity")) {
			// Chat referers just close this screen and reveal whatever lies below it.
			finish();
			return;
		} else if (referer.equals("com.quararex.youni.activities.GroupChatActivity")) {
			finish();
			return;
		} else {
			// Any other referer, including the empty default, finishes this screen and opens the
			// wallet tab through hostActivity.
			finish();
			YouNiLauncher.openWalletTab(hostActivity);
			return;
		}
		startActivity(intent);
	}

	/**
	 * 创建提示文本元素
	 * @param textId    未使用
	 * @param text      文本
	 * @return
	 */
	protected final ItemLayout createHintView(int textId, String text) {

		// Inflated without a parent, so the root layout params are not applied, and the item
		// carries null params.
		TextView buttonTexView = (TextView) getLayoutInflater().inflate(R.layout.qp_pwd_v2_action_hints_textview,
				null);
		// A null text leaves whatever text the layout defines.
		if (null != text) {
			buttonTexView.setText(text);
		}

		return new ItemLayout(buttonTexView, null);
	}

	/**
	 * 创建忘记密码链接
	 * @return
	 */
	protected final ItemLayout createForgotPasswordLink() {

		TextView foTextView = (TextView) getLayoutInflater().inflate(R.layout.qp_pwd_v2_forgot_pwd_link, null);
		foTextView.setText("忘记密码?");
		foTextView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// hostActivity is the Intent context, so it must be set before the link is tapped.
				startActivity(new Intent(hostActivity, QpFindPwdActivity.class));
			}
		});

		return new ItemLayout(foTextView, null);
	}

	/**
	 * 是否加载中
	 * @param loading
	 */
	protected abstract void setLoadingState(boolean loading);

	/**
	 * 清除控件
	 */
	protected abstract void clearInputs();

	/**
	 * 重置状态
	 */
	protected abstract void resetState();

	/**
	 * 清除提示信息
	 */
	protected abstract void clearHints();
}
