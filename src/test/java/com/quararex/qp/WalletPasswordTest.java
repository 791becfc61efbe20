package com.quararex.qp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.quararex.qp.modules.pwd.QpFindPwdActivity;
import com.quararex.qp.modules.pwd.QpVerifyCardActivity;
import com.quararex.qp.modules.pwd.QpVerifyCodeActivity;
import com.quararex.qp.modules.withdraw.WithdrawAddNewActivity;
import com.quararex.qp.v2.activities.QpReliveLockedPwdAuthPasswordActivity;
import com.quararex.qp.v2.activities.QpSetPasswordActivity;
import com.quararex.youni.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The payment password found again by SMS (and the bound card), and the unlock of a locked one. */
@RunWith(RobolectricTestRunner.class)
public class WalletPasswordTest extends WalletTestBase {

	/**
	 * Settings -> find password: the gateway's status sends the user to the SMS code; the code the
	 * gateway sent opens setting a new password, which the gateway then takes under that code.
	 */
	@Test
	public void findPasswordBySms() throws Exception {
		setFirstPassword(0, 1, 2, 5, 8);
		Intent reset = verifySms(openFind());
		assertTrue(reset.getBooleanExtra("isResetPassword", false));
		FragmentActivity set = Robolectric.buildActivity(QpSetPasswordActivity.class, reset).setup().get();
		draw(set, 6, 7, 8, 5, 2);
		draw(set, 6, 7, 8, 5, 2);
		waitFor(() -> dialogShows("钱包密码已修改，请务必牢记！"));
		assertTrue(dialogShows("钱包密码已修改，请务必牢记！"));
		assertEquals(null, server.getSmsCode(MOBILE));
	}

