// Stand-in for the datetimepicker library's DatePickerDialog: a platform DialogFragment around
// the platform DatePicker that calls its listener once on confirm (month 0-based). Written from
// the app's callers.
package com.android.datetimepicker.date;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.DatePicker;

public class DatePickerDialog extends DialogFragment {

    private OnDateSetListener mCallBack;
    private int mYear;
    private int mMonthOfYear;
    private int mDayOfMonth;

    public static DatePickerDialog newInstance(OnDateSetListener callBack, int year, int monthOfYear,
                                               int dayOfMonth) {
        DatePickerDialog dialog = new DatePickerDialog();
        dialog.mCallBack = callBack;
        dialog.mYear = year;
        dialog.mMonthOfYear = monthOfYear;
        dialog.mDayOfMonth = dayOfMonth;
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final DatePicker picker = new DatePicker(getActivity());
        picker.updateDate(mYear, mMonthOfYear, mDayOfMonth);
        return new AlertDialog.Builder(getActivity())
                .setView(picker)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Commits a value still being typed into the picker.
                        picker.clearFocus();
                        // A confirm with no listener throws in this stub, unlike the library,
                        // which skips the call when none is set.
                        mCallBack.onDateSet(DatePickerDialog.this, picker.getYear(), picker.getMonth(),
                                picker.getDayOfMonth());
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    public interface OnDateSetListener {
        void onDateSet(DatePickerDialog dialog, int year, int monthOfYear, int dayOfMonth);
    }
}
