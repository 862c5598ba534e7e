/*
 * Points the app at a local HTTP server whose status code and body each step sets, opens the
 * profile screen, and checks which generic alert text each answer produces, ending with a refused
 * connection. The server's handler thread reads the two volatile fields that the test thread
 * writes.
 */
package au.com.pelnovex.pelnovex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class RestClientTest extends AppTestBase {
    private volatile int status;
    private volatile String body;

    /**
     * Sets the answer before launching, so the screen's first request gets it. Dismissing the
     * dialog keeps the next launch's alert the one that is read.
     */
    private String shownFor(int code, String answer) {
        status = code;
        body = answer;
        launch(ProfileActivity.class);
        waitFor("an alert", () -> alertMessage() != null);
        String message = alertMessage();
        shownDialog().dismiss();
        return message;
    }

    /** RestClient's generic error texts by error class when the answer carries no msg, and no login screen for a 401 without a session. */
    @Test
    public void showsTheGenericErrorTexts() throws Exception {
        // Port 0 lets the system pick a free port, which getAddress() reads back for the base URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        System.setProperty("pelnovex.api.url", "http://127.0.0.1:" + server.getAddress().getPort());
        try {
            assertEquals("Server not reachable. Please contact system admin.", shownFor(404, "{}"));
            assertEquals("Authentication error. Please use correct credentials.", shownFor(401, "{\"msg\":\"\"}"));
            assertEquals("Server response error. Please contact system admin.", shownFor(200, "<html>OK</html>"));
        } finally {
            server.stop(0);
        }
        // The property still names the stopped server, so this request cannot connect at all.
        assertEquals("Network is not available. Please check your internet connection.", shownFor(200, "{}"));
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
