/*
 * Checks the fallback in Net.get. The sellanor.proxy system property points at a local socket, and
 * the request first sends a CONNECT there, which is answered with 502. Net.get must then reach the
 * host directly and return the live response. Web.start and Web.stop bracket the test, and the
 * property's earlier value is put back in finally.
 */
package io.sellanor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import io.sellanor.stubs.Web;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class NetTest {
    @Test
    public void aRequestTriesTheProxyOfTheSettingFirstThenGoesDirect() throws Exception {
        Web.start();
        String setting = System.getProperty("sellanor.proxy");
        // A proxy on a five-digit port that refuses the tunnel.
        try (ServerSocket proxy = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            // Port 0 lets the system pick a free port; that port goes into the property so Net.get
            // uses it as the proxy.
            System.setProperty("sellanor.proxy", "127.0.0.1:" + proxy.getLocalPort());
            // The proxy side runs on another thread because accept blocks until Net.get connects.
            // It returns the request line, or the exception text so that a failure shows up in the
            // assertion.
            CompletableFuture<String> asked = CompletableFuture.supplyAsync(() -> {
                try (Socket s = proxy.accept()) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.US_ASCII));
                    String first = in.readLine();
                    // Reads header lines until the blank line that ends the request, so the 502 is
                    // written only after the whole CONNECT has arrived.
                    while (!in.readLine().isEmpty()) {}
                    s.getOutputStream().write("HTTP/1.1 502 Bad Gateway\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                    return first;
                } catch (Exception e) {
                    return e.toString();
                }
            });
            HttpURLConnection c = Net.get("https://geocoding-api.open-meteo.com/v1/search?count=10&format=json&language=en&name=Berlin",
                    6000, 6000, false);
            // Waits at most five seconds; the expected line shows a tunnel was asked for the host
            // on port 443, the default for the https URL.
            assertEquals("CONNECT geocoding-api.open-meteo.com:443 HTTP/1.1", asked.get(5, TimeUnit.SECONDS));
            assertEquals(200, c.getResponseCode());
            String body = new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            c.disconnect();
            assertTrue(body, body.contains("\"name\":\"Berlin\""));
        } finally {
            System.setProperty("sellanor.proxy", setting);
            Web.stop();
        }
    }
}
