package com.quararex.qp;

import static org.junit.Assert.assertEquals;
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

import com.quararex.qp.modules.deposit.DepositCardNoInputActivity;
import com.quararex.qp.modules.deposit.DepositKsCiAmountActivity;
import com.quararex.qp.modules.withdraw.WithdrawActivity;
import com.quararex.qp.modules.withdraw.WithdrawAddNewActivity;
import com.quararex.youni.R;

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
	 * phone; a full one goes to the gateway, whose answer is shown (the stand-in adds no money).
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
		ShadowDialog.getLatestDialog().dismiss();
		number.setText("6222 0200 1234 5678");
		input.findViewById(R.id.deposit_submit).performClick();
		waitFor(() -> WalletPasswordTest.dialogShows("暂不支持从银行卡充值"));
		assertTrue(WalletPasswordTest.dialogShows("暂不支持从银行卡充值"));
	}

	/**
	 * Deposit -> a bank that takes deposits through its mobile bank: the amount is bounded by the
	 * wallet's room; the order opens the bank's page, and back from it the gateway says whether the
	 * bank paid it (the stand-in is no bank: it did not), showing the order number.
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
		EditText input = amount.findViewById(R.id.deposit_amount_value);
		input.setText("20");
		amount.findViewById(R.id.deposit_submit).performClick();
		assertTrue(WalletPasswordTest.dialogShows("充值后将超出您的账户容量（5000.0元）\n请确认金额后重新提交"));
		ShadowDialog.getLatestDialog().dismiss();
		input.setText("10");
		Activity cmb = open(amount, amount.findViewById(R.id.deposit_submit));
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		Intent bank = WalletPasswordTest.next(cmb);
		assertEquals(Intent.ACTION_VIEW, bank.getAction());
		String order = bank.getData().getQueryParameter("depositId");
		assertTrue(bank.getDataString(), bank.getDataString().contains("&tokenId="));
		ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
		cmb.findViewById(R.id.deposit_cmb_stbtn).performClick();
		String unpaid = "1、点击确认后，将跳至收支明细，供你查看充值成功结果\n\n2、如未完成充值，请点击重试，继续操作\n\n"
				+ "3、如有疑问，可联系Youni小秘书，注意保留订单号(" + order + ")";
		waitFor(() -> WalletPasswordTest.dialogShows(unpaid));
		assertTrue(WalletPasswordTest.dialogShows(unpaid));
		assertEquals("4990.00", server.getBalance(MOBILE));
	}

	/**
	 * Withdraw with no card -> the banks -> a card of one of them, with the owner's name and ID
	 * number: a short card number is refused on the phone; a full one is bound by the gateway.
	 * Then withdrawing to it.
	 */
	@Test
	public void withdrawToABoundCard() throws Exception {
		setFirstPassword(0, 1, 2, 5, 8);
		Activity banks = open(R.id.btn_zhuancun_layout);
		ListView list = banks.findViewById(R.id.withdraw_banklist_list);
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
		list.performItemClick(null, 0, 0);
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
		// phone; an amount within it goes under the password to the gateway, which, being no bank,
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
	}
}
