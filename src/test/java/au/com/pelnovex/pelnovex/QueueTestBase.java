package au.com.pelnovex.pelnovex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import au.com.pelnovex.utils.ProgressHud;

import java.lang.reflect.Field;
import java.time.Duration;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;

/** Steps of the booking flow shared by the queue, picker and fee tests. */
public abstract class QueueTestBase extends AppTestBase {
    static final ZoneId SYD = ZoneId.of("Australia/Sydney");

    /** Lets the screen's last answers arrive, so no spinner outlives the test. */
    @After
    public void answersArrived() throws Exception {
        Field hud = ProgressHud.class.getDeclaredField("dialog");
        hud.setAccessible(true);
        waitFor("the last answer", () -> {
            try {
                return hud.get(null) == null;
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        });
    }

    JSONObject shop(int id) throws Exception {
        return call("GET", "/api/shops/" + id, null, null).getJSONObject("shop_details");
    }

    /** The queue screen as the shop screen opens it. */
    QueueActivity queue(int id) throws Exception {
        return launch(QueueActivity.class, new Intent(app, QueueActivity.class)
                .putExtra("shopId", id).putExtra("shopJson", shop(id).toString()));
    }

    /** Moves the shop into a zone where it is now hh:mm, so today's slots do not hang on the wall clock. */
    void clockAt(int id, int hh, int mm) throws Exception {
        int off = Math.floorMod(hh * 60 + mm - LocalTime.now(ZoneOffset.UTC).toSecondOfDay() / 60, 1440);
        off = off > 840 ? off - 1440 : off;
        synchronized (backend.db) {
            JSONArray shops = backend.db.getJSONArray("shops");
            shops.getJSONObject(id - 1).put("timezone", String.format(Locale.US, "GMT%s%02d:%02d",
                    off < 0 ? "-" : "+", Math.abs(off) / 60, Math.abs(off) % 60));
        }
    }

    JSONObject booking(int i) {
        synchronized (backend.db) {
            return backend.db.optJSONArray("reservations").optJSONObject(i);
        }
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static RecyclerView list(Activity a, int id) {
        RecyclerView rv = a.findViewById(id);
        rv.requestLayout();
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 4000);
        return rv;
    }

    /** The service row or section header showing this text first, or null. */
    static View row(Activity s, String first) {
        RecyclerView rv = list(s, R.id.service_list_view);
        for (int i = 0; i < rv.getChildCount(); i++) {
            View c = rv.getChildAt(i);
            if (rv.getChildAdapterPosition(c) >= 0 && textOf(c).startsWith(first + "\n")) return c;
        }
        return null;
    }

    static void expandAll(Activity s) {
        RecyclerView rv = list(s, R.id.service_list_view);
        for (int i = rv.getChildCount() - 1; i >= 0; i--) rv.getChildAt(i).performClick();
    }

    /** Flips a service's switch, or adds one to a family service's quantity. */
    static void tap(Activity s, String name) {
        View r = row(s, name), sw = r.findViewById(R.id.switchBtn);
        (sw.getVisibility() == View.VISIBLE ? sw : r.findViewById(R.id.plusBtn)).performClick();
    }

    /** Hands a picker's result back to the screen that started it. */
    void back(Activity from, Activity picker) {
        shadowOf(from).receiveResult(picker.getIntent(), shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    /** Chooses services through the services field (none: reopen and Done) and waits for the times. */
    void pick(QueueActivity q, String... names) {
        q.findViewById(R.id.serviceTxt).performClick();
        ServiceActivity s = follow(ServiceActivity.class);
        if (names.length > 0) expandAll(s);
        for (String n : names) tap(s, n);
        s.findViewById(R.id.doneBtn).performClick();
        back(q, s);
        waitFor("times", () -> !text(q, R.id.timeTxt).equals("Default"));
    }

    static View chip(Activity t, String label) {
        ViewGroup g = t.findViewById(R.id.chipGroup);
        for (int i = 0; i < g.getChildCount(); i++) {
            if (((TextView) g.getChildAt(i)).getText().toString().equals(label)) return g.getChildAt(i);
        }
        return null;
    }

    /** Chooses the slot on the n-th day of the strip through the time field. */
    AvailableTimesActivity chooseTime(QueueActivity q, int day, String slot) {
        q.findViewById(R.id.timeTxt).performClick();
        AvailableTimesActivity t = follow(AvailableTimesActivity.class);
        waitFor("today's slots", () -> shownDialog() == null);
        ((ViewGroup) ((ViewGroup) t.findViewById(R.id.datePicker)).getChildAt(0)).getChildAt(day).performClick();
        waitFor("the day's slots", () -> shownDialog() == null);
        chip(t, slot).performClick();
        t.findViewById(R.id.doneBtn).performClick();
        back(q, t);
        return t;
    }

    /** Taps Confirm as a user would, more than a second after any earlier tap. */
    void confirm(QueueActivity q) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        q.findViewById(R.id.confirmBtn).performClick();
    }

    void yes() {
        ((AlertDialog) shownDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }
}
