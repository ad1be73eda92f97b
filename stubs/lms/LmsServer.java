/*
 * Stand-in for the servers this machine cannot reach: the app directory that lists the colleges
 * (LMSRequestUtil.APP_SERVER_LIST_PATH) and each college's LMS. One in-process HTTP server that the
 * JVM reaches as its HTTP proxy (http.proxyHost/http.proxyPort, as a phone's proxy setting does), so
 * the app keeps its own URLs. https URLs come as a CONNECT tunnel that it answers over TLS with the
 * key and self-signed certificate for the directory's host in stand-in.p12 beside this file; the
 * test JVM takes that file as its trust store, as a phone's system store vouches for the real one. It
 * answers by host and path from the state it keeps, loaded from
 * lms-data.json beside this file (colleges, users and passwords, counts, notifications, absences,
 * files) plus the sessions and auth keys it hands out. It renders no page HTML.
 */
package lms;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

public class LmsServer {
    public static final String DATA_FILE = "stubs/lms/lms-data.json";
    /** The directory's key and self-signed certificate; the test JVM's trust store (pom.xml). */
    public static final String KEY_STORE = "stubs/lms/stand-in.p12";

    private final ServerSocket server;
    private final JSONObject data;
    private final Map<String, JSONObject> usersByKey = new HashMap<>();
    private final Map<String, String> sessions = Collections.synchronizedMap(new HashMap<>());
    private final Map<String, String> authKeys = Collections.synchronizedMap(new HashMap<>());
    private final SecureRandom random = new SecureRandom();

