// Stand-in for the usage log server (the log.stats.example host; the app's posts reach it through
// HttpUtils.serverUrl when the system property "youni.server" is set). It listens on 127.0.0.1,
// takes the gzip-compressed "key=value&..." bodies StatsUploader posts to /iClick/<kind>
// (statistics, uninstall...), keeps each one decoded, by kind, and answers {"returnCode":"1"};
// a body it can't read gets {"returnCode":"0"}.
package com.quararex.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

public final class StatsServer {
	private final HttpServer server;
	private final Map<String, List<Map<String, String>>> received = new LinkedHashMap<String, List<Map<String, String>>>();

	public StatsServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/iClick/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				String kind = exchange.getRequestURI().getPath().substring("/iClick/".length());
				Map<String, String> fields = read(exchange.getRequestBody());
				byte[] reply = ("{\"returnCode\":\"" + (fields != null ? "1" : "0") + "\"}").getBytes(StandardCharsets.UTF_8);
				exchange.sendResponseHeaders(200, reply.length);
				OutputStream out = exchange.getResponseBody();
				out.write(reply);
				out.close();
				// Kept once answered, so a caller that waits for it finds the exchange over.
				if (fields != null) {
					synchronized (received) {
						List<Map<String, String>> list = received.get(kind);
						if (list == null) {
							list = new ArrayList<Map<String, String>>();
							received.put(kind, list);
						}
						list.add(fields);
					}
				}
			}
		});
		server.start();
	}

	/** The address to put in "youni.server". */
	public String getUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	/** The posts of one kind that arrived so far, each as its fields. */
	public List<Map<String, String>> getReceived(String kind) {
		synchronized (received) {
			List<Map<String, String>> list = received.get(kind);
			return list == null ? new ArrayList<Map<String, String>>() : new ArrayList<Map<String, String>>(list);
		}
	}

	public void stop() {
		server.stop(0);
	}

	private static Map<String, String> read(InputStream body) throws IOException {
		ByteArrayOutputStream raw = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		while ((n = body.read(buffer)) > 0) {
			raw.write(buffer, 0, n);
		}
		String text;
		try {
			GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(raw.toByteArray()));
			ByteArrayOutputStream plain = new ByteArrayOutputStream();
			while ((n = in.read(buffer)) > 0) {
				plain.write(buffer, 0, n);
			}
			text = new String(plain.toByteArray(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			return null;
		}
		Map<String, String> fields = new LinkedHashMap<String, String>();
		for (String pair : text.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				fields.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return fields;
	}
}
