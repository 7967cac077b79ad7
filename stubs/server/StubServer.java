// Stand-in for the app's backend servers on this machine: the HTTP API host, the charge (SIM recharge) host,
// the file host, the JPush server side (a push queue per alias) and the watches themselves, which are fed
// from a seed file and from the stub/ requests. State is in memory; every API answer is HTTP 200 with the
// envelope {"code":"1"|error code,"message":..,"object":..}; a missing file under stub/files/ answers 404.
package server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public class StubServer implements HttpHandler {

	static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
	private final List<HttpServer> servers = new ArrayList<>();
	final Routes api = new Routes(this);

	/** Starts the server on apiPort (0 = any free port) and, when it differs, on chargePort too. */
	public static StubServer start(int apiPort, int chargePort) {
		StubServer s = new StubServer();
		s.listen(apiPort);
		if (chargePort > 0 && chargePort != apiPort) {
			s.listen(chargePort);
		}
		return s;
	}

	/** Ports: the first two numeric args (default 8080 and 8083); any other arg is the seed file. */
	public static void main(String[] args) {
		int[] ports = {8080, 8083};
		int n = 0;
		String seed = "stubs/server/seed.json";
		for (String a : args) {
			if (a.matches("\\d+") && n < 2) {
				ports[n++] = Integer.parseInt(a);
			} else {
				seed = a;
			}
		}
		StubServer s = start(ports[0], ports[1]);
		s.load(seed);
		System.out.println("[stub] listening on " + ports[0] + " and " + ports[1] + ", seed " + seed);
	}

	public void stop() {
		for (HttpServer h : servers) {
			h.stop(0);
		}
	}

	/** Listens again on the ports that stop() closed; the state is kept, as after a network outage. */
	public void restart() {
		List<HttpServer> old = new ArrayList<>(servers);
		servers.clear();
		for (HttpServer h : old) {
			listen(h.getAddress().getPort());
		}
	}

	/** The API port actually bound. */
	public int port() {
		return servers.get(0).getAddress().getPort();
	}

	String base() {
		return "http://localhost:" + port() + "/";
	}

	private void listen(int port) {
		try {
			HttpServer h = HttpServer.create(new InetSocketAddress(port), 0);
			h.createContext("/", this);
			h.start();
			servers.add(h);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * Runs a seed file: {"requests":[{"path":..,"as":<account>,"holder":<imei>,"params":{..}}]}. Each
	 * request goes through the same routes as over HTTP; "as" acts as that member, "holder" adds the
	 * holderId of that watch. Pushes made while seeding are dropped.
	 */
	public synchronized void load(String file) {
		try {
			JsonObject root = JsonParser.parseString(Files.readString(Paths.get(file))).getAsJsonObject();
			for (JsonElement e : root.getAsJsonArray("requests")) {
				JsonObject o = e.getAsJsonObject();
				Req r = new Req(o.get("path").getAsString());
				if (o.has("params")) {
					for (Map.Entry<String, JsonElement> p : o.getAsJsonObject("params").entrySet()) {
						r.p.put(p.getKey(), p.getValue().getAsString());
					}
				}
				if (o.has("as")) {
					r.me = api.members.get(Routes.acct(o.get("as").getAsString()));
				}
				if (o.has("holder")) {
					r.p.put("holderId", String.valueOf(api.byImei(o.get("holder").getAsString()).id));
				}
				api.dispatch(r);
			}
			api.pushes.clear();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		try (ex) {
			URI u = ex.getRequestURI(); // a path that starts with "//" parses as an authority
			String path = (u.getScheme() == null && u.getRawAuthority() != null ? "/" + u.getRawAuthority() : "") + u.getRawPath();
			Req r = new Req(path.replaceAll("/{2,}", "/").replaceFirst("^/", ""));
			form(u.getRawQuery(), r.p);
			byte[] body = ex.getRequestBody().readAllBytes();
			String type = ex.getRequestHeaders().getFirst("Content-Type");
			if (type != null && type.startsWith("multipart/form-data")) {
				multipart(body, type.replaceFirst(".*boundary=\"?([^\";]+)\"?.*", "$1"), r);
			} else {
				form(new String(body, UTF_8), r.p);
			}
			String auth = ex.getRequestHeaders().getFirst("Authorization");
			System.out.println("[stub] " + ex.getRequestMethod() + " " + r.path + " " + r.p
					+ (r.file != null ? " +file " + r.fileName : ""));
			if (r.path.startsWith("stub/files/")) {
				byte[] b;
				synchronized (this) {
					b = api.files.get(r.path.substring(11));
				}
				String ct = URLConnection.guessContentTypeFromName(r.path);
				send(ex, b != null ? 200 : 404, ct != null ? ct : "application/octet-stream", b != null ? b : new byte[0]);
				return;
			}
			if (r.path.equals("about/gotoPage")) {
				send(ex, "text/html; charset=utf-8", api.page(r).getBytes(UTF_8));
				return;
			}
			String out;
			synchronized (this) {
				if (auth != null && auth.startsWith("Bearer ")) {
					r.me = api.tokens.get(auth.substring(7).trim());
				}
				out = r.path.equals("stub/upload") ? GSON.toJson(Map.of("file", api.store(r)))
						: answer(r);
			}
			send(ex, "application/json; charset=utf-8", out.getBytes(UTF_8));
		} catch (RuntimeException e) {
			e.printStackTrace();
			send(ex, "application/json; charset=utf-8", envelope("10000", e.toString(), null).getBytes(UTF_8));
		}
	}

	private String answer(Req r) {
		try {
			return envelope("1", "ok", api.dispatch(r));
		} catch (Fail f) {
			return envelope(f.code, f.getMessage(), null);
		}
	}

	static String envelope(String code, String message, Object object) {
		Map<String, Object> m = new LinkedHashMap<>();
		m.put("code", code);
		m.put("message", message);
		m.put("object", object);
		return GSON.toJson(m);
	}

	private static void send(HttpExchange ex, String type, byte[] b) throws IOException {
		send(ex, 200, type, b);
	}

	private static void send(HttpExchange ex, int status, String type, byte[] b) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, b.length == 0 ? -1 : b.length);
		if (b.length > 0) {
			try (OutputStream o = ex.getResponseBody()) {
				o.write(b);
			}
		}
	}

	static void form(String s, Map<String, String> into) {
		if (s == null || s.isEmpty()) {
			return;
		}
		for (String pair : s.split("&")) {
			int i = pair.indexOf('=');
			if (!pair.isEmpty()) {
				into.put(URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), UTF_8),
						i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), UTF_8));
			}
		}
	}

	/** Reads the string parts into the params and the part with a filename into r.file. */
	static void multipart(byte[] body, String boundary, Req r) {
		String text = new String(body, ISO_8859_1), d = "--" + boundary;
		int pos = text.indexOf(d);
		while (pos >= 0 && !text.startsWith("--", pos + d.length())) {
			int start = text.indexOf("\r\n", pos) + 2, end = text.indexOf("\r\n" + d, start);
			if (start < 2 || end < 0) {
				break;
			}
			String part = text.substring(start, end);
			int h = part.indexOf("\r\n\r\n");
			String head = part.substring(0, Math.max(h, 0)), data = h < 0 ? "" : part.substring(h + 4);
			String name = attr(head, "name"), fileName = attr(head, "filename");
			if (fileName != null) {
				r.fileName = fileName;
				r.file = data.getBytes(ISO_8859_1);
			} else if (name != null) {
				r.p.put(name, new String(data.getBytes(ISO_8859_1), UTF_8));
			}
			pos = end + 2;
		}
	}

	private static String attr(String head, String key) {
		Matcher m = Pattern.compile("[; ]" + key + "=\"([^\"]*)\"").matcher(head);
		return m.find() ? m.group(1) : null;
	}

	/** An answer other than success: sent as the envelope's code and message. */
	static final class Fail extends RuntimeException {
		final String code;

		Fail(String code, String message) {
			super(message);
			this.code = code;
		}
	}

	/** One request: path without leading slash, decoded params, the uploaded file, the caller. */
	static final class Req {
		final String path;
		final Map<String, String> p = new LinkedHashMap<>();
		byte[] file;
		String fileName;
		Model.Member me;

		Req(String path) {
			this.path = path;
		}

		String s(String k) {
			String v = p.get(k);
			if (v == null) {
				throw new Fail("10001", "missing parameter " + k);
			}
			return v;
		}

		String s(String k, String def) {
			String v = p.get(k);
			return v == null || v.isEmpty() || v.equals("null") ? def : v;
		}

		long l(String k) {
			return Long.parseLong(s(k).trim());
		}

		int i(String k) {
			return Integer.parseInt(s(k).trim());
		}

		int i(String k, int def) {
			String v = s(k, null);
			return v == null ? def : Integer.parseInt(v.trim());
		}

		double d(String k) {
			return Double.parseDouble(s(k).trim());
		}

		boolean b(String k, boolean def) {
			String v = s(k, null);
			return v == null ? def : v.equals("true") || v.equals("on") || v.equals("1");
		}
	}
}
