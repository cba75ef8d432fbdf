/*
 * Spinner whose setSelection(int) hands the position to a listener on every call, repeated
 * positions included, instead of changing the selection itself.
 */
package com.draralor.automap.profile;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AdapterView;
import android.widget.Spinner;

public class ProfileSpinner extends Spinner {

    private AdapterView.OnItemSelectedListener mListener;

    public ProfileSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setSelection(int position) {
        if (mListener != null) {
            // Parent and view are passed as null and id as 0, so the listener can only use the
            // position.
            mListener.onItemSelected(null, null, position, 0);
        }
    }

    public void setOnItemSelectedEvenIfUnchangedListener(final AdapterView.OnItemSelectedListener listener) {
        mListener = listener;
    }

}
