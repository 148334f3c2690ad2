package stubserver;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.apache.commons.lang.StringEscapeUtils;
import org.json.JSONObject;

import stubserver.Api.Account;
import stubserver.Api.MediaRec;
import stubserver.ApiServer.Reply;
import stubserver.ApiServer.Req;

/**
 * Stand-in for the web hosts around the remote API (m., www., the image and resize hosts): the
 * plain OAuth login page that authorizes a request token (for a user who signs in, or signs up
 * there) and redirects to the callback the app watches for, the share-service connect pages
 * ending at pbapp://localhost, the stored images and their thumbnails, short links, profile
 * pictures and the contest entry.
 */
final class Pages {
	private static final String CALLBACK = "http://m.bellazo.com/snapbucket.html";

	private Pages() {
	}

	static Reply handle(Api api, Req r) throws Exception {
		String path = r.rawPath;
		if (api == null) {
			return Reply.html(503, page("Stopped", "The server is stopping."));
		}
		if (path.equals("/login")) {
			return Reply.redirect("http://m.bellazo.com/externallogin?oauth_token=" + ApiServer.encode(r.get("oauth_token", "")));
		}
		if (path.equals("/externallogin")) {
			return login(api, r);
		}
		if (path.equals("/snapbucket.html")) {
			return Reply.html(200, page("Signed in", "<p>You are signed in. Return to the app.</p>"));
		}
		if (path.equals("/app/terms") || path.equals("/app/privacy")) {
			return Reply.html(200, page(path.endsWith("terms") ? "Terms of service" : "Privacy policy",
					"<p>This local server keeps everything in memory and shares nothing.</p>"));
		}
		if (path.startsWith("/connectcb/")) {
			return connect(api, r, path.substring("/connectcb/".length()));
		}
		if (path.equals("/friends")) {
			StringBuilder sb = new StringBuilder("<ul>");
			synchronized (api) {
				for (Account a : api.users.values()) {
					sb.append("<li><a href=\"").append(api.albumUrl(a.username)).append("\">").append(esc(a.username)).append("</a></li>");
				}
			}
			return Reply.html(200, page("Find friends", sb.append("</ul>").toString()));
		}
		if (path.startsWith("/s/")) {
			MediaRec m = api.byShortId(path.substring(3));
			return m == null ? notFound() : Reply.redirect(api.browseUrl(m));
		}
		if (path.startsWith("/profile/") && path.endsWith(".png")) {
			return profilePicture(path.substring(9, path.length() - 4));
		}
		if (path.equals("/contest")) {
			// an entry for a stored media (mediaPath is its direct file url)
			String media = r.get("mediaPath", "");
			boolean known = api.find(media.replaceFirst("^https?://[^/]+", "")) != null;
			synchronized (api) {
				if (known) {
					api.contest.add(new String[] { r.get("compId"), r.get("username"), r.get("title"), media });
				}
				return Reply.json(200, new JSONObject().put("success", known)
						.put("entryURL", "http://m.bellazo.com/contest/entry/" + api.contest.size()).toString());
			}
		}
		if (path.startsWith("/contest/entry/")) {
			synchronized (api) {
				int n = Integer.parseInt(path.substring(15));
				return n < 1 || n > api.contest.size() ? notFound() : Reply.html(200, page(api.contest.get(n - 1)[2],
						"<p>" + esc(api.contest.get(n - 1)[1]) + "</p><img src=\"" + esc(api.contest.get(n - 1)[3]) + "\"/>"));
			}
		}
		if (path.equals("/snapbucket/icon.png")) {
			return profilePicture("snapbucket");
		}
		if (path.equals("/snapbucket") || path.equals("/app") || path.equals("/forgot")) {
			return Reply.html(200, page("Snaps", "<p>Local stand-in page for " + esc(path) + ".</p>"));
		}
		int resized = path.indexOf("/a2j/");
		if (resized >= 0 && path.substring(1, resized).matches("\\d*x\\d*")) {
			// http://rs.bellazo.com/{w}x{h}/a2j/http://oi1.bellazo.com/albums/... : the embedded url's file, scaled
			String inner = ApiServer.decode(path.substring(resized + 5)).replaceFirst("^https?:/+[^/]+", "");
			String[] size = path.substring(1, resized).split("x", -1);
			return image(api, inner, size[0].isEmpty() ? 0 : Integer.parseInt(size[0]),
					size.length < 2 || size[1].isEmpty() ? 0 : Integer.parseInt(size[1]));
		}
		if (path.startsWith("/albums/")) {
			String current = r.get("current");
			if (current != null) {
				String file = ApiServer.decode(path) + current;
				MediaRec m = api.find(file);
				return m == null ? notFound() : Reply.html(200, page(m.title.isEmpty() ? m.name : m.title,
						"<img src=\"" + api.url(m) + "\"/><p>" + esc(m.description) + "</p>"));
			}
			return image(api, ApiServer.decode(path), 0, 0);
		}
		if (path.equals("/")) {
			return Reply.html(200, page("Bellazo", "<p>Local stand-in server.</p>"));
		}
		return notFound();
	}

	private static Reply notFound() {
		return Reply.error(404, Api.NOT_FOUND, "Not found");
	}

