package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.apache.commons.codec.binary.Base64;
import org.json.JSONObject;

/**
 * Stand-in for the remote API server (and the web hosts beside it) that the app talks to. It
 * listens on 127.0.0.1, port 80 (http) and 443 (https, with a self-signed certificate made on the
 * first start). Host names reach it through the hosts file stubs/hosts given to the JVM as
 * -Djdk.net.hosts.file. Requests are routed by path only: API calls go to {@link Api}, web pages
 * and images to {@link Pages}. This class holds the transport: request parsing, the OAuth 1.0a
 * HMAC-SHA1 check the way the client signs (signature host api.bellazo.com) and the replies.
 */
public final class ApiServer {
	/** The host every client signature is computed for. */
	static final String BASE_HOST = "api.bellazo.com";
	/** Key store (and trust store for the app's JVM) holding the self-signed certificate. */
	public static final String KEYSTORE = "target/stubserver/stubserver.p12";
	public static final String KEYSTORE_PASSWORD = "stubserver";

	static final Properties SETTINGS = new Properties();
	/** Chunk uploads still to be cut off unanswered, as a connection that drops (set by tests). */
	public static final AtomicInteger DROP_CHUNKS = new AtomicInteger();
	private static final String RUNNING = "stubserver.running";
	private static volatile Api api;

	private ApiServer() {
	}

	/**
	 * Starts the server in this JVM; later calls do nothing while it runs. The running server is
	 * registered in the system properties, so classes loaded by other class loaders (such as a
	 * Robolectric sandbox) see it too.
	 */
	public static void start() throws IOException {
		synchronized (System.getProperties()) {
			if (System.getProperties().get(RUNNING) instanceof Runnable) {
				return;
			}
			if (System.getProperty("java.awt.headless") == null) {
				System.setProperty("java.awt.headless", "true");
			}
			try (InputStream in = ApiServer.class.getResourceAsStream("server.properties")) {
				SETTINGS.load(in != null ? in : new FileInputStream("stubs/host/stubserver/server.properties"));
			}
			api = new Api();
			InetAddress local = InetAddress.getByName(System.getProperty("stubserver.address", "127.0.0.1"));
			HttpServer plain = HttpServer.create(new InetSocketAddress(local, port("http.port", 80)), 50);
			HttpsServer secure;
			try {
				secure = HttpsServer.create(new InetSocketAddress(local, port("https.port", 443)), 50);
				secure.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
			} catch (IOException e) {
				plain.stop(0);
				throw e;
			}
			for (HttpServer server : new HttpServer[] { plain, secure }) {
				server.createContext("/", ApiServer::handle);
				server.setExecutor(Executors.newCachedThreadPool(r -> {
					Thread t = new Thread(r, "stubserver");
					t.setDaemon(true);
					return t;
				}));
				server.start();
			}
			Runnable stopper = () -> {
				plain.stop(0);
				secure.stop(0);
				api = null;
			};
			System.getProperties().put(RUNNING, stopper);
		}
	}

	/** Stops the server (whichever class loader started it) and drops everything it stored. */
	public static void stop() {
		synchronized (System.getProperties()) {
			Object stopper = System.getProperties().remove(RUNNING);
			if (stopper instanceof Runnable) {
				((Runnable) stopper).run();
			}
		}
	}

	public static void main(String[] args) throws Exception {
		start();
		System.out.println("API stand-in listening on 127.0.0.1:" + port("http.port", 80) + " and :"
				+ port("https.port", 443) + "; press Ctrl-C to stop");
		Thread.currentThread().join();
	}

	private static int port(String key, int def) {
		return Integer.parseInt(System.getProperty("stubserver." + key, String.valueOf(def)));
	}

