// Stand-in for the web client's login server (the login.example host; WebSyncManager.webLogin
// reaches it through HttpUtils.serverUrl when the system property "youni.server" is set), a plain
// one. It listens on 127.0.0.1. A web page's login for a phone waits under a ticket with its code
// "vcode", both pushed to that phone through the chat server (app "web-auth-phone"). It serves POST
// /weblogin/clogin.json: the phone's answer to a waiting login (ticket encrypted with the app's key, as hex).
// An answer with state 1 to a waiting login whose code matches lets that web login in and gets
// resultCode "0"; anything else gets "1".
package com.quararex.stubserver.p3;

import com.quararex.youni.utils.CryptoUtils;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class WebLoginServer {
	private final HttpServer server;
	private final byte[] appKey;
	/** Ticket -> the code of the web login waiting under it. */
	private final Map<String, String> waiting = new HashMap<String, String>();
	private final Set<String> loggedIn = new HashSet<String>();
	private final com.quararex.stubserver.p4.ChatServer chat;

	/** appKey: the app's key that tickets are encrypted with; chat: the chat server the phone is told through. */
	public WebLoginServer(byte[] appKey, com.quararex.stubserver.p4.ChatServer chat) throws IOException {
		this.appKey = appKey;
		this.chat = chat;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/weblogin/clogin.json", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				answer(exchange);
			}
		});
		server.start();
	}

	/** The address to put in "youni.server". */
	public String getUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/** A web page asks to log in as the phone: it waits under the ticket with its code, which the phone is sent. */
	public synchronized void waiting(String phone, String ticket, String vcode) {
		waiting.put(ticket, vcode);
		Map<String, String> fields = new HashMap<String, String>();
		fields.put("ticket", ticket);
		fields.put("vcode", vcode);
		chat.push(phone, "web-auth-phone", fields);
	}

	public synchronized boolean isLoggedIn(String ticket) {
		return loggedIn.contains(ticket);
	}

	private synchronized void answer(HttpExchange exchange) throws IOException {
		Map<String, String> form = new HashMap<String, String>();
		for (String pair : new String(body(exchange), StandardCharsets.UTF_8).split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		String ticket = null;
		try {
			ticket = new String(CryptoUtils.decrypt(appKey, CryptoUtils.fromHex(form.get("ticket"))), StandardCharsets.UTF_8);
		} catch (RuntimeException e) {
			// not a ticket of this app
		}
		String code = "1";
		if (ticket != null && waiting.containsKey(ticket) && waiting.get(ticket).equals(form.get("vcode"))) {
			waiting.remove(ticket);
			if ("1".equals(form.get("state"))) {
				loggedIn.add(ticket);
				code = "0";
			}
		}
		byte[] bytes = ("{\"resultCode\":\"" + code + "\"}").getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(200, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	private static byte[] body(HttpExchange exchange) throws IOException {
		InputStream in = exchange.getRequestBody();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		while ((n = in.read(buffer)) > 0) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}
}
