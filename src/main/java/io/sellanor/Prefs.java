package io.sellanor;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/** Типизированный доступ к настройкам (SharedPreferences). Счётчик version инкрементируется
 *  при каждом изменении. */
final class Prefs {
    private Prefs() {}

    /**
     * Bumped after every successful write, so a reader can compare it with a saved value to see
     * that some setting changed.
     */
    static volatile int version;
    private static Context app;

    static void init(Context c) {
        app = c.getApplicationContext();
        // Runs before any remote key lookup, so remote-keys.txt already holds the migrated
        // assignments.
        migrateKeys();
        Ui.applyLanguage();
    }

    private static SharedPreferences sp() {
        return app.getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    private static void put(String key, String v) {
        sp().edit().putString(key, v).apply();
        version++;
    }

    private static void put(String key, boolean v) {
        sp().edit().putBoolean(key, v).apply();
        version++;
    }

    // --- app language preference ---
    static String language() {
        // Returns "auto" when called before init. Only the language prefix counts: "pt-BR" becomes
        // "pt", and anything unknown becomes "auto".
        String raw = app == null ? "auto" : sp().getString("language", "auto").trim().toLowerCase(Locale.ROOT);
        if (raw.startsWith("ru")) return "ru";
        if (raw.startsWith("pt")) return "pt";
        if (raw.startsWith("es")) return "es";
        if (raw.startsWith("de")) return "de";
        if (raw.startsWith("en")) return "en";
        return "auto";
    }

    static void setLanguage(String v) {
        put("language", v);
        Ui.applyLanguage();
    }

    // --- temperature units ---
    static String temperature() {
        // A missing value means Celsius. A stored value starting with neither F nor C reads back
        // as "auto".
        String raw = sp().getString("temperature", "C").trim().toUpperCase(Locale.ROOT);
        if (raw.startsWith("F")) return "F";
        if (raw.startsWith("C")) return "C";
        return "auto";
    }
    static void setTemperature(String v) { put("temperature", v); }

    // --- appearance ---
    static String theme() {
        String value = sp().getString("theme", "auto");
        // Any stored value other than light or dark reads as auto, including an empty one.
        return value.equals("light") || value.equals("dark") ? value : "auto";
    }
    static void setTheme(String v) { put("theme", v); }

    // --- personal greeting ---
    static String userName() { return sp().getString("userName", ""); }
    /** Collapses control characters and whitespace runs to single spaces and caps the name at 40 code points. */
    static void setUserName(String v) {
        // For example, " Ann\t\n Lee " becomes "Ann Lee".
        String normalized = v.replaceAll("[\\p{Cntrl}\\s\\u00a0]+", " ").trim();
        // The cut is made at a code point offset, so a surrogate pair is never split.
        put("userName", normalized.codePointCount(0, normalized.length()) > 40
                ? normalized.substring(0, normalized.offsetByCodePoints(0, 40)) : normalized);
    }
    static String recommendationTitle() {
        String name = userName();
        if (name.isEmpty()) return Ui.tr("Para você", "For You");
        return name + ", " + Ui.tr("para você", "for you", "para ti");
    }

    // --- city: until one is chosen, the place guessed from the time zone ---
    static String city() { return sp().getString("city", Place.city()).trim(); }
    static String latitude() { return sp().getString("latitude", Place.latitude()); }
    static String longitude() { return sp().getString("longitude", Place.longitude()); }
    static void setCity(String c, String lat, String lon) {
        // One editor writes all three keys together and bumps version once.
        sp().edit().putString("city", c).putString("latitude", lat)
                .putString("longitude", lon).apply();
        version++;
    }

    // --- weather card on/off ---
    static boolean weather() { return sp().getBoolean("weather", true); }
    static void setWeather(boolean v) { put("weather", v); }

    // --- daily motivation card ---
    static boolean quotes() { return sp().getBoolean("quotes", true); }
    static void setQuotes(boolean v) { put("quotes", v); }

    // --- crypto тикеры по индексу, по умолчанию все включены ---
    static boolean coin(int i) { return sp().getBoolean("coin" + i, true); }
    static void setCoin(int i, boolean v) { put("coin" + i, v); }

    // --- shelf содержимое и порядок: список id через запятую; null = ещё не настроено ---
    static List<String> shelf() {
        String s = sp().getString("shelf", null);
        if (s == null) return null;
        List<String> out = new ArrayList<>();
        // Empty ids are skipped, so a stored "" reads back as an empty list, which is distinct
        // from null. Ids must not contain commas.
        for (String id : s.split(",")) if (!id.isEmpty()) out.add(id);
        return out;
    }
    static void setShelf(List<String> ids) {
        StringBuilder sb = new StringBuilder();
        for (String id : ids) sb.append(sb.length() == 0 ? "" : ",").append(id);
        put("shelf", sb.toString());
    }

    // --- sleep timer: wall-clock end (0 = off) and the uptime mark of the set ---
    static long sleepAt() { return sp().getLong("sleepAt", 0); }
    static long sleepFrom() { return sp().getLong("sleepFrom", 0); }
    static void setSleepAt(long at, long from) {
        // Both keys in one editor, like setCity.
        sp().edit().putLong("sleepAt", at).putLong("sleepFrom", from).apply();
        version++;
    }
    /** Index into SleepOverlay's places; 0 is the top centre. */
    static int sleepPlace() { return sp().getInt("sleepPlace", 0); }
    static boolean sleepShown() { return sp().getBoolean("sleepShown", true); }

    // --- what is playing, on the clock and the screensaver ---
    static boolean nowPlaying() { return sp().getBoolean("nowPlaying", true); }

    // --- IPTV wallpaper: "auto", day1..day5 or night1..night5 ---
    static String iptvWall() { return sp().getString("iptvWall", "auto"); }
    static void setIptvWall(String v) { put("iptvWall", v); }
    static boolean iptvBlur() { return sp().getBoolean("iptvBlur", false); }
    static void setIptvBlur(boolean v) { put("iptvBlur", v); }

    // --- photos as picks and background ---
    static boolean photos() { return sp().getBoolean("photos", false); }
    static void setPhotos(boolean v) { put("photos", v); }

    // --- Home Assistant tiles ---
    static boolean homeAssistant() { return sp().getBoolean("homeAssistant", true); }

    // --- anonymous install ping ---
    static boolean ping() { return sp().getBoolean("ping", true); }

    /** Re-reads the settings file, for a process whose settings another process wrote. */
    @SuppressWarnings("deprecation")
    static void reload() {
        app.getSharedPreferences("settings", Context.MODE_MULTI_PROCESS);
        Ui.applyLanguage();
    }

    // --- пульт: keyCode → пакет приложения (пусто = ничего не запускать) ---
    // KEYS — список клавиш, которые обслуживаются на текущем устройстве.
    static final int KEY_YOUTUBE = 190, KEY_NETFLIX = 4062;
    static final int KEY_PRIME = 4099, KEY_TCL_CHANNEL = 4020, KEY_VESTEL_NETFLIX = 265;
    /**
     * Fixed at class load from the device brand. The order doubles as the index into keyApps.
     * Vestel wins over Haier when both match.
     */
    static final int[] KEYS = RemoteKeys.VESTEL
            ? new int[]{KEY_VESTEL_NETFLIX}
            : RemoteKeys.HAIER ? new int[]{KEY_NETFLIX}
            : new int[]{KEY_NETFLIX, KEY_YOUTUBE, KEY_PRIME, KEY_TCL_CHANNEL};

    private static String defaultApp(int keyCode) {
        switch (keyCode) {
            case KEY_YOUTUBE: return "com.google.android.youtube.tv";
            case KEY_NETFLIX: return "com.netflix.ninja";
            case KEY_VESTEL_NETFLIX: return "com.netflix.ninja";
            case KEY_PRIME: return "com.amazon.amazonvideo.livingroom";
            // Empty means the key launches nothing and is passed on.
            case KEY_TCL_CHANNEL: return "";
            default: return "";
        }
    }

    // Назначения пульта хранятся в отдельном файле в формате «keyCode=пакет» построчно.
    private static File keysFile() {
        return new File(app.getFilesDir(), "remote-keys.txt");
    }

    // Запись во временный файл с последующим rename, чтобы не оставить обрезанный файл.
    private static boolean writeKeys(String content) {
        // The temp name carries the pid, so two processes never write the same temp file.
        File tmp = new File(app.getFilesDir(), "remote-keys." + android.os.Process.myPid() + ".tmp");
        try (FileOutputStream out = new FileOutputStream(tmp)) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
            // Flushed to disk before the rename, so the renamed file is complete.
            out.getFD().sync();
        } catch (IOException e) {
            tmp.delete();
            return false;
        }
        // Returns false on a write or rename failure. Callers then leave version unchanged.
        return tmp.renameTo(keysFile());
    }

