package com.allefen.dilbar;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.List;

/**
 * The network the playlists name (http://localhost:8089/...), served on the loopback address:
 * M3U playlists and RSS feeds that expand into remote tracks, the tracks themselves (short WAV
 * tones), and a SHOUTcast status page (/7.html). Tests may replace any path's answer.
 */
final class LoopbackServer {
    static final int PORT = 8089;
    static final String BASE = "http://localhost:" + PORT;

    private static final Map<String, Object[]> OVERRIDES = new ConcurrentHashMap<>();
    /** Paths asked for, in order. */
    static final List<String> REQUESTS = new CopyOnWriteArrayList<>();
    private static HttpServer server;

    private LoopbackServer() {
    }

    /** Starts the server once per process; later calls only clear the test overrides. */
    static synchronized void start() throws IOException {
        OVERRIDES.clear();
        REQUESTS.clear();
        if (server != null) {
            return;
        }
        try {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        } catch (BindException alreadyServed) {
            return; // started by an earlier test sandbox in this process
        }
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            REQUESTS.add(path);
            Object[] answer = defaultAnswer(path);
            byte[] body = (byte[]) answer[2];
            exchange.getResponseHeaders().set("Content-Type", (String) answer[1]);
            exchange.sendResponseHeaders((Integer) answer[0], body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    /** Makes the server answer the path with the given status, type and body. */
    static void answer(String path, int status, String type, byte[] body) {
        OVERRIDES.put(path, new Object[]{status, type, body});
    }

    static int requestCount(String path) {
        int n = 0;
        for (String p : REQUESTS) {
            if (p.equals(path)) {
                n++;
            }
        }
        return n;
    }

    private static Object[] defaultAnswer(String path) {
        Object[] o = OVERRIDES.get(path);
        if (o != null) {
            return o;
        }
        String name = path.substring(path.lastIndexOf('/') + 1);
        String id = name.contains(".") ? name.substring(0, name.indexOf('.')) : name;
        if (path.endsWith(".m3u")) {
            return text("audio/x-mpegurl", "#EXTM3U\n#EXTINF:2,Playlist track one\n" + BASE + "/tracks/" + id
                    + "-1.wav\n#EXTINF:2,Playlist track two\n" + BASE + "/tracks/" + id + "-2.wav\n");
        }
        if (path.endsWith(".rss")) {
            return text("application/rss+xml", "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Feed " + id
                    + "</title>" + item(id, 1) + item(id, 2) + "</channel></rss>");
        }
        if (path.equals("/7.html")) {
            return text("text/html", "<html><body>3,1,7,100,2,128,Loopback Song, Live</body></html>");
        }
        if (path.startsWith("/tracks/") || path.startsWith("/stream/")) {
            return new Object[]{200, "audio/wav", wav(8000)};
        }
        return text("text/plain", "not found");
    }

    private static String item(String id, int n) {
        return "<item><title>Episode " + n + "</title><description>Episode " + n + " of feed " + id
                + "</description><enclosure url=\"" + BASE + "/tracks/" + id + "-" + n
                + ".wav\" type=\"audio/wav\" length=\"8044\"/></item>";
    }

    private static Object[] text(String type, String body) {
        return new Object[]{200, type, body.getBytes(StandardCharsets.UTF_8)};
    }

    /** One second of a 440 Hz tone, 8 kHz mono 8-bit PCM. */
    static byte[] wav(int samples) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        writeAscii(out, "RIFF");
        writeInt(out, 36 + samples);
        writeAscii(out, "WAVEfmt ");
        writeInt(out, 16);
        out.write(1);
        out.write(0);
        out.write(1);
        out.write(0);
        writeInt(out, 8000);
        writeInt(out, 8000);
        out.write(1);
        out.write(0);
        out.write(8);
        out.write(0);
        writeAscii(out, "data");
        writeInt(out, samples);
        for (int i = 0; i < samples; i++) {
            out.write((int) (128 + 100 * Math.sin(2 * Math.PI * 440 * i / 8000.0)));
        }
        return out.toByteArray();
    }

    private static void writeAscii(ByteArrayOutputStream out, String s) {
        out.writeBytes(s.getBytes(StandardCharsets.US_ASCII));
    }

    private static void writeInt(ByteArrayOutputStream out, int v) {
        out.write(v);
        out.write(v >> 8);
        out.write(v >> 16);
        out.write(v >> 24);
    }
}
