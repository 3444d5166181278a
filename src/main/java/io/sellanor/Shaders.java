/*
 * Blends three fixed palettes into the sky for one instant. The current time, sunrise and sunset
 * are each reduced to milliseconds since local midnight. Those times give a day weight and a
 * twilight weight, and sky writes the mixed top, horizon and glow into the first three slots of
 * the caller's array.
 */
package io.sellanor;

import java.util.TimeZone;

/**
 * The sky's colours for the time of day, which the Scene's gradients take up, and the local time
 * of day they are reckoned from.
 */
final class Shaders {

    private Shaders() {}

    private static final long HOUR = 60 * 60 * 1000L, DAY = 24 * HOUR;

    /** {top, horizon, glow} by night, at sunrise or sunset, and by day; dark enough for white text. */
    private static final int[] NIGHT = {0xFF05070F, 0xFF121A33, 0xFF3A4A8C};
    private static final int[] TWILIGHT = {0xFF2B2456, 0xFFB5563F, 0xFFFF9A5C};
    private static final int[] DAYTIME = {0xFF1E4F91, 0xFF3F7CC0, 0xFF9FD0FF};

    /** Fills palette (Scene.palette) with the sky at now; sunrise and sunset are 0 when unknown. */
    static void sky(int[] palette, long now, long sunrise, long sunset) {
        // Unknown times fall back to noon, 06:00 and 18:00. With those, day is 1 and twilight is 0
        // at noon, so the palette gets DAYTIME exactly.
        long t = timeOfDay(now, 12 * HOUR);
        long rise = timeOfDay(sunrise, 6 * HOUR), set = timeOfDay(sunset, 18 * HOUR);
        // Day comes in over the hour around sunrise and goes over the hour around sunset. The
        // twilight colours are strongest at either moment and gone an hour away from it.
        float day = ramp(t - rise) * (1f - ramp(t - set));
        // Example: 15 minutes after sunrise the nearer moment is 0.25 h away, so twilight is 0.75.
        // From an hour away on, it stays 0.
        float twilight = Math.max(0f, 1f - Math.min(Math.abs(t - rise), Math.abs(t - set)) / (float) HOUR);
        for (int i = 0; i < 3; i++) palette[i] = mix(mix(NIGHT[i], DAYTIME[i], day), TWILIGHT[i], twilight);
    }

    /** Milliseconds since local midnight, or fallback when millis is 0 (not known). */
    static long timeOfDay(long millis, long fallback) {
        if (millis == 0) return fallback;
        // floorMod keeps the result in 0 to DAY-1 when a negative zone offset takes the sum below
        // a midnight, where % would give a negative value.
        return Math.floorMod(millis + TimeZone.getDefault().getOffset(millis), DAY);
    }

    /** 0 up to half an hour before the moment d is counted from, 1 from half an hour after. */
    private static float ramp(long d) {
        float t = Math.max(0f, Math.min(1f, d / (float) HOUR + 0.5f));
        // Smoothstep: d = 0 gives t = 0.5 and a weight of 0.5, while d = -15 min gives t = 0.25
        // and a weight of 0.15625.
        return t * t * (3f - 2f * t);
    }

    /** Per-channel linear blend of two opaque colours. */
    private static int mix(int a, int b, float t) {
        int r = Math.round(((a >> 16) & 0xFF) + (((b >> 16) & 0xFF) - ((a >> 16) & 0xFF)) * t);
        int g = Math.round(((a >> 8) & 0xFF) + (((b >> 8) & 0xFF) - ((a >> 8) & 0xFF)) * t);
        int c = Math.round((a & 0xFF) + ((b & 0xFF) - (a & 0xFF)) * t);
        // Alpha is forced to FF whatever a and b hold. t = 0 returns a's channels and t = 1
        // returns b's.
        return 0xFF000000 | (r << 16) | (g << 8) | c;
    }
}
