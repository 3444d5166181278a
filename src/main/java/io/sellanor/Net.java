/*
 * Opens HTTP connections for GET and for JSON POST. request picks the first route: no proxy when
 * directFirst is set, otherwise the proxy named by the sellanor.proxy property. On an IOException
 * it retries once through the other route. connect sets up one connection, sends any body and
 * forces the response code, so failures surface inside that retry. The caller gets an
 * already-connected HttpURLConnection and must disconnect it.
 */
package io.sellanor;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * HTTP requests either through the configured proxy or directly; when the
 * first way fails, the other one is tried.
 */
final class Net {
    private Net() {
    }

    private static Proxy configuredProxy() {
        try {
            // The setting sellanor.proxy is host:port, read at each request. The port is what follows
            // the last colon; a non-number throws NumberFormatException, an
            // IllegalArgumentException, so the request falls back to no proxy.
            String proxy = System.getProperty("sellanor.proxy", "192.168.0.107:8899");
            // Example: "proxyhost:3128" gives port 3128 and host "proxyhost".
            int port = Integer.parseInt(proxy.substring(proxy.lastIndexOf(':') + 1));
            // A port of 0 or one above 65535 disables the proxy instead of failing.
            if (port < 1 || port > 65535) return Proxy.NO_PROXY;
            return new Proxy(Proxy.Type.HTTP,
                    InetSocketAddress.createUnresolved(proxy.substring(0, proxy.lastIndexOf(':')), port));
        } catch (IllegalArgumentException ignored) {
            return Proxy.NO_PROXY;
        }
    }

    static HttpURLConnection get(String url, int connectTimeout, int readTimeout,
                                 boolean directFirst, String... headers) throws IOException {
        return request(url, null, connectTimeout, readTimeout, directFirst, headers);
    }

    /** POST of a JSON body; disconnect the returned connection when done. */
    static HttpURLConnection postJson(String url, String body, int connectTimeout,
                                      int readTimeout, boolean directFirst) throws IOException {
        return request(url, body.getBytes(StandardCharsets.UTF_8), connectTimeout,
                readTimeout, directFirst,
                "Content-Type", "application/json",
                "Accept", "application/json");
    }

    private static HttpURLConnection request(String url, byte[] body,
                                             int connectTimeout, int readTimeout,
                                             boolean directFirst, String... headers) throws IOException {
        Proxy primary = directFirst ? Proxy.NO_PROXY : configuredProxy();
        try {
            return connect(url, primary, body, connectTimeout, readTimeout, headers);
        } catch (IOException primaryFailure) {
            Proxy fallback = directFirst ? configuredProxy() : Proxy.NO_PROXY;
            // When the proxy setting itself resolves to NO_PROXY, both routes are the same, so the
            // first error is rethrown without a second attempt.
            if (primary.equals(fallback)) throw primaryFailure;
            try {
                return connect(url, fallback, body, connectTimeout, readTimeout, headers);
            } catch (IOException fallbackFailure) {
                // The second error is thrown with the first attached as suppressed, so both causes
                // stay visible.
                fallbackFailure.addSuppressed(primaryFailure);
                throw fallbackFailure;
            }
        }
    }

    private static HttpURLConnection connect(String url, Proxy proxy, byte[] body,
                                             int connectTimeout, int readTimeout,
                                             String[] headers) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection(proxy);
        conn.setConnectTimeout(connectTimeout);
        conn.setReadTimeout(readTimeout);
        // This is set before the caller's headers, so a caller pair naming User-Agent replaces it.
        conn.setRequestProperty("User-Agent", "EgoTV");
        // headers holds name, value pairs. The i + 1 bound skips a trailing name that has no
        // value.
        for (int i = 0; i + 1 < headers.length; i += 2) {
            conn.setRequestProperty(headers[i], headers[i + 1]);
        }
        try {
            if (body != null) {
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                // Fixed-length mode sends a Content-Length header and streams the body without
                // buffering it.
                conn.setFixedLengthStreamingMode(body.length);
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(body);
                }
            }
            conn.getResponseCode(); // Open the socket and surface proxy failures.
            return conn;
        } catch (IOException failure) {
            // Only a connection that failed is disconnected here. A returned connection is the
            // caller's to close.
            conn.disconnect();
            throw failure;
        }
    }
}
