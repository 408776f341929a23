// Small working replacement for the radio server, on 127.0.0.1:
//   /live/N       an endless WAV stream (8 kHz, 8-bit, mono) with no length, silence at real-time rate
//   /podcast/N    a 30-second WAV with its Content-Length
//   /title/N?l=T  {"stationId":N,"title":"...","updated":MS}: at once when station N has a title set
//                 after T, else held until it has (at most a minute, then answered as it stands)
// `java stubs/RadioServer.java PORT` prints where it listens, then reads lines `N title` from
// standard input and sets station N's title. At the end of input it keeps serving (stop it with a
// signal).
package radio;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class RadioServer {
    private static final int SAMPLE_RATE = 8000;
    private static final int PODCAST_SECONDS = 30;
    private static final long TITLE_HOLD_MS = 60000L;

    private final Object lock = new Object();
    private final Map<Integer, String> titles = new HashMap<Integer, String>();
    private final Map<Integer, Long> updates = new HashMap<Integer, Long>();
    private final HttpServer server;
    private final ExecutorService executor;

    public RadioServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    serve(exchange);
                } finally {
                    exchange.close();
                }
            }
        });
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void setTitle(int station, String title) {
        synchronized (lock) {
            titles.put(station, title);
            updates.put(station, System.currentTimeMillis());
            lock.notifyAll();
        }
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    private void serve(HttpExchange exchange) throws IOException {
        final String[] parts = exchange.getRequestURI().getPath().split("/");
        // A path "/kind/N" splits into "", kind, N.
        if (parts.length != 3 || !parts[0].isEmpty() || !parts[2].matches("[0-9]{1,9}")) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        final int station = Integer.parseInt(parts[2]);

        if (parts[1].equals("live")) {
            serveLive(exchange);
        } else if (parts[1].equals("podcast")) {
            servePodcast(exchange);
        } else if (parts[1].equals("title")) {
            final Long since = parseSince(exchange.getRequestURI().getRawQuery());
            if (since == null) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                serveTitle(exchange, station, since);
            }
        } else {
            exchange.sendResponseHeaders(404, -1);
        }
    }

    private void serveLive(HttpExchange exchange) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "audio/wav");
        // Length 0: chunked, no Content-Length.
        exchange.sendResponseHeaders(200, 0);
        final OutputStream out = exchange.getResponseBody();
        out.write(wavHeader(0xFFFFFFFFL));
        out.flush();

        // A tenth of a second of silence every 100 ms until the client goes away (the write fails)
        // or the server stops (the sleep is interrupted).
        final byte[] silence = silence(SAMPLE_RATE / 10);
        try {
            while (true) {
                out.write(silence);
                out.flush();
                Thread.sleep(100);
            }
        } catch (InterruptedException e) {
            // Stopped.
        }
    }

    private void servePodcast(HttpExchange exchange) throws IOException {
        final byte[] data = silence(SAMPLE_RATE * PODCAST_SECONDS);
        final byte[] header = wavHeader(data.length);
        exchange.getResponseHeaders().set("Content-Type", "audio/wav");
        exchange.sendResponseHeaders(200, header.length + data.length);
        final OutputStream out = exchange.getResponseBody();
        out.write(header);
        out.write(data);
    }

    private void serveTitle(HttpExchange exchange, int station, long since) throws IOException {
        String title;
        long updated;
        synchronized (lock) {
            final long deadline = System.currentTimeMillis() + TITLE_HOLD_MS;
            try {
                while (updatedOf(station) <= since) {
                    final long left = deadline - System.currentTimeMillis();
                    if (left <= 0) {
                        break;
                    }
                    lock.wait(left);
                }
            } catch (InterruptedException e) {
                // Stopped: nothing is answered.
                return;
            }
            title = titles.get(station);
            updated = updatedOf(station);
        }
        if (title == null) {
            title = "";
        }

        final String json = "{\"stationId\":" + station + ",\"title\":\"" + escape(title)
                + "\",\"updated\":" + updated + "}";
        final byte[] body = json.getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
    }

    private long updatedOf(int station) {
        final Long updated = updates.get(station);
        return updated == null ? 0L : updated;
    }

    /** The `l` parameter of the query, 0 when absent, null when it is not a number. */
    private static Long parseSince(String query) {
        if (query == null) {
            return 0L;
        }
        for (String pair : query.split("&")) {
            if (pair.startsWith("l=")) {
                try {
                    return Long.parseLong(pair.substring(2));
                } catch (NumberFormatException e) {
                    return null;
                }
            }
        }
        return 0L;
    }

    private static String escape(String s) {
        final StringBuilder result = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            final char c = s.charAt(i);
            if (c == '"' || c == '\\') {
                result.append('\\').append(c);
            } else if (c < 0x20) {
                result.append(String.format("\\u%04x", (int) c));
            } else {
                result.append(c);
            }
        }
        return result.toString();
    }

    /** 8-bit PCM is unsigned: silence is 0x80. */
    private static byte[] silence(int length) {
        final byte[] result = new byte[length];
        Arrays.fill(result, (byte) 0x80);
        return result;
    }

    /** A 44-byte PCM header: 8 kHz, 8-bit, mono, with the given data length. */
    private static byte[] wavHeader(long dataLength) {
        final byte[] h = new byte[44];
        ascii(h, 0, "RIFF");
        le32(h, 4, Math.min(dataLength + 36, 0xFFFFFFFFL));
        ascii(h, 8, "WAVE");
        ascii(h, 12, "fmt ");
        le32(h, 16, 16);
        le16(h, 20, 1);
        le16(h, 22, 1);
        le32(h, 24, SAMPLE_RATE);
        le32(h, 28, SAMPLE_RATE);
        le16(h, 32, 1);
        le16(h, 34, 8);
        ascii(h, 36, "data");
        le32(h, 40, dataLength);
        return h;
    }

    private static void ascii(byte[] b, int at, String s) {
        for (int i = 0; i < s.length(); i++) {
            b[at + i] = (byte) s.charAt(i);
        }
    }

    private static void le16(byte[] b, int at, int v) {
        b[at] = (byte) v;
        b[at + 1] = (byte) (v >> 8);
    }

    private static void le32(byte[] b, int at, long v) {
        for (int i = 0; i < 4; i++) {
            b[at + i] = (byte) (v >> (8 * i));
        }
    }

    public static void main(String[] args) throws IOException {
        final RadioServer server = new RadioServer(Integer.parseInt(args[0]));
        System.out.println("RadioServer listening on http://127.0.0.1:" + server.getPort() + "/");
        System.out.flush();

        final BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
        String line;
        while ((line = in.readLine()) != null) {
            final String[] parts = line.split(" ", 2);
            try {
                server.setTitle(Integer.parseInt(parts[0].trim()), parts.length > 1 ? parts[1] : "");
            } catch (NumberFormatException e) {
                System.err.println("expected: N title");
            }
        }
    }
}
