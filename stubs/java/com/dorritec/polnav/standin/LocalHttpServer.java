package com.dorritec.polnav.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the servers the app talks to and that can't be had here: the app's own API server
 * (traffic areas, trials, map-error reports, ads, usage logs, FCD), the open-data traffic and
 * parking services and the hotel/restaurant guide API. A small HTTP server on 127.0.0.1 (JDK
 * com.sun.net.httpserver) that answers a request with the body a run or test stored for its path
 * (the path, or the path plus query when one was stored under it), 404 for anything else, and keeps
 * every request it received (method, path with query, headers, body) for the run to read.
 * The app is pointed at it with the system property "polnav.server" (see ServerApiManager.resolveHost).
 */
public class LocalHttpServer {

    /** One request as it arrived. */
    public static final class Received {
        public final String method;
        public final String pathAndQuery;
        public final Map<String, List<String>> headers;
        public final String body;

        Received(String method, String pathAndQuery, Map<String, List<String>> headers, String body) {
            this.method = method;
            this.pathAndQuery = pathAndQuery;
            this.headers = headers;
            this.body = body;
        }

        public String header(String name) {
            for (Map.Entry<String, List<String>> e : headers.entrySet()) {
                if (e.getKey() != null && e.getKey().equalsIgnoreCase(name) && !e.getValue().isEmpty()) {
                    return e.getValue().get(0);
                }
            }
            return null;
        }
    }

    private final HttpServer server;
    private final Map<String, String[]> stored = new HashMap<>();
    private final List<Received> received = Collections.synchronizedList(new ArrayList<Received>());

    public LocalHttpServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
    }

    public LocalHttpServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    /** "http://127.0.0.1:<port>" */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Stores the body served for a path ("/a/b") or a path with its query ("/a/b?x=1"). */
    public synchronized void put(String pathOrPathAndQuery, String contentType, String body) {
        stored.put(pathOrPathAndQuery, new String[]{contentType, body});
    }

    /** Stores bytes (e.g. a zip) served for a path or a path with its query. */
    public synchronized void put(String pathOrPathAndQuery, String contentType, byte[] body) {
        stored.put(pathOrPathAndQuery, new String[]{contentType, new String(body, StandardCharsets.ISO_8859_1), "bytes"});
    }

    public List<Received> received() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }

    /** The stored answer for a request, or null; subclasses may answer from their own state. */
    protected synchronized String[] answer(Received request) {
        String[] exact = stored.get(request.pathAndQuery);
        if (exact != null) return exact;
        int q = request.pathAndQuery.indexOf('?');
        return stored.get(q < 0 ? request.pathAndQuery : request.pathAndQuery.substring(0, q));
    }

    /** Status for a request that has an answer; 200 unless a subclass refuses it. */
    protected int status(Received request) {
        return 200;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        String pathAndQuery = exchange.getRequestURI().getRawPath() + (query == null ? "" : "?" + query);
        Received request = new Received(exchange.getRequestMethod(), pathAndQuery,
                new HashMap<>(exchange.getRequestHeaders()), readAll(exchange.getRequestBody()));
        received.add(request);
        String[] answer = answer(request);
        int code = answer == null ? 404 : status(request);
        byte[] body = (answer == null || code != 200 ? "" : answer[1])
                .getBytes(answer != null && answer.length > 2 ? StandardCharsets.ISO_8859_1 : StandardCharsets.UTF_8);
        if (answer != null) exchange.getResponseHeaders().set("Content-Type", answer[0]);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        int n;
        while ((n = in.read(chunk)) != -1) buffer.write(chunk, 0, n);
        return buffer.toString(StandardCharsets.UTF_8.name());
    }
}
