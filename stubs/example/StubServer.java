/*
 * Stand-in for the chat server (https://messenger.example) and the update server
 * (https://updates.example), which can't be had here. One HTTPS server on port 443 serves both
 * names; a hosts file maps them to 127.0.0.1 and a trust store made at build time trusts its key.
 * Accounts, sessions, messages and jobs live in memory and every answer is computed from them.
 * The release manifest describes the newest package of a folder as it was when published.
 */
package example;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public final class StubServer {
    private static final class Message {
        long id;
        String from, to, text;
        boolean read;
    }

    private final Map<String, String> tokens = new HashMap<>();
    private final Map<String, String> sessions = new HashMap<>();
    private final List<Message> messages = new ArrayList<>();
    private final Map<String, JSONObject> jobs = new TreeMap<>();
    private final Map<String, String> jobOwners = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private long lastMessage, lastJob;
    private JSONObject release;
    private Path releaseFolder;
    private HttpsServer server;

    /**
     * Listens on port 443 with the key named by -Dstub.keystore and -Dstub.password, and
     * publishes the newest package of the -Dstub.apk folder.
     */
    public synchronized void start() throws Exception {
        publish(Paths.get(System.getProperty("stub.apk", "target/apk")));
        char[] password = System.getProperty("stub.password", "stubpass").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("stub.keystore", "target/stub-server.p12"))) {
            keys.load(in, password);
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(factory.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
        server.start();
    }

    public synchronized void stop() {
        if (server != null) server.stop(0);
        server = null;
    }

    /**
     * Publishes the package with the highest versionCode in the folder, as read by aapt, with the
     * SHA-256 of its bytes at this moment. Downloads are served from the folder as it is later.
     */
    public synchronized void publish(Path folder) throws Exception {
        release = null;
        releaseFolder = folder;
        try (DirectoryStream<Path> files = Files.newDirectoryStream(folder, "kontur-chat-*.apk")) {
            for (Path file : files) {
                Process aapt = new ProcessBuilder("aapt", "dump", "badging", file.toString()).redirectErrorStream(true).start();
                String badging = new String(aapt.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
                aapt.waitFor();
                Matcher version = Pattern.compile("versionCode='(\\d+)' versionName='([^']*)'").matcher(badging);
                if (!version.find()) continue;
                int code = Integer.parseInt(version.group(1));
                if (release != null && release.getInt("versionCode") >= code) continue;
                String sha = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(file)));
                release = new JSONObject().put("versionCode", code).put("versionName", version.group(2))
                    .put("path", "/apk/" + file.getFileName()).put("sha256", sha);
            }
        }
    }

    /**
     * What the site does at sign-in: a bearer token for the app and a session for the cookie.
     */
    public synchronized JSONObject login(String email) throws Exception {
        String token = secret(), session = secret();
        tokens.put(token, email);
        sessions.put(session, email);
        return new JSONObject().put("token", token).put("session", session);
    }

    /**
     * The dispatcher closes a job: it leaves its owner's list.
     */
    public synchronized void close(String id) {
        jobs.remove(id);
        jobOwners.remove(id);
    }

    private String secret() {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        return HexFormat.of().formatHex(bytes);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod(), path = exchange.getRequestURI().getPath();
            JSONObject body = null;
            if ("POST".equals(method)) {
                String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                body = new JSONObject(text.isEmpty() ? "{}" : text);
            }
            if (path.startsWith("/apk/")) apk(exchange, path);
            else if (path.startsWith("/api/")) api(exchange, method, path, body);
            else if ("/".equals(path)) send(exchange, 200, "text/html; charset=utf-8",
                "<!doctype html><title>Контур Чат</title><p>Контур Чат: страница входа (заглушка).".getBytes(StandardCharsets.UTF_8));
            else send(exchange, 404, "text/plain", new byte[0]);
        } catch (Exception e) {
            send(exchange, 400, "text/plain", String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    private synchronized void apk(HttpExchange exchange, String path) throws IOException {
        if (path.equals("/apk/messenger-latest.json") && release != null) {
            json(exchange, 200, release);
            return;
        }
        Path file = releaseFolder.resolve(path.substring("/apk/".length())).normalize();
        if (path.matches("/apk/kontur-chat-[0-9.]+[.]apk") && Files.isRegularFile(file))
            send(exchange, 200, "application/vnd.android.package-archive", Files.readAllBytes(file));
        else send(exchange, 404, "text/plain", new byte[0]);
    }

    private synchronized void api(HttpExchange exchange, String method, String path, JSONObject body) throws Exception {
        if (path.equals("/api/login") && body != null) {
            JSONObject account = login(body.getString("email"));
            exchange.getResponseHeaders().add("Set-Cookie", "__Host-kontur=" + account.getString("session") + "; Path=/; Secure; HttpOnly");
            json(exchange, 200, new JSONObject().put("token", account.getString("token")));
            return;
        }
        if (path.equals("/api/jobs") && body != null) {
            String id = String.valueOf(++lastJob);
            jobs.put(id, new JSONObject().put("id", id).put("number", body.getString("number"))
                .put("address", body.optString("address")).put("silent", body.optBoolean("silent")));
            jobOwners.put(id, body.getString("email"));
            json(exchange, 200, new JSONObject().put("id", id));
            return;
        }
        String bearer = exchange.getRequestHeaders().getFirst("Authorization");
        String user = bearer != null && bearer.startsWith("Bearer ") ? tokens.get(bearer.substring(7)) : null;
        if (user == null) user = sessions.get(cookie(exchange));
        if (user == null) {
            json(exchange, 401, new JSONObject().put("error", "sign in"));
            return;
        }
        if (path.equals("/api/messages") && body != null) {
            Message message = new Message();
            message.id = ++lastMessage;
            message.from = user;
            message.to = body.getString("to");
            message.text = body.getString("text");
            messages.add(message);
            json(exchange, 200, new JSONObject().put("id", message.id));
        } else if (path.equals("/api/chat-read") && body != null) {
            String peer = body.getString("peer");
            long through = body.getLong("through");
            for (Message message : messages)
                if (message.to.equals(user) && message.from.equals(peer) && message.id <= through) message.read = true;
            json(exchange, 200, new JSONObject().put("ok", true));
        } else if (path.equals("/api/chat-notifications")) {
            Map<String, JSONObject> chats = new TreeMap<>();
            for (Message message : messages) {
                if (!message.to.equals(user) || message.read) continue;
                JSONObject chat = chats.get(message.from);
                if (chat == null) chats.put(message.from, chat = new JSONObject().put("peer", message.from)
                    .put("name", message.from.split("@")[0]).put("total", 0));
                chat.put("text", message.text).put("latest", message.id).put("total", chat.getInt("total") + 1);
            }
            json(exchange, 200, new JSONObject().put("email", user).put("chats", new JSONArray(chats.values())));
        } else if (path.equals("/api/jobs")) {
            JSONArray list = new JSONArray();
            for (Map.Entry<String, JSONObject> job : jobs.entrySet())
                if (user.equals(jobOwners.get(job.getKey()))) list.put(job.getValue());
            json(exchange, 200, new JSONObject().put("email", user).put("jobs", list));
        } else {
            send(exchange, 404, "text/plain", new byte[0]);
        }
    }

    private static String cookie(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Cookie");
        if (header == null) return null;
        for (String part : header.split(";")) {
            part = part.trim();
            if (part.startsWith("__Host-kontur=")) return part.substring("__Host-kontur=".length());
        }
        return null;
    }

    private static void json(HttpExchange exchange, int status, JSONObject value) throws IOException {
        send(exchange, status, "application/json; charset=utf-8", value.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
