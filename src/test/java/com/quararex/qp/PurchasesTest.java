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
import com.quararex.qp.modules.transaction.TransMySalesFragment;
import com.quararex.qp.modules.transaction.TransPurchaseListActivity;
import com.quararex.qp.modules.transaction.TransPurchaseListFragment;
import com.quararex.qp.v2.activities.QpOrderAuthPasswordActivity;
import com.quararex.stubserver.WineServer;
import com.quararex.youni.R;
import com.quararex.youni.wine.WineTestSupport;
import com.quararex.youni.wine.model.WineResource;
import com.quararex.youni.wine.modules.trade.TradeConfirmActivity;
import com.quararex.youni.wine.modules.trade.TradeTimelineActivity;

import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Purchases: a post bought through the trade confirmation, the trade screen's "my purchases", and "my sales". */
@RunWith(RobolectricTestRunner.class)
public class PurchasesTest extends WalletTestBase {
	private ActivityController<TradeTimelineActivity> trade;

	/**
	 * Buying opens the seller's bill; left unpaid, "my purchases" (which asks the feed for the
	 * account's own) lists it waiting, and its pay button pays it with the password, after which
	 * it is listed paid.
	 */
	@Test
	public void boughtPostIsPaidFromPurchases() throws Exception {
		setFirstPassword(0, 1, 2, 5, 8);
		server.addUser("13900139031", "", "100031");
		server.setBalance(MOBILE, "20");
		WineResource feed = new WineResource();
		feed.resourceId = "r31";
		feed.createrSdid = "100031";
		feed.price = 12.5f;
		feed.content = "Old vintage";
		feed.type = 1;
		// As a post's buy button opens it; the password screen it opens next is left.
		Activity confirm = Robolectric.buildActivity(TradeConfirmActivity.class,
				new Intent(activity, TradeConfirmActivity.class).putExtra("PARAM_FEED", feed)).setup().get();
		assertEquals(QpOrderAuthPasswordActivity.class.getName(),
				click(confirm, confirm.findViewById(R.id.btn_go_pay)).getComponent().getClassName());
		View row = purchase(R.string.qp_wait_paying);
		assertEquals("\uffe5 12.50", ((TextView) row.findViewById(R.id.text_value)).getText().toString());
		Activity again = open(trade.get(), row.findViewById(R.id.btn_trade));
		trade.pause().stop().destroy();
		FragmentActivity pay = (FragmentActivity) Robolectric.buildActivity(QpOrderAuthPasswordActivity.class,
				WalletPasswordTest.next(again)).setup().get();
		draw(pay, 0, 1, 2, 5, 8);
		waitFor(() -> WalletPasswordTest.dialogShows("支付成功"));
		assertTrue(WalletPasswordTest.dialogShows("支付成功"));
		assertEquals("7.50", server.getBalance(MOBILE));
		assertEquals("12.50", server.getBalance("13900139031"));
		purchase(R.string.qp_already_payed);
		trade.pause().stop().destroy();
	}

	/**
	 * A bought post left unpaid past its 15 minutes is still listed waiting for payment when its row
	 * is drawn again, and its pay button says the order is not paid yet.
	 */
	@Test
	public void unpaidPurchaseStaysUnpaidPastItsTime() throws Exception {
		setFirstPassword(0, 1, 2, 5, 8);
		server.addUser("13900139032", "", "100032");
		server.setBalance(MOBILE, "20");
		WineResource feed = new WineResource();
		feed.resourceId = "r32";
		feed.createrSdid = "100032";
		feed.price = 12.5f;
		feed.content = "Old vintage";
		feed.type = 1;
		Activity confirm = Robolectric.buildActivity(TradeConfirmActivity.class,
				new Intent(activity, TradeConfirmActivity.class).putExtra("PARAM_FEED", feed)).setup().get();
		assertEquals(QpOrderAuthPasswordActivity.class.getName(),
				click(confirm, confirm.findViewById(R.id.btn_go_pay)).getComponent().getClassName());
		// the bill was opened 16 minutes ago
		waitFor(() -> ((java.util.Map<?, ?>) ReflectionHelpers.getField(server, "purchases")).size() == 1);
		String[] bill = (String[]) ((java.util.Map<?, ?>) ReflectionHelpers.getField(server, "purchases")).values().iterator().next();
		bill[6] = String.valueOf(System.currentTimeMillis() - TimeUnit.MINUTES.toMillis(16));
		purchase(R.string.qp_wait_paying);
		// drawn again, as a list draws its rows more than once
		PurchaseFragment purchases = (PurchaseFragment) trade.get().getSupportFragmentManager().findFragmentByTag(PurchaseFragment.class.getName());
		View row = ((BaseAdapter) ReflectionHelpers.getField(purchases, "adapter")).getView(0, null,
				(ListView) ReflectionHelpers.getField(purchases, "listView"));
		assertEquals(activity.getString(R.string.qp_wait_paying), ((TextView) row.findViewById(R.id.text_paystate)).getText().toString());
		assertEquals(View.VISIBLE, row.findViewById(R.id.btn_trade).getVisibility());
		row.findViewById(R.id.btn_trade).performClick();
		assertEquals(activity.getString(R.string.qp_order_repay_tips), ShadowToast.getTextOfLatestToast());
		trade.pause().stop().destroy();
	}

