// Stand-in for the datetimepicker library's RadialPickerLayout, the view type in
// TimePickerDialog.OnTimeSetListener; the platform TimePicker does the picking here, so the
// listener gets null. Written from the app's callers.
package com.android.datetimepicker.time;

/**
 * Unlike the library's class, this is not a View.
 */
public class RadialPickerLayout {
}
