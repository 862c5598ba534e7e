// Stand-in for DatePickerTimeline (com.github.badoualy:datepicker-timeline, not served here): a
// view for layouts showing a horizontally scrollable row of the days from the first to the last
// visible date, the selected day marked; tapping a day selects it and calls the listener.
// setSelectedDate only moves the mark; it does not call the listener.
package com.github.badoualy.datepicker;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Builds one tappable day view per date from the first to the last visible date, rebuilding the
 * row whenever either end changes, and shows nothing until both are set. An unset selection
 * defaults to the first visible date. Tapping a day highlights it, scrolls it into view and passes
 * its date and its index from the first day to the listener, so with days 1 to 7 shown, tapping
 * the 3rd gives index 2.
 */
public class DatePickerTimeline extends HorizontalScrollView {

    public interface OnDateSelectedListener {
        /** month is zero-based; index is the day's place in the row, 0 being the first visible date. */
        void onDateSelected(int year, int month, int day, int index);
    }

    private static final int SELECTED_BACKGROUND = 0xFF3F51B5;

    private final LinearLayout row;
    private final List<Calendar> days = new ArrayList<>();
    private Calendar firstDate;
    private Calendar lastDate;
    private Calendar selectedDate;
    private OnDateSelectedListener onDateSelectedListener;

    public DatePickerTimeline(Context context) {
        this(context, null);
    }

    public DatePickerTimeline(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        row = new LinearLayout(context);
        row.setOrientation(LinearLayout.HORIZONTAL);
        addView(row, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    public void setFirstVisibleDate(int year, int month, int day) {
        firstDate = dateOf(year, month, day);
        buildDays();
    }

    public void setLastVisibleDate(int year, int month, int day) {
        lastDate = dateOf(year, month, day);
        buildDays();
    }

    public void setSelectedDate(int year, int month, int day) {
        selectedDate = dateOf(year, month, day);
        markSelected();
    }

    public void setOnDateSelectedListener(OnDateSelectedListener listener) {
        onDateSelectedListener = listener;
    }

    public OnDateSelectedListener getOnDateSelectedListener() {
        return onDateSelectedListener;
    }

    private static Calendar dateOf(int year, int month, int day) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, month, day);
        return calendar;
    }

    private void buildDays() {
        days.clear();
        row.removeAllViews();
        if (firstDate == null || lastDate == null)
            return;
        if (selectedDate == null)
            selectedDate = (Calendar) firstDate.clone();
        SimpleDateFormat weekDay = new SimpleDateFormat("EEE", Locale.getDefault());
        SimpleDateFormat month = new SimpleDateFormat("MMM", Locale.getDefault());
        int padding = Math.round(8 * getResources().getDisplayMetrics().density);
        Calendar day = (Calendar) firstDate.clone();
        while (!day.after(lastDate)) {
            final Calendar date = (Calendar) day.clone();
            final int index = days.size();
            days.add(date);
            TextView dayView = new TextView(getContext());
            dayView.setGravity(Gravity.CENTER);
            dayView.setPadding(padding, padding, padding, padding);
            dayView.setText(weekDay.format(date.getTime()) + "\n" + date.get(Calendar.DAY_OF_MONTH)
                    + "\n" + month.format(date.getTime()));
            dayView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectedDate = (Calendar) date.clone();
                    markSelected();
                    if (onDateSelectedListener != null)
                        onDateSelectedListener.onDateSelected(date.get(Calendar.YEAR),
                                date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH), index);
                }
            });
            row.addView(dayView);
            day.add(Calendar.DAY_OF_MONTH, 1);
        }
        markSelected();
    }

    private void markSelected() {
        for (int i = 0; i < days.size(); i++) {
            TextView dayView = (TextView) row.getChildAt(i);
            boolean selected = selectedDate != null
                    && days.get(i).getTimeInMillis() == selectedDate.getTimeInMillis();
            dayView.setSelected(selected);
            dayView.setBackgroundColor(selected ? SELECTED_BACKGROUND : Color.TRANSPARENT);
            dayView.setTextColor(selected ? Color.WHITE : Color.DKGRAY);
            dayView.setTypeface(null, selected ? Typeface.BOLD : Typeface.NORMAL);
            if (selected) {
                final View target = dayView;
                post(new Runnable() {
                    @Override
                    public void run() {
                        smoothScrollTo(target.getLeft(), 0);
                    }
                });
            }
        }
    }
}
