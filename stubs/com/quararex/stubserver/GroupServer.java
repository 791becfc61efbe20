// Stand-in for the group chat server (the groupchat.example host; the app's requests reach it
// through HttpUtils.serverUrl when the system property "youni.server" is set). It listens on
// 127.0.0.1 and serves the calls of the group screens: /groupchat/applyJoin keeps each request to
// join a room (a room made private refuses it with resultCode 4003), and
// /groupchat/userAgreeEnable gives (GET) and stores (POST) each phone's "members must be agreed"
// setting. Phones are kept as the app sends them (encoded); a request without one gets 400.
// /groupchat/checkRoomName refuses a new room's name (and description) holding a word that is
// forbidden; /groupchat/addOccupantName reads a new room's first occupants (decoded with the app's
// key, as the app encodes them) and makes each a member of the room on the chat server.
// /groupchat/ownerAgree takes a room owner's agreement to a request to join: the requester becomes a
// member of the chat server's room; /groupchat/roomSearch gives a room's card, found by its number.
// Through the chat server it pushes a request to join a room of its to the room's owner (app
// "group-apply": the requester's number, words and the room), and tells a member added to a room who
// added it (app "group-user": that number, its nick in the room on the chat server, and the room);
// the chat server tells the room's online members of the new member and who added it.
// /groupchat/inviteUser: a member of a room invites numbers into it; those whose "members must be
// agreed" setting is off become members at once, the others are left to agree; each gets the
// "group-user" push, and the answer lists the numbers that must agree and those added.
// The room history server (sync.example): /message/history/total counts a room's messages that the
// chat server kept, in each time range asked, and /message/history gives a page of them, newest first,
// for a member of the room (node1: the phone, node2: the room's number, both as the app encrypts them),
// or its error page while it is set to fail pages.
package com.quararex.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class GroupServer {
	private final HttpServer server;
	private final Set<String> privateRooms = new HashSet<String>();
	/** Each accepted request to join, as sent. */
	private final List<JSONObject> applications = new ArrayList<JSONObject>();
	private final Map<String, Boolean> agreeEnable = new HashMap<String, Boolean>();
	private final Set<String> forbiddenWords = new HashSet<String>();
	private final ChatServer chat;
	private final byte[] appKey;
	private boolean pagesFailing;

	public GroupServer() throws IOException {
		this(null, null);
	}

	/** A group server whose rooms are the chat server's, reading the numbers the app encodes with its key. */
	public GroupServer(ChatServer chat, byte[] appKey) throws IOException {
		this.chat = chat;
		this.appKey = appKey;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/groupchat/checkRoomName", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				checkRoomName(exchange);
			}
		});
		server.createContext("/groupchat/addOccupantName", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				addOccupantName(exchange);
			}
		});
		server.createContext("/groupchat/applyJoin", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				applyJoin(exchange);
			}
		});
		server.createContext("/groupchat/ownerAgree", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				ownerAgree(exchange);
			}
		});
		server.createContext("/groupchat/roomSearch", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				roomSearch(exchange);
			}
		});
		server.createContext("/groupchat/inviteUser", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				inviteUser(exchange);
			}
		});
		server.createContext("/message/history", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				history(exchange);
			}
		});
		server.createContext("/groupchat/userAgreeEnable", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				userAgreeEnable(exchange);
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

	/** While set, each history page is answered with the server's error page (HTML), as when it is out of order. */
	public synchronized void setPagesFailing(boolean failing) {
		pagesFailing = failing;
	}

	/** Rooms that take no requests to join. */
	public synchronized void setPrivate(String roomJid) {
		privateRooms.add(roomJid);
	}

	public synchronized List<JSONObject> getApplications() {
		return new ArrayList<JSONObject>(applications);
	}

	/** The stored setting of a phone (as sent), or null when it never set one. */
	public synchronized Boolean getAgreeEnable(String phone) {
		return agreeEnable.get(phone);
	}

	/** A word no room's name or description may hold. */
	public synchronized void forbid(String word) {
		forbiddenWords.add(word);
	}

	private synchronized void checkRoomName(HttpExchange exchange) throws IOException {
		JSONObject json = new JSONObject();
		try {
			JSONObject request = new JSONObject(new String(body(exchange), StandardCharsets.UTF_8));
			String name = request.optString("roomName");
			if (request.optString("phone").length() == 0) {
				json.put("resultCode", 400);
			} else {
				boolean allowed = true;
				for (String word : forbiddenWords) {
					allowed &= !name.contains(word);
				}
				json.put("resultCode", 200).put("resultMessage", "ok").put("resultPayload", allowed ? 1 : 0);
			}
		} catch (JSONException e) {
			reply(exchange, "{\"resultCode\":400}");
			return;
		}
		reply(exchange, json.toString());
	}

	private synchronized void addOccupantName(HttpExchange exchange) throws IOException {
		JSONObject json = new JSONObject();
		try {
			JSONObject request = new JSONObject(new String(body(exchange), StandardCharsets.UTF_8));
			String room = request.optString("roomJID");
			JSONArray occupants = request.optJSONArray("occupants");
			if (request.optString("phone").length() == 0 || room.length() == 0 || occupants == null) {
				json.put("resultCode", 400);
			} else {
				JSONArray added = new JSONArray();
				for (int i = 0; i < occupants.length(); i++) {
					String phone = decode(occupants.optString(i));
					if (phone != null && chat != null && chat.addRoomMember(room, phone, decode(request.optString("phone")))) {
						added.put(phone);
						pushAdded(room, phone, decode(request.optString("phone")));
					}
				}
				json.put("resultCode", 200).put("occupants", added);
			}
		} catch (JSONException e) {
			reply(exchange, "{\"resultCode\":400}");
			return;
		}
		reply(exchange, json.toString());
	}

	/** Tells a member added to a room who added it, through the chat server. */
	private void pushAdded(String roomJid, String member, String by) {
		Map<String, String> card = chat.findRoom(roomJid.split("@")[0]);
		Map<String, String> fields = new java.util.LinkedHashMap<String, String>();
		fields.put("memberPhone", by);
		fields.put("memberName", chat.getNick(roomJid, by));
		fields.put("roomJID", roomJid);
		fields.put("roomName", card == null ? null : card.get("muc#roomconfig_roomname"));
		fields.put("roomAvatar", card == null ? null : card.get("muc#roomconfig_roomimage"));
		chat.push(member, "group-user", fields);
	}

	/** A number as the app encodes it: AES under the MD5 of its key, in Base64; null when it can't be read. */
	private String decode(String encoded) {
		return decrypt(Base64.decodeBase64(encoded));
	}

	/** The same, in hex (the history requests' nodes); null when it can't be read. */
	private String decodeHex(String hex) {
		try {
			return decrypt(org.apache.commons.codec.binary.Hex.decodeHex(hex.toCharArray()));
		} catch (Exception e) {
			return null;
		}
	}

	private String decrypt(byte[] encrypted) {
		try {
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(java.security.MessageDigest.getInstance("MD5").digest(appKey), "AES"));
			return new String(cipher.doFinal(encrypted), StandardCharsets.UTF_8);
		} catch (Exception e) {
			return null;
		}
	}

	/** Whether the phone set "members must be agreed" (the setting is kept as the app sent the phone). */
	private boolean agreeNeeded(String phone) {
		for (Map.Entry<String, Boolean> setting : agreeEnable.entrySet()) {
			if (phone.equals(decode(setting.getKey())) && setting.getValue().booleanValue()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * A member invites numbers into its room: those who need not agree become members at once; all are
	 * told by the "group-user" push. A room that doesn't exist gets 4004, an inviter not in it 403.
	 */
	private synchronized void inviteUser(HttpExchange exchange) throws IOException {
		JSONObject json = new JSONObject();
		try {
			JSONObject request = new JSONObject(new String(body(exchange), StandardCharsets.UTF_8));
			String inviter = decode(request.optString("memberPhone"));
			JSONArray users = request.optJSONArray("userPhone");
			Map<String, String> room = chat == null ? null : chat.findRoom(request.optString("roomJID").split("@")[0]);
			if (inviter == null || users == null) {
				json.put("resultCode", 400);
			} else if (room == null) {
				json.put("resultCode", 4004);
			} else if (!java.util.Arrays.asList(room.get("members").split(",")).contains(inviter)) {
				json.put("resultCode", 403);
			} else {
				JSONArray needAgree = new JSONArray();
				JSONArray added = new JSONArray();
				for (int i = 0; i < users.length(); i++) {
					String user = decode(users.optString(i));
					boolean mustAgree = user != null && agreeNeeded(user);
					if (user == null || (!mustAgree && !chat.addRoomMember(room.get("jid"), user, inviter))) {
						continue; // not a number, or a member already
					}
					(mustAgree ? needAgree : added).put(user);
					pushAdded(room.get("jid"), user, inviter);
				}
				json.put("resultCode", 200).put("needUserAgree", needAgree).put("ignoreUserAgree", added);
			}
		} catch (JSONException e) {
			reply(exchange, "{\"resultCode\":400}");
			return;
		}
		reply(exchange, json.toString());
	}

	/**
	 * A room's history for one of its members: the counts in each range asked ("timestamp0", "timestamp1":
	 * "from-to" in ms, 0 leaving that end open; all when none is asked), or a page (offset, count) of the
	 * messages in the range, newest first.
	 */
	private synchronized void history(HttpExchange exchange) throws IOException {
		Map<String, String> query = new HashMap<String, String>();
		String raw = exchange.getRequestURI().getRawQuery();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				query.put(pair.substring(0, eq), java.net.URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		String phone = query.containsKey("node1") ? decodeHex(query.get("node1")) : null;
		String number = query.containsKey("node2") ? decodeHex(query.get("node2")) : null;
		Map<String, String> room = chat == null || number == null ? null : chat.findRoom(number);
		if (room == null || phone == null || !java.util.Arrays.asList(room.get("members").split(",")).contains(phone)) {
			exchange.sendResponseHeaders(room == null ? 404 : 403, -1);
			exchange.close();
			return;
		}
		List<Map.Entry<Long, String>> kept = chat.getRoomHistory(room.get("jid"));
		StringBuilder xml = new StringBuilder();
		if (exchange.getRequestURI().getPath().endsWith("/total")) {
			for (int i = 0; i < 2; i++) {
				if (query.containsKey("timestamp" + i) || (i == 0 && !query.containsKey("timestamp1"))) {
					xml.append("<history><total>").append(inRange(kept, query.get("timestamp" + i)).size()).append("</total></history>");
				}
			}
		} else if (pagesFailing) {
			xml.append("<html><body>Service busy, try again later<br></body></html>");
		} else {
			List<String> page = inRange(kept, query.get("timestamp0"));
			java.util.Collections.reverse(page);
			int offset = Integer.parseInt(query.containsKey("offset") ? query.get("offset") : "0");
			int count = Integer.parseInt(query.containsKey("count") ? query.get("count") : "10");
			xml.append("<packets>");
			for (String message : page.subList(Math.min(offset, page.size()), Math.min(offset + count, page.size()))) {
				xml.append(message);
			}
			xml.append("</packets>");
		}
		byte[] bytes = xml.toString().getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(200, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	/** The kept messages (oldest first) whose time is in the range "from-to" (0: open end; null: all). */
	private static List<String> inRange(List<Map.Entry<Long, String>> kept, String range) {
		String[] ends = range == null ? new String[] { "0", "0" } : range.split("-");
		long from = Long.parseLong(ends[0]);
		long to = ends.length > 1 ? Long.parseLong(ends[1]) : 0;
		List<String> messages = new ArrayList<String>();
		for (Map.Entry<Long, String> message : kept) {
			if ((from == 0 || message.getKey() >= from) && (to == 0 || message.getKey() <= to)) {
				messages.add(message.getValue());
			}
		}
		return messages;
	}

	private synchronized void applyJoin(HttpExchange exchange) throws IOException {
		JSONObject json = new JSONObject();
		try {
			JSONObject request = new JSONObject(new String(body(exchange), StandardCharsets.UTF_8));
			String room = request.optString("roomJID");
			if (request.optString("userPhone").length() == 0 || room.length() == 0) {
				json.put("resultCode", 400);
			} else if (privateRooms.contains(room)) {
				json.put("resultCode", 4003);
			} else {
				applications.add(request);
				json.put("resultCode", 200).put("resultPayload", room);
				Map<String, String> card = chat == null ? null : chat.findRoom(room.split("@")[0]);
				if (card != null) {
					Map<String, String> fields = new java.util.LinkedHashMap<String, String>();
					fields.put("userPhone", decode(request.optString("userPhone")));
					fields.put("roomJID", room);
					fields.put("applyText", request.optString("applyText"));
					fields.put("roomName", card.get("muc#roomconfig_roomname"));
					fields.put("roomAvatar", card.get("muc#roomconfig_roomimage"));
					chat.push(card.get("owner"), "group-apply", fields);
				}
			}
		} catch (JSONException e) {
			reply(exchange, "{\"resultCode\":400}");
			return;
		}
		reply(exchange, json.toString());
	}

	/** The owner agrees to a request to join its room: the requester becomes a member, and the request is done. */
	private synchronized void ownerAgree(HttpExchange exchange) throws IOException {
		JSONObject json = new JSONObject();
		try {
			JSONObject request = new JSONObject(new String(body(exchange), StandardCharsets.UTF_8));
			String roomJid = request.optString("roomJID");
			String member = decode(request.optString("memberPhone"));
			Map<String, String> room = chat == null ? null : chat.findRoom(roomJid.split("@")[0]);
			JSONObject asked = null;
			for (JSONObject application : applications) {
				if (application.optString("roomJID").equals(roomJid) && member != null && member.equals(decode(application.optString("userPhone")))) {
					asked = application;
				}
			}
			if (member == null || decode(request.optString("ownerPhone")) == null) {
				json.put("resultCode", 400);
			} else if (room == null || asked == null) {
				// no such room, or no such request (withdrawn, or agreed to already)
				json.put("resultCode", 4004);
			} else if (!room.get("owner").equals(decode(request.optString("ownerPhone")))) {
				json.put("resultCode", 403);
			} else {
				chat.addRoomMember(roomJid, member, room.get("owner"));
				pushAdded(roomJid, member, room.get("owner"));
				applications.remove(asked);
				json.put("resultCode", 200);
			}
		} catch (JSONException e) {
			reply(exchange, "{\"resultCode\":400}");
			return;
		}
		reply(exchange, json.toString());
	}

	/** A room's card, found by its number, as the phone asking sees it (whether it is a member). */
	private synchronized void roomSearch(HttpExchange exchange) throws IOException {
		String phone = null, number = null;
		String query = exchange.getRequestURI().getRawQuery();
		for (String pair : query == null ? new String[0] : query.split("&")) {
			phone = pair.startsWith("phone=") ? decode(pair.substring("phone=".length())) : phone;
			// the number, or (from a room's settings) the whole jid
			number = pair.startsWith("roomNumber=") ? pair.substring("roomNumber=".length()).split("@")[0] : number;
		}
		Map<String, String> room = chat == null || number == null ? null : chat.findRoom(number);
		JSONObject json = new JSONObject();
		try {
			if (phone == null) {
				json.put("resultCode", 400).put("resultMessage", "no phone");
			} else if (room == null) {
				json.put("resultCode", 4004).put("resultMessage", "no such room");
			} else {
				List<String> members = java.util.Arrays.asList(room.get("members").split(","));
				json.put("resultCode", 200).put("resultMessage", "ok").put("roomInfo", new JSONObject()
						.put("roomName", room.get("muc#roomconfig_roomname")).put("roomJID", room.get("jid"))
						.put("roomOwnerName", room.get("owner")).put("roomImage", room.get("muc#roomconfig_roomimage"))
						.put("roomDesc", room.get("muc#roomconfig_roomdesc")).put("roomCreateTime", Long.parseLong(room.get("created")))
						.put("roomMemberCount", members.size()).put("roomPublic", "1".equals(room.get("muc#roomconfig_publicroom")))
						.put("roomNeedCheck", "1".equals(room.get("muc#roomconfig_needcheck"))).put("member", members.contains(phone))
						.put("roomMemberMax", Integer.parseInt(room.get("muc#roomconfig_maxusers")))
						.put("roomOwnerSdid", "").put("roomOwnerPhone", room.get("owner")).put("roomOwnerAvatar", ""));
			}
		} catch (JSONException e) {
			throw new IOException(e);
		}
		reply(exchange, json.toString());
	}

	private synchronized void userAgreeEnable(HttpExchange exchange) throws IOException {
		JSONObject json = new JSONObject();
		try {
			if ("GET".equals(exchange.getRequestMethod())) {
				String phone = null;
				String query = exchange.getRequestURI().getRawQuery();
				for (String pair : query == null ? new String[0] : query.split("&")) {
					if (pair.startsWith("phone=")) {
						phone = pair.substring("phone=".length());
					}
				}
				if (phone == null || phone.length() == 0) {
					json.put("resultCode", 400);
				} else {
					Boolean enable = agreeEnable.get(phone);
					json.put("resultCode", 200).put("userAgreeEnable", enable != null && enable.booleanValue());
				}
			} else {
				JSONObject request = new JSONObject(new String(body(exchange), StandardCharsets.UTF_8));
				String phone = request.optString("phone");
				if (phone.length() == 0 || !request.has("userAgreeEnable")) {
					json.put("resultCode", 400);
				} else {
					agreeEnable.put(phone, Boolean.valueOf(request.getBoolean("userAgreeEnable")));
					json.put("resultCode", 200);
				}
			}
		} catch (JSONException e) {
			reply(exchange, "{\"resultCode\":400}");
			return;
		}
		reply(exchange, json.toString());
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

	private static void reply(HttpExchange exchange, String text) throws IOException {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(200, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}
}
