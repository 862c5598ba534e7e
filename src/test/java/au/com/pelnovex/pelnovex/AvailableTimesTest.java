/*
 * Tests the time-picker screen, reached both from the queue screen and launched directly with its
 * intent extras. The first test picks a service and a slot two days ahead and checks the time
 * shown on the queue screen. The second checks which slot Done returns for a known, an unknown and
 * a closed-day preselection, using the result each run of AvailableTimesActivity sets.
 */
package au.com.pelnovex.pelnovex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.Checkable;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAdjusters;
import java.util.Locale;

import org.junit.Test;

public class AvailableTimesTest extends QueueTestBase {

    /** The strip shows the shop's bookable days; a slot on a later day becomes the queue screen's time. */
    @Test
    public void choosesDayAndTime() throws Exception {
        loginNewUser("time@example.com");
        QueueActivity q = queue(1);
        q.findViewById(R.id.timeTxt).performClick();
        // Choosing a time before any service is picked only shows a toast.
        assertEquals("Select at-least one service", lastToast());
        pick(q, "Men's Haircut");
        AvailableTimesActivity t = chooseTime(q, 2, "10:30 AM");
        // The date strip's first child holds seven day views.
        assertEquals(7, ((ViewGroup) ((ViewGroup) t.findViewById(R.id.datePicker)).getChildAt(0)).getChildCount());
        // The expected day is two days from today in Sydney time, written as weekday, day and
        // short month in US English, then ", 10:30 AM".
        assertEquals(LocalDate.now(SYD).plusDays(2).format(DateTimeFormatter.ofPattern("EEE, d MMM", Locale.US)) + ", 10:30 AM",
                text(q, R.id.timeTxt));
    }

    private AvailableTimesActivity times(int shop, String service, String at) throws Exception {
        AvailableTimesActivity t = launch(AvailableTimesActivity.class, new Intent(app, AvailableTimesActivity.class)
                .putExtra("availableTimes", "{}").putExtra("selectedStaffId", 0).putExtra("shopJson", shop(shop).toString())
                .putExtra("selectedIds", service).putExtra("selectedDateTime", at));
        // Waits until no dialog shows, i.e. the loading spinner has gone, before clicking Done so
        // the result is set.
        waitFor("slots", () -> shownDialog() == null);
        t.findViewById(R.id.doneBtn).performClick();
        return t;
    }

    /** The preselected slot is checked and Done returns it; an unknown one falls back to the first slot; no slot returns nothing. */
    @Test
    public void preselectedSlotAndDoneResult() throws Exception {
        String day = LocalDate.now(SYD).plusDays(1).toString();
        AvailableTimesActivity t = times(1, "1", day + " 11:00:00");
        assertTrue(((Checkable) chip(t, "11:00 AM")).isChecked());
        assertEquals(day + " 11:00:00", shadowOf(t).getResultIntent().getStringExtra("selectedTime"));
        t = times(1, "1", day + " 11:05:00");
        // 11:05 is not a slot, so Done returns the day's first slot, 06:00.
        assertEquals(day + " 06:00:00", shadowOf(t).getResultIntent().getStringExtra("selectedTime"));
        // next() always gives a Sunday after today, never today itself.
        String sunday = LocalDate.now(SYD).with(TemporalAdjusters.next(DayOfWeek.SUNDAY)).toString();
        t = times(3, "10", sunday + " 10:00:00");
        assertEquals("The shop is closed on Sunday. Please choose another day.", text(t, R.id.timeLbl));
        // With no slot on a closed day, Done leaves the result as cancelled.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(t).getResultCode());
    }
}
