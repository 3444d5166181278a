/*
 * Runs a one-shot HTTP server on a LAN IPv4 address that shows a key form at a random path and
 * takes one posted key. The constructor binds a system-chosen port, builds the path and URL, and
 * starts `serve`, which accepts connections until the deadline or the request cap. Each connection
 * gets its own `answer` thread, at most four at a time, and `handle` parses the request, routes it
 * by path and method, and passes one key to the listener, guarded by `taken`. Once a key is taken,
 * `close` shuts the socket, `accept` fails, and `serve` reports `closed` to the listener.
 */
package io.sellanor;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A one-time page on the TV's LAN address where a phone sends an API key.
 *
 * <p>Its own port, an unguessable path, five minutes, one submission. It serves
 * to whoever holds the URL, so the 12 random bytes in the path are the entire
 * access control. It does not know what a key unlocks: validation belongs to the
 * caller.
 */
final class KeyPage {

    /** How long the page accepts submissions; after that it closes itself. */
    static final long OPEN_FOR = 5 * 60_000L;

    /** How long a request has to arrive in full, once connected. */
    private static final long READ_FOR_NS = 15_000_000_000L;

    /**
     * Header bytes `readHead` will buffer before it gives up on a request.
     */
    private static final int MAX_HEAD = 8 * 1024;
    /**
     * Largest accepted Content-Length; anything above it gets 413.
     */
    private static final int MAX_BODY = 4 * 1024;
    /**
     * Concurrent `answer` threads; a connection beyond this is closed at once.
     */
    private static final int MAX_ANSWERING = 4;
    /**
     * Total connections accepted, including ones refused for concurrency; reaching it ends the
     * page as timed out.
     */
    private static final int MAX_REQUESTS = 100;

    private final ServerSocket server;
    private final String path;
    private final boolean watchmode;
    private final Listener listener;
    /**
     * Flips once, so only the first POST that gets past the checks reaches the listener.
     */
    private final AtomicBoolean taken = new AtomicBoolean();
    /**
     * Live `answer` threads, raised in `serve` and lowered in `answer`'s finally block.
     */
    private final AtomicInteger answering = new AtomicInteger();
    /**
     * Volatile because `close` may run on an answer thread while `serve` and `handle` read it on
     * others.
     */
    private volatile boolean closed;

    /** The QR code's target. */
    final String url;

    /**
     * `accept` and `checking` run on an answer thread, and `closed` runs on the serving thread.
     */
    interface Listener {
        /** The user sent one. Null means accepted; otherwise the error to show. */
        String accept(String key, boolean watchmode);
        /** A key arrived and is about to be checked. */
        void checking();
        /** The page closed; `timedOut` is true when its time or request limit ran out. */
        void closed(KeyPage page, boolean timedOut);
    }

    KeyPage(InetAddress lan, boolean watchmode, Listener listener) throws IOException {
        this.listener = listener;
        this.watchmode = watchmode;
        // 12 random bytes encode to exactly 16 URL-safe Base64 characters (96 bits / 6), so the
        // path needs no padding.
        byte[] rnd = new byte[12];
        new SecureRandom().nextBytes(rnd);
        path = "/" + Base64.getUrlEncoder().withoutPadding().encodeToString(rnd);
        // Backlog 4; the MAX_ANSWERING check below is the real limit.
        server = new ServerSocket(0, 4, lan);
        // Port 0 lets the system pick a free port, which is read back here so the URL names the
        // real port.
        url = "http://" + lan.getHostAddress() + ":" + server.getLocalPort() + path;
        // A daemon thread, so an open page does not keep the process alive; serving starts before
        // the constructor returns.
        Thread serving = new Thread(this::serve, "KeyPage");
        serving.setDaemon(true);
        serving.start();
    }

    /**
     * The flag is set before the socket closes, so `serve` treats the resulting accept failure as
     * expected. Calling this twice (from `answer` and from `serve`'s finally block) is harmless.
     */
    void close() {
        closed = true;
        try { server.close(); } catch (IOException ignored) {}
    }

