// Stand-in for SublimePicker's SublimeOptions (com.appeaser.sublimepickerlibrary, not served
// here): the picker's options, Parcelable since they travel in fragment arguments. The app sets
// none, so it carries nothing: the picker always shows a date and a time picker.
package com.appeaser.sublimepickerlibrary.helpers;

import android.os.Parcel;
import android.os.Parcelable;

public class SublimeOptions implements Parcelable {

    public SublimeOptions() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    public static final Creator<SublimeOptions> CREATOR = new Creator<SublimeOptions>() {
        @Override
        public SublimeOptions createFromParcel(Parcel source) {
            return new SublimeOptions();
        }

        @Override
        public SublimeOptions[] newArray(int size) {
            return new SublimeOptions[size];
        }
    };
}
