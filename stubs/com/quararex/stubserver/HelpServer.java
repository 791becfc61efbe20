// Stand-in for the remote help server (the openlog.example host; SettingsHelpActivity's request
// reaches it through HttpUtils.serverUrl when the system property "youni.server" is set). It
// listens on 127.0.0.1 and serves GET /openlog/post.php?v=...&imei=...[&phone=...]: it opens a
// remote help window of the minutes it was given for the device named by "imei", keeps it, and
// answers {"resultCode":1,"result":{"minutes":N}}; a request with no device gets {"resultCode":0}.
package com.quararex.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public final class HelpServer {
	private final HttpServer server;
	private final int minutes;
	/** Device -> the time its help window ends. */
	private final Map<String, Long> opened = new LinkedHashMap<String, Long>();

	public HelpServer(int minutes) throws IOException {
		this.minutes = minutes;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/openlog/post.php", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				String device = param(exchange.getRequestURI().getRawQuery(), "imei");
				String reply;
				if (device == null || device.length() == 0) {
					reply = "{\"resultCode\":0}";
				} else {
					synchronized (opened) {
						opened.put(device, System.currentTimeMillis() + HelpServer.this.minutes * 60000L);
					}
					reply = "{\"resultCode\":1,\"result\":{\"minutes\":" + HelpServer.this.minutes + "}}";
				}
				byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
				exchange.sendResponseHeaders(200, bytes.length);
				OutputStream out = exchange.getResponseBody();
				out.write(bytes);
				out.close();
			}
		});
		server.start();
	}

	/** The address to put in "youni.server". */
	public String getUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	/** How many devices have a help window open. */
	public int getOpenedCount() {
		synchronized (opened) {
			return opened.size();
		}
	}

	public void stop() {
		server.stop(0);
	}

	private static String param(String query, String name) throws IOException {
		if (query == null) {
			return null;
		}
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0 && pair.substring(0, eq).equals(name)) {
				return URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
			}
		}
		return null;
	}
}
