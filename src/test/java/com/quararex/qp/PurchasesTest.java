package com.quararex.qp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.quararex.qp.modules.transaction.PurchaseFragment;
import com.quararex.youni.R;
import com.quararex.youni.wine.model.WineResource;
import com.quararex.youni.wine.modules.trade.TradeConfirmActivity;
import com.quararex.youni.wine.modules.trade.TradeTimelineActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** Purchases: a post bought through the trade confirmation, then the trade screen's "my purchases". */
@RunWith(RobolectricTestRunner.class)
public class PurchasesTest extends WalletTestBase {

	/**
	 * Buying opens the seller's bill, the password pays it, and "my purchases" asks the feed for
	 * the account's own and lists it paid.
	 */
	@Test
	public void boughtPostIsListedPaid() throws Exception {
		setFirstPassword(0, 1, 2, 5, 8);
		server.addUser("13900139031", "", "100031");
		server.setBalance(MOBILE, "20");
		WineResource feed = new WineResource();
		feed.resourceId = "r31";
		feed.createrSdid = "100031";
		feed.price = 12.5f;
		feed.content = "Old vintage";
		feed.type = 1;
		// As a post's buy button opens it.
		Activity confirm = Robolectric.buildActivity(TradeConfirmActivity.class,
				new Intent(activity, TradeConfirmActivity.class).putExtra("PARAM_FEED", feed)).setup().get();
		FragmentActivity pay = (FragmentActivity) open(confirm, confirm.findViewById(R.id.btn_go_pay));
		draw(pay, 0, 1, 2, 5, 8);
		waitFor(() -> WalletPasswordTest.dialogShows("支付成功"));
		assertTrue(WalletPasswordTest.dialogShows("支付成功"));
		assertEquals("7.50", server.getBalance(MOBILE));
		assertEquals("12.50", server.getBalance("13900139031"));
		// As the trade timeline's "my purchases" item opens it.
		FragmentActivity trade = Robolectric.buildActivity(TradeTimelineActivity.class,
				new Intent(activity, TradeTimelineActivity.class).putExtra("tag", PurchaseFragment.class.getName())).setup().get();
		PurchaseFragment purchases = (PurchaseFragment) trade.getSupportFragmentManager().findFragmentByTag(PurchaseFragment.class.getName());
		BaseAdapter rows = ReflectionHelpers.getField(purchases, "adapter");
		waitFor(() -> rows.getCount() == 1);
		View row = rows.getView(0, null, (ListView) ReflectionHelpers.getField(purchases, "listView"));
		assertEquals("\uffe5 12.50", ((TextView) row.findViewById(R.id.text_value)).getText().toString());
		assertEquals(trade.getString(R.string.qp_already_payed), ((TextView) row.findViewById(R.id.text_paystate)).getText().toString());
		trade.finish();
	}
}
