/*
 * Base for the app's Robolectric tests, giving each test its own backend and clean shared state.
 * Before each test it clears static state that would carry over (the VolleySingleton, whose queue
 * is stopped, ProgressHud's dialog and owner, and Consts.trackingCodeHash), starts the backend
 * from createBackend and points pelnovex.api.url at it. After the test the backend and any
 * one-answer server are stopped. The helpers launch screens, follow the screen the app started,
 * pump the main looper until a condition holds, prepare data by direct HTTP calls, fake a
 * location, and read toasts, dialogs and visible text.
 */
package au.com.pelnovex.pelnovex;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import au.com.pelnovex.backend.StubBackend;
import au.com.pelnovex.utils.Consts;
import au.com.pelnovex.utils.PrefStore;
import au.com.pelnovex.utils.ProgressHud;
import au.com.pelnovex.utils.VolleySingleton;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Runs each test against a fresh stand-in backend, with the app pointed at it through
 * pelnovex.api.url, and gives the steps a user or the phone would take.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public abstract class AppTestBase {
    protected StubBackend backend;
    protected Application app;
    /**
     * Used for direct calls; answerEverything changes only the property, so call still reaches the
     * backend afterwards.
     */
    protected String baseUrl;
    private HttpServer oneAnswerServer;
    /**
     * Written on the test thread and read on the HTTP server's handler thread, hence volatile.
     */
    private volatile String oneAnswer;

    /** The backend a test runs against; a test may answer with a subclass (e.g. one that is paid). */
    protected StubBackend createBackend() {
        return new StubBackend();
    }

    @Before
    public void startBackend() throws Exception {
        // Each test gets a new Application, so a kept singleton would hold the previous one's
        // context and a running queue.
        resetStatic(VolleySingleton.class, "mInstance");
        resetStatic(ProgressHud.class, "dialog");
        resetStatic(ProgressHud.class, "owner");
        // Static as well, so its entries would otherwise leak into the next test.
        Consts.trackingCodeHash.clear();
        backend = createBackend();
        baseUrl = backend.start(0);
        // Set only after the backend has started, because the returned URL is the new base.
        System.setProperty("pelnovex.api.url", baseUrl);
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void stopBackend() throws Exception {
        // Clears a property a test may set, so it cannot reach the next test.
        System.clearProperty("facebook.account");
        backend.stop();
        if (oneAnswerServer != null) {
            oneAnswerServer.stop(0);
        }
    }

    /** Points the app at a server giving every request this JSON, for answers the backend never gives; a later call changes it. */
    protected void answerEverything(String json) throws Exception {
        oneAnswer = json;
        // The server is built once per test and reused; a later call only swaps the answer and
        // points the property at it again.
        if (oneAnswerServer == null) {
            // Port 0 lets the system choose a free port, read back below.
            oneAnswerServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            oneAnswerServer.createContext("/", exchange -> {
                // Every path and method gets the same answer; the request body is read and
                // discarded first.
                exchange.getRequestBody().readAllBytes();
                // Read on each request, so a change of answer applies at once.
                byte[] bytes = oneAnswer.getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "application/json");
                // The byte length is known up front, so the reply is sent with a fixed length.
                exchange.sendResponseHeaders(200, bytes.length);
                exchange.getResponseBody().write(bytes);
                exchange.close();
            });
            oneAnswerServer.start();
        }
        System.setProperty("pelnovex.api.url", "http://127.0.0.1:" + oneAnswerServer.getAddress().getPort());
    }

    private static void resetStatic(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        // Private statics are reached by reflection; a null value is simply left null.
        Object instance = field.get(null);
        if (instance instanceof VolleySingleton) {
            ((VolleySingleton) instance).getRequestQueue().stop();
        }
        field.set(null, null);
    }

    /** Idles the main looper (where Volley delivers) until the condition holds, or fails after 10 s. */
    protected void waitFor(String what, BooleanSupplier condition) {
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
        while (true) {
            // Idling first lets delivered answers update the views before the condition is
            // checked.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                if (condition.getAsBoolean()) {
                    return;
                }
            } catch (RuntimeException notYet) {
                // views not there yet
            }
            if (System.nanoTime() > deadline) {
                fail("timed out waiting for " + what);
            }
            SystemClock.sleep(0);
            try {
                // The sleep gives Volley's threads time to finish; an interrupt becomes a test
                // failure.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Lets the answers already on their way arrive, then idles (for asserting that nothing happens). */
    protected void settle() {
        // About 70 rounds of idling over 700 ms of wall time; unlike waitFor it never fails.
        long deadline = System.currentTimeMillis() + 700;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    protected <T extends Activity> T launch(Class<T> type, Intent intent) {
        // setup takes the activity to resumed and visible; the controller is not kept, so nothing
        // here destroys the activity.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        return controller.get();
    }

    protected <T extends Activity> T launch(Class<T> type) {
        return launch(type, new Intent(app, type));
    }

    /** The next screen the app started, opened as Android would open it. */
    @SuppressWarnings("unchecked")
    protected <T extends Activity> T follow(Class<T> expected) {
        // getNextStartedActivity removes the intent from the queue, so each started screen can be
        // followed only once.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertNotNull("no screen was started", intent);
        if (!expected.getName().equals(intent.getComponent().getClassName())) {
            fail("started " + intent.getComponent().getClassName() + ", expected " + expected.getName());
        }
        // Launched with the same intent, so its extras reach the new screen.
        return launch(expected, intent);
    }

    /** Signs a new user up on the backend and stores the session as the login screen would. */
    protected String loginNewUser(String email) throws Exception {
        JSONObject body = new JSONObject().put("first_name", "Test").put("last_name", "User")
                .put("user_type", "user").put("email", email).put("password", "secret1")
                .put("phone", "+61412345678").put("timezone", "Australia/Sydney")
                .put("device_token", "t").put("device_type", "android");
        // Fails with an AssertionError if sign-up is refused; the password stored below must match
        // the one in the body.
        String token = call("POST", "/api/users", null, body).getString("token");
        PrefStore.setAuthToken(app, token);
        PrefStore.setEmail(app, email);
        PrefStore.setPassword(app, "secret1");
        return token;
    }

    /** A direct call to the backend, for preparing data as another client would. */
    protected JSONObject call(String method, String path, String token, JSONObject body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(baseUrl + path).openConnection();
        connection.setRequestMethod(method);
        if (token != null) {
            // Sent as "bearer " plus the token, only when one is given.
            connection.setRequestProperty("authorization", "bearer " + token);
        }
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        int status = connection.getResponseCode();
        // Bodies of error answers are read from the error stream so they can go into the failure
        // message.
        InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        in.transferTo(bytes);
        String text = bytes.toString(StandardCharsets.UTF_8);
        if (status >= 400) {
            throw new AssertionError(method + " " + path + " answered " + status + ": " + text);
        }
        // The answer must be a JSON object, or JSONObject throws.
        return new JSONObject(text);
    }

    /** Location permission granted and a GPS fix at this place, as the phone would give it. */
    protected void grantLocationAt(double lat, double lng) {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS);
        // A 10 m accuracy gives the fix an accuracy value, as a phone's GPS fix would have.
        moveTo(lat, lng, 10f);
    }

    protected void moveTo(double lat, double lng, float accuracy) {
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        // With zero or less the fix gets no accuracy at all, so hasAccuracy stays false.
        if (accuracy > 0) {
            fix.setAccuracy(accuracy);
        }
        fix.setTime(System.currentTimeMillis());
        // Elapsed realtime is set from the same clock the app reads, so the fix looks current to
        // code that compares against it.
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(manager).simulateLocation(fix);
    }

    protected String lastToast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** The newest dialog still showing (alerts, prompts), or null. */
    protected Dialog shownDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only the newest dialog is looked at: if it was dismissed this gives null even when an
        // older one still shows.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** The message of the newest alert still showing, or null. */
    protected String alertMessage() {
        Dialog dialog = shownDialog();
        if (dialog == null) {
            return null;
        }
        TextView message = dialog.findViewById(android.R.id.message);
        // android.R.id.message is the message view of an AlertDialog; other dialogs have none and
        // give null.
        return message == null ? null : message.getText().toString();
    }

    /** All the text a view shows, for asserting what the user sees. */
    protected static String textOf(View view) {
        StringBuilder text = new StringBuilder();
        collect(view, text);
        return text.toString();
    }

    private static void collect(View view, StringBuilder text) {
        // Only the view's own visibility is checked, not whether it is on screen, unlike
        // StartApp's walk.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            // Buttons and EditTexts are TextViews too, and empty texts still add a line: a title
            // "Shops" beside a GONE subtitle gives "Shops\n".
            text.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), text);
            }
        }
    }
}
