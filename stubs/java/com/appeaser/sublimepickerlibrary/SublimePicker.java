// Stand-in for SublimePicker (com.appeaser.sublimepickerlibrary, not served here): a view for the
// app's sublime_picker layout. initializePicker builds a platform DatePicker and TimePicker with
// Cancel and OK buttons; OK reports the chosen day, hour and minute (not repeating), Cancel reports
// the cancel.
package com.appeaser.sublimepickerlibrary;

import android.content.Context;
import android.os.Build;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TimePicker;

import com.appeaser.sublimepickerlibrary.datepicker.SelectedDate;
import com.appeaser.sublimepickerlibrary.helpers.SublimeListenerAdapter;
import com.appeaser.sublimepickerlibrary.helpers.SublimeOptions;
import com.appeaser.sublimepickerlibrary.recurrencepicker.SublimeRecurrencePicker;

import java.util.Calendar;

/**
 * Shows a platform date picker and time picker together above Cancel and OK buttons, and ignores
 * the options argument, while the library's SublimePicker reads SublimeOptions to choose which
 * pickers to show.
 */
public class SublimePicker extends FrameLayout {

    public SublimePicker(Context context) {
        this(context, null);
    }

    public SublimePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** options may be null; the picker shows a date and a time picker either way. */
    public void initializePicker(SublimeOptions options, final SublimeListenerAdapter listener) {
        removeAllViews();
        Context context = getContext();

        final DatePicker datePicker = new DatePicker(context);
        final TimePicker timePicker = new TimePicker(context);
        timePicker.setIs24HourView(DateFormat.is24HourFormat(context));

        LinearLayout pickers = new LinearLayout(context);
        pickers.setOrientation(LinearLayout.VERTICAL);
        pickers.addView(datePicker);
        pickers.addView(timePicker);
        ScrollView scrollView = new ScrollView(context);
        scrollView.addView(pickers);

        Button cancelButton = new Button(context);
        cancelButton.setText(android.R.string.cancel);
        cancelButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onCancelled();
            }
        });
        Button okButton = new Button(context);
        okButton.setText(android.R.string.ok);
        okButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar day = Calendar.getInstance();
                day.clear();
                day.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());
                int hour, minute;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    hour = timePicker.getHour();
                    minute = timePicker.getMinute();
                } else {
                    hour = timePicker.getCurrentHour();
                    minute = timePicker.getCurrentMinute();
                }
                // The recurrence is always reported as not repeating, with a null rule, because
                // this stub offers no recurrence picker.
                listener.onDateTimeRecurrenceSet(SublimePicker.this, new SelectedDate(day), hour, minute,
                        SublimeRecurrencePicker.RecurrenceOption.DOES_NOT_REPEAT, null);
            }
        });
        LinearLayout buttons = new LinearLayout(context);
        buttons.setGravity(Gravity.END);
        buttons.addView(cancelButton);
        buttons.addView(okButton);

        // The pickers scroll and shrink to fit, so the buttons stay in view.
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.addView(scrollView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
        content.addView(buttons, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }
}
