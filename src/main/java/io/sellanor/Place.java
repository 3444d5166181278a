package io.sellanor;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Where the box is, guessed from its time zone through assets/zones.json: country,
 * coordinates and city, with New Delhi as the fallback.
 */
final class Place {
    private Place() {}
    private static final Pattern EURO = Pattern.compile("AT|BE|BG|CY|DE|EE|ES|FI|FR|GR|HR|IE|IT|LT|LU|LV|MT|NL|PT|SI|SK");

    private static Context app;
    private static String country = "IN", lat = "28.6139", lon = "77.2090", city = "New Delhi";
    private static boolean loaded;

    static void init(Context ctx) { app = ctx.getApplicationContext(); }

    /**
     * reads zones.json once per process; a row is "country,lat,lon[,city]", or "=zone"
     * naming another zone's row
     */
    private static synchronized void load() {
        // loaded is set before the read, so a failed read is not retried and the New Delhi values
        // stay; before init nothing is marked, so a later call still loads.
        if (loaded || app == null) return;
        loaded = true;
        String zone = TimeZone.getDefault().getID();
        try (InputStream in = app.getAssets().open("zones.json")) {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            for (int n; (n = in.read(chunk)) > 0; buf.write(chunk, 0, n));
            JSONObject table = new JSONObject(buf.toString("UTF-8"));
            String row = table.optString(zone, "");
            // zone is reassigned as each link is followed, so the city fallback comes from the
            // zone that owns the row.
            for (int hops = 0; row.startsWith("=") && hops < 3; hops++)   // follows up to three links
                row = table.optString(zone = row.substring(1), "");
            // The limit of 4 keeps commas inside a city name. A row still starting with "=" after
            // three hops has no comma and leaves the defaults.
            String[] f = row.split(",", 4);
            if (f.length >= 3) {   // without a city, it is taken from the zone id
                country = f[0]; lat = f[1]; lon = f[2];
                // "America/New_York" gives "New York".
                city = f.length > 3 ? f[3] : zone.substring(zone.lastIndexOf('/') + 1).replace('_', ' ');
            }
        } catch (Exception broken) {
            AppLog.w("place: " + zone + ": " + broken.getMessage());
        }
    }

    static boolean fromZone() {
        return true;
    }

    static String city() { if (!fromZone()) return ""; load(); return city; }

    static String latitude() {
        if (!fromZone()) return "";
        load();
        return lat;
    }

    static String longitude() {
        if (!fromZone()) return "";
        load();
        return lon;
    }

    /** the country code, upper case */
    static String region() {
        String forced = "".toUpperCase(Locale.ROOT);
        if (!forced.isEmpty()) return forced;
        load();
        return country.toUpperCase(Locale.ROOT);
    }

    /** BRL in Brazil, EUR in the euro area, USD everywhere else */
    static String currency() {
        String forced = "".toUpperCase(Locale.ROOT);
        if (!forced.isEmpty()) return forced;
        load();
        // matches() needs the whole code to match: "DE" is in the euro area, "DEU" is not.
        return country.equals("BR") ? "BRL" : EURO.matcher(country).matches() ? "EUR" : "USD";
    }
}
