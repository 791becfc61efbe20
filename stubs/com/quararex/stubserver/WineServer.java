/*
 * Stand-in for the wine servers (the feed, user, friendship, media upload and task hosts that the
 * wine requests name). It runs on localhost; the system property "youni.server" points the app's
 * HTTP stacks at it. It serves only the calls the wine jobs make, on state kept in memory: posts
 * published through it are listed back by the timelines, likes, comments (rewards among them) and forwards count on
 * them, uploads are joined from their segments and served again under /media/, and follows make
 * the followers' and friends' lists; a post's download reward goes out under the account's key, is
 * granted from its rest (the billing host's applyReward, which counts as the applicant's forward) and
 * paid once its app is installed; a reward added to a post sets its forward price (boost_resource),
 * and its total is what the billing host says its payers hold for it (update_forward_reward). Every
 * request is kept for inspection. Given a chat server (pushThrough), it pushes each user's notices to
 * the phone putUser gave it: comments, likes and follows as "wine-event", a reward in a comment as
 * "wine-reward-event", a card sent to a user (add_friend) as "follow". Set to refuse cards
 * (refuseFriendRequests), add_friend answers that positive result code and takes none.
 */
package com.quararex.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public final class WineServer implements HttpHandler {

	/** One request as it arrived: path, query fields and body. */
	public static final class Request {
		public final String path;
		public final Map<String, String> query;
		public final byte[] body;

		Request(String path, Map<String, String> query, byte[] body) {
			this.path = path;
			this.query = query;
			this.body = body;
		}

		public String text() {
			return new String(body, StandardCharsets.UTF_8);
		}
	}

	static final class User {
		final String sdid;
		String nickname;
		String picUrl = "";
		int sex;
		String phone = "";

		User(String sdid) {
			this.sdid = sdid;
			nickname = "user" + sdid;
		}
	}

	static final class Comment {
		String id;
		String sdid;
		int type;
		int contentType;
		String content;
		String toSdid;
		String parameter;
		long timestamp;
	}

	static final class Post {
		String id;
		int type;
		String creator;
		JSONObject data;
		long timestamp;
		long updated;
		final List<Comment> comments = new ArrayList<Comment>();
		final Set<String> likers = new LinkedHashSet<String>();
		final Map<String, Long> forwarders = new LinkedHashMap<String, Long>();
	}

	private final HttpServer server;
	private final List<Request> requests = Collections.synchronizedList(new ArrayList<Request>());
	private final Map<String, User> users = new HashMap<String, User>();
	private final Map<String, Set<String>> following = new HashMap<String, Set<String>>();
	private final Map<String, Set<String>> pendingFriends = new HashMap<String, Set<String>>();
	private final Map<String, Post> posts = new LinkedHashMap<String, Post>();
	private final Map<String, byte[]> media = new HashMap<String, byte[]>();
	private final List<JSONObject> rooms = new ArrayList<JSONObject>();
	private final Map<String, byte[][]> segments = new HashMap<String, byte[][]>();
	private int nextId = 1;
	private long clock;
	/** The account's key (handed out at sign-in), shared by the feed and billing hosts. */
	private String key;
	/** Per post: the phones granted its download reward, and the users it was paid to. */
	private final Map<String, Set<String>> granted = new HashMap<String, Set<String>>();
	private final Map<String, Set<String>> paid = new HashMap<String, Set<String>>();
	/** The chat server that users' notices are pushed through; none until pushThrough. */
	private ChatServer chat;
	/** The result code add_friend refuses cards with; 0 until refuseFriendRequests, when cards are taken. */
	private int friendRefusal;

	private WineServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this);
		server.start();
	}

	/** Starts a server on a free port and points the app at it. */
	public static WineServer start() throws IOException {
		WineServer s = new WineServer();
		System.setProperty("youni.server", s.url(""));
		return s;
	}

	public void stop() {
		server.stop(0);
	}

	public String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	/** Names a user, as the account servers know them. */
	public synchronized void putUser(String sdid, String nickname, String phone) {
		User u = user(sdid);
		u.nickname = nickname;
		u.phone = phone;
	}

	public synchronized void follow(String sdid, String uid) {
		followingOf(sdid).add(uid);
	}

	/** From now on the friendship host turns every card sent to a user (add_friend) down with this positive result code. */
	public synchronized void refuseFriendRequests(int code) {
		friendRefusal = code;
	}

	/** A public group that sdid owns, as the group chat server knows it. */
	public synchronized void putRoom(String sdid, String name, int members) throws JSONException {
		rooms.add(new JSONObject().put("roomName", name).put("roomJID", "room" + rooms.size() + "@muc.example")
				.put("roomOwnerName", user(sdid).nickname).put("roomImage", "").put("roomDesc", "")
				.put("roomCreateTime", tick()).put("roomMemberCount", members).put("roomPublic", true)
				.put("roomNeedCheck", false).put("member", false).put("roomMemberMax", 100)
				.put("roomOwnerSdid", sdid).put("roomOwnerPhone", user(sdid).phone).put("roomOwnerAvatar", ""));
	}

	/** Pushes users' notices through the chat server, to their phones. */
	public synchronized void pushThrough(ChatServer chatServer) {
		chat = chatServer;
	}

	/** The key the account server handed the app at sign-in. */
	public synchronized void useKey(String des) {
		key = des;
	}

	public List<Request> requests() {
		synchronized (requests) {
			return new ArrayList<Request>(requests);
		}
	}

	/** The ids of the posts the server holds, oldest first. */
	public synchronized List<String> postIds() {
		return new ArrayList<String>(posts.keySet());
	}

	/**
	 * Joins the account server stand-in, which keeps the client settings the app uploads (/user/cfg.do,
	 * passed on to it): the blacklist (/uic/user/blkus.json) answers the account's blocked users
	 * (wineBlackList: their sdids, with the names and numbers this server knows) and blocked numbers
	 * (winePhoneBlackList); a request without sdid gets 21010.
	 */
	public void settingsOn(final ApiServer api) {
		server.createContext("/user/cfg.do", new HttpHandler() {
			@Override
			public void handle(HttpExchange ex) throws IOException {
				byte[] sent = readAll(ex.getRequestBody());
				java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(api.getUrl()
						+ ex.getRequestURI()).openConnection();
				c.setDoOutput(true);
				c.getOutputStream().write(sent);
				int status = c.getResponseCode();
				InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
				reply(ex, status, in == null ? new byte[0] : readAll(in));
			}
		});
		server.createContext("/uic/user/blkus.json", new HttpHandler() {
			@Override
			public void handle(HttpExchange ex) throws IOException {
				byte[] body = readAll(ex.getRequestBody());
				requests.add(new Request(ex.getRequestURI().getPath(), parseQuery(ex.getRequestURI().getRawQuery()), body));
				try {
					String text = new String(body, StandardCharsets.UTF_8).trim();
					JSONObject in = new JSONObject(text.length() == 0 ? "{}" : text);
					JSONObject out;
					if (!in.has("sdid")) {
						out = result(21010);
					} else {
						String sdids = api.getClientSetting("wineBlackList");
						String phones = api.getClientSetting("winePhoneBlackList");
						JSONArray blocked = new JSONArray(sdids == null ? "[]" : sdids);
						JSONArray users = new JSONArray();
						synchronized (WineServer.this) {
							for (int i = 0; i < blocked.length(); i++) {
								User u = user(blocked.getString(i));
								users.put(new JSONObject().put("sdid", Long.parseLong(u.sdid)).put("nickname", u.nickname)
										.put("phone", u.phone).put("headImgUrl", u.picUrl));
							}
						}
						out = result(0).put("users", users).put("blkps", new JSONArray(phones == null ? "[]" : phones));
					}
					reply(ex, 200, out.toString().getBytes(StandardCharsets.UTF_8));
				} catch (JSONException e) {
					reply(ex, 400, new byte[0]);
				}
			}
		});
	}

	private static void reply(HttpExchange ex, int status, byte[] answer) throws IOException {
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		ex.sendResponseHeaders(status, answer.length == 0 ? -1 : answer.length);
		OutputStream out = ex.getResponseBody();
		out.write(answer);
		out.close();
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		Map<String, String> query = parseQuery(ex.getRequestURI().getRawQuery());
		byte[] body = readAll(ex.getRequestBody());
		requests.add(new Request(path, query, body));
		byte[] answer;
		String type = "application/json; charset=utf-8";
		int status = 200;
		try {
			synchronized (this) {
				if (path.startsWith("/media/")) {
					answer = media.get(path.substring(7));
					type = "application/octet-stream";
					if (answer == null) {
						status = 404;
						answer = new byte[0];
					}
				} else if (path.equals("/isms/add")) {
					answer = textUpload(ex.getRequestHeaders().getFirst("Content-Type"), body)
							.getBytes(StandardCharsets.UTF_8);
				} else if (path.startsWith("/upload/")) {
					answer = upload(path, query, body).toString().getBytes(StandardCharsets.UTF_8);
				} else {
					String text = new String(body, StandardCharsets.UTF_8).trim();
					Map<String, String> fields = new LinkedHashMap<String, String>(query);
					if (!text.startsWith("{")) {
						// a form post
						fields.putAll(parseQuery(text));
					}
					JSONObject in = text.startsWith("{") ? new JSONObject(text) : new JSONObject(fields);
					if (!in.has("sdid") && query.containsKey("sdid")) {
						in.put("sdid", query.get("sdid"));
					}
					JSONObject out = answer(path, in);
					if (out == null) {
						status = 404;
						answer = new byte[0];
					} else {
						answer = out.toString().getBytes(StandardCharsets.UTF_8);
					}
				}
			}
		} catch (JSONException e) {
			status = 400;
			answer = new byte[0];
		}
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, answer.length == 0 ? -1 : answer.length);
		OutputStream out = ex.getResponseBody();
		out.write(answer);
		out.close();
	}

	private JSONObject answer(String path, JSONObject in) throws JSONException {
		String sdid = in.optString("sdid");
		String name = path.substring(path.lastIndexOf('/') + 1);
		if (path.startsWith("/feed/post")) {
			return publish(name, sdid, in);
		} else if (path.startsWith("/feed/list_")) {
			return list(name, sdid, in);
		} else if (name.equals("comment")) {
			return comment(sdid, in);
		} else if (name.equals("cancel_like")) {
			Post p = posts.get(in.optString("resourceId"));
			if (p == null) {
				return result(-1);
			}
			p.likers.remove(sdid);
			for (int i = p.comments.size() - 1; i >= 0; i--) {
				if (p.comments.get(i).type == 1 && p.comments.get(i).sdid.equals(sdid)) {
					p.comments.remove(i);
				}
			}
			return result(0).put("likeCount", p.likers.size());
		} else if (name.equals("remove")) {
			Post p = posts.get(in.optString("resourceId"));
			if (p == null || !p.creator.equals(sdid)) {
				return result(-1);
			}
			posts.remove(p.id);
			return result(0);
		} else if (name.equals("remove_comment")) {
			Post p = posts.get(in.optString("resourceId"));
			if (p != null) {
				for (Comment c : p.comments) {
					if (c.id.equals(in.optString("commentId")) && (c.sdid.equals(sdid) || p.creator.equals(sdid))) {
						p.comments.remove(c);
						return result(0);
					}
				}
			}
			return result(-1);
		} else if (name.equals("forward")) {
			// a post that is gone, and a second forward by one user, are refused with their codes
			Post p = posts.get(in.optString("resourceId"));
			if (p == null) {
				return result(-20000002);
			} else if (p.forwarders.containsKey(sdid)) {
				return result(-20000001);
			}
			p.forwarders.put(sdid, tick());
			p.updated = clock;
			return result(0).put("forwardCount", p.forwarders.size())
					.put("forwardRewardReceipt", new JSONObject().put("rewards", 0).put("resultCode", 0))
					.put("forwardRewardFailDetail", new JSONObject().put("resultCode", 0));
		} else if (name.equals("detect") || name.equals("reissue_forward_reward")
				|| name.equals("register.json") || name.equals("stat.json")) {
			return result(0);
		} else if (name.equals("profile.json")) {
			String uid = in.optString("uid", sdid);
			return userJson(uid.length() == 0 ? sdid : uid, sdid).put("resultCode", 0);
		} else if (name.equals("getProfile.do")) {
			for (User u : users.values()) {
				if (u.phone.length() > 0 && u.phone.equals(in.optString("mobile"))) {
					return userJson(u.sdid, u.sdid).put("resultCode", 0).put("headImgUrl", u.picUrl);
				}
			}
			return result(-1);
		} else if (name.equals("create.json") || name.equals("destroy.json")) {
			String uid = in.optString("uid");
			if (uid.length() == 0 || uid.equals(sdid)) {
				return result(-1);
			}
			if (name.equals("create.json")) {
				followingOf(sdid).add(uid);
				Map<String, String> event = event(sdid, "follow", "self", "user", "");
				event.put("sendTime", String.valueOf(tick()));
				push(uid, "wine-event", event);
			} else {
				followingOf(sdid).remove(uid);
			}
			return result(0);
		} else if (name.equals("friends.json") || name.equals("followers.json") || name.equals("mutual.json")) {
			return userList(name, sdid, in);
		} else if (name.equals("add_friend.json")) {
			String uid = in.optString("uid");
			if (uid.length() == 0 || uid.equals(sdid)) {
				return result(-1);
			}
			if (friendRefusal > 0) {
				return result(friendRefusal);
			}
			pendingOf(uid).add(sdid);
			Map<String, String> card = new LinkedHashMap<String, String>();
			card.put("friendSdid", sdid);
			card.put("friendName", user(sdid).nickname);
			card.put("headUrl", user(sdid).picUrl);
			card.put("content", in.optString("msg"));
			card.put("friendInfo", in.optString("friend_info"));
			card.put("ticket", in.optString("ticket"));
			push(uid, "follow", card);
			return result(0).put("numAccount", uid);
		} else if (name.equals("add_friend_res.json")) {
			// opt 1 accepts the card of uid, anything else refuses it
			String uid = in.optString("uid");
			if (!pendingOf(sdid).remove(uid)) {
				return result(-1);
			}
			if (in.optInt("opt") == 1) {
				followingOf(sdid).add(uid);
				followingOf(uid).add(sdid);
			}
			return result(0).put("numAccount", uid);
		} else if (name.equals("select_resource_of_reward")) {
			// the post's forward reward: what it was published with, its total as the billing host holds it
			Post p = posts.get(in.optString("resourceId"));
			if (p == null) {
				return result(-20000002);
			}
			JSONObject reward = p.data.optJSONObject("forwardRewardOutput");
			// a post without a reward has no price type yet (0): whoever rewards it first sets its price
			int priceType = reward == null ? 0 : reward.optInt("priceType", 1);
			reward = reward == null ? new JSONObject() : reward;
			return result(0).put("totalPrice", reward.optDouble("totalPrice", 0))
					.put("restPrice", reward.optDouble("restPrice", 0))
					.put("perForwardPrice", reward.optDouble("perForwardPrice", 0))
					.put("priceType", priceType);
		} else if (name.equals("boost_resource")) {
			// a reward added to a post sets the price of a forward and its type
			Post p = posts.get(in.optString("resourceId"));
			if (p == null) {
				return result(-20000002);
			}
			JSONObject reward = p.data.optJSONObject("forwardRewardOutput");
			p.data.put("forwardRewardOutput", (reward == null ? new JSONObject() : reward)
					.put("perForwardPrice", in.optDouble("perForwardPrice")).put("priceType", in.optInt("priceType")));
			return result(0);
		} else if (name.equals("update_forward_reward")) {
			// the billing host tells what its payers now hold for the post's reward: its total, and the rest moves with it
			Post p = posts.get(in.optString("resourceId"));
			if (p == null) {
				return result(-20000002);
			}
			JSONObject reward = p.data.optJSONObject("forwardRewardOutput");
			reward = reward == null ? new JSONObject() : reward;
			double total = in.optDouble("totalPrice", 0);
			double rest = reward.optDouble("restPrice", 0) + total - reward.optDouble("totalPrice", 0);
			p.data.put("forwardRewardOutput", reward.put("totalPrice", total).put("restPrice", Math.max(0, rest)));
			return result(0);
		} else if (name.equals("queryPublicRoom")) {
			// the public groups that the user of sdId owns; this server answers 200 for success
			JSONArray owned = new JSONArray();
			for (JSONObject r : rooms) {
				if (r.getString("roomOwnerSdid").equals(in.optString("sdId"))) {
					owned.put(r);
				}
			}
			return new JSONObject().put("resultCode", 200).put("roomInfo", owned);
		} else if (name.equals("applyReward.json")) {
			return applyReward(in);
		} else if (name.equals("rec_money_dld_reward")) {
			// the download reward is paid once its app is installed, to whom it was granted
			Post p = posts.get(in.optString("resourceId"));
			JSONObject reward = p == null ? null : p.data.optJSONObject("downloadReward");
			String app = des(URLDecoder.decode(in.optString("appId")), false);
			if (reward == null || !(reward.getJSONObject("app").optString("app_id") + "_" + p.id).equals(app)
					|| !grantedOf(p.id).contains(user(sdid).phone)) {
				return result(-1);
			}
			paid(p.id).add(sdid);
			return result(0);
		} else if (name.equals("post") && path.startsWith("/task/")) {
			return new JSONObject().put("returnCode", in.optString("taskId").length() > 0 ? 0 : -1);
		}
		return null;
	}

	private JSONObject publish(String name, String sdid, JSONObject in) throws JSONException {
		if (sdid.length() == 0) {
			return result(-1).put("resultMsg", "no sdid");
		}
		Post p = new Post();
		p.type = name.equals("postImage") ? 2 : name.equals("postVideo") ? 3 : 1;
		if ((p.type == 2 && in.optJSONArray("images") == null) || (p.type == 3 && in.optString("url").length() == 0)) {
			return result(-1).put("resultMsg", "no media");
		}
		p.id = "r" + (nextId++);
		p.creator = sdid;
		p.data = in;
		p.timestamp = tick();
		p.updated = p.timestamp;
		posts.put(p.id, p);
		return result(0).put("resultMsg", "").put("resourceId", p.id).put("timestamp", p.timestamp);
	}

	/**
	 * A download reward applied for (billing host): applyId is "post_app" under the account's key;
	 * a phone is granted one unit price of the post's rest, once, and its user forwards the post.
	 */
	private JSONObject applyReward(JSONObject in) throws JSONException {
		String[] applied = String.valueOf(des(in.optString("applyId"), false)).split("_");
		Post p = posts.get(applied[0]);
		JSONObject reward = p == null ? null : p.data.optJSONObject("downloadReward");
		if (reward == null || applied.length < 2 || !p.creator.equals(in.optString("sdid"))
				|| !reward.getJSONObject("app").optString("app_id").equals(applied[1])) {
			return result(1001).put("message", "no such reward");
		}
		String phone = in.optString("toPhone");
		if (grantedOf(p.id).contains(phone)) {
			return result(1018);
		}
		double price = in.optDouble("price"), rest = reward.optDouble("restPrice");
		if (price != reward.optDouble("perPrice") || rest < price) {
			return result(1019).put("message", "reward used up");
		}
		reward.put("restPrice", rest - price);
		grantedOf(p.id).add(phone);
		// the applicant shares the post for its award: the feed counts a forward of theirs, as the app does
		for (User u : users.values()) {
			if (u.phone.equals(phone) && !p.forwarders.containsKey(u.sdid)) {
				p.forwarders.put(u.sdid, tick());
				p.updated = clock;
			}
		}
		return result(0);
	}

	private Set<String> grantedOf(String post) {
		if (!granted.containsKey(post)) {
			granted.put(post, new LinkedHashSet<String>());
		}
		return granted.get(post);
	}

	private Set<String> paid(String post) {
		if (!paid.containsKey(post)) {
			paid.put(post, new LinkedHashSet<String>());
		}
		return paid.get(post);
	}

	/** DES under the account's key, Base64 text, as the app's DesCipher; null when it can't. */
	private String des(String text, boolean encrypt) {
		try {
			javax.crypto.Cipher c = javax.crypto.Cipher.getInstance("DES/ECB/PKCS5Padding");
			c.init(encrypt ? javax.crypto.Cipher.ENCRYPT_MODE : javax.crypto.Cipher.DECRYPT_MODE,
					javax.crypto.SecretKeyFactory.getInstance("DES").generateSecret(
							new javax.crypto.spec.DESKeySpec(key.getBytes(StandardCharsets.UTF_8))));
			if (encrypt) {
				return java.util.Base64.getEncoder().encodeToString(c.doFinal(text.getBytes(StandardCharsets.UTF_8)));
			}
			return new String(c.doFinal(java.util.Base64.getMimeDecoder().decode(text.trim())), StandardCharsets.UTF_8);
		} catch (Exception e) {
			return null;
		}
	}

	private JSONObject comment(String sdid, JSONObject in) throws JSONException {
		Post p = posts.get(in.optString("resourceId"));
		if (p == null) {
			return result(-1);
		}
		Comment c = new Comment();
		c.id = "c" + (nextId++);
		c.sdid = sdid;
		c.type = in.optInt("type");
		c.contentType = in.optInt("contentType");
		c.content = in.optString("content");
		c.toSdid = in.optString("toSdid");
		c.parameter = in.optString("parameter");
		c.timestamp = tick();
		if (c.type == 1) {
			// a like counts once per user
			if (!p.likers.add(sdid)) {
				return result(-1);
			}
		}
		p.comments.add(c);
		p.updated = clock;
		// the post's author is told, or the author of the comment answered (toSdid, 0 for none); a reward
		// (type 2 of the post, 3 of a comment) is told as such
		boolean reply = c.toSdid.length() > 0 && !c.toSdid.equals("0");
		String to = reply ? c.toSdid : p.creator;
		String action = c.type == 1 ? "like" : c.type >= 2 ? "rewards" : "comment";
		String resourceType = p.type == 2 ? "image" : p.type == 3 ? "video" : "text";
		Map<String, String> event = event(sdid, action, reply ? "self-comment" : "self-post", resourceType, p.id);
		event.put("sendTime", String.valueOf(c.timestamp));
		event.put("id", c.id);
		if (!to.equals(sdid)) {
			push(to, c.type >= 2 ? "wine-reward-event" : "wine-event", event);
		}
		return result(0).put("commentId", c.id).put("timestamp", c.timestamp)
				.put("commentCount", commentCount(p)).put("likeCount", p.likers.size())
				.put("forwardCount", p.forwarders.size()).put("liked", p.likers.contains(sdid));
	}

	private JSONObject list(String name, String sdid, JSONObject in) throws JSONException {
		if (name.equals("list_resource")) {
			JSONArray ids = in.optJSONArray("resourceIds");
			Post p = ids == null ? null : posts.get(ids.optString(0));
			JSONArray comments = new JSONArray();
			JSONArray resourceComments = new JSONArray();
			if (p != null) {
				int contentType = in.optInt("contentType");
				for (Comment c : page(p.comments, in)) {
					if (c.type != 1 && (contentType == 0 || c.contentType == contentType)) {
						comments.put(commentJson(c));
					}
				}
				resourceComments.put(new JSONObject().put("resourceId", p.id).put("comments", comments));
			}
			return result(0).put("resourceComments", resourceComments);
		} else if (name.equals("list_like_user") || name.equals("list_forward_user")) {
			Post p = posts.get(in.optString("resourceId"));
			JSONArray array = new JSONArray();
			if (p != null) {
				if (name.equals("list_like_user")) {
					for (Comment c : p.comments) {
						if (c.type == 1) {
							array.put(userJson(c.sdid, sdid).put("timestamp", c.timestamp));
						}
					}
				} else {
					for (Map.Entry<String, Long> e : p.forwarders.entrySet()) {
						array.put(userJson(e.getKey(), sdid).put("timestamp", e.getValue()));
					}
				}
			}
			return result(0).put(name.equals("list_like_user") ? "likeUsers" : "forwardUsers", array);
		}

		List<Post> chosen = new ArrayList<Post>();
		String toSdid = in.optString("toSdid", sdid);
		JSONObject position = in.optJSONObject("position");
		Set<String> ids = null;
		Object rawIds = in.opt("resourceIds");
		if (rawIds != null) {
			JSONArray array = rawIds instanceof JSONArray ? (JSONArray) rawIds : new JSONArray(rawIds.toString());
			ids = new LinkedHashSet<String>();
			for (int i = 0; i < array.length(); i++) {
				ids.add(array.getString(i));
			}
		}
		for (Post p : posts.values()) {
			boolean take;
			if (ids != null) {
				take = ids.contains(p.id);
			} else if (name.equals("list_following_post")) {
				take = p.creator.equals(sdid) || followingOf(sdid).contains(p.creator)
						|| !Collections.disjoint(followingOf(sdid), p.forwarders.keySet());
			} else if (name.equals("list_following_commodity")) {
				take = (p.creator.equals(sdid) || followingOf(sdid).contains(p.creator))
						&& p.data.optDouble("price", 0) > 0;
			} else if (name.equals("list_user_commodity")) {
				take = p.creator.equals(toSdid) && p.data.optDouble("price", 0) > 0;
			} else if (name.equals("list_user_post")) {
				take = p.creator.equals(toSdid) || p.forwarders.containsKey(toSdid);
			} else if (name.equals("list_user_like")) {
				take = p.likers.contains(toSdid);
			} else if (name.equals("list_near_post")) {
				JSONObject at = p.data.optJSONObject("position");
				take = position != null && at != null && distance(position, at) <= position.optDouble("radius");
			} else {
				// list_following_org_post: posts of the followed accounts that are organisations;
				// no account here is one
				take = false;
			}
			if (take) {
				chosen.add(p);
			}
		}
		Collections.sort(chosen, new Comparator<Post>() {
			@Override
			public int compare(Post a, Post b) {
				return Long.compare(b.updated, a.updated);
			}
		});
		if (ids == null) {
			long ts = in.optLong("timestamp");
			int direction = in.optInt("direction");
			int size = in.optInt("size", 20);
			List<Post> paged = new ArrayList<Post>();
			for (Post p : chosen) {
				// direction 0 asks for what is newer than timestamp, 1 for what is older
				if (paged.size() < size && (direction == 0 ? p.updated > ts : (ts == 0 || p.updated < ts))) {
					paged.add(p);
				}
			}
			chosen = paged;
		}
		JSONObject out = result(0).put("currentTimestamp", clock).put("totalResourceCount", chosen.size());
		JSONArray texts = new JSONArray(), images = new JSONArray(), videos = new JSONArray();
		int perComment = in.optInt("commentPerResource", 5);
		for (Post p : chosen) {
			JSONObject r = new JSONObject(p.data.toString());
			r.remove("sdid");
			r.put("resourceId", p.id).put("createrSdid", p.creator).put("createrName", user(p.creator).nickname)
					.put("createrPicUrl", user(p.creator).picUrl).put("timestamp", p.timestamp)
					.put("update_timestamp", p.updated).put("liked", p.likers.contains(sdid))
					.put("forwarded", p.forwarders.containsKey(sdid)).put("canForward", true)
					.put("likeCount", p.likers.size()).put("commentCount", commentCount(p))
					.put("forwardCount", p.forwarders.size());
			// whose timeline brought the post: the creator's, else a followed forwarder's
			String via = p.creator;
			for (String f : p.forwarders.keySet()) {
				if (!via.equals(sdid) && !followingOf(sdid).contains(via) && followingOf(sdid).contains(f)) {
					via = f;
				}
			}
			r.put("forwarderSdid", via).put("forwarderName", user(via).nickname).put("forwarderPicUrl", user(via).picUrl);
			// every post carries its price, 0 when it is not for sale
			r.put("price", p.data.optDouble("price", 0)).put("storeCount", p.data.optInt("storeCount"));
			// a post the server holds with a price is on sale (1); a post taken off is gone from it
			r.put("saleState", p.data.optDouble("price", 0) > 0 ? 1 : 0);
			JSONArray latest = new JSONArray();
			int comments = 0;
			for (int i = p.comments.size() - 1; i >= 0; i--) {
				Comment c = p.comments.get(i);
				if (c.type == 1 || comments++ < perComment) {
					latest.put(commentJson(c));
				}
			}
			r.put("latestComments", latest);
			// the post's rewards: its comments of type 2
			int rewards = 0;
			for (Comment c : p.comments) {
				rewards += c.type == 2 ? 1 : 0;
			}
			r.put("rewardsCount", rewards);
			JSONArray forwardUsers = new JSONArray();
			for (String f : p.forwarders.keySet()) {
				forwardUsers.put(new JSONObject().put("sdid", f).put("name", user(f).nickname).put("picUrl", user(f).picUrl));
			}
			r.put("forwardUsers", forwardUsers);
			JSONObject reward = (JSONObject) r.remove("downloadReward");
			if (reward != null) {
				// the app's part goes out under the account's key
				r.put("downLoadRewardResourceAppOutput", des(reward.getJSONObject("app").toString(), true));
				r.put("downLoadRewardResourceMoneyOutput", new JSONObject().put("totalPrice", reward.optDouble("totalPrice"))
						.put("restPrice", reward.optDouble("restPrice")).put("perPrice", reward.optDouble("perPrice"))
						.put("rewardUserPrice", paid(p.id).contains(sdid) ? reward.optDouble("perPrice") : 0));
			}
			(p.type == 2 ? images : p.type == 3 ? videos : texts).put(r);
		}
		return out.put("textResources", texts).put("imageResources", images).put("videoResources", videos);
	}

	private JSONObject userList(String name, String sdid, JSONObject in) throws JSONException {
		String uid = in.optString("uid", sdid);
		if (uid.length() == 0) {
			uid = sdid;
		}
		List<String> ids = new ArrayList<String>();
		if (name.equals("friends.json")) {
			ids.addAll(followingOf(uid));
		} else if (name.equals("followers.json")) {
			for (Map.Entry<String, Set<String>> e : following.entrySet()) {
				if (e.getValue().contains(uid)) {
					ids.add(e.getKey());
				}
			}
		} else {
			for (String f : followingOf(uid)) {
				if (followingOf(sdid).contains(f)) {
					ids.add(f);
				}
			}
		}
		Collections.sort(ids);
		int cursor = Math.max(0, in.optInt("cursor"));
		int count = in.optInt("count", 20);
		JSONArray friends = new JSONArray();
		if (in.has("ts")) {
			// the friend sync: the whole list, which replaces the stored one
			for (String id : ids) {
				friends.put(userJson(id, sdid));
			}
			return result(0).put("add", friends).put("del", new JSONArray()).put("cover", true)
					.put("finished", true).put("ts", clock);
		}
		for (int i = cursor; i < ids.size() && i < cursor + count; i++) {
			friends.put(userJson(ids.get(i), sdid));
		}
		return result(0).put("friends", friends);
	}

	private JSONObject upload(String path, Map<String, String> q, byte[] block) throws JSONException {
		int total = parseInt(q.get("totalPkgNum"));
		int seq = parseInt(q.get("pkgSeq"));
		String key = q.get("fileName") + "/" + q.get("md5");
		if (total < 1 || seq < 1 || seq > total) {
			return result(-1).put("resultMsg", "bad segment");
		}
		byte[][] parts = segments.get(key);
		if (parts == null || parts.length != total) {
			parts = new byte[total][];
			segments.put(key, parts);
		}
		parts[seq - 1] = block;
		ByteArrayOutputStream whole = new ByteArrayOutputStream();
		for (byte[] part : parts) {
			if (part == null) {
				// more segments to come: an accepted segment with no result yet
				if (path.endsWith("segment-image.json")) {
					return imageJson("", 0, 0).put("resultCode", 0).put("resultMsg", "");
				}
				return result(0).put("resultMsg", "").put("result", new JSONArray()).put("url", "");
			}
			whole.write(part, 0, part.length);
		}
		segments.remove(key);
		byte[] file = whole.toByteArray();
		if (q.get("md5") != null && !q.get("md5").equalsIgnoreCase(md5(file))) {
			return result(-2).put("resultMsg", "md5 mismatch");
		}
		if (path.endsWith("segment-image.json")) {
			int[] size = imageSize(file);
			return imageJson(store(q.get("fileName"), file), size[0], size[1]).put("resultCode", 0).put("resultMsg", "ok");
		} else if (path.endsWith("segment-multi.json")) {
			return multi(file);
		}
		return result(0).put("resultMsg", "ok").put("url", store(q.get("fileName"), file));
	}

	/** Unpacks an uploaded zip and answers with its media, in the order its config lists them. */
	private JSONObject multi(byte[] zip) throws JSONException {
		Map<String, byte[]> files = new HashMap<String, byte[]>();
		try {
			ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip));
			ZipEntry e;
			while ((e = in.getNextEntry()) != null) {
				String n = e.getName();
				files.put(n.substring(n.lastIndexOf('/') + 1), readAll(in));
			}
		} catch (IOException e) {
			return result(-3).put("resultMsg", "bad zip");
		}
		byte[] config = files.get("config.xml");
		if (config == null) {
			return result(-3).put("resultMsg", "no config");
		}
		JSONArray out = new JSONArray();
		try {
			XmlPullParser p = XmlPullParserFactory.newInstance().newPullParser();
			p.setInput(new ByteArrayInputStream(config), "utf-8");
			for (int ev = p.getEventType(); ev != XmlPullParser.END_DOCUMENT; ev = p.next()) {
				if (ev == XmlPullParser.START_TAG && p.getName().equals("item")) {
					String type = p.getAttributeValue(null, "type");
					String thumb = p.getAttributeValue(null, "thumb");
					String fileName = p.nextText().trim();
					byte[] data = files.get(fileName);
					if (data == null) {
						return result(-3).put("resultMsg", "missing " + fileName);
					}
					if (type.startsWith("image/")) {
						int[] size = imageSize(data);
						out.put(new JSONObject().put("type", "image").put("data", imageJson(store(fileName, data), size[0], size[1])));
					} else {
						String poster = thumb == null || files.get(thumb) == null ? "" : store(thumb, files.get(thumb));
						out.put(new JSONObject().put("type", "video").put("data",
								new JSONObject().put("videoUrl", store(fileName, data)).put("imageUrl", poster)));
					}
				}
			}
		} catch (Exception e) {
			return result(-3).put("resultMsg", "bad config");
		}
		return result(0).put("resultMsg", "ok").put("result", out);
	}

	/** The long text of a post, sent as the "sms" part of a multipart form; answers with its URL. */
	private String textUpload(String contentType, byte[] body) {
		int b = contentType == null ? -1 : contentType.indexOf("boundary=");
		if (b < 0) {
			return "[]";
		}
		// the boundary ends where the next parameter (a charset) begins
		String boundary = "--" + contentType.substring(b + 9).split(";")[0].trim().replace("\"", "");
		String text = new String(body, StandardCharsets.ISO_8859_1);
		for (String part : text.split(java.util.regex.Pattern.quote(boundary))) {
			int headEnd = part.indexOf("\r\n\r\n");
			if (headEnd > 0 && part.substring(0, headEnd).contains("name=\"sms\"")) {
				String data = part.substring(headEnd + 4);
				if (data.endsWith("\r\n")) {
					data = data.substring(0, data.length() - 2);
				}
				String url = store("text", data.getBytes(StandardCharsets.ISO_8859_1));
				return "[{\"s\":\"" + url + "\"}]";
			}
		}
		return "[]";
	}

	private String store(String fileName, byte[] data) {
		String name = (nextId++) + "_" + fileName;
		media.put(name, data);
		return url("/media/" + name);
	}

	private JSONObject imageJson(String url, int width, int height) throws JSONException {
		return new JSONObject().put("imageUrl", url).put("thumbUrl", url).put("width", width).put("height", height)
				.put("thumbWidth", width).put("thumbHeight", height);
	}

	private JSONObject userJson(String uid, String viewer) throws JSONException {
		User u = user(uid);
		int posts = 0, likes = 0, followers = 0;
		for (Post p : this.posts.values()) {
			if (p.creator.equals(uid)) {
				posts++;
				likes += p.likers.size();
			}
		}
		for (Set<String> f : following.values()) {
			if (f.contains(uid)) {
				followers++;
			}
		}
		boolean iFollow = followingOf(viewer).contains(uid);
		boolean followsMe = followingOf(uid).contains(viewer);
		return new JSONObject().put("sdid", uid).put("nickname", u.nickname).put("picUrl", u.picUrl).put("sex", u.sex)
				.put("posts", posts).put("likes", likes).put("followerCount", followers)
				.put("followingCount", followingOf(uid).size()).put("following", iFollow).put("followMe", followsMe)
				.put("friend", iFollow && followsMe);
	}

	private JSONObject commentJson(Comment c) throws JSONException {
		JSONObject o = new JSONObject().put("commentId", c.id).put("sdid", c.sdid).put("userName", user(c.sdid).nickname)
				.put("userPicUrl", user(c.sdid).picUrl).put("type", c.type).put("content", c.content)
				.put("timestamp", c.timestamp).put("parameter", c.parameter);
		if (c.toSdid.length() > 0 && !c.toSdid.equals("0")) {
			o.put("toSdid", c.toSdid).put("toUserName", user(c.toSdid).nickname);
		}
		return o;
	}

	private static List<Comment> page(List<Comment> all, JSONObject in) {
		long ts = in.optLong("timestamp");
		int direction = in.optInt("direction");
		int size = in.optInt("size", 20);
		List<Comment> out = new ArrayList<Comment>();
		for (int i = all.size() - 1; i >= 0 && out.size() < size; i--) {
			Comment c = all.get(i);
			if (ts == 0 || (direction == 0 ? c.timestamp > ts : c.timestamp < ts)) {
				out.add(c);
			}
		}
		return out;
	}

	private static int commentCount(Post p) {
		int n = 0;
		for (Comment c : p.comments) {
			if (c.type != 1) {
				n++;
			}
		}
		return n;
	}

	/** A wine notice's fields: who did what (action) to which of the user's things (target, resource). */
	private Map<String, String> event(String source, String action, String target, String resourceType, String resourceId) {
		Map<String, String> event = new LinkedHashMap<String, String>();
		event.put("eventTarget", target);
		event.put("eventAction", action);
		event.put("eventResourceType", resourceType);
		event.put("eventResourceId", resourceId);
		event.put("eventSourceId", source);
		event.put("eventSourceName", user(source).nickname);
		event.put("eventSourcePic", user(source).picUrl);
		return event;
	}

	/** Pushes a notice to a user's phone through the chat server, when there are both. */
	private void push(String sdid, String app, Map<String, String> fields) {
		User u = users.get(sdid);
		if (chat != null && u != null && u.phone.length() > 0) {
			chat.push(u.phone, app, fields);
		}
	}

	private User user(String sdid) {
		User u = users.get(sdid);
		if (u == null) {
			u = new User(sdid);
			users.put(sdid, u);
		}
		return u;
	}

	private Set<String> followingOf(String sdid) {
		Set<String> s = following.get(sdid);
		if (s == null) {
			s = new LinkedHashSet<String>();
			following.put(sdid, s);
		}
		return s;
	}

	private Set<String> pendingOf(String sdid) {
		Set<String> s = pendingFriends.get(sdid);
		if (s == null) {
			s = new LinkedHashSet<String>();
			pendingFriends.put(sdid, s);
		}
		return s;
	}

	/** Server time in ms, strictly increasing so that every change has its own time. */
	private long tick() {
		clock = Math.max(clock + 1, System.currentTimeMillis());
		return clock;
	}

	private static JSONObject result(int code) throws JSONException {
		return new JSONObject().put("resultCode", code);
	}

	/** Metres between two {lng, lat} positions. */
	private static double distance(JSONObject a, JSONObject b) {
		double lat1 = Math.toRadians(a.optDouble("lat")), lat2 = Math.toRadians(b.optDouble("lat"));
		double dLat = lat2 - lat1, dLng = Math.toRadians(b.optDouble("lng") - a.optDouble("lng"));
		double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
		return 2 * 6371000 * Math.asin(Math.sqrt(h));
	}

	private static int[] imageSize(byte[] data) {
		try {
			BufferedImage image = ImageIO.read(new ByteArrayInputStream(data));
			if (image != null) {
				return new int[] { image.getWidth(), image.getHeight() };
			}
		} catch (IOException e) {
		}
		return new int[] { 0, 0 };
	}

	private static String md5(byte[] data) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			return "";
		}
	}

	private static int parseInt(String s) {
		try {
			return Integer.parseInt(s);
		} catch (Exception e) {
			return -1;
		}
	}

	private static Map<String, String> parseQuery(String raw) {
		Map<String, String> out = new LinkedHashMap<String, String>();
		if (raw == null) {
			return out;
		}
		for (String pair : raw.split("&")) {
			int eq = pair.indexOf('=');
			try {
				if (eq > 0) {
					out.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
				}
			} catch (Exception e) {
			}
		}
		return out;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) > 0) {
			out.write(buf, 0, n);
		}
		return out.toByteArray();
	}
}
