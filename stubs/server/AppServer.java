/*
 * Server stand-in: the HTTP side. Discovery (plain HTTP, port 20149, and port 80 where it may be bound) names
 * the stand-in's hosts; the app server (HTTPS with stubs/server/app-server.p12, whose certificate chains to
 * res/raw/intermediate_ca.pem) issues SMS codes, signs up, resets passwords and answers the upgrade check;
 * the log collection report and the Bluetooth key's firmware download (module mcu) are plain HTTP. Every answer is the JSON that the app's tasks read, computed
 * from State.
 */
package server;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.asim.protobuf.Akeychat;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

class AppServer {
	private static final String KEYSTORE = "stubs/server/app-server.p12";
	private static final String KEYSTORE_PASSWORD = "stand-in";

	private final ServerStandIn server;
	private final State state;
	private final List<HttpServer> listeners = new ArrayList<HttpServer>();

	AppServer(ServerStandIn server) throws Exception {
		this.server = server;
		this.state = server.state;
		HttpServer discovery = HttpServer.create(new InetSocketAddress("127.0.0.1", ServerStandIn.DISCOVERY_PORT), 0);
		plain(discovery);
		try {
			HttpServer port80 = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
			plain(port80);
		} catch (Exception e) {
			server.print("port 80 not bound (" + e.getMessage() + "): the log collection report and the backup discovery URL go unanswered");
		}

		HttpsServer app = HttpsServer.create(new InetSocketAddress("127.0.0.1", ServerStandIn.APP_PORT), 0);
		KeyStore ks = KeyStore.getInstance("PKCS12");
		InputStream in = new FileInputStream(KEYSTORE);
		try {
			ks.load(in, KEYSTORE_PASSWORD.toCharArray());
		} finally {
			in.close();
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, KEYSTORE_PASSWORD.toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		app.setHttpsConfigurator(new HttpsConfigurator(ssl));
		app.createContext("/app/register_user", handler(this::registerUser));
		app.createContext("/app/reset_pwd_req", handler(this::resetRequest));
		app.createContext("/app/reset_pwd_submit", handler(this::resetSubmit));
		app.createContext("/app/firmware/upgrade", handler(this::upgrade));
		app.createContext("/app/firmware/download", this::download);
		start(app);
	}

	private void plain(HttpServer http) {
		http.createContext("/app/get_server_https", handler(this::discovery));
		http.createContext("/get_asim_server.json", handler(this::discovery));
		http.createContext("/app/log/collect_result", handler(this::collectResult));
		http.createContext("/app/firmware/download", this::download);
		http.createContext("/", new FileServer(server));
		start(http);
	}

	private void start(HttpServer http) {
		http.start();
		listeners.add(http);
	}

	void stop() {
		for (HttpServer http : listeners) {
			http.stop(0);
		}
		listeners.clear();
	}

	/** Computes a JSON answer from the request's parameters (query and form) and the method. */
	private interface Answer {
		String answer(Map<String, String> params, boolean post) throws Exception;
	}

	private HttpHandler handler(final Answer answer) {
		return new HttpHandler() {
			@Override
			public void handle(HttpExchange ex) {
				try {
					Map<String, String> params = new HashMap<String, String>();
					parse(ex.getRequestURI().getRawQuery(), params);
					boolean post = "POST".equals(ex.getRequestMethod());
					if (post) {
						ByteArrayOutputStream body = new ByteArrayOutputStream();
						ex.getRequestBody().transferTo(body);
						parse(body.toString("UTF-8"), params);
					}
					reply(ex, 200, answer.answer(params, post).getBytes("UTF-8"));
				} catch (Exception e) {
					server.print("app server: " + ex.getRequestURI() + " failed: " + e);
					ex.close();
				}
			}
		};
	}

	private static void parse(String form, Map<String, String> params) throws Exception {
		if (form == null) {
			return;
		}
		for (String pair : form.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
	}

	private static void reply(HttpExchange ex, int status, byte[] body) throws Exception {
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}

	/** A JSON object of the key/value pairs; a value is a string, a number, or raw JSON as a Raw. */
	static String json(Object... kv) {
		StringBuilder sb = new StringBuilder("{");
		for (int i = 0; i < kv.length; i += 2) {
			sb.append(i == 0 ? "" : ",").append('"').append(kv[i]).append("\":");
			Object v = kv[i + 1];
			if (v instanceof Number || v instanceof Raw) {
				sb.append(v);
			} else {
				sb.append('"').append(String.valueOf(v).replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
			}
		}
		return sb.append('}').toString();
	}

	static class Raw {
		private final String json;

		Raw(String json) {
			this.json = json;
		}

		@Override
		public String toString() {
			return json;
		}
	}

	private static String result(int code, String description) {
		return json("return_code", code, "description", description);
	}

	private String discovery(Map<String, String> p, boolean post) {
		return json("xmpp_host", ServerStandIn.XMPP_HOST, "xmpp_port", ServerStandIn.XMPP_PORT,
				"xmpp_service_name", ServerStandIn.SERVICE, "app_srv_host", ServerStandIn.APP_HOST,
				"app_srv_port", ServerStandIn.APP_PORT, "svr_url_type", "https://",
				"qiniu_file", ServerStandIn.FILE_HOST + ":" + ServerStandIn.DISCOVERY_PORT);
	}

	/** GET: an SMS code for signing up (username=u…); POST: the sign-up with its request id and code. */
	private String registerUser(Map<String, String> p, boolean post) {
		synchronized (state) {
			if (!post) {
				String name = p.get("username");
				if (name == null || !name.startsWith("u") || name.length() < 2) {
					return json("return_code", 1, "description", "username is invalid", "reqid", "");
				}
				if (state.accounts.containsKey(name)) {
					return json("return_code", 1, "description", "user is already registered", "reqid", "");
				}
				State.SmsRequest req = new State.SmsRequest("signup");
				String reqid = state.newId(false);
				req.username = name;
				req.code = sms(name);
				state.smsRequests.put(reqid, req);
				return json("return_code", 0, "description", "ok", "reqid", reqid);
			}
			String name = p.get("name");
			State.SmsRequest req = state.smsRequests.get(p.get("reqid"));
			if (req == null || !req.purpose.equals("signup") || !req.username.equals(name)) {
				return result(3, "request id is invalid");
			}
			if (state.accounts.containsKey(name)) {
				return result(5, "user is already registered");
			}
			if (!md5(req.code).equals(p.get("passcode"))) {
				return result(2, "sms code is wrong");
			}
			String password = p.get("password");
			if (password == null || password.isEmpty()) {
				return result(4, "password is empty");
			}
			Akeychat.Sex sex = "Female".equals(p.get("sex")) ? Akeychat.Sex.Female : Akeychat.Sex.Male;
			state.accounts.put(name, new State.Account(name, password, p.get("nickname"), sex));
			state.smsRequests.remove(p.get("reqid"));
			server.print("signed up: " + name);
			return result(0, "ok");
		}
	}

	/** GET: a request id for a reset; POST: the user it is for, to whom the SMS code goes. */
	private String resetRequest(Map<String, String> p, boolean post) {
		synchronized (state) {
			if (!post) {
				String reqid = state.newId(false);
				state.smsRequests.put(reqid, new State.SmsRequest("reset"));
				return json("return_code", 0, "reqid", reqid, "codeimage", "", "description", "ok");
			}
			State.SmsRequest req = state.smsRequests.get(p.get("reqid"));
			if (req == null || !req.purpose.equals("reset")) {
				return result(4, "request id is invalid");
			}
			String name = p.get("username");
			if (!state.accounts.containsKey(name)) {
				return result(1, "user is not registered");
			}
			req.username = name;
			req.code = sms(name);
			return result(0, "ok");
		}
	}

	/** POST: the new password, with the request id and the SMS code. */
	private String resetSubmit(Map<String, String> p, boolean post) {
		synchronized (state) {
			State.SmsRequest req = state.smsRequests.get(p.get("reqid"));
			if (req == null || !req.purpose.equals("reset") || req.code == null) {
				return result(4, "request id is invalid");
			}
			if (!req.code.equals(p.get("smscode"))) {
				return result(2, "sms code is wrong");
			}
			String password = p.get("password");
			if (password == null || password.isEmpty()) {
				return result(3, "password is empty");
			}
			state.accounts.get(req.username).password = password;
			state.smsRequests.remove(p.get("reqid"));
			server.print("password reset: " + req.username);
			return result(0, "ok");
		}
	}

	/**
	 * The newer version that the operator offered, if it is newer than current_version: the app's, or with
	 * module mcu the Bluetooth key's firmware (its version, plain HTTP download URL and MD5).
	 */
	private String upgrade(Map<String, String> p, boolean post) {
		synchronized (state) {
			boolean mcu = "mcu".equals(p.get("module"));
			State.Upgrade up = mcu ? state.firmware : state.upgrade;
			String current = p.get("current_version");
			if (up == null || current == null || up.version.compareTo(current) <= 0) {
				return json("result_code", 1, "description", "no newer version");
			}
			if (mcu) {
				String url = "http://" + ServerStandIn.APP_HOST + "/app/firmware/download?module=mcu&version=" + up.version;
				return json("result_code", 0, "description", "newer firmware", "info",
						new Raw(json("version", up.version, "url", url, "md5", up.md5)));
			}
			String url = "https://" + ServerStandIn.APP_HOST + ":" + ServerStandIn.APP_PORT
					+ "/app/firmware/download?version=" + up.version;
			return json("result_code", 0, "info", new Raw(json("firmware_url", url, "version", up.version,
					"moudle", String.valueOf(p.get("module")), "md5", up.md5)));
		}
	}

	private void download(HttpExchange ex) {
		try {
			Map<String, String> params = new HashMap<String, String>();
			parse(ex.getRequestURI().getRawQuery(), params);
			State.Upgrade up;
			synchronized (state) {
				up = "mcu".equals(params.get("module")) ? state.firmware : state.upgrade;
			}
			if (up == null || !up.version.equals(params.get("version"))) {
				reply(ex, 404, new byte[0]);
			} else {
				reply(ex, 200, Files.readAllBytes(new File(up.url).toPath()));
				server.print("downloaded: " + ("mcu".equals(params.get("module")) ? "firmware " : "app version ") + up.version);
			}
		} catch (Exception e) {
			ex.close();
		}
	}

	private String collectResult(Map<String, String> p, boolean post) {
		String id = p.get("collect_id");
		if (id == null) {
			return result(1, "collect_id is missing");
		}
		String status = p.get("status") + (p.containsKey("logurl") ? " " + p.get("logurl") : "");
		synchronized (state) {
			state.collectResults.put(id, status);
		}
		server.print("log collection " + id + ": " + status);
		return result(0, "ok");
	}

	/** Prints the SMS that the real server would have sent to the user's phone; returns the code. */
	private String sms(String name) {
		String code = state.newId(true);
		server.print("SMS to " + name.substring(1) + ": " + code);
		return code;
	}

	private static String md5(String text) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"))) {
				sb.append(String.format("%02x", b));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
