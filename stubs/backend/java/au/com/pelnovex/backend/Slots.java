// Stand-in for the app's REST backend (part of StubBackend): opening hours and free time slots.
// Times are epoch millis; days and hours are shop-local (the shop's "timezone").
package au.com.pelnovex.backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;

final class Slots {
    static final long MINUTE = 60_000L;

    private Slots() {}

    static ZoneId zone(JSONObject shop) {
        return ZoneId.of(shop.optString("timezone", "UTC"));
    }

    static LocalDate day(JSONObject shop, long ms) {
        return Instant.ofEpochMilli(ms).atZone(zone(shop)).toLocalDate();
    }

    static String dayName(LocalDate day) {
        return day.getDayOfWeek().getDisplayName(TextStyle.FULL, Locale.US);
    }

    /** [open, close) of the shop on that day, or null when it is closed that day. A close at or before the start means midnight. */
    static long[] hours(JSONObject shop, LocalDate day) {
        JSONArray timings = shop.optJSONArray("timings");
        for (int i = 0; timings != null && i < timings.length(); i++) {
            JSONObject t = timings.optJSONObject(i);
            if (t == null || !dayName(day).equalsIgnoreCase(t.optString("day"))) continue;
            LocalTime start = LocalTime.parse(t.optString("start")), close = LocalTime.parse(t.optString("close"));
            ZoneId z = zone(shop);
            long open = day.atTime(start).atZone(z).toInstant().toEpochMilli();
            long end = close.isAfter(start) ? day.atTime(close).atZone(z).toInstant().toEpochMilli()
                    : day.plusDays(1).atStartOfDay(z).toInstant().toEpochMilli();
            return new long[]{open, end};
        }
        return null;
    }

    static boolean off(JSONObject barber, LocalDate day) {
        JSONArray offDays = barber.optJSONArray("off_days");
        for (int i = 0; offDays != null && i < offDays.length(); i++) {
            if (dayName(day).equalsIgnoreCase(offDays.optString(i))) return true;
        }
        return false;
    }

    /** Walk-in style: a queue shop (queue_type 0) or a split shop's queue staff (is_fixed 0) start as soon as they are free. */
    static boolean walkIn(JSONObject shop, JSONObject barber) {
        return shop.optInt("queue_type") == 0 || (shop.optInt("is_split_shop") == 1 && barber.optInt("is_fixed", 1) == 0);
    }

    static long ceilMinute(long ms) {
        return (ms + MINUTE - 1) / MINUTE * MINUTE;
    }

    /**
     * Start times (from "from" on, on that day) at which the barber is free for "minutes": the
     * shop's slot grid from opening, plus for walk-in staff the moment it is free; "extra" (a
     * requested time) is also tried. Bookings that are not cancelled block their [start, end).
     */
    static List<Long> free(JSONArray reservations, JSONObject shop, JSONObject barber, LocalDate day,
                           long from, int minutes, Long extra) {
        List<Long> out = new ArrayList<>();
        long[] h = hours(shop, day);
        if (h == null || off(barber, day) || minutes <= 0) return out;
        long dur = minutes * MINUTE, step = shop.optInt("slot_minutes", 15) * MINUTE;
        List<long[]> busy = new ArrayList<>();
        for (int i = 0; i < reservations.length(); i++) {
            JSONObject r = reservations.optJSONObject(i);
            if (r.optInt("barber_id") == barber.optInt("id") && !"cancelled".equals(r.optString("status"))) {
                busy.add(new long[]{r.optLong("start_ms"), r.optLong("end_ms")});
            }
        }
        TreeSet<Long> candidates = new TreeSet<>();
        for (long t = h[0]; t + dur <= h[1]; t += step) candidates.add(t);
        if (walkIn(shop, barber)) {
            candidates.add(ceilMinute(from));
            for (long[] b : busy) candidates.add(b[1]);
        }
        if (extra != null) candidates.add(ceilMinute(extra));
        for (long t : candidates) {
            if (t < from || t < h[0] || t + dur > h[1]) continue;
            boolean clash = false;
            for (long[] b : busy) clash |= t < b[1] && b[0] < t + dur;
            if (!clash) out.add(t);
        }
        return out;
    }

    /** Text of the shop's next opening after now, e.g. "Today 06:00 AM", "Tomorrow 07:00 AM", "Mon 06:00 AM"; "" if none within a week. */
    static String nextOpening(JSONObject shop, long now) {
        LocalDate today = day(shop, now);
        for (int i = 0; i <= 7; i++) {
            LocalDate d = today.plusDays(i);
            long[] h = hours(shop, d);
            if (h == null || h[0] <= now) continue;
            String label = i == 0 ? "Today" : i == 1 ? "Tomorrow"
                    : d.getDayOfWeek().getDisplayName(TextStyle.SHORT, Locale.US);
            return label + " " + java.time.format.DateTimeFormatter.ofPattern("hh:mm a", Locale.US)
                    .format(Instant.ofEpochMilli(h[0]).atZone(zone(shop)));
        }
        return "";
    }
}
