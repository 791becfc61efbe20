// Stand-in for the chat server that the app's XMPP connection (org.jivesoftware.smack) talks to.
// It listens on 127.0.0.1 and serves XMPP client streams: SASL PLAIN login against the tokens it
// was given, resource binding, presence between one account's resources, delivery of messages to
// the connected resources of another account (kept until it logs in when it is offline), the
// delivery receipts (reply.iccs.sdo) of the app, user status queries (sd:iccs:u) and ping.
// Its conference service (any domain "groupchat.*", XEP-0045) hands out unique room ids
// (muc#unique), makes a room when its first occupant joins (that account owns it), gives and takes
// the owner's configuration form (a change of the name, picture or description goes to the room's online
// members but the client that made it: a groupchat message from the room under the owner, the name as its
// subject, the picture as its card, no body), destroys a room, and passes a member's groupchat message on to
// the room's members (kept for those offline), keeping each with its time as the room's history
// (getRoomHistory). A room's disco#info tells its members (each a feature, as the app reads a room's
// occupants) and its name, description, owner, picture, creation time, size and flags (the muc#roominfo
// form). The group server (stubserver.GroupServer) reads its rooms by number and adds their members
// (addRoomMember with the one who added them): the room's online members get the new member's
// presence, its muc#user item naming the member and its invite the one who added it. Pushes (push): a notice for an account, sent as the push service sends it (a
// headline from "chat.example" carrying the n element of sd:push:n with its app's name and fields),
// at once when the account is online, else at its next login; the other stand-ins push through it.
package com.quararex.stubserver;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.codec.binary.Base64;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public final class ChatServer {
	/** Login refused because the token is not the one issued to the account. */
	public static final int CODE_BAD_TOKEN = 1001;
	/** The address the app takes pushes from. */
	private static final String PUSH_SERVICE = "chat.example";

	private final String domain;
	private final ServerSocket serverSocket;
	private final Map<String, String> tokens = new ConcurrentHashMap<String, String>();
	private final Map<String, Map<String, Session>> online = new ConcurrentHashMap<String, Map<String, Session>>();
	private final Map<String, List<String>> offline = new ConcurrentHashMap<String, List<String>>();
	private final CopyOnWriteArrayList<Session> sessions = new CopyOnWriteArrayList<Session>();
	private final Map<String, Room> rooms = new ConcurrentHashMap<String, Room>();
	private final AtomicInteger roomIds = new AtomicInteger(1000);
	private volatile boolean running = true;

	public ChatServer(String domain) throws IOException {
		this.domain = domain;
		serverSocket = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
		Thread acceptor = new Thread("chat-server") {
			public void run() {
				while (running) {
					try {
						Socket socket = serverSocket.accept();
						Session session = new Session(socket);
						sessions.add(session);
						session.start();
					} catch (IOException e) {
						return;
					}
				}
			}
		};
		acceptor.setDaemon(true);
		acceptor.start();
	}

	public int getPort() {
		return serverSocket.getLocalPort();
	}

	public String getDomain() {
		return domain;
	}

	/** The token that the account logs in with (the part of its password before the NUL). */
	public void setToken(String user, String token) {
		tokens.put(user, token);
	}

	/** Whether the account may log in. */
	public boolean hasAccount(String user) {
		return tokens.containsKey(user);
	}

	/** Whether a resource of the account is logged in. */
	public boolean isOnline(String user) {
		Map<String, Session> resources = online.get(user);
		return resources != null && !resources.isEmpty();
	}

	/** Makes the account a member of the room (as the group server does for a room's invitees). */
	public boolean addRoomMember(String roomJid, String user) {
		Room room = rooms.get(roomJid.toLowerCase());
		return room != null && room.members.add(user);
	}

	/**
	 * Makes the account a member of the room, added by another (as the group server adds them), and sends the
	 * room's online members, the new one too, its presence from the room: the muc#user item names the member,
	 * the invite the one who added it. False when there is no such room or the account is a member already.
	 */
	public boolean addRoomMember(String roomJid, String user, String by) {
		Room room = rooms.get(roomJid.toLowerCase());
		if (room == null || !room.members.add(user)) {
			return false;
		}
		String xml = "<presence from='" + esc(roomJid.toLowerCase() + "/" + user) + "'><x xmlns='http://jabber.org/protocol/muc#user'>"
				+ "<invite from='" + esc(by + "@" + domain) + "'/><item affiliation='member' role='participant' jid='"
				+ esc(user + "@" + domain) + "'/></x></presence>";
		for (String member : room.members) {
			deliver(member, null, xml);
		}
		return true;
	}

	/** A room that owner made with its first join and named (for a test whose owner has no client here). */
	public void makeRoom(String roomJid, String owner, String name) {
		Room room = new Room(owner);
		room.config.put("muc#roomconfig_roomname", name);
		rooms.put(roomJid.toLowerCase(), room);
	}

	/**
	 * The room of a number (its jid's local part), as the group server reads it: its configuration, with
	 * its "jid", "owner", "created" (ms) and "members" (comma-joined); null when there is none.
	 */
	public Map<String, String> findRoom(String number) {
		for (Map.Entry<String, Room> e : rooms.entrySet()) {
			if (e.getKey().startsWith(String.valueOf(number).toLowerCase() + "@")) {
				Map<String, String> room = new java.util.HashMap<String, String>(e.getValue().config);
				room.put("jid", e.getKey());
				room.put("owner", e.getValue().owner);
				room.put("created", String.valueOf(e.getValue().created));
				room.put("members", String.join(",", e.getValue().members));
				return room;
			}
		}
		return null;
	}

	/** The messages passed on in the room, oldest first: each one's time (ms) and its stanza, stamped (t, xmlns s). */
	public List<Map.Entry<Long, String>> getRoomHistory(String roomJid) {
		Room room = rooms.get(roomJid.toLowerCase());
		return room == null ? new ArrayList<Map.Entry<Long, String>>() : new ArrayList<Map.Entry<Long, String>>(room.history);
	}

	/** The nick the account is in the room under now, or null when it is not in it. */
	public String getNick(String roomJid, String user) {
		Room room = rooms.get(roomJid.toLowerCase());
		return room == null ? null : room.nicks.get(user);
	}

	/** A value of the room's configuration (its form's variable), or null when there is no such room. */
	public String getRoomConfig(String roomJid, String variable) {
		Room room = rooms.get(roomJid.toLowerCase());
		return room == null ? null : room.config.get(variable);
	}

	/**
	 * Pushes a notice to the account: a headline from the push service whose n element (sd:push:n)
	 * names the app it is for and holds each field given as a child element (null ones left out).
	 * It goes to the account's resources now, or is kept until it next logs in.
	 */
	public void push(String user, String app, Map<String, String> fields) {
		StringBuilder n = new StringBuilder("<n xmlns='sd:push:n' app='").append(esc(app)).append("'>");
		for (Map.Entry<String, String> field : fields.entrySet()) {
			if (field.getValue() != null) {
				n.append('<').append(field.getKey()).append('>').append(esc(field.getValue())).append("</")
						.append(field.getKey()).append('>');
			}
		}
		String xml = "<message type='headline' id='" + UUID.randomUUID() + "' from='" + PUSH_SERVICE + "' to='"
				+ esc(user + "@" + domain) + "'>" + n + "</n></message>";
		if (!deliver(user, null, xml)) {
			offline.computeIfAbsent(user, u -> new CopyOnWriteArrayList<String>()).add(xml);
		}
	}

	public void stop() {
		running = false;
		try {
			serverSocket.close();
		} catch (IOException e) {
		}
		for (Session session : sessions) {
			session.close();
		}
	}

	private static String name(String jid) {
		if (jid == null) {
			return null;
		}
		int slash = jid.indexOf('/');
		String bare = slash < 0 ? jid : jid.substring(0, slash);
		int at = bare.indexOf('@');
		return at < 0 ? null : bare.substring(0, at);
	}

	private static String resource(String jid) {
		int slash = jid == null ? -1 : jid.indexOf('/');
		return slash < 0 ? null : jid.substring(slash + 1);
	}

	private static String esc(String text) {
		if (text == null) {
			return "";
		}
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
				.replace("'", "&apos;");
	}

	/** Whether the address is a room of the conference service, or the service itself. */
	private static boolean isRoom(String jid) {
		String bare = jid.indexOf('/') < 0 ? jid : jid.substring(0, jid.indexOf('/'));
		return bare.substring(bare.indexOf('@') + 1).startsWith("groupchat.");
	}

	private static String bare(String jid) {
		return (jid.indexOf('/') < 0 ? jid : jid.substring(0, jid.indexOf('/'))).toLowerCase();
	}

	/** A room: its owner, its members, its configuration and the nicknames of those in it now. */
	private static final class Room {
		final String owner;
		final java.util.Set<String> members = new java.util.concurrent.CopyOnWriteArraySet<String>(); // in the order they came
		final Map<String, String> config = new ConcurrentHashMap<String, String>();
		final Map<String, String> nicks = new ConcurrentHashMap<String, String>();
		final List<Map.Entry<Long, String>> history = new CopyOnWriteArrayList<Map.Entry<Long, String>>();
		final long created = System.currentTimeMillis();

		Room(String owner) {
			this.owner = owner;
			members.add(owner);
			config.put("muc#roomconfig_roomname", "");
			config.put("muc#roomconfig_roomimage", "");
			config.put("muc#roomconfig_roomdesc", "");
			config.put("muc#roomconfig_publicroom", "1");
			config.put("muc#roomconfig_needcheck", "1");
			config.put("muc#roomconfig_maxusers", "50");
		}

		String form() {
			StringBuilder x = new StringBuilder("<x xmlns='jabber:x:data' type='form'><field var='FORM_TYPE' type='hidden'>"
					+ "<value>http://jabber.org/protocol/muc#roomconfig</value></field>");
			for (Map.Entry<String, String> field : config.entrySet()) {
				String type = field.getKey().endsWith("publicroom") || field.getKey().endsWith("needcheck") ? "boolean" : "text-single";
				x.append("<field var='").append(esc(field.getKey())).append("' type='").append(type).append("'><value>")
						.append(esc(field.getValue())).append("</value></field>");
			}
			return x.append("</x>").toString();
		}

		/** Its disco#info: each member a feature, and the muc#roominfo form of what is kept of it. */
		String info() {
			StringBuilder query = new StringBuilder("<query xmlns='http://jabber.org/protocol/disco#info'><identity category='conference'"
					+ " type='text' name='" + esc(config.get("muc#roomconfig_roomname")) + "'/>");
			for (String member : members) {
				query.append("<feature var='").append(esc(member)).append("'/>");
			}
			query.append("<x xmlns='jabber:x:data' type='result'><field var='FORM_TYPE' type='hidden'>"
					+ "<value>http://jabber.org/protocol/muc#roominfo</value></field>");
			String[][] fields = { { "subject", config.get("muc#roomconfig_roomname") }, { "description", config.get("muc#roomconfig_roomdesc") },
					{ "owner", owner }, { "image", config.get("muc#roomconfig_roomimage") }, { "createtime", String.valueOf(created) },
					{ "maxusers", config.get("muc#roomconfig_maxusers") }, { "publicroom", config.get("muc#roomconfig_publicroom") },
					{ "needcheck", config.get("muc#roomconfig_needcheck") } };
			for (String[] field : fields) {
				query.append("<field var='muc#roominfo_").append(field[0]).append("'><value>").append(esc(field[1])).append("</value></field>");
			}
			return query.append("</x></query>").toString();
		}
	}

	/** Delivers a stanza to one resource of an account, or to all of them; false when none is online. */
	private boolean deliver(String user, String res, String xml) {
		Map<String, Session> resources = online.get(user);
		if (resources == null || resources.isEmpty()) {
			return false;
		}
		if (res != null && resources.containsKey(res)) {
			resources.get(res).send(xml);
			return true;
		}
		for (Session session : resources.values()) {
			session.send(xml);
		}
		return true;
	}

	/** One client stream. */
	private final class Session extends Thread {
		private final Socket socket;
		private OutputStream out;
		private InputStream in;
		private XmlPullParser parser;
		private String user;
		private String jid;
		private boolean bound;

		Session(Socket socket) {
			super("chat-session");
			setDaemon(true);
			this.socket = socket;
		}

		synchronized void send(String xml) {
			try {
				out.write(xml.getBytes(StandardCharsets.UTF_8));
				out.flush();
			} catch (IOException e) {
				close();
			}
		}

		void close() {
			try {
				socket.close();
			} catch (IOException e) {
			}
		}

		private XmlPullParser newParser() throws Exception {
			XmlPullParser p = XmlPullParserFactory.newInstance().newPullParser();
			p.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
			// a reader, so that nothing is read before the first next()
		p.setInput(new java.io.InputStreamReader(in, StandardCharsets.UTF_8));
			return p;
		}

		private void openStream() {
			String features = user == null
					? "<mechanisms xmlns='urn:ietf:params:xml:ns:xmpp-sasl'><mechanism>PLAIN</mechanism></mechanisms>"
					: "<bind xmlns='urn:ietf:params:xml:ns:xmpp-bind'/>";
			send("<?xml version='1.0'?><stream:stream xmlns='jabber:client' xmlns:stream='http://etherx.jabber.org/streams' id='"
					+ UUID.randomUUID() + "' from='" + domain + "' version='1.0'><stream:features>" + features
					+ "</stream:features>");
		}

		public void run() {
			try {
				in = socket.getInputStream();
				out = socket.getOutputStream();
				parser = newParser();
				while (true) {
					int event = parser.next();
					if (event == XmlPullParser.END_DOCUMENT
							|| (event == XmlPullParser.END_TAG && parser.getDepth() == 1)) {
						break;
					}
					if (event != XmlPullParser.START_TAG) {
						continue;
					}
					if (parser.getDepth() == 1) {
						openStream();
						continue;
					}
					String name = parser.getName();
					if ("auth".equals(name)) {
						auth(parser.nextText());
					} else if (!bound && !"iq".equals(name)) {
						skip();
					} else {
						Element stanza = Element.read(parser);
						if ("iq".equals(name)) {
							iq(stanza);
						} else if ("message".equals(name)) {
							message(stanza);
						} else if ("presence".equals(name)) {
							presence(stanza);
						}
					}
				}
			} catch (Exception e) {
				// the stream ends with its socket
			} finally {
				leave();
				close();
				sessions.remove(this);
			}
		}

		private void skip() throws Exception {
			int depth = parser.getDepth();
			while (!(parser.next() == XmlPullParser.END_TAG && parser.getDepth() == depth)) {
			}
		}

		private void auth(String text) throws Exception {
			String[] parts = new String(Base64.decodeBase64(text.trim().getBytes(StandardCharsets.US_ASCII)),
					StandardCharsets.UTF_8).split("\0", 3);
			String login = parts.length == 3 ? parts[1] : null;
			String password = parts.length == 3 ? parts[2] : "";
			String token = password.split("\0", 2)[0];
			String expected = login == null ? null : tokens.get(login);
			if (expected == null || !expected.equals(token)) {
				send("<failure xmlns='urn:ietf:params:xml:ns:xmpp-sasl'><not-authorized/><text>" + CODE_BAD_TOKEN
						+ "</text></failure>");
				return;
			}
			user = login;
			send("<success xmlns='urn:ietf:params:xml:ns:xmpp-sasl'/>");
			// the client opens a new stream on the same socket
			parser = newParser();
		}

		private void iq(Element iq) {
			String id = iq.attr("id");
			String type = iq.attr("type");
			Element child = iq.children.isEmpty() ? null : iq.children.get(0);
			if (child != null && "bind".equals(child.name) && user != null && !bound) {
				Element res = child.child("resource");
				String resource = res == null || res.text.length() == 0 ? UUID.randomUUID().toString() : res.text;
				jid = user + "@" + domain + "/" + resource;
				Map<String, Session> resources = online.get(user);
				if (resources == null) {
					resources = new ConcurrentHashMap<String, Session>();
					online.put(user, resources);
				}
				Session old = resources.put(resource, this);
				if (old != null && old != this) {
					old.close();
				}
				bound = true;
				send("<iq type='result' id='" + esc(id) + "'><bind xmlns='urn:ietf:params:xml:ns:xmpp-bind'><jid>"
						+ esc(jid) + "</jid></bind></iq>");
				return;
			}
			if (!bound) {
				return;
			}
			String to = iq.attr("to");
			if (to != null && isRoom(to) && child != null && ("get".equals(type) || "set".equals(type))) {
				roomIq(iq, child);
				return;
			}
			if (to != null && name(to) != null && !"result".equals(type) && !"error".equals(type)
					&& (child == null || !"reply.iccs.sdo".equals(child.ns))) {
				// an iq for another client: passed on with the sender's address
				iq.attrs.put("from", jid);
				if (!deliver(name(to), resource(to), iq.toXml())) {
					send("<iq type='error' id='" + esc(id) + "' from='" + esc(to) + "'><error code='503' type='cancel'>"
							+ "<service-unavailable xmlns='urn:ietf:params:xml:ns:xmpp-stanzas'/></error></iq>");
				}
				return;
			}
			if (to != null && name(to) != null && ("result".equals(type) || "error".equals(type))) {
				iq.attrs.put("from", jid);
				deliver(name(to), resource(to), iq.toXml());
				return;
			}
			if (child == null || "result".equals(type) || "error".equals(type)) {
				return;
			}
			if ("reply.iccs.sdo".equals(child.ns)) {
				receipt(child);
			} else if ("urn:xmpp:ping".equals(child.ns)) {
				send("<iq type='result' id='" + esc(id) + "' from='" + domain + "'/>");
			} else if (child.ns != null && child.ns.startsWith("sd:iccs:u:")) {
				send("<iq type='result' id='" + esc(id) + "' from='" + domain + "'>" + userList(child) + "</iq>");
			} else {
				send("<iq type='error' id='" + esc(id) + "' from='" + domain + "'><error code='501' type='cancel'>"
						+ "<feature-not-implemented xmlns='urn:ietf:params:xml:ns:xmpp-stanzas'/></error></iq>");
			}
		}

		/** A client's receipt for a message: passed on to the one it names. */
		private void receipt(Element reply) {
			String target = reply.attr("to");
			if (target == null || name(target) == null) {
				return;
			}
			deliver(name(target), resource(target), "<iq type='set' id='" + UUID.randomUUID() + "' from='" + esc(jid)
					+ "' to='" + esc(target) + "'>" + reply.toXml() + "</iq>");
		}

		/** Status of the accounts asked for: one item per online resource, code 0 when offline. */
		private String userList(Element query) {
			List<String> asked = new ArrayList<String>();
			if (query.attr("jid") != null) {
				asked.add(query.attr("jid"));
			}
			for (Element item : query.children) {
				if (item.attr("jid") != null) {
					asked.add(item.attr("jid"));
				}
			}
			if ("sd:iccs:u:ss4".equals(query.ns)) {
				asked.addAll(online.keySet());
			}
			StringBuilder items = new StringBuilder();
			for (String jidAsked : asked) {
				String who = name(jidAsked) == null ? jidAsked : name(jidAsked);
				Map<String, Session> resources = online.get(who);
				if (resources == null || resources.isEmpty()) {
					items.append("<item jid='").append(esc(who + "@" + domain)).append("' code='0'/>");
				} else {
					for (String res : resources.keySet()) {
						items.append("<item jid='").append(esc(who + "@" + domain + "/" + res)).append("' code='1'/>");
					}
				}
			}
			return "<query xmlns='" + query.ns + "'>" + items + "</query>";
		}

		/** An iq to the conference service or one of its rooms. */
		private void roomIq(Element iq, Element child) {
			String id = esc(iq.attr("id"));
			String to = iq.attr("to");
			String answer = "<iq type='result' id='" + id + "' from='" + esc(to) + "' to='" + esc(jid) + "'";
			if ("http://jabber.org/protocol/muc#unique".equals(child.ns)) {
				send(answer + "><unique xmlns='" + child.ns + "'>" + roomIds.incrementAndGet() + "</unique></iq>");
				return;
			}
			Room room = name(to) == null ? null : rooms.get(bare(to));
			String error = null;
			if (room != null && "http://jabber.org/protocol/disco#info".equals(child.ns) && "get".equals(iq.attr("type"))) {
				send(answer + ">" + room.info() + "</iq>");
				return;
			}
			if (room == null) {
				error = "<error code='404' type='cancel'><item-not-found xmlns='urn:ietf:params:xml:ns:xmpp-stanzas'/></error>";
			} else if (!"http://jabber.org/protocol/muc#owner".equals(child.ns)) {
				error = "<error code='501' type='cancel'><feature-not-implemented xmlns='urn:ietf:params:xml:ns:xmpp-stanzas'/></error>";
			} else if (!room.owner.equals(user)) {
				error = "<error code='403' type='auth'><forbidden xmlns='urn:ietf:params:xml:ns:xmpp-stanzas'/></error>";
			}
			if (error != null) {
				send("<iq type='error' id='" + id + "' from='" + esc(to) + "'>" + error + "</iq>");
			} else if ("get".equals(iq.attr("type"))) {
				send(answer + "><query xmlns='" + child.ns + "'>" + room.form() + "</query></iq>");
			} else {
				if (child.child("destroy") != null) {
					rooms.remove(bare(to));
				}
				Element form = child.child("x");
				String card = room.config.get("muc#roomconfig_roomname") + '\n' + room.config.get("muc#roomconfig_roomimage") + '\n'
						+ room.config.get("muc#roomconfig_roomdesc");
				for (Element field : form == null ? new ArrayList<Element>() : form.children) {
					Element value = field.child("value");
					if (field.attr("var") != null && room.config.containsKey(field.attr("var"))) {
						room.config.put(field.attr("var"), value == null ? "" : value.text);
					}
				}
				send(answer + "/>");
				if (!card.equals(room.config.get("muc#roomconfig_roomname") + '\n' + room.config.get("muc#roomconfig_roomimage")
						+ '\n' + room.config.get("muc#roomconfig_roomdesc"))) {
					// the room's online members (but the client that changed it) learn of it: a message from the room
					// under the owner, its subject the name and its card the picture, with no body
					for (String member : room.members) {
						Map<String, Session> resources = online.get(member);
						for (Session session : resources == null ? new ArrayList<Session>() : resources.values()) {
							if (session != this) {
								session.send("<message type='groupchat' id='" + UUID.randomUUID() + "' from='" + esc(bare(to) + "/" + user)
										+ "' to='" + esc(member + "@" + domain) + "'><subject>" + esc(room.config.get("muc#roomconfig_roomname"))
										+ "</subject><card>" + esc(room.config.get("muc#roomconfig_roomimage")) + "</card></message>");
							}
						}
					}
				}
			}
		}

		/** Joining a room (made when it doesn't exist yet) or leaving it. */
		private void roomPresence(Element presence, String to) {
			String roomJid = bare(to);
			String nick = resource(to);
			Room room = rooms.get(roomJid);
			boolean created = false;
			if (room == null && !"unavailable".equals(presence.attr("type")) && name(to) != null && nick != null) {
				room = new Room(user);
				rooms.put(roomJid, room);
				created = true;
			}
			if (room == null || !room.members.contains(user)) {
				send("<presence type='error' from='" + esc(to) + "'><error code='407' type='auth'>"
						+ "<registration-required xmlns='urn:ietf:params:xml:ns:xmpp-stanzas'/></error></presence>");
				return;
			}
			if ("unavailable".equals(presence.attr("type"))) {
				room.nicks.remove(user);
				send("<presence type='unavailable' from='" + esc(to) + "'/>");
				return;
			}
			room.nicks.put(user, nick);
			send("<presence from='" + esc(to) + "'><x xmlns='http://jabber.org/protocol/muc#user'><item affiliation='"
					+ (room.owner.equals(user) ? "owner" : "member") + "' role='participant' jid='" + esc(jid) + "'/>"
					+ (created ? "<status code='201'/>" : "") + "<status code='110'/></x></presence>");
		}

		/** A member's message to a room goes to its members (the sender too), from the room under the sender's name. */
		private void roomMessage(Element message, String to) {
			Room room = rooms.get(bare(to));
			if (room == null || !room.members.contains(user)) {
				send("<message type='error' from='" + esc(to) + "' id='" + esc(message.attr("id")) + "'><error code='403' type='auth'>"
						+ "<forbidden xmlns='urn:ietf:params:xml:ns:xmpp-stanzas'/></error></message>");
				return;
			}
			message.attrs.put("from", bare(to) + "/" + user);
			message.attrs.put("to", bare(to));
			Element stamp = new Element("t", "s");
			stamp.attrs.put("stamp", String.valueOf(System.currentTimeMillis()));
			message.children.add(stamp);
			room.history.add(new java.util.AbstractMap.SimpleEntry<Long, String>(Long.valueOf(stamp.attr("stamp")), message.toXml()));
			message.children.remove(stamp);
			for (String member : room.members) {
				message.attrs.put("to", member + "@" + domain);
				String xml = message.toXml();
				if (!deliver(member, null, xml)) {
					List<String> queue = offline.get(member);
					if (queue == null) {
						queue = new CopyOnWriteArrayList<String>();
						offline.put(member, queue);
					}
					queue.add(xml);
				}
			}
		}

		private void message(Element message) {
			String to = message.attr("to");
			if (to != null && isRoom(to) && "groupchat".equals(message.attr("type"))) {
				roomMessage(message, to);
				return;
			}
			String target = name(to);
			String id = message.attr("id");
			message.attrs.put("from", jid);
			if (target == null) {
				return;
			}
			String xml = message.toXml();
			String code;
			if (deliver(target, resource(to), xml)) {
				code = "0";
			} else {
				List<String> queue = offline.get(target);
				if (queue == null) {
					queue = new CopyOnWriteArrayList<String>();
					offline.put(target, queue);
				}
				queue.add(xml);
				code = "11";
			}
			if (id != null && !"groupchat".equals(message.attr("type"))) {
				send("<iq type='set' id='" + UUID.randomUUID() + "' from='" + domain + "'><reply xmlns='reply.iccs.sdo' mid='"
						+ esc(id) + "' status='' code='" + code + "'/></iq>");
			}
		}

		private void presence(Element presence) {
			String to = presence.attr("to");
			if (to != null && isRoom(to)) {
				roomPresence(presence, to);
				return;
			}
			presence.attrs.put("from", jid);
			if (to != null && name(to) != null) {
				deliver(name(to), resource(to), presence.toXml());
				return;
			}
			if (to == null) {
				// a client's own presence goes to the account's other resources
				String xml = presence.toXml();
				Map<String, Session> resources = online.get(user);
				if (resources != null) {
					for (Session session : resources.values()) {
						if (session != this) {
							session.send(xml);
						}
					}
				}
				List<String> queue = offline.remove(user);
				if (queue != null) {
					for (String stored : queue) {
						send(stored);
					}
				}
			}
		}

		private void leave() {
			if (!bound) {
				return;
			}
			Map<String, Session> resources = online.get(user);
			String res = resource(jid);
			if (resources != null && resources.get(res) == this) {
				resources.remove(res);
				for (Session session : resources.values()) {
					session.send("<presence type='unavailable' from='" + esc(jid) + "'/>");
				}
			}
		}
	}

	/** A stanza kept as a tree, to be passed on as XML. */
	static final class Element {
		final String name;
		final String ns;
		final Map<String, String> attrs = new java.util.LinkedHashMap<String, String>();
		final List<Element> children = new ArrayList<Element>();
		String text = "";

		Element(String name, String ns) {
			this.name = name;
			this.ns = ns;
		}

		String attr(String key) {
			return attrs.get(key);
		}

		Element child(String childName) {
			for (Element c : children) {
				if (c.name.equals(childName)) {
					return c;
				}
			}
			return null;
		}

		static Element read(XmlPullParser parser) throws Exception {
			Element e = new Element(parser.getName(), parser.getNamespace());
			for (int i = 0; i < parser.getAttributeCount(); i++) {
				String prefix = parser.getAttributePrefix(i);
				e.attrs.put(prefix == null ? parser.getAttributeName(i) : prefix + ":" + parser.getAttributeName(i),
						parser.getAttributeValue(i));
			}
			StringBuilder text = new StringBuilder();
			while (true) {
				int event = parser.next();
				if (event == XmlPullParser.START_TAG) {
					e.children.add(read(parser));
				} else if (event == XmlPullParser.TEXT) {
					text.append(parser.getText());
				} else if (event == XmlPullParser.END_TAG || event == XmlPullParser.END_DOCUMENT) {
					break;
				}
			}
			e.text = text.toString();
			return e;
		}

		String toXml() {
			return toXml("jabber:client");
		}

		/** XML of the element; its namespace is written where it differs from the parent's. */
		String toXml(String parentNs) {
			StringBuilder buf = new StringBuilder("<").append(name);
			if (ns != null && ns.length() > 0 && !ns.equals(parentNs)) {
				buf.append(" xmlns='").append(esc(ns)).append("'");
			}
			for (Map.Entry<String, String> a : attrs.entrySet()) {
				buf.append(' ').append(a.getKey()).append("='").append(esc(a.getValue())).append("'");
			}
			if (children.isEmpty() && text.length() == 0) {
				return buf.append("/>").toString();
			}
			buf.append('>').append(esc(text));
			for (Element c : children) {
				buf.append(c.toXml(ns));
			}
			return buf.append("</").append(name).append('>').toString();
		}
	}
}
