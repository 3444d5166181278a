package io.sellanor;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Home Assistant entities shown as home-screen tiles: lights, switches, fans, covers,
 * scenes, scripts, automations and buttons. One token for the server; states are read back
 * so tiles show what the devices really do.
 */
final class HomeAssistant {

    /** The entity domains that can become tiles. */
    static final List<String> DOMAINS = Collections.unmodifiableList(Arrays.asList(
            "light", "switch", "fan", "input_boolean",
            "cover",
            "scene", "script", "automation",
            "button", "input_button"));

    /** At most this many entities become tiles. */
    static final int MAX = 8;

    static final long REFRESH_MS = 30_000L;

    /** Cover classes safe to offer as a tile; other covers are left out. */
    static final List<String> SAFE_COVERS = Collections.unmodifiableList(Arrays.asList(
            "awning", "blind", "curtain", "shade", "shutter"));

    private HomeAssistant() {
    }

    static boolean hasEntities() {
        return !CONTROLS.isEmpty();
    }

    static boolean configured(Context context) {
        return offered() && hasEntities() && hasToken(context);
    }

    /**
     * Whether the tiles are on according to the app setting and the configuration.
     */
    static boolean on(Context context) {
        return Prefs.homeAssistant() && configured(context);
    }

    /** Like on(), but trusts the last token check instead of reading the secret again. */
    private static boolean onNow() {
        return Prefs.homeAssistant() && offered() && hasEntities() && tokenThere;
    }

    static List<Control> controls() {
        return CONTROLS;
    }

    static List<HomeApps.Item> items(Context context) {
        return on(context) ? tiles(context) : new ArrayList<>();
    }

    static List<HomeApps.Item> itemsNow(Context context) {
        return onNow() ? tiles(context) : new ArrayList<>();
    }

    private static List<HomeApps.Item> tiles(Context context) {
        List<HomeApps.Item> items = new ArrayList<>();
        loadNames(context);
        for (Control control : CONTROLS) {
            if (control.offered()) items.add(HomeApps.homeAssistant(control, symbol(control.domain)));
        }
        return items;
    }

    static String symbol(String domain) {
        switch (domain) {
            case "light":
                return "lightbulb";
            case "fan":
                return "fan";
            case "cover":
                return "blinds";
            case "scene":
                return "sparkles";
            case "script":
                return "play";
            case "automation":
                return "bolt";
            case "switch":
            case "input_boolean":
                return "toggle";
            default:
                return "smart_button";
        }
    }

    /**
     * Reads every entity's state on the worker; on failure the states are cleared.
     *
     * @param done posted to the main thread afterwards, may be null
     */
    static void refresh(Context context, Runnable done) {
        if (!onNow() || fetching) return;
        fetching = true;
        Context app = context.getApplicationContext();
        IO.execute(() -> {
            boolean visible = false;
            try {
                String credential = token(app);
                for (Control control : CONTROLS) {
                    // |= rather than ||, so every control is read even after one has changed.
                    visible |= read(control, credential);
                }
                // Only a fully successful pass updates readAt.
                readAt = System.currentTimeMillis();
            } catch (IOException failed) {
                AppLog.w("home assistant: " + failed.getMessage());
                for (Control control : CONTROLS) {
                    // After a failure, visible is true only if some state had been shown, since
                    // every state is now cleared to "".
                    visible |= !control.state.isEmpty();
                    control.state = "";
                }
            } finally {
                // In finally, so fetching is cleared even when an unchecked exception escapes the
                // worker.
                fetching = false;
            }
            // Names and classes are written only when some name, state or class changed.
            if (visible) saveNames(app);
            // done is posted after failures too.
            if (done != null) MAIN.post(done);
        });
    }

