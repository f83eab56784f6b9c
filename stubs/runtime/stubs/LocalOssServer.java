// Replacement for the OSS server (not to be had here): a small object store on 127.0.0.1. It keeps
// the body of PUT /BUCKET/KEY as the file KEY in the folder BUCKET of its storage folder, with the
// request's Content-Type in KEY.content-type beside it; a bucket is a folder that already exists.
// Start it on its own with: java -cp target/test-classes stubs.LocalOssServer PORT FOLDER [TOKEN]
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;

public class LocalOssServer implements Closeable {
    private final HttpServer server;
    private final File storage;
    private final String token;

    /**
     * Port 0 takes any free port. With a token, a request whose x-oss-security-token differs is
     * refused.
     */
    public LocalOssServer(int port, File storage, String token) throws IOException {
        this.storage = storage;
        this.token = token;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        LocalOssServer server = new LocalOssServer(Integer.parseInt(args[0]), new File(args[1]),
                args.length > 2 ? args[2] : null);
        System.out.println("OSS server on http://127.0.0.1:" + server.getPort() + ", storing in " + args[1]);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            byte[] body = in.readAllBytes();
            String[] parts = exchange.getRequestURI().getPath().split("/", 3);
            if (!"PUT".equals(exchange.getRequestMethod()) || parts.length < 3 || parts[2].isEmpty()) {
                error(exchange, 405, "MethodNotAllowed", "Only PUT /BUCKET/KEY is served");
            } else if (token != null && !token.equals(exchange.getRequestHeaders().getFirst("x-oss-security-token"))) {
                error(exchange, 403, "AccessDenied", "The security token is not valid");
            } else if (!new File(storage, parts[1]).isDirectory()) {
                error(exchange, 404, "NoSuchBucket", "The specified bucket does not exist");
            } else {
                File object = new File(new File(storage, parts[1]), parts[2]);
                object.getParentFile().mkdirs();
                Files.write(object.toPath(), body);
                String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
                Files.write(new File(object.getPath() + ".content-type").toPath(),
                        String.valueOf(contentType).getBytes(StandardCharsets.UTF_8));
                exchange.sendResponseHeaders(200, -1);
            }
        } finally {
            exchange.close();
        }
    }

    private static void error(HttpExchange exchange, int status, String code, String message) throws IOException {
        byte[] xml = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Error>\n  <Code>" + code + "</Code>\n  <Message>"
                + message + "</Message>\n  <RequestId>" + UUID.randomUUID() + "</RequestId>\n</Error>\n")
                .getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/xml");
        exchange.sendResponseHeaders(status, xml.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(xml);
        }
    }
}
