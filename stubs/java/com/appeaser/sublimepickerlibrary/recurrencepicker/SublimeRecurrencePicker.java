// Stand-in for SublimePicker's SublimeRecurrencePicker (com.appeaser.sublimepickerlibrary, not
// served here): only its RecurrenceOption, which the picker reports with a chosen date and time.
package com.appeaser.sublimepickerlibrary.recurrencepicker;

public class SublimeRecurrencePicker {

    public enum RecurrenceOption {
        DOES_NOT_REPEAT
    }
}