    /**
     * Reads one entity back from the server and answers whether its name, state or class
     * changed. An entity the server doesn't know becomes "unavailable".
     */
    private static boolean read(Control control, String credential) throws IOException {
        // A snapshot taken before the read, compared at the end to report a change.
        String snapshot = control.name + "\n" + control.state + "\n" + control.deviceClass;
        try {
            JSONObject answer = new JSONObject(request(credential, "GET",
                    "/api/states/" + control.entity, null));
            control.state = answer.optString("state", "");
            JSONObject attributes = answer.optJSONObject("attributes");
            String name = attributes == null ? ""
                    : attributes.optString("friendly_name", "").trim();
            // A missing or blank friendly name keeps the current name.
            if (!name.isEmpty()) control.name = name;
            if (control.domain.equals("cover")) {
                String current = attributes == null ? ""
                        : attributes.optString("device_class", "").trim().toLowerCase(Locale.ROOT);
                // The log line appears only when the class differs from the last one stored, so a
                // steady unsafe class is logged once.
                if (!SAFE_COVERS.contains(current) && !current.equals(control.deviceClass)) {
                    // Logged only when an unsafe class is newly seen.
                    AppLog.w("home assistant: " + control.entity + " left out ("
                            + (current.isEmpty() ? "a cover without a class"
                            : "a " + current) + ")");
                }
                // Stored even when empty. An empty class is not null but is not in SAFE_COVERS, so
                // the cover stays out.
                control.deviceClass = current;
            }
        } catch (NotFound gone) {
            // NotFound is caught here. Every other IOException goes on to the caller.
            control.state = "unavailable";
        } catch (JSONException wrong) {
            // A malformed answer becomes an IOException, so refresh() takes its failure path and
            // clears the states.
            throw new IOException("unexpected answer for " + control.entity);
        }
        return !snapshot.equals(control.name + "\n" + control.state + "\n" + control.deviceClass);
    }

    static long readAt() {
        return readAt;
    }

    /**
     * Calls the entity's service. The result hears on the main thread, and once more after
     * the state was read back.
     */
    static void activate(Context context, Control control, Result result) {
        // Fails at once without contacting the server.
        if (!onNow() || control.unavailable() || !control.offered()) {
            if (result != null) result.done(false);
            return;
        }
        Context app = context.getApplicationContext();
        String before = control.state;
        // Optimistic flip so the tile reacts immediately. It is restored to before if the call
        // fails.
        if (toggles(control.domain)) control.state = flipped(control);
        IO.execute(() -> {
            boolean ok;
            String credential = "";
            try {
                credential = token(app);
                request(credential, "POST", "/api/services/" + service(control.domain),
                        "{\"entity_id\":" + JSONObject.quote(control.entity) + "}");
                ok = true;
            } catch (IOException cant) {
                AppLog.w("home assistant: " + control.entity + ": " + cant.getMessage());
                control.state = before;
                ok = false;
            }
            // A final copy for the lambda.
            boolean finalOk = ok;
            MAIN.post(() -> {
                if (result != null) result.done(finalOk);
            });
            if (ok) {
                // Give the device a moment, then read back its real state.
                try {
                    // Waits 1200 ms, then reads the state back. A failed or interrupted read-back
                    // is ignored, and result still hears true a second time.
                    Thread.sleep(1200);
                    read(control, credential);
                } catch (InterruptedException | IOException ignored) {
                }
                if (result != null) MAIN.post(() -> result.done(true));
            }
        });
    }

    private static boolean toggles(String domain) {
        return domain.equals("light") || domain.equals("switch") || domain.equals("fan")
                || domain.equals("input_boolean") || domain.equals("cover");
    }

    private static String flipped(Control control) {
        // An open cover flips to "closed", anything else to "open".
        if (control.domain.equals("cover")) return control.on() ? "closed" : "open";
        return control.on() ? "off" : "on";
    }

    static String service(String domain) {
        switch (domain) {
            case "light":
            case "switch":
            case "fan":
            case "input_boolean":
            case "cover":
                // The same domains as toggles(), so the optimistic flip matches the service
                // called.
                return "homeassistant/toggle";
            case "scene":
                return "scene/turn_on";
            case "script":
                return "script/turn_on";
            case "automation":
                return "automation/trigger";
            default:
                // button.press and input_button.press share the verb.
                return domain + "/press";
        }
    }

