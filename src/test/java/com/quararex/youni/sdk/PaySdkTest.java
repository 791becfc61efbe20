package com.quararex.youni.sdk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;
import android.widget.TextView;

import com.quararex.qp.modules.wallet.PayPwdManager;
import com.quararex.qp.modules.wallet.SessionManager;
import com.quararex.qp.modules.wallet.TokenManager;
import com.quararex.stubserver.PayServer;
import com.quararex.youni.R;
import com.quararex.youni.main.YouniActivity;
import com.quararex.youni.security.SecurityStorage;
import com.quararex.youni.utils.AccountUtils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/** The pay SDK as another app uses it: it binds PayService, registers its callback and starts a payment. */
@RunWith(RobolectricTestRunner.class)
public class PaySdkTest {
	private static final String MOBILE = "13800138001";
	private final Context context = RuntimeEnvironment.getApplication();
	private PayServer server;
	private IBinder payApi;
	private final List<String> results = new ArrayList<String>();

	@Before
	public void setUp() throws Exception {
		ReflectionHelpers.setStaticField(SessionManager.class, "instance", null);
		ReflectionHelpers.setStaticField(TokenManager.class, "instance", null);
		ReflectionHelpers.setStaticField(PayPwdManager.class, "instance", null);
		server = new PayServer();
		System.setProperty("youni.server", server.getUrl().replace("/qpgw-web", ""));
		// Robolectric's network has no type name; the wallet sends nothing without one.
		ReflectionHelpers.setField(((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
				.getActiveNetworkInfo(), "mTypeName", "MOBILE");
		AccountUtils.saveAccount(context, MOBILE, "pt1@youni", "100001", "p1");
		payApi = Robolectric.buildService(PayService.class).create().get()
				.onBind(new Intent().setClassName(context, PayService.class.getName()));
	}

	@After
	public void tearDown() {
		AccountUtils.clearCache();
		server.stop();
		System.clearProperty("youni.server");
	}

	/** The gateway knows the phone under the key the account server gave it at sign-in. */
	private void knownToTheGateway() {
		String des = Long.toHexString(new java.security.SecureRandom().nextLong());
		server.addUser(MOBILE, des);
		SecurityStorage.putPref(context, "server_des", des);
	}

	/** The wallet's sign-in, as the wallet tab makes it: the session whose ticket the SDK's calls need. */
	private void signedIntoTheWallet() throws InterruptedException {
		knownToTheGateway();
		final int[] status = { 0 };
		SessionManager.getInstance().requestSession(MOBILE, new SessionManager.ResultCallback() {
			@Override
			public void onResult(int result, String errorMsg) {
				status[0] = result;
			}
		});
		for (int i = 0; i < 1000 && status[0] == 0; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(200, status[0]);
	}

	/** The calling app's side of the binder: its callback registered, then the payment started. */
	private void startPay(String order) throws RemoteException {
		Parcel data = Parcel.obtain();
		Parcel reply = Parcel.obtain();
		data.writeInterfaceToken("com.quararex.youni.sdk.IYouniPayApi");
		data.writeStrongBinder(new IBizCallback.BizCallbackStub() {
			@Override
			public void onResult(String resultJson) {
				results.add(resultJson);
			}

			@Override
			public IBinder asBinder() {
				return this;
			}
		});
		payApi.transact(2, data, reply, 0);
		reply.readException();
		data.recycle();
		data = Parcel.obtain();
		data.writeInterfaceToken("com.quararex.youni.sdk.IYouniPayApi");
		data.writeString(order);
		data.writeString("com.example.shop");
		payApi.transact(1, data, Parcel.obtain(), 0);
	}

	/** The screen the service opens, or null when the caller got a result (or 10 s passed) first. */
	private Intent opened() throws InterruptedException {
		for (int i = 0; i < 500 && results.isEmpty(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			if (next != null) {
				return next;
			}
			Thread.sleep(20);
		}
		return null;
	}

	@Test
	public void aBilledOrderOpensThePayScreenWithItsDetails() throws Exception {
		signedIntoTheWallet();
		server.addBill("M1001", "shop1", "12.50");
		startPay("{\"transNo\":\"M1001\",\"customerName\":\"Tea House\",\"productName\":\"Green tea\"}");

		Intent pay = opened();
		assertEquals("com.quararex.youni.sdk.ACTION_PAY", pay.getAction());
		assertEquals(PayActivity.class.getName(),
				context.getPackageManager().resolveActivity(pay, 0).activityInfo.name);
		PayActivity screen = Robolectric.buildActivity(PayActivity.class, pay).setup().get();
		assertEquals("12.50", ((TextView) screen.findViewById(R.id.amount_text)).getText().toString());
		assertEquals("Tea House", ((TextView) screen.findViewById(R.id.pay_to_text)).getText().toString());
		assertEquals("Green tea", ((TextView) screen.findViewById(R.id.item_desc)).getText().toString());
		// a wallet without a payment password yet is asked to be activated before it pays
		shadowOf(Looper.getMainLooper()).idle();
		IconDialog ask = (IconDialog) screen.getSupportFragmentManager().findFragmentByTag(IconDialog.class.getName());
		assertEquals(screen.getString(R.string.sdk_order_goto_active),
				((TextView) ask.getDialog().findViewById(R.id.sdk_mention_text)).getText().toString());
	}

	@Test
	public void anUnverifiedPhoneIsGuidedToVerifyAndAnUnknownOrderFailsToTheCaller() throws Exception {
		// a phone not signed into the wallet: the service guides its user to verify it in the app
		startPay("{\"transNo\":\"M1002\"}");
		Intent guide = opened();
		assertEquals(GuideActivity.class.getName(),
				context.getPackageManager().resolveActivity(guide, 0).activityInfo.name);
		GuideActivity screen = Robolectric.buildActivity(GuideActivity.class, guide).setup().get();
		screen.findViewById(R.id.guide_to_qp_btn).performClick();
		assertEquals(YouniActivity.class.getName(),
				shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("01", new JSONObject(results.remove(0)).getString("transStatus"));

		signedIntoTheWallet();
		startPay("{\"transNo\":\"M404\"}");
		assertEquals(null, opened());
		JSONObject result = new JSONObject(results.remove(0));
		assertEquals("M404", result.getString("transNo"));
		assertEquals("01", result.getString("transStatus"));
		assertEquals("订单不存在", result.getString("msg"));
	}
}
