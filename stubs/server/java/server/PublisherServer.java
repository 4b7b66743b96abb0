/*
 * Stand-in for the publisher's server, for the tests and the start only. It speaks the protocol
 * SyncronizeCalatog and PublicationStorageLoader use: form POSTs to <base>/services/<name> and
 * GETs under <base>/download/. Users, catalog and banners come from the data files beside it
 * (stubs/server/data); as the publisher, it writes each book as the app stores it: the PDF
 * encrypted in AESCipher's format, the ".idx" search index and the ".res" resource zip.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PublisherServer {
	private final File dataDir;
	private final Publisher publisher;
	private HttpServer http;
	private final JSONArray users;
	private final JSONObject settings;
	private final JSONArray banners;
	private final Map<String, JSONObject> publications = new HashMap<String, JSONObject>();
	private final Map<String, Set<String>> devices = new HashMap<String, Set<String>>();
	/** Markup data per "email/publication", as save-data sent it. */
	public final Map<String, String> userData = new HashMap<String, String>();
	/** Drawings per "email/publication": page number to the page's drawing array. */
	public final Map<String, JSONObject> drawData = new HashMap<String, JSONObject>();
	/** Feedback texts, "email: text". */
	public final List<String> feedback = new ArrayList<String>();
	/** While not 0, every service answers with this HTTP status, as a failing server would. */
	public volatile int failStatus = 0;

	public PublisherServer(File dataDir, File filesDir) throws Exception {
		this.dataDir = dataDir;
		users = new JSONArray(read("users.json"));
		JSONObject catalog = new JSONObject(read("catalog.json"));
		settings = catalog.getJSONObject("settings");
		banners = new JSONArray(read("banners.json"));
		publisher = new Publisher(settings.getString("hexKey"), new File(dataDir, "res"), filesDir);
		JSONArray list = catalog.getJSONArray("publications");
		for (int i = 0; i < list.length(); i++) publish(list.getJSONObject(i));
	}

	private String read(String name) throws IOException {
		return new String(Files.readAllBytes(new File(dataDir, name).toPath()), StandardCharsets.UTF_8);
	}

	/** Writes the publication's files and (re)places it in the catalog with their sizes. */
	public synchronized void publish(JSONObject pub) throws Exception {
		String id = pub.getString("publicationId");
		long[] sizes = publisher.write(pub);
		pub.put("size", sizes[0]).put("idxsize", sizes[1]).put("ressize", sizes[2]);
		publications.put(id, pub);
	}

	public synchronized JSONObject publication(String id) {
		return publications.get(id);
	}

	public File file(String name) {
		return publisher.file(name);
	}

	public synchronized void setAppVersion(int version) throws Exception {
		settings.put("appVersion", version);
	}

	public void start() throws IOException {
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/services/", this::service);
		http.createContext("/download/", this::download);
		http.start();
	}

	public void stop() {
		http.stop(0);
	}

	public String servicesUrl() {
		return "http://127.0.0.1:" + http.getAddress().getPort() + "/services/";
	}

	public String downloadUrl() {
		return "http://127.0.0.1:" + http.getAddress().getPort() + "/download/";
	}

	private void service(HttpExchange exchange) throws IOException {
		try {
			Map<String, String> form = parseForm(readAll(exchange.getRequestBody()));
			String name = exchange.getRequestURI().getPath().substring("/services/".length());
			if (failStatus != 0) {
				send(exchange, failStatus, "text/plain", "Failing".getBytes(StandardCharsets.UTF_8));
				return;
			}
			String body = answer(name, form);
			if (body == null) send(exchange, 404, "text/plain", "Unknown service".getBytes(StandardCharsets.UTF_8));
			else send(exchange, 200, "application/json", body.getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	private synchronized String answer(String name, Map<String, String> form) throws Exception {
		switch (name) {
			case "subscriber":
				return subscriber(form);
			case "unregister": {
				JSONObject user = user(form, false);
				if (user == null) return new JSONObject().put("status", 0).toString();
				devices(user).remove(form.get("device"));
				return new JSONObject().put("status", 1).toString();
			}
			case "feedback":
				feedback.add(form.get("email") + ": " + form.get("data"));
				return "{}";
			case "app-version":
				return new JSONObject().put("version", new JSONObject().put("versioncode", settings.getInt("appVersion"))).toString();
			case "spotlight": {
				JSONArray list = new JSONArray();
				int limit = Integer.parseInt(form.get("limit"));
				for (int i = 0; i < banners.length() && i < limit; i++) {
					JSONObject b = banners.getJSONObject(i);
					list.put(new JSONObject().put("id", new JSONObject().put("bannerId", b.getString("bannerId")))
							.put("type", b.getString("type")).put("url", b.getString("url")));
				}
				return list.toString();
			}
			case "load-data": {
				JSONObject user = user(form, false);
				if (user == null) return null;
				String data = userData.get(user.getString("email") + "/" + form.get("publication"));
				return data == null ? "{}" : new JSONObject().put("data", data).toString();
			}
			case "save-data": {
				JSONObject user = user(form, false);
				if (user == null) return null;
				userData.put(user.getString("email") + "/" + form.get("publication"), form.get("data"));
				return "{}";
			}
			case "clear-data": {
				JSONObject user = user(form, false);
				if (user == null) return null;
				userData.remove(user.getString("email") + "/" + form.get("publication"));
				drawData.remove(user.getString("email") + "/" + form.get("publication"));
				return "{}";
			}
			case "save-draw-data": {
				JSONObject user = user(form, false);
				if (user == null) return null;
				String key = user.getString("email") + "/" + form.get("publication");
				JSONObject pages = drawData.containsKey(key) ? drawData.get(key) : new JSONObject();
				JSONObject upload = new JSONObject(form.get("data"));
				for (String page : keys(upload)) {
					JSONObject entry = upload.getJSONObject(page);
					pages.put(page, new JSONArray(entry.getString("data")));
				}
				drawData.put(key, pages);
				return "{}";
			}
			case "load-draw-data": {
				JSONObject user = user(form, false);
				if (user == null) return null;
				JSONObject pages = drawData.get(user.getString("email") + "/" + form.get("publication"));
				if (pages == null) return "{}";
				JSONArray list = new JSONArray();
				for (String page : keys(pages))
					list.put(new JSONObject().put("page", Integer.parseInt(page)).put("data", pages.getJSONArray(page)));
				return new JSONObject().put("data", list.toString()).toString();
			}
			default:
				return null;
		}
	}

	/** The user the form names, when its password matches: plain for a login, else its MD5. */
	private JSONObject user(Map<String, String> form, boolean login) throws Exception {
		for (int i = 0; i < users.length(); i++) {
			JSONObject user = users.getJSONObject(i);
			if (!user.getString("email").equalsIgnoreCase(String.valueOf(form.get("email")))) continue;
			String password = user.getString("password");
			String given = form.get("password");
			if (given != null && given.equals(login ? password : md5Hex(password))) return user;
		}
		return null;
	}

	private Set<String> devices(JSONObject user) throws Exception {
		String email = user.getString("email");
		if (!devices.containsKey(email)) {
			Set<String> known = new LinkedHashSet<String>();
			JSONArray listed = user.optJSONArray("knownDevices");
			for (int i = 0; listed != null && i < listed.length(); i++) known.add(listed.getString(i));
			devices.put(email, known);
		}
		return devices.get(email);
	}

	private String subscriber(Map<String, String> form) throws Exception {
		JSONObject user = user(form, "login".equals(form.get("action")));
		if (user == null) return new JSONObject().put("status", 0).toString();
		Set<String> known = devices(user);
		String device = form.get("device");
		if (!known.contains(device)) {
			if (known.size() >= user.getInt("devices")) return new JSONObject().put("status", 2).toString();
			known.add(device);
		}
		JSONObject catalog = new JSONObject().put("status", 1);
		for (String key : new String[] { "candelete", "rol", "language", "theme", "color", "interface" })
			catalog.put(key, settings.get(key));
		catalog.put("logourl", downloadUrl() + "logo");
		JSONArray list = new JSONArray();
		JSONArray ids = user.getJSONArray("publications");
		for (int i = 0; i < ids.length(); i++) {
			JSONObject pub = publications.get(ids.getString(i));
			JSONObject entry = new JSONObject();
			for (String key : keys(pub)) {
				if (!key.equals("pages") && !key.equals("outline") && !key.equals("coverColor")) entry.put(key, pub.get(key));
			}
			String serial = pub.getString("publicationId") + "_" + pub.getInt("free") + "_" + pub.getLong("expire") + "_" + form.get("email");
			entry.put("key", md5Hex(serial));
			list.put(entry);
		}
		return catalog.put("publications", list).toString();
	}

	private void download(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath().substring("/download/".length());
		try {
			byte[] body = null;
			if (path.equals("logo")) {
				body = Publisher.png(settings.getString("logoColor"), 240, 60);
			} else if (path.startsWith("cover/")) {
				JSONObject pub = publication(path.substring("cover/".length()));
				if (pub != null) body = Publisher.png(pub.getString("coverColor"), 298, 417);
			} else if (path.startsWith("banner/tablet/") || path.startsWith("banner/tablet-land/")) {
				String id = path.substring(path.lastIndexOf('/') + 1);
				for (int i = 0; i < banners.length(); i++) {
					if (banners.getJSONObject(i).getString("bannerId").equals(id))
						body = Publisher.png(banners.getJSONObject(i).getString("color"), 1024, 250);
				}
			} else if (path.startsWith("publication/")) {
				File file = file(path.substring("publication/".length()));
				if (file.isFile()) body = Files.readAllBytes(file.toPath());
			}
			if (body == null) send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
			else send(exchange, 200, path.startsWith("publication/") ? "application/octet-stream" : "image/png", body);
		} catch (Exception e) {
			send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		OutputStream os = exchange.getResponseBody();
		os.write(body);
		os.close();
	}

	private static byte[] readAll(InputStream is) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int count;
		while ((count = is.read(buffer)) != -1) bytes.write(buffer, 0, count);
		return bytes.toByteArray();
	}

	private static Map<String, String> parseForm(byte[] body) throws IOException {
		Map<String, String> form = new HashMap<String, String>();
		for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
			if (pair.isEmpty()) continue;
			int eq = pair.indexOf('=');
			String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
			form.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		return form;
	}

	private static List<String> keys(JSONObject object) {
		List<String> keys = new ArrayList<String>();
		for (java.util.Iterator<String> it = object.keys(); it.hasNext(); ) keys.add(it.next());
		return keys;
	}

	static String md5Hex(String text) throws Exception {
		byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
		StringBuilder hex = new StringBuilder();
		for (byte b : digest) hex.append(String.format("%02x", b));
		return hex.toString();
	}
}
