/*
 * Server stand-in: the file storage that the app's qiniu client uploads to and its downloads read from. The
 * uploadtoken IQ gives a token that carries the app's upload policy (scope, returnBody) with a deadline, signed
 * with the stand-in's key. A form upload (POST, multipart: token, key, file) to the upload host (port 80) with a
 * valid token keeps the file under its key (a different file under a key already taken is refused) and answers
 * the policy's returnBody, its variables filled in: key, etag (Qiniu's hash), fsize, mimeType and, for an image,
 * imageInfo.width and height. GET /KEY on the file host that discovery names (qiniu_file) returns the file.
 */
package server;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import com.asim.protobuf.Akeychat;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

class FileServer implements HttpHandler {
	private static final byte[] KEY = new SecureRandom().generateSeed(20);
	/** Qiniu's etag is computed over blocks of 4 MB. */
	private static final int BLOCK = 4 << 20;

	private final ServerStandIn server;

	FileServer(ServerStandIn server) {
		this.server = server;
	}

	static void register(XmppServer xmpp) {
		xmpp.handle("uploadtoken", AppIqs.NS + "uploadtoken", FileServer::token);
	}

	/** A token for the request's policy, valid for its duration (seconds). */
	private static String token(Session s, Element iq, Element child) throws Exception {
		Akeychat.GetUploadTokeRequest req = Akeychat.GetUploadTokeRequest.parseFrom(AppIqs.req(child));
		JSONObject policy = JSON.parseObject(req.getPolicy());
		if (policy == null || policy.getString("scope") == null) {
			throw new XmppServer.StanzaError("modify", "not-acceptable", 406);
		}
		policy.put("deadline", System.currentTimeMillis() / 1000 + req.getDuration());
		String encoded = Base64.getUrlEncoder().encodeToString(policy.toJSONString().getBytes(StandardCharsets.UTF_8));
		return AppIqs.result(child, Akeychat.GetUploadToketResponse.newBuilder().setToken("stand-in:" + sign(encoded) + ":" + encoded).build());
	}

