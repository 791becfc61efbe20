// Stand-in for the room history server (http://sync.example/message/history..., reached through
// the system property "youni.server"): it holds the account's cloud history as message packets
// and answers the two calls MucChatHistoryLoader makes: /message/history/total (how many packets
// are newer and how many older than the loader's bounds) and /message/history (a page of them,
// by offset and count). A path it does not serve gets 404.
package com.quararex.stubserver.p2;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class HistoryServer implements HttpHandler {
	private final HttpServer server;
	/** The history's packets (XML "message" elements), oldest first. */
	private final List<String> packets = new ArrayList<String>();

	public HistoryServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/message/history", this);
		server.start();
	}

	/** "http://127.0.0.1:port", the value for the system property youni.server. */
	public String address() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public synchronized void addPacket(String messageXml) {
		packets.add(messageXml);
	}

	public void stop() {
		server.stop(0);
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		// The loader appends its parameters with '&' even where no '?' came before.
		String target = exchange.getRequestURI().getRawPath();
		if (exchange.getRequestURI().getRawQuery() != null) {
			target += "&" + exchange.getRequestURI().getRawQuery();
		}
		Map<String, String> params = new HashMap<String, String>();
		String[] pieces = target.split("[?&]");
		for (int i = 1; i < pieces.length; i++) {
			int eq = pieces[i].indexOf('=');
			if (eq > 0) {
				params.put(pieces[i].substring(0, eq), pieces[i].substring(eq + 1));
			}
		}
		String body;
		synchronized (this) {
			if ("/message/history/total".equals(pieces[0])) {
				// First the packets newer than the loader's newest, then the older ones: the loader
				// has none at first, so the whole history counts as older.
				body = "<history><total>0</total></history><history><total>" + packets.size()
						+ "</total></history>";
			} else if ("/message/history".equals(pieces[0])) {
				int offset = params.containsKey("offset") ? Integer.parseInt(params.get("offset")) : 0;
				int count = params.containsKey("count") ? Integer.parseInt(params.get("count")) : 10;
				StringBuilder page = new StringBuilder("<packets>");
				for (int i = packets.size() - 1 - offset; i >= 0 && i >= packets.size() - offset - count; i--) {
					page.append(packets.get(i));
				}
				body = page.append("</packets>").toString();
			} else {
				body = null;
			}
		}
		if (body == null) {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(200, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}
}
