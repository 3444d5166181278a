/*
 * Talks to the Trakt HTTP API for one device. A device-code sign-in with a PKCE challenge runs on
 * a background thread, saves access and refresh tokens in the private "trakt" preferences, and
 * reports its code, URL and outcome through volatile static fields and an onChange callback. Each
 * authenticated call goes through token(), which refreshes the access token near expiry, then
 * through open() and either send() for buffered bodies or stream() for incremental JSON. lists()
 * reads watched history first, because playback and up-next filtering depend on it, then gathers
 * progress, watchlists and recommendations as keys like "movie:603" or "tv:1399".
 */
package io.sellanor;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.JsonReader;
import android.util.JsonToken;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class Trakt {
	/**
	 * Caps each watchlist list in Lists; watchlist() stops adding keys once this many are held.
	 */
	static final int WATCHLIST_MAX = 12;
	/**
	 * Caps each recommended list; recommended() stops at this size even when the response holds
	 * more rows.
	 */
	static final int RECOMMENDED_MAX = 10;

	private static final String API = "https://api.trakt.tv";
	/**
	 * Limits how many shows upNext() queries for progress, counted per request made, not per
	 * episode added.
	 */
	private static final int UP_NEXT_SHOWS = 8;
	/**
	 * Lock for the check-and-set of signingIn, so two signIn calls cannot both start a polling
	 * thread.
	 */
	private static final Object SIGN_IN = new Object();

	private static volatile boolean signingIn;
	private static volatile String code, url;
	private static volatile String message = "";
	private static volatile Boolean home;

	/**
	 * One resume entry: season and episode are 0 for movies; paused is true for playback entries
	 * and false for next-episode suggestions.
	 */
	static final class Progress
	{
		final String key;
		final int season, episode;
		final boolean paused;

		Progress(String k, int s, int e, boolean p)
		{
			key = k;
			season = s;
			episode = e;
			paused = p;
		}
	}

	/**
	 * Result of one lists() pass; activity stays "" when the last-activities call fails.
	 */
	static final class Lists
	{
		final Set<String> watched = new HashSet<>();
		String activity = "";
		final List<Progress> progress = new ArrayList<>();
		final List<String> watchlistMovies = new ArrayList<>();
		final List<String> watchlistShows = new ArrayList<>();
		final List<String> recommendedMovies = new ArrayList<>();
		final List<String> recommendedShows = new ArrayList<>();
	}

	/**
	 * Watched entry kept while building lists: trakt is the numeric id needed for the show
	 * progress path, at is the later of the two timestamps.
	 */
	private static final class Seen
	{
		int trakt;
		String key;
		String at;
	}

	private Trakt() {}

	private static boolean inHome()
	{
		if (home == null) {
			String p = "";
			try (FileInputStream f = new FileInputStream("/proc/self/cmdline")) {
				byte[] a = new byte[128];
				int n = Math.max(0, f.read(a));
				int end = 0;
				while (end < n && a[end] != 0)
					end++;
				p = new String(a, 0, end, StandardCharsets.US_ASCII);
			} catch (IOException ignored) {
			}
			home = p.endsWith(":home");
		}
		return home;
	}

	static boolean available()
	{
		return false;
	}

	private static SharedPreferences sp(Context context)
	{
		return context.getApplicationContext().getSharedPreferences("trakt", Context.MODE_PRIVATE);
	}

	/**
	 * The refresh token is the test, because the access token can be replaced by token() at any
	 * time.
	 */
	static boolean signedIn(Context context)
	{
		return available() && !sp(context).getString("refresh", "").isEmpty();
	}

	static String user(Context context)
	{
		return signedIn(context) ? sp(context).getString("user", "") : "";
	}

	/**
	 * Changes when the signed-in user name changes; since hashCode*31+1 is never a multiple of 31,
	 * a signed-in stamp can never equal the signed-out 0.
	 */
	static long stamp(Context context)
	{
		return signedIn(context) ? sp(context).getString("user", "").hashCode() * 31L + 1 : 0;
	}

	/**
	 * Returns null once the thread has finished, even though the field still holds the last code.
	 */
	static String code()
	{
		return signingIn ? code : null;
	}

	static String url()
	{
		return url;
	}

	static boolean busy()
	{
		return signingIn;
	}

	static String message()
	{
		return message;
	}

	/**
	 * Returns at once if a sign-in is already running; otherwise polls on a thread named "trakt"
	 * until approval, denial, expiry or error, calling onChange once when the code is known and
	 * once at the end.
	 */
	static void signIn(Context context, Runnable onChange)
	{
		synchronized (SIGN_IN) {
			if (signingIn || !available())
				return;
			signingIn = true;
		}
		// Cleared before the thread starts so callers never see the previous attempt's code or
		// message.
		code = null;
		message = "";
		Context app = context.getApplicationContext();
		new Thread(() -> {
			try {
				// 48 random bytes encode to a 64-character base64url verifier; the challenge is
				// the base64url SHA-256 of it, 43 characters.
				byte[] b = new byte[48];
				new SecureRandom().nextBytes(b);
				String verifier = base64Url(b);
				byte[] h = MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII));
				String challenge = base64Url(h);
				JSONObject d = new JSONObject(request("POST", "/oauth/device/code",
						new JSONObject().put("client_id", clientId())
								.put("code_challenge", challenge).put("code_challenge_method", "S256"), null, 200));
				code = d.getString("user_code");
				url = d.optString("verification_url", "https://trakt.tv/activate").replaceFirst("^https?://", "");
				onChange.run();
				String dev = d.getString("device_code");
				// The poll interval is at least 5 s; with interval 5 and expires_in 600, polling
				// runs for up to 600 s, about 120 requests.
				long wait = Math.max(5, d.optLong("interval", 5)) * 1000;
				long end = System.currentTimeMillis() + d.optLong("expires_in", 600) * 1000;
				while (System.currentTimeMillis() < end) {
					Thread.sleep(wait);
					Response r = send("POST", "/oauth/device/token",
							new JSONObject().put("code", dev).put("client_id", clientId())
									.put("code_verifier", verifier),
							null);
					// On approval the tokens are saved first, so get() can authenticate the
					// username lookup; if that lookup fails the name is stored as "" and sign-in
					// still completes.
					if (r.code == 200) {
						save(app, new JSONObject(r.body));
						String name = "";
						try {
							JSONObject s = new JSONObject(get(app, "/users/settings"));
							name = s.getJSONObject("user").optString("username");
						} catch (Exception e) {
							AppLog.w("trakt user: " + e.getMessage());
						}
						sp(app).edit().putString("user", name).apply();
						// Bumped whenever stored tokens change, as signOut() and token() also do.
						Prefs.version++;
						AppLog.w("trakt: signed in");
						return;
					}
					// 400 keeps polling at the same pace, 429 lengthens the wait by 1 s each time,
					// 418 ends with a declined message, 410 leaves the loop for the expired
					// message, and any other code is reported as an error.
					if (r.code == 400)
						continue;
					if (r.code == 429) {
						wait += 1000;
						continue;
					}
					if (r.code == 418) {
						message = Ui.tr("Sign-in declined on Trakt.");
						return;
					}
					if (r.code == 410)
						break;
					throw new IOException("HTTP " + r.code);
				}
				message = Ui.tr("The code expired. Press OK for a new one.");
			} catch (Exception e) {
				message = Ui.trf("Couldn't sign in: {error}", "error", e.getMessage());
				AppLog.w("trakt sign-in: " + e.getMessage());
			} finally {
				// Runs on every exit, including the early return after success, so busy() turns
				// false and the UI is refreshed.
				signingIn = false;
				onChange.run();
			}
		}, "trakt")
				.start();
	}

	static void signOut(Context context)
	{
		// The access token is read before clearing so it can still be revoked afterwards.
		SharedPreferences p = sp(context);
		String access = p.getString("access", "");
		// Local state is cleared first, so signedIn() is false at once; revocation runs on a
		// background thread and its failures are ignored.
		p.edit().clear().apply();
		message = "";
		Prefs.version++;
		if (!access.isEmpty())
			new Thread(() -> {
				try {
					send("POST", "/oauth/revoke",
							new JSONObject().put("token", access).put("client_id", clientId()), null);
				} catch (Exception ignored) {
				}
			}, "trakt")
					.start();
	}

	private static void save(Context context, JSONObject d)
	{
		// created_at and expires_in are seconds; created 1000 and expires_in 86400 store an expiry
		// of 87400000 ms. Missing fields default to now and one day.
		long created = d.optLong("created_at", System.currentTimeMillis() / 1000);
		sp(context).edit().putString("access", d.optString("access_token"))
				.putString("refresh", d.optString("refresh_token"))
				.putLong("expires", (created + d.optLong("expires_in", 86400)) * 1000).apply();
	}

	/**
	 * Synchronized so concurrent callers trigger at most one refresh; a rejected refresh (400 or
	 * 401) wipes the stored sign-in.
	 */
	private static synchronized String token(Context context) throws Exception
	{
		SharedPreferences p = sp(context);
		String refresh = p.getString("refresh", "");
		if (refresh.isEmpty())
			throw new IOException("not signed in");
		// Refresh once the access token is within an hour of expiring.
		if (System.currentTimeMillis() < p.getLong("expires", 0) - 3600000)
			return p.getString("access", "");
		Response r = send("POST", "/oauth/token",
				new JSONObject().put("refresh_token", refresh).put("client_id", clientId())
						.put("redirect_uri", "urn:ietf:wg:oauth:2.0:oob").put("grant_type", "refresh_token"),
				null);
		if (r.code == 400 || r.code == 401) {
			p.edit().clear().apply();
			Prefs.version++;
			throw new IOException("Trakt signed this TV out");
		}
		if (r.code != 200)
			throw new IOException("Trakt returned HTTP " + r.code);
		// If the stored refresh token changed during the request, for example by signOut(), the
		// new tokens are dropped rather than signing the device back in.
		if (!refresh.equals(p.getString("refresh", "")))
			throw new IOException("not signed in");
		save(context, new JSONObject(r.body));
		return p.getString("access", "");
	}

	/**
	 * Failures of watched history or watchlists propagate to the caller; activity, playback,
	 * up-next and recommendation failures are logged and leave those parts empty.
	 */
	static Lists lists(Context context) throws Exception
	{
		Lists out = new Lists();
		try {
			out.activity = activity(context);
		} catch (Exception e) {
			AppLog.w("trakt activity: " + e.getMessage());
		}
		HashMap<String, String> at = new HashMap<>();
		// Must run before playback(), which reads the watch times collected in at.
		watched(context, "/sync/watched/movies", "movie", out.watched, at);
		List<Seen> shows = watched(context, "/sync/watched/shows?extended=noseasons", "show", out.watched, at);
		try {
			playback(context, out, at);
		} catch (Exception e) {
			AppLog.w("trakt playback: " + e.getMessage());
		}
		try {
			// Runs after playback() so a show that already has a paused entry is not queried
			// again.
			upNext(context, shows, out);
		} catch (Exception e) {
			AppLog.w("trakt up next: " + e.getMessage());
		}
		watchlist(context, "/sync/watchlist/movies", "movie", out.watchlistMovies);
		watchlist(context, "/sync/watchlist/shows", "show", out.watchlistShows);
		try {
			recommended(context, "/recommendations/movies?ignore_collected=true&limit=20", "movie", out.recommendedMovies);
			recommended(context, "/recommendations/shows?ignore_collected=true&limit=20", "show", out.recommendedShows);
		} catch (Exception e) {
			AppLog.w("trakt recommendations: " + e.getMessage());
		}
		return out;
	}

	/**
	 * Parses the array incrementally, keeping only the ids under the type object and the two
	 * timestamps; entries without a positive tmdb id are dropped. Returns only show entries, but
	 * adds every key and time to keys and at.
	 */
	private static List<Seen> watched(Context context, String path, String type, Set<String> keys, Map<String, String> at)
			throws Exception
	{
		List<Seen> out = new ArrayList<>();
		stream(context, path, j -> {
			j.beginArray();
			while (j.hasNext()) {
				j.beginObject();
				int tmdb = 0, trakt = 0;
				String watched = "", updated = "";
				while (j.hasNext()) {
					String f = j.nextName();
					if (f.equals("last_watched_at")) {
						watched = string(j);
					} else if (f.equals("last_updated_at")) {
						updated = string(j);
					} else if (f.equals(type) && j.peek() == JsonToken.BEGIN_OBJECT) {
						j.beginObject();
						while (j.hasNext()) {
							if (j.nextName().equals("ids") && j.peek() == JsonToken.BEGIN_OBJECT) {
								j.beginObject();
								while (j.hasNext()) {
									String id = j.nextName();
									if (id.equals("tmdb"))
										tmdb = number(j);
									else if (id.equals("trakt"))
										trakt = number(j);
									else
										j.skipValue();
								}
								j.endObject();
							} else
								j.skipValue();
						}
						j.endObject();
					} else
						j.skipValue();
				}
				j.endObject();
				if (tmdb > 0) {
					Seen s = new Seen();
					s.key = (type.equals("show") ? "tv" : "movie") + ":" + tmdb;
					// Keeps the lexically greater timestamp, which for same-format ISO 8601
					// strings is the later one.
					s.at = watched.compareTo(updated) > 0 ? watched : updated;
					s.trakt = trakt;
					keys.add(s.key);
					at.put(s.key, s.at);
					if (type.equals("show"))
						out.add(s);
				}
			}
			j.endArray();
		});
		return out;
	}

	/**
	 * Non-string values such as null are skipped so the reader stays aligned, and "" is returned.
	 */
	private static String string(JsonReader j) throws IOException
	{
		if (j.peek() == JsonToken.STRING)
			return j.nextString();
		j.skipValue();
		return "";
	}

	/**
	 * Non-numeric values are skipped and read as 0, which the tmdb > 0 check then rejects.
	 */
	private static int number(JsonReader j) throws IOException
	{
		if (j.peek() == JsonToken.NUMBER)
			return j.nextInt();
		j.skipValue();
		return 0;
	}

	static String activity(Context context) throws Exception
	{
		return new JSONObject(get(context, "/sync/last_activities")).optString("all");
	}

	/**
	 * Keeps one entry per key, newest paused_at first, and drops items watched at or after the
	 * time they were paused.
	 */
	private static void playback(Context context, Lists out, Map<String, String> at) throws Exception
	{
		JSONArray list = new JSONArray(get(context, "/sync/playback?limit=20"));
		List<JSONObject> items = new ArrayList<>();
		for (int i = 0; i < list.length(); i++)
			if (list.optJSONObject(i) != null)
				items.add(list.optJSONObject(i));
		Collections.sort(items, (a, b) -> b.optString("paused_at").compareTo(a.optString("paused_at")));
		for (JSONObject item : items) {
			String type = item.optString("type");
			boolean movie = "movie".equals(type);
			String key = key(item, movie ? "movie" : "show");
			JSONObject episode = movie ? null : item.optJSONObject("episode");
			if (key == null || has(out.progress, key))
				continue;
			String seen = at.get(key);
			// A watch time equal to or later than the pause means the item was finished after
			// pausing, so it is not offered for resume.
			if (seen != null && seen.compareTo(item.optString("paused_at")) >= 0)
				continue;
			out.progress.add(new Progress(key, episode == null ? 0 : episode.optInt("season"), episode == null ? 0 : episode.optInt("number"), true));
		}
	}

	/**
	 * Walks shows from most recently watched and asks Trakt for each one's next episode, adding it
	 * only while aired episodes remain unwatched.
	 */
	private static void upNext(Context context, List<Seen> shows, Lists out) throws Exception
	{
		List<Seen> recent = new ArrayList<>(shows);
		Collections.sort(recent, (a, b) -> b.at.compareTo(a.at));
		int found = 0;
		for (Seen s : recent) {
			if (found >= UP_NEXT_SHOWS)
				break;
			if (s.trakt <= 0 || has(out.progress, s.key))
				continue;
			// Counted before the request, so a show with nothing left still uses one of the
			// UP_NEXT_SHOWS slots.
			found++;
			JSONObject p = new JSONObject(get(context, "/shows/" + s.trakt + "/progress/watched?specials=false&count_specials=false"));
			JSONObject next = p.optJSONObject("next_episode");
			// completed equal to aired means the show is caught up, even if next_episode is
			// present.
			if (next == null || p.optInt("completed") >= p.optInt("aired"))
				continue;
			out.progress.add(new Progress(s.key, next.optInt("season"), next.optInt("number"), false));
		}
	}

	private static boolean has(List<Progress> progress, String key)
	{
		for (Progress p : progress)
			if (p.key.equals(key))
				return true;
		return false;
	}

	/**
	 * Takes keys in response order, skipping null rows, rows without a tmdb id and duplicates,
	 * until RECOMMENDED_MAX is reached.
	 */
	private static void recommended(Context context, String path, String type, List<String> out) throws Exception
	{
		JSONArray list = new JSONArray(get(context, path));
		for (int i = 0; i < list.length() && out.size() < RECOMMENDED_MAX; i++) {
			String key = key(list.optJSONObject(i), type);
			if (key != null && !out.contains(key))
				out.add(key);
		}
	}

	/**
	 * Sorts by listed_at, newest first, and keeps up to WATCHLIST_MAX distinct keys.
	 */
	private static void watchlist(Context context, String path, String type, List<String> out) throws Exception
	{
		JSONArray list = new JSONArray(get(context, path));
		List<JSONObject> items = new ArrayList<>();
		for (int i = 0; i < list.length(); i++)
			if (list.optJSONObject(i) != null)
				items.add(list.optJSONObject(i));
		Collections.sort(items, (a, b) -> b.optString("listed_at").compareTo(a.optString("listed_at")));
		for (JSONObject item : items) {
			if (out.size() >= WATCHLIST_MAX)
				break;
			String key = key(item, type);
			if (key != null && !out.contains(key))
				out.add(key);
		}
	}

	/**
	 * Accepts both a wrapper row such as {"movie":{"ids":{...}}} and the bare object; returns null
	 * unless a positive tmdb id exists.
	 */
	private static String key(JSONObject row, String type)
	{
		if (row == null)
			return null;
		if (row.has(type))
			row = row.optJSONObject(type);
		JSONObject ids = row == null ? null : row.optJSONObject("ids");
		int tmdb = ids == null ? 0 : ids.optInt("tmdb");
		return tmdb > 0 ? (type.equals("show") ? "tv" : "movie") + ":" + tmdb : null;
	}

	private static String clientId()
	{
		return "";
	}

	/**
	 * Unpadded, unwrapped URL-safe base64, the form PKCE verifiers and challenges use.
	 */
	private static String base64Url(byte[] bytes)
	{
		return Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
	}

	private static String get(Context context, String path) throws Exception
	{
		return request("GET", path, null, token(context), 200);
	}

	private interface Parser
	{
		void read(JsonReader reader) throws IOException;
	}

	/**
	 * Like get() but hands the body to the parser as it arrives instead of buffering it; the
	 * connection is disconnected on every path.
	 */
	private static void stream(Context context, String path, Parser parser) throws Exception
	{
		HttpURLConnection c = open("GET", path, token(context));
		try {
			int code = c.getResponseCode();
			if (code == 401)
				throw new IOException("Trakt refused the key or the sign-in");
			if (code != 200)
				throw new IOException("Trakt returned HTTP " + code);
			try (JsonReader j = new JsonReader(
					new InputStreamReader(new BufferedInputStream(c.getInputStream()), StandardCharsets.UTF_8))) {
				parser.read(j);
			}
		} finally {
			c.disconnect();
		}
	}

	private static final class Response
	{
		int code;
		String body = "";
	}

	/**
	 * Reports 401 with its own message and any other unexpected status generically, returning the
	 * body only for the expected code.
	 */
	private static String request(String method, String path, JSONObject body, String token, int expected) throws IOException
	{
		Response r = send(method, path, body, token);
		if (r.code == 401)
			throw new IOException("Trakt refused the key or the sign-in");
		if (r.code != expected)
			throw new IOException("Trakt returned HTTP " + r.code);
		return r.body;
	}

	/**
	 * Redirects are not followed, so a redirect status reaches the caller as an unexpected code;
	 * connect times out after 8 s, reads after 15 s.
	 */
	private static HttpURLConnection open(String method, String path, String token) throws IOException
	{
		HttpURLConnection c = (HttpURLConnection) new URL(API + path).openConnection();
		c.setConnectTimeout(8000);
		c.setReadTimeout(15000);
		c.setInstanceFollowRedirects(false);
		c.setRequestMethod(method);
		c.setRequestProperty("Content-Type", "application/json");
		c.setRequestProperty("User-Agent", "SellaNor");
		c.setRequestProperty("trakt-api-version", "2");
		c.setRequestProperty("trakt-api-key", clientId());
		if (token != null)
			c.setRequestProperty("Authorization", "Bearer " + token);
		return c;
	}

	/**
	 * Returns the status and body for any HTTP code; only network or I/O failures throw.
	 */
	private static Response send(String method, String path, JSONObject body, String token) throws IOException
	{
		HttpURLConnection c = open(method, path, token);
		try {
			if (body != null) {
				c.setDoOutput(true);
				try (OutputStream out = c.getOutputStream()) {
					out.write(body.toString().getBytes(StandardCharsets.UTF_8));
				}
			}
			Response r = new Response();
			r.code = c.getResponseCode();
			// For status 400 and above the body is read from the error stream, which can be null,
			// leaving body as "".
			InputStream in = r.code < 400 ? c.getInputStream() : c.getErrorStream();
			if (in != null)
				try (InputStream s = in) {
					ByteArrayOutputStream bytes = new ByteArrayOutputStream();
					byte[] b = new byte[8192];
					for (int n; (n = s.read(b)) > 0;)
						bytes.write(b, 0, n);
					r.body = bytes.toString(StandardCharsets.UTF_8.name());
				}
			return r;
		} finally {
			c.disconnect();
		}
	}
}
