// Stand-in for the group chat server (the groupchat.example host; the app's requests reach it
// through HttpUtils.serverUrl when the system property "youni.server" is set). It listens on
// 127.0.0.1 and serves the calls of the group screens: /groupchat/applyJoin keeps each request to
// join a room (a room made private refuses it with resultCode 4003), and
// /groupchat/userAgreeEnable gives (GET) and stores (POST) each phone's "members must be agreed"
// setting. Phones are kept as the app sends them (encoded); a request without one gets 400.
package com.quararex.stubserver.p3;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public final class GroupServer {
	private final HttpServer server;
	private final Set<String> privateRooms = new HashSet<String>();
	/** Each accepted request to join, as sent. */
	private final List<JSONObject> applications = new ArrayList<JSONObject>();
	private final Map<String, Boolean> agreeEnable = new HashMap<String, Boolean>();

	public GroupServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/groupchat/applyJoin", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				applyJoin(exchange);
			}
		});
		server.createContext("/groupchat/userAgreeEnable", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				userAgreeEnable(exchange);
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

	/** Rooms that take no requests to join. */
	public synchronized void setPrivate(String roomJid) {
		privateRooms.add(roomJid);
	}

	public synchronized List<JSONObject> getApplications() {
		return new ArrayList<JSONObject>(applications);
	}

	/** The stored setting of a phone (as sent), or null when it never set one. */
	public synchronized Boolean getAgreeEnable(String phone) {
		return agreeEnable.get(phone);
	}

	private synchronized void applyJoin(HttpExchange exchange) throws IOException {
		JSONObject json = new JSONObject();
		try {
			JSONObject request = new JSONObject(new String(body(exchange), StandardCharsets.UTF_8));
			String room = request.optString("roomJID");
			if (request.optString("userPhone").length() == 0 || room.length() == 0) {
				json.put("resultCode", 400);
			} else if (privateRooms.contains(room)) {
				json.put("resultCode", 4003);
			} else {
				applications.add(request);
				json.put("resultCode", 200).put("resultPayload", room);
			}
		} catch (JSONException e) {
			reply(exchange, "{\"resultCode\":400}");
			return;
		}
		reply(exchange, json.toString());
	}

	private synchronized void userAgreeEnable(HttpExchange exchange) throws IOException {
		JSONObject json = new JSONObject();
		try {
			if ("GET".equals(exchange.getRequestMethod())) {
				String phone = null;
				String query = exchange.getRequestURI().getRawQuery();
				for (String pair : query == null ? new String[0] : query.split("&")) {
					if (pair.startsWith("phone=")) {
						phone = pair.substring("phone=".length());
					}
				}
				if (phone == null || phone.length() == 0) {
					json.put("resultCode", 400);
				} else {
					Boolean enable = agreeEnable.get(phone);
					json.put("resultCode", 200).put("userAgreeEnable", enable != null && enable.booleanValue());
				}
			} else {
				JSONObject request = new JSONObject(new String(body(exchange), StandardCharsets.UTF_8));
				String phone = request.optString("phone");
				if (phone.length() == 0 || !request.has("userAgreeEnable")) {
					json.put("resultCode", 400);
				} else {
					agreeEnable.put(phone, Boolean.valueOf(request.getBoolean("userAgreeEnable")));
					json.put("resultCode", 200);
				}
			}
		} catch (JSONException e) {
			reply(exchange, "{\"resultCode\":400}");
			return;
		}
		reply(exchange, json.toString());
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

	private static void reply(HttpExchange exchange, String text) throws IOException {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(200, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}
}