	private static Reply login(Api api, Req r) {
		String token = r.get("oauth_token", "");
		String error = "";
		if ("POST".equals(r.method)) {
			try {
				if (r.get("email") != null) {
					api.newAccount(r, r.get("username")); // the sign-up form, then its user signs in
				}
				if (api.authorizeRequestToken(token, r.get("username", ""), r.get("password", ""))) {
					return Reply.redirect(CALLBACK + "?oauth_token=" + token);
				}
				error = "<p class=\"error\">Wrong username or password.</p>";
			} catch (Api.Fail f) {
				error = "<p class=\"error\">" + esc(f.getMessage()) + "</p>";
			}
		}
		String form = "<form method=\"post\" action=\"/externallogin\"><input type=\"hidden\" name=\"oauth_token\" value=\""
				+ esc(token) + "\"/><p>Username <input name=\"username\"/></p>";
		String password = "<p>Password <input type=\"password\" name=\"password\"/></p>";
		return Reply.html(200, page("Sign in", error + form + password + "<p><input type=\"submit\" value=\"Sign in\"/></p></form>"
				+ "<h2>New here? Sign up</h2>" + form + "<p>E-mail <input type=\"email\" name=\"email\"/></p>" + password
				+ "<p><input type=\"checkbox\" name=\"tosaccepted\" value=\"true\"/> I accept the terms</p>"
				+ "<p><input type=\"submit\" value=\"Sign up\"/></p></form>"
				+ "<p><a href=\"/app/terms\">Terms</a> <a href=\"/app/privacy\">Privacy</a></p>"));
	}

	/** {svc}_start shows Allow/Deny; {svc}_allow connects the service and redirects to the callback. */
	private static Reply connect(Api api, Req r, String step) {
		int sep = step.lastIndexOf('_');
		if (sep <= 0) {
			return notFound();
		}
		String service = step.substring(0, sep);
		String action = step.substring(sep + 1);
		String callback = r.get("callback", "pbapp://localhost");
		String session = r.get("session", "");
		Account user = api.sessionUser(session);
		if (user == null) {
			return Reply.html(401, page("Not signed in", "<p>Open this page through the app.</p>"));
		}
		if ("start".equals(action)) {
			String q = "?callback=" + ApiServer.encode(callback) + "&session=" + ApiServer.encode(session);
			return Reply.html(200, page("Connect " + esc(service), "<p>Let " + esc(user.username) + " share to " + esc(service)
					+ "?</p><p><a href=\"/connectcb/" + esc(service) + "_allow" + esc(q) + "\">Allow</a> "
					+ "<a href=\"/connectcb/" + esc(service) + "_callback?denied=1\">Deny</a></p>"));
		}
		if ("allow".equals(action)) {
			api.connect(user, service);
			return Reply.redirect(callback);
		}
		return Reply.html(200, page("Not connected", "<p>" + esc(service) + " was not connected.</p>"));
	}

	private static Reply image(Api api, String path, int width, int height) throws IOException {
		MediaRec m = api.find(path);
		if (m == null) {
			return notFound();
		}
		String name = path.substring(path.lastIndexOf('/') + 1);
		boolean thumb = name.startsWith("th_") && !name.equals(m.name);
		String type = m.name.toLowerCase().endsWith(".png") ? "image/png" : "video".equals(m.type) ? "video/mp4" : "image/jpeg";
		if (!thumb && width <= 0 && height <= 0 || "video".equals(m.type)) {
			return new Reply(200, type, m.data);
		}
		BufferedImage source = ImageIO.read(new ByteArrayInputStream(m.data));
		if (source == null) {
			return new Reply(200, type, m.data);
		}
		int max = Math.max(width, height);
		if (thumb) {
			max = 160;
		}
		double scale = Math.min(1.0, (double) max / Math.max(source.getWidth(), source.getHeight()));
		int w = Math.max(1, (int) Math.round(source.getWidth() * scale));
		int h = Math.max(1, (int) Math.round(source.getHeight() * scale));
		BufferedImage scaled = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = scaled.createGraphics();
		g.drawImage(source, 0, 0, w, h, null);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(scaled, "jpg", out);
		return new Reply(200, "image/jpeg", out.toByteArray());
	}

	/** A plain square in a colour taken from the user name. */
	private static Reply profilePicture(String name) throws IOException {
		int size = name.endsWith("_large") ? 150 : 50;
		BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(new Color(name.replaceFirst("_large$", "").hashCode() & 0xffffff));
		g.fillRect(0, 0, size, size);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return new Reply(200, "image/png", out.toByteArray());
	}

	private static String page(String title, String body) {
		return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"/><title>" + esc(title) + "</title></head><body><h1>"
				+ esc(title) + "</h1>" + body + "</body></html>";
	}

	private static String esc(String s) {
		return StringEscapeUtils.escapeHtml(s == null ? "" : s);
	}

	/** Non-empty lines of a data file beside these classes that don't start with '#'. */
	static List<String> lines(String file) {
		List<String> out = new ArrayList<>();
		try (InputStream in = Pages.class.getResourceAsStream(file)) {
			byte[] data = in != null ? ApiServer.readAll(in) : Files.readAllBytes(Paths.get("stubs/host/stubserver", file));
			for (String line : new String(data, StandardCharsets.UTF_8).split("\r?\n")) {
				if (!line.trim().isEmpty() && !line.startsWith("#")) {
					out.add(line.trim());
				}
			}
		} catch (IOException e) {
			throw new IllegalStateException("Can't read " + file, e);
		}
		return out;
	}
}
