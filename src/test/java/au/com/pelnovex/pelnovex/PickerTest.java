/*
 * Shows SublimePickerFragment in a bare AppCompatActivity and drives its widgets directly. find
 * walks the view tree to reach the date picker, the time picker and the buttons. show attaches a
 * callback that appends each outcome to delivered, either as a formatted date-time or as
 * "cancelled", and idles the main looper so the dialog view exists. The test then checks that OK
 * and Cancel each deliver once and remove the fragment.
 */
package au.com.pelnovex.pelnovex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TimePicker;

import androidx.appcompat.app.AppCompatActivity;

import au.com.pelnovex.utils.SublimePickerFragment;

import com.appeaser.sublimepickerlibrary.datepicker.SelectedDate;
import com.appeaser.sublimepickerlibrary.recurrencepicker.SublimeRecurrencePicker;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.Robolectric;

public class PickerTest extends AppTestBase {
    /**
     * Outcomes in arrival order; shared by both pickers of the test, so the cancel is appended
     * after the first date.
     */
    private final List<String> delivered = new ArrayList<>();

    /**
     * Searches depth-first with children in index order and returns the first match, or null. When
     * text is given, the matching view is read as a Button, so a text is passed only with Button
     * or a subclass; the comparison ignores case.
     */
    private static <T extends View> T find(View view, Class<T> type, String text) {
        if (type.isInstance(view) && (text == null || text.equalsIgnoreCase(((Button) view).getText().toString()))) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type, text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private SublimePickerFragment show(AppCompatActivity host) {
        SublimePickerFragment picker = new SublimePickerFragment();
        picker.setCallback(new SublimePickerFragment.Callback() {
            @Override
            public void onCancelled() {
                delivered.add("cancelled");
            }

            @Override
            public void onDateTimeRecurrenceSet(SelectedDate date, int hourOfDay, int minute,
                    SublimeRecurrencePicker.RecurrenceOption option, String rule) {
                // %tF prints yyyy-MM-dd, followed by the hour and minute, each zero-padded to two
                // digits.
                delivered.add(String.format(Locale.US, "%tF %02d:%02d", date.getStartDate(), hourOfDay, minute));
            }
        });
        picker.show(host.getSupportFragmentManager(), "picker");
        // Lets the fragment transaction run, so getView is not null on return.
        shadowOf(Looper.getMainLooper()).idle();
        return picker;
    }

    /** The picker shown from a screen delivers the chosen day and time on OK, and the cancel on Cancel; both close it. */
    @Test
    public void deliversTheChosenDateTimeOrTheCancel() {
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        SublimePickerFragment picker = show(host);
        View view = picker.getView();
        // Months are zero-based here, so 5 is June and the expected text is 2030-06-15.
        find(view, DatePicker.class, null).updateDate(2030, 5, 15);
        find(view, TimePicker.class, null).setHour(14);
        find(view, TimePicker.class, null).setMinute(30);
        find(view, Button.class, "OK").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("2030-06-15 14:30"), delivered);
        // isAdded being false shows the dialog closed itself after delivering.
        assertFalse(picker.isAdded());

        picker = show(host);
        find(picker.getView(), Button.class, "Cancel").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("2030-06-15 14:30", "cancelled"), delivered);
        assertFalse(picker.isAdded());
    }
}
