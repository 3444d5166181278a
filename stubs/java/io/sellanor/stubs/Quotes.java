/*
 * Stand-in for Binance's 24-hour tickers (api.binance.com/api/v3/ticker/24hr) and the Central Bank
 * of Russia rates mirror (www.cbr-xml-daily.ru/daily_json.js). Prices and rates swing with the time
 * of the request around the bases of stubs/data/quotes.csv.
 */
package io.sellanor.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every price and rate is computed from the request time and a base row of quotes.csv, so no state
 * is kept between requests.
 */
final class Quotes {
    private Quotes() {}

    static void binance(HttpExchange x, String path, Map<String, String> q) throws Exception {
        String one = q.get("symbol");
        // When neither symbol nor symbols is given, this answers an empty array, unlike Binance,
        // which then returns tickers for every symbol.
        JSONArray wanted = one != null ? new JSONArray().put(one) : new JSONArray(q.getOrDefault("symbols", "[]"));
        long now = System.currentTimeMillis();
        JSONArray out = new JSONArray();
        for (int i = 0; i < wanted.length(); i++) {
            String symbol = wanted.getString(i);
            String[] row = find("binance", symbol);
            if (row == null) {
                Web.reply(x, 400, "application/json", "{\"code\":-1121,\"msg\":\"Invalid symbol.\"}");
                return;
            }
            double base = Double.parseDouble(row[2]), high = 0, low = Double.MAX_VALUE;
            for (long t = now - 86_400_000L; t <= now; t += 600_000L) {
                high = Math.max(high, price(symbol, base, t));
                low = Math.min(low, price(symbol, base, t));
            }
            // Only a few of Binance's ticker fields are filled; the real response also carries
            // price change, volume and more.
            out.put(new JSONObject().put("symbol", symbol).put("openPrice", decimal(price(symbol, base, now - 86_400_000L), 8))
                    .put("highPrice", decimal(high, 8)).put("lowPrice", decimal(low, 8))
                    .put("lastPrice", decimal(price(symbol, base, now), 8))
                    .put("openTime", now - 86_400_000L).put("closeTime", now));
        }
        Web.json(x, one != null ? out.get(0) : out);
    }

    static void cbr(HttpExchange x, String path, Map<String, String> q) throws Exception {
        if (!path.equals("/daily_json.js")) {
            Web.reply(x, 404, "text/plain", "not found");
            return;
        }
        LocalDate today = LocalDate.now(ZoneId.of("Europe/Moscow"));
        JSONObject valute = new JSONObject();
        for (String[] row : Web.rows("quotes.csv")) {
            if (!row[0].equals("cbr")) continue;
            double base = Double.parseDouble(row[5]);
            valute.put(row[1], new JSONObject().put("ID", "R0" + row[2]).put("NumCode", row[2]).put("CharCode", row[1])
                    .put("Nominal", Integer.parseInt(row[3])).put("Name", row[4])
                    .put("Value", rate(row[1], base, today.toEpochDay())).put("Previous", rate(row[1], base, today.toEpochDay() - 1)));
        }
        Web.reply(x, 200, "application/javascript; charset=utf-8", new JSONObject()
                .put("Date", today + "T11:30:00+03:00").put("PreviousDate", today.minusDays(1) + "T11:30:00+03:00")
                .put("Valute", valute).toString());
    }

    /** A slow swing of 4% over nine hours and a quick one of 1% over 47 minutes. */
    static double price(String symbol, double base, long millis) {
        double phase = (symbol.hashCode() & 0xffff) / 1000.0;
        return base * (1 + 0.04 * Math.sin(2 * Math.PI * millis / 32_400_000.0 + phase)
                + 0.01 * Math.sin(2 * Math.PI * millis / 2_820_000.0 + 2 * phase));
    }

    /** A new rate each day, within 3% of the base. */
    static double rate(String code, double base, long epochDay) {
        return Math.round(base * (1 + 0.03 * Math.sin(epochDay / 5.0 + code.hashCode())) * 10_000) / 10_000.0;
    }

    private static String[] find(String source, String key) throws Exception {
        for (String[] row : Web.rows("quotes.csv")) if (row[0].equals(source) && row[1].equals(key)) return row;
        return null;
    }

    private static String decimal(double value, int places) {
        return String.format(Locale.US, "%." + places + "f", value);
    }
}