    /** The address the TV is reached on from this room — never a carrier address. */
    static InetAddress lanAddress(Context ctx) {
        // Tries the active network first and then the others, skipping VPNs and anything not Wi-Fi
        // or Ethernet, and returns the first IPv4 private-range address (10/8, 172.16/12,
        // 192.168/16). It returns null if none is found or the lookup throws.
        try {
            ConnectivityManager cm = ctx.getSystemService(ConnectivityManager.class);
            if (cm == null) return null;
            Network active = cm.getActiveNetwork();
            List<Network> candidates = new ArrayList<>();
            if (active != null) candidates.add(active);
            // Skips the active network so it is not examined twice.
            for (Network n : cm.getAllNetworks()) if (!n.equals(active)) candidates.add(n);
            for (Network net : candidates) {
                NetworkCapabilities nc = cm.getNetworkCapabilities(net);
                if (nc == null || nc.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) continue;
                // Ethernet counts too.
                if (!nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                        && !nc.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) continue;
                LinkProperties lp = cm.getLinkProperties(net);
                if (lp == null) continue;
                for (LinkAddress la : lp.getLinkAddresses()) {
                    InetAddress a = la.getAddress();
                    if (a instanceof Inet4Address && a.isSiteLocalAddress()) return a;
                }
            }
        } catch (RuntimeException e) {
            AppLog.w("key page: no address: " + e);
        }
        return null;
    }

    private void serve() {
        // 300,000 ms times 1,000,000 gives a deadline 3×10^11 ns ahead on the monotonic clock.
        long deadline = System.nanoTime() + OPEN_FOR * 1_000_000L;
        boolean timedOut = false;
        int accepted = 0;
        try {
            while (!closed) {
                long left = (deadline - System.nanoTime()) / 1_000_000L;
                // Both the deadline and the request cap report `timedOut`; a close after a taken
                // key leaves it false.
                if (left <= 0 || accepted >= MAX_REQUESTS) { timedOut = true; break; }
                // Accept waits at most 30 s, so the loop re-checks `closed` and the deadline: 45 s
                // left waits 30 s, 2 s left waits 2 s. `left` is at least 1 here, which matters
                // because a timeout of 0 would wait forever.
                server.setSoTimeout((int) Math.min(left, 30_000));
                final Socket connection;
                try {
                    connection = server.accept();
                } catch (SocketTimeoutException ignored) {
                    continue;
                }
                // Counted before the concurrency check, so refused connections also use up
                // MAX_REQUESTS.
                accepted++;
                // The slot is taken first and given back on overflow, so with four answers running
                // a fifth connection is closed.
                if (answering.incrementAndGet() > MAX_ANSWERING) {
                    answering.decrementAndGet();
                    connection.close();
                    continue;
                }
                Thread t = new Thread(() -> answer(connection), "KeyPage answer");
                t.setDaemon(true);
                t.start();
            }
        } catch (IOException e) {
            // After `close`, accept throws, and the `closed` check keeps that expected exception
            // out of the log.
            if (!closed) AppLog.w("key page: " + e.getMessage());
        } finally {
            // Runs on every exit, so the listener hears `closed` exactly once, from this thread.
            close();
            listener.closed(this, timedOut);
        }
    }

    private void answer(Socket socket) {
        try (Socket s = socket) {
            // Each blocking read waits at most 10 s; the deadline passed to `handle` bounds the
            // whole request to 15 s.
            s.setSoTimeout(10_000);
            // A true result means the one submission was used, so the page shuts whether the key
            // was accepted or not.
            if (handle(s.getInputStream(), s.getOutputStream(), System.nanoTime() + READ_FOR_NS)) close();
        } catch (IOException | RuntimeException ignored) {
        } finally {
            // Frees the slot even when the request failed or threw.
            answering.decrementAndGet();
        }
    }

    /** Works on plain streams, with no socket. Returns true once a key was taken. */
    boolean handle(InputStream in, OutputStream out, long deadline) throws IOException {
        // Null means an incomplete or oversized head; the connection closes with no response.
        String head = readHead(in, deadline);
        if (head == null) return false;
        // The head always ends in CRLF CRLF, so the first CRLF ends the request line; `max` guards
        // the -1 case anyway.
        String request = head.substring(0, Math.max(0, head.indexOf("\r\n")));
        // "POST /abc HTTP/1.1" splits into method "POST" and target "/abc". With fewer than two
        // parts both stay empty, which falls through to 404.
        String[] line = request.split(" ");
        String method = line.length > 1 ? line[0] : "";
        String target = line.length > 1 ? line[1] : "";
        int q = target.indexOf('?');
        // The query string is dropped, so "/abc?x=1" still matches the path "/abc".
        String p = q >= 0 ? target.substring(0, q) : target;
        if (!p.equals(path)) {
            respond(out, "404 Not Found", "text/plain; charset=utf-8", "Not found".getBytes(StandardCharsets.UTF_8));
            return false;
        }
        if (!method.equals("GET") && !method.equals("HEAD") && !method.equals("POST")) {
            respond(out, "405 Method Not Allowed", "text/plain; charset=utf-8", new byte[0]);
            return false;
        }
        // GET and HEAD leave `taken` untouched, so the form can be reloaded any number of times.
        if (!method.equals("POST")) {
            // Showing the form does not use the page up.
            respond(out, "200 OK", "text/html; charset=utf-8",
                    method.equals("HEAD") ? new byte[0] : form());
            return false;
        }
        // A missing or non-numeric header yields -1, so a body without Content-Length (for
        // example, chunked) also gets 413.
        int len = contentLength(head);
        if (len < 0 || len > MAX_BODY) {
            respond(out, "413 Payload Too Large", "text/plain; charset=utf-8", new byte[0]);
            return false;
        }
        byte[] b = new byte[len];
        // Reads exactly `len` bytes. End of stream, or a read that returns after the deadline,
        // throws, and `answer` swallows it.
        for (int n = 0; n < len; ) {
            int r = in.read(b, n, len - n);
            if (r < 0 || System.nanoTime() > deadline) throw new IOException("cut short");
            n += r;
        }
        // `closed` is checked first so nothing is taken after expiry. The compare-and-set lets
        // only one of two simultaneous POSTs through.
        if (closed || !taken.compareAndSet(false, true)) {
            respond(out, "409 Conflict", "text/html; charset=utf-8", result(Ui.tr("This code has expired.")));
            return false;
        }
        listener.checking();
        // A form-urlencoded body is ASCII; a missing `key` field reaches the listener as "".
        String error = listener.accept(field(new String(b, StandardCharsets.US_ASCII), "key"), watchmode);
        respond(out, "200 OK", "text/html; charset=utf-8", result(error));
        // Returns true even when the listener rejected the key; the page tells the user to get a
        // new code.
        return true;
    }

