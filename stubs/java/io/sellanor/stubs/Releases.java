/*
 * Stand-in for the update feed, https://updates.example/updates/stable.json, and the APK it names.
 * The release is read from stubs/data/release.properties; the APK is target/stubs/release.apk, which the
 * pom builds from stubs/data/release-manifest.xml with that version and signs with the build's release
 * key, and the feed's size and hash are taken from it.
 */
package io.sellanor.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.Map;
import java.util.Properties;

import org.json.JSONObject;

/**
 * Reloads release.properties and the built APK on every request. It answers the feed with their
 * version, size, SHA-256 and notes, or serves the APK itself at the versioned path that the feed
 * names.
 */
final class Releases {
    private Releases() {}

    static void serve(HttpExchange x, String path, Map<String, String> q) throws Exception {
        Properties release = new Properties();
        try (Reader in = Files.newBufferedReader(Paths.get("stubs/data/release.properties"), StandardCharsets.UTF_8)) { release.load(in); }
        String name = release.getProperty("versionName");
        byte[] apk = Files.readAllBytes(Paths.get("target/stubs/release.apk"));
        if (path.equals("/updates/stable.json")) {
            StringBuilder sha = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(apk)) sha.append(String.format("%02x", b & 0xff));
            JSONObject notes = new JSONObject();
            for (String key : release.stringPropertyNames()) if (key.startsWith("notes.")) notes.put(key.substring(6), release.getProperty(key));
            Web.json(x, new JSONObject().put("schema", 1).put("android", new JSONObject()
                    .put("versionCode", Long.parseLong(release.getProperty("versionCode"))).put("versionName", name)
                    .put("size", apk.length).put("minSdk", Integer.parseInt(release.getProperty("minSdk")))
                    .put("url", "https://updates.example/updates/sellanor-" + name + ".apk").put("sha256", sha).put("notes", notes)));
        } else if (path.equals("/updates/sellanor-" + name + ".apk")) {
            Web.reply(x, 200, "application/vnd.android.package-archive", apk);
        } else {
            Web.reply(x, 404, "text/plain", "not found");
        }
    }
}
