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
// The address book backup (ContactBackupRestore, form posts): /contacts/backup_contacts.do opens the
// contacts the app sends (DES with the account's key, Base64) and keeps them under the phone with
// their md5, count and time; /contacts/get_backup_info.do tells that backup's time, md5, count,
// imei and sim (resultCode 2500 when there is none); /contacts/get_backup_contacts.do sends the
// kept contacts back, the whole answer encrypted the same way (resultCode 2 when there are none);
// /contacts/delete_backup.do drops the backup.
// GET /backup/get-backup-times lists the times (in seconds, as the app reads them) of the phone's backups.
// The form posts that carry the account (numAccount, as the app sends it) and the phone tell it which phone the
// account is. /backup/set_auth_phone.do keeps the number the account lets restore its contacts ("0" clears it;
// one not of 8 to 11 digits is refused); /backup/get_auth_backup.do sends ownerPhone's contacts backup, encrypted as
// get_backup_contacts.do, when that phone's account authorised this account's phone (resultCode 2500 when ownerPhone
// has no backup, 2510 when not authorised); /backup/update-metadata.do puts the phone's imei and sim on its backup.
package com.quararex.stubserver;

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
import java.util.Base64;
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
	/** The address book backups: phone to the contacts, their md5, count, time, imei and sim. */
	public final Map<String, JSONObject> contactBackups = new HashMap<String, JSONObject>();
	/** Account (as the app sends it) to its phone, and to the number it authorised to restore its contacts. */
	private final Map<String, String> phones = new HashMap<String, String>();
	private final Map<String, String> authorised = new HashMap<String, String>();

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
		server.createContext("/backup/get-backup-times", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				Map<String, String> query = decode(exchange.getRequestURI().getRawQuery());
				JSONArray times = new JSONArray();
				synchronized (backups) {
					Map<String, byte[]> kept = backups.get(query.get("phone"));
					for (String time : kept == null ? new HashSet<String>() : kept.keySet()) {
						times.put(Long.parseLong(time) / 1000);
					}
				}
				byte[] body = ("{\"errorCode\":0,\"errorMsg\":\"\",\"times\":" + times + "}").getBytes(StandardCharsets.UTF_8);
				exchange.sendResponseHeaders(200, body.length);
				OutputStream out = exchange.getResponseBody();
				out.write(body);
				out.close();
			}
		});
		HttpHandler contacts = new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				Map<String, String> form = decode(new String(read(exchange.getRequestBody()), StandardCharsets.UTF_8));
				String path = exchange.getRequestURI().getPath();
				String call = path.substring(path.lastIndexOf('/') + 1);
				String phone = form.get("phone");
				String account = form.get("numAccount");
				String reply = null;
				try {
					JSONObject answer = new JSONObject();
					synchronized (contactBackups) {
						if (phone != null && account != null) {
							phones.put(account, phone);
						}
						JSONObject kept = contactBackups.get(phone);
						if ("backup_contacts.do".equals(call)) {
							String contacts = new String(des(Cipher.DECRYPT_MODE, accountKey).doFinal(
									Base64.getDecoder().decode(form.get("contacts"))), StandardCharsets.UTF_8);
							kept = new JSONObject().put("contacts", new JSONArray(contacts))
									.put("md5contacts", form.get("md5contacts"))
									.put("count", String.valueOf(new JSONArray(contacts).length()))
									.put("backupTime", String.valueOf(System.currentTimeMillis()))
									.put("imei", form.get("imei")).put("sim", form.get("sim"));
							contactBackups.put(phone, kept);
							answer.put("resultCode", "0").put("backupTime", kept.get("backupTime")).put("count", kept.get("count"));
						} else if ("get_backup_info.do".equals(call)) {
							answer.put("resultCode", kept == null ? "2500" : "0");
							if (kept != null) {
								for (String key : new String[] { "backupTime", "md5contacts", "count", "imei", "sim" }) {
									answer.put(key, kept.opt(key));
								}
							}
						} else if ("get_backup_contacts.do".equals(call)) {
							answer = kept == null ? answer.put("resultCode", "2")
									: new JSONObject(kept.toString()).put("resultCode", "0").put("version", "1.0");
						} else if ("delete_backup.do".equals(call)) {
							contactBackups.remove(phone);
							answer.put("resultCode", "0").put("backupTime", String.valueOf(System.currentTimeMillis()));
						} else if ("set_auth_phone.do".equals(call)) {
							String number = form.get("authPhone");
							boolean valid = number != null && number.matches("0|[0-9]{8,11}");
							if (valid && "0".equals(number)) {
								authorised.remove(account);
							} else if (valid) {
								authorised.put(account, number);
							}
							answer.put("resultCode", valid ? "0" : "1");
						} else if ("get_auth_backup.do".equals(call)) {
							String owner = form.get("ownerPhone");
							kept = contactBackups.get(owner);
							answer.put("resultCode", kept == null ? "2500" : "2510");
							for (Map.Entry<String, String> e : phones.entrySet()) {
								if (kept != null && e.getValue().equals(owner) && authorised.get(e.getKey()) != null
										&& authorised.get(e.getKey()).equals(phones.get(account))) {
									answer = new JSONObject(kept.toString()).put("resultCode", "0").put("version", "1.0");
								}
							}
						} else if ("update-metadata.do".equals(call)) {
							answer.put("resultCode", kept == null ? "2500" : "0");
							if (kept != null) {
								kept.put("imei", form.get("imei")).put("sim", form.get("sim"));
							}
						} else {
							answer.put("resultCode", "99");
						}
					}
					// the contacts go back encrypted with the account's key, the whole answer as one
					reply = !call.contains("get_backup_contacts") && !call.contains("get_auth_backup") ? answer.toString()
							: Base64.getEncoder().encodeToString(des(Cipher.ENCRYPT_MODE, accountKey)
									.doFinal(answer.toString().getBytes(StandardCharsets.UTF_8)));
				} catch (Exception e) {
					reply = "{\"resultCode\":\"1\"}";
				}
				byte[] body = reply.getBytes(StandardCharsets.UTF_8);
				exchange.sendResponseHeaders(200, body.length);
				OutputStream out = exchange.getResponseBody();
				out.write(body);
				out.close();
			}
		};
		for (String path : new String[] { "/contacts/", "/backup/set_auth_phone.do", "/backup/get_auth_backup.do", "/backup/update-metadata.do" }) {
			server.createContext(path, contacts);
		}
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
