package com.dorritec.polnav.standin;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the member account server, which can't be had here: a small HTTP/1.1 server on
 * 127.0.0.1 (plain sockets, one request per connection, so the "X-Polnav-Token" header keeps the
 * exact spelling the app compares against) keeping accounts in memory. It answers the account calls
 * of CloudMemberManager with {"msg":{"status":"n","desc":...}}: register (2 = taken), login by
 * "X-Polnav-Auth: base64(account:md5(password))" (3 = wrong account or password, 2 = not yet
 * activated, 0 = in, with an "X-Polnav-Token" header: 24 characters, then base64 of the expiry
 * yyyyMMddHHmmss), activation mail resend (3 = already active), password forget (3 = unknown,
 * 2 = not activated), token refresh, member info (the coin balance a run sets with setBonus) and
 * deregistration by token, and the cloud backup calls by token: GetAWSToken (a storage token for the
 * S3Store stand-in, the stored backup's time, record count and version, and the usage quota) and
 * AWSUploadOK / AWSDownloadOK (an upload's new version code). Facebook login is not served (404).
 * activate(account) stands for the activation mail's link. The app is pointed at it with the system property "polnav.server" (ServerApiManager.resolveHost).
 */
public class MemberServer {

    private static final class Account {
        final String passwordMd5;
        boolean active;

        Account(String passwordMd5) {
            this.passwordMd5 = passwordMd5;
        }
    }

    private final ServerSocket socket;
    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, String> tokens = new HashMap<>();
    /** account/file -> {version code (the data time), record count} of the stored backup */
    private final Map<String, String[]> backups = new HashMap<>();
    private final Map<String, Integer> bonus = new HashMap<>();
    private int allowedRecords = 200;

    public MemberServer() throws IOException {
        socket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
    }

    public MemberServer start() {
        Thread accept = new Thread(() -> {
            while (!socket.isClosed()) {
                try (Socket client = socket.accept()) {
                    serve(client);
                } catch (IOException e) {
                    // closed by stop(), or a client that went away
                }
            }
        }, "MemberServer");
        accept.setDaemon(true);
        accept.start();
        return this;
    }

    public void stop() {
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }

    /** "http://127.0.0.1:<port>" */
    public String url() {
        return "http://127.0.0.1:" + socket.getLocalPort();
    }

    /** What the link in the activation mail does. */
    public synchronized void activate(String account) {
        Account a = accounts.get(account);
        if (a != null) a.active = true;
    }

    /** The number of records a member's backup may hold (the quota GetAWSToken reports). */
    public synchronized void setAllowedRecords(int count) {
        allowedRecords = count;
    }

    /** The coin balance that member info reports for the account. */
    public synchronized void setBonus(String account, int coins) {
        bonus.put(account, coins);
    }

    private void serve(Socket client) throws IOException {
        InputStream in = new BufferedInputStream(client.getInputStream());
        String[] requestLine = readLine(in).split(" ");
        Map<String, String> headers = new HashMap<>();
        for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
            int colon = line.indexOf(':');
            if (colon > 0) headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
        }
        int length = Integer.parseInt(headers.getOrDefault("content-length", "0"));
        ByteArrayOutputStream requestBody = new ByteArrayOutputStream();
        for (int i = 0, c; i < length && (c = in.read()) != -1; i++) requestBody.write(c);
        String target = requestLine.length > 1 ? requestLine[1] : "/";
        int q = target.indexOf('?');
        Map<String, String> reply = new HashMap<>();
        String body = answer(q < 0 ? target : target.substring(0, q), q < 0 ? null : target.substring(q + 1),
                headers, requestBody.toString(StandardCharsets.UTF_8.name()), reply);
        byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
        StringBuilder head = new StringBuilder(body == null ? "HTTP/1.1 404 Not Found\r\n" : "HTTP/1.1 200 OK\r\n");
        if (body != null) head.append("Content-Type: application/json\r\n");
        for (Map.Entry<String, String> h : reply.entrySet()) head.append(h.getKey()).append(": ").append(h.getValue()).append("\r\n");
        head.append("Content-Length: ").append(bytes.length).append("\r\nConnection: close\r\n\r\n");
        OutputStream out = client.getOutputStream();
        out.write(head.toString().getBytes(StandardCharsets.UTF_8));
        out.write(bytes);
        out.flush();
    }

    /** The JSON answer for a request, or null for 404; reply gets the extra response headers. */
    private synchronized String answer(String path, String query, Map<String, String> headers, String body,
                                       Map<String, String> reply) throws IOException {
        String[] auth = decodeAuth(headers.get("x-polnav-auth"));
        String token = headers.get("x-polnav-token");
        String tokenOwner = token == null ? null : tokens.get(token);
        String status;
        String extra = "";
        if (path.contains("/Usr/Navi/CloudServices/Backup/")) {
            if (tokenOwner == null) return "{\"msg\":{\"status\":\"3\",\"desc\":\"\"}}";
            String file = tokenOwner + "/" + param(query, "file");
            String now = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
            String cmd = param(query, "cmd");
            if ("AWSUploadOK".equals(cmd)) {
                java.util.regex.Matcher count = java.util.regex.Pattern.compile("\"recordCount\":(\\d+)").matcher(body);
                backups.put(file, new String[]{now, count.find() ? count.group(1) : "0"});
                return "{\"versionCode\":\"" + now + "\"}";
            } else if ("GetAWSToken".equals(cmd)) {
                String[] backup = backups.get(file);
                String meta = backup == null ? "{\"dataSysTime\":null}" : "{\"dataSysTime\":\"" + backup[0]
                        + "\",\"recordCount\":" + backup[1] + ",\"versionCode\":\"" + backup[0] + "\"}";
                return "{\"AWStoken\":{\"accessKey\":\"AKLOCAL\",\"secretKey\":\"local\",\"sessionToken\":\"local\"},"
                        + "\"appData\":{\"requestSysTime\":\"" + now + "\",\"metaData\":" + meta + ",\"usageQuota\":{"
                        + "\"allowedRecordCount\":" + allowedRecords + ",\"allowedUploadTimes\":10,\"allowedDownloadTimes\":10,"
                        + "\"usedRecordCount\":0,\"usedUploadTimes\":0,\"usedDownloadTimes\":0}}}";
            }
            status = "0";
        } else if (path.contains("/Usr/Account/Register/") && auth != null) {
            status = accounts.containsKey(auth[0]) ? "2" : "0";
            if (status.equals("0")) accounts.put(auth[0], new Account(auth[1]));
        } else if (path.contains("/Usr/Account/Login/Member/") && auth != null) {
            Account a = accounts.get(auth[0]);
            status = a == null || !a.passwordMd5.equals(auth[1]) ? "3" : a.active ? "0" : "2";
            if (status.equals("0")) reply.put("X-Polnav-Token", newToken(auth[0]));
        } else if (path.contains("/Usr/Account/Reactivate/") && auth != null) {
            Account a = accounts.get(auth[0]);
            status = a == null ? "1" : a.active ? "3" : "0";
        } else if (path.contains("/Usr/Account/PasswordForget/")) {
            Account a = accounts.get(param(query, "UserName"));
            status = a == null ? "3" : a.active ? "0" : "2";
        } else if (path.contains("/Usr/Account/TokenRefresh/")) {
            status = tokenOwner == null ? "3" : "0";
            if (tokenOwner != null) reply.put("X-Polnav-Token", newToken(tokenOwner));
        } else if (path.contains("/Usr/Account/MemberInfo/")) {
            status = tokenOwner == null ? "3" : "0";
            extra = ",\"bonus\":" + bonus.getOrDefault(tokenOwner, 0);
        } else if (path.contains("/Usr/Account/DeRegister/Member/")) {
            status = tokenOwner == null ? "3" : "0";
            if (tokenOwner != null) accounts.remove(tokenOwner);
        } else {
            return null;
        }
        return "{\"msg\":{\"status\":\"" + status + "\",\"desc\":\"\"}" + extra + "}";
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int c = in.read(); c != -1 && c != '\n'; c = in.read()) {
            if (c != '\r') line.write(c);
        }
        return line.toString(StandardCharsets.UTF_8.name());
    }

    private String newToken(String account) {
        String expiry = new SimpleDateFormat("yyyyMMddHHmmss")
                .format(new Date(System.currentTimeMillis() + 24L * 3600 * 1000));
        String token = UUID.randomUUID().toString().replace("-", "").substring(0, 24)
                + Base64.getEncoder().encodeToString(expiry.getBytes(StandardCharsets.UTF_8));
        tokens.put(token, account);
        return token;
    }

    /** "account:secret" from the base64 header, split at the last ':'; null if absent. */
    private static String[] decodeAuth(String header) {
        if (header == null) return null;
        String plain = new String(Base64.getDecoder().decode(header), StandardCharsets.UTF_8);
        int colon = plain.lastIndexOf(':');
        return colon < 0 ? null : new String[]{plain.substring(0, colon), plain.substring(colon + 1)};
    }

    private static String param(String query, String name) throws IOException {
        if (query == null) return null;
        for (String pair : query.split("&")) {
            if (pair.startsWith(name + "=")) return URLDecoder.decode(pair.substring(name.length() + 1), "UTF-8");
        }
        return null;
    }
}
