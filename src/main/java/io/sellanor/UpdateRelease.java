/*
 * Parses one release from the update feed's JSON and validates it in the constructor. The
 * constructor throws on any schema other than 1, a missing required field or a value outside the
 * accepted bounds.
 */
package io.sellanor;

import java.net.URI;

import org.json.JSONObject;

final class UpdateRelease {
  static final String FEED = "https://updates.example/updates/stable.json";
  /**
   * 128 shifted left by 20 is 134,217,728 bytes, or 128 MiB.
   */
  static final long MAX_SIZE = 128L << 20;
  final long code;
  final long size;
  final int minSdk;
  final String name;
  final String url;
  final String sha256;
  final JSONObject notes;
  final JSONObject json;

  UpdateRelease(final JSONObject root) throws Exception {
    if (root.getInt("schema") != 1) throw new IllegalArgumentException("schema");
    final JSONObject android = root.getJSONObject("android");
    code = android.getLong("versionCode");
    size = android.getLong("size");
    minSdk = android.getInt("minSdk");
    name = android.getString("versionName");
    url = android.getString("url");
    sha256 = android.getString("sha256");
    final URI uri = new URI(url);
    // versionCode must fit an int, and the name must be at most 48 letters, digits or . + _ -
    // characters. The hash must be 64 lowercase hex digits.
    if (code < 1L || code > Integer.MAX_VALUE || size < 1L || size > MAX_SIZE
            || minSdk < 28 || name.length() > 48 || !name.matches("[0-9A-Za-z.+_-]+")
            || !sha256.matches("[a-f0-9]{64}") || !trusted(uri))
      throw new IllegalArgumentException("release");
    notes = android.optJSONObject("notes");
    json = root;
  }

  /**
   * Requires https to the feed's own host on the default port or 443, with no user info or
   * fragment.
   */
  static boolean trusted(final URI uri) {
    return "https".equals(uri.getScheme()) && "updates.example".equals(uri.getHost()) &&
            (uri.getPort() == -1 || uri.getPort() == 443) &&
            uri.getUserInfo() == null && uri.getFragment() == null;
  }

  String notes() {
    if (notes == null) return "";
    // Picks the notes for the current language, else English, else an empty string, cut to 1200
    // characters.
    final String value = notes.optString(Ui.language, notes.optString("en", ""));
    return value.length() > 1200 ? value.substring(0, 1200) : value;
  }
}