	/** My sales, the trade screen's first tab, lists the account's own posts for sale from the feed, on sale at their price. */
	@Test
	public void mySalesListsOwnPostsForSale() throws Exception {
		WineServer feeds = WineServer.start();
		try {
			WineTestSupport.send(feeds, "/feed/postText", new JSONObject().put("sdid", "100001").put("content", "My own bottle")
					.put("price", 8).put("storeCount", 3));
			WineTestSupport.send(feeds, "/feed/postText", new JSONObject().put("sdid", "100001").put("content", "Not for sale"));
			WineTestSupport.send(feeds, "/feed/postText", new JSONObject().put("sdid", "100002").put("content", "Their bottle")
					.put("price", 9).put("storeCount", 1));
			trade = Robolectric.buildActivity(TradeTimelineActivity.class, new Intent(activity, TradeTimelineActivity.class)).setup();
			TransMySalesFragment sales = (TransMySalesFragment) trade.get().getSupportFragmentManager()
					.findFragmentByTag(TransMySalesFragment.class.getName());
			BaseAdapter rows = ReflectionHelpers.getField(sales, "adapter");
			ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
			waitFor(() -> rows.getCount() == 1);
			View row = rows.getView(0, null, (ListView) ReflectionHelpers.getField(sales, "listView"));
			assertEquals("My own bottle", ((TextView) row.findViewById(R.id.sale_introduction)).getText().toString());
			assertTrue(((TextView) row.findViewById(R.id.sale_price)).getText().toString().contains("8.00"));
			assertEquals(activity.getString(R.string.sale_state_onsale), ((TextView) row.findViewById(R.id.sale_state)).getText().toString());
			trade.pause().stop().destroy();
		} finally {
			feeds.stop();
		}
	}

	/**
	 * A sale's buyers: "my sales" keeps the account's sale on the phone, and its buyers' list (as a
	 * row's "more" link opens it) asks the billing side for those who paid for it.
	 */
	@Test
	public void buyersOfASaleAreListed() throws Exception {
		WineServer feeds = WineServer.start();
		try {
			System.setProperty("youni.server", server.getUrl().replace("/qpgw-web", ""));
			server.passOthersTo(feeds.url(""));
			WineTestSupport.send(feeds, "/feed/postText", new JSONObject().put("sdid", "100001").put("content", "Cellar case")
					.put("price", 8).put("storeCount", 3));
			server.addUser("13900139051", "", "100051");
			server.setBalance("13900139051", "20");
			server.buy("13900139051", MOBILE, feeds.postIds().get(0), "8");
			trade = Robolectric.buildActivity(TradeTimelineActivity.class, new Intent(activity, TradeTimelineActivity.class)).setup();
			BaseAdapter sales = ReflectionHelpers.getField(trade.get().getSupportFragmentManager()
					.findFragmentByTag(TransMySalesFragment.class.getName()), "adapter");
			ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
			waitFor(() -> sales.getCount() == 1);
			trade.pause().stop().destroy();
			// The link shows past five buyers, of whom the feed's list says nothing: opened as it does.
			ActivityController<TransPurchaseListActivity> list = Robolectric.buildActivity(TransPurchaseListActivity.class,
					new Intent(activity, TransPurchaseListActivity.class).putExtra("resId", feeds.postIds().get(0))).setup();
			TransPurchaseListFragment buyers = (TransPurchaseListFragment) list.get().getSupportFragmentManager()
					.findFragmentByTag(TransPurchaseListFragment.class.getSimpleName());
			BaseAdapter rows = ReflectionHelpers.getField(buyers, "adapter");
			ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
			waitFor(() -> rows.getCount() == 1);
			View row = rows.getView(0, null, (ListView) ReflectionHelpers.getField(buyers, "listView"));
			assertEquals("13900139051", ((TextView) row.findViewById(R.id.purchase_name)).getText().toString());
			assertEquals("12.00", server.getBalance("13900139051"));
			list.pause().stop().destroy();
		} finally {
			feeds.stop();
		}
	}

	/** Opens "my purchases" as the trade timeline's item does, and gives its one row once it shows that state. */
	private View purchase(int state) throws Exception {
		trade = Robolectric.buildActivity(TradeTimelineActivity.class,
				new Intent(activity, TradeTimelineActivity.class).putExtra("tag", PurchaseFragment.class.getName())).setup();
		PurchaseFragment purchases = (PurchaseFragment) trade.get().getSupportFragmentManager().findFragmentByTag(PurchaseFragment.class.getName());
		BaseAdapter rows = ReflectionHelpers.getField(purchases, "adapter");
		ListView list = ReflectionHelpers.getField(purchases, "listView");
		// Past the refresh from the feed that follows the rows kept on the phone.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		View[] row = new View[1];
		waitFor(() -> rows.getCount() == 1 && ((TextView) (row[0] = rows.getView(0, null, list)).findViewById(R.id.text_paystate))
				.getText().toString().equals(activity.getString(state)));
		assertEquals(activity.getString(state), ((TextView) row[0].findViewById(R.id.text_paystate)).getText().toString());
		return row[0];
	}
}
