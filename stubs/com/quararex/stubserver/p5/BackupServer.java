// Stand-in for the SMS backup server (backup.example), which the SMS backup of the backup screen
// calls through YouniService and BackupManager (the app's HTTP task sends its requests to the
// server that the system property "youni.server" names). It listens on 127.0.0.1.
// POST /backup/upload takes the account, phone and time in the query, as the app's form puts
// them there, and the backup file (the encrypted, compressed messages) as the body; it keeps the
// file under the phone and answers errorCode 0, or errorCode 1 when the phone or file is missing.
// GET /backup/get-contacts lists, for the phone's last backup, each correspondent and how many
// messages it holds: the server opens the file with the account's key (handed out at sign-in,
// given to the constructor), which the app used to encrypt it (DES), and reads the gzip JSON.
// POST /backup/restore-stream sends back the messages of the phone's last backup with the
// correspondents the app names in "contacts" (all when it names none): a first line of JSON with
// errorCode 0 and recordCount, then the messages, one JSON line each, gzipped and encrypted with
// the account's key as the app's backup file was.
package com.quararex.stubserver.p5;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public final class BackupServer {
	private final HttpServer server;
	/** The backups kept: phone (as the app sends it) to the time and the file. */
	public final Map<String, Map<String, byte[]>> backups = new LinkedHashMap<String, Map<String, byte[]>>();

	public BackupServer(final String accountKey) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/backup/get-contacts", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				Map<String, String> query = decode(exchange.getRequestURI().getRawQuery());
				byte[] last = last(query.get("phone"));
				String reply;
				try {
					JSONArray contacts = new JSONArray();
					if (last != null) {
						Map<String, Integer> counts = new LinkedHashMap<String, Integer>();
						JSONArray messages = new JSONObject(open(last, accountKey)).getJSONArray("messages");
						for (int i = 0; i < messages.length(); i++) {
							JSONArray to = messages.getJSONObject(i).getJSONArray("contacts");
							for (int j = 0; j < to.length(); j++) {
								Integer n = counts.get(to.getString(j));
								counts.put(to.getString(j), n == null ? 1 : n + 1);
							}
						}
						for (Map.Entry<String, Integer> e : counts.entrySet()) {
							contacts.put(new JSONObject().put("phone", e.getKey()).put("count", e.getValue()));
						}
					}
					reply = new JSONObject().put("errorCode", 0).put("errorMsg", "").put("contacts", contacts).toString();
				} catch (Exception e) {
					reply = "{\"errorCode\":2,\"errorMsg\":\"unreadable backup\",\"contacts\":[]}";
				}
				byte[] body = reply.getBytes(StandardCharsets.UTF_8);
				exchange.sendResponseHeaders(200, body.length);
				OutputStream out = exchange.getResponseBody();
				out.write(body);
				out.close();
			}
		});
		server.createContext("/backup/restore-stream", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				Map<String, String> query = decode(exchange.getRequestURI().getRawQuery());
				query.putAll(decode(new String(read(exchange.getRequestBody()), StandardCharsets.UTF_8)));
				byte[] last = last(query.get("phone"));
				ByteArrayOutputStream reply = new ByteArrayOutputStream();
				try {
					Set<String> wanted = new HashSet<String>();
					if (query.get("contacts") != null) {
						JSONArray named = new JSONArray(query.get("contacts"));
						for (int i = 0; i < named.length(); i++) {
							wanted.add(named.getJSONObject(i).getString("phone"));
						}
					}
					StringBuilder lines = new StringBuilder();
					int count = 0;
					JSONArray messages = last == null ? new JSONArray() : new JSONObject(open(last, accountKey)).getJSONArray("messages");
					for (int i = 0; i < messages.length(); i++) {
						JSONArray to = messages.getJSONObject(i).getJSONArray("contacts");
						for (int j = 0; j < to.length(); j++) {
							if (wanted.isEmpty() || wanted.contains(to.getString(j))) {
								lines.append(messages.getJSONObject(i)).append('\n');
								count++;
								break;
							}
						}
					}
					reply.write(new JSONObject().put("errorCode", last == null ? 1 : 0).put("errorMsg", "")
							.put("recordCount", count).put("recordLeft", 0).toString().getBytes(StandardCharsets.UTF_8));
					reply.write('\n');
					if (last != null) {
						ByteArrayOutputStream zipped = new ByteArrayOutputStream();
						GZIPOutputStream gzip = new GZIPOutputStream(zipped);
						gzip.write(lines.toString().getBytes(StandardCharsets.UTF_8));
						gzip.close();
						reply.write(des(Cipher.ENCRYPT_MODE, accountKey).doFinal(zipped.toByteArray()));
					}
				} catch (Exception e) {
					reply.reset();
					reply.write("{\"errorCode\":2,\"errorMsg\":\"unreadable backup\"}\n".getBytes(StandardCharsets.UTF_8));
				}
				exchange.sendResponseHeaders(200, reply.size());
				OutputStream out = exchange.getResponseBody();
				out.write(reply.toByteArray());
				out.close();
			}
		});
		server.createContext("/backup/upload", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				Map<String, String> query = decode(exchange.getRequestURI().getRawQuery());
				byte[] file = read(exchange.getRequestBody());
				String phone = query.get("phone");
				String reply;
				if (phone == null || phone.length() == 0 || file.length == 0) {
					reply = "{\"errorCode\":1,\"errorMsg\":\"no backup\"}";
				} else {
					synchronized (backups) {
						Map<String, byte[]> kept = backups.get(phone);
						if (kept == null) {
							kept = new LinkedHashMap<String, byte[]>();
							backups.put(phone, kept);
						}
						kept.put(query.get("time"), file);
					}
					reply = "{\"errorCode\":0,\"errorMsg\":\"\"}";
				}
				byte[] body = reply.getBytes(StandardCharsets.UTF_8);
				exchange.sendResponseHeaders(200, body.length);
				OutputStream out = exchange.getResponseBody();
				out.write(body);
				out.close();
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

	/** The phone's last backup file, null when it has none. */
	private byte[] last(String phone) {
		byte[] last = null;
		synchronized (backups) {
			Map<String, byte[]> kept = backups.get(phone);
			if (kept != null) {
				for (byte[] file : kept.values()) {
					last = file;
				}
			}
		}
		return last;
	}

	private static Cipher des(int mode, String key) throws Exception {
		Cipher des = Cipher.getInstance("DES/ECB/PKCS5Padding");
		des.init(mode, SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(key.getBytes("utf-8"))));
		return des;
	}

	/** The backup's text: DES with the account's key, then gzip. */
	private static String open(byte[] file, String key) throws Exception {
		byte[] zipped = des(Cipher.DECRYPT_MODE, key).doFinal(file);
		return new String(read(new GZIPInputStream(new ByteArrayInputStream(zipped))), StandardCharsets.UTF_8);
	}

	private static byte[] read(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) > 0;) {
			bytes.write(buf, 0, n);
		}
		return bytes.toByteArray();
	}

	private static Map<String, String> decode(String query) throws IOException {
		Map<String, String> fields = new HashMap<String, String>();
		if (query != null) {
			for (String pair : query.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					fields.put(URLDecoder.decode(pair.substring(0, eq), "utf-8"), URLDecoder.decode(pair.substring(eq + 1), "utf-8"));
				}
			}
		}
		return fields;
	}
}
