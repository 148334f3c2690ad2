package stubserver;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.lang.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import stubserver.ApiServer.Reply;
import stubserver.ApiServer.Req;

/**
 * Stand-in for the remote API: the calls of the REST client (login, users, albums, uploads,
 * media, social, search, messages) with the state they build, kept in memory. Every answer comes
 * from what earlier requests stored. Success bodies are {"status":"OK","content":...}; errors are
 * {"code":N,"message":...} with a non-200 status; code 7 means a bad token or signature.
 */
final class Api {
	static final int AUTH = 7, ALBUM_EXISTS = 116, UPLOAD_MAX_SIZE = 501, UPLOAD_UNKNOWN = 511, INCOMPLETE = 304,
			NOT_FOUND = 404, BAD_PARAM = 100, FORBIDDEN = 403;

	final Properties settings = ApiServer.SETTINGS;
	final String consumerKey = settings.getProperty("consumer.key");
	final String consumerSecret = settings.getProperty("consumer.secret");
	final String silo = settings.getProperty("silo", "1");
	final long started = System.currentTimeMillis() / 1000;
	private final SecureRandom random = new SecureRandom();
	private int nextId = 1;

	final Map<String, Account> users = new LinkedHashMap<>();
	final Map<String, Token> requestTokens = new LinkedHashMap<>();
	final Map<String, Token> accessTokens = new LinkedHashMap<>();
	final Map<String, AlbumRec> albums = new LinkedHashMap<>();
	final List<MediaRec> media = new ArrayList<>();
	final Map<String, Chunked> chunked = new LinkedHashMap<>();
	final List<Follow> follows = new ArrayList<>();
	final List<Act> acts = new ArrayList<>();
	final List<JSONObject> shares = new ArrayList<>();
	final List<JSONObject> feedback = new ArrayList<>();
	/** Contest entries: competition id, username, title, media url (Pages). */
	final List<String[]> contest = new ArrayList<>();

	static final class Account {
		String username, password, email, gender, country, zipcode, firstname, lastname, cellphone, offer;
		int birthYear, birthMonth, birthDay;
		long created;
		boolean premium;
		/** Connected share services: service name to the account name there. */
		final Map<String, String> connections = new LinkedHashMap<>();
	}

	static final class Token {
		final String token, secret;
		String username;
		boolean authorized;

		Token(String token, String secret) {
			this.token = token;
			this.secret = secret;
		}
	}

	static final class AlbumRec {
		long id;
		String owner, path, title, privacy = "public";
	}

	static final class MediaRec {
		int id;
		String owner, albumPath, name, title = "", description = "", type = "image";
		long uploaded;
		boolean isPublic = true;
		byte[] data;
		final List<JSONObject> tags = new ArrayList<>();
		final LinkedHashSet<String> likers = new LinkedHashSet<>();
		final List<CommentRec> comments = new ArrayList<>();
	}

	static final class CommentRec {
		long id, date;
		String author, text;
	}

	static final class Chunked {
		String id, owner;
		long total;
		final ByteArrayOutputStream data = new ByteArrayOutputStream();
	}

	static final class Follow {
		int id;
		String follower, owner, type;
		long created;
	}

	/** One action seen: upload, comment, like or follow. */
	static final class Act {
		long time;
		String type, actor, target;
		MediaRec media;
		CommentRec comment;
	}

	static final class Fail extends RuntimeException {
		final transient Reply reply;

		Fail(int status, int code, String message) {
			this(status, code, message, null);
		}

		Fail(int status, int code, String message, JSONObject extras) {
			super(message);
			reply = Reply.error(status, code, message, extras);
		}
	}

	Api() {
		for (String name : settings.stringPropertyNames()) {
			if (name.startsWith("user.")) {
				String[] v = settings.getProperty(name).split(",");
				Account a = new Account();
				a.username = name.substring(5);
				a.password = v[0].trim();
				a.email = v.length > 1 ? v[1].trim() : a.username + "@example.com";
				a.gender = "F";
				a.country = "US";
				a.birthYear = 1990;
				a.birthMonth = 1;
				a.birthDay = 1;
				addAccount(a);
			}
		}
	}

	// ---------------------------------------------------------------------------------------
	/** Answers an API call, or returns null when the path is not an API path. */
	synchronized Reply handle(Req r) {
		if (r.seg.length == 0) {
			return null;
		}
		try {
			switch (r.seg[0]) {
				case "login":
					return login(r);
				case "user":
					return user(r);
				case "album":
					return album(r);
				case "media":
					return media(r);
				case "search":
					return search(r);
				case "mobilemessage":
					return motd(r);
				case "mobilefeedback":
					return sendFeedback(r);
				case "sitelogin":
					return siteLogin(r);
				default:
					return null;
			}
		} catch (Fail f) {
			return f.reply;
		} catch (JSONException e) {
			return Reply.error(500, 0, e.getMessage());
		}
	}

	private static String seg(Req r, int i) {
		return i < r.seg.length ? r.seg[i] : null;
	}

	private static Fail fail(int status, int code, String message) {
		return new Fail(status, code, message);
	}

	/** Checks the consumer, the token (if any) and the signature; returns the token's user. */
	Account auth(Req r, boolean required) {
		if (!consumerKey.equals(r.oauth.get("oauth_consumer_key"))) {
			throw fail(401, AUTH, "Unknown consumer key");
		}
		String token = r.oauth.get("oauth_token");
		Account user = null;
		String secret = "";
		if (token != null && !token.isEmpty()) {
			Token t = accessTokens.get(token);
			if (t == null) {
				throw fail(401, AUTH, "Invalid or expired token");
			}
			user = users.get(key(t.username));
			secret = t.secret;
		} else if (required) {
			throw fail(401, AUTH, "This call needs a user token");
		}
		if (!r.signatureValid(consumerSecret, secret)) {
			throw fail(401, AUTH, "Invalid OAuth signature");
		}
		return user;
	}

