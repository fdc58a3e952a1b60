package com.dorritec.polnav.mobile.serverstub;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

/**
 * Stand-in for the licence / redeem-code server and the VIP-card server (not available here): a local HTTP
 * server on 127.0.0.1 that refuses everything. POST /redeem and /logout answer {"status":0} (not granted);
 * GET /HC_SC_Key_Service/HT_PHONE (the VIP key service) answers -5 (invalid card). start() sets the system property polnav.license.server to its address.
 */
public class RefusingLicenseServer {

    private HttpServer server;

    public String start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            exchange.getRequestBody().readAllBytes();
            String body = exchange.getRequestURI().getPath().startsWith("/HC_SC_Key_Service/") ? "-5" : "{\"status\":0}";
            byte[] b = body.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, b.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(b);
            }
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort();
        System.setProperty("polnav.license.server", url);
        return url;
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
        }
    }
}
