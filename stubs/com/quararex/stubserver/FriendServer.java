// Stand-in for the account server's phone book upload (account.service.example/ca.do) and the
// address server's friend list (address.service.example/fl.do), which the contacts service calls
// through HttpUtils.serverUrl when the system property "youni.server" is set. It listens on 127.0.0.1.
// POST /ca.do: the body is the phone book changes as the app sends them (a JSON array of
// {key: sid, value: name, label: number}, DES-encrypted with the account's key handed out at sign-in
// and given to the constructor, Base64, gzipped); it keeps them in the book of the account the
// query's numAccount names (an empty label takes the sid off) and answers, gzipped, resultCode 0 and
// the book's md5contacts (resultCode 99, counted in refused, without numAccount or when the body can't
// be opened with the key).
// POST /fl.do: the body is {"t": the list version the client holds} (none: the whole list); the
// answer, DES-encrypted with the same key and Base64, lists the account's book entries whose sid
// is that of an account the server knows (register) and that were added or changed after that
// version: number, sid, nick name, signature, picture time and profile time; "t" is the next version.
// POST /minipage/getmutual (given the app's key): the numbers of known accounts in both the signing
// account's book and that of friend_phone (whose numAccount signUp names), encrypted with the app's key.
package com.quararex.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public final class FriendServer {
	private final HttpServer server;
	private final String key;
	/** The accounts known: sid (the number's digits reversed, as the app makes it) to nick, signature, picture, time. */
	private final Map<String, Object[]> accounts = new HashMap<String, Object[]>();
	/** Each account's phone book: numAccount (as the app sends it) to sid to number and time added. */
	public final Map<String, Map<String, Object[]>> books = new LinkedHashMap<String, Map<String, Object[]>>();
	private long clock;
	/** Uploads refused. */
	public volatile int refused;
	/** The app's key that numbers and accounts are encrypted with (mutual friends); null when none was given. */
	private byte[] appKey;
	/** The numAccount that each phone's account signs with. */
	private final Map<String, String> numAccounts = new HashMap<String, String>();

	/** A friend server that also answers mutual friends, reading and writing numbers with the app's key. */
	public FriendServer(String accountKey, byte[] appKey) throws IOException {
		this(accountKey);
		this.appKey = appKey;
		server.createContext("/minipage/getmutual", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				reply(exchange, mutual(param(exchange, "numAccount"), new String(read(exchange), StandardCharsets.UTF_8))
						.getBytes(StandardCharsets.UTF_8));
			}
		});
	}

	public FriendServer(String accountKey) throws IOException {
		key = accountKey;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/ca.do", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				reply(exchange, gzip(upload(param(exchange, "numAccount"), read(exchange))));
			}
		});
		server.createContext("/fl.do", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				reply(exchange, friends(param(exchange, "numAccount"), new String(read(exchange), StandardCharsets.UTF_8)));
			}
		});
		server.start();
	}

	/** An account signed up with this mobile number, or one that changed its profile. */
	public synchronized void register(String phone, String nick, String signature, String picture) {
		accounts.put(new StringBuilder(phone).reverse().toString(), new Object[] { nick, signature, picture, ++clock });
	}

	/** The phone's account signs its requests with this numAccount. */
	public synchronized void signUp(String phone, String numAccount) {
		numAccounts.put(phone, numAccount);
	}

	/**
	 * Mutual friends of the signing account (numAccount) and friend_phone: the numbers of known
	 * accounts that both books hold, each encrypted with the app's key, as errorCode 0, count and
	 * mutual_friend; errorCode 1 when the request can't be read.
	 */
	private synchronized String mutual(String account, String body) {
		try {
			String friend = null;
			for (String pair : body.split("&")) {
				if (pair.startsWith("friend_phone=")) {
					// sent as the app writes it, Base64 without URL encoding
					friend = numAccounts.get(text(pair.substring(13)));
				}
			}
			Map<String, Object[]> mine = null;
			Map<String, Object[]> theirs = null;
			for (Map.Entry<String, Map<String, Object[]>> book : books.entrySet()) {
				String owner = text(book.getKey());
				if (owner.equals(text(account))) {
					mine = book.getValue();
				}
				if (owner.equals(friend)) {
					theirs = book.getValue();
				}
			}
			if (account == null || friend == null) {
				return "{\"errorCode\":1}";
			}
			JSONArray both = new JSONArray();
			for (Map.Entry<String, Object[]> e : (mine == null ? new HashMap<String, Object[]>() : mine).entrySet()) {
				if (theirs != null && theirs.containsKey(e.getKey()) && accounts.containsKey(e.getKey())) {
					both.put(com.quararex.youni.utils.CryptoUtils.encode(com.quararex.youni.utils.CryptoUtils.encrypt(appKey,
							((String) e.getValue()[0]).getBytes(StandardCharsets.UTF_8))));
				}
			}
			return new JSONObject().put("errorCode", 0).put("count", both.length()).put("mutual_friend", both).toString();
		} catch (Exception e) {
			return "{\"errorCode\":1}";
		}
	}

	/** A text as the app encrypts it with its key. */
	private String text(String encrypted) throws IOException {
		return new String(com.quararex.youni.utils.CryptoUtils.decrypt(appKey, com.quararex.youni.utils.CryptoUtils.decode(encrypted)),
				StandardCharsets.UTF_8);
	}

	private synchronized byte[] upload(String account, byte[] body) throws IOException {
		try {
			if (account == null) {
				throw new IllegalArgumentException("no account");
			}
			String sent = new String(new GZIPInputStream(new java.io.ByteArrayInputStream(body)).readAllBytes(), StandardCharsets.UTF_8);
			JSONArray changes = new JSONArray(new String(des(Cipher.DECRYPT_MODE, Base64.getDecoder().decode(sent)), StandardCharsets.UTF_8));
			Map<String, Object[]> book = books.computeIfAbsent(account, a -> new LinkedHashMap<String, Object[]>());
			clock++;
			for (int i = 0; i < changes.length(); i++) {
				JSONObject c = changes.getJSONObject(i);
				if (c.optString("label").isEmpty()) {
					book.remove(c.getString("key"));
				} else {
					book.put(c.getString("key"), new Object[] { c.getString("label"), clock });
				}
			}
			return new JSONObject().put("resultCode", 0).put("md5contacts", md5(book.keySet().toString()))
					.toString().getBytes(StandardCharsets.UTF_8);
		} catch (Exception e) {
			refused++;
			return "{\"resultCode\":99}".getBytes(StandardCharsets.UTF_8);
		}
	}

	private synchronized byte[] friends(String account, String body) throws IOException {
		try {
			long since = new JSONObject(body.isEmpty() ? "{}" : body).optLong("t", 0);
			JSONArray list = new JSONArray();
			Map<String, Object[]> book = books.get(account);
			for (Map.Entry<String, Object[]> e : (book == null ? new HashMap<String, Object[]>() : book).entrySet()) {
				Object[] a = accounts.get(e.getKey());
				if (a != null && Math.max((Long) a[3], (Long) e.getValue()[1]) > since) {
					list.put(new JSONObject().put("phone", e.getValue()[0]).put("sid", e.getKey()).put("name", a[0])
							.put("signature", a[1]).put("headImgUrl", a[2]).put("t", a[3]));
				}
			}
			String answer = new JSONObject().put("resultCode", account == null ? 1 : 0).put("t", String.valueOf(clock))
					.put("friends", list).toString();
			return Base64.getEncoder().encode(des(Cipher.ENCRYPT_MODE, answer.getBytes(StandardCharsets.UTF_8)));
		} catch (Exception e) {
			throw new IOException(e);
		}
	}

	private byte[] des(int mode, byte[] data) throws Exception {
		Cipher cipher = Cipher.getInstance("DES");
		cipher.init(mode, SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(key.getBytes())));
		return cipher.doFinal(data);
	}

	private static String md5(String s) throws Exception {
		StringBuilder hex = new StringBuilder();
		for (byte b : java.security.MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
			hex.append(String.format("%02x", b));
		}
		return hex.toString();
	}

	private static String param(HttpExchange exchange, String name) {
		String query = exchange.getRequestURI().getRawQuery();
		for (String pair : (query == null ? "" : query).split("&")) {
			if (pair.startsWith(name + "=") && pair.length() > name.length() + 1) {
				return pair.substring(name.length() + 1);
			}
		}
		return null;
	}

	private static byte[] read(HttpExchange exchange) throws IOException {
		InputStream in = exchange.getRequestBody();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0;) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	private static byte[] gzip(byte[] data) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		GZIPOutputStream gzip = new GZIPOutputStream(out);
		gzip.write(data);
		gzip.close();
		return out.toByteArray();
	}

	private static void reply(HttpExchange exchange, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(200, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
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
