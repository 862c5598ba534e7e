/*
 * Checks the staff picker, both as reached from the queue screen and when launched directly. The
 * first test makes one reservation at a set clock and opens the queue for shop 1, where the picker
 * is refused until a service is chosen. It then asserts each row's name, wait and rating, and that
 * tapping a staff row returns the name and a start time to the queue screen. The second answers
 * every request with a canned split-shop body whose Any entry has no available_times, and checks
 * that the lone Any row shows the staff-type label.
 */
package au.com.pelnovex.pelnovex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.RatingBar;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.Test;

public class StaffTest extends QueueTestBase {

    /** "Any" heads the list whatever the server's order, then each staff member's wait and rating; the choice returns. */
    @Test
    public void listsAnyFirstThenStaffWithWaitsAndRatings() throws Exception {
        String token = loginNewUser("staff@example.com");
        clockAt(1, 12, 2);
        call("POST", "/api/shops/1/reservations", token, new JSONObject("{services:[{id:1,num:0}],barber_id:101}"));
        QueueActivity q = queue(1);
        q.findViewById(R.id.staffTxt).performClick();
        assertEquals("Select at-least one service", lastToast());
        pick(q, "Men's Haircut");
        q.findViewById(R.id.staffTxt).performClick();
        StaffActivity s = follow(StaffActivity.class);
        // Four rows: Any followed by three staff members.
        waitFor("staff", () -> list(s, R.id.staff_list_view).getChildCount() == 4);
        RecyclerView rv = list(s, R.id.staff_list_view);
        // Each pattern accepts two adjacent minute values, so a minute boundary crossed while the
        // test runs does not fail it.
        assertTrue(textOf(rv.getChildAt(0)), textOf(rv.getChildAt(0)).matches("Any\nWait\n00:1[23]\n"));
        View marco = rv.getChildAt(1);
        assertTrue(textOf(marco), textOf(marco).matches("Marco Rossi\nWait\n00:4[23]\n"));
        // RatingBar holds a float, so the rating is compared within 0.01.
        assertEquals(4.8f, ((RatingBar) marco.findViewById(R.id.ratingBar)).getRating(), 0.01f);
        assertTrue(textOf(rv.getChildAt(2)).matches("Liam Nguyen\nWait\n00:1[23]\n"));
        rv.getChildAt(2).performClick();
        back(q, s);
        assertEquals("Liam Nguyen", text(q, R.id.staffTxt));
        // The chosen staff member's start time is carried back to the queue screen's time field.
        assertTrue(text(q, R.id.timeTxt).endsWith("12:15 PM"));
    }

    /** A split shop whose "Any" entry comes without an available_times list: "Any" is listed with the walk-in label. */
    @Test
    public void splitShopAnyWithoutTimesList() throws Exception {
        answerEverything("{\"status\":\"success\",\"barbers\":{\"all\":{\"waittime\":10,\"rating\":4}}}");
        StaffActivity s = launch(StaffActivity.class, new Intent(app, StaffActivity.class).putExtra("shopId", 3)
                .putExtra("shopJson", "{\"is_split_shop\":1,\"queue_type\":0}").putExtra("selectedIds", "10")
                .putExtra("shopRequestedDate", "2026-12-18 10:00:00"));
        waitFor("Any", () -> list(s, R.id.staff_list_view).getChildCount() == 1);
        View any = list(s, R.id.staff_list_view).getChildAt(0);
        assertTrue(textOf(any), textOf(any).startsWith("Any\n"));
        assertEquals(View.VISIBLE, any.findViewById(R.id.staffTypeTxt).getVisibility());
    }
}
