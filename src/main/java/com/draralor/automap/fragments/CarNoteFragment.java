/*
 * Shows one text note for a car. getInstance stores the note in the arguments, and main, which
 * runs once the views are bound, reads it back, sets the title and shows the note in place of the
 * placeholder.
 */
package com.draralor.automap.fragments;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.draralor.automap.AutomapApplication;
import com.draralor.automap.R;

public class CarNoteFragment
        extends BaseFragment
{

    TextView note;

    TextView existDescription;

    private String noteValue;

    /**
     * The note goes in the arguments, so it survives the fragment being recreated by the system.
     */
    public static CarNoteFragment getInstance(String note)
    {
        // Creates the CarNoteFragment_ subclass, which binds the views and calls main.
        CarNoteFragment fragment = new CarNoteFragment_();
        Bundle args = new Bundle();
        args.putString("note", note);
        fragment.setArguments(args);

        return fragment;
    }

    public void main()
    {
        noteValue = getArguments().getString("note");
        mTitle = getString(R.string.title_car_note);

        // A null or empty note leaves the existDescription placeholder visible and the note view
        // untouched.
        if (noteValue != null && !noteValue.isEmpty())
        {
            existDescription.setVisibility(View.GONE);
            note.setText(noteValue);
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // After destruction the fragment is handed to the application's ref watcher, which reports
        // it if it stays reachable.
        AutomapApplication.getRefWatcher(getActivity()).watch(this);
    }
}
