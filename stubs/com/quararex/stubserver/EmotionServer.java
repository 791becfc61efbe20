// Stand-in for the emotion shop's server (emotion.example; YouniService's list fetch and
// emotion.EmotionPackageDownloader reach it through HttpUtils.serverUrl when the system property
// "youni.server" names this server). It listens on 127.0.0.1 and keeps the packages it is given
// (.sep archives, read for their config.ini: uid, name, count, updateTime, icon).
// POST /emo/list answers them as the app keeps its list: one {"pkgId","name","item","size","icon",
// "lastUpdateTime"} under each package id. POST /emo/download (form: phone, pkgId) sends the
// package's bytes from the offset of the request's Range (bytes=N-, what the client holds) with
// 206 Partial Content. A request without the account's numAccount or the phone is refused (403),
// an unknown package is 404.
// POST /emo/get-short (form: pkgId, itemId, type; AttachmentSender's sticker) answers code 0 with a short
// link (emoji.example/s/PKG/ITEM/TYPE, to which the app adds the sticker's code) and a long one (/e/PKG/ITEM/TYPE)
// for an item of a kept package: the entry of the type's folder (1 smallDir, 2 smallAnimationDir,
// 3 largeDir, 4 largeAnimationDir) whose name starts with the item id; else code 1. GET at the long
// link gives that picture; GET at the short link answers the receiving app's JSON (code, emotionUrl,
// pkgId, itemId, type, description.name). POST /emo/get-detail (form: pkgId) answers code 0 with the
// package's introduction and its thumbnail's link (/t/PKG, which gives the config's thumbnail entry),
// or code 1 for an unknown package.
package com.quararex.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public final class EmotionServer {
	private final HttpServer server;
	/** Package id -> its archive, and -> its config.ini's entries. */
	private final Map<String, byte[]> archives = new LinkedHashMap<String, byte[]>();
	private final Map<String, Map<String, String>> configs = new HashMap<String, Map<String, String>>();

	public EmotionServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/emo/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				Map<String, String> form = form(exchange.getRequestURI().getRawQuery() + "&"
						+ new String(read(exchange.getRequestBody()), StandardCharsets.UTF_8));
				if (isEmpty(form.get("numAccount")) || isEmpty(form.get("phone"))) {
					reply(exchange, 403, new byte[0]);
				} else if ("/emo/list".equals(exchange.getRequestURI().getPath())) {
					reply(exchange, 200, list().getBytes(StandardCharsets.UTF_8));
				} else if ("/emo/download".equals(exchange.getRequestURI().getPath())) {
					download(exchange, form.get("pkgId"));
				} else if ("/emo/get-short".equals(exchange.getRequestURI().getPath())) {
					String link = form.get("pkgId") + "/" + form.get("itemId") + "/" + form.get("type");
					reply(exchange, 200, (item(link) == null ? "{\"code\":1}" : "{\"code\":0,\"shortUrl\":\"http://emoji.example/s/"
							+ link + "\",\"longUrl\":\"http://emo.example/e/" + link + "\"}").getBytes(StandardCharsets.UTF_8));
				} else if ("/emo/get-detail".equals(exchange.getRequestURI().getPath())) {
					detail(exchange, form.get("pkgId"));
				} else {
					reply(exchange, 404, new byte[0]);
				}
			}
		});
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				String[] path = exchange.getRequestURI().getPath().split("/");
				byte[] bytes = null;
				if (path.length == 3 && "t".equals(path[1])) {
					bytes = entry(path[2], "thumbnail", "");
				} else if (path.length >= 5 && "e".equals(path[1])) {
					bytes = item(path[2] + "/" + path[3] + "/" + path[4]);
				} else if (path.length >= 5 && "s".equals(path[1]) && item(path[2] + "/" + path[3] + "/" + path[4]) != null) {
					try {
						bytes = new JSONObject().put("code", 0).put("pkgId", path[2]).put("itemId", path[3])
								.put("type", Integer.parseInt(path[4])).put("description", new JSONObject().put("name",
										configs.get(path[2]).get("name"))).put("emotionUrl", "http://emo.example/e/"
										+ path[2] + "/" + path[3] + "/" + path[4]).toString().getBytes(StandardCharsets.UTF_8);
					} catch (JSONException e) {
						throw new IOException(e);
					}
				}
				reply(exchange, bytes == null ? 404 : 200, bytes == null ? new byte[0] : bytes);
			}
		});
		server.start();
	}

	/** The picture of PKG/ITEM/TYPE: in the package, the type's folder's entry starting with the item id. */
	private byte[] item(String link) throws IOException {
		String[] parts = link.split("/");
		String[] dirs = { null, "smallDir", "smallAnimationDir", "largeDir", "largeAnimationDir" };
		int type = parts[2].matches("[1-4]") ? Integer.parseInt(parts[2]) : 0;
		return type == 0 ? null : entry(parts[0], dirs[type], parts[1]);
	}

	/** The bytes of the package's first entry in the folder its config names under key, whose name starts with prefix. */
	private byte[] entry(String id, String key, String prefix) throws IOException {
		byte[] archive;
		String folder;
		synchronized (this) {
			archive = archives.get(id);
			folder = archive == null ? null : configs.get(id).get(key);
		}
		if (folder == null) {
			return null;
		}
		ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(archive));
		for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
			String name = entry.getName();
			if (!entry.isDirectory() && (prefix.isEmpty() ? name.equals(folder)
					: name.startsWith(folder + "/") && name.substring(folder.length() + 1).startsWith(prefix))) {
				return read(zip);
			}
		}
		return null;
	}

	private void detail(HttpExchange exchange, String id) throws IOException {
		Map<String, String> config;
		synchronized (this) {
			config = id == null ? null : configs.get(id);
		}
		try {
			JSONObject answer = new JSONObject().put("code", config == null ? 1 : 0);
			if (config != null) {
				answer.put("details", new JSONObject().put("desc", config.containsKey("introduction")
						? config.get("introduction") : "").put("thumb", "http://emo.example/t/" + id));
			}
			reply(exchange, 200, answer.toString().getBytes(StandardCharsets.UTF_8));
		} catch (JSONException e) {
			throw new IOException(e);
		}
	}

	/** Offers the package (a .sep archive holding its config.ini); returns its id. */
	public synchronized String put(byte[] archive) throws IOException {
		Map<String, String> config = new HashMap<String, String>();
		ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(archive));
		for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
			if ("config.ini".equals(entry.getName())) {
				for (String line : new String(read(zip), StandardCharsets.UTF_8).split("\n")) {
					int eq = line.indexOf('=');
					if (eq > 0) {
						config.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
					}
				}
			}
		}
		String id = config.get("uid");
		if (id == null) {
			throw new IOException("no config.ini with a uid");
		}
		archives.put(id, archive);
		configs.put(id, config);
		return id;
	}

	private synchronized String list() {
		try {
			JSONObject list = new JSONObject();
			for (Map.Entry<String, byte[]> e : archives.entrySet()) {
				Map<String, String> config = configs.get(e.getKey());
				list.put(e.getKey(), new JSONObject().put("pkgId", e.getKey()).put("name", config.get("name"))
						.put("item", Integer.parseInt(config.get("count"))).put("size", e.getValue().length)
						.put("icon", config.get("icon") == null ? "" : config.get("icon"))
						.put("lastUpdateTime", Long.parseLong(config.get("updateTime"))));
			}
			return list.toString();
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	private void download(HttpExchange exchange, String id) throws IOException {
		byte[] archive;
		synchronized (this) {
			archive = id == null ? null : archives.get(id);
		}
		if (archive == null) {
			reply(exchange, 404, new byte[0]);
			return;
		}
		String range = exchange.getRequestHeaders().getFirst("Range");
		int from = 0;
		if (range != null && range.startsWith("bytes=") && range.endsWith("-")) {
			from = Math.min(Integer.parseInt(range.substring(6, range.length() - 1)), archive.length);
		}
		exchange.getResponseHeaders().set("Content-Range",
				"bytes " + from + "-" + (archive.length - 1) + "/" + archive.length);
		reply(exchange, 206, Arrays.copyOfRange(archive, from, archive.length));
	}

	private static boolean isEmpty(String s) {
		return s == null || s.isEmpty();
	}

	/** The url-encoded fields of a query or form. */
	private static Map<String, String> form(String text) throws IOException {
		Map<String, String> fields = new HashMap<String, String>();
		for (String pair : text.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				fields.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
						URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return fields;
	}

	private static byte[] read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) > 0;) {
			out.write(buf, 0, n);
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

	public void stop() {
		server.stop(0);
	}
}
