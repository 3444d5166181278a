/*
 * Stand-in for the title services of the recommendations and their watch links: TMDB's API
 * (api.themoviedb.org/3: watch providers, trending, discover, details) and images (image.tmdb.org),
 * JustWatch's GraphQL search (apis.justwatch.com/graphql), Wikidata's SPARQL endpoint
 * (query.wikidata.org/sparql, IMDb id to Kinopoisk id), Kinopoisk's ratings
 * (rating.kinopoisk.ru/<id>.xml) and its watch redirect (www.kinopoisk.ru/film/<id>/watch/).
 * Everything is computed from stubs/data/titles.csv and providers.csv.
 */
package io.sellanor.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Each handler rereads titles.csv and providers.csv, then filters and shapes rows into the JSON,
 * XML or redirect that the caller expects. Titles link across services through the TMDB id in
 * column 1, the IMDb id in column 9 and the Kinopoisk id in column 10.
 */
final class Titles {
    private Titles() {}

    /** A titles.csv row by its columns. */
    private static final class Title {
        final String[] f;
        Title(String[] f) { this.f = f; }
        String kind() { return f[0]; }
        int id() { return Integer.parseInt(f[1]); }
        boolean movie() { return f[0].equals("movie"); }
        List<String> providers() { return Arrays.asList(f[8].split(",")); }
        String date() { return LocalDate.now().minusDays(Integer.parseInt(f[7])).toString(); }
        String backdrop(String look) { return "/" + f[0] + f[1] + "-" + look + ".jpg"; }
    }

    private static List<Title> titles() throws Exception {
        List<Title> out = new ArrayList<>();
        for (String[] row : Web.rows("titles.csv")) out.add(new Title(row));
        return out;
    }

    static void tmdb(HttpExchange x, String path, Map<String, String> q) throws Exception {
        // Any non-empty api_key or any Authorization header is accepted; TMDB itself rejects keys
        // it does not know, with this same 401.
        if (q.getOrDefault("api_key", "").isEmpty() && x.getRequestHeaders().getFirst("Authorization") == null) {
            Web.reply(x, 401, "application/json", "{\"status_code\":7,\"status_message\":\"Invalid API key.\"}");
            return;
        }
        String[] p = path.split("/");
        JSONArray results = new JSONArray();
        if (path.matches("/3/watch/providers/(movie|tv)")) {
            for (String[] s : Web.rows("providers.csv"))
                results.put(new JSONObject().put("provider_id", Integer.parseInt(s[0])).put("provider_name", s[1]));
        } else if (path.matches("/3/trending/(movie|tv)/(day|week)")) {
            // The order changes every week.
            long week = System.currentTimeMillis() / (7 * 86_400_000L);
            List<Title> list = titles();
            list.sort((a, b) -> Long.compare((a.id() * 31L + week) * 2654435761L % 1000, (b.id() * 31L + week) * 2654435761L % 1000));
            for (Title t : list) if (t.kind().equals(p[3])) results.put(item(t, q));
        } else if (path.matches("/3/discover/(movie|tv)")) {
            String from = q.getOrDefault(p[3].equals("movie") ? "primary_release_date.gte" : "air_date.gte", "0000");
            String to = q.getOrDefault(p[3].equals("movie") ? "primary_release_date.lte" : "air_date.lte", "9999");
            List<String> wanted = Arrays.asList(q.getOrDefault("with_watch_providers", "").split("[|,]"));
            for (Title t : titles()) {
                boolean offered = q.get("with_watch_providers") == null || t.providers().stream().anyMatch(wanted::contains);
                if (t.kind().equals(p[3]) && offered && t.date().compareTo(from) >= 0 && t.date().compareTo(to) <= 0) results.put(item(t, q));
            }
        } else if (p.length == 4 && p[2].matches("movie|tv")) {
            details(x, p[2], p[3], q);
            return;
        } else {
            Web.reply(x, 404, "application/json", "{\"status_code\":34,\"status_message\":\"The resource you requested could not be found.\"}");
            return;
        }
        // Everything comes back as one page with no total_pages, whereas TMDB splits results into
        // pages of twenty and reports total_pages.
        Web.json(x, new JSONObject().put("page", 1).put("results", results).put("total_results", results.length()));
    }