	/**
	 * With a card bound for withdrawing, finding the password asks after the SMS code for the
	 * owner's ID number and the card's number, which the gateway checks before the new password.
	 */
	@Test
	public void findPasswordChecksTheBoundCard() throws Exception {
		setFirstPassword(0, 1, 2, 5, 8);
		Activity banks = open(R.id.btn_zhuancun_layout);
		ListView list = banks.findViewById(R.id.withdraw_banklist_list);
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
		list.performItemClick(null, 0, 0);
		Activity add = Robolectric.buildActivity(WithdrawAddNewActivity.class, shadowOf(banks).getNextStartedActivity()).setup().get();
		waitFor(() -> ((Spinner) add.findViewById(R.id.withdraw_addnew_branch)).getSelectedItem() != null);
		((EditText) add.findViewById(R.id.user_truename_value)).setText("张三");
		((EditText) add.findViewById(R.id.user_idcard_value)).setText("11010519491231002X");
		((EditText) add.findViewById(R.id.bank_cardno_value)).setText("6222 0200 1234 5678");
		add.findViewById(R.id.withdraw_submit).performClick();
		clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), add.getString(R.string.qp_sure));
		waitFor(() -> server.getWithdrawCards(MOBILE).size() == 1);
		Intent card = verifySms(openFind());
		assertEquals(QpVerifyCardActivity.class.getName(), card.getComponent().getClassName());
		Activity verify = Robolectric.buildActivity(QpVerifyCardActivity.class, card).setup().get();
		EditText id = verify.findViewById(R.id.user_idcard_value);
		id.setText("110105194912310011");
		((EditText) verify.findViewById(R.id.bank_cardno_value)).setText("6222020012345678");
		verify.findViewById(R.id.btn_next).performClick();
		waitFor(() -> dialogShows(verify.getString(R.string.qp_certno_not_match)));
		assertTrue(dialogShows(verify.getString(R.string.qp_certno_not_match)));
		ShadowDialog.getLatestDialog().dismiss();
		id.setText("11010519491231002X");
		Intent reset = click(verify, verify.findViewById(R.id.btn_next));
		assertTrue(reset.getBooleanExtra("isResetPassword", false));
		FragmentActivity set = Robolectric.buildActivity(QpSetPasswordActivity.class, reset).setup().get();
		draw(set, 6, 7, 8, 5, 2);
		draw(set, 6, 7, 8, 5, 2);
		waitFor(() -> dialogShows("钱包密码已修改，请务必牢记！"));
		assertTrue(dialogShows("钱包密码已修改，请务必牢记！"));
	}

	/**
	 * A wallet holding money is not reset on the SMS code: the request waits three days, and the
	 * find screen says so. Drawing the old password there withdraws the request; finding starts
	 * over with the SMS code.
	 */
	@Test
	public void resetRequestWaitsAndIsWithdrawn() throws Exception {
		setFirstPassword(0, 1, 2, 5, 8);
		server.setBalance(MOBILE, "3");
		Intent back = verifySms(openFind());
		assertTrue(back.getBooleanExtra("extra_query_reset_pwd_ok", false));
		Activity find = Robolectric.buildActivity(QpFindPwdActivity.class, back).setup().get();
		TextView tip = find.findViewById(R.id.inappeal_tip);
		assertEquals(find.getString(R.string.inappeal_tip, 3), tip.getText().toString());
		Intent release = click(find, find.findViewById(R.id.btn_release));
		FragmentActivity relive = Robolectric.buildActivity(QpReliveLockedPwdAuthPasswordActivity.class, release).setup().get();
		draw(relive, 0, 1, 2, 5, 8);
		waitFor(() -> dialogShows("找回钱包密码的申请已解除！"));
		assertTrue(dialogShows("找回钱包密码的申请已解除！"));
		shadowOf(find).receiveResult(release, Activity.RESULT_OK, null);
		assertEquals(QpVerifyCodeActivity.class.getName(), next(find).getComponent().getClassName());
	}

	/** A code of five digits or fewer is refused on the phone; a wrong one by the gateway. */
	@Test
	public void wrongSmsCodes() throws Exception {
		setFirstPassword(0, 1, 2, 5, 8);
		Activity verify = Robolectric.buildActivity(QpVerifyCodeActivity.class, openFind()).setup().get();
		EditText code = verify.findViewById(R.id.code_input);
		code.setText("12345");
		verify.findViewById(R.id.btn_next).performClick();
		assertTrue(dialogShows("验证码不正确，请重新输入"));
		assertEquals("", code.getText().toString());
		ShadowDialog.getLatestDialog().dismiss();
		code.setText("000000");
		verify.findViewById(R.id.btn_next).performClick();
		waitFor(() -> dialogShows(verify.getString(R.string.qp_sms_validcode_error)));
		assertTrue(dialogShows(verify.getString(R.string.qp_sms_validcode_error)));
	}

	/** Five wrong passwords lock it: finding it then shows the time left instead of the SMS code. */
	@Test
	public void lockedPasswordShowsTheTimeLeft() throws Exception {
		setFirstPassword(0, 1, 2, 5, 8);
		FragmentActivity change = (FragmentActivity) open(R.id.btn_setting_qp);
		change.findViewById(R.id.updatepwd_item).performClick();
		ShadowLooper.idleMainLooper();
		for (int i = 0; i < 5; i++) {
			drawV3(change, 6, 7, 8, 5, 2);
			waitFor(() -> !shows(change.getWindow().getDecorView(), "请输入当前账户的钱包密码"));
			Thread.sleep(300);
		}
		FragmentActivity settings = (FragmentActivity) open(R.id.btn_setting_qp);
		Activity find = open(settings, settings.findViewById(R.id.findpwd_item));
		TextView frozen = find.findViewById(R.id.pwd_service_frozen);
		waitFor(() -> frozen.getVisibility() == android.view.View.VISIBLE);
		assertTrue(frozen.getText().toString(), frozen.getText().toString().matches("(2小时59分钟|3小时)"));
		assertEquals(null, shadowOf(find).getNextStartedActivity());
	}

	/** Settings -> find password, as far as the screen the gateway's status opens next. */
	private Intent openFind() throws Exception {
		Activity settings = open(R.id.btn_setting_qp);
		return next(open(settings, settings.findViewById(R.id.findpwd_item)));
	}

	/** Asks for the SMS code, enters the one the gateway sent and goes on. */
	private Intent verifySms(Intent code) throws Exception {
		assertEquals(QpVerifyCodeActivity.class.getName(), code.getComponent().getClassName());
		Activity verify = Robolectric.buildActivity(QpVerifyCodeActivity.class, code).setup().get();
		verify.findViewById(R.id.resend_btn).performClick();
		waitFor(() -> "验证码发送成功".equals(ShadowToast.getTextOfLatestToast()));
		((EditText) verify.findViewById(R.id.code_input)).setText(server.getSmsCode(MOBILE));
		return click(verify, verify.findViewById(R.id.btn_next));
	}

	static Intent next(Activity from) throws InterruptedException {
		Intent next = null;
		for (int i = 0; i < 400 && next == null; i++) {
			ShadowLooper.idleMainLooper();
			next = shadowOf(from).getNextStartedActivity();
			Thread.sleep(50);
		}
		return next;
	}

	static boolean dialogShows(String text) {
		return ShadowDialog.getLatestDialog() != null && shows(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text);
	}
}