	/** Loads the key store, making it with keytool first when it doesn't exist yet. */
	private static SSLContext sslContext() throws IOException {
		File store = new File(KEYSTORE);
		initJdkTls();
		try {
			if (!store.exists()) {
				store.getParentFile().mkdirs();
				StringBuilder san = new StringBuilder("SAN=");
				for (String name : SETTINGS.getProperty("tls.names").split(",")) {
					san.append(san.length() > 4 ? "," : "").append("dns:").append(name.trim());
				}
				Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
						"-alias", "stubserver", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
						"-dname", "CN=api.bellazo.com", "-ext", san.toString(), "-storetype", "PKCS12",
						"-keystore", store.getPath(), "-storepass", KEYSTORE_PASSWORD, "-keypass", KEYSTORE_PASSWORD)
						.inheritIO().start();
				if (p.waitFor() != 0) {
					throw new IOException("keytool failed");
				}
			}
			KeyStore ks = KeyStore.getInstance("PKCS12", "SUN");
			try (InputStream in = new FileInputStream(store)) {
				ks.load(in, KEYSTORE_PASSWORD.toCharArray());
			}
			KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
			kmf.init(ks, KEYSTORE_PASSWORD.toCharArray());
			// The JDK provider, also inside a Robolectric sandbox whose first provider is Conscrypt.
			SSLContext ctx = SSLContext.getInstance("TLS", "SunJSSE");
			ctx.init(kmf.getKeyManagers(), null, null);
			return ctx;
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException("TLS setup failed", e);
		}
	}

	/**
	 * A Robolectric sandbox puts Conscrypt first among the security providers, and the JDK's TLS
	 * code then fails to set up its table of EC groups. That table is set up here, once, while
	 * only the JDK's own providers are installed.
	 */
	private static void initJdkTls() {
		Provider[] all = Security.getProviders();
		Map<Integer, Provider> moved = new java.util.TreeMap<>();
		for (int i = 0; i < all.length; i++) {
			if (!all[i].getClass().getModule().isNamed()) {
				moved.put(i + 1, all[i]);
				Security.removeProvider(all[i].getName());
			}
		}
		try {
			Class.forName("sun.security.ssl.NamedGroup", true, null);
		} catch (ClassNotFoundException e) {
			// another JDK: nothing to set up
		} finally {
			for (Map.Entry<Integer, Provider> e : moved.entrySet()) {
				Security.insertProviderAt(e.getValue(), e.getKey());
			}
		}
	}

	private static void handle(HttpExchange ex) throws IOException {
		Api current = api;
		try {
			if (ex.getRequestURI().getPath().endsWith("/uploadChunk") && DROP_CHUNKS.getAndUpdate(n -> Math.max(0, n - 1)) > 0) {
				readAll(ex.getRequestBody());
				return; // closed with no answer, as a connection that drops
			}
			Req req = new Req(ex);
			Reply reply = current == null ? null : current.handle(req);
			if (reply == null) {
				reply = Pages.handle(current, req);
			}
			reply.send(ex);
		} catch (Exception e) {
			Reply.error(500, 0, "server error: " + e).send(ex);
		} finally {
			ex.close();
		}
	}

	// ---------------------------------------------------------------------------------------
	/** One parsed request. Parameter names are trimmed (the site login URL puts spaces before them). */
	static final class Req {
		final HttpExchange ex;
		final String method;
		/** Raw (still percent-encoded) path. */
		final String rawPath;
		/** Decoded path segments without empty ones. */
		final String[] seg;
		final Map<String, String> params = new LinkedHashMap<>();
		/** Every query and form pair in arrival order, for the signature. */
		final List<String[]> pairs = new ArrayList<>();
		final Map<String, String> oauth = new LinkedHashMap<>();
		byte[] file;
		String fileName;

		Req(HttpExchange ex) throws IOException {
			this.ex = ex;
			method = ex.getRequestMethod().toUpperCase();
			rawPath = ex.getRequestURI().getRawPath();
			List<String> s = new ArrayList<>();
			for (String part : rawPath.split("/")) {
				if (!part.isEmpty()) {
					s.add(decode(part));
				}
			}
			seg = s.toArray(new String[0]);
			parseForm(ex.getRequestURI().getRawQuery());
			byte[] body = readAll(ex.getRequestBody());
			String type = ex.getRequestHeaders().getFirst("Content-Type");
			if (type != null && type.startsWith("multipart/form-data")) {
				parseMultipart(body, type.substring(type.indexOf("boundary=") + 9).split(";")[0].replace("\"", ""));
			} else if (body.length > 0 && (type == null || type.startsWith("application/x-www-form-urlencoded"))) {
				parseForm(new String(body, StandardCharsets.UTF_8));
			}
			String auth = ex.getRequestHeaders().getFirst("Authorization");
			if (auth != null && auth.startsWith("OAuth ")) {
				for (String item : auth.substring(6).split(",")) {
					int eq = item.indexOf('=');
					if (eq > 0) {
						oauth.put(pdecode(item.substring(0, eq).trim()),
								pdecode(item.substring(eq + 1).trim().replace("\"", "")));
					}
				}
			}
			for (String[] pair : pairs) {
				if (pair[0].startsWith("oauth_") && !oauth.containsKey(pair[0])) {
					oauth.put(pair[0], pair[1]);
				}
			}
		}

		String get(String name) {
			return params.get(name);
		}

		String get(String name, String def) {
			String v = params.get(name);
			return v == null || v.isEmpty() ? def : v;
		}

		int getInt(String name, int def) {
			try {
				return Integer.parseInt(params.get(name).trim());
			} catch (RuntimeException e) {
				return def;
			}
		}

		boolean isSecure() {
			return ex instanceof com.sun.net.httpserver.HttpsExchange;
		}

		private void add(String name, String value) {
			name = name.trim();
			pairs.add(new String[] { name, value });
			params.put(name, value);
		}

		private void parseForm(String form) {
			if (form == null || form.isEmpty()) {
				return;
			}
			for (String item : form.split("&")) {
				if (item.isEmpty()) {
					continue;
				}
				int eq = item.indexOf('=');
				add(decode(eq < 0 ? item : item.substring(0, eq)), eq < 0 ? "" : decode(item.substring(eq + 1)));
			}
		}

		/** Text parts become parameters; the part with a file name is the upload. */
		private void parseMultipart(byte[] body, String boundary) {
			byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
			int pos = indexOf(body, delim, 0);
			while (pos >= 0) {
				int start = pos + delim.length;
				if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
					break;
				}
				int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
				int next = indexOf(body, ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1), headerEnd);
				if (headerEnd < 0 || next < 0) {
					break;
				}
				String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
				byte[] content = java.util.Arrays.copyOfRange(body, headerEnd + 4, next);
				String name = headerValue(headers, "name");
				String filename = headerValue(headers, "filename");
				if (filename != null) {
					file = content;
					fileName = filename;
				} else if (name != null) {
					add(name, new String(content, StandardCharsets.UTF_8));
				}
				pos = next + 2;
			}
		}

		private static String headerValue(String headers, String key) {
			java.util.regex.Matcher m = java.util.regex.Pattern.compile("[; ]" + key + "=\"([^\"]*)\"").matcher(headers);
			return m.find() ? m.group(1) : null;
		}

		private static int indexOf(byte[] data, byte[] what, int from) {
			outer: for (int i = Math.max(from, 0); i <= data.length - what.length; i++) {
				for (int j = 0; j < what.length; j++) {
					if (data[i + j] != what[j]) {
						continue outer;
					}
				}
				return i;
			}
			return -1;
		}

		/**
		 * Checks the HMAC-SHA1 signature over the request as the client signed it: host
		 * api.bellazo.com, the port of the Host header when not the default one, the raw path,
		 * and every query/form pair plus the oauth values.
		 */
		boolean signatureValid(String consumerSecret, String tokenSecret) {
			String given = oauth.get("oauth_signature");
			if (given == null) {
				return false;
			}
			String scheme = isSecure() ? "https" : "http";
			String host = ex.getRequestHeaders().getFirst("Host");
			String port = host != null && host.lastIndexOf(':') > host.lastIndexOf(']') ? host.substring(host.lastIndexOf(':') + 1) : "";
			if (port.equals(isSecure() ? "443" : "80")) {
				port = "";
			}
			TreeSet<String> normalized = new TreeSet<>();
			for (String[] pair : pairs) {
				if (!pair[0].equals("oauth_signature")) {
					normalized.add(encode(pair[0]) + "=" + encode(pair[1]));
				}
			}
			for (Map.Entry<String, String> e : oauth.entrySet()) {
				if (!e.getKey().equals("oauth_signature") && !e.getKey().equals("realm")) {
					normalized.add(encode(e.getKey()) + "=" + encode(e.getValue()));
				}
			}
			String params = String.join("&", normalized);
			String key = encode(consumerSecret) + "&" + encode(tokenSecret == null ? "" : tokenSecret);
			for (String p : port.isEmpty() ? new String[] { "" } : new String[] { ":" + port, "" }) {
				String base = method + "&" + encode(scheme + "://" + BASE_HOST + p + rawPath) + "&" + encode(params);
				if (hmac(key, base).equals(given)) {
					return true;
				}
			}
			return false;
		}
	}

	static String hmac(String key, String text) {
		try {
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
			return new String(Base64.encodeBase64(mac.doFinal(text.getBytes(StandardCharsets.UTF_8))), StandardCharsets.US_ASCII);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** OAuth percent-encoding (RFC 3986), as signpost does it. */
	static String encode(String s) {
		try {
			return URLEncoder.encode(s, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Form decoding: '+' is a space. */
	static String decode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (IOException | IllegalArgumentException e) {
			return s;
		}
	}

	private static String pdecode(String s) {
		return decode(s.replace("+", "%2B"));
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[16384];
		for (int n; (n = in.read(buf)) > 0;) {
			out.write(buf, 0, n);
		}
		return out.toByteArray();
	}

	// ---------------------------------------------------------------------------------------
	/** A reply: status, content type, body and optional redirect. */
	static final class Reply {
		final int status;
		final String type;
		final byte[] body;
		String location;
		String cookie;

		Reply(int status, String type, byte[] body) {
			this.status = status;
			this.type = type;
			this.body = body;
		}

		/** The OK envelope; a null content leaves the "content" key out (clients test for null). */
		static Reply ok(Object content) {
			JSONObject json = new JSONObject();
			try {
				json.put("status", "OK");
				if (content != null) {
					json.put("content", content);
				}
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
			return json(200, json.toString());
		}

		static Reply error(int status, int code, String message) {
			return error(status, code, message, null);
		}

		static Reply error(int status, int code, String message, JSONObject extras) {
			JSONObject json = new JSONObject();
			try {
				json.put("status", "Exception");
				json.put("code", code);
				json.put("message", message);
				if (extras != null) {
					json.put("extras", extras);
				}
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
			return json(status, json.toString());
		}

		static Reply json(int status, String text) {
			return new Reply(status, "application/json; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
		}

		static Reply form(Map<String, String> values) {
			StringBuilder sb = new StringBuilder();
			for (Map.Entry<String, String> e : values.entrySet()) {
				sb.append(sb.length() > 0 ? "&" : "").append(encode(e.getKey())).append('=').append(encode(e.getValue()));
			}
			return new Reply(200, "application/x-www-form-urlencoded; charset=utf-8", sb.toString().getBytes(StandardCharsets.UTF_8));
		}

		static Reply html(int status, String html) {
			return new Reply(status, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
		}

		static Reply redirect(String location) {
			Reply r = new Reply(302, "text/plain", new byte[0]);
			r.location = location;
			return r;
		}

		void send(HttpExchange ex) throws IOException {
			ex.getResponseHeaders().set("Content-Type", type);
			if (location != null) {
				ex.getResponseHeaders().set("Location", location);
			}
			if (cookie != null) {
				ex.getResponseHeaders().add("Set-Cookie", cookie);
			}
			boolean head = ex.getRequestMethod().equalsIgnoreCase("HEAD");
			ex.sendResponseHeaders(status, head || body.length == 0 ? -1 : body.length);
			if (!head && body.length > 0) {
				try (OutputStream out = ex.getResponseBody()) {
					out.write(body);
				}
			}
		}
	}
}
