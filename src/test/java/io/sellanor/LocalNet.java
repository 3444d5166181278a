package io.sellanor;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * The host's part: the network as runs see it. Only this machine (127.0.0.0/8) answers; a request to
 * any other address, direct or through a proxy, fails at once as on a TV without a connection.
 */
final class LocalNet {
    private LocalNet() {}

    static synchronized void install() throws IOException {
        // Once per JVM: each Robolectric sandbox loads this class anew.
        if (System.getProperty("sellanor.localnet") != null) return;
        System.setProperty("sellanor.localnet", "on");
        // URLs made from these keep the JDK's own handlers.
        URL http = new URL("http://127.0.0.1/");
        URL https = new URL("https://127.0.0.1/");
        URL.setURLStreamHandlerFactory(protocol -> {
            URL base = "http".equals(protocol) ? http : "https".equals(protocol) ? https : null;
            return base == null ? null : new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL url) throws IOException {
                    return openConnection(url, Proxy.NO_PROXY);
                }

                @Override
                protected URLConnection openConnection(URL url, Proxy proxy) throws IOException {
                    String host = proxy.type() == Proxy.Type.DIRECT ? url.getHost()
                            : ((InetSocketAddress) proxy.address()).getHostString();
                    if (!host.equals("localhost") && !host.startsWith("127.")) throw new IOException("Network is unreachable: " + host);
                    return new URL(base, url.toExternalForm()).openConnection(proxy);
                }
            };
        });
    }
}