    /** Every request answered, as "METHOD host path?query body", and each tunnel, for a run to read. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());

    private LmsServer(JSONObject data) throws IOException, JSONException {
        this.data = data;
        JSONArray users = data.getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            JSONObject user = users.getJSONObject(i);
            usersByKey.put(user.getString("college") + ":" + user.getString("id"), user);
        }
        server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
    }

    /** Starts the stand-in on a free loopback port and points the JVM's HTTP proxy at it. */
    public static LmsServer start() throws IOException, JSONException {
        String json = new String(Files.readAllBytes(Paths.get(DATA_FILE)), StandardCharsets.UTF_8);
        LmsServer lms = new LmsServer(new JSONObject(json));
        Thread acceptor = new Thread(lms::serve, "lms-stand-in");
        acceptor.setDaemon(true);
        acceptor.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(lms.port()));
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(lms.port()));
        return lms;
    }

    private static SSLContext tls;

    /** The server's side of TLS, with the key and certificate for the directory's host. */
    private static synchronized SSLContext tls() throws IOException {
        if (tls == null) {
            char[] password = "stand-in".toCharArray();
            try (InputStream in = Files.newInputStream(Paths.get(KEY_STORE))) {
                KeyStore keys = KeyStore.getInstance("PKCS12");
                keys.load(in, password);
                KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509");
                keyManagers.init(keys, password);
                tls = SSLContext.getInstance("TLS", "SunJSSE");
                tls.init(keyManagers.getKeyManagers(), null, null);
            } catch (GeneralSecurityException e) {
                throw new IOException(e);
            }
        }
        return tls;
    }

    public int port() {
        return server.getLocalPort();
    }

    public void stop() {
        try {
            server.close();
        } catch (IOException ignored) {
        }
    }

    private void serve() {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                Thread worker = new Thread(() -> answer(socket), "lms-stand-in-request");
                worker.setDaemon(true);
                worker.start();
            } catch (IOException closed) {
                return;
            }
        }
    }

    /**
     * One HTTP/1.1 exchange per connection: the request line, headers, body; then the answer. A
     * CONNECT opens the tunnel, and the exchange inside it comes over TLS.
     */
    private void answer(Socket socket) {
        try (Socket s = socket) {
            InputStream in = new BufferedInputStream(s.getInputStream());
            String[] requestLine = readLine(in).split(" ");
            if ("CONNECT".equals(requestLine[0])) {
                requests.add("CONNECT " + requestLine[1]);
                while (!readLine(in).isEmpty()) {
                }
                s.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.UTF_8));
                s.getOutputStream().flush();
                SSLSocket tunnel = (SSLSocket) tls().getSocketFactory().createSocket(s, null, s.getPort(), false);
                tunnel.setUseClientMode(false);
                answer(tunnel);
                return;
            }
            Exchange exchange = new Exchange(requestLine[0], URI.create(requestLine[1]));
            for (String line; !(line = readLine(in)).isEmpty(); ) {
                int colon = line.indexOf(':');
                exchange.requestHeaders.computeIfAbsent(line.substring(0, colon).trim().toLowerCase(), k -> new ArrayList<>())
                        .add(line.substring(colon + 1).trim());
            }
            List<String> length = exchange.requestHeaders.get("content-length");
            // Only a Content-Length body is read, so a chunked request body is left unread, though
            // HTTP/1.1 servers accept one. Each connection also carries a single exchange and is
            // closed after it, where HTTP/1.1 keeps connections open by default.
            exchange.body = in.readNBytes(length == null ? 0 : Integer.parseInt(length.get(0)));
            handle(exchange);

            OutputStream out = s.getOutputStream();
            StringBuilder head = new StringBuilder("HTTP/1.1 " + exchange.status + " " + (exchange.status == 200 ? "OK" : "Error") + "\r\n");
            for (String[] header : exchange.responseHeaders) {
                head.append(header[0]).append(": ").append(header[1]).append("\r\n");
            }
            head.append("Content-Length: ").append(exchange.response.length).append("\r\nConnection: close\r\n\r\n");
            out.write(head.toString().getBytes(StandardCharsets.UTF_8));
            out.write(exchange.response);
            out.flush();
        } catch (IOException | RuntimeException ignored) {
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int c; (c = in.read()) != -1 && c != '\n'; ) {
            if (c != '\r') {
                line.write(c);
            }
        }
        return line.toString(StandardCharsets.UTF_8);
    }

    private static class Exchange {
        final String method;
        final URI uri;
        final Map<String, List<String>> requestHeaders = new HashMap<>();
        byte[] body;
        int status;
        final List<String[]> responseHeaders = new ArrayList<>();
        byte[] response;

        Exchange(String method, URI uri) {
            this.method = method;
            this.uri = uri;
        }

        void addHeader(String name, String value) {
            responseHeaders.add(new String[]{name, value});
        }
    }

    public JSONObject user(String collegeId, String userId) {
        return usersByKey.get(collegeId + ":" + userId);
    }

    private void handle(Exchange exchange) {
        try {
            URI uri = exchange.uri;
            String host = uri.getHost() != null ? uri.getHost() : exchange.requestHeaders.get("host").get(0).split(":")[0];
            String body = new String(exchange.body, StandardCharsets.UTF_8);
            requests.add(exchange.method + " " + host + " " + uri.getPath()
                    + (uri.getRawQuery() != null ? "?" + uri.getRawQuery() : "") + " " + body);

            Map<String, String> params = parseForm(uri.getRawQuery());
            params.putAll(parseForm(body));
            Map<String, String> cookies = parseCookies(exchange.requestHeaders.get("cookie"));

            if (host.equals(data.getString("directoryHost"))) {
                if ("/app_server_list.json".equals(uri.getPath())) {
                    sendJson(exchange, new JSONObject().put("list", data.getJSONArray("colleges")));
                } else {
                    send(exchange, 404, "text/plain", "not found");
                }
                return;
            }

            JSONObject college = collegeByDomain(host);
            if (college == null) {
                send(exchange, 404, "text/plain", "unknown host");
                return;
            }
            answerLms(exchange, college.getString("id"), uri.getPath(), params, cookies);
        } catch (JSONException e) {
            send(exchange, 500, "text/plain", e.toString());
        }
    }

    private void answerLms(Exchange exchange, String collegeId, String path, Map<String, String> params,
                           Map<String, String> cookies) throws JSONException {
        String userKey = sessions.get(cookies.get("JSESSIONID"));
        JSONObject user = userKey == null ? null : usersByKey.get(userKey);

        switch (path) {
            case "/ilos/app/lo/login.acl": { // the LMS login page's form
                JSONObject found = usersByKey.get(collegeId + ":" + params.get("usr_id"));
                if (found == null || !found.getString("password").equals(params.get("usr_pwd"))) {
                    sendJson(exchange, error("아이디 또는 비밀번호가 올바르지 않습니다."));
                    return;
                }
                String session = newSession(collegeId + ":" + found.getString("id"));
                exchange.addHeader("Set-Cookie", "JSESSIONID=" + session + "; Path=/");
                sendJson(exchange, new JSONObject().put("isError", false));
                return;
            }
            case "/ilos/app/lo/login_update.acl":
                if (user == null) {
                    sendJson(exchange, error("로그인 세션이 없습니다. 다시 로그인해 주세요."));
                    return;
                }
                answerLogin(exchange, userKey, user, params, issueAuthKey(userKey));
                return;
            case "/ilos/app/lo/login_immediate.acl": {
                String keyOwner = authKeys.get(cookies.get("ak"));
                if (keyOwner == null) {
                    sendJson(exchange, error("인증 정보가 만료되었습니다. 다시 로그인해 주세요."));
                    return;
                }
                String session = newSession(keyOwner);
                exchange.addHeader("Set-Cookie", "JSESSIONID=" + session + "; Path=/");
                answerLogin(exchange, keyOwner, usersByKey.get(keyOwner), params, cookies.get("ak"));
                return;
            }
            case "/ilos/app/lo/logout.acl":
            case "/ilos/m/lo/logout.acl":
                sessions.remove(cookies.get("JSESSIONID"));
                if (userKey != null) {
                    authKeys.values().removeIf(userKey::equals);
                }
                sendJson(exchange, new JSONObject().put("isError", false));
                return;
            case "/ilos/app/co/badge_count.acl":
                if (user == null) {
                    sendJson(exchange, error("로그인 세션이 없습니다."));
                    return;
                }
                JSONObject counts = new JSONObject(user.getJSONObject("counts").toString());
                sendJson(exchange, counts.put("isError", false));
                return;
            case "/ilos/app/mp/notification_connect.acl":
                if (!"json".equals(params.get("returnData"))) {
                    send(exchange, 200, "text/html", "");
                    return;
                }
                JSONObject notifications = user == null ? new JSONObject() : user.getJSONObject("notifications");
                String seq = params.get("NOTIFIER_SEQ");
                if (seq == null || !notifications.has(seq)) {
                    sendJson(exchange, error("알림 정보가 없습니다."));
                    return;
                }
                sendJson(exchange, new JSONObject(notifications.getJSONObject(seq).toString()).put("isError", false));
                return;
            case "/ilos/app/pf/absence_view_data.acl": {
                JSONObject absences = user == null ? null : user.optJSONObject("absences");
                String absSeq = params.get("ABS_SEQ");
                if (absences == null || absSeq == null || !absences.has(absSeq)) {
                    sendJson(exchange, error("공결 정보가 없습니다."));
                    return;
                }
                sendJson(exchange, new JSONObject(absences.getJSONObject(absSeq).toString()).put("isError", false));
                return;
            }
            case "/ilos/co/efile_download.acl": {
                JSONObject files = data.getJSONObject("files");
                String name = params.get("name");
                if (name == null || !files.has(name)) {
                    send(exchange, 404, "text/plain", "no such file");
                    return;
                }
                exchange.addHeader("Content-Disposition", "attachment; filename=\"" + name + "\"");
                send(exchange, 200, "application/octet-stream", files.getString(name));
                return;
            }
            default: // the LMS pages: no HTML here, nothing renders it
                send(exchange, 200, "text/html", "");
        }
    }

    private void answerLogin(Exchange exchange, String userKey, JSONObject user, Map<String, String> params,
                             String authKey) throws JSONException {
        if (params.containsKey("fk")) {
            user.put("lastToken", params.get("fk"));
        }
        JSONObject answer = new JSONObject()
                .put("isError", false)
                .put("auth", user.getString("div"))
                .put("userId", user.getString("id"))
                .put("isEtcTab", user.getBoolean("etcTab"))
                .put("isNeedDeviceAuth", user.getBoolean("needDeviceAuth"));
        if (user.getBoolean("etcTab")) {
            answer.put("etcUrl", data.getJSONObject("etcUrls"));
        }
        exchange.addHeader("Set-Cookie", "ak=" + authKey + "; Path=/ilos");
        sendJson(exchange, answer);
    }

    private JSONObject collegeByDomain(String host) throws JSONException {
        JSONArray colleges = data.getJSONArray("colleges");
        for (int i = 0; i < colleges.length(); i++) {
            if (colleges.getJSONObject(i).getString("domain").equals(host)) {
                return colleges.getJSONObject(i);
            }
        }
        return null;
    }

    private String newSession(String userKey) {
        String session = token(16);
        sessions.put(session, userKey);
        return session;
    }

    /** An auth key of 96 hex characters: the app keeps only an "ak" longer than 80. */
    private String issueAuthKey(String userKey) {
        String key = token(48);
        authKeys.put(key, userKey);
        return key;
    }

    private String token(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x));
        }
        return sb.toString();
    }

    private static JSONObject error(String message) throws JSONException {
        return new JSONObject().put("isError", true).put("message", message);
    }

    private static Map<String, String> parseForm(String form) {
        Map<String, String> map = new HashMap<>();
        if (form == null || form.isEmpty()) {
            return map;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                map.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return map;
    }

    private static Map<String, String> parseCookies(List<String> headers) {
        Map<String, String> map = new HashMap<>();
        if (headers == null) {
            return map;
        }
        for (String header : headers) {
            for (String part : header.split(";")) {
                int eq = part.indexOf('=');
                if (eq > 0) {
                    map.put(part.substring(0, eq).trim(), part.substring(eq + 1).trim().replace("\"", ""));
                }
            }
        }
        return map;
    }

    private static void sendJson(Exchange exchange, JSONObject json) {
        send(exchange, 200, "application/json; charset=UTF-8", json.toString());
    }

    private static void send(Exchange exchange, int status, String type, String body) {
        exchange.status = status;
        exchange.addHeader("Content-Type", type);
        exchange.response = body.getBytes(StandardCharsets.UTF_8);
    }
}
