/*
 * Stand-in for the ad service (ads.example and report.example), not the real server. The SDK reaches it
 * through the JVM's proxy setting (http.proxyHost=127.0.0.1, http.proxyPort=its port); the URLs in the
 * code stay as they are. The tests and the example start it in-process on a free port; it also runs
 * alone, printing every request: java stubs/src/adserver/AdServerStub.java [PORT] [STUBS_DIR]
 *
 * /getAdInfo?app=CODE  the list kept in stubs/data/CODE.json, or errno 1 for a code it holds no list for
 * /files/NAME          the APK files and icons in stubs/files, a Range's bytes with 206
 * /union/*.htm         the reports: 200
 * Every request's path and query is kept in requests, in the order they came.
 */
package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public class AdServerStub {
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    /** The lists it serves, by app code, as read from stubs/data; a caller may change them. */
    public final Map<String, byte[]> lists = new ConcurrentHashMap<String, byte[]>();
    private final Path files;
    private final HttpServer server;
    private boolean print;

    public AdServerStub(Path stubsDir, int port) throws IOException {
        try (DirectoryStream<Path> data = Files.newDirectoryStream(stubsDir.resolve("data"), "*.json")) {
            for (Path list : data) {
                String name = list.getFileName().toString();
                lists.put(name.substring(0, name.length() - ".json".length()), Files.readAllBytes(list));
            }
        }
        files = stubsDir.resolve("files").toAbsolutePath().normalize();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        // Through a proxy the request line holds the absolute URI: dispatch on path and query.
        URI uri = exchange.getRequestURI();
        String path = uri.getPath();
        String query = uri.getRawQuery();
        String request = exchange.getRequestMethod() + " " + path + (query == null ? "" : "?" + query);
        requests.add(request);
        if (print) {
            System.out.println(request);
        }

        int status = 200;
        byte[] body;
        Path file = files.resolve(path.substring(1).replaceFirst("^files/", "")).normalize();
        if (path.equals("/getAdInfo")) {
            String code = query != null && query.startsWith("app=")
                    ? URLDecoder.decode(query.substring(4), StandardCharsets.UTF_8) : "";
            body = lists.get(code);
            if (body == null) {
                body = ("{\"errno\":1,\"errmsg\":\"no list for app " + code + "\"}").getBytes(StandardCharsets.UTF_8);
            }
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        } else if (path.startsWith("/union/") && path.endsWith(".htm")) {
            body = "ok".getBytes(StandardCharsets.UTF_8);
        } else if (path.startsWith("/files/") && file.getParent().equals(files) && Files.isRegularFile(file)) {
            body = Files.readAllBytes(file);
            // A resumed download asks for bytes=<have>-<end>: 206 and the rest, an end past the file meaning its last byte.
            String range = exchange.getRequestHeaders().getFirst("Range");
            if (range != null && range.matches("bytes=\\d+-\\d*")) {
                String[] ends = range.substring("bytes=".length()).split("-", -1);
                int from = Integer.parseInt(ends[0]);
                int to = ends[1].isEmpty() ? body.length - 1 : (int) Math.min(Long.parseLong(ends[1]), body.length - 1);
                if (from <= to) {
                    status = 206;
                    exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + body.length);
                    body = Arrays.copyOfRange(body, from, to + 1);
                }
            }
        } else {
            status = 404;
            body = "not found".getBytes(StandardCharsets.UTF_8);
        }
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        AdServerStub stub = new AdServerStub(Paths.get(args.length > 1 ? args[1] : "stubs"), port);
        stub.print = true;
        System.out.println("ad server stand-in on 127.0.0.1:" + stub.port());
    }
}
