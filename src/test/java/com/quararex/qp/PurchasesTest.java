package com.quararex.qp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;

import com.quararex.qp.modules.transaction.PurchaseFragment;
import com.quararex.stubserver.p6.WineServer;
import com.quararex.youni.utils.AccountUtils;
import com.quararex.youni.wine.modules.trade.TradeTimelineActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

/** Purchases: the trade screen's "my purchases", which asks the feed server for the account's own. */
@RunWith(RobolectricTestRunner.class)
public class PurchasesTest {
	private WineServer server;

	@After
	public void tearDown() {
		server.stop();
		System.clearProperty("youni.server");
		AccountUtils.clearCache();
	}

	/** With no purchases on the server, the screen asks for the account's own and shows the empty text. */
	@Test
	public void purchasesAskForTheAccountsOwn() throws Exception {
		server = WineServer.start();
		Context app = RuntimeEnvironment.getApplication();
		ReflectionHelpers.setStaticField(AccountUtils.class, "selfPhoneNumber", "13900000031");
		ReflectionHelpers.setStaticField(AccountUtils.class, "numAccount", "3101");
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, true);
		ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(wifi);
		// As the trade timeline's "my purchases" item opens it.
		TradeTimelineActivity trade = Robolectric.buildActivity(TradeTimelineActivity.class,
				new Intent(app, TradeTimelineActivity.class).putExtra("tag", PurchaseFragment.class.getName())).setup().get();
		WineServer.Request[] sent = new WineServer.Request[1];
		WalletTestBase.waitFor(() -> (sent[0] = lastTo("/feed/list_user_purchase")) != null);
		JSONObject asked = new JSONObject(new String(sent[0].body, "UTF-8"));
		assertEquals("3101", asked.getString("sdid"));
		assertEquals("3101", asked.getString("toSdid"));
		PurchaseFragment purchases = (PurchaseFragment) trade.getSupportFragmentManager().findFragmentByTag(PurchaseFragment.class.getName());
		View empty = ReflectionHelpers.getField(purchases, "emptyView");
		WalletTestBase.waitFor(() -> empty.getVisibility() == View.VISIBLE);
		assertEquals(View.VISIBLE, empty.getVisibility());
	}

	private WineServer.Request lastTo(String path) {
		WineServer.Request last = null;
		for (WineServer.Request r : server.requests()) {
			if (r.path.equals(path)) {
				last = r;
			}
		}
		return last;
	}
}
