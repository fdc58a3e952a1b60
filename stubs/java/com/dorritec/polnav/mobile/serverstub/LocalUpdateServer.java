package com.dorritec.polnav.mobile.serverstub;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/**
 * Stand-in for the map / voice / app update server (not available here): a local HTTP server on 127.0.0.1 that
 * serves the files of a folder the run fills (lists such as maplist18.txt, VoiceList2023.txt, ApkList.txt and the
 * packages they name); a folder answers with the names of its files; a missing file is a 404. start() sets the system property polnav.update.server to its
 * address, which UpdateManager and ApkUpdater read.
 */
public class LocalUpdateServer {

    private final File root;
    private HttpServer server;

    public LocalUpdateServer(File root) {
        this.root = root;
    }

    public String start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            File f = new File(root, exchange.getRequestURI().getPath());
            boolean inside = f.getCanonicalPath().startsWith(root.getCanonicalPath());
            if (inside && f.isDirectory()) { // a folder answers with the names of its files
                byte[] names = String.join("\n", f.list()).getBytes("UTF-8");
                exchange.sendResponseHeaders(200, names.length);
                try (OutputStream os = exchange.getResponseBody()) {
                    os.write(names);
                }
                return;
            }
            if (!inside || !f.isFile()) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            exchange.sendResponseHeaders(200, f.length());
            try (OutputStream os = exchange.getResponseBody()) {
                if (!"HEAD".equals(exchange.getRequestMethod())) {
                    Files.copy(f.toPath(), os);
                }
            }
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        System.setProperty("polnav.update.server", url);
        return url;
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
        }
    }
}
