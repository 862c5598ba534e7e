// Stand-in for SublimePicker's SelectedDate (com.appeaser.sublimepickerlibrary, not served here):
// the day chosen in the picker.
package com.appeaser.sublimepickerlibrary.datepicker;

import java.util.Calendar;

public class SelectedDate {
    private final Calendar startDate;

    public SelectedDate(Calendar startDate) {
        this.startDate = startDate;
    }

    public Calendar getStartDate() {
        return startDate;
    }
}
