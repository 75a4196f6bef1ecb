package com.syrodex.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Stands in for the app's backend (the PHP server at http://203.0.113.10/index.php?m=home&c=CTRL&a=ACTION,
 * which can't be had): every action the app posts, answered from in-memory state seeded by
 * seed.txt, with uploads kept and served back under /Uploads/. It routes by the query's c and a,
 * whatever the host, so the app reaches it through the JVM's proxy setting
 * (http.proxyHost=127.0.0.1, http.proxyPort=its port). Runs alone with: StubServer [port].
 */
public class StubServer {

	/** One action: answers a request with a JSONObject (sent as JSON), a Page or bytes. */
	public interface Action {
		Object handle(Req req) throws Exception;
	}

	/** An HTML page, for the app's WebViews. */
	public static class Page {
		final String html;

		public Page(String html) {
			this.html = html;
		}
	}

	/** A request: its controller and action, its fields and its uploaded files (name to bytes). */
	public static class Req {
		public String c, a, method;
		public final Map<String, String> params = new LinkedHashMap<String, String>();
		public final Map<String, Upload> files = new LinkedHashMap<String, Upload>();

		/** A field's value; missing, "" and "null" are all null. */
		public String param(String name) {
			String v = params.get(name);
			return v == null || v.isEmpty() || v.equals("null") ? null : v;
		}

		public int intParam(String name, int dflt) {
			try {
				return Integer.parseInt(param(name).trim());
			} catch (Exception e) {
				return dflt;
			}
		}
	}

	public static class Upload {
		public final String filename;
		public final byte[] bytes;

		Upload(String filename, byte[] bytes) {
			this.filename = filename;
			this.bytes = bytes;
		}
	}

	public final StubState state;
	private final HttpServer server;
	private final Map<String, Action> actions = new HashMap<String, Action>();

	public StubServer(int port) throws Exception {
		state = new StubState();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::serve);
		LoginActions.register(this);
		TaskActions.register(this);
		AccountActions.register(this);
		SettingActions.register(this);
		MoneyActions.register(this);
		MsgActions.register(this);
		AppealActions.register(this);
		OrderActions.register(this);
		HomeActions.register(this);
	}

	public static void main(String[] args) throws Exception {
		StubServer stub = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("stub listening on 127.0.0.1:" + stub.port());
	}

	public static StubServer start(int port) throws Exception {
		StubServer stub = new StubServer(port);
		stub.server.start();
		return stub;
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	public void on(String c, String a, Action action) {
		actions.put(c + "/" + a, action);
	}

	public static JSONObject ok(String message, Object data) throws Exception {
		return new JSONObject().put("code", 0).put("message", message).put("data", data);
	}

	public static JSONObject fail(String message) throws Exception {
		return new JSONObject().put("code", -1).put("message", message).put("data", new JSONObject());
	}

	private void serve(HttpExchange ex) {
		try {
			String path = ex.getRequestURI().getPath();
			if (path.startsWith("/Uploads/")) {
				File file = state.uploaded(path.substring(1));
				if (file == null) {
					send(ex, 404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
				} else {
					send(ex, 200, contentType(file.getName()), Files.readAllBytes(file.toPath()));
				}
				return;
			}
			Req req = new Req();
			req.method = ex.getRequestMethod();
			parseUrlencoded(ex.getRequestURI().getRawQuery(), req.params);
			req.c = req.params.get("c");
			req.a = req.params.get("a");
			readBody(ex, req);
			Action action = actions.get(req.c + "/" + req.a);
			Object out;
			if (action == null) {
				out = new JSONObject().put("code", -1).put("message", "unknown action").put("data", new JSONObject());
			} else {
				synchronized (state) {
					out = action.handle(req);
				}
			}
			if (out instanceof Page) {
				send(ex, 200, "text/html; charset=utf-8", ((Page) out).html.getBytes(StandardCharsets.UTF_8));
			} else if (out instanceof byte[]) {
				send(ex, 200, "application/vnd.android.package-archive", (byte[]) out);
			} else {
				send(ex, 200, "application/json; charset=utf-8", out.toString().getBytes(StandardCharsets.UTF_8));
			}
		} catch (Exception e) {
			e.printStackTrace();
			try {
				send(ex, 500, "application/json; charset=utf-8",
						fail(String.valueOf(e)).toString().getBytes(StandardCharsets.UTF_8));
			} catch (Exception ignored) {
				ex.close();
			}
		}
	}

	private static String contentType(String name) {
		String n = name.toLowerCase();
		if (n.endsWith(".png")) return "image/png";
		if (n.endsWith(".jpg") || n.endsWith(".jpeg")) return "image/jpeg";
		if (n.endsWith(".apk")) return "application/vnd.android.package-archive";
		return "application/octet-stream";
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws Exception {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}

	private static void readBody(HttpExchange ex, Req req) throws Exception {
		InputStream in = ex.getRequestBody();
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		in.transferTo(buf);
		byte[] body = buf.toByteArray();
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		if (type != null && type.startsWith("multipart/form-data")) {
			String boundary = type.substring(type.indexOf("boundary=") + 9).replace("\"", "");
			parseMultipart(body, boundary, req);
		} else {
			parseUrlencoded(new String(body, StandardCharsets.UTF_8), req.params);
		}
	}

	private static void parseUrlencoded(String text, Map<String, String> into) throws Exception {
		if (text == null || text.isEmpty()) {
			return;
		}
		for (String pair : text.split("&")) {
			int eq = pair.indexOf('=');
			String k = eq < 0 ? pair : pair.substring(0, eq);
			String v = eq < 0 ? "" : pair.substring(eq + 1);
			into.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
		}
	}

	/** Splits a multipart body at its boundary into text fields and files. */
	private static void parseMultipart(byte[] body, String boundary, Req req) {
		byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		int pos = indexOf(body, delim, 0);
		while (pos >= 0) {
			int start = pos + delim.length;
			if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
				break;
			}
			start += 2; // CRLF after the boundary
			int next = indexOf(body, delim, start);
			if (next < 0) {
				break;
			}
			int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
			int dataEnd = next - 2; // CRLF before the next boundary
			byte[] data = java.util.Arrays.copyOfRange(body, headEnd + 4, Math.max(headEnd + 4, dataEnd));
			String name = headerValue(head, "name");
			String filename = headerValue(head, "filename");
			if (name != null) {
				if (filename != null) {
					req.files.put(name, new Upload(filename, data));
				} else {
					req.params.put(name, new String(data, StandardCharsets.UTF_8));
				}
			}
			pos = next;
		}
	}

	private static String headerValue(String head, String key) {
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("[; ]" + key + "=\"([^\"]*)\"").matcher(head);
		return m.find() ? m.group(1) : null;
	}

	private static int indexOf(byte[] hay, byte[] needle, int from) {
		outer:
		for (int i = from; i <= hay.length - needle.length; i++) {
			for (int j = 0; j < needle.length; j++) {
				if (hay[i + j] != needle[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}
}
