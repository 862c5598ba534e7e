package au.com.pelnovex.pelnovex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;

import au.com.pelnovex.utils.PrefStore;
import au.com.pelnovex.utils.RestClient;

import com.android.volley.VolleyError;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;
import org.junit.Test;

public class PhotoUploadTest extends AppTestBase {

    /** Job 32: the photo goes as a multipart POST (PNG "photo" part, form fields, authorization) and the JSON answer reaches the callback. */
    @Test
    public void uploadsThePhotoAndHandsBackTheAnswer() throws Exception {
        Map<String, String> request = new ConcurrentHashMap<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            request.put("line", exchange.getRequestMethod() + " " + exchange.getRequestURI());
            request.put("type", exchange.getRequestHeaders().getFirst("Content-Type"));
            request.put("authorization", exchange.getRequestHeaders().getFirst("authorization"));
            request.put("body", new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1));
            byte[] answer = "{\"status\":\"success\",\"photo\":\"users/7.png\"}".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        try {
            System.setProperty("pelnovex.api.url", "http://127.0.0.1:" + server.getAddress().getPort());
            PrefStore.setAuthToken(app, "token-7");
            JSONObject[] answer = new JSONObject[1];
            RestClient client = new RestClient(app, new RestClient.VolleyCallback() {
                @Override
                public void onSuccess(JSONObject json) {
                    answer[0] = json;
                }

                @Override
                public void onError(VolleyError error, String errorType, String errorStr) {
                    throw new AssertionError(errorStr);
                }
            });
            Bitmap picture = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
            picture.eraseColor(Color.RED);
            client.fireMultiPartAPI(new BitmapDrawable(app.getResources(), picture), "https://api.photos.example/api/users/photo",
                    Map.of("user_id", "7"), 100_000);
            waitFor("the answer", () -> answer[0] != null);
            assertEquals("users/7.png", answer[0].getString("photo"));
            assertEquals("POST /api/users/photo", request.get("line"));
            assertEquals("bearer token-7", request.get("authorization"));
            String boundary = request.get("type").replaceFirst("^multipart/form-data;\\s*boundary=", "");
            String body = request.get("body");
            assertTrue(body, body.contains("--" + boundary + "\r\nContent-Disposition: form-data; name=\"user_id\"\r\n"));
            assertTrue(body, body.contains("\r\n\r\n7\r\n"));
            assertTrue(body, body.contains("Content-Disposition: form-data; name=\"photo\"; filename=\"myImage.png\"\r\n"
                    + "Content-Type: image/png\r\n\r\n\u0089PNG"));
            assertTrue(body, body.endsWith("--" + boundary + "--\r\n"));
        } finally {
            server.stop(0);
        }
    }
}
