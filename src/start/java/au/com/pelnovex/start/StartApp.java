/*
 * Launches the whole app inside Robolectric's runner and lets it talk to a local StubBackend over
 * HTTP. The backend's base URL is put in the pelnovex.api.url property, which the app's request
 * queue reads on each request, so it must be set before the activity starts. Permissions and a GPS
 * fix are faked through Robolectric shadows, then the main looper is pumped by hand, because
 * network answers only reach the screen when posted tasks run. Whatever fails, the finally block
 * stops the backend.
 */
package au.com.pelnovex.start;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import au.com.pelnovex.backend.StubBackend;
import au.com.pelnovex.pelnovex.MainActivity;
import au.com.pelnovex.pelnovex.R;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start here: Robolectric is its host. Starts the stand-in backend, then launches
 * PelnovexApp and MainActivity from the manifest with location permission granted and a simulated
 * fix in Sydney, waits for the shop list, prints the main screen's visible text and writes a
 * screenshot to target/screenshots/main.png. Not a test: it asserts nothing and is left out of the
 * default test run (run it with `mvn test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false`).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        StubBackend backend = new StubBackend();
        // The value returned by start becomes the base every app request is rewritten to.
        System.setProperty("pelnovex.api.url", backend.start(0));
        Application app = RuntimeEnvironment.getApplication();
        // Notification permission is granted too, alongside both location permissions.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS);
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Done before the activity is built, so the provider is on and the fix exists when
        // MainActivity starts.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(-33.8688);
        fix.setLongitude(151.2093);
        fix.setAccuracy(10);
        fix.setTime(System.currentTimeMillis());
        shadowOf(locationManager).simulateLocation(fix);

        // setup drives the activity through create, start, resume and visible; closing the
        // controller ends it after the try.
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            MainActivity activity = controller.get();
            RecyclerView shops = activity.findViewById(R.id.shop_list_view);
            long deadline = System.currentTimeMillis() + 15000;
            // Each round runs the main-thread tasks posted so far and sleeps 10 ms to give the
            // network threads time; after 15000 ms it gives up and carries on with whatever is
            // shown, without failing.
            while ((shops.getAdapter() == null || shops.getAdapter().getItemCount() == 0)
                    && System.currentTimeMillis() < deadline) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            // One more pass runs layout work posted after the last rows arrived.
            shadowOf(Looper.getMainLooper()).idle();
            View root = activity.getWindow().getDecorView();
            StringBuilder text = new StringBuilder();
            collectText(root, text);
            System.out.println("=== Pelnovex main screen ===\n" + text);

            // The size comes from the qualifier: 411 by 891 dp at xhdpi (two pixels per dp) is 822
            // by 1782 pixels.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File out = new File("target/screenshots/main.png");
            // The path is relative to the working directory, so the file lands wherever the run
            // starts.
            out.getParentFile().mkdirs();
            try (FileOutputStream stream = new FileOutputStream(out)) {
                // PNG is lossless, so the quality value has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            }
            System.out.println("Screenshot: " + out.getAbsolutePath());
        } finally {
            backend.stop();
        }
    }

    private static void collectText(View view, StringBuilder text) {
        // Hidden subtrees and views with no on-screen area are skipped, so rows scrolled out of
        // view are left out; text is gathered depth first, in layout order.
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            text.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectText(group.getChildAt(i), text);
            }
        }
    }
}
