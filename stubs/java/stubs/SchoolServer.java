package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the school's server (school-one.example, school-two.example), its ad page and the
 * update server (update-server.example): one HTTP server on 127.0.0.1, answering from the data file
 * stubs/server-data.json. stubs/hosts points those names here.
 */
public class SchoolServer {
	/** Each request as "host path", and each swipe record taken. */
	public final List<String> requests = new ArrayList<>();
	public final List<Map<String, String>> records = new ArrayList<>();
	/** The HTTP status of each answer; a test sets another to stand for a failing server. */
	public volatile int status = 200;
	/** A test holds this to keep the answers back, as a slow network does. */
	public final Semaphore answers = new Semaphore(1);
	private final JSONObject data;
	private final Path apk;
	private final HttpServer server;

	public SchoolServer(Path dataFile, int port) throws IOException, JSONException {
		data = new JSONObject(Files.readString(dataFile));
		apk = dataFile.resolveSibling(data.getString("apk"));
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		String host = ex.getRequestHeaders().getFirst("Host");
		Map<String, String> q = form(ex.getRequestURI().getRawQuery());
		q.putAll(form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
		synchronized (this) {
			requests.add(host + " " + path);
		}
		System.out.println("[server] " + ex.getRequestMethod() + " " + host + path);
		answers.acquireUninterruptibly();
		answers.release();
		try {
			if (path.equals("/pad/book/newM3.apk")) {
				send(ex, "application/vnd.android.package-archive", Files.readAllBytes(apk));
			} else if (path.startsWith("/admin/adv/advplay")) {
				JSONObject a = account("Member_Uid", q.get("cid"));
				String name = a == null ? "" : a.getString("Company_Name");
				send(ex, "text/html; charset=utf-8", ("<html><body><h1>" + name + "</h1></body></html>").getBytes(StandardCharsets.UTF_8));
			} else {
				send(ex, "application/json; charset=utf-8", answer(path, q).toString().getBytes(StandardCharsets.UTF_8));
			}
		} catch (JSONException e) {
			throw new IOException(e);
		}
	}

	private JSONObject answer(String path, Map<String, String> q) throws JSONException {
		if (path.startsWith("/api/studentgetall/schoolLogin")) {
			JSONObject a = account("LoginName", q.get("LoginName"));
			if (a == null || !a.getString("pwd").equals(q.get("pwd")))
				return new JSONObject().put("error", "1").put("status", "用户名或密码错误");
			JSONObject r = new JSONObject();
			for (String k : new String[] { "Member_Uid", "Company_Uid", "Company_Name", "Company_Desc", "Aboutus" })
				r.put(k, a.getString(k));
			return r;
		}
		if (path.startsWith("/api/studentgetall/getStudentUser")) {
			JSONObject a = account("Member_Uid", q.get("memberUid"));
			if (a == null)
				return new JSONObject();
			return data.getJSONObject("schools").getJSONObject(a.getString("Company_Uid"));
		}
		if (path.startsWith("/api/studentgetall/getAddCard")) {
			String[] fields = { "icNumber", "icDateTime", "memberUid", "picData", "type" };
			for (String f : fields)
				if (q.get(f) == null)
					return new JSONObject().put("error", "400").put("status", "缺少 " + f);
			int photo;
			try {
				photo = Base64.getMimeDecoder().decode(q.get("picData")).length;
			} catch (IllegalArgumentException e) {
				return new JSONObject().put("error", "400").put("status", "picData 不是 Base64");
			}
			synchronized (this) {
				records.add(q);
			}
			System.out.println("[server] 刷卡记录 card " + q.get("icNumber") + " at " + q.get("icDateTime") + " uid "
					+ q.get("memberUid") + " type " + q.get("type") + ", photo " + photo + " bytes");
			return new JSONObject().put("error", "").put("status", "ok");
		}
		if (path.startsWith("/pad/book/kaoqin")) {
			int level = Integer.parseInt(q.getOrDefault("L", "0"));
			String url = data.getInt("latest") > level ? "http://update-server.example/pad/book/newM3.apk" : "";
			return new JSONObject().put("result", new JSONObject().put("url", url));
		}
		return new JSONObject().put("error", "404").put("status", "no such call: " + path);
	}

	private JSONObject account(String key, String value) throws JSONException {
		JSONArray accounts = data.getJSONArray("accounts");
		for (int i = 0; i < accounts.length(); i++)
			if (accounts.getJSONObject(i).getString(key).equals(value))
				return accounts.getJSONObject(i);
		return null;
	}

	private static Map<String, String> form(String s) {
		Map<String, String> m = new HashMap<>();
		if (s != null && !s.isEmpty())
			for (String pair : s.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0)
					m.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		return m;
	}

	private void send(HttpExchange ex, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(body);
		}
	}
}
