// Stand-in for the datetimepicker library's TimePickerDialog: a platform DialogFragment around
// the platform TimePicker that calls its listener once on confirm (hour of day 0-23). Written
// from the app's callers.
package com.android.datetimepicker.time;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.TimePicker;

public class TimePickerDialog extends DialogFragment {

    private OnTimeSetListener mCallback;
    private int mHourOfDay;
    private int mMinute;
    private boolean mIs24HourMode;

    public static TimePickerDialog newInstance(OnTimeSetListener callback, int hourOfDay, int minute,
                                               boolean is24HourMode) {
        TimePickerDialog dialog = new TimePickerDialog();
        dialog.mCallback = callback;
        dialog.mHourOfDay = hourOfDay;
        dialog.mMinute = minute;
        dialog.mIs24HourMode = is24HourMode;
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final TimePicker picker = new TimePicker(getActivity());
        picker.setIs24HourView(mIs24HourMode);
        picker.setCurrentHour(mHourOfDay);
        picker.setCurrentMinute(mMinute);
        return new AlertDialog.Builder(getActivity())
                .setView(picker)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    // A confirm with no listener throws in this stub, unlike the library, which
                    // skips the call when none is set.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Commits a value still being typed into the picker.
                        picker.clearFocus();
                        // The platform picker has no RadialPickerLayout to pass.
                        mCallback.onTimeSet(null, picker.getCurrentHour(), picker.getCurrentMinute());
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    public interface OnTimeSetListener {
        void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute);
    }
}
