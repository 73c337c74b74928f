package com.lanrimex.lagurockbaratoffline;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * An HTTP server on 127.0.0.1 for tests: serves files under a path with a content type.
 * Port 0 picks a free port; the screens' data uses port 8765.
 */
public final class TestServer implements AutoCloseable {
    private final HttpServer server;

    public TestServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.start();
    }

    /** Serves the bytes at path with the content type. */
    public TestServer serve(String path, String contentType, byte[] body) {
        server.createContext(path, exchange -> {
            exchange.getResponseHeaders().add("Content-Type", contentType);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        return this;
    }

    public TestServer serve(String path, String contentType, String body) {
        return serve(path, contentType, body.getBytes(StandardCharsets.ISO_8859_1));
    }

    /** Serves a file of src/main/assets as audio/mpeg. */
    public TestServer serveAsset(String path, String assetName) throws IOException {
        return serve(path, "audio/mpeg", Files.readAllBytes(Paths.get("src/main/assets", assetName)));
    }

    /** Serves each file of src/test/resources/server at /name: the screens' remote data. */
    public TestServer serveFolder() throws IOException {
        try (java.util.stream.Stream<java.nio.file.Path> files = Files.list(Paths.get("src/test/resources/server"))) {
            for (java.nio.file.Path file : (Iterable<java.nio.file.Path>) files::iterator) {
                String name = file.getFileName().toString();
                String type = name.endsWith(".mp3") ? "audio/mpeg" : name.endsWith(".m3u") ? "audio/x-mpegurl" : "text/html";
                serve("/" + name, type, Files.readAllBytes(file));
            }
        }
        return this;
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