	private static String sign(String data) throws Exception {
		Mac mac = Mac.getInstance("HmacSHA1");
		mac.init(new SecretKeySpec(KEY, "HmacSHA1"));
		return Base64.getUrlEncoder().encodeToString(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
	}

	@Override
	public void handle(HttpExchange ex) {
		try {
			if ("POST".equals(ex.getRequestMethod())) {
				upload(ex);
				return;
			}
			Object[] file;
			synchronized (server.state) {
				file = server.state.files.get(ex.getRequestURI().getPath().substring(1));
			}
			if (file == null) {
				reply(ex, 404, "text/plain", new byte[0]);
			} else {
				reply(ex, 200, (String) file[0], (byte[]) file[1]);
			}
		} catch (Exception e) {
			server.print("file server: " + ex.getRequestURI() + " failed: " + e);
			ex.close();
		}
	}

	private void upload(HttpExchange ex) throws Exception {
		Map<String, byte[]> parts = new HashMap<String, byte[]>();
		Map<String, String> types = new HashMap<String, String>();
		multipart(ex, parts, types);
		String token = parts.containsKey("token") ? new String(parts.get("token"), StandardCharsets.UTF_8) : "";
		String[] t = token.split(":");
		JSONObject policy = t.length == 3 && sign(t[2]).equals(t[1])
				? JSON.parseObject(new String(Base64.getUrlDecoder().decode(t[2]), StandardCharsets.UTF_8)) : null;
		byte[] data = parts.get("file");
		if (policy == null || policy.getLongValue("deadline") < System.currentTimeMillis() / 1000) {
			error(ex, 401, policy == null ? "bad token" : "expired token");
			return;
		}
		if (data == null) {
			error(ex, 400, "file not specified");
			return;
		}
		String etag = etag(data);
		String key = parts.containsKey("key") ? new String(parts.get("key"), StandardCharsets.UTF_8) : etag;
		String type = types.getOrDefault("file", "application/octet-stream");
		synchronized (server.state) {
			Object[] old = server.state.files.get(key);
			if (old != null && !Arrays.equals((byte[]) old[1], data)) {
				error(ex, 614, "file exists");
				return;
			}
			server.state.files.put(key, new Object[] { type, data });
		}
		server.print("file stored: " + key + " (" + type + ", " + data.length + " bytes)");
		BufferedImage image = ImageIO.read(new ByteArrayInputStream(data));
		Map<String, Object> vars = new HashMap<String, Object>();
		vars.put("key", key);
		vars.put("etag", etag);
		vars.put("fsize", data.length);
		vars.put("mimeType", type);
		vars.put("imageInfo.width", image == null ? null : image.getWidth());
		vars.put("imageInfo.height", image == null ? null : image.getHeight());
		String returnBody = policy.getString("returnBody");
		StringBuffer body = new StringBuffer();
		Matcher m = Pattern.compile("\\$\\(([\\w.]+)\\)").matcher(returnBody == null ? "{\"key\":$(key),\"hash\":$(etag)}" : returnBody);
		while (m.find()) {
			m.appendReplacement(body, Matcher.quoteReplacement(JSON.toJSONString(vars.get(m.group(1)))));
		}
		m.appendTail(body);
		reply(ex, 200, "application/json", body.toString().getBytes(StandardCharsets.UTF_8));
	}

	/** The parts of a multipart/form-data body by name, and the content type of each that gives one. */
	private static void multipart(HttpExchange ex, Map<String, byte[]> parts, Map<String, String> types) throws Exception {
		String contentType = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
		String delimiter = "\r\n--" + contentType.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write("\r\n".getBytes(StandardCharsets.ISO_8859_1));
		ex.getRequestBody().transferTo(out);
		byte[] body = out.toByteArray();
		String text = new String(body, StandardCharsets.ISO_8859_1);
		int at = text.indexOf(delimiter);
		while (at >= 0 && !text.startsWith("--", at + delimiter.length())) {
			int head = at + delimiter.length() + 2;
			int content = text.indexOf("\r\n\r\n", head) + 4;
			int next = text.indexOf(delimiter, content);
			String headers = text.substring(head, content);
			Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
			Matcher type = Pattern.compile("(?i)Content-Type: *(\\S+)").matcher(headers);
			if (name.find() && next > 0) {
				parts.put(name.group(1), Arrays.copyOfRange(body, content, next));
				if (type.find()) {
					types.put(name.group(1), type.group(1));
				}
			}
			at = next;
		}
	}

	/** Qiniu's etag: the SHA-1 of a file of one block, else of its blocks' SHA-1s, after a byte that tells which. */
	static String etag(byte[] data) throws Exception {
		MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
		byte[] digest;
		if (data.length <= BLOCK) {
			digest = sha1.digest(data);
		} else {
			for (int i = 0; i < data.length; i += BLOCK) {
				sha1.update(MessageDigest.getInstance("SHA-1").digest(Arrays.copyOfRange(data, i, Math.min(i + BLOCK, data.length))));
			}
			digest = sha1.digest();
		}
		byte[] tagged = new byte[digest.length + 1];
		tagged[0] = (byte) (data.length <= BLOCK ? 0x16 : 0x96);
		System.arraycopy(digest, 0, tagged, 1, digest.length);
		return Base64.getUrlEncoder().encodeToString(tagged);
	}

	private static void error(HttpExchange ex, int status, String error) throws Exception {
		reply(ex, status, "application/json", AppServer.json("error", error).getBytes(StandardCharsets.UTF_8));
	}

	private static void reply(HttpExchange ex, int status, String type, byte[] body) throws Exception {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		ex.getResponseBody().write(body);
		ex.getResponseBody().close();
	}
}
