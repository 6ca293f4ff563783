/*
 * Serves test pages from a JDK HttpServer on the loopback address; its one root handler looks up
 * each request path in a concurrent map that put fills, so pages can be added while it runs.
 */
package com.ixlerel.dev470543.app713301;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** An HTTP server on 127.0.0.1 for tests: serves the pages put into it, 404 for the rest. */
final class TestServer implements AutoCloseable {
    private final HttpServer server;
    /**
     * Each value is {content type, body}, keyed by exact path; getPath excludes the query string.
     */
    private final Map<String, String[]> pages = new ConcurrentHashMap<>();

    TestServer() throws IOException {
        // Port 0 lets the system pick a free port, which url reads back.
        this(0);
    }

    /** On a given port, for the sample playlists' fixed localhost:8000 addresses. */
    TestServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            String[] page = pages.get(exchange.getRequestURI().getPath());
            // ISO-8859-1 writes each char below 256 as one byte; higher chars become '?'.
            byte[] body = page != null ? page[1].getBytes("ISO-8859-1") : new byte[0];
            if (page != null) exchange.getResponseHeaders().set("Content-Type", page[0]);
            // A length of -1 means no body, so an unknown path gets an empty 404.
            exchange.sendResponseHeaders(page != null ? 200 : 404, page != null ? body.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    /** Serves body, one byte a char, at path; returns its URL. */
    String put(String path, String contentType, String body) {
        pages.put(path, new String[] {contentType, body});
        return url(path);
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
