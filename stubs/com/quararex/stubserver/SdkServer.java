/*
 * Stand-in for the servers of the SDKs the app carries (the login SDK's sign-in server, the ad
 * SDKs' ad and configuration servers, the helper's answer search, the recommendation servers, the
 * WiFi SDK's hotspot key server and configuration, which names the WiFi key app it serves). It
 * runs on localhost; the system property "youni.server" points the SDKs at it. It serves only the
 * calls their jobs make: ads and lists come from what was put in with put() (a put path's query names
 * the request parameters it answers, as an ad key's ads), and an app's detail is that app of the
 * recommended list put in; the sign-in server
 * issues a session for an SMS login once the SMS carrying its id has been delivered to it
 * (deliverSms), and for a validate code that it sent. Every request is kept for inspection.
 */
package com.quararex.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import org.json.JSONObject;

public final class SdkServer implements HttpHandler {

	/** One request as it arrived: method, path, query and form fields merged, and the raw body. */
	public static final class Request {
		public final String method;
		public final String path;
		public final Map<String, String> params;
		public final byte[] body;

		Request(String method, String path, Map<String, String> params, byte[] body) {
			this.method = method;
			this.path = path;
			this.params = params;
			this.body = body;
		}
	}

	private final HttpServer server;
	private final Map<String, byte[]> contents = new HashMap<String, byte[]>();
	private final Map<String, String> types = new HashMap<String, String>();
	private final List<Request> requests = Collections.synchronizedList(new ArrayList<Request>());
	private final Set<String> verifiedUuids = new HashSet<String>();
	private final Map<String, String> sessions = new HashMap<String, String>();
	private final Map<String, String> codes = new HashMap<String, String>();
	private final Map<String, String> phones = new HashMap<String, String>();
	private String lastCode;
	private final Map<String, String> hotspotKeys = new HashMap<String, String>();
	private String accessKey;

