/*
 * Stand-in for the Gecko web server (a server that cannot be had here): a small working
 * replacement on this machine. It keeps users, apps, devices, locations, lost reports and the
 * e-mails it would send in memory, and answers every call the app makes with HTTP 200 and a JSON
 * body {"status": N, "message": "...", "data": ...}, as the app's callers parse it.
 */
package com.ixritro.gecko.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GeckoServer {

	public static final int PORT = 8089;
	public static final String BASE = "http://localhost:" + PORT + "/";

	public static class Account {
		public int id;
		public String name, email, password, token;
	}

	public static class Registered {
		public int ownerId;
		public final Map<String, String> fields = new LinkedHashMap<String, String>();
	}

	private static GeckoServer instance;

	private final HttpServer server;
	private int nextId = 1;
	public final Map<String, Account> accounts = new HashMap<String, Account>();
	public final Map<Integer, List<String>> apps = new HashMap<Integer, List<String>>();
	public final Map<String, Registered> devices = new LinkedHashMap<String, Registered>();
	public final Map<String, List<JSONObject>> locations = new HashMap<String, List<JSONObject>>();
	public final Map<String, JSONObject> lostReports = new LinkedHashMap<String, JSONObject>();
	public final List<Map<String, String>> sentEmails = new ArrayList<Map<String, String>>();
	public final List<String> passwordResets = new ArrayList<String>();
	/**
	 * The firmware the server offers as the latest, whether it serves its two images, and whether
	 * the connection drops halfway through each image.
	 */
	public String latestFirmware = "1.2";
	public boolean servesImages = true;
	public boolean cutsImages;
	/** A body sent in place of every JSON answer, as a proxy's error page would be; null for none. */
	public String garbled;

	/** Starts the one server of this process on PORT (once), with its data emptied. */
	public static synchronized GeckoServer start() throws IOException {
		System.setProperty("gecko.server", BASE);
		if (instance == null)
			instance = new GeckoServer();
		instance.reset();
		return instance;
	}

	private GeckoServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("localhost", PORT), 0);
		server.createContext("/", exchange -> {
			try {
				handle(exchange);
			} catch (Exception e) {
				send(exchange, "application/json", answer(500, e.toString(), null).getBytes(StandardCharsets.UTF_8));
			}
		});
		server.start();
	}

	public synchronized void reset() {
		nextId = 1;
		accounts.clear();
		apps.clear();
		devices.clear();
		locations.clear();
		lostReports.clear();
		sentEmails.clear();
		passwordResets.clear();
		latestFirmware = "1.2";
		servesImages = true;
		cutsImages = false;
		garbled = null;
	}

	/** Makes an account as the sign-up call would; for a test's given state. */
	public synchronized Account addAccount(String name, String email, String password) {
		Account account = new Account();
		account.id = nextId++;
		account.name = name;
		account.email = email;
		account.password = password;
		account.token = UUID.randomUUID().toString();
		accounts.put(email, account);
		return account;
	}

	/** Registers a tag to an account as DEVICE_REGISTRATION would; for a test's given state. */
	public synchronized Registered addDevice(Account owner, String address, String name,
			String profile, String firmware, String settings) {
		Registered device = new Registered();
		device.ownerId = owner.id;
		device.fields.put("model_no", "GTAG2");
		device.fields.put("hardware_version", "HW1");
		device.fields.put("firmware_version", firmware);
		device.fields.put("name", name);
		device.fields.put("registration_id", address);
		device.fields.put("interface_mode", "gecko_profile");
		device.fields.put("profile", profile);
		device.fields.put("image", "key.png");
		device.fields.put("settings", settings);
		devices.put(address, device);
		return device;
	}

	private synchronized void handle(HttpExchange exchange) throws IOException, JSONException {
		String method = exchange.getRequestMethod();
		String path = exchange.getRequestURI().getPath();
		if (path.startsWith("/firmware/")) {
			byte[] image = FirmwareImage.build(latestFirmware, path.endsWith("B.bin"));
			if (servesImages && cutsImages) {
				exchange.sendResponseHeaders(200, 0);
				exchange.getResponseBody().write(image, 0, image.length / 2);
				exchange.getResponseBody().flush();
				throw new IOException("connection lost");
			}
			if (servesImages)
				send(exchange, "application/octet-stream", image);
			else
				exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		Map<String, String> p = parse(exchange.getRequestURI().getRawQuery());
		p.putAll(parse(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8)));
		String body = garbled != null ? garbled : route(method, path.replaceFirst("^/api/v1/", ""), p);
		send(exchange, "application/json", body.getBytes(StandardCharsets.UTF_8));
	}

	private String route(String method, String path, Map<String, String> p) throws JSONException {
		if (method.equals("POST") && path.equals("users/login.json")) {
			Account account = accounts.get(p.get("login"));
			if (account == null || !account.password.equals(p.get("password")))
				return answer(401, "Invalid e-mail or password.", null);
			return answer(200, "Logged in.", userData(account));
		}
		if (method.equals("POST") && path.equals("users/facebook_login.json")) {
			if (p.get("access_token") == null || p.get("email") == null)
				return answer(422, "Facebook token and e-mail are required.", null);
			Account account = accounts.get(p.get("email"));
			if (account == null)
				account = addAccount(p.get("email"), p.get("email"), UUID.randomUUID().toString());
			return answer(200, "Logged in.", userData(account));
		}
		if (method.equals("POST") && path.equals("users.json")) {
			if (accounts.containsKey(p.get("email")))
				return answer(422, "Email has already been taken", null);
			if (p.get("password") == null || !p.get("password").equals(p.get("password_confirmation")))
				return answer(422, "Password doesn't match confirmation", null);
			return answer(200, "Signed up.", userData(addAccount(p.get("name"), p.get("email"), p.get("password"))));
		}
		if (method.equals("POST") && path.equals("users/password.json")) {
			if (!accounts.containsKey(p.get("login")))
				return answer(404, "E-mail not found.", null);
			passwordResets.add(p.get("login"));
			return answer(200, "Reset instructions sent.", "Reset instructions sent to " + p.get("login"));
		}
		Account user = null;
		for (Account account : accounts.values())
			if (account.token.equals(p.get("api_key")))
				user = account;
		if (user == null)
			return answer(401, "Invalid API key.", null);

		Matcher m;
		if (method.equals("POST") && path.equals("apps.json")) {
			int id = nextId++;
			apps.put(id, new ArrayList<String>());
			return answer(200, "App registered.", new JSONObject().put("app", new JSONObject().put("id", id)));
		}
		if (method.equals("POST") && (m = match("apps/(\\d+)/(register|unregister)_notifications\\.json", path)) != null) {
			List<String> registrations = apps.get(Integer.parseInt(m.group(1)));
			if (registrations == null)
				return answer(404, "App not found.", null);
			if (m.group(2).equals("register"))
				registrations.add(p.get("registration_id"));
			else
				registrations.clear();
			return answer(200, "Done.", null);
		}
		if (method.equals("PUT") && path.equals("users/change_password.json")) {
			if (p.get("password") == null || !p.get("password").equals(p.get("password_confirmation")))
				return answer(422, "Password doesn't match confirmation", null);
			user.password = p.get("password");
			return answer(200, "Password changed.", null);
		}
		if (method.equals("PUT") && path.equals("users/profile.json")) {
			accounts.remove(user.email);
			user.name = p.get("name");
			user.email = p.get("email");
			accounts.put(user.email, user);
			return answer(200, "Profile updated.", new JSONObject().put("name", user.name).put("email", user.email));
		}
		if (method.equals("GET") && path.equals("devices.json")) {
			JSONArray list = new JSONArray();
			for (Registered device : devices.values())
				if (device.ownerId == user.id)
					list.put(deviceData(device));
			return answer(200, "Devices.", list);
		}
		if (method.equals("POST") && path.equals("devices/register.json")) {
			Registered device = devices.get(p.get("registration_id"));
			if (device != null && device.ownerId != user.id)
				return answer(422, "Device already registered to another user.", null);
			if (device == null)
				device = new Registered();
			device.ownerId = user.id;
			for (String key : new String[] { "model_no", "hardware_version", "firmware_version", "name",
					"registration_id", "interface_mode", "profile", "image", "settings" })
				if (p.containsKey(key))
					device.fields.put(key, p.get(key));
			devices.put(p.get("registration_id"), device);
			return answer(200, "Device registered.", deviceData(device).toString());
		}
		if (method.equals("POST") && path.equals("devices/email.json")) {
			sentEmails.add(p);
			return answer(200, "E-mail sent.", null);
		}
		if (method.equals("GET") && path.equals("devices/lost_found.json")) {
			List<JSONObject> reports = new ArrayList<JSONObject>(lostReports.values());
			int size = Integer.parseInt(p.get("size"));
			JSONArray list = new JSONArray();
			for (int i = (Integer.parseInt(p.get("page")) - 1) * size; i >= 0 && i < reports.size() && list.length() < size; i++)
				list.put(reports.get(i));
			return answer(200, "Lost and found.", list);
		}
		if ((m = match("devices/([0-9A-Fa-f:]+)(\\.json|/[a-z_]+\\.json)", path)) == null)
			return answer(404, "Not found.", null);
		String address = m.group(1);
		String call = m.group(2);
		Registered device = devices.get(address);
		if (device == null || device.ownerId != user.id)
			return answer(404, "Device not found.", null);
		if (method.equals("DELETE") && call.equals(".json")) {
			devices.remove(address);
			return answer(200, "Device deleted.", null);
		}
		if (method.equals("PUT") && call.equals("/basic.json")) {
			for (String key : new String[] { "name", "profile", "firmware_version" })
				if (p.containsKey(key))
					device.fields.put(key, p.get(key));
			JSONObject data = new JSONObject().put("registration_id", address)
					.put("firmware_version", device.fields.get("firmware_version"))
					.put("latest_version", latestVersion());
			return answer(200, "Device updated.", data);
		}
		if (method.equals("PUT") && call.equals("/location_update.json")) {
			addLocation(address, Double.parseDouble(p.get("latitude")), Double.parseDouble(p.get("longitude")));
			return answer(200, "Location updated.", null);
		}
		if (method.equals("GET") && call.equals("/location_history.json")) {
			List<JSONObject> history = locations.get(address);
			return answer(200, "Location history.", new JSONArray(history == null ? new ArrayList<JSONObject>() : history));
		}
		if (method.equals("POST") && call.equals("/lost.json")) {
			JSONObject report = new JSONObject().put("registration_id", address).put("status", "lost")
					.put("lost_lattitude", Double.parseDouble(p.get("lattitude")))
					.put("lost_longitude", Double.parseDouble(p.get("longitude"))).put("lost_on", now());
			lostReports.put(address, report);
			return answer(200, "Device reported lost.", report.toString());
		}
		if (method.equals("POST") && call.equals("/found.json")) {
			JSONObject report = lostReports.get(address);
			if (report == null)
				return answer(404, "Device is not lost.", null);
			report.put("status", "found");
			return answer(200, "Device found.", null);
		}
		return answer(404, "Not found.", null);
	}

	/** Stores a location of a tag as LOCATION_UPDATE does; also for a test's given state. */
	public synchronized void addLocation(String address, double latitude, double longitude) throws JSONException {
		if (!locations.containsKey(address))
			locations.put(address, new ArrayList<JSONObject>());
		locations.get(address).add(new JSONObject().put("lattitude", latitude).put("longitude", longitude)
				.put("updated_at", now()));
	}

	private JSONObject userData(Account account) throws JSONException {
		return new JSONObject().put("authentication_token", account.token).put("id", account.id)
				.put("name", account.name).put("email", account.email);
	}

	private JSONObject deviceData(Registered device) throws JSONException {
		JSONObject data = new JSONObject();
		for (Map.Entry<String, String> field : device.fields.entrySet())
			data.put(field.getKey(), field.getValue());
		// The app un-escapes the settings and cuts their outer two characters.
		data.put("settings", "[" + device.fields.get("settings") + "]");
		data.put("latest_version", latestVersion());
		return data;
	}

	private JSONObject latestVersion() throws JSONException {
		JSONArray images = new JSONArray().put(new JSONObject().put("image_b_url", BASE + "firmware/B.bin"))
				.put(new JSONObject().put("image_a_url", BASE + "firmware/A.bin"));
		return new JSONObject().put("latest_firmware_version", latestFirmware)
				.put("release_notes", "Firmware " + latestFirmware).put("image_url", images);
	}

	private static String answer(int status, String message, Object data) {
		try {
			return new JSONObject().put("status", status).put("message", message)
					.put("data", data == null ? JSONObject.NULL : data).toString();
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	private static Matcher match(String regex, String path) {
		Matcher m = Pattern.compile(regex).matcher(path);
		return m.matches() ? m : null;
	}

	private static String now() {
		return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'").format(new Date());
	}

	private static Map<String, String> parse(String query) {
		Map<String, String> params = new HashMap<String, String>();
		if (query == null || query.isEmpty())
			return params;
		for (String pair : query.split("&")) {
			if (pair.isEmpty())
				continue;
			int eq = pair.indexOf('=');
			String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
			params.put(key, eq < 0 ? null : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return params;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0;)
			out.write(buffer, 0, n);
		return out.toByteArray();
	}

	private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
