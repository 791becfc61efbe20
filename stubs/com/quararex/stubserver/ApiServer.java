// Stand-in for the app's HTTP servers (the .example hosts that HttpUtils.serverUrl sends to the
// address in the system property "youni.server"). It listens on 127.0.0.1 and answers, by path,
// the calls that the app's jobs make: the chat dispatch, the sign-in (a login session's check,
// the account lookup that registers a number, the security tunnel that gives the chat token), the
// news channel list and subscriptions, the friend finder (its settings, friend requests and card
// exchanges, and the answers to them), the account's uploaded client settings, the reports of
// shares to outside apps, each account's mini page profile (get_user_profile.do, get_minipage.do;
// update_profile.do merges the account's own fields into it), each account's notes on its contacts
// (update_tags.do, update_circle.do and update_profile.do for another number keep the tags,
// relationships and fields it gives a contact; get_minipage.do answers them to that account), the
// mini page catalogue and each account's groups put on it or sent (update_groups.do), the reading site's guid of each phone (encrypted with its tunnel key), and the files
// (news packages, feeds, images) put on it; a path it does not serve gets 404. Given the app's key,
// it reads the target of a friend request or card exchange and pushes the request to it through the
// chat server (apps "friend", recommendType user, and "cardexchange").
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
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyFactory;
import java.security.GeneralSecurityException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public final class ApiServer {
	private final HttpServer server;
	private final ChatServer chat;
	/** The app's key that numbers are encrypted with; null when none was given. */
	private final byte[] appKey;
	/** News channels by id, as the channel list gives them (without the subscription). */
	private final Map<Integer, JSONObject> channels = new LinkedHashMap<Integer, JSONObject>();
	/** "phone:channelId" of each subscription. */
	private final Set<String> subscriptions = new HashSet<String>();
	/** Files served by path. */
	private final Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();
	/** The phone of each login session that the sign-in SDK opened. */
	private final Map<String, String> sessions = new HashMap<String, String>();
	/** [ptAccount, numAccount] of each registered phone. */
	private final Map<String, String[]> accounts = new LinkedHashMap<String, String[]>();
	/** The tunnel's key pair, made on the first request for its public key. */
	private KeyPair tunnelKeys;
	/** DES key and device id that each phone's tunnel agreed on. */
	private final Map<String, String[]> tunnels = new HashMap<String, String[]>();
	/** The friend finder's mutual-friend threshold of each account (its sdid as sent). */
	private final Map<String, Integer> mutualCounts = new HashMap<String, Integer>();
	/** "kind sender>target" of each friend request ("/friend/") or card exchange ("/exchange/") awaiting an answer. */
	private final Set<String> pendingRequests = new HashSet<String>();
	/** The form of the last call to each friend finder path. */
	private final Map<String, Map<String, String>> friendCalls = new HashMap<String, Map<String, String>>();
	/** Client settings that the account uploaded. */
	private final JSONObject clientConfig = new JSONObject();
	/** Each phone's mini page profile: its fields {id, n (name), v (value)}. */
	private final Map<String, JSONArray> profiles = new HashMap<String, JSONArray>();
	/** "type:status" of each share report, in order. */
	private final java.util.List<String> shareReports = new java.util.ArrayList<String>();
	/** The mini page catalogue: "profiles" (field ids and names), "tags" and "groups" (ids and names). */
	private final JSONObject catalogue = new JSONObject();
	/** Each account's groups of contacts (by its numAccount): {id, n (name), v (members joined by "\u222b")}. */
	private final Map<String, JSONArray> groups = new HashMap<String, JSONArray>();
	/** Each account's notes on a contact (by "numAccount>phone"): "tag" (joined by "\u222b"), "circle" and "profile_c" ({id, n, v}). */
	private final Map<String, JSONObject> notes = new HashMap<String, JSONObject>();
	/** The reading site's guid of each phone. */
	private final Map<String, String> guids = new HashMap<String, String>();

	public ApiServer(ChatServer chat) throws IOException {
		this(chat, null);
	}

	/** An API server that reads the numbers the app encrypts with its key (appKey), to push requests to their targets. */
	public ApiServer(ChatServer chat, byte[] appKey) throws IOException {
		this.chat = chat;
		this.appKey = appKey;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/dispatch", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				dispatch(exchange);
			}
		});
		server.createContext("/weboa/services/validate.shtml", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				validate(exchange);
			}
		});
		server.createContext("/ur.do", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				lookupAccount(exchange);
			}
		});
		server.createContext("/tunnel/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				tunnel(exchange);
			}
		});
		server.createContext("/channel/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				channel(exchange);
			}
		});
		HttpHandler friend = new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				friend(exchange);
			}
		};
		server.createContext("/friend/", friend);
		server.createContext("/exchange/", friend);
		server.createContext("/user/cfg.do", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				clientConfig(exchange);
			}
		});
		server.createContext("/mp/get_user_profile.do", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				userProfile(exchange);
			}
		});
		server.createContext("/mp/get_minipage.do", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				userProfile(exchange);
			}
		});
		server.createContext("/mp/update_profile.do", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				updateProfile(exchange);
			}
		});
		HttpHandler update = new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				updateNotes(exchange);
			}
		};
		server.createContext("/mp/update_tags.do", update);
		server.createContext("/mp/update_circle.do", update);
		server.createContext("/mp/update_groups.do", update);
		server.createContext("/mp/get_fixed_infos.do", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				fixedInfos(exchange);
			}
		});
		server.createContext("/mp/get_groups.do", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				groups(exchange);
			}
		});
		server.createContext("/youni/getGuid.json", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				guid(exchange);
			}
		});
		server.createContext("/shake-reward/share", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				shareReport(exchange);
			}
		});
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				file(exchange);
			}
		});
		server.start();
	}

	/** A news channel that the channel list offers; input 1 lets its readers write to it. */
	public synchronized void addChannel(int id, String title, String description, String resourceUrl, int input) {
		try {
			channels.put(id, new JSONObject().put("channelId", id).put("channelTitle", title)
					.put("channelDesc", description).put("resourceUrl", resourceUrl)
					.put("updateTime", System.currentTimeMillis()).put("input", input));
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}

	public synchronized boolean isSubscribed(String phone, int channelId) {
		return subscriptions.contains(phone + ":" + channelId);
	}

	/** A login session that the sign-in SDK opened for the phone. */
	public synchronized void addSession(String sessionId, String phone) {
		sessions.put(sessionId, phone);
	}

	public synchronized boolean isRegistered(String phone) {
		return accounts.containsKey(phone);
	}

	/** A friend request ("/friend/") or card exchange ("/exchange/") that one number sent another. */
	public synchronized void addRequest(String kind, String fromPhone, String toPhone) {
		pendingRequests.add(kind + fromPhone + ">" + toPhone);
	}

	public synchronized boolean isPending(String kind, String fromPhone, String toPhone) {
		return pendingRequests.contains(kind + fromPhone + ">" + toPhone);
	}

	/** The form of the last call to a friend finder path (e.g. "/friend/request"), or null. */
	public synchronized Map<String, String> lastFriendCall(String path) {
		return friendCalls.get(path);
	}

	/** A client setting that the account uploaded, or null. */
	public synchronized String getClientSetting(String key) {
		return clientConfig.optString(key, null);
	}

	/** A field of the phone's mini page profile (e.g. "sys_p_000", the sex). */
	public synchronized void putProfileField(String phone, String id, String name, String value) {
		JSONArray fields = profiles.get(phone);
		if (fields == null) {
			fields = new JSONArray();
			profiles.put(phone, fields);
		}
		try {
			fields.put(new JSONObject().put("id", id).put("n", name).put("v", value));
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/** The value of a field of the phone's mini page profile, or null. */
	public synchronized String getProfileValue(String phone, String id) {
		JSONArray fields = profiles.get(phone);
		for (int i = 0; fields != null && i < fields.length(); i++) {
			if (id.equals(fields.optJSONObject(i).optString("id"))) {
				return fields.optJSONObject(i).optString("v");
			}
		}
		return null;
	}

	/** An entry of the mini page catalogue: kind "profiles" or "groups" with an id and name, or "tags" with a name. */
	public synchronized void putCatalogue(String kind, String id, String name) {
		try {
			if (!catalogue.has(kind)) {
				catalogue.put(kind, new JSONArray());
			}
			catalogue.getJSONArray(kind).put("tags".equals(kind) ? name : new JSONObject().put("id", id).put("n", name));
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/** A group of contacts (their numbers) that the account of numAccount keeps. */
	public synchronized void putGroup(String numAccount, String id, String name, String... members) {
		if (!groups.containsKey(numAccount)) {
			groups.put(numAccount, new JSONArray());
		}
		try {
			groups.get(numAccount).put(new JSONObject().put("id", id).put("n", name).put("v", String.join("\u222b", members)));
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/** What the account of numAccount keeps about a contact: kind "tag", "circle" or "profile_c" as sent, or null. */
	public synchronized String getNotes(String numAccount, String phone, String kind) {
		JSONObject noted = notes.get(numAccount + ">" + phone);
		return noted == null ? null : noted.optString(kind, null);
	}

	/** The groups the account of numAccount keeps ({id, n, v}), as JSON. */
	public synchronized String getGroups(String numAccount) {
		return String.valueOf(groups.get(numAccount));
	}

	/** The reading site's guid of the phone's account. */
	public synchronized void putGuid(String phone, String guid) {
		guids.put(phone, guid);
	}

	/** "type:status" of each share that the app reported (e.g. "weixin:1"), in order. */
	public synchronized java.util.List<String> getShareReports() {
		return new java.util.ArrayList<String>(shareReports);
	}

	/** A file that GET on the path returns. */
	public synchronized void putFile(String path, byte[] content) {
		files.put(path, content);
	}

	/** The address to put in the system property "youni.server". */
	public String getUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/** Query parameters of a request. */
	static Map<String, String> query(HttpExchange exchange) {
		Map<String, String> params = new LinkedHashMap<String, String>();
		String raw = exchange.getRequestURI().getRawQuery();
		if (raw == null) {
			return params;
		}
		for (String pair : raw.split("&")) {
			int eq = pair.indexOf('=');
			try {
				if (eq < 0) {
					params.put(URLDecoder.decode(pair, StandardCharsets.UTF_8), "");
				} else {
					params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
							URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
				}
			} catch (IllegalArgumentException e) {
				params.put(pair, "");
			}
		}
		return params;
	}

	static byte[] body(HttpExchange exchange) throws IOException {
		InputStream in = exchange.getRequestBody();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int n;
		while ((n = in.read(buf)) > 0) {
			out.write(buf, 0, n);
		}
		return out.toByteArray();
	}

	static void reply(HttpExchange exchange, int status, String json) throws IOException {
		byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	/**
	 * Where an account's chat connection goes: this machine's chat server, which speaks XMPP. An
	 * account the chat server has no token for is refused.
	 */
	private void dispatch(HttpExchange exchange) throws IOException {
		body(exchange);
		Map<String, String> params = query(exchange);
		String user = params.get("username");
		JSONObject json = new JSONObject();
		try {
			if (user == null || user.length() == 0 || !chat.hasAccount(user)) {
				json.put("success", false);
			} else {
				json.put("success", true);
				json.put("host", "127.0.0.1");
				json.put("port", chat.getPort());
				json.put("domain", chat.getDomain());
				json.put("version", "xmpp_1.0");
			}
		} catch (JSONException e) {
			reply(exchange, 500, "{}");
			return;
		}
		reply(exchange, 200, json.toString());
	}

	/** Form fields of a POST body, or the query of a GET. */
	static Map<String, String> form(HttpExchange exchange) throws IOException {
		Map<String, String> params = query(exchange);
		String body = new String(body(exchange), StandardCharsets.UTF_8);
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return params;
	}

	/**
	 * The news channel service: list_info.do gives the channels, each marked subscribed or not for
	 * the asking phone; subscribe.do and unsubscribe.do change that phone's subscription. A request
	 * without a phone gets resultCode 99, an unknown channel resultCode 1.
	 */
	private synchronized void channel(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> params = form(exchange);
		String phone = params.get("phone");
		JSONObject json = new JSONObject();
		try {
			if (phone == null || phone.length() == 0) {
				json.put("resultCode", 99);
			} else if (path.endsWith("/list_info.do")) {
				JSONArray list = new JSONArray();
				for (Map.Entry<Integer, JSONObject> entry : channels.entrySet()) {
					JSONObject channel = new JSONObject(entry.getValue().toString());
					channel.put("isSubscibe", isSubscribed(phone, entry.getKey()) ? 1 : 0);
					list.put(channel);
				}
				json.put("resultCode", 0).put("channels", list);
			} else if (path.endsWith("/subscribe.do") || path.endsWith("/unsubscribe.do")) {
				int id;
				try {
					id = Integer.parseInt(params.get("channelId"));
				} catch (NumberFormatException e) {
					id = -1;
				}
				if (!channels.containsKey(id)) {
					json.put("resultCode", 1);
				} else {
					if (path.endsWith("/unsubscribe.do")) {
						subscriptions.remove(phone + ":" + id);
					} else {
						subscriptions.add(phone + ":" + id);
					}
					json.put("resultCode", 0);
				}
			} else {
				reply(exchange, 404, "{}");
				return;
			}
		} catch (JSONException e) {
			reply(exchange, 500, "{}");
			return;
		}
		reply(exchange, 200, json.toString());
	}

	/**
	 * The friend finder. Every call names its account (sdid and phone, as the app encrypts them);
	 * one without gets code 2. settingsync keeps the account's mutual-friend threshold when it is
	 * sent and gives back the one kept (0 at first) as the result. A request (friend_phone or
	 * friend_sdid, op send, save or ignore) is taken, and one sent (op send) is kept under its
	 * sender's phone and its target until answered; a response (from_phone, op agree or ignore)
	 * answers the request that number sent to the answering account (its phone or sdid), a card
	 * exchange or a friend request alike (the app answers a user's friend request as a card exchange),
	 * and gets code 5 when none is pending. Anything else, a request without a target included, gets code 1.
	 */
	private synchronized void friend(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String kind = path.startsWith("/exchange/") ? "/exchange/" : "/friend/";
		Map<String, String> params = form(exchange);
		friendCalls.put(path, params);
		String sdid = params.get("sdid");
		String op = params.get("op");
		String target = params.get("friend_phone") != null ? params.get("friend_phone") : params.get("friend_sdid");
		JSONObject json = new JSONObject();
		try {
			if (sdid == null || sdid.length() == 0 || params.get("phone") == null) {
				json.put("code", 2);
			} else if (path.equals("/friend/settingsync")) {
				if (params.containsKey("mutual_count")) {
					mutualCounts.put(sdid, Integer.valueOf(params.get("mutual_count")));
				}
				Integer count = mutualCounts.get(sdid);
				json.put("code", 0).put("result",
						new JSONObject().put("mutual_count", count == null ? 0 : count.intValue()).toString());
			} else if (path.endsWith("/request") && ("send".equals(op) || "save".equals(op) || "ignore".equals(op))
					&& target != null && target.length() > 0) {
				if ("send".equals(op)) {
					pendingRequests.add(kind + params.get("phone") + ">" + target);
					pushRequest(kind, params, target);
				}
				json.put("code", 0);
			} else if (path.endsWith("/response") && ("agree".equals(op) || "ignore".equals(op))) {
				boolean answered = false;
				for (String asked : new String[] { kind, "/friend/".equals(kind) ? "/exchange/" : "/friend/" }) {
					String from = asked + params.get("from_phone") + ">";
					answered = answered || pendingRequests.remove(from + params.get("phone")) || pendingRequests.remove(from + sdid);
				}
				json.put("code", answered ? 0 : 5);
			} else {
				json.put("code", 1);
			}
		} catch (NumberFormatException e) {
			reply(exchange, 200, "{\"code\":1}");
			return;
		} catch (JSONException e) {
			reply(exchange, 500, "{}");
			return;
		}
		reply(exchange, 200, json.toString());
	}

	/**
	 * Pushes a request that was sent to its target (a number, or an account's sdid), both read with
	 * the app's key: a friend request as app "friend" from a user, a card exchange as "cardexchange",
	 * each naming its sender as the sender's client sent it, with its words and card.
	 */
	private void pushRequest(String kind, Map<String, String> params, String target) {
		String to = decrypt(target);
		for (Map.Entry<String, String[]> account : accounts.entrySet()) {
			if (params.get("friend_phone") == null && account.getValue()[1].equals(to)) {
				to = account.getKey();
			}
		}
		if (to == null) {
			return;
		}
		Map<String, String> fields = new LinkedHashMap<String, String>();
		if ("/friend/".equals(kind)) {
			fields.put("recommendType", "user");
		}
		fields.put("friendPhone", params.get("phone"));
		fields.put("friendSdid", params.get("sdid"));
		fields.put("content", params.get("msg"));
		fields.put("friendInfo", params.get("friend_info"));
		chat.push(to, "/friend/".equals(kind) ? "friend" : "cardexchange", fields);
	}

	/** A number or id as the app encrypts it with its key; null when it can't be read. */
	private String decrypt(String text) {
		try {
			return new String(com.quararex.youni.utils.CryptoUtils.decrypt(appKey, com.quararex.youni.utils.CryptoUtils.decode(text)),
					StandardCharsets.UTF_8);
		} catch (Exception e) {
			return null;
		}
	}

	/** Keeps the client settings of a {"clientCfg":{...}} body: resultCode 0, or 1 for another body. */
	private synchronized void clientConfig(HttpExchange exchange) throws IOException {
		String body = new String(body(exchange), StandardCharsets.UTF_8);
		int code = 0;
		try {
			JSONObject settings = new JSONObject(body).getJSONObject("clientCfg");
			for (java.util.Iterator<String> keys = settings.keys(); keys.hasNext();) {
				String key = keys.next();
				clientConfig.put(key, settings.get(key));
			}
		} catch (JSONException e) {
			code = 1;
		}
		reply(exchange, 200, "{\"resultCode\":" + code + "}");
	}

	/**
	 * A phone's mini page profile (its fields, none at first), and to get_minipage.do what the signing
	 * account keeps about that phone (tag, circle, profile_c); without a phone, resultCode 1.
	 */
	private synchronized void userProfile(HttpExchange exchange) throws IOException {
		Map<String, String> params = form(exchange);
		String phone = params.get("phone");
		if (phone == null || phone.length() == 0) {
			reply(exchange, 200, "{\"resultCode\":1}");
			return;
		}
		JSONArray fields = profiles.get(phone);
		JSONObject noted = exchange.getRequestURI().getPath().endsWith("/get_minipage.do") ? notes.get(signer(params) + ">" + phone) : null;
		try {
			JSONObject result = new JSONObject(noted == null ? "{}" : noted.toString());
			reply(exchange, 200, new JSONObject().put("resultCode", 0).put("result",
					result.put("profile", fields == null ? new JSONArray() : fields)).toString());
		} catch (JSONException e) {
			reply(exchange, 500, "{}");
		}
	}

	/** A share's outcome (type, status 1 done or 0 not): resultCode 0, or 1 without a type or status. */
	private synchronized void shareReport(HttpExchange exchange) throws IOException {
		Map<String, String> params = form(exchange);
		String type = params.get("type");
		String status = params.get("status");
		if (type == null || type.length() == 0 || !("0".equals(status) || "1".equals(status))) {
			reply(exchange, 200, "{\"resultCode\":1}");
			return;
		}
		shareReports.add(type + ":" + status);
		reply(exchange, 200, "{\"resultCode\":0}");
	}

	/**
	 * Merges a profile update (data: [{p, pf: [{id, n, v}]}]) by field id: a p that is the sending
	 * account's phone into its mini page profile, any other p into the signing account's own notes on
	 * that contact (profile_c; a field without a value is taken off them), never into that contact's
	 * profile: resultCode 0; another p unsigned, or a body that can't be read, gets resultCode 1 and
	 * nothing is kept.
	 */
	private synchronized void updateProfile(HttpExchange exchange) throws IOException {
		Map<String, String> params = form(exchange);
		String account = signer(params);
		try {
			JSONArray updates = new JSONArray(params.get("data"));
			for (int i = 0; i < updates.length(); i++) {
				if (!updates.getJSONObject(i).getString("p").equals(params.get("phone")) && account == null) {
					reply(exchange, 200, "{\"resultCode\":1}");
					return;
				}
			}
			for (int i = 0; i < updates.length(); i++) {
				String p = updates.getJSONObject(i).getString("p");
				JSONArray sent = updates.getJSONObject(i).getJSONArray("pf");
				for (int j = 0; j < sent.length(); j++) {
					JSONObject field = sent.getJSONObject(j);
					if (!p.equals(params.get("phone"))) {
						merge(notesOn(account, p).getJSONArray("profile_c"), new JSONObject().put(field.optString("v").isEmpty()
								? "deletes" : "modifies", new JSONArray().put(field.optString("v").isEmpty() ? field.get("id") : field)));
						continue;
					}
					JSONArray fields = profiles.get(params.get("phone"));
					for (int k = 0; fields != null && k < fields.length(); k++) {
						if (fields.getJSONObject(k).getString("id").equals(field.getString("id"))) {
							fields.remove(k);
							break;
						}
					}
					putProfileField(params.get("phone"), field.getString("id"), field.optString("n"), field.optString("v"));
				}
			}
		} catch (JSONException | NullPointerException e) {
			reply(exchange, 200, "{\"resultCode\":1}");
			return;
		}
		reply(exchange, 200, "{\"resultCode\":0}");
	}

	/** The mini page catalogue: the kinds put on it, resultCode 0. */
	private synchronized void fixedInfos(HttpExchange exchange) throws IOException {
		form(exchange);
		try {
			reply(exchange, 200, new JSONObject(catalogue.toString()).put("resultCode", 0).toString());
		} catch (JSONException e) {
			reply(exchange, 500, "{}");
		}
	}

	/** The account (numAccount) that signs a request, as the app encrypts it; null when none can be read. */
	private String signer(Map<String, String> params) {
		String sent = params.get("numAccount");
		// sent as Base64 without URL encoding: its '+' came as ' '
		return sent == null ? null : decrypt(sent.replace(' ', '+'));
	}

	/** What the account keeps about a contact's number, made empty on first use. */
	private JSONObject notesOn(String account, String phone) throws JSONException {
		if (!notes.containsKey(account + ">" + phone)) {
			notes.put(account + ">" + phone, new JSONObject().put("circle", new JSONArray()).put("profile_c", new JSONArray()));
		}
		return notes.get(account + ">" + phone);
	}

	/** Applies a change ({modifies: [{id, n, v}], deletes: [id]}) to kept entries by id. */
	private static void merge(JSONArray kept, JSONObject change) throws JSONException {
		Set<String> changed = new HashSet<String>();
		JSONArray modifies = change.optJSONArray("modifies") == null ? new JSONArray() : change.getJSONArray("modifies");
		for (int i = 0; i < modifies.length(); i++) {
			changed.add(modifies.getJSONObject(i).getString("id"));
		}
		for (int i = 0; change.optJSONArray("deletes") != null && i < change.getJSONArray("deletes").length(); i++) {
			changed.add(change.getJSONArray("deletes").getString(i));
		}
		for (int k = kept.length() - 1; k >= 0; k--) {
			if (changed.contains(kept.getJSONObject(k).getString("id"))) {
				kept.remove(k);
			}
		}
		for (int i = 0; i < modifies.length(); i++) {
			kept.put(modifies.getJSONObject(i));
		}
	}

	/**
	 * Keeps what the signing account sends: update_tags.do its tags of each contact (data: [{p, t}]),
	 * update_circle.do each contact's relationships (data: [{p, c: {modifies, deletes}}]) and
	 * update_groups.do its groups (groupJson: {modifies, deletes}): resultCode 0; unsigned or
	 * unreadable, resultCode 1.
	 */
	private synchronized void updateNotes(HttpExchange exchange) throws IOException {
		Map<String, String> params = form(exchange);
		String account = signer(params);
		String path = exchange.getRequestURI().getPath();
		try {
			if (account == null) {
				throw new JSONException("unsigned");
			} else if (path.endsWith("/update_groups.do")) {
				if (!groups.containsKey(account)) {
					groups.put(account, new JSONArray());
				}
				merge(groups.get(account), new JSONObject(params.get("groupJson")));
			} else {
				JSONArray updates = new JSONArray(params.get("data"));
				for (int i = 0; i < updates.length(); i++) {
					JSONObject noted = notesOn(account, updates.getJSONObject(i).getString("p"));
					if (path.endsWith("/update_tags.do")) {
						noted.put("tag", updates.getJSONObject(i).getString("t"));
					} else {
						merge(noted.getJSONArray("circle"), updates.getJSONObject(i).getJSONObject("c"));
					}
				}
			}
		} catch (JSONException | NullPointerException e) {
			reply(exchange, 200, "{\"resultCode\":1}");
			return;
		}
		reply(exchange, 200, "{\"resultCode\":0}");
	}

	/** The groups of the account that signs the request (numAccount, as the app encrypts it); none signed, resultCode 1. */
	private synchronized void groups(HttpExchange exchange) throws IOException {
		String account = signer(form(exchange));
		if (account == null) {
			reply(exchange, 200, "{\"resultCode\":1}");
			return;
		}
		JSONArray kept = groups.get(account);
		try {
			reply(exchange, 200, new JSONObject().put("resultCode", 0).put("groups", kept == null ? new JSONArray() : kept).toString());
		} catch (JSONException e) {
			reply(exchange, 500, "{}");
		}
	}

	/**
	 * The phone's guid, DES-encrypted with the key its security tunnel agreed on, resultCode "0"; a
	 * phone without a guid or a tunnel gets resultCode "1".
	 */
	private synchronized void guid(HttpExchange exchange) throws IOException {
		String phone = form(exchange).get("phone");
		String[] tunnel = tunnels.get(phone);
		String guid = guids.get(phone);
		try {
			if (tunnel == null || guid == null) {
				reply(exchange, 200, "{\"resultCode\":\"1\"}");
			} else {
				reply(exchange, 200, new JSONObject().put("resultCode", "0").put("guid", des(tunnel[0], guid)).toString());
			}
		} catch (GeneralSecurityException | JSONException e) {
			reply(exchange, 500, "{}");
		}
	}

	private void file(HttpExchange exchange) throws IOException {
		body(exchange);
		byte[] content;
		synchronized (this) {
			content = files.get(exchange.getRequestURI().getPath());
		}
		if (content == null) {
			reply(exchange, 404, "{}");
			return;
		}
		exchange.sendResponseHeaders(200, content.length);
		OutputStream out = exchange.getResponseBody();
		out.write(content);
		out.close();
	}

	/** The phone's accounts, made when the phone first signs in; true in [2] when made now. */
	private String[] account(String phone) {
		String[] ids = accounts.get(phone);
		boolean created = ids == null;
		if (created) {
			int n = accounts.size() + 1;
			ids = new String[] { "pt" + n + "@youni", String.valueOf(100000 + n) };
			accounts.put(phone, ids);
		}
		return new String[] { ids[0], ids[1], String.valueOf(created) };
	}

	/**
	 * Checks a login session: a session the SDK opened gives the phone's accounts (made on its
	 * first sign-in) and resultCode 0; any other gets resultCode 1 and a message.
	 */
	private synchronized void validate(HttpExchange exchange) throws IOException {
		Map<String, String> params = form(exchange);
		String phone = sessions.remove(params.get("sessionId"));
		JSONObject json = new JSONObject();
		try {
			if (phone == null) {
				json.put("resultCode", 1).put("Message", "unknown session");
			} else {
				String[] ids = account(phone);
				json.put("resultCode", 0).put("MobileNum", phone).put("PTAccount", ids[0])
						.put("NumAccount", ids[1]).put("token", params.get("sessionId"));
			}
		} catch (JSONException e) {
			reply(exchange, 500, "{}");
			return;
		}
		reply(exchange, 200, json.toString());
	}

	/** A number's account, registered now when it has none (isCreated); no number, resultCode 1. */
	private synchronized void lookupAccount(HttpExchange exchange) throws IOException {
		Map<String, String> params = form(exchange);
		String phone = params.get("phone");
		JSONObject json = new JSONObject();
		try {
			if (phone == null || phone.length() == 0) {
				json.put("resultCode", 1);
			} else {
				String[] ids = account(phone);
				json.put("resultCode", 0).put("ptAccount", ids[0]).put("numAccount", ids[1])
						.put("mobile", phone).put("nickname", "").put("signature", "")
						.put("headImgUrl", "").put("email", "")
						.put("updateTime", String.valueOf(System.currentTimeMillis()))
						.put("isCreated", Boolean.parseBoolean(ids[2]));
			}
		} catch (JSONException e) {
			reply(exchange, 500, "{}");
			return;
		}
		reply(exchange, 200, json.toString());
	}

	/**
	 * The security tunnel. get_pubkey gives the tunnel's RSA public key; get_des and
	 * get_secure_des take the device's id and public key (RSA-encrypted to the tunnel's key) and
	 * give a new DES key encrypted to the device's key; get_ticket gives a registered phone a
	 * ticket encrypted with that DES key. The chat server then takes the token the app makes of
	 * it (the ticket and device id, DES-encrypted). A failure gives success false and an error.
	 */
	private synchronized void tunnel(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> params = form(exchange);
		JSONObject json = new JSONObject();
		try {
			try {
				if (path.endsWith("/get_pubkey")) {
					if (tunnelKeys == null) {
						KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
						// wide enough to carry the device's own public key in one block
						generator.initialize(4096);
						tunnelKeys = generator.generateKeyPair();
					}
					String key = Base64.getEncoder().encodeToString(tunnelKeys.getPublic().getEncoded());
					json.put("success", "true").put("cas_public_key",
							Base64.getEncoder().encodeToString(key.getBytes(StandardCharsets.UTF_8)));
				} else if (path.endsWith("/get_des") || path.endsWith("/get_secure_des")) {
					if (tunnelKeys == null) {
						json.put("success", "false").put("error", "101");
					} else {
						JSONObject user = new JSONObject(rsa(Cipher.DECRYPT_MODE, tunnelKeys.getPrivate(),
								params.get("userinfo")));
						String devicePublicKey = rsa(Cipher.DECRYPT_MODE, tunnelKeys.getPrivate(), params.get("cpkey"));
						String phone = user.optString("phone");
						if (!accounts.containsKey(phone)) {
							json.put("success", "false").put("error", "103");
						} else {
							String des = Long.toHexString(Double.doubleToLongBits(Math.random())).substring(0, 8);
							// the device id goes into the token as the app writes a null one
							tunnels.put(phone, new String[] { des, user.has("ime") ? user.getString("ime") : "null" });
							Cipher cipher = Cipher.getInstance("RSA");
							cipher.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(
									new X509EncodedKeySpec(Base64.getMimeDecoder().decode(devicePublicKey))));
							json.put("success", "true").put("cas_des", Base64.getEncoder().encodeToString(
									cipher.doFinal(des.getBytes(StandardCharsets.UTF_8))));
						}
					}
				} else if (path.endsWith("/get_ticket")) {
					String phone = new String(Base64.getMimeDecoder().decode(params.get("phone")), StandardCharsets.UTF_8);
					String[] tunnel = tunnels.get(phone);
					if (tunnel == null) {
						json.put("success", "false").put("error", "bad_des");
					} else {
						String ticket = "ticket-" + phone + "-" + System.currentTimeMillis();
						chat.setToken(phone, des(tunnel[0], ticket + "_" + tunnel[1]));
						json.put("success", "true").put("cas_ticket", des(tunnel[0], ticket));
					}
				} else {
					reply(exchange, 404, "{}");
					return;
				}
			} catch (GeneralSecurityException e) {
				json.put("success", "false").put("error", "tunnel_validate_error");
			} catch (RuntimeException e) {
				json.put("success", "false").put("error", "tunnel_validate_error");
			}
		} catch (JSONException e) {
			reply(exchange, 500, "{}");
			return;
		}
		reply(exchange, 200, json.toString());
	}

	/** RSA of Base64 text, as the app's RsaCipher writes it. */
	private static String rsa(int mode, java.security.Key key, String base64) throws GeneralSecurityException {
		Cipher cipher = Cipher.getInstance("RSA");
		cipher.init(mode, key);
		return new String(cipher.doFinal(Base64.getMimeDecoder().decode(base64)), StandardCharsets.UTF_8);
	}

	/** DES of the text with the key, in Base64, as the app's DesCipher writes it. */
	private static String des(String key, String text) throws GeneralSecurityException {
		Cipher cipher = Cipher.getInstance("DES");
		cipher.init(Cipher.ENCRYPT_MODE, SecretKeyFactory.getInstance("DES").generateSecret(
				new DESKeySpec(key.getBytes(StandardCharsets.UTF_8))));
		return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
	}
}
