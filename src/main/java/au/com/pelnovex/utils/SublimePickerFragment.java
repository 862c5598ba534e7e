/*
 * Shows a SublimePicker date, time and recurrence picker as a dialog. The picker's options are
 * read from the "SUBLIME_OPTIONS" argument. Its cancel and set events are passed to an optional
 * Callback, and the dialog then dismisses itself.
 */
package au.com.pelnovex.utils;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;

import au.com.pelnovex.pelnovex.R;

import com.appeaser.sublimepickerlibrary.SublimePicker;
import com.appeaser.sublimepickerlibrary.datepicker.SelectedDate;
import com.appeaser.sublimepickerlibrary.helpers.SublimeListenerAdapter;
import com.appeaser.sublimepickerlibrary.helpers.SublimeOptions;
import com.appeaser.sublimepickerlibrary.recurrencepicker.SublimeRecurrencePicker;

import java.text.DateFormat;
import java.util.Locale;
import java.util.TimeZone;

public class SublimePickerFragment extends DialogFragment {
    SublimePicker mSublimePicker;
    /**
     * Passes the picker's events on without the picker argument; dismiss runs after the callback
     * so the callback sees the fragment still shown.
     */
    SublimeListenerAdapter mListener = new SublimeListenerAdapter() {

        @Override
        public void onCancelled() {
            // Without a callback the dialog still closes and the choice is dropped.
            if (mCallback != null)
                mCallback.onCancelled();

            SublimePickerFragment.this.dismiss();
        }

        @Override
        public void onDateTimeRecurrenceSet(SublimePicker sublimeMaterialPicker,
                                            SelectedDate selectedDate,
                                            int hourOfDay, int minute,
                                            SublimeRecurrencePicker.RecurrenceOption recurrenceOption,
                                            String recurrenceRule) {
            if (mCallback != null)
                mCallback.onDateTimeRecurrenceSet(
                        selectedDate, hourOfDay, minute,
                        recurrenceOption, recurrenceRule);

            SublimePickerFragment.this.dismiss();
        }
    };
    /**
     * Kept only in this field, so it must be set through setCallback before the user makes a
     * choice.
     */
    SublimePickerFragment.Callback mCallback;

    // Default formatters
    DateFormat mDateFormatter = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault()),
            mTimeFormatter = DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault());

    /**
     * Fragments need a public no-argument constructor so the system can create them again.
     */
    public SublimePickerFragment() {
        /*
            Set TimeZone of time formatter to GMT (+0)
            Because we treat the time chosen by the user as GMT.
         */
        mTimeFormatter.setTimeZone(TimeZone.getTimeZone("GMT+0"));
    }

    public void setCallback(SublimePickerFragment.Callback callback) {
        mCallback = callback;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        mSublimePicker = (SublimePicker) getActivity().getLayoutInflater()
                .inflate(R.layout.sublime_picker, container);

        // With no arguments, options stay null when passed to initializePicker.
        Bundle arguments = getArguments();

        // Retrieve SublimeOptions passed in the arguments
        SublimeOptions options = null;
        if (arguments != null) {
            // The key must match the one used by whoever builds this fragment's arguments.
            options = arguments.getParcelable("SUBLIME_OPTIONS");
        }

        // Initialize the SublimePicker
        mSublimePicker.initializePicker(options, mListener);

        return mSublimePicker;
    }

    /**
     * Receives the picked date, time and recurrence, or a cancel, after which the dialog is
     * dismissed.
     */
    public interface Callback {
        void onCancelled();

        void onDateTimeRecurrenceSet(SelectedDate selectedDate,
                                     int hourOfDay, int minute,
                                     SublimeRecurrencePicker.RecurrenceOption recurrenceOption,
                                     String recurrenceRule);
    }

}
