/*
 * Stand-in for the web services the app calls: one HTTPS server on 127.0.0.1:443 that hands each
 * request by its Host header to the stand-in beside this file (Weather, Quotes, Titles, Iptv,
 * Releases). The JVM finds it through stubs/data/hosts (-Djdk.net.hosts.file) and trusts its key,
 * target/stubs/tls.p12, through target/stubs/trust.p12; the pom makes both and passes them to tests.
 */
package io.sellanor.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class Web {
    interface Service { void serve(HttpExchange x, String path, Map<String, String> query) throws Exception; }

    private static final Map<String, Service> HOSTS = new HashMap<>();
    static {
        HOSTS.put("api.open-meteo.com", Weather::forecast);
        HOSTS.put("geocoding-api.open-meteo.com", Weather::search);
        HOSTS.put("api.binance.com", Quotes::binance);
        HOSTS.put("www.cbr-xml-daily.ru", Quotes::cbr);
        HOSTS.put("api.themoviedb.org", Titles::tmdb);
        HOSTS.put("image.tmdb.org", Titles::image);
        HOSTS.put("apis.justwatch.com", Titles::justWatch);
        HOSTS.put("query.wikidata.org", Titles::wikidata);
        HOSTS.put("rating.kinopoisk.ru", Titles::ratings);
        HOSTS.put("www.kinopoisk.ru", Titles::watch);
        HOSTS.put("iptv-org.github.io", Iptv::serve);
        HOSTS.put("raw.githubusercontent.com", Iptv::serve);
        HOSTS.put("epg.pw", Iptv::guide);
        HOSTS.put("updates.example", Releases::serve);
    }
    private static HttpsServer server;

    private Web() {}

    /**
     * Starts the stand-ins unless they already run in this JVM (a system property marks them, since
     * Robolectric loads this class once per sandbox). Tests and the start call it.
     */
    public static synchronized void start() throws Exception {
        if (System.getProperty("sellanor.web") != null) return;
        char[] pass = "sellanor".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("target/stubs/tls.p12")) { keys.load(in, pass); }
        // The first provider's TLS: under Robolectric that is Conscrypt, which breaks the JDK's own.
        KeyManagerFactory km = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        km.init(keys, pass);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(km.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", Web::handle);
        server.setExecutor(Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "stand-in"); t.setDaemon(true); return t; }));
        server.start();
        System.setProperty("sellanor.web", "127.0.0.1:443");
    }

    public static synchronized void stop() {
        if (server == null) return;
        server.stop(0);
        server = null;
        System.clearProperty("sellanor.web");
    }

    public static void main(String[] args) throws Exception { start(); }

    private static void handle(HttpExchange x) {
        try {
            String host = String.valueOf(x.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
            Service service = HOSTS.get(host);
            if (service == null) reply(x, 404, "text/plain", "no stand-in for " + host);
            else service.serve(x, x.getRequestURI().getPath(), query(x.getRequestURI().getRawQuery()));
        } catch (Exception e) {
            // Also when the client hung up mid-body: then this second answer fails quietly.
            try { reply(x, 500, "text/plain", String.valueOf(e)); } catch (Exception ignored) {}
        } finally {
            x.close();
        }
    }

    static Map<String, String> query(String raw) {
        Map<String, String> out = new HashMap<>();
        if (raw != null) for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) out.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return out;
    }

    static void reply(HttpExchange x, int status, String type, byte[] body) throws IOException {
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        x.getResponseBody().write(body);
    }

    static void reply(HttpExchange x, int status, String type, String body) throws IOException {
        reply(x, status, type, body.getBytes(StandardCharsets.UTF_8));
    }

    static void json(HttpExchange x, Object json) throws IOException { reply(x, 200, "application/json", json.toString()); }

    static void redirect(HttpExchange x, String location) throws IOException {
        x.getResponseHeaders().set("Location", location);
        x.sendResponseHeaders(302, -1);
    }

    static String body(HttpExchange x) throws IOException {
        return new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** Rows of a data file of stubs/data: fields split at ';', blank and '#' lines left out. */
    static List<String[]> rows(String file) throws IOException {
        List<String[]> out = new ArrayList<>();
        for (String line : Files.readAllLines(Paths.get("stubs/data", file))) {
            if (!line.isBlank() && !line.startsWith("#")) out.add(line.split(";", -1));
        }
        return out;
    }

    /** A plain placeholder picture: one disc in a colour taken from the name, on a light ground. */
    static byte[] image(String format, int width, int height, String name) throws IOException {
        BufferedImage picture = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = picture.createGraphics();
        g.setColor(new Color(0xE4E7EC));
        g.fillRect(0, 0, width, height);
        g.setColor(Color.getHSBColor((name.hashCode() & 0xff) / 256f, 0.6f, 0.9f));
        int d = Math.min(width, height) * 2 / 3;
        g.fillOval((width - d) / 2, (height - d) / 2, d, d);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(picture, format, out);
        return out.toByteArray();
    }
}
