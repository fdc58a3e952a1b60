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
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the backup store (Amazon S3), which can't be had here: a small HTTP server on
 * 127.0.0.1 (JDK com.sun.net.httpserver) that keeps objects in memory, addressed path-style as
 * /bucket/key. It answers what AwsBackupManager asks through the AWS SDK's AmazonS3Client: HEAD of a
 * bucket (200 for a bucket made with createBucket, else 404), PUT of an object (stored; the SDK's
 * aws-chunked signed body is unwrapped; ETag = MD5 of the content, which the SDK checks) and GET of an
 * object (its bytes, or 404 NoSuchKey). Signatures are not checked. The app is pointed at it with the
 * system property "polnav.s3.endpoint" (read where AwsBackupManager builds its client).
 */
public class S3Store {

    private final HttpServer server;
    private final Map<String, byte[]> objects = new HashMap<>();
    private final Map<String, Boolean> buckets = new HashMap<>();

    public S3Store() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
    }

    public S3Store start() {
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

    public synchronized S3Store createBucket(String bucket) {
        buckets.put(bucket, true);
        return this;
    }

    /** The stored object's text, or null. */
    public synchronized String object(String bucket, String key) {
        byte[] data = objects.get(bucket + "/" + key);
        return data == null ? null : new String(data, StandardCharsets.UTF_8);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().replaceFirst("^/+", "");
        String method = exchange.getRequestMethod();
        byte[] body = readAll(exchange.getRequestBody());
        if (exchange.getRequestHeaders().getFirst("x-amz-decoded-content-length") != null) body = unchunk(body);
        int slash = path.indexOf('/');
        String bucket = slash < 0 ? path : path.substring(0, slash);
        byte[] reply = new byte[0];
        int status;
        synchronized (this) {
            if (!buckets.containsKey(bucket)) {
                status = 404;
                reply = error("NoSuchBucket");
            } else if (slash < 0 || slash == path.length() - 1) {
                status = 200;
            } else if (method.equals("PUT")) {
                objects.put(path, body);
                exchange.getResponseHeaders().add("ETag", "\"" + md5(body) + "\"");
                status = 200;
            } else if (objects.containsKey(path)) {
                reply = objects.get(path);
                exchange.getResponseHeaders().add("ETag", "\"" + md5(reply) + "\"");
                exchange.getResponseHeaders().add("Content-Type", "application/octet-stream");
                status = 200;
            } else {
                status = 404;
                reply = error("NoSuchKey");
            }
        }
        if (method.equals("HEAD")) {
            exchange.sendResponseHeaders(status, -1);
        } else {
            exchange.sendResponseHeaders(status, reply.length == 0 ? -1 : reply.length);
            OutputStream out = exchange.getResponseBody();
            out.write(reply);
        }
        exchange.close();
    }

    private static byte[] error(String code) {
        return ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><Error><Code>" + code + "</Code><Message>" + code
                + "</Message></Error>").getBytes(StandardCharsets.UTF_8);
    }

    /** The content of an aws-chunked body: chunks of "hex-size;chunk-signature=...\r\n" data "\r\n". */
    private static byte[] unchunk(byte[] body) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int i = 0;
        while (i < body.length) {
            int lineEnd = i;
            while (lineEnd + 1 < body.length && !(body[lineEnd] == '\r' && body[lineEnd + 1] == '\n')) lineEnd++;
            String header = new String(body, i, lineEnd - i, StandardCharsets.US_ASCII);
            int semicolon = header.indexOf(';');
            int size = Integer.parseInt((semicolon < 0 ? header : header.substring(0, semicolon)).trim(), 16);
            if (size == 0) break;
            out.write(body, lineEnd + 2, size);
            i = lineEnd + 2 + size + 2;
        }
        return out.toByteArray();
    }

    private static String md5(byte[] data) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }
}
