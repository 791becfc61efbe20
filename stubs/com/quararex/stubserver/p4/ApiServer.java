// Stand-in for the app's HTTP servers (the .example hosts that HttpUtils.serverUrl sends to the
// address in the system property "youni.server"). It listens on 127.0.0.1 and answers, by path,
// the calls that the app's jobs make: the chat dispatch, the news channel list and subscriptions,
// and the files (news packages, feeds, images) put on it; a path it does not serve gets 404.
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
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ApiServer {
	private final HttpServer server;
	private final ChatServer chat;
	/** News channels by id, as the channel list gives them (without the subscription). */
	private final Map<Integer, JSONObject> channels = new LinkedHashMap<Integer, JSONObject>();
	/** "phone:channelId" of each subscription. */
	private final Set<String> subscriptions = new HashSet<String>();
	/** Files served by path. */
	private final Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();

	public ApiServer(ChatServer chat) throws IOException {
		this.chat = chat;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/dispatch", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				dispatch(exchange);
			}
		});
		server.createContext("/channel/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				channel(exchange);
			}
		});
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				file(exchange);
			}
		});
		server.start();
	}

	/** A news channel that the channel list offers; input 1 lets its readers write to it. */
	public synchronized void addChannel(int id, String title, String description, String resourceUrl, int input) {
		try {
			channels.put(id, new JSONObject().put("channelId", id).put("channelTitle", title)
					.put("channelDesc", description).put("resourceUrl", resourceUrl)
					.put("updateTime", System.currentTimeMillis()).put("input", input));
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}

	public synchronized boolean isSubscribed(String phone, int channelId) {
		return subscriptions.contains(phone + ":" + channelId);
	}

	/** A file that GET on the path returns. */
	public synchronized void putFile(String path, byte[] content) {
		files.put(path, content);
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

	/** Form fields of a POST body, or the query of a GET. */
	static Map<String, String> form(HttpExchange exchange) throws IOException {
		Map<String, String> params = query(exchange);
		String body = new String(body(exchange), StandardCharsets.UTF_8);
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return params;
	}

	/**
	 * The news channel service: list_info.do gives the channels, each marked subscribed or not for
	 * the asking phone; subscribe.do and unsubscribe.do change that phone's subscription. A request
	 * without a phone gets resultCode 99, an unknown channel resultCode 1.
	 */
	private synchronized void channel(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> params = form(exchange);
		String phone = params.get("phone");
		JSONObject json = new JSONObject();
		try {
			if (phone == null || phone.length() == 0) {
				json.put("resultCode", 99);
			} else if (path.endsWith("/list_info.do")) {
				JSONArray list = new JSONArray();
				for (Map.Entry<Integer, JSONObject> entry : channels.entrySet()) {
					JSONObject channel = new JSONObject(entry.getValue().toString());
					channel.put("isSubscibe", isSubscribed(phone, entry.getKey()) ? 1 : 0);
					list.put(channel);
				}
				json.put("resultCode", 0).put("channels", list);
			} else if (path.endsWith("/subscribe.do") || path.endsWith("/unsubscribe.do")) {
				int id;
				try {
					id = Integer.parseInt(params.get("channelId"));
				} catch (NumberFormatException e) {
					id = -1;
				}
				if (!channels.containsKey(id)) {
					json.put("resultCode", 1);
				} else {
					if (path.endsWith("/unsubscribe.do")) {
						subscriptions.remove(phone + ":" + id);
					} else {
						subscriptions.add(phone + ":" + id);
					}
					json.put("resultCode", 0);
				}
			} else {
				reply(exchange, 404, "{}");
				return;
			}
		} catch (JSONException e) {
			reply(exchange, 500, "{}");
			return;
		}
		reply(exchange, 200, json.toString());
	}

	private void file(HttpExchange exchange) throws IOException {
		body(exchange);
		byte[] content;
		synchronized (this) {
			content = files.get(exchange.getRequestURI().getPath());
		}
		if (content == null) {
			reply(exchange, 404, "{}");
			return;
		}
		exchange.sendResponseHeaders(200, content.length);
		OutputStream out = exchange.getResponseBody();
		out.write(content);
		out.close();
	}
}
