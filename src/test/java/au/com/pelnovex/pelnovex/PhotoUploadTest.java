/*
 * Checks RestClient's multipart photo upload against a local HTTP server. serve starts the server
 * on a free loopback port and puts its address in the pelnovex.api.url system property. upload
 * then posts a red bitmap with one form field and blocks until the success callback fills answer.
 * Each test's handler records what arrived, so the assertions run afterwards on the test thread,
 * and stopServer shuts the server after every test. The second test answers 401 until the client
 * authenticates, then expects the retried upload to carry the fresh token.
 */
package au.com.pelnovex.pelnovex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;

import au.com.pelnovex.utils.PrefStore;
import au.com.pelnovex.utils.RestClient;

import com.android.volley.VolleyError;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;

public class PhotoUploadTest extends AppTestBase {

    private HttpServer server;
    /**
     * One-element array so the anonymous callback can store the reply through a final field; null
     * means no reply yet.
     */
    private final JSONObject[] answer = new JSONObject[1];

    /** A server for the upload, with the app pointed at it. */
    private void serve(HttpHandler handler) throws Exception {
        // Port 0 lets the system choose a free port, which is read back below to build the URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", handler);
        server.start();
        System.setProperty("pelnovex.api.url", "http://127.0.0.1:" + server.getAddress().getPort());
    }

    private static void reply(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        // The length is the UTF-8 byte count, not the string length, so multi-byte text is still
        // framed correctly.
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    /** Uploads a small red picture with the user_id field, and waits for the answer. */
    private void upload() {
        RestClient client = new RestClient(app, new RestClient.VolleyCallback() {
            @Override
            public void onSuccess(JSONObject json) {
                answer[0] = json;
            }

            @Override
            public void onError(VolleyError error, String errorType, String errorStr) {
                // Any error fails the test by throwing from the callback, instead of only leaving
                // answer null.
                throw new AssertionError(errorStr);
            }
        });
        Bitmap picture = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.RED);
        // Although this URL names another host, the request is expected at the local server, as
        // the request-line check in the first test shows.
        client.fireMultiPartAPI(new BitmapDrawable(app.getResources(), picture), "https://api.photos.example/api/users/photo",
                Map.of("user_id", "7"), 100_000);
        waitFor("the answer", () -> answer[0] != null);
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /** The photo goes as a multipart POST (PNG "photo" part, form fields, authorization) and the JSON answer reaches the callback. */
    @Test
    public void uploadsThePhotoAndHandsBackTheAnswer() throws Exception {
        // The handler runs on the server's threads, hence a concurrent map.
        Map<String, String> request = new ConcurrentHashMap<>();
        serve(exchange -> {
            request.put("line", exchange.getRequestMethod() + " " + exchange.getRequestURI());
            request.put("type", exchange.getRequestHeaders().getFirst("Content-Type"));
            request.put("authorization", exchange.getRequestHeaders().getFirst("authorization"));
            request.put("body", new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1));
            reply(exchange, 200, "{\"status\":\"success\",\"photo\":\"users/7.png\"}");
        });
        PrefStore.setAuthToken(app, "token-7");
        upload();
        assertEquals("users/7.png", answer[0].getString("photo"));
        assertEquals("POST /api/users/photo", request.get("line"));
        assertEquals("bearer token-7", request.get("authorization"));
        // Strips the header prefix, leaving the boundary token that delimits the body parts.
        String boundary = request.get("type").replaceFirst("^multipart/form-data;\\s*boundary=", "");
        String body = request.get("body");
        assertTrue(body, body.contains("--" + boundary + "\r\nContent-Disposition: form-data; name=\"user_id\"\r\n"));
        assertTrue(body, body.contains("\r\n\r\n7\r\n"));
        assertTrue(body, body.contains("Content-Disposition: form-data; name=\"photo\"; filename=\"myImage.png\"\r\n"
                + "Content-Type: image/png\r\n\r\n\u0089PNG"));
        // A multipart body ends with the boundary followed by two dashes.
        assertTrue(body, body.endsWith("--" + boundary + "--\r\n"));
    }

    /** Upload with a lapsed session: one renewal, then the same upload arrives with the new token. */
    @Test
    public void uploadAfterRenewalCarriesTheNewToken() throws Exception {
        // Copy-on-write because calls are appended on server threads and read on the test thread.
        List<String> calls = new CopyOnWriteArrayList<>();
        serve(exchange -> {
            String auth = exchange.getRequestHeaders().getFirst("authorization");
            calls.add(exchange.getRequestURI().getPath() + " " + auth);
            exchange.getRequestBody().readAllBytes();
            // Authentication hands out token-new, and any request bearing it succeeds; everything
            // else, including the first upload with token-old, gets 401.
            if (exchange.getRequestURI().getPath().equals("/api/authenticate")) {
                reply(exchange, 200, "{\"token\":\"token-new\"}");
            } else if ("bearer token-new".equals(auth)) {
                reply(exchange, 200, "{\"status\":\"success\"}");
            } else {
                reply(exchange, 401, "{\"msg\":\"Unauthenticated.\"}");
            }
        });
        PrefStore.setAuthToken(app, "token-old");
        PrefStore.setEmail(app, "photo@example.com");
        // Stored credentials give the client something to authenticate with once the old token is
        // refused.
        PrefStore.setPassword(app, "secret1");
        upload();
        assertEquals("success", answer[0].getString("status"));
        // Exactly one authentication call, so the renewal is not repeated.
        assertEquals(1, calls.stream().filter(c -> c.startsWith("/api/authenticate")).count());
        assertEquals("/api/users/photo bearer token-new", calls.get(calls.size() - 1));
    }
}