	private static String key(String username) {
		return username == null ? null : username.toLowerCase(Locale.US);
	}

	private Account account(String username) {
		Account a = username == null ? null : users.get(key(username));
		if (a == null) {
			throw fail(404, NOT_FOUND, "No such user: " + username);
		}
		return a;
	}

	private String newToken() {
		byte[] b = new byte[16];
		random.nextBytes(b);
		return Hex.encodeHexString(b);
	}

	private static long now() {
		return System.currentTimeMillis() / 1000;
	}

	// ---------------------------------------------------------------------------------------
	// Login and users

	private Reply login(Req r) throws JSONException {
		String step = seg(r, 1);
		if ("request".equals(step)) {
			auth(r, false);
			Token t = new Token(newToken(), newToken());
			requestTokens.put(t.token, t);
			Map<String, String> out = new LinkedHashMap<>();
			out.put("oauth_token", t.token);
			out.put("oauth_token_secret", t.secret);
			out.put("next_step", "http://bellazo.com/login?oauth_token=" + t.token);
			return Reply.form(out);
		}
		if ("access".equals(step)) {
			if (!consumerKey.equals(r.oauth.get("oauth_consumer_key"))) {
				throw fail(401, AUTH, "Unknown consumer key");
			}
			Token rt = requestTokens.get(r.oauth.get("oauth_token"));
			if (rt == null || !r.signatureValid(consumerSecret, rt.secret)) {
				throw fail(401, AUTH, "Invalid request token or signature");
			}
			if (!rt.authorized) {
				throw fail(401, AUTH, "Request token not authorized");
			}
			requestTokens.remove(rt.token);
			Account a = account(rt.username);
			Token at = issue(a);
			Map<String, String> out = new LinkedHashMap<>();
			out.put("username", a.username);
			out.put("subdomain", apiHost());
			out.put("oauth_token", at.token);
			out.put("oauth_token_secret", at.secret);
			out.put("homeurl", albumUrl(a.username));
			return Reply.form(out);
		}
		if ("direct".equals(step)) {
			auth(r, false);
			Account a = users.get(key(seg(r, 2)));
			String given = r.get("password", "");
			boolean ok = a != null && ("true".equals(r.get("hashed")) ? given.equalsIgnoreCase(md5(a.password)) : given.equals(a.password));
			if (!ok) {
				throw fail(401, 10, "Invalid username or password");
			}
			Token at = issue(a);
			return Reply.ok(new JSONObject().put("oauth_token", at.token).put("oauth_token_secret", at.secret)
					.put("subdomain", apiHost()).put("username", a.username));
		}
		return null;
	}

	private Token issue(Account a) {
		Token t = new Token(newToken(), newToken());
		t.username = a.username;
		t.authorized = true;
		accessTokens.put(t.token, t);
		return t;
	}

	/** Authorizes a request token for a user and password (the web login page). */
	synchronized boolean authorizeRequestToken(String token, String username, String password) {
		Token t = requestTokens.get(token);
		Account a = users.get(key(username));
		if (t == null || a == null || !a.password.equals(password)) {
			return false;
		}
		t.username = a.username;
		t.authorized = true;
		return true;
	}

	/** The user of an access token, for the web pages reached through site login. */
	synchronized Account sessionUser(String token) {
		Token t = token == null ? null : accessTokens.get(token);
		return t == null ? null : users.get(key(t.username));
	}

	static String md5(String text) {
		try {
			return Hex.encodeHexString(MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.ISO_8859_1)));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	String apiHost() {
		return "api" + silo + ".bellazo.com";
	}

	String albumUrl(String username) {
		return "http://s" + silo + ".bellazo.com/albums/ab" + silo + "/" + username + "/";
	}

	private void addAccount(Account a) {
		a.created = now();
		a.offer = settings.getProperty("offer", "");
		users.put(key(a.username), a);
		AlbumRec root = new AlbumRec();
		root.id = nextId++;
		root.owner = a.username;
		root.path = "";
		root.title = a.username;
		albums.put(key(a.username), root);
	}

	private Reply user(Req r) throws JSONException {
		String name = seg(r, 1);
		String sub = seg(r, 2);
		if (sub == null) {
			if ("POST".equals(r.method)) {
				return register(r, name);
			}
			Account viewer = auth(r, false);
			return Reply.ok(userJson(account(name != null ? name : viewer == null ? null : viewer.username), viewer));
		}
		Account me = auth(r, !"search".equals(sub) && !("tag".equals(sub) && r.oauth.get("oauth_token") == null));
		Account target = account(name);
		switch (sub) {
			case "activity":
				return activity(r, target);
			case "following":
				return following(target);
			case "tag":
				return tagged(r, target, seg(r, 3));
			case "search":
				return recent(r, target);
			case "offer":
				return offer(r, me, target);
			case "share":
				return shareConnections(r, me, target);
			default:
				return null;
		}
	}

	private Reply register(Req r, String username) throws JSONException {
		auth(r, false);
		if (!r.isSecure()) {
			throw fail(403, FORBIDDEN, "Registration needs https");
		}
		Account a = newAccount(r, username);
		return Reply.ok(new JSONObject().put("username", a.username).put("album_url", albumUrl(a.username))
				.put("premium", 0).put("public", 1).put("megabytes_allowed", 500)
				.put("megabytes_used", 0).put("preferred_picture_size", 1024).put("total_pictures", 0));
	}

