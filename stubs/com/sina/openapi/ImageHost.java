// Stand-in for the service maker's Open API client (no registry serves it): the service's image
// host, a small HTTP server on loopback serving avatars and status pictures.
package com.sina.openapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/**
 * Started once per process at first use, on the port of openapi.port (any free port by default).
 * The last segment of a request path names a file in the openapi.images folder. Avatar paths
 * (with a /50/ or /180/ segment) fall back to the bundled placeholder avatar.png.
 */
final class ImageHost {

    private static String base;

    private ImageHost() {
    }

    /** The URL of path on the host, starting the host if needed. */
    static synchronized String url(String path) throws IOException {
        if (base == null) {
            final HttpServer server = HttpServer.create(
                    new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.getInteger("openapi.port", 0)), 0);
            server.createContext("/", ImageHost::serve);
            // Started from a daemon thread, so the server's thread is a daemon and never keeps the
            // process alive.
            Thread starter = new Thread(server::start);
            starter.setDaemon(true);
            starter.start();
            try {
                starter.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IOException("image host not started", e);
            }
            base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        }
        return base + path;
    }

    private static void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String name = path.substring(path.lastIndexOf('/') + 1);
        String folder = System.getProperty("openapi.images");
        byte[] body = null;
        if (folder != null && name.length() > 0 && new File(folder, name).isFile()) {
            body = Files.readAllBytes(new File(folder, name).toPath());
        } else if (path.contains("/50/") || path.contains("/180/")) {
            name = "avatar.png";
            try (InputStream in = ImageHost.class.getResourceAsStream(name)) {
                body = in == null ? null : in.readAllBytes();
            }
        }
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        String type = name.endsWith(".png") ? "image/png" : name.endsWith(".gif") ? "image/gif" : "image/jpeg";
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
