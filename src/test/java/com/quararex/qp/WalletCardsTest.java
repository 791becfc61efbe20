package com.quararex.qp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;

import com.quararex.qp.modules.deposit.DepositCardNoInputActivity;
import com.quararex.qp.modules.withdraw.WithdrawAddNewActivity;
import com.quararex.youni.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Binding a bank card to the wallet: for adding money, and for withdrawing. */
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
	 * Withdraw with no card -> the banks -> a card of one of them, with the owner's name and ID
	 * number: a short card number is refused on the phone; a full one is bound by the gateway.
	 */
	@Test
	public void withdrawCardIsBound() throws Exception {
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
	}
}
