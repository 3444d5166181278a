/*
 * Stand-in for the IPTV sources: the iptv-org playlists (iptv-org.github.io/iptv/index.m3u,
 * iptv/categories/<group>.m3u, raw.githubusercontent.com/iptv-org/iptv/refs/heads/master/streams/<cc>.m3u),
 * epg.pw's gzipped XMLTV guide (epg.pw/xmltv/epg_<CC>.xml.gz), the channels' logos and streams. A stream
 * URL redirects to a few seconds of WAV tone; a stream marked broken in stubs/data/channels.csv answers
 * with a web page instead. The guide's programmes cover the hours around the request.
 */
package io.sellanor.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

/**
 * Serves playlists, logos, tones and guides. Every answer is rebuilt on each request from the rows
 * of channels.csv, and a stream height there that ends in ! marks that stream as offline.
 */
final class Iptv {
    private static final String SITE = "https://iptv-org.github.io";
    private static final DateTimeFormatter XMLTV = DateTimeFormatter.ofPattern("yyyyMMddHHmmss Z").withZone(ZoneOffset.UTC);

    private Iptv() {}

    static void serve(HttpExchange x, String path, Map<String, String> q) throws Exception {
        Matcher m;
        if (path.equals("/iptv/index.m3u")) playlist(x, null, null, true);
        else if ((m = Pattern.compile("/iptv/categories/(\\w+)\\.m3u").matcher(path)).matches()) playlist(x, m.group(1), null, true);
        else if ((m = Pattern.compile("/iptv-org/iptv/refs/heads/master/streams/(\\w\\w)\\.m3u").matcher(path)).matches())
            playlist(x, null, m.group(1), false);
        else if ((m = Pattern.compile("/logos/([\\w.]+)\\.png").matcher(path)).matches())
            Web.reply(x, 200, "image/png", Web.image("png", 256, 256, m.group(1)));
        else if ((m = Pattern.compile("/live/([\\w.]+)/(\\d+)").matcher(path)).matches())
            Web.redirect(x, path + ".wav");
        else if ((m = Pattern.compile("/live/([\\w.]+)/(\\d+)\\.wav").matcher(path)).matches()) stream(x, m.group(1), m.group(2));
        else Web.reply(x, 404, "text/plain", "not found");
    }

    /**
     * Every channel, or those of one group or country. The site's lists carry logos and groups,
     * the repository's per-country lists only ids and names, as the real ones do.
     */
    private static void playlist(HttpExchange x, String group, String country, boolean site) throws Exception {
        StringBuilder out = new StringBuilder("#EXTM3U\n");
        for (String[] c : Web.rows("channels.csv")) {
            if (group != null && !c[3].equalsIgnoreCase(group) || country != null && !c[2].equalsIgnoreCase(country)) continue;
            for (String stream : c[4].split(",")) {
                int height = Integer.parseInt(stream.replace("!", ""));
                out.append("#EXTINF:-1 tvg-id=\"").append(c[0]).append(height >= 720 ? "@HD\"" : "@SD\"");
                if (site) out.append(" tvg-logo=\"").append(SITE).append("/logos/").append(c[0]).append(".png\" group-title=\"").append(c[3]).append('"');
                out.append(',').append(c[1]).append(" (").append(height).append("p)\n");
                out.append(SITE).append("/live/").append(c[0]).append('/').append(height).append('\n');
            }
        }
        Web.reply(x, 200, "audio/x-mpegurl", out.toString());
    }

    /** Six seconds of 8 kHz mono tone, its pitch taken from channel and height. */
    private static void stream(HttpExchange x, String id, String height) throws Exception {
        for (String[] c : Web.rows("channels.csv")) {
            if (!c[0].equals(id) || !("," + c[4] + ",").contains("," + height)) continue;
            if (("," + c[4] + ",").contains("," + height + "!,")) {
                Web.reply(x, 200, "text/html", "<html><body>This channel is offline.</body></html>");
                return;
            }
            int rate = 8000, samples = rate * 6;
            double pitch = 220 + (id.hashCode() & 0xff) + Integer.parseInt(height) / 4.0;
            ByteBuffer wav = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN);
            wav.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + samples * 2).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII))
                    .putInt(16).putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16)
                    .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(samples * 2);
            for (int i = 0; i < samples; i++) wav.putShort((short) (8000 * Math.sin(2 * Math.PI * pitch * i / rate)));
            Web.reply(x, 200, "audio/wav", wav.array());
            return;
        }
        Web.reply(x, 404, "text/plain", "not found");
    }

    /** XMLTV for one country: half-hour programmes from two hours before the request to twelve after. */
    static void guide(HttpExchange x, String path, Map<String, String> q) throws Exception {
        Matcher m = Pattern.compile("/xmltv/epg_(\\w\\w)\\.xml\\.gz").matcher(path);
        if (!m.matches()) {
            Web.reply(x, 404, "text/plain", "not found");
            return;
        }
        StringBuilder channels = new StringBuilder(), programmes = new StringBuilder();
        long slot = System.currentTimeMillis() / 1_800_000L;
        for (String[] c : Web.rows("channels.csv")) {
            if (!c[2].equalsIgnoreCase(m.group(1))) continue;
            channels.append("<channel id=\"").append(c[0]).append("\"><display-name lang=\"en\">").append(c[1]).append("</display-name></channel>\n");
            String[] shows = c[5].split("\\|");
            for (long s = slot - 4; s < slot + 24; s++) {
                programmes.append("<programme start=\"").append(XMLTV.format(Instant.ofEpochMilli(s * 1_800_000L)))
                        .append("\" stop=\"").append(XMLTV.format(Instant.ofEpochMilli((s + 1) * 1_800_000L)))
                        .append("\" channel=\"").append(c[0]).append("\"><title lang=\"en\">")
                        .append(shows[(int) (s % shows.length)]).append("</title></programme>\n");
            }
        }
        ByteArrayOutputStream gz = new ByteArrayOutputStream();
        try (GZIPOutputStream out = new GZIPOutputStream(gz)) {
            out.write(("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<tv generator-info-name=\"stand-in\">\n" + channels + programmes + "</tv>\n")
                    .getBytes(StandardCharsets.UTF_8));
        }
        Web.reply(x, 200, "application/gzip", gz.toByteArray());
    }
}
