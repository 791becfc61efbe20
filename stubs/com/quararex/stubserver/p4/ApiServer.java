// Stand-in for the app's HTTP servers (the .example hosts that HttpUtils.serverUrl sends to the
// address in the system property "youni.server"). It listens on 127.0.0.1 and answers, by path,
// the calls that the app's jobs make; a path it does not serve gets 404.
package com.quararex.stubserver.p4;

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
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class ApiServer {
	private final HttpServer server;
	private final ChatServer chat;

	public ApiServer(ChatServer chat) throws IOException {
		this.chat = chat;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/dispatch", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				dispatch(exchange);
			}
		});
		server.start();
	}

	/** The address to put in the system property "youni.server". */
	public String getUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/** Query parameters of a request. */
	static Map<String, String> query(HttpExchange exchange) {
		Map<String, String> params = new LinkedHashMap<String, String>();
		String raw = exchange.getRequestURI().getRawQuery();
		if (raw == null) {
			return params;
		}
		for (String pair : raw.split("&")) {
			int eq = pair.indexOf('=');
			try {
				if (eq < 0) {
					params.put(URLDecoder.decode(pair, StandardCharsets.UTF_8), "");
				} else {
					params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
							URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
				}
			} catch (IllegalArgumentException e) {
				params.put(pair, "");
			}
		}
		return params;
	}

	static byte[] body(HttpExchange exchange) throws IOException {
		InputStream in = exchange.getRequestBody();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int n;
		while ((n = in.read(buf)) > 0) {
			out.write(buf, 0, n);
		}
		return out.toByteArray();
	}

	static void reply(HttpExchange exchange, int status, String json) throws IOException {
		byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	/**
	 * Where an account's chat connection goes: this machine's chat server, which speaks XMPP. An
	 * account the chat server has no token for is refused.
	 */
	private void dispatch(HttpExchange exchange) throws IOException {
		body(exchange);
		Map<String, String> params = query(exchange);
		String user = params.get("username");
		JSONObject json = new JSONObject();
		try {
			if (user == null || user.length() == 0 || !chat.hasAccount(user)) {
				json.put("success", false);
			} else {
				json.put("success", true);
				json.put("host", "127.0.0.1");
				json.put("port", chat.getPort());
				json.put("domain", chat.getDomain());
				json.put("version", "xmpp_1.0");
			}
		} catch (JSONException e) {
			reply(exchange, 500, "{}");
			return;
		}
		reply(exchange, 200, json.toString());
	}
}
