/*
 * Stand-in for Open-Meteo: the forecast (api.open-meteo.com/v1/forecast) and the place search
 * (geocoding-api.open-meteo.com/v1/search). Sunrise and sunset come from the solar formula for the
 * coordinates and date, temperatures and weather codes are made up from place and hour, the time zone
 * of timezone=auto is the nearest one of src/main/assets/zones.json, and places come from
 * stubs/data/cities.csv.
 */
package io.sellanor.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class Weather {
    private static final int[] SKY = {0, 0, 1, 1, 2, 3, 3, 45, 61, 63, 80, 95};
    private static JSONObject zones;

    private Weather() {}

    static void search(HttpExchange x, String path, Map<String, String> q) throws Exception {
        String name = q.getOrDefault("name", "").trim().toLowerCase(Locale.ROOT);
        int count = Integer.parseInt(q.getOrDefault("count", "10"));
        JSONArray found = new JSONArray();
        // Columns: English name; Russian name; region; country; latitude; longitude.
        for (String[] c : Web.rows("cities.csv")) {
            if (name.isEmpty() || found.length() >= count) break;
            if (!c[0].toLowerCase(Locale.ROOT).startsWith(name) && !c[1].toLowerCase(Locale.ROOT).startsWith(name)) continue;
            // Ids here are running numbers 1, 2, 3 and each result holds only id, name,
            // coordinates, admin1 and country, where the real search gives GeoNames ids and adds
            // fields such as timezone, elevation and population. Only language=ru changes the
            // name; any other language gives the English one.
            found.put(new JSONObject().put("id", found.length() + 1).put("name", "ru".equals(q.get("language")) ? c[1] : c[0])
                    .put("latitude", Double.parseDouble(c[4])).put("longitude", Double.parseDouble(c[5]))
                    .put("admin1", c[2]).put("country", c[3]));
        }
        JSONObject out = new JSONObject().put("generationtime_ms", 0.2);
        // Like the real service: no match, no results field.
        if (found.length() > 0) out.put("results", found);
        Web.json(x, out);
    }

    /**
     * Any path of the host gets this forecast. The reply always holds current, hourly and daily
     * with the same fixed variables, whatever the current, hourly and daily parameters ask for,
     * where the real service returns only the variables requested.
     */
    static void forecast(HttpExchange x, String path, Map<String, String> q) throws Exception {
        // A missing or unparsable latitude or longitude throws here and ends as a plain-text 500
        // from Web.handle, where the real service answers 400 with a JSON error reason.
        double lat = Double.parseDouble(q.get("latitude")), lon = Double.parseDouble(q.get("longitude"));
        String tz = q.getOrDefault("timezone", "GMT");
        ZoneId zone = ZoneId.of("auto".equals(tz) ? nearestZone(lat, lon) : tz);
        ZonedDateTime now = ZonedDateTime.now(zone);
        // Any number of days is accepted here, where the real service refuses forecast_days above
        // 16.
        int days = Integer.parseInt(q.getOrDefault("forecast_days", "7"));
        JSONArray hours = new JSONArray(), temps = new JSONArray(), codes = new JSONArray(), light = new JSONArray();
        JSONArray dates = new JSONArray(), max = new JSONArray(), min = new JSONArray(), rises = new JSONArray(), sets = new JSONArray();
        for (int d = 0; d < days; d++) {
            LocalDate date = now.toLocalDate().plusDays(d);
            long[] sun = sun(lat, lon, date);
            double high = -99, low = 99;
            for (int h = 0; h < 24; h++) {
                long at = date.atTime(h, 0).atZone(zone).toEpochSecond();
                double t = temperature(lat, lon, at);
                high = Math.max(high, t);
                low = Math.min(low, t);
                hours.put(stamp(date.atTime(h, 0)));
                temps.put(t);
                codes.put(code(lat, lon, at, t));
                light.put(at >= sun[0] && at < sun[1] ? 1 : 0);
            }
            dates.put(date.toString());
            max.put(high);
            min.put(low);
            rises.put(stamp(LocalDateTime.ofInstant(Instant.ofEpochSecond(sun[0]), zone)));
            sets.put(stamp(LocalDateTime.ofInstant(Instant.ofEpochSecond(sun[1]), zone)));
        }
        long at = now.toEpochSecond();
        long[] sun = sun(lat, lon, now.toLocalDate());
        double t = temperature(lat, lon, at);
        Web.json(x, new JSONObject().put("latitude", lat).put("longitude", lon).put("timezone", zone.getId())
                .put("utc_offset_seconds", now.getOffset().getTotalSeconds())
                .put("current", new JSONObject().put("time", stamp(now.toLocalDateTime().truncatedTo(ChronoUnit.MINUTES)))
                        .put("temperature_2m", t).put("weather_code", code(lat, lon, at, t))
                        .put("is_day", at >= sun[0] && at < sun[1] ? 1 : 0))
                .put("hourly", new JSONObject().put("time", hours).put("temperature_2m", temps)
                        .put("weather_code", codes).put("is_day", light))
                .put("daily", new JSONObject().put("time", dates).put("temperature_2m_max", max)
                        .put("temperature_2m_min", min).put("sunrise", rises).put("sunset", sets)));
    }

    private static String stamp(LocalDateTime time) {
        return time.truncatedTo(ChronoUnit.MINUTES).toString().substring(0, 16);
    }

    /**
     * Sunrise and sunset in epoch seconds: NOAA's solar formula (equation of time, declination, hour
     * angle for a zenith of 90.833°). Polar night gives both at noon, polar day a 24-hour day.
     */
    static long[] sun(double lat, double lon, LocalDate date) {
        double g = 2 * Math.PI / 365 * (date.getDayOfYear() - 1);
        double eqTime = 229.18 * (0.000075 + 0.001868 * Math.cos(g) - 0.032077 * Math.sin(g)
                - 0.014615 * Math.cos(2 * g) - 0.040849 * Math.sin(2 * g));
        double decl = 0.006918 - 0.399912 * Math.cos(g) + 0.070257 * Math.sin(g) - 0.006758 * Math.cos(2 * g)
                + 0.000907 * Math.sin(2 * g) - 0.002697 * Math.cos(3 * g) + 0.00148 * Math.sin(3 * g);
        double phi = Math.toRadians(lat);
        double cos = Math.cos(Math.toRadians(90.833)) / (Math.cos(phi) * Math.cos(decl)) - Math.tan(phi) * Math.tan(decl);
        double ha = Math.toDegrees(Math.acos(Math.max(-1, Math.min(1, cos))));
        long midnight = date.atStartOfDay(ZoneOffset.UTC).toEpochSecond();
        return new long[] {midnight + Math.round((720 - 4 * (lon + ha) - eqTime) * 60),
                midnight + Math.round((720 - 4 * (lon - ha) - eqTime) * 60)};
    }

    /** Warmer near the equator and in the local summer, warmest at 3 pm solar time, with a slow wobble. */
    static double temperature(double lat, double lon, long epochSecond) {
        double day = epochSecond / 86400.0;
        double solarHour = ((epochSecond / 3600.0 + lon / 15) % 24 + 24) % 24;
        double season = Math.cos(2 * Math.PI * (day % 365.2422 - 200) / 365.2422) * Math.signum(lat);
        double t = 27 - 0.45 * Math.abs(lat) + 0.25 * Math.abs(lat) * season
                + (4 + 0.05 * Math.abs(lat)) * Math.cos(2 * Math.PI * (solarHour - 15) / 24)
                + 2 * Math.sin(day * 0.9 + lon);
        return Math.round(t * 10) / 10.0;
    }

    /** A WMO code that holds for three hours at a place; rain turns to snow below freezing. */
    static int code(double lat, double lon, long epochSecond, double temperature) {
        long h = Math.round(lat * 10) * 31 + Math.round(lon * 10) * 17 + epochSecond / 10800;
        int code = SKY[(int) Math.floorMod(h * 2654435761L >> 7, (long) SKY.length)];
        if (temperature < 0.5 && code >= 61 && code <= 80) return code == 80 ? 85 : code + 10;
        return code;
    }

    private static synchronized String nearestZone(double lat, double lon) throws Exception {
        if (zones == null) zones = new JSONObject(new String(Files.readAllBytes(Paths.get("src/main/assets/zones.json")), "UTF-8"));
        String best = "GMT";
        double bestDistance = Double.MAX_VALUE;
        for (Iterator<String> it = zones.keys(); it.hasNext();) {
            String zone = it.next();
            String[] row = zones.getString(zone).split(",");
            if (row.length < 3) continue;
            double dLat = Double.parseDouble(row[1]) - lat;
            double dLon = (Double.parseDouble(row[2]) - lon) * Math.cos(Math.toRadians(lat));
            double distance = dLat * dLat + dLon * dLon;
            if (distance < bestDistance) { best = zone; bestDistance = distance; }
        }
        return best;
    }
}
