// Stand-in for the client resource server (the resources.example host; TopBackgroundFetcher's query
// reaches it through HttpUtils.serverUrl when the system property "youni.server" is set). It
// listens on 127.0.0.1 and serves POST /clientresource/getUserResource: for resourceType 3 (title
// skins) it answers the skins added to it after the time "t" the client sends, each with a
// picture and a thumbnail for the "resolution" (width-height) asked, under pathPrefix
// <its address>/res/; GET /res/<name> draws that picture as a PNG of its size.
package com.quararex.stubserver;

import android.graphics.Bitmap;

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
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ResourceServer {
	private final HttpServer server;
	/** Skin id -> the time it was added. */
	private final Map<Integer, Long> skins = new HashMap<Integer, Long>();

	public ResourceServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/clientresource/getUserResource", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				query(exchange);
			}
		});
		server.createContext("/res/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				picture(exchange);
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

	public synchronized void addSkin(int id) {
		skins.put(id, System.currentTimeMillis());
	}

	private synchronized void query(HttpExchange exchange) throws IOException {
		Map<String, String> form = form(new String(body(exchange), StandardCharsets.UTF_8));
		String[] size = String.valueOf(form.get("resolution")).split("-");
		JSONObject json = new JSONObject();
		try {
			if (!"3".equals(form.get("resourceType")) || size.length != 2 || !size[0].matches("\\d+") || !size[1].matches("\\d+")) {
				json.put("resultCode", "1").put("pathPrefix", "").put("timestamp", 0);
			} else {
				long since = form.get("t") == null || form.get("t").isEmpty() ? -1 : Long.parseLong(form.get("t"));
				long latest = since;
				JSONArray result = new JSONArray();
				for (Map.Entry<Integer, Long> skin : skins.entrySet()) {
					if (skin.getValue() > since) {
						String name = skin.getKey() + "_" + size[0] + "x" + size[1];
						result.put(new JSONObject().put("id", skin.getKey()).put("order", result.length())
								.put("status", 0).put("bigImgName", name + ".png")
								.put("smallImgName", skin.getKey() + "_" + (Integer.parseInt(size[0]) / 4) + "x"
										+ (Integer.parseInt(size[1]) / 4) + ".png"));
						latest = Math.max(latest, skin.getValue());
					}
				}
				json.put("resultCode", "0").put("pathPrefix", getUrl() + "/res/").put("timestamp", latest)
						.put("result", result);
			}
		} catch (JSONException e) {
			throw new IOException(e);
		}
		reply(exchange, 200, json.toString().getBytes(StandardCharsets.UTF_8));
	}

	/** /res/<id>_<w>x<h>.png of a skin it holds: a picture of that size. */
	private synchronized void picture(HttpExchange exchange) throws IOException {
		String name = exchange.getRequestURI().getPath().substring("/res/".length());
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("(\\d+)_(\\d+)x(\\d+)\\.png").matcher(name);
		if (!m.matches() || !skins.containsKey(Integer.valueOf(m.group(1)))) {
			reply(exchange, 404, new byte[0]);
			return;
		}
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, Integer.parseInt(m.group(2))), Math.max(1, Integer.parseInt(m.group(3))),
				Bitmap.Config.ARGB_8888);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
		reply(exchange, 200, png.toByteArray());
	}

	private static Map<String, String> form(String text) throws IOException {
		Map<String, String> form = new HashMap<String, String>();
		for (String pair : text.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return form;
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

	private static void reply(HttpExchange exchange, int status, byte[] bytes) throws IOException {
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}
}
