package com.quararex.qp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.quararex.qp.modules.deposit.DepositCardNoInputActivity;
import com.quararex.youni.R;

import org.junit.Test;
import org.junit.runner.RunWith;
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
}