	/** Checks the request's fields and creates the account (the register call, and the login page's sign-up form). */
	synchronized Account newAccount(Req r, String username) {
		if (username == null || !username.matches("[A-Za-z0-9_]{3,32}")) {
			throw fail(400, 101, "Username must be 3-32 letters, digits or underscores");
		}
		if (users.containsKey(key(username))) {
			throw fail(400, 102, "Username already taken");
		}
		String password = r.get("password", "");
		String email = r.get("email", "");
		if (password.length() < 6) {
			throw fail(400, 103, "Password must have at least 6 characters");
		}
		if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
			throw fail(400, 104, "Invalid email address");
		}
		if (!"true".equals(r.get("tosaccepted"))) {
			throw fail(400, 105, "The terms of service must be accepted");
		}
		for (Account other : users.values()) {
			if (other.email != null && other.email.equalsIgnoreCase(email)) {
				throw fail(400, 106, "Email already registered");
			}
		}
		Account a = new Account();
		a.username = username;
		a.password = password;
		a.email = email;
		a.birthYear = r.getInt("birthyear", 0);
		a.birthMonth = r.getInt("birthmonth", 0);
		a.birthDay = r.getInt("birthday", 0);
		a.gender = r.get("gender");
		a.country = r.get("country");
		a.zipcode = r.get("zipcode");
		a.firstname = r.get("firstname");
		a.lastname = r.get("lastname");
		a.cellphone = r.get("cellphone");
		addAccount(a);
		return a;
	}

	/** The user JSON, "following" seen from the viewer. */
	JSONObject userJson(Account a, Account viewer) throws JSONException {
		JSONObject json = new JSONObject().put("username", a.username).put("album_url", albumUrl(a.username))
				.put("profile_picture_url", profilePic(a, false)).put("profile_picture_url_large", profilePic(a, true))
				.put("subdomain", apiHost()).put("premium", a.premium).put("likes_by", likesBy(a.username))
				.put("following", viewer != null && isFollowing(viewer.username, a.username));
		if (viewer != null && viewer == a) {
			java.util.Calendar cal = java.util.Calendar.getInstance();
			int age = 0;
			if (a.birthYear > 0) {
				age = cal.get(java.util.Calendar.YEAR) - a.birthYear;
				if (cal.get(java.util.Calendar.MONTH) + 1 < a.birthMonth
						|| (cal.get(java.util.Calendar.MONTH) + 1 == a.birthMonth && cal.get(java.util.Calendar.DAY_OF_MONTH) < a.birthDay)) {
					age--;
				}
				cal.clear();
				cal.set(a.birthYear, a.birthMonth - 1, a.birthDay);
				json.put("birthdate", cal.getTimeInMillis() / 1000);
			}
			json.put("age", age).put("country", a.country == null ? "" : a.country)
					.put("gender", a.gender == null ? "" : a.gender).put("postal_code", a.zipcode == null ? "" : a.zipcode)
					.put("area_code", a.cellphone != null && a.cellphone.length() >= 3 ? a.cellphone.substring(0, 3) : "")
					.put("education", "").put("offer", a.offer == null ? "" : a.offer);
		}
		return json;
	}

	String profilePic(Account a, boolean large) {
		return "http://i" + silo + ".bellazo.com/profile/" + a.username + (large ? "_large" : "") + ".png";
	}

	private int likesBy(String username) {
		int n = 0;
		for (MediaRec m : media) {
			if (m.likers.contains(username)) {
				n++;
			}
		}
		return n;
	}

	private boolean isFollowing(String follower, String owner) {
		for (Follow f : follows) {
			if (f.follower.equalsIgnoreCase(follower) && f.owner.equalsIgnoreCase(owner)) {
				return true;
			}
		}
		return false;
	}

	private Reply offer(Req r, Account me, Account target) throws JSONException {
		if (me != target) {
			throw fail(403, FORBIDDEN, "Offers are private");
		}
		if ("POST".equals(r.method)) {
			String name = r.get("name", "");
			if (name.equals(target.offer)) {
				target.offer = "";
			}
			return Reply.ok(new JSONObject().put("username", target.username).put("offer", name));
		}
		return Reply.ok(new JSONObject().put("username", target.username).put("offer", target.offer));
	}

	private Reply shareConnections(Req r, Account me, Account target) throws JSONException {
		if (me != target) {
			throw fail(403, FORBIDDEN, "Share connections are private");
		}
		String service = seg(r, 3);
		if (service == null) {
			JSONObject out = new JSONObject();
			for (String svc : settings.getProperty("share.services", "facebook,twitter").split(",")) {
				String account = target.connections.get(svc);
				JSONObject c = new JSONObject().put("connected", account != null);
				if (account != null) {
					c.put("name", account).put("img", profilePic(target, false)).put("link", "http://www.bellazo.com/" + svc + "/" + account);
				}
				out.put(svc, c);
			}
			return Reply.ok(out);
		}
		service = service.toLowerCase(Locale.US);
		if ("DELETE".equals(r.method)) {
			if (target.connections.remove(service) == null) {
				throw fail(404, NOT_FOUND, "Not connected to " + service);
			}
			return Reply.ok(null);
		}
		if (!"friends".equals(seg(r, 4))) {
			return null;
		}
		if (!target.connections.containsKey(service)) {
			throw fail(400, BAD_PARAM, "Not connected to " + service);
		}
		// Friends there: the other users who connected the same service.
		JSONArray friends = new JSONArray();
		for (Account other : users.values()) {
			String account = other.connections.get(service);
			if (other != target && account != null) {
				friends.put(new JSONObject().put("id", service + "-" + other.username).put("name", account)
						.put("screen_name", other.username).put("link", "http://www.bellazo.com/" + service + "/" + account)
						.put("img", profilePic(other, false)));
			}
		}
		return Reply.ok(friends);
	}

	/** Connects a share service for a user (the connect pages). */
	synchronized void connect(Account a, String service) {
		a.connections.put(service.toLowerCase(Locale.US), a.username + "@" + service.toLowerCase(Locale.US));
	}

	private Reply following(Account target) throws JSONException {
		JSONArray people = new JSONArray();
		for (Follow f : follows) {
			if (f.follower.equalsIgnoreCase(target.username) && "album_module".equals(f.type)) {
				Account owner = users.get(key(f.owner));
				people.put(new JSONObject().put("subscription_id", f.id).put("name", f.owner)
						.put("user", userJson(owner, target)));
			}
		}
		return Reply.ok(new JSONObject().put("people", new JSONArray().put(people)));
	}

	private Reply tagged(Req r, Account target, String term) throws JSONException {
		List<MediaRec> list = new ArrayList<>();
		for (int i = media.size() - 1; i >= 0; i--) {
			MediaRec m = media.get(i);
			if (m.owner.equalsIgnoreCase(target.username) && hasTag(m, term)) {
				list.add(m);
			}
		}
		JSONObject result = pagedResult(r, list);
		result.put("media", result.getJSONObject("primary").getJSONArray("media"));
		result.remove("primary");
		return Reply.ok(new JSONObject().put("result", result));
	}

	private Reply recent(Req r, Account target) throws JSONException {
		List<MediaRec> list = new ArrayList<>();
		for (int i = media.size() - 1; i >= 0; i--) {
			if (media.get(i).owner.equalsIgnoreCase(target.username) && media.get(i).isPublic) {
				list.add(media.get(i));
			}
		}
		int perPage = Math.max(1, r.getInt("perpage", 20));
		return Reply.ok(new JSONObject().put("_attribs", attribs(list.size(), perPage))
				.put("media", mediaArray(page(list, r.getInt("page", 1), perPage, 0))));
	}

	private Reply search(Req r) throws JSONException {
		auth(r, false);
		String term = seg(r, 1);
		String type = seg(r, 2);
		List<MediaRec> list = new ArrayList<>();
		for (int i = media.size() - 1; i >= 0; i--) {
			MediaRec m = media.get(i);
			if (m.isPublic && (type == null || "all".equals(type) || type.equals(m.type)) && matches(m, term)) {
				list.add(m);
			}
		}
		return Reply.ok(new JSONObject().put("result", pagedResult(r, list)));
	}

	private JSONObject pagedResult(Req r, List<MediaRec> list) throws JSONException {
		int perPage = Math.max(1, r.getInt("perpage", 20));
		int page = Math.max(1, r.getInt("page", 1));
		int offset = Math.max(0, r.getInt("offset", 0));
		int secondary = Math.max(0, r.getInt("secondaryperpage", 0));
		List<MediaRec> primary = page(list, page, perPage, offset);
		int after = Math.min(list.size(), offset + page * perPage);
		List<MediaRec> next = list.subList(after, Math.min(list.size(), after + secondary));
		return new JSONObject().put("_attribs", attribs(list.size() - offset, perPage))
				.put("primary", new JSONObject().put("media", mediaArray(primary)))
				.put("secondary", new JSONObject().put("media", mediaArray(next)));
	}

	private static JSONObject attribs(int total, int perPage) throws JSONException {
		total = Math.max(0, total);
		return new JSONObject().put("totalpages", String.valueOf((total + perPage - 1) / perPage))
				.put("totalresults", String.valueOf(total));
	}

	private static List<MediaRec> page(List<MediaRec> list, int page, int perPage, int offset) {
		int from = Math.min(list.size(), offset + (Math.max(1, page) - 1) * Math.max(1, perPage));
		return list.subList(from, Math.min(list.size(), from + Math.max(1, perPage)));
	}

	private static boolean hasTag(MediaRec m, String term) {
		for (JSONObject t : m.tags) {
			if (t.optString("tag").equalsIgnoreCase(term)) {
				return true;
			}
		}
		return false;
	}

	private static boolean matches(MediaRec m, String term) {
		if (term == null || term.isEmpty() || hasTag(m, term)) {
			return true;
		}
		String t = term.toLowerCase(Locale.US);
		return (m.title + " " + m.description + " " + m.name + " " + m.owner).toLowerCase(Locale.US).contains(t);
	}

	// ---------------------------------------------------------------------------------------
	// Albums and uploads

	/** Splits the decoded album segment "owner//a/b" into owner and path ("" for the root). */
	private static String[] albumRef(String segment) {
		List<String> parts = new ArrayList<>();
		for (String p : segment.split("/")) {
			if (!p.isEmpty()) {
				parts.add(p);
			}
		}
		if (parts.isEmpty()) {
			throw fail(400, BAD_PARAM, "No album owner");
		}
		String path = parts.size() == 1 ? "" : "/" + String.join("/", parts.subList(1, parts.size()));
		return new String[] { parts.get(0), path };
	}

	private AlbumRec findAlbum(String owner, String path) {
		AlbumRec a = albums.get(key(owner) + path.toLowerCase(Locale.US));
		if (a == null) {
			throw fail(404, NOT_FOUND, "No such album: " + owner + path);
		}
		return a;
	}

	private Reply album(Req r) throws JSONException {
		if (r.seg.length < 2) {
			return null;
		}
		String[] ref = albumRef(r.seg[1]);
		String action = seg(r, 2);
		if ("follow".equals(action)) {
			return follow(r, ref[0], seg(r, 3));
		}
		Account me = auth(r, true);
		AlbumRec album = findAlbum(ref[0], ref[1]);
		boolean mine = album.owner.equalsIgnoreCase(me.username);
		if (action == null) {
			if ("GET".equals(r.method)) {
				if (!mine && !"public".equals(album.privacy)) {
					throw fail(403, FORBIDDEN, "Album is private");
				}
				return Reply.ok(new JSONObject().put("album", albumJson(album, r, true)));
			}
			if (!mine) {
				throw fail(403, FORBIDDEN, "Not your album");
			}
			return "POST".equals(r.method) ? createAlbum(album, r.get("name", "").trim()) : null;
		}
		if (!mine && !"share".equals(action)) {
			throw fail(403, FORBIDDEN, "Not your album");
		}
		switch (action) {
			case "uploadChunk":
				return uploadChunk(r, me);
			case "upload":
				return upload(r, me, album);
			case "share":
				return share(r, me, seg(r, 3), albumUrl(album.owner) + album.path.replaceFirst("^/", ""));
			default:
				return null;
		}
	}

	private Reply createAlbum(AlbumRec parent, String name) throws JSONException {
		if (name.isEmpty() || name.contains("/")) {
			throw fail(400, BAD_PARAM, "Invalid album name");
		}
		String path = parent.path + "/" + name;
		if (albums.containsKey(key(parent.owner) + path.toLowerCase(Locale.US))) {
			int n = 1;
			while (albums.containsKey(key(parent.owner) + (path + n).toLowerCase(Locale.US))) {
				n++;
			}
			throw new Fail(409, ALBUM_EXISTS, "Album already exists", new JSONObject().put("suggestion", name + n));
		}
		AlbumRec a = new AlbumRec();
		a.id = nextId++;
		a.owner = parent.owner;
		a.path = path;
		a.title = name;
		a.privacy = parent.privacy;
		albums.put(key(a.owner) + path.toLowerCase(Locale.US), a);
		return Reply.ok(new JSONObject().put("id", a.id).put("title", a.title).put("privacy", a.privacy)
				.put("name", a.owner + a.path));
	}

	private List<AlbumRec> children(AlbumRec parent, boolean all) {
		List<AlbumRec> out = new ArrayList<>();
		String prefix = parent.path.toLowerCase(Locale.US) + "/";
		for (AlbumRec a : albums.values()) {
			String p = a.path.toLowerCase(Locale.US);
			if (a.owner.equalsIgnoreCase(parent.owner) && p.startsWith(prefix)
					&& (all || p.indexOf('/', prefix.length()) < 0)) {
				out.add(a);
			}
		}
		return out;
	}

	private List<MediaRec> mediaIn(AlbumRec album) {
		List<MediaRec> out = new ArrayList<>();
		for (MediaRec m : media) {
			if (m.owner.equalsIgnoreCase(album.owner) && m.albumPath.equalsIgnoreCase(album.path)) {
				out.add(m);
			}
		}
		return out;
	}

	private JSONObject albumJson(AlbumRec album, Req r, boolean top) throws JSONException {
		boolean recurse = "true".equals(r.get("recurse"));
		boolean flat = "flat".equals(r.get("view"));
		String mediaType = r.get("media", "all");
		List<MediaRec> items = mediaIn(album);
		int photos = 0, videos = 0;
		for (MediaRec m : items) {
			if ("video".equals(m.type)) {
				videos++;
			} else {
				photos++;
			}
		}
		List<AlbumRec> subs = children(album, false);
		JSONObject json = new JSONObject().put("_attribs", new JSONObject().put("name", album.owner + album.path)
				.put("id", album.id).put("title", album.title)
				.put("thumb", items.isEmpty() ? "" : thumbUrl(items.get(items.size() - 1)))
				.put("photo_count", photos).put("video_count", videos).put("subalbum_count", subs.size())
				.put("privacy", album.privacy));
		if (!"none".equals(mediaType)) {
			List<MediaRec> chosen = new ArrayList<>();
			for (MediaRec m : items) {
				if ("all".equals(mediaType) || (mediaType.startsWith(m.type))) {
					chosen.add(m);
				}
			}
			sort(chosen, r.get("sortorder", "newest"));
			if ("true".equals(r.get("paginated"))) {
				chosen = page(chosen, r.getInt("page", 1), r.getInt("perpage", 20), 0);
			}
			json.put("media", mediaArray(chosen));
		}
		if (top || (recurse && !flat)) {
			JSONArray albumArray = new JSONArray();
			for (AlbumRec sub : top && flat && recurse ? children(album, true) : subs) {
				if (recurse && !flat) {
					albumArray.put(albumJson(sub, r, false));
				} else {
					JSONObject child = albumJson(sub, r, false);
					child.remove("album");
					albumArray.put(child);
				}
			}
			json.put("album", albumArray);
		}
		return json;
	}

	private static void sort(List<MediaRec> list, String order) {
		if (!"user".equals(order)) {
			list.sort((a, b) -> Integer.compare(b.id, a.id));
		}
	}

	private Reply uploadChunk(Req r, Account me) throws JSONException {
		if (r.file == null) {
			throw fail(400, 502, "No file part");
		}
		String id = r.get("upload_id");
		Chunked c;
		if (id == null || id.isEmpty()) {
			c = new Chunked();
			c.id = newToken();
			c.owner = me.username;
			c.total = Long.parseLong(r.get("total_size", "0"));
			if (c.total > Long.parseLong(settings.getProperty("upload.max.bytes", "52428800"))) {
				throw fail(400, UPLOAD_MAX_SIZE, "File too large");
			}
			chunked.put(c.id, c);
		} else {
			c = chunked.get(id);
			if (c == null || !c.owner.equalsIgnoreCase(me.username)) {
				throw fail(400, UPLOAD_UNKNOWN, "Unknown upload id");
			}
		}
		int offset = r.getInt("chunk_offset", 0);
		if (offset > c.data.size()) {
			throw fail(400, UPLOAD_UNKNOWN, "Chunk offset " + offset + " beyond received " + c.data.size());
		}
		if (offset < c.data.size()) {
			byte[] kept = Arrays.copyOf(c.data.toByteArray(), offset);
			c.data.reset();
			c.data.write(kept, 0, kept.length);
		}
		c.data.write(r.file, 0, r.file.length);
		if (c.data.size() > c.total) {
			chunked.remove(c.id);
			throw fail(400, UPLOAD_MAX_SIZE, "More bytes than the announced total size");
		}
		return Reply.ok(new JSONObject().put("upload_id", c.id).put("serverHostname", "s" + silo + ".bellazo.com"));
	}

	private Reply upload(Req r, Account me, AlbumRec album) throws JSONException {
		byte[] data = r.file;
		String name = r.get("filename", r.fileName);
		String chunkId = r.get("chunked_upload_id");
		if (data == null && chunkId != null) {
			Chunked c = chunked.get(chunkId);
			if (c == null || !c.owner.equalsIgnoreCase(me.username)) {
				throw fail(400, UPLOAD_UNKNOWN, "Unknown upload id");
			}
			if (c.data.size() != c.total) {
				throw fail(400, INCOMPLETE, "Incomplete file upload: " + c.data.size() + " of " + c.total + " bytes");
			}
			chunked.remove(chunkId);
			data = c.data.toByteArray();
		} else if (data == null && "url".equals(r.get("type"))) {
			MediaRec source = stored(r.get("imageUrl", ""));
			data = source.data;
			name = source.name;
		}
		if (data == null || name == null || name.isEmpty()) {
			throw fail(400, 502, "Nothing to upload");
		}
		MediaRec m = new MediaRec();
		m.id = nextId++;
		m.owner = album.owner;
		m.albumPath = album.path;
		name = name.replaceAll("[^A-Za-z0-9._-]", "_");
		String ext = name.lastIndexOf('.') > 0 ? name.substring(name.lastIndexOf('.')) : "";
		if ("true".equals(r.get("scramble"))) {
			name = newToken().substring(0, 12) + ext;
		}
		String base = name.substring(0, name.length() - ext.length());
		for (int n = 1; nameTaken(album, name); n++) {
			name = base + "_" + n + ext;
		}
		m.name = name;
		String type = r.get("type");
		m.type = "video".equals(type) || (!"image".equals(type) && ext.toLowerCase(Locale.US).matches("\\.(mp4|3gp|mov|avi)")) ? "video" : "image";
		m.title = r.get("title", "");
		m.description = r.get("description", "");
		m.isPublic = "public".equals(album.privacy);
		m.uploaded = now();
		m.data = data;
		media.add(m);
		act("upload", me.username, m.owner, m, null);
		return Reply.ok(mediaJson(m));
	}

	private boolean nameTaken(AlbumRec album, String name) {
		for (MediaRec m : mediaIn(album)) {
			if (m.name.equalsIgnoreCase(name)) {
				return true;
			}
		}
		return false;
	}

	private Reply follow(Req r, String owner, String type) throws JSONException {
		Account me = auth(r, true);
		Account target = account(owner);
		if (type == null || !type.matches("album_module|email|comment|comment_approve|stats|upload_approve")) {
			throw fail(400, BAD_PARAM, "Unknown follow type");
		}
		if ("POST".equals(r.method)) {
			if (target == me) {
				throw fail(400, BAD_PARAM, "You can't follow yourself");
			}
			boolean exists = false;
			for (Follow f : follows) {
				exists |= f.follower.equalsIgnoreCase(me.username) && f.owner.equalsIgnoreCase(target.username) && f.type.equals(type);
			}
			if (!exists) {
				Follow f = new Follow();
				f.id = nextId++;
				f.follower = me.username;
				f.owner = target.username;
				f.type = type;
				f.created = now();
				follows.add(f);
				act("follow", me.username, target.username, null, null);
			}
		} else if ("DELETE".equals(r.method)) {
			int id = r.getInt("user_subscription_id", -1);
			boolean removed = follows.removeIf(f -> f.follower.equalsIgnoreCase(me.username)
					&& f.owner.equalsIgnoreCase(target.username) && f.type.equals(type) && (id < 0 || f.id == id));
			if (!removed) {
				throw fail(404, NOT_FOUND, "No such subscription");
			}
		} else {
			return null;
		}
		return Reply.ok(new JSONObject().put("upload_approve", new JSONObject().put(type, String.valueOf("POST".equals(r.method)))));
	}

	// ---------------------------------------------------------------------------------------
	// Media

	String dir(MediaRec m) {
		return "/albums/ab" + silo + "/" + m.owner + m.albumPath + "/";
	}

	String browseUrl(MediaRec m) {
		return "http://s" + silo + ".bellazo.com" + dir(m) + "?action=view&current=" + m.name;
	}

	String url(MediaRec m) {
		return "http://i" + silo + ".bellazo.com" + dir(m) + m.name;
	}

	String thumbUrl(MediaRec m) {
		return "http://th" + silo + ".bellazo.com" + dir(m) + "th_" + m.name;
	}

	String shortUrl(MediaRec m) {
		return "http://bellazo.com/s/" + Integer.toString(m.id, 36);
	}

	JSONObject mediaJson(MediaRec m) throws JSONException {
		JSONObject json = new JSONObject().put("browseurl", browseUrl(m)).put("url", url(m)).put("thumb", thumbUrl(m))
				.put("title", StringEscapeUtils.escapeHtml(m.title)).put("description", StringEscapeUtils.escapeHtml(m.description)).put("likesCount", m.likers.size())
				.put("commentCount", m.comments.size()).put("isSponsored", "false");
		if ("video".equals(m.type)) {
			json.put("mobileurl", url(m));
		}
		json.put("_attribs", new JSONObject().put("username", m.owner).put("name", m.name)
				.put("uploaddate", String.valueOf(m.uploaded)).put("public", m.isPublic ? 1 : 0).put("type", m.type));
		return json;
	}

	private JSONArray mediaArray(List<MediaRec> list) throws JSONException {
		JSONArray out = new JSONArray();
		for (MediaRec m : list) {
			out.put(mediaJson(m));
		}
		return out;
	}

	/** Finds media by its browse url, url, thumb url or short url; or a file path on the image hosts; else null. */
	MediaRec lookup(String ref, boolean byPath) {
		for (MediaRec m : media) {
			if (byPath ? (dir(m) + m.name).equals(ref) || (dir(m) + "th_" + m.name).equals(ref)
					: ref.equals(browseUrl(m)) || ref.equals(url(m)) || ref.equals(thumbUrl(m)) || ref.equals(shortUrl(m))) {
				return m;
			}
		}
		return null;
	}

	private MediaRec stored(String ref) {
		MediaRec m = lookup(ref, false);
		if (m == null) {
			throw fail(404, NOT_FOUND, "No such media: " + ref);
		}
		return m;
	}

	synchronized MediaRec find(String path) {
		return lookup(path, true);
	}

	synchronized MediaRec byShortId(String id) {
		for (MediaRec m : media) {
			if (Integer.toString(m.id, 36).equals(id)) {
				return m;
			}
		}
		return null;
	}

	private Reply media(Req r) throws JSONException {
		if (r.seg.length < 2) {
			return null;
		}
		String action = seg(r, 2);
		boolean open = "GET".equals(r.method) && (action == null || "comment".equals(action));
		Account me = auth(r, !open || r.oauth.get("oauth_token") != null);
		MediaRec m = "share".equals(action) ? lookup(r.seg[1], false) : stored(r.seg[1]);
		if (m == null) {
			// an address this server holds no media at (the invitations' picture): shared as the request names it
			return share(r, me, seg(r, 3), r.seg[1]);
		}
		boolean mine = me != null && m.owner.equalsIgnoreCase(me.username);
		if (!m.isPublic && !mine) {
			throw fail(403, FORBIDDEN, "Media is private");
		}
		if (action == null) {
			return "GET".equals(r.method) ? Reply.ok(new JSONObject().put("media", mediaGet(m, me, r.get("filter", "")))) : null;
		}
		switch (action) {
			case "comment":
				return comments(r, me, m);
			case "tag":
				return tags(r, me, m);
			case "like":
				return like(r, me, m);
			case "share":
				return share(r, me, seg(r, 3), browseUrl(m));
			default:
				return null;
		}
	}

	private JSONObject mediaGet(MediaRec m, Account viewer, String filter) throws JSONException {
		JSONObject json = mediaJson(m);
		List<String> filters = Arrays.asList(filter.split(","));
		if (filters.contains("tags2") || filters.contains("tags")) {
			json.put("tag", tagArray(m));
		}
		if (filters.contains("likes")) {
			json.put("likes", new JSONObject().put("count", m.likers.size())
					.put("viewerLiked", viewer != null && m.likers.contains(viewer.username))
					.put("likers", new JSONArray(m.likers)));
		}
		if (filters.contains("links")) {
			json.put("shorturl", shortUrl(m));
		}
		return json;
	}

	private Reply comments(Req r, Account me, MediaRec m) throws JSONException {
		if ("POST".equals(r.method)) {
			String text = r.get("comment", "").trim();
			if (text.isEmpty()) {
				throw fail(400, BAD_PARAM, "Empty comment");
			}
			CommentRec c = new CommentRec();
			c.id = nextId++;
			c.author = me.username;
			c.text = text;
			c.date = now();
			m.comments.add(c);
			act("comment", me.username, m.owner, m, c);
			return Reply.ok(new JSONObject().put("comment", commentJson(c)));
		}
		int perPage = r.getInt("perpage", 20);
		int offset = r.getInt("offset", (r.getInt("page", 1) - 1) * perPage);
		JSONArray list = new JSONArray();
		for (int i = Math.max(0, offset); i < m.comments.size() && list.length() < perPage; i++) {
			list.put(commentJson(m.comments.get(i)));
		}
		return Reply.ok(new JSONObject().put("total_count", String.valueOf(m.comments.size())).put("comments", list));
	}

	private JSONObject commentJson(CommentRec c) throws JSONException {
		Account a = users.get(key(c.author));
		return new JSONObject().put("id", c.id).put("comment_content", StringEscapeUtils.escapeHtml(c.text)).put("contributor_username", c.author)
				.put("contributor_user_id", a == null ? 0 : c.author.hashCode() & 0xffff)
				.put("contributor_album_url", albumUrl(c.author))
				.put("contributor_profile_picture_url", a == null ? "" : profilePic(a, false))
				.put("display_date", c.date).put("status", "Active");
	}

	private Reply tags(Req r, Account me, MediaRec m) throws JSONException {
		if ("POST".equals(r.method)) {
			JSONArray given = new JSONArray(r.get("tags", "[]"));
			MediaRec added = new MediaRec();
			for (int i = 0; i < given.length(); i++) {
				JSONObject t = given.getJSONObject(i);
				if (t.optString("tag").isEmpty()) {
					continue;
				}
				t.put("tagid", String.valueOf(nextId++));
				t.put("tagger", me.username);
				m.tags.add(t);
				added.tags.add(t);
			}
			return Reply.ok(tagArray(added));
		}
		String id = seg(r, 3);
		JSONArray out = new JSONArray();
		JSONArray all = tagArray(m);
		for (int i = 0; i < all.length(); i++) {
			if (id == null || id.equals(all.getJSONObject(i).optString("tagid"))) {
				out.put(all.get(i));
			}
		}
		return Reply.ok(out);
	}

	/** Stored tags (written with lower-case keys) in the shape the client reads. */
	private static JSONArray tagArray(MediaRec m) throws JSONException {
		JSONArray out = new JSONArray();
		for (JSONObject t : m.tags) {
			JSONObject json = new JSONObject().put("tag", t.optString("tag")).put("tagtype", t.optString("tagtype", "default"))
					.put("tagid", t.optString("tagid"));
			if (t.has("tagobject")) {
				json.put("tagobject", t.opt("tagobject"));
			}
			if (t.has("tagurl")) {
				json.put("url", t.optString("tagurl"));
			}
			String[][] coords = { { "topleftx", "topLeftX" }, { "toplefty", "topLeftY" }, { "bottomrightx", "bottomRightX" },
					{ "bottomrighty", "bottomRightY" } };
			for (String[] c : coords) {
				if (t.has(c[0])) {
					json.put(c[1], t.optDouble(c[0]));
				}
			}
			out.put(json);
		}
		return out;
	}

	private Reply like(Req r, Account me, MediaRec m) throws JSONException {
		if ("POST".equals(r.method)) {
			if (m.likers.add(me.username)) {
				act("like", me.username, m.owner, m, null);
			}
			return Reply.ok(new JSONObject().put("viewerLiked", true));
		}
		if ("DELETE".equals(r.method)) {
			m.likers.remove(me.username);
			return Reply.ok(new JSONObject().put("viewerLiked", false));
		}
		return Reply.ok(new JSONObject().put("count", m.likers.size()).put("viewerLiked", m.likers.contains(me.username))
				.put("likers", new JSONArray(m.likers)));
	}

	/** Shares to each named service: sent when the user connected it, else an authentication error. */
	private Reply share(Req r, Account me, String services, String link) throws JSONException {
		if (services == null || !"POST".equals(r.method)) {
			return null;
		}
		JSONObject result = new JSONObject();
		for (String svc : services.split(",")) {
			svc = svc.trim().toLowerCase(Locale.US);
			boolean connected = me.connections.containsKey(svc);
			result.put(svc, connected ? "" : "authentication error");
			if (connected) {
				JSONObject record = new JSONObject().put("service", svc).put("username", me.username).put("link", link)
						.put("time", now());
				for (String p : new String[] { "message", svc + "_friends", "actions", "link_name", "link_url", "caption" }) {
					if (r.get(p) != null) {
						record.put(p, p.equals("actions") ? new JSONArray(r.get(p)) : r.get(p));
					}
				}
				shares.add(record);
			}
		}
		return Reply.ok(result);
	}

	// ---------------------------------------------------------------------------------------
	// Activity stream, messages, feedback, site login

	private void act(String type, String actor, String target, MediaRec m, CommentRec c) {
		Act a = new Act();
		a.time = System.currentTimeMillis();
		a.type = type;
		a.actor = actor;
		a.target = target;
		a.media = m;
		a.comment = c;
		acts.add(a);
	}

	/** Activities of the user and of the users they follow, newest first, paged by index cursor. */
	private Reply activity(Req r, Account target) throws JSONException {
		String typeFilter = r.get("type");
		List<Act> seen = new ArrayList<>();
		for (int i = acts.size() - 1; i >= 0; i--) {
			Act a = acts.get(i);
			boolean relevant = a.actor.equalsIgnoreCase(target.username) || a.target.equalsIgnoreCase(target.username)
					|| isFollowing(target.username, a.actor);
			boolean visible = a.media == null || media.contains(a.media) && (a.media.isPublic || a.media.owner.equalsIgnoreCase(target.username));
			if (relevant && visible && (typeFilter == null || typeFilter.equals(a.type))) {
				seen.add(a);
			}
		}
		int begin = Math.max(0, r.getInt("begin", 0));
		int limit = Math.max(1, r.getInt("limit", 20));
		JSONArray list = new JSONArray();
		for (int i = begin; i < seen.size() && i < begin + limit; i++) {
			list.put(activityJson(seen.get(i)));
		}
		JSONObject content = new JSONObject().put("count", list.length()).put("activities", list);
		if (list.length() > 0) {
			content.put("start", String.valueOf(begin));
			content.put("next", begin + limit < seen.size() ? String.valueOf(begin + limit) : "");
		}
		return Reply.ok(content);
	}

	private JSONObject item(String type, Object content) throws JSONException {
		return new JSONObject().put("item_type", type).put(type, content);
	}

	private JSONObject userItem(String username) throws JSONException {
		return item("user", userJson(account(username), null));
	}

	private JSONObject activityJson(Act a) throws JSONException {
		JSONObject json = new JSONObject().put("timestamp", a.time).put("type", a.type).put("verb", "add")
				.put("provider", "snapbucket").put("actor", userItem(a.actor));
		if ("follow".equals(a.type)) {
			json.put("privacy", "pub").put("object", item("follow", new JSONObject().put("url", albumUrl(a.target)).put("name", a.target)))
					.put("objectOwner", userItem(a.actor)).put("target", userItem(a.target)).put("targetOwner", userItem(a.target));
			return json;
		}
		JSONObject picture = item("picture", mediaJson(a.media));
		json.put("privacy", a.media.isPublic ? "pub" : "priv").put("target", picture).put("targetOwner", userItem(a.media.owner));
		if ("upload".equals(a.type)) {
			json.put("object", picture).put("objectOwner", userItem(a.media.owner));
		} else if ("comment".equals(a.type)) {
			json.put("object", item("comment", new JSONObject().put("url", url(a.media)).put("name", a.comment.text)))
					.put("objectOwner", userItem(a.actor));
		} else {
			json.put("object", item("like", new JSONObject().put("url", url(a.media)).put("name", a.media.title)))
					.put("objectOwner", userItem(a.actor));
		}
		return json;
	}

	/** Tips of the day from tips.txt, one per line; ids are line numbers. */
	private Reply motd(Req r) throws JSONException {
		auth(r, false);
		int after = r.getInt("motd_id", 0);
		int limit = Math.max(1, r.getInt("limit", 1));
		JSONArray out = new JSONArray();
		List<String> tips = Pages.lines("tips.txt");
		for (int i = 0; i < tips.size() && out.length() < limit; i++) {
			if (i + 1 > after) {
				out.put(new JSONObject().put("motd_id", i + 1).put("start_date", started).put("end_date", 0)
						.put("message_text", tips.get(i)));
			}
		}
		return Reply.ok(out.length() == 0 ? null : out);
	}

	private Reply sendFeedback(Req r) throws JSONException {
		Account me = auth(r, true);
		String comment = r.get("comment", "");
		if (comment.isEmpty() || comment.length() > 1024) {
			throw fail(400, BAD_PARAM, "Feedback must have 1 to 1024 characters");
		}
		feedback.add(new JSONObject().put("username", me.username).put("comment", comment)
				.put("manufacturer", r.get("manufacturer", "")).put("model", r.get("model", "")).put("time", now()));
		return Reply.ok(null);
	}

	/** Checks the signed URL, then sends the browser on to redirecturl with the session token. */
	private Reply siteLogin(Req r) {
		auth(r, true);
		String target = r.get("redirecturl", "http://m.bellazo.com/");
		return Reply.redirect(target + (target.contains("?") ? "&" : "?") + "session=" + ApiServer.encode(r.oauth.get("oauth_token")));
	}
}
