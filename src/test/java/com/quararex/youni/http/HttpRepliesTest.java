package com.quararex.youni.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.quararex.youni.AppContext;
import com.quararex.youni.crypto.DesCipher;
import com.quararex.youni.net.AccountInfoResponse2;
import com.quararex.youni.net.AccountRequest;
import com.quararex.youni.net.ApiRequests;
import com.quararex.youni.security.SecurityStorage;
import com.quararex.youni.utils.AccountUtils;
import com.quararex.youni.wine.api.FriendListRequest;
import com.quararex.youni.wine.api.FriendSyncResponse;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * What the app's two HTTP paths make of a server's replies: RequestDispatcher (the wine, group and
 * wallet calls) and HttpAsyncTask with ApiRequests (account, contacts, news). The server here is a
 * plain socket that answers as the test says: a reply, a gateway's web page, or nothing at all.
 */
@RunWith(RobolectricTestRunner.class)
public class HttpRepliesTest {
	private final Context app = RuntimeEnvironment.getApplication();
	private HttpServer server;
	private String contentType;
	private String reply;
	private boolean secured;
	private String asked;

	@Before
	public void setUp() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				asked = exchange.getRequestURI().getPath() + " "
						+ new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
				byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
				exchange.getResponseHeaders().set("Content-Type", contentType);
				if (secured) {
					exchange.getResponseHeaders().set("X-Server-Sec", "true");
				}
				exchange.sendResponseHeaders(200, bytes.length);
				OutputStream out = exchange.getResponseBody();
				out.write(bytes);
				out.close();
			}
		});
		server.start();
		System.setProperty("youni.server", "http://127.0.0.1:" + server.getAddress().getPort());
		AccountUtils.saveAccount(app, "13900000051", "pt51@youni", "100051", "p1");
	}

	@After
	public void tearDown() {
		server.stop(0);
		AccountUtils.clearCache();
		ReflectionHelpers.setStaticField(AppContext.class, "preferences", null);
	}

	@Test
	public void dispatcherParsesOnlyAJsonReplyAndOpensASecuredOneWithTheAccountsKey() throws Exception {
		// the friend list sync, as the wine friends screen sends it
		SecurityStorage.putPref(app, "server_des", "k5Ey51aW");
		contentType = "application/json";
		secured = true;
		reply = Base64.getEncoder().encodeToString(DesCipher.encryptBytes("k5Ey51aW",
				"{\"resultCode\":0,\"ts\":77,\"add\":[]}".getBytes(StandardCharsets.UTF_8)));
		FriendSyncResponse friends = (FriendSyncResponse) RequestDispatcher.sendSync(new FriendListRequest(), app);
		assertTrue(asked, asked.startsWith("/uic/v2/friendships/friends.json {\"sdid\":\"100051\""));
		assertEquals(0, friends.getParseState());
		assertEquals(0, friends.getResultCode());
		assertEquals("77", friends.getTimestamp());

		// a gateway's page in place of the reply is not read
		secured = false;
		contentType = "text/html; charset=utf-8";
		reply = "{\"resultCode\":0,\"ts\":78}";
		friends = (FriendSyncResponse) RequestDispatcher.sendSync(new FriendListRequest(), app);
		assertEquals(6, friends.getParseState());
		assertNull(friends.getTimestamp());

		// a reply that is no JSON object
		contentType = "application/json";
		reply = "busy";
		assertEquals(5, RequestDispatcher.sendSync(new FriendListRequest(), app).getParseState());

		// no server
		server.stop(0);
		assertEquals(2, RequestDispatcher.sendSync(new FriendListRequest(), app).getParseState());
	}

	@Test
	public void asyncTaskMarksRefusedAndUnreadableRepliesForItsCaller() throws Exception {
		// the account lookup, as registration sends it
		contentType = "application/json";
		reply = "{\"resultCode\":99}";
		HttpResponse<AccountInfoResponse2> refused = lookup();
		assertTrue(asked, asked.startsWith("/ur.do "));
		assertEquals(7, refused.getBodyLength());
		assertEquals(99, refused.getMessage().getResultCode());

		contentType = "text/vnd.wap.wml";
		HttpResponse<AccountInfoResponse2> page = lookup();
		assertEquals(9, page.getBodyLength());
		assertNull(page.getMessage());

		server.stop(0);
		HttpResponse<AccountInfoResponse2> none = lookup();
		assertEquals(3, none.getBodyLength());
		assertNull(none.getMessage());
	}

	/** The account lookup's response, once its callback has it. */
	private HttpResponse<AccountInfoResponse2> lookup() throws InterruptedException {
		final Object[] got = new Object[1];
		ApiRequests.lookupPhoneNumber(new AccountRequest("pt51@youni", "100051", "13900000051", "p1", null, "2.0"),
				new HttpCallback<AccountRequest, AccountInfoResponse2>() {
					public void onResponse(HttpRequest<AccountRequest> request, HttpResponse<AccountInfoResponse2> response) {
						got[0] = response;
					}

					public void onError(Exception e, String message) {
					}
				}, null, app);
		for (int i = 0; i < 400 && got[0] == null; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		@SuppressWarnings("unchecked")
		HttpResponse<AccountInfoResponse2> response = (HttpResponse<AccountInfoResponse2>) got[0];
		return response;
	}
}
