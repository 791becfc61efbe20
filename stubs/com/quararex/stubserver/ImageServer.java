// Stand-in for the chat's image host (img.example, AttachmentSender.uploadImage; reached through
// HttpUtils.serverUrl when the system property "youni.server" names this server). It listens on
// 127.0.0.1 and serves POST /ImgServer/add?id=ID&type=jpg, a multipart form of the sender "s",
// the receivers "r" (joined by '|') and the picture "img": it keeps the picture under its id and
// answers a JSON array with one {"shortUrl","longUrl"} per receiver, the long one naming the
// small copy (ID_small.jpg). GET /ImgServer/ID.jpg (or ID_small.jpg) gives a kept picture back.
// Voice messages: POST /iaudio/addAudio?t=amr&d=SECONDS, a multipart form of "s", "r" (joined by '|')
// and the audio "au", keeps the audio and answers one {"shortUrl","longUrl"} per receiver in the order
// sent; GET /iaudio/ID.amr (the long link) gives it back. Video messages: POST /video/upload.html takes
// a file (the cover or the video) in packets, a form of sender, receiver (joined by '|'), fileName,
// totalPacketNum, packetSeqId (from 1) and packetData; it joins the packets of a sender's file in order
// (one out of order is refused, 400) and, at the last, keeps the file and answers [{"resultCode":2},
// then one {"imgUrl","sUrl","lUrl"} per receiver]: the file's long link (GET /video/ID.EXT gives it back)
// and a short one.
// Also the file host (file.example, AttachmentSender.uploadChunks): POST /ifile/upload.do takes a
// file in chunks, a form of fileMd5, totalPkgNum, pkgSeq (from 1), receiver (joined by '|') and
// fileData. It adds each chunk in order and answers [{"resultCode":0}]; a chunk out of order
// drops what it held and answers resultCode 2. The last chunk keeps the file under an id and
// answers one {"s","l"} (short and long link) per receiver, then {"resultCode":1}; GET /ifile/ID (the long
// link) gives the file back.
// Also the group picture host (avatar-upload.example, AvatarSyncer.uploadGroupAvatar): keeps each of a group's
// JPEGs under a url of its own (avatar.example/avatar/group/ID_N.jpg; the app caches a picture under its url),
// where GET gives it back. A file's short link (file.example/s/ID_N) answers the page that the app reads
// (DownloadManager2): the file's fileSize, downloadUrl (its long link) and fileName. Calls it
// doesn't serve go to the stand-in that passOthersTo names.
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
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class ImageServer {
	private final HttpServer server;
	/** Picture id -> its bytes, and -> how many receivers it was sent to. */
	private final Map<String, byte[]> images = new LinkedHashMap<String, byte[]>();
	private final Map<String, Integer> receivers = new HashMap<String, Integer>();
	/** A file's md5 -> the chunks come so far; and a kept file's id -> its bytes and its name. */
	private final Map<String, List<byte[]>> partial = new HashMap<String, List<byte[]>>();
	private final Map<String, byte[]> files = new HashMap<String, byte[]>();
	private final Map<String, String> fileNames = new HashMap<String, String>();
	/** A group's id -> its latest picture, and ID_N -> the Nth upload; the stand-in that serves the calls this one doesn't (passOthersTo), or null. */
	private final Map<String, byte[]> groupPictures = new HashMap<String, byte[]>();
	private int groupUploads;
	private volatile String others;

	public ImageServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/iaudio/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				if ("POST".equals(exchange.getRequestMethod()) && exchange.getRequestURI().getPath().equals("/iaudio/addAudio")) {
					Map<String, byte[]> parts = parts(exchange);
					reply(exchange, 200, keep(parts.get("au"), "iaudio", "amr", text(parts, "r"), "shortUrl", "longUrl")
							.getBytes(StandardCharsets.UTF_8));
				} else {
					serve(exchange);
				}
			}
		});
		server.createContext("/video/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				if ("POST".equals(exchange.getRequestMethod()) && exchange.getRequestURI().getPath().equals("/video/upload.html")) {
					packet(exchange);
				} else {
					serve(exchange);
				}
			}
		});
		server.createContext("/ImgServer/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				String path = exchange.getRequestURI().getPath();
				if ("POST".equals(exchange.getRequestMethod()) && path.equals("/ImgServer/add")) {
					add(exchange);
					return;
				}
				String id = path.substring("/ImgServer/".length()).replace("_small", "").replace(".jpg", "");
				byte[] image;
				synchronized (images) {
					image = images.get(id);
				}
				reply(exchange, image == null ? 404 : 200, image == null ? new byte[0] : image);
			}
		});
		server.createContext("/ifile/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				if (exchange.getRequestURI().getPath().equals("/ifile/upload.do")) {
					chunk(exchange);
				} else {
					serve(exchange);
				}
			}
		});
		server.createContext("/s/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				shortLink(exchange);
			}
		});
		server.createContext("/avatar/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				groupPicture(exchange);
			}
		});
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				PayServer.passOn(exchange, read(exchange.getRequestBody()), others);
			}
		});
		server.start();
	}

	/** A packet of a video message's file; the last one keeps the file and answers its links. */
	private void packet(HttpExchange exchange) throws IOException {
		Map<String, byte[]> parts = parts(exchange);
		String key = text(parts, "sender") + "/" + text(parts, "fileName");
		int seq = Integer.parseInt(text(parts, "packetSeqId"));
		String json = "";
		synchronized (files) {
			List<byte[]> file = seq == 1 ? new ArrayList<byte[]>() : partial.get(key);
			if (file == null || file.size() != seq - 1) {
				reply(exchange, 400, new byte[0]);
				return;
			}
			file.add(parts.get("packetData"));
			partial.put(key, file);
			if (seq == Integer.parseInt(text(parts, "totalPacketNum"))) {
				partial.remove(key);
				ByteArrayOutputStream whole = new ByteArrayOutputStream();
				for (byte[] chunk : file) {
					whole.write(chunk);
				}
				String name = text(parts, "fileName");
				json = keep(whole.toByteArray(), "video", name.substring(name.lastIndexOf('.') + 1), text(parts, "receiver"),
						"sUrl", "lUrl", "imgUrl").replaceFirst("^\\[", "[{\"resultCode\":2},");
			}
		}
		reply(exchange, 200, json.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Keeps the file (under /FOLDER/ID.EXT) and answers a JSON array of one link pair per receiver (to, joined by
	 * '|'): a short link under shortName and the file's long link under each of longNames; an empty file or no
	 * receiver gets [].
	 */
	private String keep(byte[] bytes, String folder, String ext, String to, String shortName, String... longNames) {
		if (bytes == null || bytes.length == 0 || to.length() == 0) {
			return "[]";
		}
		String id;
		synchronized (files) {
			id = folder.charAt(0) + String.valueOf(files.size());
			files.put(id + "." + ext, bytes);
		}
		StringBuilder json = new StringBuilder("[");
		String[] receivers = to.split("\\|");
		for (int i = 0; i < receivers.length; i++) {
			json.append(i == 0 ? "{\"" : ",{\"").append(shortName).append("\":\"http://img.example/s/").append(id)
					.append('_').append(i).append('"');
			for (String longName : longNames) {
				json.append(",\"").append(longName).append("\":\"http://img.example/").append(folder).append('/')
						.append(id).append('.').append(ext).append('"');
			}
			json.append('}');
		}
		return json.append(']').toString();
	}

	/** GET /FOLDER/ID.EXT: a kept voice or video message's file (or /ifile/ID, a kept file). */
	private void serve(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		byte[] file;
		synchronized (files) {
			file = files.get(path.substring(path.lastIndexOf('/') + 1));
		}
		reply(exchange, file == null ? 404 : 200, file == null ? new byte[0] : file);
	}

	/**
	 * GET /s/ID_N, a kept file's short link: an XHTML page whose elements (ids declared as such, as the app's
	 * DOM lookups need) give the file's fileName and fileSize (value) and its downloadUrl (href, the long link).
	 */
	private void shortLink(HttpExchange exchange) throws IOException {
		String link = exchange.getRequestURI().getPath().substring(3);
		String id = link.substring(0, Math.max(link.lastIndexOf('_'), 0));
		byte[] file;
		String name;
		synchronized (files) {
			file = files.get(id);
			name = fileNames.get(id);
		}
		if (file == null || name == null) {
			reply(exchange, 404, new byte[0]);
			return;
		}
		name = name.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
		exchange.getResponseHeaders().set("Content-Type", "application/xhtml+xml; charset=utf-8");
		reply(exchange, 200, ("<?xml version=\"1.0\" encoding=\"utf-8\"?><!DOCTYPE html [<!ATTLIST input id ID #IMPLIED>"
				+ "<!ATTLIST a id ID #IMPLIED>]><html xmlns=\"http://www.w3.org/1999/xhtml\"><body><input id=\"fileName\" value=\""
				+ name + "\"/><input id=\"fileSize\" value=\"" + file.length + "\"/><a id=\"downloadUrl\" href=\"http://file.example/ifile/"
				+ id + "\">" + name + "</a></body></html>").getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * POST /avatar/update_group.do?groupId=ID (the account's numAccount and crc, imageType jpeg): the
	 * body is the group's JPEG, kept as its picture, answered with resultCode 0 and the url of this upload;
	 * without a group or a JPEG, resultCode 1. GET /avatar/group/ID_N.jpg gives that upload back.
	 */
	private void groupPicture(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		byte[] body = read(exchange.getRequestBody());
		if (path.startsWith("/avatar/group/")) {
			byte[] picture;
			synchronized (groupPictures) {
				picture = groupPictures.get(path.substring("/avatar/group/".length()).replace(".jpg", ""));
			}
			reply(exchange, picture == null ? 404 : 200, picture == null ? new byte[0] : picture);
			return;
		}
		String group = null;
		String query = exchange.getRequestURI().getRawQuery();
		for (String pair : query == null ? new String[0] : query.split("&")) {
			if (pair.startsWith("groupId=")) {
				group = pair.substring(8);
			}
		}
		// a JPEG starts with FF D8
		if (!path.equals("/avatar/update_group.do") || group == null || group.isEmpty() || body.length < 2
				|| body[0] != (byte) 0xFF || body[1] != (byte) 0xD8) {
			reply(exchange, 200, "{\"resultCode\":1}".getBytes(StandardCharsets.UTF_8));
			return;
		}
		String name;
		synchronized (groupPictures) {
			groupPictures.put(group, body);
			name = group + "_" + ++groupUploads;
			groupPictures.put(name, body);
		}
		reply(exchange, 200, ("{\"resultCode\":0,\"url\":\"http://avatar.example/avatar/group/" + name + ".jpg\"}")
				.getBytes(StandardCharsets.UTF_8));
	}

	/** The calls this stand-in doesn't serve go to another (e.g. the group server, for a room's name check). */
	public void passOthersTo(String url) {
		others = url;
	}

	private void chunk(HttpExchange exchange) throws IOException {
		Map<String, byte[]> parts = parts(exchange);
		String md5 = text(parts, "fileMd5");
		int seq = Integer.parseInt(text(parts, "pkgSeq"));
		String json;
		synchronized (files) {
			List<byte[]> file = seq == 1 ? new ArrayList<byte[]>() : partial.remove(md5);
			if (file == null || file.size() != seq - 1) {
				json = "[{\"resultCode\":2}]";
			} else {
				file.add(parts.get("fileData"));
				if (seq < Integer.parseInt(text(parts, "totalPkgNum"))) {
					partial.put(md5, file);
					json = "[{\"resultCode\":0}]";
				} else {
					String id = "f" + files.size();
					ByteArrayOutputStream whole = new ByteArrayOutputStream();
					for (byte[] chunk : file) {
						whole.write(chunk);
					}
					files.put(id, whole.toByteArray());
					fileNames.put(id, text(parts, "fileName"));
					StringBuilder links = new StringBuilder("[");
					for (int i = 0; i < text(parts, "receiver").split("\\|").length; i++) {
						links.append("{\"s\":\"http://file.example/s/").append(id).append('_').append(i)
								.append("\",\"l\":\"http://file.example/ifile/").append(id).append("\"},");
					}
					json = links.append("{\"resultCode\":1}]").toString();
				}
			}
		}
		reply(exchange, 200, json.getBytes(StandardCharsets.UTF_8));
	}

	private static String text(Map<String, byte[]> parts, String name) {
		return parts.get(name) == null ? "" : new String(parts.get(name), StandardCharsets.UTF_8);
	}

	/** The multipart form's fields of the request. */
	private static Map<String, byte[]> parts(HttpExchange exchange) throws IOException {
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		return parts(read(exchange.getRequestBody()),
				type.substring(type.indexOf("boundary=") + 9).replace("\"", "").split(";")[0]);
	}

	private void add(HttpExchange exchange) throws IOException {
		String query = exchange.getRequestURI().getRawQuery();
		String id = null;
		for (String pair : query == null ? new String[0] : query.split("&")) {
			if (pair.startsWith("id=")) {
				id = pair.substring(3);
			}
		}
		Map<String, byte[]> parts = parts(exchange);
		byte[] image = parts.get("img");
		String to = parts.get("r") == null ? "" : new String(parts.get("r"), StandardCharsets.UTF_8);
		if (id == null || image == null || image.length == 0 || to.length() == 0) {
			reply(exchange, 200, "[]".getBytes(StandardCharsets.UTF_8));
			return;
		}
		int count = to.split("\\|").length;
		synchronized (images) {
			images.put(id, image);
			receivers.put(id, count);
		}
		StringBuilder json = new StringBuilder("[");
		for (int i = 0; i < count; i++) {
			json.append(i == 0 ? "" : ",").append("{\"shortUrl\":\"http://img.example/s/").append(id).append('_').append(i)
					.append("\",\"longUrl\":\"http://img.example/ImgServer/").append(id).append("_small.jpg\"}");
		}
		reply(exchange, 200, json.append(']').toString().getBytes(StandardCharsets.UTF_8));
	}

	/** The form's fields by name. */
	private static Map<String, byte[]> parts(byte[] body, String boundary) {
		Map<String, byte[]> parts = new HashMap<String, byte[]>();
		byte[] marker = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		int start = indexOf(body, marker, 0);
		while (start >= 0) {
			int headerStart = start + marker.length + 2;
			int next = indexOf(body, marker, headerStart);
			int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headerStart);
			if (next < 0 || headerEnd < 0 || headerEnd > next) {
				break;
			}
			String headers = new String(body, headerStart, headerEnd - headerStart, StandardCharsets.ISO_8859_1);
			int name = headers.indexOf("name=\"");
			if (name >= 0) {
				parts.put(headers.substring(name + 6, headers.indexOf('"', name + 6)),
						Arrays.copyOfRange(body, headerEnd + 4, next - 2));
			}
			start = next;
		}
		return parts;
	}

	private static int indexOf(byte[] data, byte[] what, int from) {
		for (int i = Math.max(from, 0); i <= data.length - what.length; i++) {
			int k = 0;
			while (k < what.length && data[i + k] == what[k]) {
				k++;
			}
			if (k == what.length) {
				return i;
			}
		}
		return -1;
	}

	private static byte[] read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0;) {
			out.write(buffer, 0, n);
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

	/** The kept picture of the id, or null. */
	public byte[] image(String id) {
		synchronized (images) {
			return images.get(id);
		}
	}

	/** How many receivers the picture of the id was sent to (0 when none came). */
	public int receivers(String id) {
		synchronized (images) {
			Integer n = receivers.get(id);
			return n == null ? 0 : n;
		}
	}

	/** The kept picture of the group, or null. */
	public byte[] groupPicture(String group) {
		synchronized (groupPictures) {
			return groupPictures.get(group);
		}
	}

	/** The kept file of the id (as its links name it), or null. */
	public byte[] file(String id) {
		synchronized (files) {
			return files.get(id);
		}
	}

	public void stop() {
		server.stop(0);
	}
}
