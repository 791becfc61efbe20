// Stand-in for the update server (update.service.example; the app's check reaches it through
// HttpUtils.serverUrl when the system property "youni.server" is set). It listens on 127.0.0.1 and
// answers the client's form posted to /smooth/update.htm: the latest version put on it when that is
// newer than the client's versionCode, else no update (updateType 3); a form without a numeric
// versionCode gets success 1 with a reason.
package com.quararex.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

public final class UpdateServer {
	private final HttpServer server;
	private int versionCode;
	private String versionName;
	private String versionDesc;
	private boolean forced;
	private int answered;

	public UpdateServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/smooth/update.htm", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				byte[] reply = answer(read(exchange.getRequestBody())).getBytes(StandardCharsets.UTF_8);
				exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
				exchange.sendResponseHeaders(200, reply.length);
				OutputStream out = exchange.getResponseBody();
				out.write(reply);
				out.close();
			}
		});
		server.start();
	}

	/** The version the server offers from now on; a forced one can't be put off. */
	public synchronized void setLatest(int versionCode, String versionName, String versionDesc, boolean forced) {
		this.versionCode = versionCode;
		this.versionName = versionName;
		this.versionDesc = versionDesc;
		this.forced = forced;
	}

	private synchronized String answer(String form) {
		String client = null;
		for (String pair : form.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0 && "versionCode".equals(pair.substring(0, eq))) {
				client = pair.substring(eq + 1);
			}
		}
		JSONObject json = new JSONObject();
		try {
			if (client == null || !client.matches("-?\\d+")) {
				json.put("success", 1).put("reason", "no versionCode");
			} else if (versionName == null || versionCode <= Integer.parseInt(client)) {
				json.put("success", 0).put("updateType", 3);
			} else {
				json.put("success", 0).put("updateType", forced ? 1 : 2)
						.put("downloadUrl", getUrl() + "/youni-" + versionName + ".apk")
						.put("versionName", versionName).put("versionDesc", versionDesc)
						.put("versionCode", String.valueOf(versionCode));
			}
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		answered++;
		return json.toString();
	}

	/** How many checks it has answered. */
	public synchronized int getAnswered() {
		return answered;
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int n;
		while ((n = in.read(buffer)) > 0) {
			body.write(buffer, 0, n);
		}
		return URLDecoder.decode(new String(body.toByteArray(), StandardCharsets.UTF_8), "UTF-8");
	}

	/** The address to put in "youni.server". */
	public String getUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}
}
