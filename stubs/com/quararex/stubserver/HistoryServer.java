// Stand-in for the room history server (the sync.example host; MucChatHistoryLoader's requests reach
// it through MucHelper.downloadHistory when the system property "youni.server" is set) when it is
// out of order. It listens on 127.0.0.1: /message/history/total counts the given messages, older
// and newer, for any room, but /message/history answers each page with its error page (HTML, not
// a page of messages).
package com.quararex.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public final class HistoryServer {
	private final HttpServer server;

	public HistoryServer(final int older, final int newer) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/message/history", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				String reply;
				if (exchange.getRequestURI().getPath().startsWith("/message/history/total")) {
					reply = "<history><total>" + older + "</total></history><history><total>" + newer
							+ "</total></history>";
				} else {
					reply = "<html><body>Service busy, try again later<br></body></html>";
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

	public void stop() {
		server.stop(0);
	}
}
