/*
 * Stand-in for the club's server, written from the app's callers (the "?route=api2/..." calls in
 * com.quavevel.ctfclub.android). It is not the real server: a small HTTP server on 127.0.0.1 that
 * answers those routes, at "/" and "/index.php", from the data file club-data.json, and keeps what
 * the app changes (members, points, sessions, applications, bookings, enquiries) in memory.
 * "/image/..." serves generated placeholder PNGs; any other page gets a small HTML page.
 */
package com.quavevel.ctfclub.stub;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ClubServer {

	/** A route answers a JsonObject (sent as JSON), a byte[] (a PNG) or a String (an HTML page). */
	public interface Route {
		Object handle(Request r) throws Exception;
	}

	/** One request: the query and form fields in one map (form wins), and multipart files. */
	public static class Request {
		public final String path, host;
		public final Map<String, String> params = new LinkedHashMap<>();
		public final Map<String, byte[]> files = new LinkedHashMap<>();

		Request(String path, String host) {
			this.path = path;
			this.host = host;
		}

		/** The trimmed value, or "" when absent. */
		public String p(String name) {
			String v = params.get(name);
			return v == null ? "" : v.trim();
		}

		public boolean has(String name) {
			return !p(name).isEmpty();
		}

		/** The value as an int, or def when absent or not a number. */
		public int i(String name, int def) {
			try {
				return Integer.parseInt(p(name));
			} catch (NumberFormatException e) {
				return def;
			}
		}
	}

	static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

	final JsonObject data;
	final Map<String, Route> routes = new HashMap<>();
	/** Session tokens issued at log-in: token to card number. */
	final Map<String, String> tokens = new HashMap<>();
	/** Captcha codes handed out by getCaptcha. */
	final Set<String> captchas = new HashSet<>();
	/** What the server "sent" (SMS, e-mail) and what it received (enquiries, ratings...). */
	public final List<JsonObject> outbox = new ArrayList<>();
	public final List<JsonObject> received = new ArrayList<>();
	final SecureRandom random = new SecureRandom();
	private HttpServer http;
	private ExecutorService executor;
	/** How many requests have been answered: a caller waiting for the app's calls watches it. */
	public final java.util.concurrent.atomic.AtomicInteger answered = new java.util.concurrent.atomic.AtomicInteger();

	public ClubServer() throws IOException {
		InputStream in = ClubServer.class.getResourceAsStream("club-data.json");
		if (in == null) {
			throw new IOException("club-data.json not found on the classpath");
		}
		try {
			data = new JsonParser().parse(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
		} finally {
			in.close();
		}
		new AccountRoutes(this);
		new MemberRoutes(this);
		new OfferRoutes(this);
		new ContentRoutes(this);
		new SupportRoutes(this);
	}

	/** Starts a server on 127.0.0.1 at the given port (0 = any free port). */
	public static ClubServer start(int port) throws IOException {
		ClubServer server = new ClubServer();
		server.listen(port);
		return server;
	}

	void listen(int port) throws IOException {
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext("/", this::exchange);
		executor = Executors.newFixedThreadPool(4, r -> {
			Thread t = new Thread(r, "club-server");
			t.setDaemon(true);
			return t;
		});
		http.setExecutor(executor);
		http.start();
	}

	public String getBaseUrl() {
		return "http://127.0.0.1:" + getPort();
	}

	public int getPort() {
		return http.getAddress().getPort();
	}

	public void stop() {
		if (http != null) {
			http.stop(0);
			executor.shutdownNow();
			http = null;
		}
	}

	public static void main(String[] args) throws IOException {
		ClubServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
		System.out.println("Club server stand-in at " + server.getBaseUrl());
	}

	void on(String route, Route handler) {
		routes.put(route, handler);
	}

	/* ------------------------------------------------------------------ HTTP plumbing */

	private void exchange(HttpExchange ex) throws IOException {
		try {
			String host = ex.getRequestHeaders().getFirst("Host");
			Request r = new Request(ex.getRequestURI().getPath(),
					host == null ? "127.0.0.1:" + getPort() : host);
			parseForm(ex.getRequestURI().getRawQuery(), r.params);
			byte[] body = readAll(ex.getRequestBody());
			String type = ex.getRequestHeaders().getFirst("Content-Type");
			if (type != null && type.toLowerCase().startsWith("multipart/")) {
				parseMultipart(body, type, r);
			} else if (body.length > 0) {
				parseForm(new String(body, StandardCharsets.UTF_8), r.params);
			}
			Object out = answer(r);
			if (out instanceof byte[]) {
				send(ex, 200, "image/png", (byte[]) out);
			} else if (out instanceof String) {
				send(ex, 200, "text/html; charset=utf-8", ((String) out).getBytes(StandardCharsets.UTF_8));
			} else if (out == null) {
				send(ex, 404, "application/json; charset=utf-8",
						GSON.toJson(err("Unknown route")).getBytes(StandardCharsets.UTF_8));
			} else {
				send(ex, 200, "application/json; charset=utf-8", GSON.toJson((JsonElement) out).getBytes(StandardCharsets.UTF_8));
			}
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, "application/json; charset=utf-8",
					GSON.toJson(err("Server error: " + e)).getBytes(StandardCharsets.UTF_8));
		} finally {
			ex.close();
			answered.incrementAndGet();
		}
	}

	Object answer(Request r) throws Exception {
		if (r.path.startsWith("/image/")) {
			return Images.forPath(r.path.substring("/image/".length()));
		}
		String route = r.p("route");
		if ((r.path.equals("/") || r.path.equals("/index.php")) && route.startsWith("api2/")) {
			Route handler = routes.get(route.substring("api2/".length()));
			if (handler == null) {
				return null;
			}
			synchronized (this) {
				return handler.handle(r);
			}
		}
		// The concierge sign-in (MainActivity page 5): the card number with the token its log-in gave.
		if (route.equals("account/login/by_hash")) {
			boolean signedIn;
			synchronized (this) {
				signedIn = r.has("card_number") && r.p("card_number").equals(tokens.get(r.p("hash")));
			}
			return "<html><body><h1>Concierge</h1><p>" + (signedIn ? "Signed in: " + esc(r.p("card_number"))
					: "Not signed in") + "</p></body></html>";
		}
		// Web pages (home, FAQ, newsletter links, terms...): a small page naming what was asked.
		StringBuilder html = new StringBuilder("<html><body><h1>Club page</h1><p>").append(esc(r.path)).append("</p><ul>");
		for (Map.Entry<String, String> e : r.params.entrySet()) {
			html.append("<li>").append(esc(e.getKey())).append(" = ").append(esc(e.getValue())).append("</li>");
		}
		return html.append("</ul></body></html>").toString();
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static void send(HttpExchange ex, int code, String type, byte[] bytes) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, bytes.length);
		OutputStream os = ex.getResponseBody();
		os.write(bytes);
		os.close();
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) > 0; ) {
			out.write(buf, 0, n);
		}
		return out.toByteArray();
	}

	static void parseForm(String s, Map<String, String> into) throws IOException {
		if (s == null || s.isEmpty()) {
			return;
		}
		for (String pair : s.split("&")) {
			int eq = pair.indexOf('=');
			String k = eq < 0 ? pair : pair.substring(0, eq);
			String v = eq < 0 ? "" : pair.substring(eq + 1);
			if (!k.isEmpty()) {
				into.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
			}
		}
	}

	static void parseMultipart(byte[] body, String type, Request r) {
		int b = type.indexOf("boundary=");
		if (b < 0) {
			return;
		}
		String boundary = type.substring(b + 9).split(";")[0].replace("\"", "").trim();
		byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		int pos = indexOf(body, delim, 0);
		while (pos >= 0) {
			int start = pos + delim.length;
			if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
				break; // closing delimiter
			}
			start += 2; // CRLF after the delimiter
			int next = indexOf(body, delim, start);
			if (next < 0) {
				break;
			}
			int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			if (headEnd < 0 || headEnd > next) {
				break;
			}
			String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
			int contentStart = headEnd + 4, contentEnd = next - 2; // CRLF before the delimiter
			String name = headerParam(head, "name"), filename = headerParam(head, "filename");
			if (name != null && contentEnd >= contentStart) {
				byte[] content = java.util.Arrays.copyOfRange(body, contentStart, contentEnd);
				if (filename != null) {
					r.files.put(name, content);
					r.params.put(name, filename);
				} else {
					r.params.put(name, new String(content, StandardCharsets.UTF_8));
				}
			}
			pos = next;
		}
	}

	private static String headerParam(String head, String key) {
		int i = head.indexOf("; " + key + "=\"");
		if (i < 0) {
			return null;
		}
		int from = i + key.length() + 4;
		int to = head.indexOf('"', from);
		return to < 0 ? null : head.substring(from, to);
	}

	private static int indexOf(byte[] hay, byte[] needle, int from) {
		outer:
		for (int i = Math.max(from, 0); i <= hay.length - needle.length; i++) {
			for (int j = 0; j < needle.length; j++) {
				if (hay[i + j] != needle[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	/* ------------------------------------------------------------------ helpers for the routes */

	static JsonObject err(String message) {
		JsonObject o = new JsonObject();
		o.addProperty("status", "error");
		o.addProperty("error", message);
		return o;
	}

	/** The answer to a request whose token is unknown or ended. */
	static JsonObject login() {
		JsonObject o = new JsonObject();
		o.addProperty("status", "login");
		o.addProperty("error", "Your session has ended. Please log in again.");
		return o;
	}

	/** A JsonObject from key, value pairs (String, Number, Boolean or JsonElement values). */
	static JsonObject obj(Object... kv) {
		JsonObject o = new JsonObject();
		for (int i = 0; i < kv.length; i += 2) {
			Object v = kv[i + 1];
			String k = (String) kv[i];
			if (v instanceof JsonElement) {
				o.add(k, (JsonElement) v);
			} else if (v instanceof Number) {
				o.addProperty(k, (Number) v);
			} else if (v instanceof Boolean) {
				o.addProperty(k, (Boolean) v);
			} else if (v != null) {
				o.addProperty(k, v.toString());
			}
		}
		return o;
	}

	/** The objects of a top-level array of the data file (live: changes stay in memory). */
	List<JsonObject> list(String key) {
		List<JsonObject> out = new ArrayList<>();
		if (!data.has(key)) {
			data.add(key, new JsonArray());
		}
		for (JsonElement e : data.getAsJsonArray(key)) {
			out.add(e.getAsJsonObject());
		}
		return out;
	}

	void append(String key, JsonObject item) {
		list(key);
		data.getAsJsonArray(key).add(item);
	}

	JsonObject find(String key, String field, String value) {
		for (JsonObject o : list(key)) {
			if (str(o, field).equalsIgnoreCase(value.trim())) {
				return o;
			}
		}
		return null;
	}

	static String str(JsonObject o, String key) {
		JsonElement e = o == null ? null : o.get(key);
		return e == null || e.isJsonNull() ? "" : e.isJsonPrimitive() ? e.getAsString() : e.toString();
	}

	static int num(JsonObject o, String key) {
		try {
			return Integer.parseInt(str(o, key));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/** A copy of o without the given keys. */
	static JsonObject without(JsonObject o, String... keys) {
		JsonObject c = o.deepCopy();
		for (String k : keys) {
			c.remove(k);
		}
		return c;
	}

	/** Pages items by the request's "page" (from 1) and "limit" (default 10) into out[key]. */
	static JsonObject page(Request r, List<JsonObject> items, String key, JsonObject out) {
		int limit = Math.max(1, r.i("limit", 10));
		int page = Math.max(1, r.i("page", 1));
		JsonArray arr = new JsonArray();
		for (int i = (page - 1) * limit; i < Math.min(items.size(), page * limit); i++) {
			arr.add(items.get(i));
		}
		out.add(key, arr);
		out.addProperty("page_total", (items.size() + limit - 1) / limit);
		return out;
	}

	/** An absolute URL of a generated placeholder image, on the address the request came to. */
	static String image(Request r, String name) {
		return "http://" + r.host + "/image/" + name + ".png";
	}

	String newToken() {
		return String.format("%032x", new java.math.BigInteger(128, random));
	}

	/* ------------------------------------------------------------------ members */

	JsonObject memberByCard(String card) {
		return card.trim().isEmpty() ? null : find("members", "member_card_number", card);
	}

	/** The member by card number, or by area code id and mobile number when no card is given. */
	JsonObject memberByCardOrPhone(String card, String areaCode, String telephone) {
		if (!card.trim().isEmpty()) {
			return memberByCard(card);
		}
		for (JsonObject m : list("members")) {
			if (!telephone.trim().isEmpty() && str(m, "telephone").equals(telephone.trim()) && str(m, "area_code").equals(areaCode.trim())) {
				return m;
			}
		}
		return null;
	}

	/** The member whose session the request's token is, or null (then answer login()). */
	JsonObject memberByToken(Request r) {
		String card = tokens.get(r.p("token"));
		return card == null ? null : memberByCard(card);
	}

	/** The password hash the app sends: sha1(salt + sha1(salt + sha1(password))), lower-case hex. */
	static String hashPassword(String password, String salt) {
		return sha1(salt + sha1(salt + sha1(password)));
	}

	static String sha1(String s) {
		try {
			byte[] d = MessageDigest.getInstance("SHA-1").digest(s.getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder();
			for (byte b : d) {
				sb.append(String.format("%02x", b));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