    /** The title in the language asked for: the original one for its own language. */
    private static String name(Title t, Map<String, String> q) {
        return q.getOrDefault("language", "en-US").startsWith(t.f[4] + "-") ? t.f[3] : t.f[2];
    }

    private static JSONObject item(Title t, Map<String, String> q) throws Exception {
        return new JSONObject().put("id", t.id()).put("media_type", t.kind()).put(t.movie() ? "title" : "name", name(t, q))
                .put("backdrop_path", t.backdrop("title"));
    }

    private static void details(HttpExchange x, String kind, String id, Map<String, String> q) throws Exception {
        for (Title t : titles()) {
            if (!t.kind().equals(kind) || !t.f[1].equals(id)) continue;
            JSONObject out = item(t, q).put(t.movie() ? "original_title" : "original_name", t.f[3])
                    .put("original_language", t.f[4]).put(t.movie() ? "release_date" : "first_air_date", t.date())
                    .put("genres", new JSONArray().put(new JSONObject().put("id", t.f[5].length()).put("name", t.f[5])))
                    .put(t.movie() ? "runtime" : "number_of_seasons", Integer.parseInt(t.f[6]));
            String extra = q.getOrDefault("append_to_response", "");
            if (extra.contains("images")) out.put("images", new JSONObject().put("backdrops", new JSONArray()
                    .put(new JSONObject().put("file_path", t.backdrop("title")).put("iso_639_1", "en").put("width", 2560).put("vote_average", 6.2))
                    .put(new JSONObject().put("file_path", t.backdrop("clean")).put("iso_639_1", JSONObject.NULL).put("width", 1920).put("vote_average", 5.4))));
            if (extra.contains("watch/providers")) {
                JSONArray flatrate = new JSONArray();
                for (String[] s : Web.rows("providers.csv"))
                    if (t.providers().contains(s[0])) flatrate.put(new JSONObject().put("provider_id", Integer.parseInt(s[0])).put("provider_name", s[1]));
                // Providers are given only under RU, whatever the title; TMDB keys this object by
                // every country that offers the title.
                out.put("watch/providers", new JSONObject().put("results", new JSONObject()
                        .put("RU", new JSONObject().put("flatrate", flatrate))));
            }
            Web.json(x, out);
            return;
        }
        Web.reply(x, 404, "application/json", "{\"status_code\":34,\"status_message\":\"The resource you requested could not be found.\"}");
    }

    /** /t/p/{w1280|original|wNNN}/{kind}{id}-{title|clean}.jpg: a 16:9 placeholder JPEG. */
    static void image(HttpExchange x, String path, Map<String, String> q) throws Exception {
        Matcher m = Pattern.compile("/t/p/(original|w(\\d+))/((movie|tv)\\d+-(title|clean))\\.jpg").matcher(path);
        if (!m.matches()) {
            Web.reply(x, 404, "text/plain", "not found");
            return;
        }
        int width = m.group(2) != null ? Integer.parseInt(m.group(2)) : m.group(5).equals("title") ? 2560 : 1920;
        Web.reply(x, 200, "image/jpeg", Web.image("jpg", width, width * 9 / 16, m.group(3)));
    }