    /**
     * Clears the saved names and classes and resets every entity to its fallback name.
     */
    static void forget(Context context) {
        // Clears every key in this preferences file. namesLoaded is reset so the next tiles()
        // reloads from the now-empty file.
        prefs(context).edit().clear().apply();
        namesLoaded = false;
        readAt = 0L;
        for (Control control : CONTROLS) {
            control.state = "";
            control.name = fallbackName(control.entity);
            // Null lets loadNames() fill the class from saved preferences again.
            control.deviceClass = null;
        }
    }

    /**
     * Whether the token is there; also remembers the answer for onNow().
     */
    static boolean hasToken(Context context) {
        tokenThere = !Secrets.get(context, "home_assistant_token").isEmpty();
        return tokenThere;
    }

    private static String token(Context context) throws IOException {
        String credential = Secrets.get(context, "home_assistant_token");
        tokenThere = !credential.isEmpty();
        // A missing token is thrown as an IOException, so callers handle it like a network
        // failure.
        if (credential.isEmpty()) {
            throw new IOException("no token: send it with tools/send_key.py"
                    + " <IP> home_assistant_token");
        }
        return credential;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences("home-assistant",
                Context.MODE_PRIVATE);
    }

    private static void loadNames(Context context) {
        if (namesLoaded) return;
        // Set before the loop, so saved names load once until forget() resets the flag.
        namesLoaded = true;
        SharedPreferences saved = prefs(context);
        for (Control control : CONTROLS) {
            String remembered = saved.getString("name:" + control.entity, "");
            if (!remembered.isEmpty()) control.name = remembered;
            // A class already read from the server wins over the saved one.
            if (control.deviceClass == null) {
                control.deviceClass = saved.getString("class:" + control.entity, null);
            }
        }
    }

    private static void saveNames(Context context) {
        SharedPreferences.Editor editor = prefs(context).edit();
        for (Control control : CONTROLS) {
            editor.putString("name:" + control.entity, control.name);
            // Null classes are not written, so an absent key reads back as null.
            if (control.deviceClass != null) {
                editor.putString("class:" + control.entity, control.deviceClass);
            }
        }
        editor.apply();
    }

    /**
     * A name made from the entity id, used until the server gives a friendly one.
     */
    private static String fallbackName(String entity) {
        // For example, "light.living_room" gives "Living room". With nothing after the dot, the
        // whole id is used.
        String spaced = entity.substring(entity.indexOf('.') + 1).replace('_', ' ').trim();
        return spaced.isEmpty() ? entity
                : spaced.substring(0, 1).toUpperCase(Locale.ROOT) + spaced.substring(1);
    }

    /**
     * Turns a comma-separated list of entity ids into controls, skipping bad, repeated and
     * unsupported ones.
     */
    static List<Control> parse(String raw) {
        List<Control> accepted = new ArrayList<>();
        List<String> seen = new ArrayList<>();
        // "".split(",") yields one empty piece, which has no dot and is skipped.
        for (String piece : raw.split(",")) {
            // Lowercased before the duplicate check, so "Light.A" and "light.a" count as one.
            String entity = piece.trim().toLowerCase(Locale.ROOT);
            int dot = entity.indexOf('.');
            if (dot <= 0 || dot == entity.length() - 1 || seen.contains(entity)) continue;
            // The character class excludes dots, so "a.b.c" is rejected.
            if (!entity.matches("[a-z0-9_]+\\.[a-z0-9_]+")) continue;
            if (!DOMAINS.contains(entity.substring(0, dot))) {
                AppLog.w("home assistant: " + entity + " left out (only " + DOMAINS + ")");
                continue;
            }
            // Only entities that passed every check count. The ninth valid one stops the scan.
            if (accepted.size() == MAX) {
                AppLog.w("home assistant: more than " + MAX + " entities, " + entity
                        + " left out");
                break;
            }
            seen.add(entity);
            accepted.add(new Control(entity));
        }
        return Collections.unmodifiableList(accepted);
    }

    private static String trimSlash(String url) {
        while (url.endsWith("/")) url = url.substring(0, url.length() - 1);
        return url;
    }

