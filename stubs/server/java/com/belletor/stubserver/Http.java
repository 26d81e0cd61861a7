/*
 * HTTP side of the replacement dispatch server (stubs/server), on 127.0.0.1; every host in ServerInfoForClient is
 * "127.0.0.1:<http port>". Parameters go in the query string; every request carries
 * enc_string = LibCommonUtil.getExtraEncString(encrypt_string), else 403. JSON replies are UTF-8.
 *   POST /DispWeb/File/uploadLocation.do?ent_id&user_id&time_stamp(ms)&longitude&latitude&radius[&checkin_info]
 *        -> {"success":true}
 *   POST /DispWeb/File/downloadLatestLocation.do?ent_id&user_id
 *        -> {"success":true,"time_stamp":"..","longitude":"..","latitude":"..","radius":".."[,"checkin_info":".."]}
 *           or {"success":false}
 *   POST /DispWeb/File/downloadTrack.do?ent_id&user_id&start_time&end_time -> {"locs":[{same fields}, ...]} by time
 *   POST or PUT /DispWeb/File/upload.do[?name=NAME], body = the file bytes -> {"success":true,"name":"NAME"}
 *        (without a name the server makes one); files, avatars and voice records all go here
 *   GET or POST /DispWeb/File/download.do?name=NAME -> the bytes, or 404
 * Streaming host, no enc_string: PUT /cast/NAME keeps a live cast's recording so far; GET /cast/NAME serves it, or 404.
 */
package com.belletor.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

class Http {
	static final String PREFIX = "/DispWeb/File/";

	static class Loc {
		long time;
		String lon, lat, radius, checkin;
	}

	final Server server;
	final HttpServer http;
	final Map<String, byte[]> files = new ConcurrentHashMap<>();
	final Map<String, List<Loc>> locs = new HashMap<>();

	Http(Server server, int port) throws IOException {
		this.server = server;
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext(PREFIX, this::handle);
		http.createContext("/cast/", this::cast);
		http.start();
	}

	int port() {
		return http.getAddress().getPort();
	}

	void stop() {
		http.stop(0);
	}

	void handle(HttpExchange x) throws IOException {
		try {
			Map<String, String> q = new HashMap<>();
			String raw = x.getRequestURI().getRawQuery();
			if(raw != null) {
				for(String kv: raw.split("&")) {
					int i = kv.indexOf('=');
					if(i > 0) {
						q.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
					}
				}
			}
			byte[] body = x.getRequestBody().readAllBytes();
			if(!validToken(q.get("enc_string"))) {
				reply(x, 403, "{\"success\":false}");
				return;
			}
			String key = q.get("ent_id") + ":" + q.get("user_id");
			switch(x.getRequestURI().getPath().substring(PREFIX.length())) {
				case "upload.do": {
					String name = q.containsKey("name") ? q.get("name") : UUID.randomUUID().toString().replace("-", "");
					files.put(name, body);
					reply(x, 200, "{\"success\":true,\"name\":" + quote(name) + "}");
					break;
				}
				case "download.do": {
					byte[] f = q.get("name") == null ? null : files.get(q.get("name"));
					if(f == null) {
						reply(x, 404, "{\"success\":false}");
					} else {
						x.getResponseHeaders().set("Content-Type", "application/octet-stream");
						x.sendResponseHeaders(200, f.length == 0 ? -1 : f.length);
						try(OutputStream o = x.getResponseBody()) {
							o.write(f);
						}
					}
					break;
				}
				case "uploadLocation.do": {
					Loc l = new Loc();
					l.time = Long.parseLong(q.get("time_stamp"));
					l.lon = String.valueOf(Double.parseDouble(q.get("longitude")));
					l.lat = String.valueOf(Double.parseDouble(q.get("latitude")));
					l.radius = String.valueOf(Double.parseDouble(q.get("radius")));
					l.checkin = q.get("checkin_info");
					synchronized(locs) {
						List<Loc> list = locs.computeIfAbsent(key, k -> new ArrayList<>());
						list.add(l);
						list.sort((a, b) -> Long.compare(a.time, b.time));
					}
					reply(x, 200, "{\"success\":true}");
					break;
				}
				case "downloadLatestLocation.do": {
					Loc l = null;
					synchronized(locs) {
						List<Loc> list = locs.get(key);
						if(list != null && !list.isEmpty()) {
							l = list.get(list.size() - 1);
						}
					}
					reply(x, 200, l == null ? "{\"success\":false}" : "{\"success\":true," + json(l) + "}");
					break;
				}
				case "downloadTrack.do": {
					long start = Long.parseLong(q.get("start_time")), end = Long.parseLong(q.get("end_time"));
					StringBuilder sb = new StringBuilder("{\"locs\":[");
					synchronized(locs) {
						for(Loc l: locs.getOrDefault(key, new ArrayList<>())) {
							if(l.time >= start && l.time <= end) {
								sb.append(sb.charAt(sb.length() - 1) == '[' ? "{" : ",{").append(json(l)).append('}');
							}
						}
					}
					reply(x, 200, sb.append("]}").toString());
					break;
				}
				default:
					reply(x, 404, "{\"success\":false}");
			}
		} catch(RuntimeException e) {
			reply(x, 400, "{\"success\":false}");
		}
	}

	void cast(HttpExchange x) throws IOException {
		String name = x.getRequestURI().getPath();
		byte[] body = x.getRequestBody().readAllBytes();
		if(x.getRequestMethod().equals("PUT")) {
			files.put(name, body);
			reply(x, 200, "{\"success\":true}");
			return;
		}
		byte[] f = files.get(name);
		if(f == null) {
			reply(x, 404, "{\"success\":false}");
			return;
		}
		x.getResponseHeaders().set("Content-Type", "video/mp2t");
		x.sendResponseHeaders(200, f.length == 0 ? -1 : f.length);
		try(OutputStream o = x.getResponseBody()) {
			o.write(f);
		}
	}

	static String json(Loc l) {
		return "\"time_stamp\":\"" + l.time + "\",\"longitude\":\"" + l.lon + "\",\"latitude\":\"" + l.lat
				+ "\",\"radius\":\"" + l.radius + "\"" + (l.checkin == null ? "" : ",\"checkin_info\":" + quote(l.checkin));
	}

	static String quote(String s) {
		StringBuilder sb = new StringBuilder("\"");
		for(char c: s.toCharArray()) {
			if(c == '"' || c == '\\') {
				sb.append('\\').append(c);
			} else if(c < 0x20) {
				sb.append(String.format("\\u%04x", (int) c));
			} else {
				sb.append(c);
			}
		}
		return sb.append('"').toString();
	}

	/** The first 8 characters, then the first 16 upper-case hex digits of MD5(those 8 + encrypt_string). */
	boolean validToken(String t) {
		if(t == null || t.length() != 24) {
			return false;
		}
		try {
			byte[] md = MessageDigest.getInstance("MD5").digest((t.substring(0, 8) + server.encryptString).getBytes(StandardCharsets.UTF_8));
			StringBuilder hex = new StringBuilder();
			for(int i = 0; i < 8; i++) {
				hex.append(String.format("%02X", md[i]));
			}
			return hex.toString().equals(t.substring(8));
		} catch(java.security.NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	static void reply(HttpExchange x, int code, String json) throws IOException {
		byte[] b = json.getBytes(StandardCharsets.UTF_8);
		x.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		x.sendResponseHeaders(code, b.length);
		try(OutputStream o = x.getResponseBody()) {
			o.write(b);
		}
	}
}
