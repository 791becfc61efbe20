package com.quararex.youni.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.quararex.stubserver.ApiServer;
import com.quararex.stubserver.ChatServer;
import com.quararex.youni.AppContext;
import com.quararex.youni.providers.Threads;
import com.quararex.youni.security.SecurityManager;
import com.quararex.youni.services.YouniService;
import com.quararex.youni.utils.AccountUtils;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.util.Base64;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

/** The chat connection: the sign-in gets its token, the service connects and takes a message. */
@RunWith(RobolectricTestRunner.class)
public class ChatConnectionTest {
	private static final String PHONE = "13900000001";
	private ChatServer chat;
	private ApiServer api;
	private Context app;

	@Before
	public void setUp() throws Exception {
		chat = new ChatServer("im.test");
		api = new ApiServer(chat);
		System.setProperty("youni.server", api.getUrl());
		app = RuntimeEnvironment.getApplication();
		// a network as a device reports it (Robolectric's has no type name)
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, true);
		ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(wifi);
		// the app's singleton keeps the context of the test that made it
		ReflectionHelpers.setStaticField(SecurityManager.class, "instance", null);
	}

	@After
	public void tearDown() {
		api.stop();
		chat.stop();
		System.clearProperty("youni.server");
		AccountUtils.clearCache();
	}

	@Test
	public void signedInServiceConnectsAndStoresAReceivedMessage() throws Exception {
		// the number is registered, and the phone's account saved as registration leaves it
		HttpURLConnection lookup = (HttpURLConnection) new URL(api.getUrl() + "/ur.do?phone=" + PHONE).openConnection();
		assertEquals(200, lookup.getResponseCode());
		AccountUtils.saveAccount(app, PHONE, "pt1@youni", "100001", "p1");
		AppContext.putPreference("woa_version", "woa1.0");

		SecurityManager.getInstance().login(true);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return chat.hasAccount(PHONE);
			}
		});
		// started at boot or after registration with no action, the service connects
		Robolectric.buildService(YouniService.class, new Intent(app, YouniService.class)).create().startCommand(0, 1);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return chat.isOnline(PHONE);
			}
		});

		sendFromPeer("13900000002", "<message to='" + PHONE + "@im.test' type='chat' id='m1'><body>Dinner at eight?</body></message>");
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				Cursor c = app.getContentResolver().query(Threads.YmsColumns.CONTENT_URI, new String[] { "address", "body" },
						null, null, null);
				try {
					return c.moveToFirst() && "13900000002".equals(c.getString(0)) && "Dinner at eight?".equals(c.getString(1));
				} finally {
					c.close();
				}
			}
		});
	}

	/** Another account's client: logs in with its own token and sends the stanza. */
	private void sendFromPeer(String user, String stanza) throws Exception {
		chat.setToken(user, "peer-token");
		Socket peer = new Socket("127.0.0.1", chat.getPort());
		OutputStream out = peer.getOutputStream();
		String open = "<stream:stream to='im.test' xmlns='jabber:client' xmlns:stream='http://etherx.jabber.org/streams'>";
		String plain = "\u0000" + user + "\u0000" + "peer-token";
		out.write((open + "<auth xmlns='urn:ietf:params:xml:ns:xmpp-sasl' mechanism='PLAIN'>"
				+ Base64.getEncoder().encodeToString(plain.getBytes("UTF-8")) + "</auth>").getBytes("UTF-8"));
		Thread.sleep(300);
		out.write((open + "<iq type='set' id='b1'><bind xmlns='urn:ietf:params:xml:ns:xmpp-bind'><resource>pc</resource>"
				+ "</bind></iq>" + stanza).getBytes("UTF-8"));
		out.flush();
		Thread.sleep(300);
		peer.close();
	}

	private static void waitFor(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 200 && !condition.call(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(condition.call());
	}
}
