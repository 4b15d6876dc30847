/*
 * Site is a test helper that starts a StubServer when constructed and plays the site's user
 * against it over HttpURLConnection. Every request goes to Phone.HOME plus a path. POST bodies are
 * JSON, and a bearer token is attached when one is given. Each response body is read whole as
 * UTF-8, the connection is then closed, and the caller gets back the one JSON field it needs.
 */
package ru.brirolor.messenger;

import android.webkit.CookieManager;

import example.StubServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Test helper: the stub server, and what a user of the site does through it.
 */
final class Site {
    /**
     * Package-visible so that tests can publish a different release folder.
     */
    final StubServer server = new StubServer();

    Site() throws Exception {
        server.start();
    }

    /** Signs in as the page does: the token comes back, the session cookie goes to CookieManager. */
    String signIn(String email) throws Exception {
        HttpURLConnection connection = open("/api/login", null);
        send(connection, new JSONObject().put("email", email));
        // Reading a header completes the request, so the body read afterwards belongs to the same
        // response.
        String cookie = connection.getHeaderField("Set-Cookie");
        CookieManager.getInstance().setCookie(Phone.HOME, cookie);
        return new JSONObject(read(connection)).getString("token");
    }

    /**
     * The token selects the sender; `to` is the recipient's email. The server assigns increasing
     * message ids, starting at 1 on each server.
     */
    long message(String token, String to, String text) throws Exception {
        HttpURLConnection connection = open("/api/messages", token);
        send(connection, new JSONObject().put("to", to).put("text", text));
        return new JSONObject(read(connection)).getLong("id");
    }

    /**
     * Sent without a token; the email in the body names the owner of the job. The address is
     * derived from the number, e.g. "7" gives "ул. Ленина, 7".
     */
    String assign(String email, String number, boolean silent) throws Exception {
        HttpURLConnection connection = open("/api/jobs", null);
        send(connection, new JSONObject().put("email", email).put("number", number).put("address", "ул. Ленина, " + number).put("silent", silent));
        return new JSONObject(read(connection)).getString("id");
    }

    JSONObject chats(String token) throws Exception {
        // No send() call is made, so the connection keeps its default GET method.
        return new JSONObject(read(open("/api/chat-notifications", token)));
    }

    void stop() {
        server.stop();
    }

    private static HttpURLConnection open(String path, String token) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(Phone.HOME + path).openConnection();
        // signIn and assign pass null, so those requests carry no Authorization header.
        if (token != null) connection.setRequestProperty("Authorization", "Bearer " + token);
        return connection;
    }

    private static void send(HttpURLConnection connection, JSONObject body) throws Exception {
        // Method and output mode must be set before the stream is opened, because the connection
        // is made at that point.
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    private static String read(HttpURLConnection connection) throws Exception {
        // getInputStream throws for HTTP statuses of 400 and above, so a 401 or 400 reaches the
        // test as an exception. The finally block still disconnects.
        try (InputStream in = connection.getInputStream(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            in.transferTo(out);
            return out.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }
}
