/*
 * Sends an install ping, when the ping switch is on, as one JSON POST carrying an id, the
 * installed version and the device's brand, model and Android release. id() makes a random UUID on
 * first use and keeps it in the "ping" prefs, so later pings reuse it.
 */
package io.sellanor;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.UUID;

import org.json.JSONObject;

/**
 * An anonymous install ping: a random id kept in prefs, the app version, and the
 * device's brand, model and Android release.
 */
final class Ping {
    private Ping() {}

    static void send(Context ctx) {
        Prefs.reload();
        if (!Prefs.ping()) return;   // switched off in settings
        HttpURLConnection c = null;
        try {
            JSONObject body = new JSONObject()
                    .put("id", id(ctx))
                    .put("v", Updates.installedVersion(ctx))
                    .put("brand", Build.BRAND)
                    .put("model", Build.MODEL)
                    .put("android", Build.VERSION.RELEASE);
            c = (HttpURLConnection) new URL("https://ping.example/api/ping").openConnection();
            c.setConnectTimeout(10_000);
            c.setReadTimeout(10_000);
            c.setRequestMethod("POST");
            c.setRequestProperty("Content-Type", "application/json");
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) { out.write(body.toString().getBytes("UTF-8")); }
            // Reading the response code makes the request complete; the code itself is ignored.
            c.getResponseCode();
        } catch (Exception offline) {
            AppLog.w("ping: " + offline);
        } finally {
            if (c != null) c.disconnect();
        }
    }

    /** a random id, made on first use and kept */
    private static String id(Context ctx) {
        SharedPreferences p = ctx.getSharedPreferences("ping", Context.MODE_PRIVATE);
        String saved = p.getString("id", "");
        if (saved.isEmpty()) {
            // The new id is assigned to saved inside the put, so it is returned at once even
            // though apply writes it asynchronously.
            p.edit().putString("id", saved = UUID.randomUUID().toString()).apply();
        }
        return saved;
    }
}