    static void justWatch(HttpExchange x, String path, Map<String, String> q) throws Exception {
        JSONObject request = new JSONObject(Web.body(x));
        String search = request.getJSONObject("variables").getString("title").toLowerCase(Locale.ROOT);
        Matcher first = Pattern.compile("first: (\\d+)").matcher(request.getString("query"));
        int limit = first.find() ? Integer.parseInt(first.group(1)) : 10;
        JSONArray edges = new JSONArray();
        for (Title t : titles()) {
            if (edges.length() >= limit || !(t.f[2] + "\n" + t.f[3]).toLowerCase(Locale.ROOT).contains(search)) continue;
            JSONArray offers = new JSONArray();
            for (String[] s : Web.rows("providers.csv")) {
                if (!t.f[13].equals("y") || !t.providers().contains(s[0])) continue;
                String url = s[2].equals("kinopoisk") ? "https://hd.kinopoisk.ru/film/" + film(t.f[10]) : "https://" + s[2] + ".example/title/" + t.f[9];
                offers.put(new JSONObject().put("package", new JSONObject().put("technicalName", s[2])).put("standardWebURL", url));
            }
            edges.put(new JSONObject().put("node", new JSONObject().put("objectType", t.movie() ? "MOVIE" : "SHOW")
                    .put("content", new JSONObject().put("title", t.f[2])
                            .put("externalIds", new JSONObject().put("tmdbId", t.f[1]).put("imdbId", t.f[9]))
                            .put("scoring", new JSONObject().put("imdbScore", Double.parseDouble(t.f[11]))))
                    .put("offers", offers)));
        }
        Web.json(x, new JSONObject().put("data", new JSONObject().put("popularTitles", new JSONObject().put("edges", edges))));
    }

    static void wikidata(HttpExchange x, String path, Map<String, String> q) throws Exception {
        // The SPARQL query is never run. Only its first IMDb id literal is picked out, and a query
        // without one yields no bindings.
        Matcher imdb = Pattern.compile("wdt:P345 \"(tt\\d+)\"").matcher(q.getOrDefault("query", ""));
        JSONArray bindings = new JSONArray();
        for (Title t : titles()) {
            if (imdb.find(0) && t.f[9].equals(imdb.group(1)) && !t.f[10].isEmpty())
                bindings.put(new JSONObject().put("kp", new JSONObject().put("type", "literal").put("value", t.f[10])));
        }
        Web.reply(x, 200, "application/sparql-results+json", new JSONObject().put("head", new JSONObject().put("vars", new JSONArray().put("kp")))
                .put("results", new JSONObject().put("bindings", bindings)).toString());
    }

    static void ratings(HttpExchange x, String path, Map<String, String> q) throws Exception {
        Title t = byKinopoisk(path.replaceAll("^/|\\.xml$", ""));
        if (t == null) {
            Web.reply(x, 404, "text/plain", "not found");
            return;
        }
        Web.reply(x, 200, "text/xml; charset=utf-8", "<?xml version=\"1.0\" encoding=\"utf-8\"?><rating><kp_rating num_vote=\""
                + t.id() % 9973 + "\">" + t.f[12] + "</kp_rating><imdb_rating num_vote=\"" + t.id() % 7919 + "\">" + t.f[11]
                + "</imdb_rating></rating>");
    }

    /** /film/<id>/watch/ redirects to the film's page on the Kinopoisk service, for titles it streams. */
    static void watch(HttpExchange x, String path, Map<String, String> q) throws Exception {
        Matcher m = Pattern.compile("/film/(\\d+)/watch/?").matcher(path);
        Title t = m.matches() ? byKinopoisk(m.group(1)) : null;
        if (t == null || !t.providers().contains("117")) Web.reply(x, 404, "text/html", "<h1>404</h1>");
        else Web.redirect(x, "https://hd.kinopoisk.ru/film/" + film(t.f[10]) + "/");
    }

    private static Title byKinopoisk(String id) throws Exception {
        for (Title t : titles()) if (!t.f[10].isEmpty() && t.f[10].equals(id)) return t;
        return null;
    }

    /** The service's film id: 32 hex digits made from the Kinopoisk id. */
    private static String film(String kinopoiskId) throws Exception {
        byte[] md5 = MessageDigest.getInstance("MD5").digest(kinopoiskId.getBytes(StandardCharsets.UTF_8));
        return String.format("%032x", new BigInteger(1, md5));
    }
}
