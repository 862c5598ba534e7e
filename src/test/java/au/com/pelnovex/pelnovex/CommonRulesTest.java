/*
 * Checks the static helpers in Common directly, with no activity: building URL queries, converting
 * between UTC and a shop's time zone, the wait-time text and colour, and the price-range dollar
 * string. Expected times are worked out per zone, so the checks follow daylight saving.
 */
package au.com.pelnovex.pelnovex;

import static au.com.pelnovex.utils.Common.convertPriceRange;
import static au.com.pelnovex.utils.Common.getWaitTimeColor;
import static au.com.pelnovex.utils.Common.getWaitTimeStr;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import au.com.pelnovex.utils.Common;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs under Robolectric so that the helpers can use Android classes such as Color.
 */
@RunWith(RobolectricTestRunner.class)
public class CommonRulesTest {
    private static final String SYDNEY = "Australia/Sydney";

    /** generateURL adds an encoded query after "?" or, when there is one, "&"; no params keep the URL. */
    @Test
    public void generateUrl() {
        // A LinkedHashMap keeps insertion order, so the order of the query pairs is fixed.
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("q", "a b&c");
        params.put("page", 2);
        // Form encoding turns the space into "+" and "&" into "%26".
        assertEquals("https://h/api/x?q=a+b%26c&page=2", Common.generateURL("https://h/api/x", params));
        // Because the URL already has a "?", the new pairs are joined on with "&".
        assertEquals("https://h/x?id=13&q=a+b%26c&page=2", Common.generateURL("https://h/x?id=13", params));
        assertEquals("https://h/x", Common.generateURL("https://h/x", null));
        assertEquals("https://h/x", Common.generateURL("https://h/x", new LinkedHashMap<>()));
    }

    /** Shop/UTC conversions follow Sydney's daylight saving; a UTC time of day takes today's offset. */
    @Test
    public void datesAndZones() {
        // January is daylight time, UTC+11, so 10:00 local is 23:00 UTC on the day before.
        assertEquals("2024-01-14 23:00:00", Common.convertShopToUTC("2024-01-15 10:00:00", SYDNEY));
        // July is standard time, UTC+10, so 10:00 is midnight UTC on the same day.
        assertEquals("2024-07-15 00:00:00", Common.convertShopToUTC("2024-07-15 10:00:00", SYDNEY));
        assertEquals("Mon, 15 Jan, 10:00 AM", Common.convertUtcToShopDate("2024-01-14 23:00:00", "EEE, d MMM, hh:mm a", SYDNEY));
        // On the night Sydney's clock goes back an hour, 02:30 local happens twice. 15:30 UTC is
        // the first, at +1100, and 16:30 UTC is the second, at +1000.
        assertEquals("2024-04-07 02:30 +1100", Common.convertUtcToShopDate("2024-04-06 15:30:00", "yyyy-MM-dd HH:mm Z", SYDNEY));
        assertEquals("2024-04-07 02:30 +1000", Common.convertUtcToShopDate("2024-04-06 16:30:00", "yyyy-MM-dd HH:mm Z", SYDNEY));
        // Input that does not match the expected pattern gives an empty string instead of an
        // exception.
        assertEquals("", Common.convertShopToUTC("15/01/2024", SYDNEY));
        // The expected value is built the same way, today's UTC date at 14:30 moved into Sydney,
        // so its offset matches the season the test runs in.
        String today = ZonedDateTime.of(LocalDate.now(ZoneOffset.UTC), LocalTime.of(14, 30), ZoneOffset.UTC)
                .withZoneSameInstant(ZoneId.of(SYDNEY)).format(DateTimeFormatter.ofPattern("HH:mm"));
        assertEquals(today, Common.convertUtcToShopTime("14:30+0000", "HH:mm", SYDNEY));
        // Brisbane keeps UTC+10 all year: 16:30+0200 is 14:30 UTC, which is 00:30 there.
        assertEquals("00:30", Common.convertUtcToShopTime("16:30+0200", "HH:mm", "Australia/Brisbane"));
        // Kiritimati is UTC+14, so its date is often a day ahead of UTC's. This shows that the
        // shop's zone decides the date.
        String kiritimati = LocalDate.now(ZoneId.of("Pacific/Kiritimati")).toString();
        assertEquals(kiritimati, Common.getShopDate("yyyy-MM-dd", "Pacific/Kiritimati"));
        // The one-argument form's text begins with the date in yyyy-MM-dd.
        assertEquals(kiritimati, Common.getShopDate("Pacific/Kiritimati").substring(0, 10));
    }

    /** Wait-time texts, colour bands (up to 15, up to 45, beyond; grey, never white, for the codes) and price dollars. */
    @Test
    public void waitTimeAndPriceTexts() {
        // Negative minute values are status codes, each with its own word.
        assertEquals("BOOKED", getWaitTimeStr(-1));
        assertEquals("CLOSED", getWaitTimeStr(-2));
        assertEquals("NOT SCHEDULE", getWaitTimeStr(-3));
        // Minutes become HH:mm; for example, 135 is 2 h 15 min, "02:15".
        assertEquals("00:05", getWaitTimeStr(5));
        assertEquals("02:15", getWaitTimeStr(135));
        assertNotEquals(android.graphics.Color.WHITE, getWaitTimeColor(-2));
        assertNotEquals(getWaitTimeColor(0), getWaitTimeColor(-2));
        // Colour bands: 0 to 15 share one colour, 16 to 45 a second, and 46 and above a third.
        assertEquals(getWaitTimeColor(0), getWaitTimeColor(15));
        assertNotEquals(getWaitTimeColor(15), getWaitTimeColor(16));
        assertEquals(getWaitTimeColor(16), getWaitTimeColor(45));
        assertNotEquals(getWaitTimeColor(45), getWaitTimeColor(46));
        assertNotEquals(getWaitTimeColor(0), getWaitTimeColor(46));
        // 0 gives no dollar signs and 4 gives four.
        assertEquals("", convertPriceRange(0));
        assertEquals("$$$$", convertPriceRange(4));
    }
}
