// Stand-in for the splash banner server (banner.service.example) and its picture host, which the
// splash screen's UpdateSplashService calls through SplashAdFetcher (the app's client sends the
// ".example" hosts to the server that the system property "youni.server" names). It listens on
// 127.0.0.1. POST /appstore/get-banner takes the form the app posts (resolution "w-h", timestamp
// of the ad it already has, position) and answers the current ad when it is newer than that
// timestamp, else adId -1 (nothing new); a post without a resolution gets errorCode 1.
// GET /getpic/<w>_<h>/<image> answers the ad's picture drawn as a PNG of that size.
// It is also the plugin store (api.example/pf/lastestPlugin.htm, PluginSync's post): it keeps the
// plugins put on it and answers those that fit the app's sent version; when the phone lists the
// plugins it has (pInfo: id and text timestamp), only those new or changed since, and those taken off
// (pluginStatus 1); a post without imei or locale gets resultCode 1. Each plugin's package and icon
// (a PNG of one colour) are served at the urls it names (/pf/file/).
package com.quararex.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SplashServer {
	private final HttpServer server;
	/** The banner forms received, decoded. */
	public final List<Map<String, String>> banners = new ArrayList<Map<String, String>>();
	private long adId = -1;
	private String image;
	private int color;
	private long timestamp;
	private long startTime;
	private long endTime;
	private int showCounts;
	private long showDuration;
	/** The plugin list forms received, decoded. */
	public final List<Map<String, String>> pluginLists = new ArrayList<Map<String, String>>();
	/** The plugins on the store by id, as the list gives them. */
	private final Map<Integer, JSONObject> plugins = new LinkedHashMap<Integer, JSONObject>();
	/** The package name of each plugin taken off, by id. */
	private final Map<Integer, String> takenOff = new HashMap<Integer, String>();
	/** Plugins' packages and icons by file name. */
	private final Map<String, byte[]> pluginFiles = new HashMap<String, byte[]>();
	private long pluginClock;

	public SplashServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/appstore/get-banner", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				Map<String, String> form = decode(read(exchange.getRequestBody()));
				synchronized (banners) {
					banners.add(form);
				}
				String reply;
				if (form.get("resolution") == null || !form.get("resolution").matches("\\d+-\\d+")) {
					reply = "{\"errorCode\":1,\"errorMessage\":\"resolution\"}";
				} else if (adId < 0 || timestamp <= parseLong(form.get("timestamp"))) {
					reply = "{\"errorCode\":0,\"timestamp\":" + timestamp + ",\"result\":[]}";
				} else {
					reply = "{\"errorCode\":0,\"timestamp\":" + timestamp + ",\"result\":[{\"adId\":" + adId
							+ ",\"position\":" + form.get("position") + ",\"server\":\"pic.banner.service.example\""
							+ ",\"image\":\"" + image + "\",\"startTime\":" + startTime + ",\"endTime\":" + endTime
							+ ",\"showCounts\":" + showCounts + ",\"showDuration\":" + showDuration + "}]}";
				}
				answer(exchange, 200, reply.getBytes(StandardCharsets.UTF_8));
			}
		});
		server.createContext("/getpic/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				String[] path = exchange.getRequestURI().getPath().substring("/getpic/".length()).split("/");
				String[] size = path[0].split("_");
				if (path.length != 2 || !path[1].equals(image) || size.length != 2) {
					answer(exchange, 404, new byte[0]);
					return;
				}
				BufferedImage picture = new BufferedImage(Integer.parseInt(size[0]), Integer.parseInt(size[1]),
						BufferedImage.TYPE_INT_RGB);
				for (int x = 0; x < picture.getWidth(); x++) {
					for (int y = 0; y < picture.getHeight(); y++) {
						picture.setRGB(x, y, color);
					}
				}
				ByteArrayOutputStream png = new ByteArrayOutputStream();
				ImageIO.write(picture, "png", png);
				answer(exchange, 200, png.toByteArray());
			}
		});
		server.createContext("/pf/lastestPlugin.htm", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				Map<String, String> form = decode(read(exchange.getRequestBody()));
				synchronized (pluginLists) {
					pluginLists.add(form);
				}
				String reply;
				try {
					reply = pluginList(form).toString();
				} catch (JSONException e) {
					reply = "{\"resultCode\":1}";
				}
				answer(exchange, 200, reply.getBytes(StandardCharsets.UTF_8));
			}
		});
		server.createContext("/pf/file/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				byte[] file;
				synchronized (SplashServer.this) {
					file = pluginFiles.get(exchange.getRequestURI().getPath().substring("/pf/file/".length()));
				}
				answer(exchange, file == null ? 404 : 200, file == null ? new byte[0] : file);
			}
		});
		server.start();
	}

	/** Puts up an ad: a picture of one colour, shown showCounts times for showDuration ms between the two times. */
	public synchronized void setAd(long adId, String image, int color, long timestamp, long startTime, long endTime,
			int showCounts, long showDuration) {
		this.adId = adId;
		this.image = image;
		this.color = color;
		this.timestamp = timestamp;
		this.startTime = startTime;
		this.endTime = endTime;
		this.showCounts = showCounts;
		this.showDuration = showDuration;
	}

	/**
	 * Puts a plugin on the store (again: a new version of it), for the app versions from minVersion to
	 * maxVersion, listed under the plugin tools (view position 1, category 2); apk is its package.
	 */
	public synchronized void putPlugin(int id, String packageName, String name, String description, int minVersion,
			int maxVersion, byte[] apk) throws IOException {
		JSONObject old = plugins.get(id);
		pluginClock = Math.max(pluginClock + 1, System.currentTimeMillis());
		BufferedImage icon = new BufferedImage(72, 72, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 72; x++) {
			for (int y = 0; y < 72; y++) {
				icon.setRGB(x, y, 0x3366cc);
			}
		}
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(icon, "png", png);
		pluginFiles.put(packageName + ".apk", apk);
		pluginFiles.put(packageName + ".png", png.toByteArray());
		try {
			plugins.put(id, new JSONObject().put("id", id).put("pkgName", packageName).put("pluginStatus", 0)
					.put("versionCode", old == null ? 1 : old.getInt("versionCode") + 1).put("pkgSize", apk.length)
					.put("pkgDownloadUrl", getUrl() + "/pf/file/" + packageName + ".apk")
					.put("iconUrl", getUrl() + "/pf/file/" + packageName + ".png").put("order", id)
					.put("minYouniVersion", minVersion).put("maxYouniVersion", maxVersion).put("category", 2)
					.put("viewPosition", "1").put("localeInfo", new JSONObject().put("name", name)
							.put("desc", description).put("timestamp", pluginClock).put("introImageUrls", "")
							.put("updateDesc", "")));
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
		takenOff.remove(id);
	}

	/** Takes a plugin off the store. */
	public synchronized void takeOff(int id) throws JSONException {
		JSONObject plugin = plugins.remove(id);
		if (plugin != null) {
			takenOff.put(id, plugin.getString("pkgName"));
			pluginFiles.remove(plugin.getString("pkgName") + ".apk");
			pluginFiles.remove(plugin.getString("pkgName") + ".png");
		}
	}

	/** The answer to a plugin list post: the fitting plugins, or what changed since the phone's pInfo. */
	private synchronized JSONObject pluginList(Map<String, String> form) throws JSONException {
		if (form.get("imei") == null || form.get("imei").length() == 0 || form.get("locale") == null
				|| form.get("locale").length() == 0) {
			return new JSONObject().put("resultCode", 1);
		}
		long version = parseLong(form.get("version"));
		Map<Integer, Long> has = null;
		if (form.get("pInfo") != null) {
			has = new HashMap<Integer, Long>();
			JSONArray pInfo = new JSONArray(form.get("pInfo"));
			for (int i = 0; i < pInfo.length(); i++) {
				has.put(pInfo.getJSONObject(i).getInt("pid"), pInfo.getJSONObject(i).getLong("timestamp"));
			}
		}
		JSONArray result = new JSONArray();
		for (JSONObject plugin : plugins.values()) {
			JSONObject text = plugin.getJSONObject("localeInfo");
			Long known = has == null ? null : has.get(plugin.getInt("id"));
			if (plugin.getInt("minYouniVersion") <= version && version <= plugin.getInt("maxYouniVersion")
					&& (known == null || known < text.getLong("timestamp"))) {
				// the texts come in the phone's language
				JSONObject entry = new JSONObject(plugin.toString());
				entry.getJSONObject("localeInfo").put("locale", form.get("locale"));
				result.put(entry);
			}
		}
		if (has != null) {
			for (Integer id : has.keySet()) {
				if (takenOff.containsKey(id)) {
					result.put(new JSONObject().put("pkgName", takenOff.get(id)).put("pluginStatus", 1));
				}
			}
		}
		return new JSONObject().put("resultCode", 0).put("result", result);
	}

	/** The address to put in "youni.server". */
	public String getUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private static long parseLong(String s) {
		try {
			return Long.parseLong(s);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private static void answer(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) > 0;) {
			bytes.write(buf, 0, n);
		}
		return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
	}

	private static Map<String, String> decode(String form) throws IOException {
		Map<String, String> fields = new HashMap<String, String>();
		for (String pair : form.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				fields.put(URLDecoder.decode(pair.substring(0, eq), "utf-8"), URLDecoder.decode(pair.substring(eq + 1), "utf-8"));
			}
		}
		return fields;
	}
}
