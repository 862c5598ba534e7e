/*
 * Launches MainActivity and checks its three tabs in order, that the pager opens on the middle
 * SHOPS tab, and the version label. It also checks that a push device id ends up stored in
 * preferences.
 */
package au.com.pelnovex.pelnovex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import androidx.viewpager.widget.ViewPager;

import au.com.pelnovex.utils.PrefStore;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;

public class StartTest extends AppTestBase {

    @Test
    public void startsOnShopsWithTabsAndStoresThePushToken() {
        MainActivity activity = launch(MainActivity.class);
        TabLayout tabs = activity.findViewById(R.id.tabs);
        assertEquals(3, tabs.getTabCount());
        assertEquals("BOOKINGS", tabs.getTabAt(0).getText().toString());
        assertEquals("SHOPS", tabs.getTabAt(1).getText().toString());
        assertEquals("MAP", tabs.getTabAt(2).getText().toString());
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.viewpager)).getCurrentItem());
        assertEquals("V2.1.0", ((android.widget.TextView) activity.findViewById(R.id.versionTxt)).getText().toString());
        // The push token arrives later than launch, so the test waits for a non-empty device id
        // before asserting it.
        waitFor("the push token", () -> !PrefStore.getDeviceId(app).isEmpty());
        assertFalse(PrefStore.getDeviceId(app).isEmpty());
    }
}
