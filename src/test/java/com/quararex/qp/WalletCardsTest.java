package com.quararex.qp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.quararex.qp.modules.deposit.DepositCardNoInputActivity;
import com.quararex.qp.modules.deposit.DepositKsCiAmountActivity;
import com.quararex.qp.modules.home.QpHomeFragment;
import com.quararex.qp.modules.withdraw.WithdrawActivity;
import com.quararex.qp.modules.withdraw.WithdrawAddNewActivity;
import com.quararex.youni.R;
import com.quararex.youni.main.YouniActivity;
import com.quararex.youni.wine.dialog.WineAlertDialog;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Binding a bank card to the wallet, for adding money and for withdrawing; adding money through a mobile bank. */
@RunWith(RobolectricTestRunner.class)
public class WalletCardsTest extends WalletTestBase {

	/**
	 * Deposit -> a bank the gateway supports -> the card number: a short one is refused on the
	 * phone, in a dialog whose one button reads its word and closes it; a full one goes to the
	 * gateway, which refuses it while its bank is closed; once open, the bank known from the card's
	 * number (not the row picked) shows on the amount screen, with the wallet's room.
	 */
	@Test
	public void depositCardNumberGoesToTheGateway() throws Exception {
		setFirstPassword(0, 1, 2, 5, 8);
		Activity banks = open(R.id.btn_chongzhi_layout);
		ListView list = banks.findViewById(R.id.qp_support_bank_list);
		waitFor(() -> list.getAdapter() != null);
		// Under the list's header: row 0 is the debit cards' title, row 1 the first bank.
		ListAdapter rows = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		Activity input = open(banks, rows.getView(1, null, list));
		assertTrue(input instanceof DepositCardNoInputActivity);
		EditText number = input.findViewById(R.id.deposit_main_banknum);
		number.setText("6222 0200");
		input.findViewById(R.id.deposit_submit).performClick();
		assertTrue(WalletPasswordTest.dialogShows("请正确填写：银行卡号"));
		WineAlertDialog tips = (WineAlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("确定", ((TextView) tips.findViewById(R.id.single_btn_text)).getText().toString());
		tips.findViewById(R.id.single_btn_text).performClick();
		assertFalse(tips.isShowing());
		number.setText("6222 0200 1234 5678");
		input.findViewById(R.id.deposit_submit).performClick();
		waitFor(() -> WalletPasswordTest.dialogShows("暂不支持从银行卡充值"));
		assertTrue(WalletPasswordTest.dialogShows("暂不支持从银行卡充值"));
		ShadowDialog.getLatestDialog().dismiss();
		server.openBank();
		server.setBalance(MOBILE, "4990");
		number.setText("6227 0012 3456 7890");
		Activity amount = open(input, input.findViewById(R.id.deposit_submit));
		assertTrue(amount instanceof DepositKsCiAmountActivity);
		assertEquals("填写充值订单", ((TextView) amount.findViewById(R.id.title)).getText().toString());
		assertEquals("建设银行(储蓄卡7890)", ((TextView) amount.findViewById(R.id.bank_info_value)).getText().toString());
		assertEquals("账户容量5000.00元，还可充值10.00元", ((TextView) amount.findViewById(R.id.deposit_ks_qplimit)).getText().toString());
	}

	/**
	 * Deposit -> a bank the gateway supports -> the card number, whose check the gateway answers
	 * without the wallet's room: the amount screen still opens, with the bank known from the card.
	 */
	@Test
	public void depositCardCheckWithoutTheRoom() throws Exception {
		setFirstPassword(0, 1, 2, 5, 8);
		server.openBank();
		server.leaveOutRoom();
		Activity banks = open(R.id.btn_chongzhi_layout);
		ListView list = banks.findViewById(R.id.qp_support_bank_list);
		waitFor(() -> list.getAdapter() != null);
		ListAdapter rows = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		Activity input = open(banks, rows.getView(1, null, list));
		((EditText) input.findViewById(R.id.deposit_main_banknum)).setText("6227 0012 3456 7890");
		Activity amount = open(input, input.findViewById(R.id.deposit_submit));
		assertTrue(amount instanceof DepositKsCiAmountActivity);
		assertEquals("建设银行(储蓄卡7890)", ((TextView) amount.findViewById(R.id.bank_info_value)).getText().toString());
	}

	/**
	 * Deposit, while the gateway names a card type the app doesn't list (in its bank list and the
	 * card's check): the banks still show, and the amount screen opens with the bank known from the card.
	 */
	@Test
	public void depositCardCheckOfAnUnlistedCardType() throws Exception {
		setFirstPassword(0, 1, 2, 5, 8);
		server.openBank();
		server.answerCardType("CORPORATE_CARD");
		Activity banks = open(R.id.btn_chongzhi_layout);
		ListView list = banks.findViewById(R.id.qp_support_bank_list);
		waitFor(() -> list.getAdapter() != null);
		ListAdapter rows = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		Activity input = open(banks, rows.getView(1, null, list));
		((EditText) input.findViewById(R.id.deposit_main_banknum)).setText("6227 0012 3456 7890");
		Activity amount = open(input, input.findViewById(R.id.deposit_submit));
		assertTrue(amount instanceof DepositKsCiAmountActivity);
		assertTrue(((TextView) amount.findViewById(R.id.bank_info_value)).getText().toString().startsWith("建设银行"));
	}

	/**
	 * Deposit -> a bank that takes deposits through its mobile bank: the amount is bounded by the
	 * wallet's room; the order opens the bank's page, and back from it the gateway says whether the
	 * bank paid it: while the bank is closed its page pays nothing, and the order number shows;
	 * once open, the page pays it, the amount is credited once and the wallet tab shows it.
	 */
	@Test
	public void depositThroughTheMobileBank() throws Exception {
		setFirstPassword(0, 1, 2, 5, 8);
		server.setBalance(MOBILE, "4990");
		Activity banks = open(R.id.btn_chongzhi_layout);
		ListView list = banks.findViewById(R.id.qp_support_bank_list);
		waitFor(() -> list.getAdapter() != null);
		// Row 3 is the third bank, which pays through its mobile bank.
		ListAdapter rows = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		Activity amount = open(banks, rows.getView(3, null, list));
		assertTrue(amount instanceof DepositKsCiAmountActivity);
		assertEquals("填写充值订单", ((TextView) amount.findViewById(R.id.title)).getText().toString());
		assertEquals("充值金额", ((TextView) amount.findViewById(R.id.deposit_amount_label)).getText().toString());
		assertEquals("账户容量5000.00元，还可充值10.00元", ((TextView) amount.findViewById(R.id.deposit_ks_qplimit)).getText().toString());
		EditText input = amount.findViewById(R.id.deposit_amount_value);
		input.setText("20");
		amount.findViewById(R.id.deposit_submit).performClick();
		assertTrue(WalletPasswordTest.dialogShows("充值后将超出您的账户容量（5000.0元）\n请确认金额后重新提交"));
		ShadowDialog.getLatestDialog().dismiss();
		input.setText("10");
		Activity cmb = open(amount, amount.findViewById(R.id.deposit_submit));
		assertEquals("充值提示", ((TextView) cmb.findViewById(R.id.title)).getText().toString());
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		Intent bank = WalletPasswordTest.next(cmb);
		assertEquals(Intent.ACTION_VIEW, bank.getAction());
		String order = bank.getData().getQueryParameter("depositId");
		assertTrue(bank.getDataString(), bank.getDataString().contains("&tokenId="));
		// the user's browser opens the bank's page
		String page = bank.getDataString();
		assertEquals("<html><body>No bank here: nothing is paid.</body></html>", new String(new java.net.URL(page).openStream().readAllBytes()));
		ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
		cmb.findViewById(R.id.deposit_cmb_stbtn).performClick();
		String unpaid = "1、点击确认后，将跳至收支明细，供你查看充值成功结果\n\n2、如未完成充值，请点击重试，继续操作\n\n"
				+ "3、如有疑问，可联系Youni小秘书，注意保留订单号(" + order + ")";
		waitFor(() -> WalletPasswordTest.dialogShows(unpaid));
		assertTrue(WalletPasswordTest.dialogShows(unpaid));
		assertEquals("4990.00", server.getBalance(MOBILE));
		ShadowDialog.getLatestDialog().dismiss();
		server.openBank();
		// the page, loaded twice, pays the order once
		new java.net.URL(page).openStream().readAllBytes();
		new java.net.URL(page).openStream().readAllBytes();
		cmb.findViewById(R.id.deposit_cmb_stbtn).performClick();
		waitFor(() -> WalletPasswordTest.dialogShows("已成功为账户充入10.00元"));
		WineAlertDialog paid = (WineAlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(WalletPasswordTest.dialogShows("已成功为账户充入10.00元"));
		assertEquals("确定", ((TextView) paid.findViewById(R.id.single_btn_text)).getText().toString());
		paid.findViewById(R.id.single_btn_text).performClick();
		assertFalse(paid.isShowing());
		assertEquals(YouniActivity.class.getName(), shadowOf(cmb).getNextStartedActivity().getComponent().getClassName());
		assertEquals("5000.00", server.getBalance(MOBILE));
		assertTabShows("5000.00");
	}

	/** The wallet tab, shown again, asks for the balance and shows it. */
	void assertTabShows(String balance) throws InterruptedException {
		activity.getSupportFragmentManager().findFragmentByTag(QpHomeFragment.class.getName()).onResume();
		TextView shown = home().findViewById(R.id.home_balance_value);
		waitFor(() -> shown.getText().toString().equals(balance));
		assertEquals(balance, shown.getText().toString());
	}

	/**
	 * Withdraw with no card -> the banks, all listed -> a card of one of them, with the owner's name and ID
	 * number: a short card number is refused on the phone; a full one is bound by the gateway.
	 * Then withdrawing to it: refused while the bank is closed; once open, the balance goes down.
	 */
	@Test
	public void withdrawToABoundCard() throws Exception {
		setFirstPassword(0, 1, 2, 5, 8);
		Activity banks = open(R.id.btn_zhuancun_layout);
		ListView list = banks.findViewById(R.id.withdraw_banklist_list);
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals(3, list.getChildCount());
		assertTrue(shows(list.getChildAt(1), "建设银行") && shows(list.getChildAt(2), "招商银行"));
		list.performItemClick(list.getChildAt(0), 0, 0);
		Activity add = Robolectric.buildActivity(WithdrawAddNewActivity.class, shadowOf(banks).getNextStartedActivity()).setup().get();
		// The bank's province, city and branch load one after another, each once the one above is picked.
		Spinner branch = add.findViewById(R.id.withdraw_addnew_branch);
		waitFor(() -> branch.getSelectedItem() != null);
		assertEquals("工商银行北京分行", branch.getSelectedItem());
		((EditText) add.findViewById(R.id.user_truename_value)).setText("张三");
		((EditText) add.findViewById(R.id.user_idcard_value)).setText("11010519491231002X");
		EditText number = add.findViewById(R.id.bank_cardno_value);
		number.setText("6222 0200");
		add.findViewById(R.id.withdraw_submit).performClick();
		assertTrue(WalletPasswordTest.dialogShows("请正确填写：银行卡号"));
		ShadowDialog.getLatestDialog().dismiss();
		number.setText("6222 0200 1234 5678");
		add.findViewById(R.id.withdraw_submit).performClick();
		clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), add.getString(R.string.qp_sure));
		waitFor(() -> WalletPasswordTest.dialogShows("转存银行卡绑定成功"));
		assertTrue(WalletPasswordTest.dialogShows("转存银行卡绑定成功"));
		assertEquals("6222********5678", server.getWithdrawCards(MOBILE).get(0).getString("bankaccount"));
		// Withdrawing now opens the amount for the card: more than the balance is refused on the
		// phone; an amount within it goes under the password to the gateway, which, its bank closed,
		// sends nothing.
		server.setBalance(MOBILE, "10");
		Activity withdraw = open(R.id.btn_zhuancun_layout);
		assertTrue(withdraw instanceof WithdrawActivity);
		EditText amount = withdraw.findViewById(R.id.withdraw_main_amount);
		amount.setText("20");
		withdraw.findViewById(R.id.withdraw_main_submit).performClick();
		assertTrue(WalletPasswordTest.dialogShows("账户余额不足,请确认后重新提交"));
		ShadowDialog.getLatestDialog().dismiss();
		amount.setText("5");
		FragmentActivity auth = (FragmentActivity) open(withdraw, withdraw.findViewById(R.id.withdraw_main_submit));
		draw(auth, 0, 1, 2, 5, 8);
		waitFor(() -> WalletPasswordTest.dialogShows("暂不支持转存到银行卡"));
		assertTrue(WalletPasswordTest.dialogShows("暂不支持转存到银行卡"));
		assertEquals("10.00", server.getBalance(MOBILE));
		ShadowDialog.getLatestDialog().dismiss();
		server.openBank();
		draw(auth, 0, 1, 2, 5, 8);
		waitFor(() -> WalletPasswordTest.dialogShows("已提交转存5.0元，"));
		assertTrue(WalletPasswordTest.dialogShows("已提交转存5.0元，"));
		assertEquals("5.00", server.getBalance(MOBILE));
		assertTabShows("5.00");
		// Android brings the withdraw screen back in a new process, without the list the tab fetched:
		// it fetches the card and the balance itself, so more than the balance is refused as such.
		QpSdk.getInstance().getCache().remove("widthdrawactivity_json_param");
		Activity restored = Robolectric.buildActivity(WithdrawActivity.class).setup().get();
		TextView tips = restored.findViewById(R.id.withdraw_main_tips);
		waitFor(() -> tips.getText().toString().startsWith("账户余额:5.0元"));
		((EditText) restored.findViewById(R.id.withdraw_main_amount)).setText("20");
		restored.findViewById(R.id.withdraw_main_submit).performClick();
		assertTrue(WalletPasswordTest.dialogShows("账户余额不足,请确认后重新提交"));
	}
}
