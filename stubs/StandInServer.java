/*
 * Stand-in for the servers the app's sample playlists name: a podcast host and a Shoutcast server.
 * It is not part of the app. It serves the files of a folder over HTTP on localhost:8000 (audio
 * files, podcast feeds), streams one of them in a loop at /stream the way a Shoutcast server sends
 * a live stream, and answers /7.html with the Shoutcast status line computed from its own state:
 * CURRENT,STATUS,PEAK,MAX,UNIQUE,BITRATE,SONGTITLE.
 *
 * Run: java stubs/StandInServer.java stubs/content [port] [stream file] [max listeners]
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class StandInServer {
    private final Path folder;
    private final Path streamFile;
    private final int maxListeners;
    private final AtomicInteger listeners = new AtomicInteger();
    private final AtomicInteger peak = new AtomicInteger();
    private final Set<String> uniqueAddresses = ConcurrentHashMap.newKeySet();

    StandInServer(Path folder, Path streamFile, int maxListeners) {
        this.folder = folder;
        this.streamFile = streamFile;
        this.maxListeners = maxListeners;
    }

    public static void main(String[] args) throws IOException {
        Path folder = Paths.get(args.length > 0 ? args[0] : "stubs/content").toAbsolutePath();
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8000;
        Path stream = folder.resolve(args.length > 2 ? args[2] : "stream.wav");
        int max = args.length > 3 ? Integer.parseInt(args[3]) : 32;
        StandInServer stand = new StandInServer(folder, stream, max);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", stand::handle);
        server.start();
        System.out.println("Serving " + folder + " on http://localhost:" + port + "/ (live stream at /stream)");
    }

    /** The stream's bitrate in kbit/s, from the WAV header's byte rate. */
    private int bitrate() throws IOException {
        byte[] header = Files.readAllBytes(streamFile);
        int byteRate = (header[28] & 0xff) | (header[29] & 0xff) << 8 | (header[30] & 0xff) << 16 | (header[31] & 0xff) << 24;
        return byteRate * 8 / 1000;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            if (path.equals("/7.html")) {
                String title = streamFile.getFileName().toString().replaceFirst("\\.[^.]*$", "");
                // The status field here is 1 only while listeners are below the maximum, whereas a
                // Shoutcast server reports 1 while a source is connected.
                String line = listeners.get() + "," + (listeners.get() < maxListeners ? 1 : 0) + "," + peak.get() + ","
                        + maxListeners + "," + uniqueAddresses.size() + "," + bitrate() + "," + title;
                send(exchange, "text/html", ("<html><body>" + line + "</body></html>").getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/stream")) {
                stream(exchange);
            } else {
                Path file = folder.resolve(path.substring(1)).normalize();
                if (!file.startsWith(folder) || !Files.isRegularFile(file)) {
                    exchange.sendResponseHeaders(404, -1);
                } else {
                    send(exchange, contentType(file), Files.readAllBytes(file));
                }
            }
        } finally {
            exchange.close();
        }
    }

    /** Sends the stream file over and over, paced at its own byte rate, until the listener leaves. */
    private void stream(HttpExchange exchange) throws IOException {
        // Listeners are never turned away here and no icy- headers are sent, unlike a Shoutcast
        // server, which refuses listeners past its maximum and sends icy- headers with the stream.
        int now = listeners.incrementAndGet();
        peak.accumulateAndGet(now, Math::max);
        uniqueAddresses.add(exchange.getRemoteAddress().getAddress().getHostAddress());
        try {
            byte[] audio = Files.readAllBytes(streamFile);
            int bytesPerSecond = Math.max(1, bitrate() * 1000 / 8);
            exchange.getResponseHeaders().set("Content-Type", contentType(streamFile));
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            while (true) {
                for (int offset = 0; offset < audio.length; offset += bytesPerSecond / 4) {
                    out.write(audio, offset, Math.min(bytesPerSecond / 4, audio.length - offset));
                    out.flush();
                    Thread.sleep(250);
                }
            }
        } catch (IOException | InterruptedException listenerLeft) {
            // The listener closed the connection.
        } finally {
            listeners.decrementAndGet();
        }
    }

    private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
    }

    private static String contentType(Path file) {
        String name = file.getFileName().toString();
        if (name.endsWith(".xml")) return "application/rss+xml";
        if (name.endsWith(".wav")) return "audio/wav";
        if (name.endsWith(".mp3")) return "audio/mpeg";
        return "application/octet-stream";
    }
}
