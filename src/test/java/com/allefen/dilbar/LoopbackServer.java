package com.allefen.dilbar;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.List;

/**
 * The network the playlists name (http://localhost:8089/...), served on the loopback address:
 * M3U playlists and RSS feeds that expand into remote tracks, the tracks themselves (short WAV
 * tones), and a SHOUTcast status page (/7.html). Tests may replace any path's answer.
 *
 * The server listens on a free port of its own and is made the HTTP proxy of every http URL of
 * this process (localhost included), so the app's requests to localhost:8089 reach it while test
 * runs in other processes, each with its own server, never answer them.
 */
final class LoopbackServer {
    /**
     * The port the app's URLs name, not the one bound: requests to it arrive through the proxy set
     * in start(), whatever port the server really has.
     */
    static final int PORT = 8089;
    static final String BASE = "http://localhost:" + PORT;

    /**
     * Each value is {Integer status, String content type, byte[] body}, the order the handler
     * casts them in.
     */
    private static final Map<String, Object[]> OVERRIDES = new ConcurrentHashMap<>();
    private static final Map<String, Long> DELAYS = new ConcurrentHashMap<>();
    /** Paths asked for, in order. */
    static final List<String> REQUESTS = new CopyOnWriteArrayList<>();
    private static HttpServer server;

    private LoopbackServer() {
    }

    /**
     * Starts the server once per test sandbox and routes this process's http requests to it; later
     * calls only clear the test overrides and delays.
     */
    static synchronized void start() throws IOException {
        // Cleared on every start so one test's overrides, delays and counts never reach the next.
        OVERRIDES.clear();
        DELAYS.clear();
        REQUESTS.clear();
        if (server == null) {
            // Port 0 lets the system pick a free port, so servers in parallel test processes never
            // collide.
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            serve();
        }
        // Read by the JDK's default ProxySelector at each connection; an empty nonProxyHosts also
        // sends localhost through the proxy.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        System.setProperty("http.nonProxyHosts", "");
    }

    private static void serve() {
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Recorded before any delay, so requestCount already counts a request that is still
            // waiting.
            REQUESTS.add(path);
            Long delay = DELAYS.get(path);
            if (delay != null) {
                try {
                    Thread.sleep(delay);
                } catch (InterruptedException e) {
                    // Keeps the interrupt flag; the answer is still sent.
                    Thread.currentThread().interrupt();
                }
            }
            Object[] answer = defaultAnswer(path);
            byte[] body = (byte[]) answer[2];
            exchange.getResponseHeaders().set("Content-Type", (String) answer[1]);
            // An empty body gives length 0, which this API takes as chunked encoding; closing the
            // stream then ends it with no bytes.
            exchange.sendResponseHeaders((Integer) answer[0], body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        // One thread per exchange, so a delayed answer holds up no other request.
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "loopback");
            t.setDaemon(true);
            return t;
        }));
        server.start();
    }

    /** Makes the server answer the path with the given status, type and body. */
    static void answer(String path, int status, String type, byte[] body) {
        OVERRIDES.put(path, new Object[]{status, type, body});
    }

    /** Makes the server wait this long (after recording the request) before it answers the path. */
    static void delay(String path, long millis) {
        DELAYS.put(path, millis);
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
        // For "/playlists/417866.m3u": name "417866.m3u", id "417866"; the id stops at the first
        // dot, and a name without one is its own id.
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
            // The song title holds a comma of its own; the test expects all of "Loopback Song,
            // Live" after the sixth comma as one field.
            return text("text/html", "<html><body>3,1,7,100,2,128,Loopback Song, Live</body></html>");
        }
        if (path.startsWith("/tracks/") || path.startsWith("/stream/")) {
            // 8000 samples: a 44-byte header plus 8000 bytes, 8044 in all, the enclosure length
            // item() announces.
            return new Object[]{200, "audio/wav", wav(8000)};
        }
        // Unknown paths still answer status 200.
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
        // RIFF size is the file size minus 8: 4 ("WAVE") + 24 (fmt chunk) + 8 (data header) +
        // samples.
        writeInt(out, 36 + samples);
        writeAscii(out, "WAVEfmt ");
        writeInt(out, 16);
        // Two-byte little-endian fields: format 1 (PCM), then 1 channel.
        out.write(1);
        out.write(0);
        out.write(1);
        out.write(0);
        // Sample rate 8000, then byte rate 8000 × 1 channel × 1 byte.
        writeInt(out, 8000);
        writeInt(out, 8000);
        // Block align 1, then 8 bits per sample.
        out.write(1);
        out.write(0);
        out.write(8);
        out.write(0);
        writeAscii(out, "data");
        writeInt(out, samples);
        for (int i = 0; i < samples; i++) {
            // 8-bit PCM is unsigned with silence at 128; amplitude 100 keeps every sample within
            // 28..228.
            out.write((int) (128 + 100 * Math.sin(2 * Math.PI * 440 * i / 8000.0)));
        }
        return out.toByteArray();
    }

    private static void writeAscii(ByteArrayOutputStream out, String s) {
        out.writeBytes(s.getBytes(StandardCharsets.US_ASCII));
    }

    private static void writeInt(ByteArrayOutputStream out, int v) {
        // Little-endian; write(int) keeps only the low 8 bits, so the shifts need no mask.
        out.write(v);
        out.write(v >> 8);
        out.write(v >> 16);
        out.write(v >> 24);
    }
}
