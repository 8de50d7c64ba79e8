/*
 * Each test makes one server, registers bodies with serve and builds request addresses with url.
 * One handler on the root context looks up the exact request path, without the query, in two maps
 * that serve fills. Being AutoCloseable, it fits try-with-resources, which stops it when the test
 * ends.
 */
package com.ixnovia.hiebmotiva;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * An HTTP server on loopback for the tests: each path answers with its content type and body,
 * other paths with 404. A slow path sends its body in small pieces with pauses between them.
 */
class LoopbackServer implements AutoCloseable {
    private final HttpServer server;
    /**
     * Maps a path to its content type and to its pause in milliseconds as text, or null; a
     * non-null pause is what makes the path slow.
     */
    private final Map<String, String[]> pages = new ConcurrentHashMap<String, String[]>();
    private final Map<String, byte[]> bodies = new ConcurrentHashMap<String, byte[]>();

    LoopbackServer() throws IOException {
        // Port 0 lets the system pick a free port; url reads back the one it got.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = bodies.get(path);
            if (body == null) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            String[] page = pages.get(path);
            exchange.getResponseHeaders().set("Content-Type", page[0]);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                // A slow body goes out 1024 bytes per flush with a sleep after each piece, the
                // last one too: 3000 bytes with a 300 ms pause arrive as 1024, 1024 and 952 bytes
                // over about 900 ms.
                int step = (page[1] != null) ? 1024 : body.length;
                for (int offset = 0; offset < body.length; offset += step) {
                    out.write(body, offset, Math.min(step, body.length - offset));
                    out.flush();
                    if (page[1] != null) {
                        Thread.sleep(Long.parseLong(page[1]));
                    }
                }
            } catch (IOException | InterruptedException e) {
                // the client went away
            }
        });
        server.start();
    }

    /**
     * Serves the body at the path; with pauseMillis, slowly.
     */
    String serve(String path, String contentType, byte[] body, Long pauseMillis) {
        // Pages is filled before bodies because the handler looks for the body first and then
        // needs the page entry.
        pages.put(path, new String[] { contentType, (pauseMillis != null) ? pauseMillis.toString() : null });
        bodies.put(path, body);
        return url(path);
    }

    String url(String path) {
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort() + path;
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