    private static String request(String credential, String method, String path, String body)
            throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(SERVER + path)
                .openConnection();
        // Redirects are not followed, so the bearer token is never re-sent to another location. A
        // 3xx answer becomes an error below.
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(3_000);
        connection.setReadTimeout(5_000);
        connection.setRequestMethod(method);
        connection.setRequestProperty("Authorization", "Bearer " + credential);
        connection.setRequestProperty("User-Agent", "SellaNor");
        try {
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                try (OutputStream stream = connection.getOutputStream()) {
                    stream.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            int code = connection.getResponseCode();
            // 404 is checked first, so read() can turn it into "unavailable".
            if (code == 404) throw new NotFound();
            if (code == 401) throw new IOException("the token was refused (HTTP 401)");
            if (code >= 300 && code < 400) {
                throw new IOException("HTTP " + code + ": redirects aren't followed");
            }
            // Anything other than 200 or 201 is a failure.
            if (code != 200 && code != 201) {
                throw new IOException("HTTP " + code);
            }
            try (InputStream stream = connection.getInputStream()) {
                ByteArrayOutputStream received = new ByteArrayOutputStream();
                byte[] chunk = new byte[8192];
                for (int read; (read = stream.read(chunk)) > 0; ) received.write(chunk, 0, read);
                return received.toString(StandardCharsets.UTF_8.name());
            }
        } finally {
            // disconnect runs on every path, including thrown errors.
            connection.disconnect();
        }
    }

    /** Home Assistant tiles aren't offered in this build. */
    static boolean offered() {
        // Always false, so configured(), on() and onNow() are false. items() is always empty, and
        // refresh() and activate() return early.
        return false;
    }

    interface Result {
        void done(boolean ok);
    }

    /**
     * One entity, one tile; the live fields move between the worker's scan and the main
     * thread's paint, so they are volatile.
     */
    static final class Control {
        final String entity, domain;
        volatile String name;
        volatile String state = "";
        /**
         * The server's class of a cover; null until known, and a cover without a safe class
         * gets no tile.
         */
        volatile String deviceClass;

        Control(String entity) {
            this.entity = entity;
            domain = entity.substring(0, entity.indexOf('.'));
            name = fallbackName(entity);
        }

        /**
         * What the tile shows as on: a cover's open and opening, the others' on.
         */
        boolean on() {
            // "unavailable" and "unknown" count as off in every domain.
            if (state.equals("unavailable") || state.equals("unknown")) return false;
            switch (domain) {
                case "light":
                case "switch":
                case "fan":
                case "input_boolean":
                case "automation":
                    return state.equals("on");
                case "cover":
                    return state.equals("open") || state.equals("opening");
                default:
                    // Scenes, scripts and buttons always show as on.
                    return true;
            }
        }

        /**
         * Whether the entity has an on/off state, unlike scenes, scripts and buttons.
         */
        boolean hasOnOff() {
            return !domain.equals("scene") && !domain.equals("script")
                    && !domain.equals("button") && !domain.equals("input_button");
        }

        boolean unavailable() {
            return state.equals("unavailable");
        }

        /**
         * Every entity but a cover is offered; a cover only once its class is known and safe.
         */
        boolean offered() {
            // && binds tighter than ||. Non-covers are always offered.
            return !domain.equals("cover") || deviceClass != null
                    && SAFE_COVERS.contains(deviceClass);
        }
    }

    /**
     * An answered "no such entity": a tile to hide.
     */
    private static final class NotFound extends IOException {
        NotFound() {
            super("HTTP 404");
        }
    }

    /**
     * One thread, so requests run one at a time in submission order. As a daemon thread it does
     * not keep the process alive.
     */
    private static final ExecutorService IO = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "home-assistant");
        thread.setDaemon(true);
        return thread;
    });
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    // No server address or entities in this build.
    private static final String SERVER = trimSlash("");
    /**
     * parse("") yields an empty list, so hasEntities() is false and missing() gives the
     * home_assistant_entities sentence.
     */
    private static final List<Control> CONTROLS =
            parse("");

    /**
     * These flags are written on the worker and read on the main thread.
     */
    private static volatile boolean fetching;
    private static volatile boolean namesLoaded;
    private static volatile boolean tokenThere;
    private static volatile long readAt;
}
