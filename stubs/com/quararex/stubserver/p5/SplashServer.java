// Stand-in for the splash banner server (banner.service.example) and its picture host, which the
// splash screen's UpdateSplashService calls through SplashAdFetcher (the app's client sends the
// ".example" hosts to the server that the system property "youni.server" names). It listens on
// 127.0.0.1. POST /appstore/get-banner takes the form the app posts (resolution "w-h", timestamp
// of the ad it already has, position) and answers the current ad when it is newer than that
// timestamp, else adId -1 (nothing new); a post without a resolution gets errorCode 1.
// GET /getpic/<w>_<h>/<image> answers the ad's picture drawn as a PNG of that size.
package com.quararex.stubserver.p5;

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
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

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