	private SdkServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this);
		server.start();
	}

	/**
	 * Starts a server on a free port and points the SDKs at it.
	 */
	public static SdkServer start() throws IOException {
		SdkServer s = new SdkServer();
		System.setProperty("youni.server", s.url(""));
		return s;
	}

	public void stop() {
		server.stop(0);
	}

	public String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	/** Serves the text at the path, for GET and POST alike; a query in the path names the parameters it is for. */
	public synchronized void put(String path, String text) {
		put(path, text.getBytes(java.nio.charset.StandardCharsets.UTF_8), "application/json; charset=utf-8");
	}

	public synchronized void put(String path, byte[] data, String type) {
		contents.put(path, data);
		types.put(path, type);
	}

	public List<Request> requests(String path) {
		List<Request> found = new ArrayList<Request>();
		synchronized (requests) {
			for (Request r : requests) {
				if (r.path.equals(path)) {
					found.add(r);
				}
			}
		}
		return found;
	}

	/** The phone network delivers an SMS that the phone sent to the sign-in server's number. */
	public synchronized void deliverSms(String from, String body) {
		String[] parts = body.split("#");
		if (parts.length > 1) {
			verifiedUuids.add(parts[1]);
			phones.put(parts[1], from);
		}
	}

	/** The WiFi server knows the password of the hotspot with this BSSID. */
	public synchronized void hotspot(String bssid, String password) {
		hotspotKeys.put(bssid.toUpperCase(), password);
	}

	/** The last validate code the sign-in server sent to a phone. */
	public synchronized String lastCode() {
		return lastCode;
	}

	/** Decrypts the hex text the ad SDK sends, with the ad SDK's DES key. */
	public static String decryptAdRequest(String hex, String key) throws Exception {
		byte[] data = new byte[hex.length() / 2];
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
		}
		Cipher cipher = Cipher.getInstance("DES");
		cipher.init(Cipher.DECRYPT_MODE, SecretKeyFactory.getInstance("DES").generateSecret(
				new DESKeySpec(key.getBytes("UTF-8"))));
		return new String(cipher.doFinal(data), "UTF-8");
	}

	private static Map<String, String> parse(String text, Map<String, String> into) throws IOException {
		if (text == null || text.length() == 0) {
			return into;
		}
		for (String pair : text.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				into.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
						URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return into;
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		InputStream in = exchange.getRequestBody();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		while ((n = in.read(buffer)) != -1) {
			bytes.write(buffer, 0, n);
		}
		String path = exchange.getRequestURI().getPath();
		Map<String, String> params = parse(exchange.getRequestURI().getRawQuery(), new HashMap<String, String>());
		String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
		if (contentType != null && contentType.startsWith("application/x-www-form-urlencoded")) {
			parse(new String(bytes.toByteArray(), "UTF-8"), params);
		}
		requests.add(new Request(exchange.getRequestMethod(), path, params, bytes.toByteArray()));

		byte[] reply;
		String type;
		try {
			synchronized (this) {
				String signIn = path.startsWith("/woa/") ? signIn(path.substring(4), params)
						: path.startsWith("/sdk/") ? wifi(path, new String(bytes.toByteArray(), "UTF-8"))
						: path.equals("/recommend/detail.shtm") ? detail(params.get("appId"))
						: adServer(path, params);
				if (signIn != null) {
					reply = signIn.getBytes("UTF-8");
					type = "application/json; charset=utf-8";
				} else {
					String put = contentFor(path, params);
					reply = contents.get(put);
					type = types.get(put);
				}
			}
		} catch (Exception e) {
			reply = null;
			type = null;
		}
		if (reply == null) {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(200, reply.length);
		OutputStream out = exchange.getResponseBody();
		out.write(reply);
		out.close();
	}

	/** The put path that answers the request: one whose query the request's parameters hold, else the path alone. */
	private String contentFor(String path, Map<String, String> params) throws IOException {
		String found = path;
		for (String put : contents.keySet()) {
			if (put.startsWith(path + "?") && params.entrySet().containsAll(
					parse(put.substring(path.length() + 1), new HashMap<String, String>()).entrySet())) {
				found = put;
			}
		}
		return found;
	}

	/** The detail of the app of that id in the recommended list (/recommend/softlist.shtm); none ({}) for an app it lacks. */
	private String detail(String appId) throws Exception {
		byte[] list = contents.get("/recommend/softlist.shtm");
		org.json.JSONArray apps = list == null ? null : new JSONObject(new String(list, "UTF-8")).optJSONArray("apps");
		for (int i = 0; apps != null && i < apps.length(); i++) {
			if (apps.getJSONObject(i).optString("id").equals(appId)) {
				return new JSONObject().put("app", apps.getJSONObject(i)).toString();
			}
		}
		return "{}";
	}

	/**
	 * The ad servers: the SDK configuration names the banner and notification servers, which
	 * answer with the ad of the space the request asks for. Null for other paths.
	 */
	private String adServer(String path, Map<String, String> params) throws Exception {
		if (path.equals("/getconfig.aspx")) {
			return new JSONObject().put("burl", url("/banner.aspx")).put("purl", url("/pull.aspx"))
					.put("rurl", url("/report.aspx")).put("syncafter", 60000).toString();
		}
		if (path.equals("/banner.aspx") || path.equals("/pull.aspx")) {
			JSONObject request = new JSONObject(decryptAdRequest(params.get("requestJson"), "changeme"));
			if (!request.has("appKey")) {
				return new JSONObject().put("Detail", new JSONObject().put("IsShow", 0).put("IsShake", 0)).toString();
			}
			if (path.equals("/banner.aspx")) {
				String space = request.optString("locationID");
				return new JSONObject().put("Detail", new JSONObject().put("IsShow", 1)
						.put("Url", url("/ad/" + space + ".html")).put("NavigateType", "InApp")
						.put("SyncAfter", 60000).put("Proverb", "")).toString();
			}
			return new JSONObject().put("Detail", new JSONObject().put("IsShow", "1")
					.put("IsShake", 0).put("IsDownApp", "0").put("NavigateType", "InApp")
					.put("ClickUrl", url("/ad/notice.html")).put("Icon", url("/ad/icon.png"))
					.put("titleBeforeExpand", "ad " + request.getString("appKey"))
					.put("titleExpanded", "ad " + request.getString("appKey"))
					.put("description", "notice").put("SyncAfter", 60000)).toString();
		}
		return null;
	}

	/**
	 * The WiFi SDK's server: its configuration (the WiFi key app is what was put at /wifi/app.apk),
	 * the one-key query (which of the sent hotspots it knows, with a fresh access key in sn) and the
	 * password of one known hotspot, for the access key of the last query.
	 */
	private String wifi(String path, String body) throws Exception {
		JSONObject request = new JSONObject(body);
		JSONObject json = new JSONObject().put("retCd", "0");
		if (path.equals("/sdk/config")) {
			byte[] apk = contents.get("/wifi/app.apk");
			String md5 = "";
			if (apk != null) {
				StringBuilder sb = new StringBuilder();
				for (byte b : java.security.MessageDigest.getInstance("MD5").digest(apk)) {
					sb.append(String.format("%02x", b & 0xff));
				}
				md5 = sb.toString();
			}
			json.put("config", new JSONObject().put("ts", String.valueOf(System.currentTimeMillis()))
					.put("free_wifi_sdk", new JSONObject().put("dn_switch", true).put("sd_switch", true)
							.put("nb_switch", true).put("cv", "1").put("apk_url", url("/wifi/app.apk"))
							.put("apk_md5", md5)));
		} else if (path.equals("/sdk/query")) {
			JSONObject aps = new JSONObject();
			org.json.JSONArray sb = request.optJSONArray("sb");
			for (int i = 0; sb != null && i < sb.length(); i++) {
				String bssid = sb.getJSONObject(i).optString("bssid").toUpperCase();
				if (hotspotKeys.containsKey(bssid)) {
					aps.put(bssid, new JSONObject().put("bssid", bssid));
				}
			}
			accessKey = UUID.randomUUID().toString();
			json.put("qid", UUID.randomUUID().toString()).put("aps", aps)
					.put("sn", new JSONObject().put("ak", accessKey).put("ai", "1").put("mk", "m").toString());
		} else if (path.equals("/sdk/ap")) {
			String bssid = request.optString("bssid").toUpperCase();
			boolean known = accessKey != null && accessKey.equals(request.optString("ak"))
					&& hotspotKeys.containsKey(bssid);
			json.put("s", known ? "1" : "0");
			if (known) {
				json.put("ap", new JSONObject().put("bssid", bssid).put("ssid", request.optString("ssid"))
						.put("pwd", hotspotKeys.get(bssid)).put("seclvl", "2"));
			}
		} else {
			return null;
		}
		return json.toString();
	}

	/**
	 * The sign-in server's calls.
	 */
	private String signIn(String path, Map<String, String> params) throws Exception {
		JSONObject json = new JSONObject();
		if (path.equals("/config/init.shtm")) {
			json.put("resultCode", 0).put("smsNumber", "10690000").put("loginTimeout", "20000")
					.put("retryInterval", "200").put("startDelay", "0");
		} else if (path.equals("/mobile/login.shtm")) {
			String uuid = params.get("uuid");
			json.put("resultCode", verifiedUuids.contains(uuid) ? 0 : -10256304)
					.put("resultMsg", verifiedUuids.contains(uuid) ? "ok" : "waiting");
		} else if (path.equals("/mobile/getSession.shtm")) {
			String uuid = params.get("uuid");
			uuid = uuid == null ? "" : uuid.split("\\|")[0];
			if (verifiedUuids.contains(uuid)) {
				String session = UUID.randomUUID().toString();
				sessions.put(session, phones.get(uuid));
				json.put("resultCode", 0).put("sessionId", session).put("phone", phones.get(uuid))
						.put("token", session);
			} else {
				json.put("resultCode", -10801029);
			}
		} else if (path.equals("/mobile/autoLogin.shtm")) {
			String token = params.get("token");
			if (token != null && sessions.containsKey(token)) {
				String session = UUID.randomUUID().toString();
				sessions.put(session, sessions.get(token));
				json.put("resultCode", 0).put("sessionId", session).put("token", session);
			} else {
				json.put("resultCode", -10801005);
			}
		} else if (path.equals("/mobile/sendValidateCode.shtm")) {
			String uuid = UUID.randomUUID().toString().replace("-", "");
			lastCode = String.valueOf(100000 + Math.abs(uuid.hashCode() % 900000));
			codes.put(uuid, lastCode);
			phones.put(uuid, params.get("mobile"));
			json.put("resultCode", 0).put("uuid", uuid);
		} else if (path.equals("/mobile/validateCodeLogin.shtm")) {
			String code = codes.get(params.get("uuid"));
			if (code != null && code.equals(params.get("code"))) {
				String session = UUID.randomUUID().toString();
				sessions.put(session, phones.get(params.get("uuid")));
				json.put("resultCode", 0).put("sessionId", session).put("token", session)
						.put("phone", phones.get(params.get("uuid")));
			} else {
				json.put("resultCode", -10801102);
			}
		} else if (path.equals("/password/changePassword.shtm")) {
			json.put("resultCode", sessions.containsKey(params.get("sessionId")) ? 0 : -10801103)
					.put("token", params.get("sessionId"));
		} else {
			json.put("resultCode", 0);
		}
		return json.toString();
	}
}