    private static String readHead(InputStream in, long deadline) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        int matched = 0;
        // `matched` counts progress through CR LF CR LF, and a stray CR restarts at 1. For
        // "\r\n\r\r\n\r\n", the fourth byte drops 3 to 1, and the rest climbs to 4.
        while (matched < 4) {
            int b = in.read();
            // Inside the loop the terminator is not yet complete, so end of stream, MAX_HEAD bytes
            // or a passed deadline all end in null.
            if (b < 0 || head.size() >= MAX_HEAD || System.nanoTime() > deadline) return matched == 4
                    ? head.toString(StandardCharsets.ISO_8859_1.name()) : null;
            head.write(b);
            if ((b == '\r' && (matched == 0 || matched == 2)) || (b == '\n' && (matched == 1 || matched == 3))) matched++;
            else if (b == '\r') matched = 1;
            else matched = 0;
        }
        // ISO-8859-1 maps each byte to one char, so no byte fails to decode.
        return head.toString(StandardCharsets.ISO_8859_1.name());
    }

    /**
     * Uses the first header named Content-Length in any letter case. A negative value parses here
     * and is refused by `handle`.
     */
    private static int contentLength(String head) {
        for (String h : head.split("\r\n")) {
            int c = h.indexOf(':');
            if (c > 0 && h.substring(0, c).trim().equalsIgnoreCase("Content-Length")) {
                try { return Integer.parseInt(h.substring(c + 1).trim()); } catch (NumberFormatException e) { return -1; }
            }
        }
        return -1;
    }

    /**
     * Returns the first pair whose name matches exactly, URL-decoded: "key=ab%2Bc+d" gives "ab+c
     * d". A malformed escape or an absent field gives "".
     */
    private static String field(String body, String name) {
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq <= 0 || !pair.substring(0, eq).equals(name)) continue;
            try { return URLDecoder.decode(pair.substring(eq + 1), "UTF-8"); }
            catch (IllegalArgumentException | UnsupportedEncodingException e) { return ""; }
        }
        return "";
    }

    private static void respond(OutputStream out, String status, String type, byte[] body) throws IOException {
        // Content-Length always matches the body, and `Connection: close` matches the one request
        // handled per socket.
        out.write(("HTTP/1.1 " + status + "\r\nContent-Type: " + type
                + "\r\nContent-Length: " + body.length
                + "\r\nCache-Control: no-store"
                + "\r\nReferrer-Policy: no-referrer"
                + "\r\nX-Content-Type-Options: nosniff"
                + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        out.write(body);
        out.flush();
    }

    /**
     * The `watchmode` flag picks one of two instruction sets; every translated string passes
     * through `esc`.
     */
    private byte[] form() {
        StringBuilder h = top();
        if (watchmode) {
            h.append("<p>").append(esc(Ui.tr("The key makes a pick open the title's page in its app, where the app allows it.")))
             .append("</p><p>").append(esc(Ui.tr("Free, and it takes two minutes:")))
             .append("</p><ol>"
                     + "<li>").append(esc(Ui.tr("Create an account at api.watchmode.com."))).append("</li>"
                     + "<li>").append(esc(Ui.tr("Copy the API key it gives you."))).append("</li>"
                     + "<li>").append(esc(Ui.tr("Paste the key here:"))).append("</li>"
                     + "</ol><p><a class=b href=\"https://api.watchmode.com/requestApiKey/\" target=_blank rel=noreferrer>")
             .append(esc(Ui.tr("Open Watchmode's API page"))).append("</a></p>");
            return bottom(keyField(h, Ui.tr("Watchmode key")));
        }
        h.append("<p>").append(esc(Ui.tr("The key brings the picks: what's trending on your streaming apps, with their photos on the screensaver.")))
         .append("</p><p>").append(esc(Ui.tr("Free, and it takes two minutes:")))
         .append("</p><ol>"
                 + "<li>").append(esc(Ui.tr("Create an account at themoviedb.org."))).append("</li>"
                 + "<li>").append(esc(Ui.tr("Open Settings \u2192 API and request a developer key."))).append("</li>"
                 + "<li>").append(esc(Ui.tr("Paste the API Read Access Token (or the API Key) here:"))).append("</li>"
                 + "</ol><p><a class=b href=\"https://www.themoviedb.org/settings/api\" target=_blank rel=noreferrer>")
         .append(esc(Ui.tr("Open TMDB's API page"))).append("</a></p>");
        return bottom(keyField(h, Ui.tr("TMDB key")));
    }

    private StringBuilder keyField(StringBuilder h, String label) {
        // The form posts back to the same random path, so the submission passes `handle`'s path
        // check.
        return h.append("<form method=post action=\"").append(path).append("\">"
                + "<textarea name=key aria-label=\"").append(esc(label))
                .append("\" rows=4 required autocomplete=off autocapitalize=off autocorrect=off spellcheck=false></textarea>"
                + "<button>").append(esc(Ui.tr("Send to the TV")))
                .append("</button></form><p class=s>").append(esc(Ui.tr("The key stays on your TV. This page works once, for 5 minutes."))).append("</p>");
    }

    /**
     * Null means success; otherwise the error is shown escaped, with how to start over.
     */
    private byte[] result(String error) {
        StringBuilder h = top();
        if (error == null) h.append("<p class=ok>").append(esc(Ui.tr("Saved on the TV. You can close this page."))).append("</p>");
        else h.append("<p class=no>").append(esc(error)).append("</p>"
                + "<p>").append(esc(Ui.tr("On the TV, choose New code and scan it again."))).append("</p>");
        return bottom(h);
    }

    private StringBuilder top() {
        // Shared document head, styles and heading; the language tag is escaped like any other
        // text.
        return new StringBuilder(2048)
                .append("<!doctype html><html lang=\"").append(esc(Ui.language)).append("\"><meta charset=utf-8>"
                        + "<meta name=viewport content=\"width=device-width,initial-scale=1\">"
                        + "<title>foxenaTVOS</title><style>"
                        +"body{margin:0 auto;max-width:34em;padding:24px;font:17px/1.5 system-ui,-apple-system,sans-serif;background:#1c1c1e;color:#f5f5f7}"
                        +"h1{font-size:24px}li{margin:.3em 0}a{color:#9fd3ff}"
                        +"textarea{box-sizing:border-box;width:100%;font:15px monospace;padding:10px;border-radius:10px;border:0}"
                        +"button,.b{display:block;box-sizing:border-box;width:100%;margin:14px 0;padding:14px;border:0;border-radius:12px;background:#f5f5f7;color:#1c1c1e;font:600 17px system-ui,sans-serif;text-align:center;text-decoration:none}"
                        +".b{background:#3a3a3c;color:#f5f5f7}.s{color:#98989d;font-size:15px}"
                        +".ok{color:#7ee08a;font-size:20px}.no{color:#ffc266;font-size:20px}</style><h1>")
                .append(esc(Ui.tr(watchmode ? "Watchmode key" : "TMDB key"))).append(" \u00b7 foxenaTVOS</h1>");
    }

    private static byte[] bottom(StringBuilder h) {
        // Pages are sent as UTF-8, matching the charset in the Content-Type header and the meta
        // tag.
        return h.append("</html>").toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Escapes the five HTML-significant characters: `a"<b` becomes `a&quot;&lt;b`.
     */
    private static String esc(String s) {
        StringBuilder out = new StringBuilder(s.length() + 16);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': out.append("&amp;"); break;
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '"': out.append("&quot;"); break;
                case '\'': out.append("&#39;"); break;
                default: out.append(c);
            }
        }
        return out.toString();
    }

    @Override
    public String toString() {
        // `Locale.ROOT` keeps the port in ASCII digits whatever the device locale.
        return String.format(Locale.ROOT, "KeyPage(port %d)", server.getLocalPort());
    }
}
