// Stand-in for the chat's image host (img.example, AttachmentSender.uploadImage; reached through
// HttpUtils.serverUrl when the system property "youni.server" names this server). It listens on
// 127.0.0.1 and serves POST /ImgServer/add?id=ID&type=jpg, a multipart form of the sender "s",
// the receivers "r" (joined by '|') and the picture "img": it keeps the picture under its id and
// answers a JSON array with one {"shortUrl","longUrl"} per receiver, the long one naming the
// small copy (ID_small.jpg). GET /ImgServer/ID.jpg (or ID_small.jpg) gives a kept picture back.
package com.quararex.stubserver.p2;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public final class ImageServer {
	private final HttpServer server;
	/** Picture id -> its bytes, and -> how many receivers it was sent to. */
	private final Map<String, byte[]> images = new LinkedHashMap<String, byte[]>();
	private final Map<String, Integer> receivers = new HashMap<String, Integer>();

	public ImageServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/ImgServer/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				String path = exchange.getRequestURI().getPath();
				if ("POST".equals(exchange.getRequestMethod()) && path.equals("/ImgServer/add")) {
					add(exchange);
					return;
				}
				String id = path.substring("/ImgServer/".length()).replace("_small", "").replace(".jpg", "");
				byte[] image;
				synchronized (images) {
					image = images.get(id);
				}
				reply(exchange, image == null ? 404 : 200, image == null ? new byte[0] : image);
			}
		});
		server.start();
	}

	private void add(HttpExchange exchange) throws IOException {
		String query = exchange.getRequestURI().getRawQuery();
		String id = null;
		for (String pair : query == null ? new String[0] : query.split("&")) {
			if (pair.startsWith("id=")) {
				id = pair.substring(3);
			}
		}
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		Map<String, byte[]> parts = parts(read(exchange.getRequestBody()),
				type.substring(type.indexOf("boundary=") + 9).replace("\"", "").split(";")[0]);
		byte[] image = parts.get("img");
		String to = parts.get("r") == null ? "" : new String(parts.get("r"), StandardCharsets.UTF_8);
		if (id == null || image == null || image.length == 0 || to.length() == 0) {
			reply(exchange, 200, "[]".getBytes(StandardCharsets.UTF_8));
			return;
		}
		int count = to.split("\\|").length;
		synchronized (images) {
			images.put(id, image);
			receivers.put(id, count);
		}
		StringBuilder json = new StringBuilder("[");
		for (int i = 0; i < count; i++) {
			json.append(i == 0 ? "" : ",").append("{\"shortUrl\":\"http://img.example/s/").append(id).append('_').append(i)
					.append("\",\"longUrl\":\"http://img.example/ImgServer/").append(id).append("_small.jpg\"}");
		}
		reply(exchange, 200, json.append(']').toString().getBytes(StandardCharsets.UTF_8));
	}

	/** The form's fields by name. */
	private static Map<String, byte[]> parts(byte[] body, String boundary) {
		Map<String, byte[]> parts = new HashMap<String, byte[]>();
		byte[] marker = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		int start = indexOf(body, marker, 0);
		while (start >= 0) {
			int headerStart = start + marker.length + 2;
			int next = indexOf(body, marker, headerStart);
			int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headerStart);
			if (next < 0 || headerEnd < 0 || headerEnd > next) {
				break;
			}
			String headers = new String(body, headerStart, headerEnd - headerStart, StandardCharsets.ISO_8859_1);
			int name = headers.indexOf("name=\"");
			if (name >= 0) {
				parts.put(headers.substring(name + 6, headers.indexOf('"', name + 6)),
						Arrays.copyOfRange(body, headerEnd + 4, next - 2));
			}
			start = next;
		}
		return parts;
	}

	private static int indexOf(byte[] data, byte[] what, int from) {
		for (int i = Math.max(from, 0); i <= data.length - what.length; i++) {
			int k = 0;
			while (k < what.length && data[i + k] == what[k]) {
				k++;
			}
			if (k == what.length) {
				return i;
			}
		}
		return -1;
	}

	private static byte[] read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0;) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	private static void reply(HttpExchange exchange, int code, byte[] bytes) throws IOException {
		exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	/** The address to put in "youni.server". */
	public String getUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	/** The kept picture of the id, or null. */
	public byte[] image(String id) {
		synchronized (images) {
			return images.get(id);
		}
	}

	/** How many receivers the picture of the id was sent to (0 when none came). */
	public int receivers(String id) {
		synchronized (images) {
			Integer n = receivers.get(id);
			return n == null ? 0 : n;
		}
	}

	public void stop() {
		server.stop(0);
	}
}
