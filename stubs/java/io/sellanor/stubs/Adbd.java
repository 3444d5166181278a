/*
 * Stand-in for a TV's own adbd (the ADB daemon at 127.0.0.1:5555): the ADB wire protocol with RSA
 * key authentication, and a shell that keeps the small state of a Google TV (packages, settings,
 * home, screensaver, Wi-Fi, power) that the app's commands read and change.
 */
package io.sellanor.stubs;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.RSAPublicKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Adbd implements Closeable {
    private static final int CNXN = 0x4e584e43, AUTH = 0x48545541, OPEN = 0x4e45504f,
            OKAY = 0x59414b4f, CLSE = 0x45534c43, WRTE = 0x45545257;
    private static final byte[] SHA1_INFO = {0x30, 0x21, 0x30, 0x09, 0x06, 0x05, 0x2b, 0x0e,
            0x03, 0x02, 0x1a, 0x05, 0x00, 0x04, 0x14};

    /** What the TV's user does with an unknown key: accept at once, accept after a delay, or refuse. */
    public enum Auth { ACCEPT, ASK, REFUSE }

    /** Every shell command, in order. */
    public final List<String> commands = Collections.synchronizedList(new ArrayList<>());
    private final ServerSocket server;
    private final List<PublicKey> known = new ArrayList<>();
    private volatile Auth auth = Auth.ACCEPT;
    private volatile long askMs;

    // The TV: package -> enabled, HOME activities, settings "namespace key" -> value, processes.
    private final Map<String, Boolean> packages = new TreeMap<>();
    private final Map<String, String> homes = new LinkedHashMap<>();
    private final Map<String, String> settings = new TreeMap<>();
    private final Set<String> running = new LinkedHashSet<>();
    private final Map<String, String> wifi = new LinkedHashMap<>();
    private final Map<String, String> appops = new TreeMap<>();
    private String home = "com.google.android.apps.tv.launcherx/.home.HomeActivity";
    private boolean awake = true;

    public Adbd() throws IOException { this(5555); }

    public Adbd(int port) throws IOException {
        for (String p : ("android com.android.systemui com.android.tv.settings com.google.android.gms "
                + "com.google.android.backdrop com.google.android.play.games com.google.android.katniss "
                + "com.google.android.youtube.tvmusic com.google.android.inputmethod.latin io.sellanor")
                .split(" ")) packages.put(p, true);
        for (String h : new String[] {home, "com.google.android.tungsten.setupwraith/.MainActivity",
                "io.sellanor/.HomeActivity"}) {
            packages.put(h.split("/")[0], true);
            homes.put(h.split("/")[0], h);
        }
        settings.put("secure screensaver_components", "com.google.android.backdrop/.Backdrop");
        settings.put("secure screensaver_default_component", "com.google.android.backdrop/.Backdrop");
        settings.put("secure default_input_method",
                "com.google.android.inputmethod.latin/com.android.inputmethod.latin.LatinIME");
        wifi.put("Home", "com.android.tv.settings");
        running.add("com.google.android.apps.tv.launcherx");
        server = new ServerSocket(port, 8, InetAddress.getByName("127.0.0.1"));
        Thread t = new Thread(this::serve, "adbd");
        t.setDaemon(true);
        t.start();
    }

    /** How an unknown key is met; with ASK it is accepted after delayMs, as a user would. */
    public void auth(Auth mode, long delayMs) { auth = mode; askMs = delayMs; }

    public synchronized String home() { return home; }
    public synchronized boolean enabled(String pkg) { return Boolean.TRUE.equals(packages.get(pkg)); }
    public synchronized boolean awake() { return awake; }
    public synchronized String setting(String namespace, String key) { return settings.get(namespace + " " + key); }

    @Override public void close() throws IOException { server.close(); }

    private void serve() {
        while (!server.isClosed()) {
            try {
                Socket s = server.accept();
                Thread t = new Thread(() -> session(s), "adbd-session");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void session(Socket s) {
        try (s) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            byte[] token = new byte[20];
            boolean online = false;
            int next = 1;
            while (true) {
                ByteBuffer h = ByteBuffer.wrap(in.readNBytes(24)).order(ByteOrder.LITTLE_ENDIAN);
                if (h.limit() < 24) return;
                int cmd = h.getInt(), a0 = h.getInt(), a1 = h.getInt(), len = h.getInt();
                // The header's checksum and magic words are skipped without checks. Real adbd
                // drops a packet whose magic is not the complement of its command.
                byte[] data = in.readNBytes(len);
                if (cmd == CNXN || cmd == AUTH && a0 == 2 && !verify(token, data)) {
                    new SecureRandom().nextBytes(token);
                    send(out, AUTH, 1, 0, token);
                } else if (cmd == AUTH && a0 == 2 || cmd == AUTH && a0 == 3 && admit(data)) {
                    online = true;
                    // The banner is fixed and carries one property and no feature list. Real adbd
                    // reports product, model, device and its features.
                    send(out, CNXN, 0x01000000, 256 * 1024, "device::ro.product.name=tv;\0".getBytes());
                } else if (cmd == AUTH) {
                    return; // refused: the line drops
                } else if (cmd == OPEN && online) {
                    String service = new String(data, StandardCharsets.UTF_8).replace("\0", "");
                    // Only shell: streams are served, each as one whole reply followed by a close.
                    // Other services, such as sync:, get CLSE at once, whereas adbd serves them.
                    if (!service.startsWith("shell:")) {
                        send(out, CLSE, 0, a0, new byte[0]);
                        continue;
                    }
                    int id = next++;
                    send(out, OKAY, id, a0, new byte[0]);
                    // No shell runs here. Only the commands that run() recognises are answered,
                    // with fixed-format text, plus a single "| grep -o" stage. Other pipes and
                    // redirections are not understood, and any other command reports not found.
                    byte[] reply = shell(service.substring(6)).getBytes(StandardCharsets.UTF_8);
                    for (int i = 0; i < reply.length; i += 4096) {
                        byte[] part = new byte[Math.min(4096, reply.length - i)];
                        System.arraycopy(reply, i, part, 0, part.length);
                        send(out, WRTE, id, a0, part);
                    }
                    send(out, CLSE, id, a0, new byte[0]);
                }
                // OKAY and CLSE from the app need no answer.
            }
        } catch (Exception e) {
            // The app hung up.
        }
    }

    private static void send(OutputStream out, int cmd, int a0, int a1, byte[] data) throws IOException {
        int sum = 0;
        for (byte b : data) sum += b & 0xff;
        out.write(ByteBuffer.allocate(24 + data.length).order(ByteOrder.LITTLE_ENDIAN)
                .putInt(cmd).putInt(a0).putInt(a1).putInt(data.length).putInt(sum).putInt(~cmd)
                .put(data).array());
        out.flush();
    }

    private boolean verify(byte[] token, byte[] signature) {
        synchronized (known) {
            for (PublicKey key : known) {
                try {
                    Signature v = Signature.getInstance("NONEwithRSA");
                    v.initVerify(key);
                    v.update(SHA1_INFO);
                    v.update(token);
                    if (v.verify(signature)) return true;
                } catch (Exception e) {
                    // not this key
                }
            }
        }
        return false;
    }

    /** Reads a key in adbd's format and lets the user decide on it. */
    private boolean admit(byte[] data) throws Exception {
        String text = new String(data, StandardCharsets.UTF_8).split("[ \0]")[0];
        ByteBuffer b = ByteBuffer.wrap(Base64.getDecoder().decode(text)).order(ByteOrder.LITTLE_ENDIAN);
        int words = b.getInt();
        b.getInt();
        BigInteger n = BigInteger.ZERO;
        for (int i = 0; i < words; i++) n = n.or(BigInteger.valueOf(b.getInt() & 0xffffffffL).shiftLeft(32 * i));
        b.position(b.position() + 4 * words);
        PublicKey key = KeyFactory.getInstance("RSA")
                .generatePublic(new RSAPublicKeySpec(n, BigInteger.valueOf(b.getInt())));
        if (auth == Auth.REFUSE) return false;
        if (auth == Auth.ASK) Thread.sleep(askMs);
        synchronized (known) { known.add(key); }
        return true;
    }

    private synchronized String shell(String line) {
        commands.add(line);
        String[] pipe = line.split(" \\| ");
        String out = run(words(pipe[0]));
        // "| grep -o 'regex'" keeps only the matches, one a line.
        if (pipe.length > 1 && pipe[1].startsWith("grep -o ")) {
            StringBuilder kept = new StringBuilder();
            Matcher m = Pattern.compile(words(pipe[1]).get(2)).matcher(out);
            while (m.find()) kept.append(m.group()).append('\n');
            out = kept.toString();
        }
        return out;
    }

    /** Splits a command line into words, honouring single quotes. */
    private static List<String> words(String line) {
        List<String> out = new ArrayList<>();
        Matcher m = Pattern.compile("'([^']*)'|(\\S+)").matcher(line);
        while (m.find()) out.add(m.group(1) != null ? m.group(1) : m.group(2));
        return out;
    }

    private String run(List<String> w) {
        String all = String.join(" ", w);
        String last = w.get(w.size() - 1);
        if (w.get(0).equals("settings") && w.size() >= 4) {
            String key = w.get(2) + " " + w.get(3);
            switch (w.get(1)) {
                case "get": return settings.getOrDefault(key, "null") + "\n";
                case "put": settings.put(key, w.get(4)); return "";
                case "delete": return "Deleted " + (settings.remove(key) == null ? 0 : 1) + " rows\n";
            }
        }
        if (all.startsWith("pm list packages")) {
            StringBuilder out = new StringBuilder();
            for (Map.Entry<String, Boolean> p : packages.entrySet())
                if (!all.endsWith("-d") || !p.getValue()) out.append("package:").append(p.getKey()).append('\n');
            return out.toString();
        }
        if (all.startsWith("pm path ")) return packages.containsKey(last) ? "package:/system/app/" + last + "/base.apk\n" : "";
        if (all.startsWith("pm disable-user ") || all.startsWith("pm enable ")) {
            if (!packages.containsKey(last)) return "Error: Unknown package: " + last + "\n";
            boolean on = w.get(1).equals("enable");
            packages.put(last, on);
            if (!on) running.removeIf(p -> p.split(":")[0].equals(last));
            return "Package " + last + " new state: " + (on ? "enabled" : "disabled-user") + "\n";
        }
        if (all.startsWith("cmd package set-home-activity ")) {
            String c = shortName(last);
            if (!c.equals(homes.get(c.split("/")[0])) || !enabled(c.split("/")[0])) return "Error: " + last + " is not a home activity\n";
            home = c;
            return "Success\n";
        }
        if (all.startsWith("cmd package query-activities ")) {
            StringBuilder out = new StringBuilder();
            for (String h : homes.values()) if (enabled(h.split("/")[0])) out.append("priority=0 preferredOrder=0 match=0x108000 specificIndex=-1 isDefault=false\n").append(h).append('\n');
            return out.toString();
        }
        if (all.startsWith("cmd package resolve-activity ")) {
            return "priority=0 preferredOrder=0 match=0x108000 specificIndex=-1 isDefault=true\n"
                    + (holder().isEmpty() ? "android/com.android.internal.app.ResolverActivity" : home) + "\n";
        }
        if (all.startsWith("cmd role get-role-holders ")) return holder() + "\n";
        if (all.startsWith("cmd role remove-role-holder ")) {
            if (holder().equals(last)) home = "";
            return "";
        }
        if (all.startsWith("cmd notification allow_listener ")) {
            String key = "secure enabled_notification_listeners", old = settings.get(key);
            if (old == null || !(":" + old + ":").contains(":" + last + ":")) settings.put(key, old == null ? last : old + ":" + last);
            return "";
        }
        if (all.startsWith("appops set ")) { appops.put(w.get(2) + " " + w.get(3), w.get(4)); return ""; }
        if (all.startsWith("input keyevent ")) {
            if (last.equals("KEYCODE_SLEEP") || last.equals("KEYCODE_POWER") && awake) awake = false;
            else if (last.equals("KEYCODE_WAKEUP") || last.equals("KEYCODE_POWER")) awake = true;
            return "";
        }
        if (all.startsWith("am start")) {
            String c = all.contains("category.HOME") ? holder().isEmpty() ? "" : home : shortName(last);
            if (c.isEmpty() || !enabled(c.split("/")[0])) return "Error: Activity not started, unable to resolve Intent\n";
            boolean cold = running.add(c.split("/")[0]);
            return "Starting: Intent { cmp=" + c + " }\n" + (w.contains("-W") ? "Status: ok\nLaunchState: "
                    + (cold ? "COLD" : "HOT") + "\nActivity: " + c + "\nTotalTime: " + (cold ? 900 : 150)
                    + "\nWaitTime: " + (cold ? 910 : 160) + "\nComplete\n" : "");
        }
        if (all.startsWith("dumpsys meminfo ")) {
            if (!running.contains(last.split(":")[0])) return "No process found for: " + last + "\n";
            return "** MEMINFO in pid 4242 [" + last + "] **\n           TOTAL PSS:    " + pss(last.split(":")[0]) + "            TOTAL RSS:   " + 2 * pss(last.split(":")[0]) + "\n";
        }
        if (all.equals("cat /proc/meminfo")) {
            long used = 0;
            for (String p : running) used += pss(p);
            return "MemTotal:        2000000 kB\nMemFree:          300000 kB\nMemAvailable:    " + (1200000 - used) + " kB\n";
        }
        if (all.equals("dumpsys wifi")) {
            StringBuilder out = new StringBuilder("Wi-Fi is enabled\nConfigured networks:\n");
            int i = 0;
            for (Map.Entry<String, String> n : wifi.entrySet()) out.append(" ID: ").append(i++).append(" SSID: \"").append(n.getKey()).append("\" cname=").append(n.getValue()).append(" creatorUid=1000\n");
            return out.toString();
        }
        return "/system/bin/sh: " + w.get(0) + ": not found\n";
    }

    /** The HOME role holder: the home's package while it is on. */
    private String holder() {
        String pkg = home.split("/")[0];
        return !home.isEmpty() && enabled(pkg) ? pkg : "";
    }

    /** "pkg/pkg.Cls" as "pkg/.Cls", the way the TV prints components. */
    private static String shortName(String c) {
        String pkg = c.split("/")[0];
        return c.startsWith(pkg + "/" + pkg + ".") ? pkg + "/" + c.substring(2 * pkg.length() + 1) : c;
    }

    /** A process's memory in kB: the home launchers are the big ones. */
    private int pss(String pkg) {
        return homes.containsKey(pkg) ? 180000 - 100 * pkg.length() : 40000;
    }

    /** Runs the stand-in on the adb port until stopped, printing each command. */
    public static void main(String[] args) throws Exception {
        Adbd adbd = new Adbd(args.length > 0 ? Integer.parseInt(args[0]) : 5555);
        System.out.println("adbd stand-in on 127.0.0.1:" + adbd.server.getLocalPort());
        for (int seen = 0; ; Thread.sleep(200))
            while (seen < adbd.commands.size()) System.out.println("$ " + adbd.commands.get(seen++));
    }
}
