// Stand-in for the enterprise directory server (enterprise.service.example; the contacts service
// reaches it through HttpUtils.serverUrl when the system property "youni.server" is set). It listens
// on 127.0.0.1 and answers GET /services/enterprise/list: the companies' service numbers (name and
// picture) changed after the list version the client holds (its "t" after "v"; all of them without
// it), each with status 1 (added since), 0 (changed since) or -1 (taken off since), and the time of
// the latest change as the next version.
// A request without the account's numAccount gets resultCode 1.
package com.quararex.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public final class EnterpriseServer {
	private final HttpServer server;
	/** Each number's name, picture, and times (on the server's clock) added, changed and taken off (0: not). */
	private final Map<String, Object[]> numbers = new LinkedHashMap<String, Object[]>();
	private long clock;

	public EnterpriseServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/services/enterprise/list", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				byte[] reply = answer(exchange.getRequestURI().getRawQuery()).getBytes(StandardCharsets.UTF_8);
				exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
				exchange.sendResponseHeaders(200, reply.length);
				OutputStream out = exchange.getResponseBody();
				out.write(reply);
				out.close();
			}
		});
		server.start();
	}

	/** Lists a company's number, or changes its name or picture ("default" for the shared one). */
	public synchronized void put(String phone, String name, String imgUrl) {
		Object[] old = numbers.get(phone);
		clock++;
		long added = old == null || (Long) old[4] != 0 ? clock : (Long) old[2];
		numbers.put(phone, new Object[] { name, imgUrl, added, clock, 0L });
	}

	public synchronized void remove(String phone) {
		Object[] entry = numbers.get(phone);
		if (entry != null) {
			entry[3] = entry[4] = ++clock;
		}
	}

	private synchronized String answer(String query) {
		// the signature's own "t" (its time) comes before "v"; the list's version, if any, after it
		Map<String, String> params = new LinkedHashMap<String, String>();
		long since = 0;
		for (String pair : (query == null ? "" : query).split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0 && "t".equals(pair.substring(0, eq)) && params.containsKey("v")) {
				since = Long.parseLong(pair.substring(eq + 1));
			} else if (eq > 0) {
				params.put(pair.substring(0, eq), pair.substring(eq + 1));
			}
		}
		try {
			if (params.get("numAccount") == null || params.get("numAccount").isEmpty()) {
				return new JSONObject().put("resultCode", 1).toString();
			}
			JSONObject result = new JSONObject();
			for (Map.Entry<String, Object[]> e : numbers.entrySet()) {
				Object[] n = e.getValue();
				if ((Long) n[3] > since && ((Long) n[4] == 0 || (Long) n[2] <= since)) {
					int status = (Long) n[4] != 0 ? -1 : (Long) n[2] > since ? 1 : 0;
					result.put(e.getKey(), new JSONObject().put("name", n[0]).put("imgUrl", n[1]).put("status", status));
				}
			}
			return new JSONObject().put("resultCode", 0).put("timestamp", clock)
					.put("defaultPic", getUrl() + "/pic/enterprise.png").put("result", result).toString();
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The address to put in "youni.server". */
	public String getUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}
}
