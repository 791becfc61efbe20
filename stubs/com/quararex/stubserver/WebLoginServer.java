// Stand-in for the web client's login server (the login.example host; WebSyncManager.webLogin
// reaches it through HttpUtils.serverUrl when the system property "youni.server" is set), a plain
// one. It listens on 127.0.0.1. A web page's login for a phone waits under a ticket with its code
// "vcode", both pushed to that phone through the chat server (app "web-auth-phone"). It serves POST
// /weblogin/clogin.json: the phone's answer to a waiting login (ticket encrypted with the app's key, as hex).
// An answer with state 1 to a waiting login whose code matches lets that web login in and gets
// resultCode "0"; anything else gets "1".
// It is also the web sync server (sync.example): POST /message/web/sync/profile keeps a phone's sync
// profile (chat, groupchat, wifionly: "1" or "0"; node: the phone encrypted as hex). A message that the
// web client sends (webSends, a test's call as the web side) is held for its phone, which is told to sync
// (app "web-message-sync" with its syncMessageType); GET /message/web/sync/encrypt gives the phone the held
// messages of the type asked (chat or groupchat, after the timestamp sent) and lets them go, unless its
// profile turned that type off: a page of packets, addresses encrypted, "sync" 1 while more are held.
package com.quararex.stubserver;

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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class WebLoginServer {
	private final HttpServer server;
	private final byte[] appKey;
	/** Ticket -> the code of the web login waiting under it. */
	private final Map<String, String> waiting = new HashMap<String, String>();
	private final Set<String> loggedIn = new HashSet<String>();
	private final ChatServer chat;
	/** Phone -> its sync profile (the form it posted). */
	private final Map<String, Map<String, String>> profiles = new HashMap<String, Map<String, String>>();
	/** Phone -> the messages sent from its web client, held until it fetches them: type, time, stanza. */
	private final Map<String, List<String[]>> held = new HashMap<String, List<String[]>>();
	private long lastStamp;
	/** Messages in one answer. */
	private static final int PAGE = 20;

	/** appKey: the app's key that tickets are encrypted with; chat: the chat server the phone is told through. */
	public WebLoginServer(byte[] appKey, ChatServer chat) throws IOException {
		this.appKey = appKey;
		this.chat = chat;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/weblogin/clogin.json", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				answer(exchange);
			}
		});
		server.createContext("/message/web/sync/profile", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				profile(exchange);
			}
		});
		server.createContext("/message/web/sync/encrypt", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				sync(exchange);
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

	/**
	 * The phone's web client sends a message (type "chat" to a number, "groupchat" to a room's jid): it is
	 * held for the phone, which is told to sync that type.
	 */
	public synchronized void webSends(String phone, String type, String to, String body) {
		lastStamp = Math.max(lastStamp + 1, System.currentTimeMillis());
		String from = phone + "@" + chat.getDomain() + "/web";
		String address = "chat".equals(type) ? to + "@" + chat.getDomain() : to;
		String stanza = "<message id='" + java.util.UUID.randomUUID() + "' type='" + type + "' from='" + hex(from) + "' to='"
				+ hex(address) + "'><body>" + body.replace("&", "&amp;").replace("<", "&lt;") + "</body><t xmlns='s' stamp='"
				+ lastStamp + "'/></message>";
		held.computeIfAbsent(phone, p -> new ArrayList<String[]>()).add(new String[] { type, String.valueOf(lastStamp), stanza });
		Map<String, String> fields = new HashMap<String, String>();
		fields.put("syncMessageType", type);
		chat.push(phone, "web-message-sync", fields);
	}

	private synchronized void profile(HttpExchange exchange) throws IOException {
		Map<String, String> form = form(new String(body(exchange), StandardCharsets.UTF_8));
		String phone = phone(form.get("node"));
		if (phone != null) {
			profiles.put(phone, form);
		}
		send(exchange, phone != null ? "{\"result\":\"success\"}" : "{\"result\":\"fail\"}");
	}

	/** The held messages of the type asked, sent after the timestamp, oldest first, a page at a time. */
	private synchronized void sync(HttpExchange exchange) throws IOException {
		Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
		String phone = phone(query.get("node"));
		String type = query.get("type");
		Map<String, String> profile = profiles.get(phone);
		long after = query.containsKey("timestamp") ? Long.parseLong(query.get("timestamp")) : 0;
		List<String[]> page = new ArrayList<String[]>();
		boolean more = false;
		// a type the phone's profile turned off stays held
		if (phone != null && held.containsKey(phone) && (profile == null || !"0".equals(profile.get(type)))) {
			for (String[] message : new ArrayList<String[]>(held.get(phone))) {
				if (message[0].equals(type) && Long.parseLong(message[1]) > after) {
					more |= page.size() == PAGE;
					if (page.size() < PAGE) {
						page.add(message);
						held.get(phone).remove(message);
					}
				}
			}
		}
		StringBuilder xml = new StringBuilder("<packets count='").append(page.size()).append("' last-timestamp='")
				.append(page.isEmpty() ? after : page.get(page.size() - 1)[1]).append("' sync='").append(more ? 1 : 0)
				.append("' encrypt='1'>");
		for (String[] message : page) {
			xml.append(message[2]);
		}
		send(exchange, xml.append("</packets>").toString());
	}

	/** The number in a node (encrypted with the app's key, as hex), or null. */
	private String phone(String node) {
		try {
			return new String(CryptoUtils.decrypt(appKey, CryptoUtils.fromHex(node)), StandardCharsets.UTF_8);
		} catch (Exception e) {
			return null;
		}
	}

	private String hex(String text) {
		return CryptoUtils.toHex(CryptoUtils.encrypt(appKey, text.getBytes(StandardCharsets.UTF_8)));
	}

	private static Map<String, String> form(String encoded) throws IOException {
		Map<String, String> form = new HashMap<String, String>();
		for (String pair : encoded == null ? new String[0] : encoded.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return form;
	}

	private static void send(HttpExchange exchange, String text) throws IOException {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(200, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	private synchronized void answer(HttpExchange exchange) throws IOException {
		Map<String, String> form = form(new String(body(exchange), StandardCharsets.UTF_8));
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
		send(exchange, "{\"resultCode\":\"" + code + "\"}");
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