    // Переносит назначения из SharedPreferences в файл, если файла ещё нет.
    private static void migrateKeys() {
        // An existing file wins. The old prefs are only read here and are left in place.
        if (keysFile().exists()) return;
        SharedPreferences sp = sp();
        boolean any = false;
        // With nothing stored, the defaults from defaultApp apply and no file is written.
        for (int keyCode : KEYS) any |= sp.contains("key" + keyCode);
        if (!any) return;
        StringBuilder sb = new StringBuilder();
        // Every key in KEYS is written, and missing ones are filled with defaults.
        for (int keyCode : KEYS)
            sb.append(keyCode).append('=')
                    .append(sp.getString("key" + keyCode, defaultApp(keyCode))).append('\n');
        writeKeys(sb.toString());
    }

    // Кэш назначений сбрасывается по сигнатуре файла: изменение двигает mtime либо длину.
    static String keyApp(int keyCode) {
        synchronized (keyApps) {
            File f = keysFile();
            // A missing file gives lastModified 0 and length 0, so the stamp is 0 and nothing is
            // read. For example, mtime 1000 and length 50 give 31050.
            long stamp = f.lastModified() * 31 + f.length();
            if (stamp != keysStamp) {
                keysStamp = stamp;
                Arrays.fill(keyApps, null);
                if (stamp != 0) {
                    // On a read error, the lines parsed so far are kept, and the file is not read
                    // again until its signature changes.
                    try (BufferedReader in = new BufferedReader(new FileReader(f))) {
                        for (String line; (line = in.readLine()) != null; )
                            for (int i = 0; i < KEYS.length; i++) {
                                // The '=' in the prefix stops a code from matching a longer code
                                // that starts with the same digits. A later line for the same key
                                // overrides an earlier one.
                                String prefix = KEYS[i] + "=";
                                if (line.startsWith(prefix))
                                    keyApps[i] = line.substring(prefix.length());
                            }
                    } catch (IOException ignored) {}
                }
            }
            // A key outside KEYS, or one without a line in the file, falls back to defaultApp. A
            // stored empty string is returned as is.
            for (int i = 0; i < KEYS.length; i++)
                if (KEYS[i] == keyCode) {
                    String a = keyApps[i];
                    if (a != null) return a;
                    break;
                }
            return defaultApp(keyCode);
        }
    }
    /**
     * Slot i holds the file's value for KEYS[i]. Null means the file has no line for it.
     */
    private static final String[] keyApps = new String[KEYS.length];
    private static long keysStamp = Long.MIN_VALUE; // сигнатура файла; MIN — данные ещё не читаны

    static void setKeyApp(int keyCode, String pkg) {
        StringBuilder sb = new StringBuilder();
        for (int k : KEYS)
            sb.append(k).append('=').append(k == keyCode ? pkg : keyApp(k)).append('\n');
        // version changes only if the write succeeded.
        if (writeKeys(sb.toString())) version++;
    }
}
